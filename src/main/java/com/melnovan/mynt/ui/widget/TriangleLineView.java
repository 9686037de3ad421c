/*
 * Draws two stroked lines from the top centre of the bounds rectangle to its bottom-left and
 * bottom-right corners, the two sides of a triangle without a base. The lines appear only while
 * showLines is true, and their size comes from bounds, not from the view's own size.
 */
package com.melnovan.mynt.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.melnovan.mynt.Resources2;

public class TriangleLineView extends View {
    private int color;
    private int strokeWidth;
    private Paint paint;
    /**
     * Read by onDraw; bounds must be non-null whenever this is true, since both lines are computed
     * from it.
     */
    boolean showLines;
    Rect bounds;

    public TriangleLineView(Context context) {
        super(context);
        initPaint();
    }

    public TriangleLineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TriangleLineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, Resources2.StyleableIds.TriangleLineView, defStyle, 0);
        // Styled index 0 is the color and 1 the stroke width, both defaulting to 0; initPaint runs
        // afterwards so the paint picks them up.
        color = typedArray.getColor(0, 0);
        strokeWidth = typedArray.getDimensionPixelSize(1, 0);
        typedArray.recycle();

        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);

        addOnLayoutChangeListener(new TriangleLineLayoutListener(this));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (showLines) {
            canvas.drawLine(bounds.centerX(), 0, 0, bounds.height(), paint);
            canvas.drawLine(bounds.centerX(), 0, bounds.width(), bounds.height(), paint);
        }
    }
}
