/*
 * Draws a filled, downward-pointing triangle: its top edge spans the full width and its tip sits
 * at the bottom centre, filled in the colour from the avArrowColor attribute or setColor.
 */
package com.melnovan.mynt.uix.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.melnovan.mynt.R;

public class ArrowView extends View {

    private int color;

    public ArrowView(Context context) {
        super(context);
    }

    public ArrowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ArrowView);
        // A missing attribute gives 0, which is fully transparent, so the arrow stays invisible
        // until setColor is called.
        color = a.getColor(R.styleable.ArrowView_avArrowColor, 0);
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        // Skips drawing while there is no area to draw into.
        if (w == 0 || h == 0) {
            return;
        }
        Path path = new Path();
        path.moveTo(0, 0);
        path.lineTo(w, 0);
        // Tip at half the width, on the bottom edge.
        path.lineTo(w * 0.5f, h);
        path.close();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        canvas.drawPath(path, paint);
    }

    /**
     * The new colour is used the next time the view draws.
     */
    public void setColor(int color) {
        this.color = color;
    }

}
