/*
 * A custom View that paints one horizontal line at its top edge, with length, thickness and color
 * taken from the Timeline styleable attributes. The three-argument constructor reads those
 * attributes into fields, and only after that does init build the Paint from them.
 */
package com.melnovan.mynt.thirdpart.timeline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.melnovan.mynt.R;

public class TimeLineView extends View {

    private Paint mLinePaint;

    private int mTicketNum;

    private int mLineWidth;
    private int mLineHeight;
    private int mLineColor;

    public TimeLineView(Context context) {
        this(context, null);
    }

    /**
     * Only the attribute-based constructors read attributes and call init(). The one-argument
     * constructor delegates here with no attributes, so the defaults apply.
     */
    public TimeLineView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public TimeLineView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);

        // Attributes are read by index: 0 is the line length with a 200-pixel default, 1 the
        // stroke thickness with a 5-pixel default, and 2 the color with a red default.
        TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.Timeline, defStyle, 0);

        mLineHeight = a.getDimensionPixelSize(1, 5);
        mLineWidth =  a.getDimensionPixelSize(0, 200);

        mLineColor = a.getColor(2, Color.RED);

        // The TypedArray is released here because its values are already copied into the fields.
        a.recycle();

        init();
    }

    private void init() {
        mLinePaint = new Paint();
        mLinePaint.setColor(mLineColor);
        mLinePaint.setAntiAlias(true);
        mLinePaint.setStyle(Paint.Style.FILL);
        mLinePaint.setStrokeWidth(mLineHeight);
    }

    public void setTicketNum(int num) {
        mTicketNum = num;
        // postInvalidate schedules a redraw and may be called from a thread other than the UI
        // thread.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The line runs along y = 0 from x = 0 to mLineWidth, and mLineHeight sets its stroke
        // thickness.
        canvas.drawLine(0, 0, mLineWidth, 0, mLinePaint);
    }

}
