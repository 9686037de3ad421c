/*
 * Draws the selected span between two RangeThumbs: a line joining their centers, a handleRadius
 * circle on the right thumb, and a half-stroke circle on the left one that rounds the line's
 * start. The stroke width, radius and y are used as pixels as given, and both paints share one
 * color.
 */
package com.melnovan.mynt.thirdpart.rangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

class RangeTrackPainter {

    private final Paint linePaint, handlePaint;
    private final float centerY, strokeWidth;
    private float handleRadius;

    RangeTrackPainter(Context context, float y, float handleRadius, float strokeWidth, int color) {
        context.getResources();
        this.strokeWidth = strokeWidth;
        this.handleRadius = handleRadius;

        this.linePaint = new Paint();
        linePaint.setColor(color);
        linePaint.setStrokeWidth(this.strokeWidth);
        linePaint.setAntiAlias(true);

        this.handlePaint = new Paint();
        handlePaint.setColor(color);
        handlePaint.setStyle(Paint.Style.FILL);
        handlePaint.setAntiAlias(true);

        centerY = y;
    }

    void drawRange(Canvas canvas, RangeThumb left, RangeThumb right) {
        canvas.drawLine(left.getCenterX(), centerY, right.getCenterX(), centerY, linePaint);

        canvas.drawCircle(right.getCenterX(), centerY, handleRadius, handlePaint);
        canvas.drawCircle(left.getCenterX(), centerY, strokeWidth / 2f, handlePaint);
    }
}
