/*
 * Fills a triangle with its apex at the top centre and its base along the bottom edge, using the
 * bgColor attribute, which defaults to fully transparent. A layout-change listener records the
 * view's size and sets mInited. onDraw skips drawing until that has happened and rebuilds the path
 * on every draw.
 */
package com.melnovan.mynt.uix.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.melnovan.mynt.R;

public class TriangleView extends View {

    private int mBgColor;

    private Paint mPaint;

    private boolean mInited;

    private Rect mRect;

    public TriangleView(Context context) {
        super(context);
    }

    public TriangleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TriangleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TriangleView, defStyleAttr, 0);

        mBgColor = ta.getColor(R.styleable.TriangleView_bgColor, 0x00000000);

        ta.recycle();

        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mBgColor);

        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                                       int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // This runs after each layout, so the rectangle tracks size changes and the
                // triangle rescales.
                mInited = true;

                mRect = new Rect(0, 0, getWidth(), getHeight());
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Before the first layout mRect is still null, so drawing is skipped.
        if (mInited) {
            Path path = new Path();
            path.moveTo(mRect.centerX(), 0);
            path.lineTo(0, mRect.height());
            path.lineTo(mRect.width(), mRect.height());
            path.close();
            canvas.drawPath(path, mPaint);
        }
    }
}
