/*
 * Animates concentric stroked rings that start at the center, move outward by a fixed step each
 * frame, change from a start width to an end width and fade in and then out, and are dropped once
 * past a maximum radius. Nothing is drawn until startWave(true); each onDraw then advances the
 * rings and schedules the next frame 25 ms later. The maximum radius is half the smaller side, or
 * half the diagonal when filling the whole view, and the ring list is cleared whenever that radius
 * or the wave settings change.
 */
package com.melnovan.mynt.uix.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.CycleInterpolator;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索球
 */
public class ScanWaveView extends View {
    /**
     * 波块速度
     */
    private static final int FPS = 25;
    /**
     * 波块
     */
    private final List<Wave> mWaves;
    /**
     * 波之间间距
     */
    private float mWaveIntervalSize;
    /**
     * 波块一次移动的举例
     */
    private float mStirStep;
    /**
     * 波块开始的宽度
     */
    private float mWaveStartWidth;
    /**
     * 波块结束的宽度
     */
    private float mWaveEndWidth;
    /**
     * 波块的颜色
     */
    private int mWaveColor;

    /**
     * A half sine cycle: it returns 0 at the center, 1 halfway to the maximum radius and 0 again
     * at the edge, which gives each ring its opacity.
     */
    private Interpolator interpolator;
    /**
     * 开始的半径
     */
    private float mStartRadius;

    /**
     * The ring distance from mStartRadius at which rings reach the end width; recomputed in
     * onLayout.
     */
    private float mMaxWaveAreaRadius;

    private float mViewCenterX;
    private float mViewCenterY;

    /**
     * 是否开始
     */
    private boolean mStartWave;

    private final Paint mWavePaint;

    private boolean mFillAllView;

    public ScanWaveView(Context context) {
        super(context);
        interpolator = new CycleInterpolator(0.5f);
        mStartRadius = 0f;
        mWavePaint = new Paint();
        mWavePaint.setAntiAlias(true);
        mWavePaint.setStyle(Paint.Style.STROKE);
        mFillAllView = false;
        mWaves = new ArrayList<>();
        init();
    }

