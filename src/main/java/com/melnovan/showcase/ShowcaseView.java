/*
 * Paints a mask color over the whole view. When a highlight is set, the frame is built in an
 * offscreen ARGB bitmap, and the highlight is given a clearing paint to draw with. The bitmap is
 * reused across frames and recreated only when the measured size changes. Optional rectangles and
 * points are outlined on top in the same pass, and the offset shifts everything drawn after the
 * fill. Setters only change state, so callers must invalidate to see a change.
 */
package com.melnovan.showcase;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

class ShowcaseView extends View {

    private int maskColor;

    private Highlight highlight;
    private float offsetX;
    private float offsetY;

    private List<RectF> rects;
    private List<PointF> points;

    private Bitmap buffer;
    private Canvas bufferCanvas;

    private int lastHeight;
    private int lastWidth;

    private Paint colorPaint;
    private Paint clearPaint;

    /**
     * This constructor skips readStyle, so maskColor stays 0 until setMaskColor is called.
     */
    public ShowcaseView(Context context) {
        super(context);
        init(context);
    }

    public ShowcaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
        readStyle(context, attrs, 0, 0);
    }

    public ShowcaseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
        readStyle(context, attrs, defStyleAttr, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ShowcaseView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
        readStyle(context, attrs, defStyleAttr, defStyleRes);
    }

    private void init(Context context) {

    }

    private void readStyle(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ShowcaseView,
                defStyleAttr, defStyleRes);

        maskColor = ta.getColor(R.styleable.ShowcaseView_sw_maskColor, Color.GRAY);

        ta.recycle();
    }

    public int getMaskColor() {
        return maskColor;
    }

    public Highlight getHighlight() {
        return highlight;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public void setMaskColor(int maskColor) {
        this.maskColor = maskColor;
    }

    public void setHighlight(Highlight highlight) {
        this.highlight = highlight;
    }

    public void setOffsetX(float offsetX) {
        this.offsetX = offsetX;
    }

    public void setOffsetY(float offsetY) {
        this.offsetY = offsetY;
    }

    public void setOffset(float x, float y) {
        this.offsetX = x;
        this.offsetY = y;
    }

    /**
     * A null array is ignored and the list is created on first use; elements are appended in
     * order, duplicates included.
     */
    public void addRects(RectF... rects) {
        if (rects != null) {
            if (this.rects == null) {
                this.rects = new ArrayList<>();
            }

            this.rects.addAll(Arrays.asList(rects));
        }
    }

    /**
     * Setting the list to null, not just emptying it, is what makes onDraw skip the rectangle
     * pass.
     */
    public void clearRects() {
        if (this.rects != null) {
            this.rects.clear();
        }
        this.rects = null;
    }

    public void addPoints(PointF... points) {
        if (points != null) {
            if (this.points == null) {
                this.points = new ArrayList<>();
            }

            this.points.addAll(Arrays.asList(points));
        }
    }

    public void clearPoints() {
        if (this.points != null) {
            this.points.clear();
        }
        this.points = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        if (highlight == null) {
            // Without a highlight nothing is cleared, so the mask goes straight onto the view
            // canvas and the buffer is not used.
            canvas.drawRect(0, 0, width, height, obtainPaint(maskColor));
        } else {
            if (buffer == null || bufferCanvas == null
                    || lastHeight != height || lastWidth != width) {
                if (buffer != null) {
                    buffer.recycle();
                }

                buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bufferCanvas = new Canvas(buffer);
            }

            lastWidth = width;
            lastHeight = height;

            bufferCanvas.save();

            // drawColor fills the whole clip whatever the matrix, so the translation moves the
            // highlight, rectangles and points but never the mask fill.
            bufferCanvas.translate(offsetX, offsetY);
            // The reused buffer still holds the last frame; clearing it first keeps a translucent
            // mask color from building up frame after frame.
            bufferCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            bufferCanvas.drawColor(maskColor);

            if (clearPaint == null) {
                clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                clearPaint.setColor(Color.WHITE);
                // CLEAR ignores the paint's color and zeroes every pixel it covers, so whatever
                // the highlight draws with it becomes transparent in the bitmap.
                clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            }

            if (highlight != null) {
                highlight.draw(bufferCanvas, clearPaint);
            }

            if (rects != null) {
                Paint painter = obtainPaint(Color.RED);
                Paint.Style style = painter.getStyle();
                // obtainPaint hands out one shared Paint, so its style is switched to stroke here
                // and put back afterwards for the fill uses elsewhere.
                painter.setStyle(Paint.Style.STROKE);

                float lastHue = new Random(System.currentTimeMillis()).nextFloat();
                float colorGen = 0.618034f;

                float[] hsv = new float[]{lastHue, 0.5f, 0.95f};
                for (RectF rect : rects) {
                    // Steps the hue by the golden ratio conjugate from a random start so
                    // neighbours differ strongly: a start of 0.5 gives 42.5 degrees, then 265.0,
                    // then 127.5.
                    lastHue = (lastHue + colorGen) % 1;
                    hsv[0] = lastHue * 360f;
                    painter.setColor(Color.HSVToColor(0xFF, hsv));
                    bufferCanvas.drawRect(rect, painter);
                }

                painter.setStyle(style);
            }

            if (points != null) {
                for (PointF point : points) {
                    drawPoint(bufferCanvas, point, 2, obtainPaint(Color.GREEN));
                }
            }

            canvas.drawBitmap(buffer, 0, 0, null);
            // Restoring after the draw undoes the translation, so offsets do not add up across
            // frames.
            bufferCanvas.restore();
        }
    }

    /**
     * Returns the same Paint every time with only its color changed, so a caller must finish using
     * it before the next call.
     */
    private Paint obtainPaint(int color) {
        if (colorPaint == null) {
            colorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }

        colorPaint.setColor(color);

        return colorPaint;
    }

    private void drawPoint(Canvas canvas, PointF point, float radius, Paint paint) {
        canvas.drawCircle(point.x, point.y, radius, paint);
    }

}
