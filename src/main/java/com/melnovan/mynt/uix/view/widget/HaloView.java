/*
 * Draws an outline, which is a circle, oval or rounded rectangle, that repeatedly spawns copies at
 * a fixed interval while animated. Each copy changes alpha and scale over its lifetime. A queue of
 * HaloEntry start times, oldest first, holds the live copies. Each frame, onDraw adds or recycles
 * an entry, then draws every entry still within its duration. Alpha and scale come from getValue
 * with each entry's elapsed fraction. The trailing invalidate keeps frames coming until stopAnim
 * clears the animated flag.
 */
package com.melnovan.mynt.uix.view.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.annotation.ColorInt;
import android.support.annotation.FloatRange;
import android.support.annotation.IntRange;
import android.util.AttributeSet;

import com.melnovan.mynt.R;

import java.util.Deque;
import java.util.LinkedList;

public class HaloView extends BaseView {

    public static final int HALO_TYPE_RECT = 0;
    public static final int HALO_TYPE_OVAL = 1;
    public static final int HALO_TYPE_CIRCLE = 2;

    private int     mHaloColor;
    /**
     * Alpha at the start and at the end of a halo's life. The setters pass both values through
     * range(…, 0, 255).
     */
    private int     mHaloAlphaBeg;
    private int     mHaloAlphaEnd;

    /**
     * Per-axis scale factors at a halo's start and end, applied around the view center. The
     * default of 0 to 1 grows each halo from a point to the full path.
     */
    private float mHaloScaleBegX;
    private float mHaloScaleEndX;
    private float mHaloScaleBegY;
    private float mHaloScaleEndY;

    private int     mHaloStrokeWidth;
    private int     mHaloType;
    private int     mCornerRadius;

    /**
     * Halo lifetime in milliseconds. The setter takes seconds and multiplies by 1000.
     */
    private int     mHaloDuration;
    private int     mHaloMaxAmount;

    /**
     * Gap in milliseconds between halo spawns, equal to duration divided by max amount. With the
     * defaults that is 9000 / 3 = 3000 ms.
     */
    private int     mHaloInterval;
    private boolean mHaloAnimated;

    private Paint mPaint;
    private Path  mHaloPath;
    /**
     * Ordered oldest first. Each entry stores only its start time.
     */
    private Deque<HaloEntry> mHaloQueue = new LinkedList<>();


    public HaloView(Context context) {
        super(context);
        initHaloView();
    }