    public ScanWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        interpolator = new CycleInterpolator(0.5f);
        mStartRadius = 0f;
        mWavePaint = new Paint();
        mWavePaint.setAntiAlias(true);
        mWavePaint.setStyle(Paint.Style.STROKE);
        mFillAllView = false;
        mWaves = new ArrayList<>();
        init();
    }

    private void init() {
        // Defaults: a 200 px gap between rings, a 10 px step per frame, and a width that goes from
        // 10 px down to 2 px, in grey.
        setWaveInfo(200F, 10.0F, 10F, 2F, Color.parseColor("#bebebe"));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        mViewCenterX = getWidth() / 2;
        mViewCenterY = getHeight() / 2;

        // 是否填充至四周
        float maxRadius;
        if (mFillAllView) {
            // Example: a 300 x 400 view has its center at (150, 200), giving a half-diagonal of
            // 250.
            maxRadius = (float) Math.sqrt(mViewCenterX * mViewCenterX + mViewCenterY * mViewCenterY);
        } else {
            maxRadius = Math.min(mViewCenterX, mViewCenterY);
        }

        // Clears the rings only when the radius actually changes, so ordinary layout passes keep
        // the running animation.
        if (mMaxWaveAreaRadius != maxRadius) {
            mMaxWaveAreaRadius = maxRadius;
            resetWave();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 未开始，结束
        if (!mStartWave) {
            return;
        }

        // The rings advance before they are drawn, so each frame shows the new positions.
        stir();
        for (Wave wave : mWaves) {
            mWavePaint.setColor(wave.color);
            mWavePaint.setStrokeWidth(wave.width);
            canvas.drawCircle(mViewCenterX, mViewCenterY, wave.radius, mWavePaint);
        }

        // Re-posting happens only while mStartWave is true; once it is false, the early return
        // ends the frame loop.
        postInvalidateDelayed(FPS);
    }

    private void stir() {
        final List<Wave> waves = mWaves;

        Wave firstWave = waves.isEmpty() ? null : waves.get(0);
        // A new ring is inserted at the front when there are none or the newest has moved one gap
        // out; with the defaults (200 px gap, 10 px step) that is every 20 frames.
        if (firstWave == null || (firstWave.radius - mStartRadius) >= mWaveIntervalSize) {
            Wave newWave = new Wave();
            waves.add(0, newWave);
        }

        final float stepAlpha = mWaveEndWidth - mWaveStartWidth;

        final int len = waves.size();
        Wave wave;
        float relativeStirRadius;
        for (int i = 0; i < len; i++) {
            wave = waves.get(i);
            // Clamped to 1 and taken before this frame's step. Example with the defaults and a 200
            // px maximum: a ring at 100 px gives 0.5, so its width is 10 + 0.5 * (2 - 10) = 6.
            relativeStirRadius = (wave.radius - mStartRadius) / mMaxWaveAreaRadius;
            if (relativeStirRadius > 1.0F) {
                relativeStirRadius = 1.0F;
            }
            wave.width = (mWaveStartWidth + relativeStirRadius * stepAlpha);
            wave.radius += mStirStep;

            /*
			 * 将新波块的透明度设置为0，将透明度按照外半径进行增大，随着径向增大，透明度也进行渐变
			 */
            int alpha = mWaveColor & 0xFFFFFF;
            // Keeps the RGB of mWaveColor and replaces the alpha with 0 to 255 from the
            // interpolator, so a ring at 0.5 is fully opaque.
            int offset = (int) (interpolator.getInterpolation(relativeStirRadius) * 255) << 24;
            wave.color = (alpha | offset);
        }
        // Rings are added at the front, so the last ring is the outermost. Only that ring is
        // checked, which means at most one ring is removed per frame, after its whole stroke has
        // passed the maximum radius.
        Wave lastWave = waves.get(len - 1);
        if ((lastWave.radius - mStartRadius) > mMaxWaveAreaRadius + lastWave.width / 2f) {
            waves.remove(len - 1);
        }
    }

    public void setFillAllView(boolean fillAllView) {
        mFillAllView = fillAllView;
        resetWave();
        // Triggers onLayout so the maximum radius is recomputed for the new mode.
        requestLayout();
    }

    /**
     * New rings start again from the center on the next animated frame.
     */
    public void resetWave() {
        mWaves.clear();
        postInvalidate();
    }

    public void setWaveInfo(float waveSpace, float waveJumpStep, float waveStartWidth, float waveEndWidth,
                            int waveColor) {
        mWaveIntervalSize = waveSpace;
        mStirStep = waveJumpStep;
        mWaveStartWidth = waveStartWidth;
        mWaveEndWidth = waveEndWidth;
        setWaveColor(waveColor);
        resetWave();
    }

    /**
     * 设置波块的颜色
     *
     * @param waveColor
     */
    public void setWaveColor(int waveColor) {
        // Rings pick up the new color on the next frame, because stir recomputes each ring's color
        // from mWaveColor.
        mWaveColor = waveColor;
    }

    /**
     * 设置波块移动步长
     *
     * @param stirSetp
     */
    public void setWaveStireStep(float stirSetp) {
        // Applies to existing rings from the next frame, since stir adds mStirStep on every pass.
        mStirStep = stirSetp;
    }

    /**
     * 设置波块之间的间距
     *
     * @param waveSpace
     */
    public void setWaveSpace(float waveSpace) {
        mWaveIntervalSize = waveSpace;
    }

    /**
     * 开始或者结束水波纹动画
     *
     * @param isStart
     */
    public void startWave(boolean isStart) {
        // Stopping keeps the current rings and does not clear them; they stay hidden until the
        // animation is started again.
        mStartWave = isStart;
        postInvalidate();
    }

    /**
     * 波块
     */
    class Wave {
        public int color;
        public float width;
        /**
         * 半径
         */
        public float radius;

        /**
         * Each ring starts at the center with the start width and base color; stir overwrites its
         * width and color during the same frame.
         */
        public Wave() {
            radius = 0F;
            reset();
        }

        public void reset() {
            radius = 0F;
            this.width = mWaveStartWidth;
            this.color = mWaveColor;
        }

        @Override
        public String toString() {
            return "Wave [radius=" + radius + ", width=" + width + ", color=" + color + "]";
        }
    }

}
