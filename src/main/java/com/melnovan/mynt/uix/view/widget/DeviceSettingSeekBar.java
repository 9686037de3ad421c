/*
 * Draws a SeekBar with node dots of a configured radius at the left and right ends of its bounds,
 * plus an optional dot at the center. Their colors follow a position index set from outside
 * through setSelectedPosition. A layout listener records the bounds and turns drawing on. Each
 * onDraw first recolors the three paints from the position and then draws the dots.
 */
package com.melnovan.mynt.uix.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import com.melnovan.mynt.R;

public class DeviceSettingSeekBar extends SeekBar {

    private Paint mLeftPaint;
    private Paint mCenterPaint;
    private Paint mRightPaint;
    private int mNormalColor;
    private int mSelectedColor;
    private Rect mRect;
    private int mFlagRadius;
    private boolean mShowCenterNode;
    private int mCurrentPosition = 0;
    private boolean mInited;

    public DeviceSettingSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DeviceSettingSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Attributes are read by styleable index: 0 is the dot radius in pixels, 1 the selected
        // color, 2 the normal color and 3 whether to show the center dot. A missing color defaults
        // to 0, which is fully transparent.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DeviceSettingSeekBar, defStyleAttr, 0);
        mFlagRadius = typedArray.getDimensionPixelSize(0, 0);
        mNormalColor = typedArray.getColor(2, 0);
        mSelectedColor = typedArray.getColor(1, 0);
        mShowCenterNode = typedArray.getBoolean(3, false);
        typedArray.recycle();
        init();
    }

    /**
     * Every paint starts in the normal color. For positions 0 to 2, setPaintColor replaces all
     * three colors before each draw.
     */
    private void init() {
        mLeftPaint = new Paint();
        mLeftPaint.setColor(mNormalColor);
        mLeftPaint.setStyle(Paint.Style.FILL);
        mCenterPaint = new Paint();
        mCenterPaint.setColor(mNormalColor);
        mCenterPaint.setStyle(Paint.Style.FILL);
        mRightPaint = new Paint();
        mRightPaint.setColor(mNormalColor);
        mCenterPaint.setStyle(Paint.Style.FILL);

        addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The bounds are rebuilt on every layout change. Until the first one, mRect is
                // null, and onDraw skips the dots.
                mRect = new Rect(0, 0, getWidth(), getHeight());
                mInited = true;
            }
        });
    }

    // 根据当前位置设置左中右圆点的画笔颜色，然后绘制圆点
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mInited) {
            setPaintColor();
            // The end dots are inset by their radius so they stay within the bounds. For example,
            // radius 8 on a 200px-wide bar puts their centers at x=8 and x=192.
            canvas.drawCircle(mRect.left + mFlagRadius, mRect.centerY(), mFlagRadius, mLeftPaint);
            if (mShowCenterNode) {
                canvas.drawCircle(mRect.centerX(), mRect.centerY(), mFlagRadius, mCenterPaint);
            }
            canvas.drawCircle(mRect.right - mFlagRadius, mRect.centerY(), mFlagRadius, mRightPaint);
        }
    }

    // 根据当前所在第几位置,改变画笔颜色
    private void setPaintColor() {
        // Position 1 hides the center dot by making it transparent, and position 2 marks all three
        // dots as selected. Any other value leaves whatever colors the previous draw set.
        switch (mCurrentPosition) {
            case 0:
                mLeftPaint.setColor(mSelectedColor);
                mCenterPaint.setColor(mNormalColor);
                mRightPaint.setColor(mNormalColor);
                break;
            case 1:
                mLeftPaint.setColor(mSelectedColor);
                mCenterPaint.setColor(Color.TRANSPARENT);
                mRightPaint.setColor(mNormalColor);
                break;
            case 2:
                mLeftPaint.setColor(mSelectedColor);
                mCenterPaint.setColor(mSelectedColor);
                mRightPaint.setColor(mSelectedColor);
                break;
        }
    }

    // 设置当前选中位置并重绘
    public void setSelectedPosition(int pos) {
        // Any int is accepted without clamping, but only 0, 1 and 2 change the colors. invalidate
        // schedules the onDraw in which the new colors take effect.
        mCurrentPosition = pos;
        invalidate();
    }
}
