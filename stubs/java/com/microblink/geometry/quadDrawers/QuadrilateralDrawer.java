// Stand-in for the barcode recognizer SDK (com.microblink), which no registry here serves.
package com.microblink.geometry.quadDrawers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.microblink.geometry.Point;
import com.microblink.geometry.Quadrilateral;

/**
 * Draws a quadrilateral's outline.
 */
public class QuadrilateralDrawer {

    private final Paint paint = new Paint();

    public QuadrilateralDrawer(Context context) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
    }

    public void draw(Canvas canvas, Quadrilateral quad, int color) {
        paint.setColor(color);
        Point[] corners = quad.getCorners();
        for (int i = 0; i < corners.length; i++) {
            Point from = corners[i];
            Point to = corners[(i + 1) % corners.length];
            canvas.drawLine(from.getX(), from.getY(), to.getX(), to.getY(), paint);
        }
    }
}
