/*
 * Draws a stepped bar onto a Canvas: evenly spaced tick circles between startX and endX, an
 * optional text label under each tick, and a line from the selected tick to the right end. The
 * constructor fixes the geometry. It converts the thumb radius, margin and label offsets from dp
 * and the text size from sp, and uses the stroke width and positions as pixels. draw paints ticks
 * and labels, while drawTrack paints the line separately, so the caller chooses the order.
 * getNearestIndex and getThumbX snap a RangeThumb's x to a tick, and selectedIndex, changed by
 * setSelectedIndex, steers the coloring in all drawing methods.
 */
package com.melnovan.mynt.thirdpart.rangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;

class RangeBarRenderer {

    private final Paint linePaint, textPaint;
    private final Paint thumbPaint;
    private final float centerY, startX, endX, labelOffset, labelPadding;
    private final float marginStart, textSize;
    private float strokeWidth, segmentWidth, thumbRadius;
    private int color, selectedIndex, segmentCount;
    private String[] labels;

    RangeBarRenderer(Context context, float startX, float centerY, float width, int tickCount,
                     float marginStart, float strokeWidth, int color, float thumbRadius, String[] labels, int seleIndex) {

        this.labels = labels;
        // Init dimensions
        this.startX = startX;
        this.endX = this.startX + width;
        this.centerY = centerY;
        this.selectedIndex = seleIndex;

        // Ticks sit on segment boundaries, so n ticks give n - 1 segments; 5 ticks across 400
        // pixels give segmentWidth 100. A tickCount of 1 makes segmentCount zero, and the float
        // division yields Infinity instead of throwing.
        segmentCount = tickCount - 1;
        this.segmentWidth = width / (float) (segmentCount);

        this.marginStart = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginStart, context.getResources().getDisplayMetrics());

        this.thumbRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, thumbRadius, context.getResources().getDisplayMetrics());
        this.labelOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, context.getResources().getDisplayMetrics());
        this.labelPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, context.getResources().getDisplayMetrics());


        this.strokeWidth = strokeWidth;
        this.color = color;
        this.linePaint = new Paint();
        linePaint.setColor(color);
        linePaint.setStrokeWidth(strokeWidth);
        linePaint.setAntiAlias(true);

        this.thumbPaint = new Paint();
        thumbPaint.setColor(color);
        thumbPaint.setAntiAlias(true);
        thumbPaint.setStyle(Paint.Style.FILL);

        this.textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 17, context.getResources().getDisplayMetrics());
        textPaint.setTextSize(textSize);
    }

    void draw(Canvas canvas) {
        drawTicks(canvas);
        drawLabels(canvas);
    }

    public void drawTrack(Canvas canvas) {
        // The line starts at the selected tick, not at startX, so it covers only the ticks from
        // selectedIndex to the right end.
        canvas.drawLine(startX + selectedIndex * segmentWidth, centerY, endX, centerY, linePaint);

        // Restores thumbPaint to the bar color, since drawTicks leaves it black.
        thumbPaint.setColor(color);
        // startX + segmentCount * segmentWidth equals endX, so this caps the right end of the line
        // with a circle of half the stroke width.
        canvas.drawCircle(startX + segmentCount * segmentWidth, centerY, strokeWidth / 2f, linePaint);
    }

    private void drawLabels(Canvas canvas) {
        if (labels != null) {

            for (int i = 0; i < labels.length; i++) {
                float x= i * segmentWidth + startX;
                Rect bounds = new Rect();
                String label = labels[i];

                textPaint.getTextBounds(label, 0, label.length(), bounds);
                // textPaint is shared across iterations, so every non-selected label must be reset
                // to black after the highlighted one.
                if (i == selectedIndex) {
                    textPaint.setColor(Color.parseColor("#4397ff"));
                } else {
                    textPaint.setColor(Color.BLACK);
                }

                // The last label is pulled left by labelPadding; if its right edge would pass the
                // canvas width, it is pinned to end labelPadding pixels short of that edge.
                if (i == labels.length -1) {
                    float dx = x - bounds.width() / 2 - labelPadding;
                    if (dx + bounds.width() > canvas.getWidth()) {
                        canvas.drawText(label, canvas.getWidth() - bounds.width() - labelPadding, centerY + thumbRadius + labelOffset, textPaint);
                    } else {
                        canvas.drawText(label, dx, centerY + thumbRadius + labelOffset, textPaint);
                    }
                } else {
                    // Other labels are centred on their tick and clamped at x = 0. bounds.width()
                    // / 2 is integer division, so a 41-pixel label shifts by 20.
                    float dx = x - bounds.width() / 2;

                    if (dx < 0) {
                        dx = 0;
                    } 
                    // The baseline sits thumbRadius plus 30dp below the bar's center line.
                    canvas.drawText(label, dx, centerY + thumbRadius + labelOffset, textPaint);
                }
            }
        }
    }

    float getStartX() {
        return startX;
    }

    float getEndX() {
        return endX;
    }

    float getThumbX(RangeThumb thumb) {

        int index = getNearestIndex(thumb);

        return startX + index * segmentWidth;
    }

    int getNearestIndex(RangeThumb thumb) {
        // Adding half a segment before truncating rounds to the nearest tick: with startX 50 and
        // segmentWidth 100, centerX 190 gives 1.9, so index 1, and centerX 210 gives 2.1, so index
        // 2.
        return (int) ((thumb.getCenterX() - startX + segmentWidth / 2) / segmentWidth);
    }


    /**
     * Keeps the total width and only re-spaces the ticks; selectedIndex is left unchanged.
     */
    void setTickCount(int tickCount) {
        float width = endX - startX;
        segmentCount = tickCount - 1;
        segmentWidth = width / (float) (segmentCount);
    }

    private void drawTicks(Canvas canvas) {

        // Covers ticks 0 to segmentCount - 1, and the tick at endX is drawn after the loop; with 5
        // ticks and selectedIndex 2, ticks 0 and 1 are white and ticks 2 and 3 black.
        for (int i = 0; i < segmentCount; i++) {
            float x = i * segmentWidth + startX;

            if (i < this.selectedIndex) {
                thumbPaint.setColor(Color.WHITE);
            } else {
                thumbPaint.setColor(Color.BLACK);
            }
            canvas.drawCircle(x, centerY, thumbRadius, thumbPaint);
        }
        thumbPaint.setColor(Color.BLACK);
        canvas.drawCircle(endX, centerY, thumbRadius, thumbPaint);
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }
}
