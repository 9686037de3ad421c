/*
 * Draws a filled dot with a smaller center dot on top and, while selected, shows a radial gradient
 * halo behind it that fades from the dot color to transparent. Colors and the center radius come
 * from styled attributes and can later be changed by the setters, which refresh the matching paint
 * before redrawing. onSizeChanged sizes the halo to the view and sets the dot radius to 70% of
 * half the smaller side.
 */
package com.melnovan.mynt.uix.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.melnovan.mynt.R;

public class PointView extends BaseView {

    private int mPointColor;
    private int mCenterColor;
    private float mCenterRadius;
    /**
     * Computed only in onSizeChanged, so it stays 0 until the view first gets a size.
     */
    private float mPointRadius;


    private final Paint mPointPaint = new Paint();
    private final Paint mCenterPaint = new Paint();

    private GradientDrawable mBackgroundDrawable;

    public PointView(Context context) {
        this(context, null);
    }

    public PointView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PointView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.PointView, defStyleAttr, 0);
        // Attributes are read by index: 0 is the point color, 1 the center color and 2 the center
        // radius in pixels, with defaults of opaque blue, white and 5 px.
        mPointColor = a.getColor(0, 0xFF0000FF);
        mCenterColor = a.getColor(1, 0xFFFFFFFF);
        mCenterRadius = a.getDimensionPixelSize(2, 5);
        a.recycle();

        setCenterPaint();
        setPointPaint();
        // Built after the colors are read because the gradient starts from mPointColor.
        setBackgroundDrawable();
    }


    /**
     * 设置颜色
     *
     * @param pointColor
     */
    public void setPointColor(@ColorInt int pointColor) {
        mPointColor = pointColor;
        setPointPaint();
        setBackgroundDrawable();
        // A newly built drawable has no size, so it is given the current bounds here; before the
        // first layout these are 0.
        int w = getWidth(), h = getHeight();
        mBackgroundDrawable.setSize(w, h);
        mBackgroundDrawable.setGradientRadius(Math.min(w, h) / 2);
        doInvalidate();
    }

    public void setCenterColor(@ColorInt int centerColor) {
        mCenterColor = centerColor;
        setCenterPaint();
        doInvalidate();
    }

    public void setCenterRadius(float centerRadius) {
        mCenterRadius = centerRadius;
        doInvalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The division is done on ints before widening, so a 101 x 60 view gives r = 30 and a
        // point radius of 21.
        float r = Math.min(w, h) / 2;
        mBackgroundDrawable.setSize(w, h);
        mBackgroundDrawable.setGradientRadius(r);
        mPointRadius = r * 0.7f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth(), h = getHeight();
        int x = w / 2, y = h / 2;

        // The background is chosen on every draw, so the halo follows the selected state whenever
        // the view redraws.
        if (isSelected()) {
            setBackground(mBackgroundDrawable);
        } else {
            setBackground(null);
        }


        canvas.drawCircle(x, y, mPointRadius, mPointPaint);
        // Drawn after the point so the center dot sits on top of it.
        canvas.drawCircle(x, y, mCenterRadius, mCenterPaint);
    }

    private void setCenterPaint() {
        mCenterPaint.setAntiAlias(true);
        mCenterPaint.setStyle(Paint.Style.FILL);
        mCenterPaint.setColor(mCenterColor);
    }

    private void setPointPaint() {
        mPointPaint.setAntiAlias(true);
        mPointPaint.setStyle(Paint.Style.FILL);
        mPointPaint.setColor(mPointColor);
    }

    /**
     * A new drawable is built so the gradient starts from the current point color. Its size and
     * radius are set in onSizeChanged, and by setPointColor for the current size.
     */
    public void setBackgroundDrawable() {
        mBackgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{mPointColor, 0x00000000});
        mBackgroundDrawable.setShape(GradientDrawable.OVAL);
        mBackgroundDrawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        mBackgroundDrawable.setGradientCenter(0.5f, 0.5f);
    }
}
