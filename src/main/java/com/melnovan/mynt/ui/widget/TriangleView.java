/*
 * Fills a triangle whose apex is the top centre of the bounds rectangle and whose base runs along
 * its bottom edge, using the color from styled index 0. Nothing is drawn until showTriangle is
 * true, and bounds must be set by then because the path is built from it.
 */
package com.melnovan.mynt.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.melnovan.mynt.Resources2;

public class TriangleView extends View {
    private int color;
    private Paint paint;
    boolean showTriangle;
    Rect bounds;

    public TriangleView(Context context) {
        super(context);
        initPaint();
    }

    public TriangleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TriangleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, Resources2.StyleableIds.TriangleView, defStyle, 0);
        color = typedArray.getColor(0, 0);
        typedArray.recycle();

        // Runs after the attribute read so the paint gets the styled color; the one-argument
        // constructor skips that read and leaves color at 0.
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);

        addOnLayoutChangeListener(new TriangleLayoutListener(this));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (showTriangle) {
            Path path = new Path();
            path.moveTo(bounds.centerX(), 0);
            path.lineTo(0, bounds.height());
            path.lineTo(bounds.width(), bounds.height());
            path.close();
            canvas.drawPath(path, paint);
        }
    }
}
