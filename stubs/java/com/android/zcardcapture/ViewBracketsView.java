// Stand-in for the card capture overlays (com.android.zcardcapture), which no registry here serves.
package com.android.zcardcapture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws brackets at the corners of the area a card is to fill: the centred rectangle of a card's
 * proportions, its long side along the view's long side.
 */
public class ViewBracketsView extends View {

    /** Short side of a card over its long side. */
    private static final float CARD_RATIO = 54f / 85.6f;

    private final Paint paint = new Paint();

    public ViewBracketsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(8);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float longSide = Math.max(getWidth(), getHeight()) * 0.8f;
        float shortSide = Math.min(longSide * CARD_RATIO, Math.min(getWidth(), getHeight()) * 0.9f);
        longSide = shortSide / CARD_RATIO;
        float areaWidth = getWidth() >= getHeight() ? longSide : shortSide;
        float areaHeight = getWidth() >= getHeight() ? shortSide : longSide;
        float left = (getWidth() - areaWidth) / 2;
        float top = (getHeight() - areaHeight) / 2;
        float right = left + areaWidth;
        float bottom = top + areaHeight;
        float arm = shortSide / 8;
        float[][] corners = {{left, top, 1, 1}, {right, top, -1, 1}, {right, bottom, -1, -1}, {left, bottom, 1, -1}};
        for (float[] corner : corners) {
            canvas.drawLine(corner[0], corner[1], corner[0] + arm * corner[2], corner[1], paint);
            canvas.drawLine(corner[0], corner[1], corner[0], corner[1] + arm * corner[3], paint);
        }
    }
}
