/*
 * Draws one anti-aliased circle centred on the canvas, with radius and color taken from fields
 * that callers set. startAnimation builds a two-second ValueAnimator that runs once from 0 to 1,
 * with update and lifecycle listeners built around this view. isRunning only reports whether an
 * animator reference is held, and stop ends that animator and drops the reference.
 */
package com.melnovan.mynt.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

public class WaveView extends View {

    private static final int DEFAULT_WAVE_COUNT = 3;
    private Paint paint = null;
    private float radius = 0;
    private int color = 0x60FFFFFF;
    ValueAnimator animator;

    int radiusStart = 0;
    /**
     * -1 means not yet computed; setRadiusEnd clamps negatives to 0, so -1 can only be this
     * initial value.
     */
    int radiusEnd = -1;

    int waveCount = DEFAULT_WAVE_COUNT;
    boolean paused = false;

    public WaveView(Context context) {
        super(context);
        initPaint(context);
    }

    public WaveView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaveView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint(context);
    }

    private void initPaint(Context context) {
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setRadiusStart(int v) {
        this.radiusStart = v < 0 ? 0 : v;
    }

    public void setRadiusEnd(int v) {
        this.radiusEnd = v < 0 ? 0 : v;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = canvas.getWidth() * 0.5f;
        float cy = canvas.getHeight() * 0.5f;
        paint.setColor(color);
        canvas.drawCircle(cx, cy, radius, paint);
    }

    public boolean isRunning() {
        return animator != null;
    }

    public void start() {
        startAnimation(true);
    }

    public void startAnimation(boolean reset) {
        if (radiusEnd == -1) {
            // Half the larger side, so a 300 by 200 view gives 150; a zero result means there is
            // no size yet, so the start is retried through a posted runnable.
            int end = Math.max(getWidth(), getHeight()) / 2;
            if (end == 0) {
                // not laid out yet, retry after layout
                post(new WaveStartRunnable(this));
                return;
            }
            radiusEnd = end;
        }

        // A new animator is built when none is held or when reset is false; with one running and
        // reset true, it only clears the paused state and puts the wave count back to 3.
        if (!isRunning() || !reset) {

            ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
            animator.addUpdateListener(new WaveUpdateListener(this));
            animator.addListener(new WaveAnimatorListener(this));
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.setDuration(2000);
            animator.setRepeatCount(0);
            animator.start();
            this.animator = animator;

        } else if (paused) {
            paused = false;
            waveCount = DEFAULT_WAVE_COUNT;
        }
    }

    public void stop() {
        if (isRunning()) {
            animator.end();
            animator = null;
        }
    }
}
