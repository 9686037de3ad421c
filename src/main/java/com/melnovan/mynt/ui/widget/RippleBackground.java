/*
 * Draws concentric circles around the view's centre that grow from a start radius toward an end
 * radius while fading out. setup, called directly or from attributes, builds the paint and wave
 * lists and marks the view ready; start requests made before that are kept as a pending start.
 * startRippleAnimation runs a TimeAnimator whose RippleTimeListener receives the wave timing.
 * onDraw reads the shared ripples list and currentTime to place and fade each wave and to retire
 * finished ones. Leaving the window stops a running animation and arranges for it to resume with
 * the same timing when the view is attached again.
 */
package com.melnovan.mynt.ui.widget;

import android.animation.TimeAnimator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.melnovan.mynt.Resources2;

import java.util.ArrayList;

public class RippleBackground extends View {

    private ValueAnimator animator;

    ArrayList<RippleWave> ripples;
    ArrayList<RippleWave> finishedRipples;
    float startRadius;
    private float endRadius;
    private float radiusRange;
    long startTime;
    long currentTime;
    private int rippleColor;

    private Paint paint;
    private float strokeWidth;
    private TimeInterpolator interpolator;
    private boolean initialized = false;
    private boolean pendingStart = false;
    /**
     * Records that ripples were running when the view left its window, so they start again on
     * attach with the last parameters.
     */
    private boolean restartOnAttach = false;
    private long lastPeriod;
    private long lastDuration;
    private float lastSpeed;

    public RippleBackground(Context context) {
        super(context);
        init();
    }

    private void init() {

    }

    public RippleBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        readAttributes(context, attrs, 0);
    }

    public RippleBackground(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attributeSet, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attributeSet, Resources2.StyleableIds.RippleBackground, defStyle, 0);
        int startRadius = a.getDimensionPixelSize(0, 0);
        int endRadius = a.getDimensionPixelSize(1, 0);
        // Setup happens only when both radii are non-zero; otherwise the view stays uninitialised
        // and draws nothing until setup is called in code.
        if (startRadius != 0 && endRadius != 0) {
            int strokeWidth = a.getDimensionPixelSize(2, 1);
            int strokeColor = a.getColor(3, Color.BLUE);
            // Read before setup so that setup can start the ripples at once if asked.
            pendingStart = a.getBoolean(4, false);
            setup(startRadius, endRadius, strokeWidth, strokeColor);
        }
        a.recycle();
    }

    /**
     * Set up background
     *
     * @param startRadius Radius to start ripple
     * @param endRadius   Radius to end ripple
     * @param strokeWidth Width of the line
     * @param strokeColor Color of the ripple
     */
    public void setup(float startRadius, float endRadius, float strokeWidth, int strokeColor) {
        this.startRadius = startRadius;
        this.endRadius = endRadius;
        this.strokeWidth = strokeWidth;
        this.rippleColor = strokeColor;

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);

        this.paint = paint;

        ripples = new ArrayList<>();
        finishedRipples = new ArrayList<>();
        radiusRange = endRadius - startRadius;
        interpolator = new DecelerateInterpolator(1.5f);
        initialized = true;

        // Consumes a start that arrived before setup, using the default timing of startRipples
        // rather than any parameters given at that time.
        if (pendingStart) {
            startRipples();
        }
        pendingStart = false;
    }

    public void setRippleColor(int color) {
        // Takes effect at the next draw, because onDraw sets the paint colour for each wave.
        rippleColor = color;
    }

    public void startRipples() {
        // Default timing: each wave lives 1000 ms, the period is 1000 / 3 = 333 ms, and the speed
        // is the radius range per ms. With radii 50 and 150, the speed is 0.1, so over its full
        // life a wave spreads from 50 to 150.
        long maxAliveTime = 1000;
        long period = maxAliveTime / 3;
        long duration = maxAliveTime;
        float speed = radiusRange / duration;
        startRippleAnimation(period, duration, speed);
    }
    
    /**
     * 
     * @param period 发射波间隔时间
     * @param duration 存活时间
     * @param speed 扩散半径速度
     */
    public void startRippleAnimation(final long period, final long duration, final float speed) {
        // Before setup, only a pending start is recorded and the given parameters are dropped.
        if (!initialized) {
            pendingStart = true;
            return;
        }
        stopRipples();
        lastPeriod = period;
        lastDuration = duration;
        lastSpeed = speed;
        TimeAnimator timeAnimator = new TimeAnimator();
        timeAnimator.setDuration(Long.MAX_VALUE);
        timeAnimator.setTimeListener(new RippleTimeListener(this, duration, speed, period));
        animator = timeAnimator;
        animator.start();
    }

    /**
     * Stop ripple and empty ripple list
     */
    public void stopRipples() {
        // Clears the restart flag; onDetachedFromWindow sets it again only after this call.
        restartOnAttach = false;
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        startTime = 0;
        if (ripples != null) {
            ripples.clear();
        }
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (restartOnAttach) {
            restartOnAttach = false;
            startRippleAnimation(lastPeriod, lastDuration, lastSpeed);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Only a running animator is remembered. The flag is set after stopRipples because that
        // call clears it.
        if (animator != null) {
            stopRipples();
            restartOnAttach = true;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!initialized || animator == null) {
            return;
        }
        final float centerX = getWidth() * 0.5f;
        final float centerY = getHeight() * 0.5f;
        float alpha;
        int size = ripples.size() - 1;
        // Walks backwards so that removing a wave by index does not skip the next one.
        for (int i = size; i >= 0; i--) {
            RippleWave ripple = ripples.get(i);
            final long timeStamp = currentTime - ripple.startTime;
            // A wave is retired when its radius from the previous frame has passed endRadius or
            // its age exceeds its duration.
            if (ripple.radius > endRadius || ripple.duration < timeStamp) {
                finishedRipples.add(ripples.remove(i));
                continue;
            }
            float percent = timeStamp * 1.0F / ripple.duration;
            float interpolatedPercent = interpolator.getInterpolation(percent);
            if (interpolatedPercent > 1) {
                interpolatedPercent = 1;
            }
            alpha = interpolatedPercent;

            // The radius grows by duration times speed, scaled by the eased progress. With the
            // default speed this is startRadius + eased * range, for example 50 + 0.5 * 100 = 100.
            ripple.radius = (startRadius + (ripple.duration * alpha * ripple.speed));

            // Opacity falls as the wave grows: an eased value of 0.5 gives 127 in the top byte,
            // which replaces the colour's own alpha. Because & binds tighter than |, the RGB bits
            // are masked first.
            int rippleColorAlpha = ((int) (255 * (1 - alpha)) << 24);
            paint.setColor((rippleColor & 0x00FFFFFF | rippleColorAlpha));
            canvas.drawCircle(centerX, centerY, ripple.radius, paint);
        }
    }

    static class RippleWave {
        public float radius;
        public long startTime;
        public long duration;
        public float speed;
    }
}
