/*
 * Draws a circular progress ring: a full circle in the back colour, then a clockwise arc in the
 * front colour starting at twelve o'clock. The arc's sweep is progress/max of 360 degrees. Setters
 * clamp their inputs, keep progress within 0..max and repaint only when a value actually changes.
 */
package com.melnovan.mynt.uix.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.melnovan.mynt.R;

public class CircleProgressBar extends View {

    private int max;
    private int progress;
    private int strokeWidth;
    private int frontColor;
    private int backColor;

    private RectF arcRect;
    private Paint paint;

    public CircleProgressBar(Context context) {
        super(context);
        initPaint();
        // A null attribute set means every value takes its default: max 100, progress 0, a 10 px
        // stroke, a grey front and a red back.
        readAttributes(context, null, 0);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
        readAttributes(context, attrs, 0);
    }

    public CircleProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
        readAttributes(context, attrs, defStyle);
    }

    private void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        arcRect = new RectF();
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleProgressBar, defStyle, 0);
        // Max is set first; otherwise progress would be clamped against a max still at 0 and end
        // up 0.
        setMax(a.getInteger(0, 100));
        setProgress(a.getInteger(1, 0));
        setWidth(a.getDimensionPixelSize(2, 10));
        setColorFront(a.getColor(3, Color.GRAY));
        setColorBack(a.getColor(4, Color.RED));
        a.recycle();
    }

    public int getMax() {
        return max;
    }

    /**
     * A negative max becomes 0, and progress above the new max is pulled down, e.g. progress 80
     * followed by setMax(50) leaves 50.
     */
    public void setMax(int max) {
        max = (max < 0) ? 0 : max;
        if (max != this.max) {
            this.max = max;
            if (progress > max) {
                progress = max;
            }
            // Uses postInvalidate, so these setters may be called off the UI thread.
            postInvalidate();
        }
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        progress = (progress < 0) ? 0 : progress;
        progress = (progress > max) ? max : progress;
        if (progress != this.progress) {
            this.progress = progress;
            postInvalidate();
        }
    }

    public void setWidth(int width) {
        width = (width < 0) ? 0 : width;
        if (width != this.strokeWidth) {
            this.strokeWidth = width;
            postInvalidate();
        }
    }

    public void setColorFront(int color) {
        if (color != this.frontColor) {
            this.frontColor = color;
            postInvalidate();
        }
    }

    public void setColorBack(int color) {
        if (color!= this.backColor) {
            this.backColor = color;
            postInvalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int cw = canvas.getWidth();
        final int ch = canvas.getHeight();
        if (cw != 0 && ch != 0) {
	        // Insets the rect by half the stroke so the centred stroke fits: a 200x100 canvas with
	        // stroke 10 gives a rect from 55,5 to 145,95 with radius 45, and the stroke spans 40
	        // to 50.
	        float w = (float) strokeWidth * 0.5f;
	        if (cw>ch) {
	        	float x = (cw - ch) * 0.5f;
	        	arcRect.set(x+w, w, x+ch-w, ch-w);
	        } else {
	        	float y = (ch - cw) * 0.5f;
	        	arcRect.set(w, y+w, cw-w, cw+y-w);
	        }
	
	        paint.setStrokeWidth(strokeWidth);
	
	        paint.setColor(backColor);
	        canvas.drawCircle(arcRect.centerX(), arcRect.centerY(), arcRect.width() * 0.5f, paint);
	
	        paint.setColor(frontColor);
	        // Progress 25 of 100 sweeps 90 degrees clockwise from -90, the top of the circle.
	        float sweep = 360.0f * (float) progress / (float) max;
	        canvas.drawArc(arcRect, -90.0f, sweep, false, paint);
        }
    }
    
}