    public HaloView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HaloView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initHaloView();

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.HaloView, defStyleAttr, 0);
        // The defaults are a circle, a 5px stroke, white, alpha 77 fading to 0, scale 0 to 1 on
        // both axes, 9 seconds, 3 halos and not animated.
        setHaloType(typedArray.getInteger(9, HALO_TYPE_CIRCLE));
        setHaloCornerRadius(typedArray.getDimensionPixelSize(10, 0));
        setHaloStrokeWidth(typedArray.getDimensionPixelSize(11, 5));

        setHaloColor(typedArray.getColor(0, Color.WHITE));
        setHaloAlphaBeg(typedArray.getInteger(1, 77));
        setHaloAlphaEnd(typedArray.getInteger(2, 0));

        // The value order is begX, endX, begY, endY, which is what setHaloScale expects.
        setHaloScale(new float[]{
                typedArray.getFloat(5, 0f),
                typedArray.getFloat(6, 1f),
                typedArray.getFloat(7, 0f),
                typedArray.getFloat(8, 1f)
        });

        setHaloDuration(typedArray.getFloat(12, 9.0f));
        setHaloMaxAmount(typedArray.getInteger(13, 3));
        mHaloAnimated = typedArray.getBoolean(14, false);

        typedArray.recycle();

        // Computed after duration and amount are read, since both feed this division.
        mHaloInterval = mHaloDuration / mHaloMaxAmount;
        mHaloQueue.clear();
    }

    private void initHaloView() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.STROKE);
    }

    @ColorInt
    public int getHaloColor() {
        return mHaloColor;
    }

    public void setHaloColor(@ColorInt int mHaloColor) {
        this.mHaloColor = mHaloColor;
    }

    @IntRange(from = 0, to = 255)
    public int getHaloAlphaBeg() {
        return mHaloAlphaBeg;
    }

    public void setHaloAlphaBeg(@IntRange(from = 0, to = 255) int haloAlphaBeg) {
        this.mHaloAlphaBeg = range(haloAlphaBeg, 0, 255).intValue();
    }

    @IntRange(from = 0, to = 255)
    public int getHaloAlphaEnd() {
        return mHaloAlphaEnd;
    }

    public void setHaloAlphaEnd(@IntRange(from = 0, to = 255) int haloAlphaEnd) {
        this.mHaloAlphaEnd = range(haloAlphaEnd, 0, 255).intValue();
    }

    public float[] getHaloScale() {
        // Returns a fresh array, so changing it does not affect the view.
        return new float[]{
                mHaloScaleBegX, mHaloScaleEndX,
                mHaloScaleBegY, mHaloScaleEndY,
        };
    }

    public void setHaloScale(float[] haloScaleArray) {
        // Arrays shorter than four are ignored and the previous scales are kept.
        if (haloScaleArray.length >= 4) {
            this.mHaloScaleBegX = haloScaleArray[0];
            this.mHaloScaleEndX = haloScaleArray[1];
            this.mHaloScaleBegY = haloScaleArray[2];
            this.mHaloScaleEndY = haloScaleArray[3];
        }
    }

    public void setHaloType(int haloType) {
        // Any int is accepted. Values other than the three HALO_TYPE constants give an empty path,
        // so nothing visible is drawn.
        this.mHaloType = haloType;
    }

    public void setHaloStrokeWidth(int haloStrokeWidth) {
        this.mHaloStrokeWidth = haloStrokeWidth;
    }

    public void setHaloCornerRadius(int cornerRadius) {
        this.mCornerRadius = cornerRadius;
    }

    @FloatRange(from = 0.0f)
    public float getHaloDuration() {
        return mHaloDuration / 1000.0f;
    }

    public void setHaloDuration(@FloatRange(from = 0.0f) float haloDuration) {
        // The int cast drops any fraction of a millisecond. For example, 9.0005 seconds becomes
        // 9000 ms.
        this.mHaloDuration = (int) floor(1000.0f * haloDuration, 0.0f).floatValue();
    }

    @IntRange(from = 1)
    public int getHaloMaxAmount() {
        return mHaloMaxAmount;
    }

    public void setHaloMaxAmount(@IntRange(from = 1) int haloMaxAmount) {
        this.mHaloMaxAmount = floor(haloMaxAmount, 1).intValue();
    }

    public boolean isAnimated() {
        return mHaloAnimated;
    }

    public void startAnim() {
        mHaloAnimated = true;
        // The interval is recomputed here because the duration and amount may have changed through
        // setters after construction. Math.max keeps the divisor at least 1.
        mHaloInterval = mHaloDuration / Math.max(mHaloMaxAmount, 1);
        // Clearing the queue makes the next frame seed a fresh halo instead of resuming old start
        // times.
        mHaloQueue.clear();

        doInvalidate();
    }

    public void stopAnim() {
        mHaloAnimated = false;
        // When stopped, onDraw returns before its trailing invalidate, so the frame loop ends.
        mHaloQueue.clear();

        doInvalidate();
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // A zero duration would make the progress fraction below divide by zero. A stopped view
        // draws nothing.
        if (mHaloDuration == 0 || !mHaloAnimated) {
            return;
        }

        final int w = canvas.getWidth();
        final int h = canvas.getHeight();
        // The path is rebuilt every frame from the canvas size.
        mHaloPath = getHaloPath(w, h);

        final long now = System.currentTimeMillis();

        if (mHaloQueue.size() == 0) {
            mHaloQueue.add(new HaloEntry(now));
        }

        HaloEntry newHalo = mHaloQueue.getLast();
        HaloEntry oldHalo = mHaloQueue.getFirst();
        // Once the newest halo is at least one interval old, another is due. The head is reused if
        // its life is over, otherwise a new entry is appended. With 9000 ms and 3 halos, entries
        // start at 0, 3000, 6000 and 9000; the first is then exactly 9000 ms old and not yet over.
        // From 12000 on, the expired head is recycled to the tail.
        if (now - newHalo.startTime >= mHaloInterval) {
            if (now - oldHalo.startTime > mHaloDuration) {
                HaloEntry halo = mHaloQueue.removeFirst();
                halo.setStartTime(now);
                mHaloQueue.add(halo);
            } else {
                mHaloQueue.add(new HaloEntry(now));
            }
        }

        mPaint.setColor(mHaloColor);
        mPaint.setStrokeWidth(mHaloStrokeWidth);

        long diff;
        for (HaloEntry halo : mHaloQueue) {
            diff = now - halo.startTime;
            // Expired halos are skipped here but stay queued until they are recycled.
            if (diff <= mHaloDuration) {
                // Elapsed fraction of the lifetime. For example, 4500 ms of 9000 gives 0.5.
                float per = diff * 1.0f / mHaloDuration;
                mPaint.setAlpha(getValue(mHaloAlphaBeg, mHaloAlphaEnd, per));
                // each halo is scaled on its own around the center
                canvas.save();
                // The save before and restore after keep this halo's scale from compounding onto
                // the next one.
                canvas.scale(
                        getValue(mHaloScaleBegX, mHaloScaleEndX, per),
                        getValue(mHaloScaleBegY, mHaloScaleEndY, per),
                        w / 2, h / 2
                );
                canvas.drawPath(mHaloPath, mPaint);
                canvas.restore();
            }
        }

        // Requests another frame on every animated draw, which is what keeps the halos moving.
        invalidate();
    }

    private Path getHaloPath(int w, int h) {
        Path path = new Path();
        switch (mHaloType) {
            case HALO_TYPE_CIRCLE: {
                path.reset();
                // The radius subtracts the stroke width so the stroke stays inside the view. For
                // 100x80 with stroke 5, it is (80 - 5) / 2 = 37 in integer math, centered at (50,
                // 40).
                path.addCircle(w / 2, h / 2, (Math.min(w, h) - mHaloStrokeWidth) / 2, Path.Direction.CCW);
                path.close();
                break;
            }
            case HALO_TYPE_RECT: {
                // The rectangle is inset by half the stroke. The corner radius is capped at half
                // the shorter side minus that inset, then at mCornerRadius. For 100x80 with stroke
                // 6, sw is 3 and the cap is 37, so a corner radius of 10 stays 10, and 0 gives
                // square corners.
                int sw = mHaloStrokeWidth / 2;
                RectF rect = new RectF(sw, sw, w - sw, h - sw);
                int r = Math.min(w, h) / 2 - sw;
                if (r > mCornerRadius) { r = mCornerRadius; }
                path.addRoundRect(rect, r, r, Path.Direction.CCW);

                break;
            }
            case HALO_TYPE_OVAL: {
                int sw = mHaloStrokeWidth / 2;
                path.addOval(new RectF(sw, sw, w - sw, h - sw), Path.Direction.CCW);
                break;
            }
            default:
                break;
        }
        return path;
    }

    /**
     * Holds only a start time. onDraw passes one shared timestamp, so all entries in a frame are
     * measured against the same instant.
     */
    private static class HaloEntry {
        public long startTime;

        public HaloEntry() {
            restart();
        }

        public HaloEntry(long startTime) {
            setStartTime(startTime);
        }

        public void restart() {
            setStartTime(System.currentTimeMillis());
        }

        public void setStartTime(long startTime) {
            this.startTime = startTime;
        }
    }
}
