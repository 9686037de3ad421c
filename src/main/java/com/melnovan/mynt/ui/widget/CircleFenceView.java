/*
 * Draws a filled, anti-aliased circle whose radius scales a progress value against a maximum;
 * setMax should precede setRadius, since the radius is computed once when setRadius runs.
 */
package com.melnovan.mynt.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CircleFenceView extends View {

    private static final double ZERO = 0.0d;
    private static final double HUNDRED = 100.0d;

    private double r = ZERO;
    private int max = 0;
    private Paint paint;

    public CircleFenceView(Context context) {
        super(context);
        paint = new Paint();
    }

    public CircleFenceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint = new Paint();
    }

    public CircleFenceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setMax(final int max) {
        this.max = max;
    }

    public void setRadius(int p) {
        // Maps p onto 0–100 pixels, e.g. max 200 and p 50 give 100 / 200 * 50 = 25; a max of 0
        // makes the quotient infinite.
        r = (HUNDRED / max * p) + ZERO;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int x = this.getWidth() / 2;
        paint.setColor(Color.parseColor("#b25690D0"));
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        // The width-derived x serves as both coordinates, so the circle is centred at (width/2,
        // width/2).
        canvas.drawCircle(x, x, (int) r, paint);
    }
}
