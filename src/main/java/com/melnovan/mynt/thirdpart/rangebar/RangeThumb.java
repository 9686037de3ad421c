/*
 * Holds one draggable handle for a range bar: its moving x position, fixed y, pressed state and
 * how it is drawn. The constructor picks one of two modes. If any of strokeWidth, startColor or
 * endColor differs from the -1 sentinel, it builds colored paints and fills the unset values with
 * defaults; otherwise it uses the two bitmaps. Touch handling is split across isTouched, press and
 * release, and draw chooses the bitmap by the pressed flag.
 */
package com.melnovan.mynt.thirdpart.rangebar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;

class RangeThumb {

    private static final int DEFAULT_START_COLOR = 0xFF33B5E5;
    private static final int DEFAULT_END_COLOR = 0xFF33B5E5;
    private static final float DEFAULT_STROKE_WIDTH = 14f;
    private static final float DEFAULT_TOUCH_SIZE = 24f;
    private final Bitmap normalBitmap, pressedBitmap;
    private final float normalHalfWidth, normalHalfHeight;
    private final float pressedHalfWidth, pressedHalfHeight;
    private final float centerY, touchRange;
    private float centerX;
    private int startColor, endColor;
    private float strokeWidth;
    private boolean useBitmaps, pressed = false;
    private Paint startPaint, endPaint;


    RangeThumb(Context context, float centerY, int startColor, int endColor, float strokeWidth, int normalId, int pressedId) {

        Resources res = context.getResources();

        // Both resource ids must decode in either mode, because the half-sizes below are read from
        // these bitmaps.
        normalBitmap = BitmapFactory.decodeResource(res, normalId);
        pressedBitmap = BitmapFactory.decodeResource(res, pressedId);

        // An opaque white color equals -1 as an int, so passing white counts as unset here.
        if (strokeWidth != -1 || startColor != -1 || endColor != -1) {
            useBitmaps = false;

            if (strokeWidth == -1) {
                this.strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_STROKE_WIDTH, res.getDisplayMetrics());
            } else {
                // The given stroke width is read as dp and converted to pixels.
                this.strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, strokeWidth, res.getDisplayMetrics());
            }

            if (startColor == -1) {
                this.startColor = DEFAULT_START_COLOR;
            } else {
                this.startColor = startColor;
            }

            if (endColor == -1) {
                this.endColor = DEFAULT_END_COLOR;
            } else {
                this.endColor = endColor;
            }

            startPaint = new Paint();
            startPaint.setColor(this.startColor);
            startPaint.setAntiAlias(true);

            endPaint = new Paint();
            endPaint.setColor(this.endColor);
            endPaint.setAntiAlias(true);
        } else {
            useBitmaps = true;
        }

        normalHalfWidth = normalBitmap.getWidth() / 2f;
        normalHalfHeight = normalBitmap.getHeight() / 2f;
        pressedHalfWidth = pressedBitmap.getWidth() / 2f;
        pressedHalfHeight = pressedBitmap.getHeight() / 2f;

        // The touch half-size is the larger of 24 and the raw strokeWidth argument, truncated to
        // int and read as dp: strokeWidth -1 gives 24dp, and 30 gives 30dp.
        touchRange =
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        (int) Math.max(DEFAULT_TOUCH_SIZE, strokeWidth), res.getDisplayMetrics());
        // Starting centerX at the half width puts the bitmap's left edge at x = 0.
        centerX = normalHalfWidth;
        this.centerY = centerY;
    }

    /**
     * Always reports the normal bitmap's size, even while the thumb is pressed.
     */
    float getHalfWidth() {
        return normalHalfWidth;
    }

    float getHalfHeight() {
        return normalHalfHeight;
    }

    void setCenterX(float centerX) {
        this.centerX = centerX;
    }

    float getCenterX() {
        return centerX;
    }

    boolean isPressed() {
        return pressed;
    }

    void press() {
        pressed = true;
    }

    void release() {
        pressed = false;
    }

    /**
     * The hit area is a square reaching touchRange on every side of the center, not a circle.
     */
    boolean isTouched(float touchX, float touchY) {
        return
                Math.abs(touchX - centerX) <= touchRange &&
                        Math.abs(touchY - centerY) <= touchRange;
    }

    void draw(Canvas canvas) {
        if (useBitmaps) {
            // Each bitmap is centred on (centerX, centerY) using its own half-sizes, so pressed
            // and normal images of different sizes share one center.
            Bitmap b = pressed ? pressedBitmap : normalBitmap;
            if (pressed) {
                canvas.drawBitmap(b, centerX - pressedHalfWidth, centerY - pressedHalfHeight, null);
            } else {
                canvas.drawBitmap(b, centerX - normalHalfWidth, centerY - normalHalfHeight, null);
            }
        } else if (pressed) {
        }
    }
}
