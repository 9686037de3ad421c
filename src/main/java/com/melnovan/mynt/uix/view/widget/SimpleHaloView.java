/*
 * Draws an animated set of concentric stroked rings centred in the view, adding one ring per time
 * slice until mHaloCount rings are shown and then starting again from none. Ring size, spacing,
 * colour, count, cycle length and start/end alpha come from styled attributes. playAnim and
 * stopAnim toggle mPlayed. While it is set, onDraw schedules another frame each time it runs, and
 * the elapsed time since the last step decides when the ring count advances.
 */
package com.melnovan.mynt.uix.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;

import com.melnovan.mynt.R;

public class SimpleHaloView extends BaseView {

    private int mHaloStrokeWidth;
    private int mHaloCenterRadius;
    private int mHaloInterval;

    private int mHaloCount;
    private int mHaloColor;

    private int mHaloAlphaBeg;
    private int mHaloAlphaEnd;

    private int mDuration;

    private int mPaintInterval;
    private float mHaloRadiusInterval;

    private Paint mPaint;

    /**
     * Rings drawn in the current frame. It cycles from 0 up to mHaloCount and advances in onDraw
     * once at least mPaintInterval ms have passed.
     */
    private int mDisplayedHaloCount;
    private long mLastDrawTime;

    private boolean mPlayed;

    public SimpleHaloView(Context context) {
        super(context);
    }

    public SimpleHaloView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleHaloView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SimpleHaloView, defStyleAttr, 0);

        mHaloCenterRadius = ta.getDimensionPixelOffset(R.styleable.SimpleHaloView_haloCenterRadius, 15);
        mHaloStrokeWidth = ta.getDimensionPixelOffset(R.styleable.SimpleHaloView_haloStrokeWidth, 5);
        mHaloInterval = ta.getDimensionPixelOffset(R.styleable.SimpleHaloView_haloInterval, 2);

        mHaloColor = ta.getColor(R.styleable.SimpleHaloView_haloColor, 0xFF000000);
        mHaloCount = ta.getInteger(R.styleable.SimpleHaloView_haloCount, 2);
        mDuration = ta.getInteger(R.styleable.SimpleHaloView_duration, 1000);

        mPlayed = ta.getBoolean(R.styleable.SimpleHaloView_autoPlay, false);

        mHaloAlphaBeg = ta.getInteger(R.styleable.SimpleHaloView_haloAlphaBeg, 255);
        mHaloAlphaEnd = ta.getInteger(R.styleable.SimpleHaloView_haloAlphaEnd, 255);

        ta.recycle();

        // Each ring step gets an equal share of the cycle, e.g. duration 1000 and count 2 give 500
        // ms per step.
        mPaintInterval = mDuration / mHaloCount;
        mHaloRadiusInterval = mHaloStrokeWidth + mHaloInterval;

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.STROKE);
    }

    public void setHaloColor(@ColorInt int color) {
        this.mHaloColor = color;
    }

    public void playAnim() {
        mPlayed = true;

        // A zero count gives an interval of 0, so the displayed count advances on every frame.
        mPaintInterval = mHaloCount == 0 ? 0 : mDuration / mHaloCount;
        mHaloRadiusInterval = mHaloStrokeWidth + mHaloInterval;

        postInvalidate();
    }

    public void stopAnim() {
        mPlayed = false;

        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!mPlayed || mDuration == 0) {
            return;
        }

        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // After the frame showing all mHaloCount rings has had its interval, the count reaches
        // mHaloCount + 1 and the cycle restarts with no rings.
        if (mDisplayedHaloCount == (mHaloCount + 1)) {
            mDisplayedHaloCount = 0;
        }

        mPaint.setColor(mHaloColor);
        mPaint.setStrokeWidth(mHaloStrokeWidth);

        // Integer division on the stroke width. With the defaults 15 + 2 + 5 / 2 puts the first
        // ring at 19 px, and each later ring adds stroke plus gap (7), so 26, 33 and so on.
        float radius = mHaloCenterRadius + mHaloInterval + mHaloStrokeWidth / 2;
        int alpha;

        for (int i = 0; i < mDisplayedHaloCount; i++) {
            if (i > 0) {
                radius += mHaloRadiusInterval;
            }
            // The radius is compared with the full width and height, not half. A ring that would
            // exceed either ends this frame's loop and restarts the cycle.
            if (radius > width || radius > height) {
                mDisplayedHaloCount = 0;
                break;
            }
            // The fraction runs 0, 1/count, 2/count… so with count 2 the rings use fractions 0 and
            // 0.5 when getValue blends begin and end alpha.
            alpha = getValue(mHaloAlphaBeg, mHaloAlphaEnd, 1.0f * i / mHaloCount);
            mPaint.setAlpha(alpha);

            canvas.drawCircle(width / 2, height / 2, radius, mPaint);
        }

        long time = System.currentTimeMillis();
        if ((time - mLastDrawTime) >= mPaintInterval) {
            mDisplayedHaloCount += 1;
            mLastDrawTime = time;
        }

        // Requesting the next frame here keeps the animation running. Once stopAnim clears
        // mPlayed, the early return skips this and the loop ends.
        invalidate();
    }
}
