// Stand-in for the barcode recognizer SDK (com.microblink), which no registry here serves.
package com.microblink.view.viewfinder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import com.microblink.geometry.Point;
import com.microblink.geometry.Quadrilateral;
import com.microblink.geometry.quadDrawers.QuadrilateralDrawer;
import com.microblink.view.recognition.DetectionStatus;

/**
 * Shows where the barcode is looked for: a default target inset by the given margins, or the
 * quadrilateral last detected, green on success and white otherwise.
 */
public class QuadView extends View {

    private final QuadrilateralDrawer drawer;
    private final double marginX;
    private final double marginY;
    private Quadrilateral target;
    private int color = Color.WHITE;

    public QuadView(Context context, AttributeSet attrs, QuadrilateralDrawer drawer, double marginX, double marginY, int hostOrientation) {
        super(context, attrs);
        this.drawer = drawer;
        this.marginX = marginX;
        this.marginY = marginY;
    }

    public void setDefaultTarget() {
        target = null;
        invalidate();
    }

    public void setNewTarget(Quadrilateral quad) {
        target = quad;
        invalidate();
    }

    public void publishDetectionStatus(DetectionStatus status) {
        color = status == DetectionStatus.SUCCESS ? Color.GREEN : Color.WHITE;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Quadrilateral quad = target;
        if (quad == null) {
            float left = (float) (getWidth() * marginX);
            float top = (float) (getHeight() * marginY);
            float right = getWidth() - left;
            float bottom = getHeight() - top;
            quad = new Quadrilateral(new Point(left, top), new Point(right, top), new Point(right, bottom), new Point(left, bottom));
        }
        drawer.draw(canvas, quad, color);
    }
}
