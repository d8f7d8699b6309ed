// Stand-in for the card capture overlays (com.android.zcardcapture), which no registry here serves.
package com.android.zcardcapture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the frame a passport page is to fill and the frame of its machine readable zone. Each edge
 * of the frame, and the zone's frame, turn green once they are marked as touched.
 */
public class ViewfinderView extends View {

    private static final int UNTOUCHED = Color.WHITE;
    private static final int TOUCHED = Color.GREEN;

    private final Paint paint = new Paint();
    private Rect frame;
    private Rect frameMRZ;
    private boolean touchedLeft;
    private boolean touchedUp;
    private boolean touchedRight;
    private boolean touchedDown;
    private boolean touchedMRZ;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6);
    }

    public void setFrame(Rect frame) {
        this.frame = frame;
    }

    public void setFrameMRZ(Rect frameMRZ) {
        this.frameMRZ = frameMRZ;
    }

    public void setTouchedLeft(boolean touched) {
        touchedLeft = touched;
    }

    public void setTouchedUp(boolean touched) {
        touchedUp = touched;
    }

    public void setTouchedRight(boolean touched) {
        touchedRight = touched;
    }

    public void setTouchedDown(boolean touched) {
        touchedDown = touched;
    }

    public void setTouchedMRZ(boolean touched) {
        touchedMRZ = touched;
    }

    public void refresh() {
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (frame == null)
            return;
        line(canvas, frame.left, frame.top, frame.left, frame.bottom, touchedLeft);
        line(canvas, frame.left, frame.top, frame.right, frame.top, touchedUp);
        line(canvas, frame.right, frame.top, frame.right, frame.bottom, touchedRight);
        line(canvas, frame.left, frame.bottom, frame.right, frame.bottom, touchedDown);
        if (frameMRZ != null) {
            paint.setColor(touchedMRZ ? TOUCHED : UNTOUCHED);
            canvas.drawRect(frameMRZ, paint);
        }
    }

    private void line(Canvas canvas, int startX, int startY, int stopX, int stopY, boolean touched) {
        paint.setColor(touched ? TOUCHED : UNTOUCHED);
        canvas.drawLine(startX, startY, stopX, stopY, paint);
    }
}
