/*
 * Dims everything outside a central circle with a translucent mask colour and draws a border ring
 * hugging the circle's outside. The radius is exposed so callers can match the clear area.
 */
package com.melnovan.mynt.uix.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.View;

import com.melnovan.mynt.R;

public class CircleMaskImageView extends View {

    private int maskColor;
    private int borderColor;
    private int radius;
    private int borderWidth;

    public CircleMaskImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleMaskImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleMaskImageView, defStyle, 0);
        // When the attributes are absent the sizes default to raw pixels: radius 400 and border
        // width 20.
        maskColor = a.getColor(0, 0x7F888888);
        borderColor = a.getColor(1, 0xFFFF00FF);
        radius = a.getDimensionPixelSize(2, 400);
        borderWidth = a.getDimensionPixelSize(3, 20);
        a.recycle();
        init(context);
    }

    private void init(Context context) {
    }

    public int getCircleRadius() {
        return radius;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int wwidth = canvas.getWidth();
        int wheight = canvas.getHeight();
        float cx = wwidth * 0.5f;
        float cy = wheight * 0.5f;

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(maskColor);
        Path path = new Path();
        path.addCircle(cx, cy, radius, Path.Direction.CW);
        // The circle is also part of the filled path, and the default winding rule would paint it,
        // so this DIFFERENCE clip is what keeps the circle clear.
        canvas.clipPath(path, Region.Op.DIFFERENCE);
        path.addRect(0.0f, 0.0f, wwidth, wheight, Path.Direction.CW);
        canvas.drawPath(path, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(borderColor);
        paint.setStrokeWidth(borderWidth);
        // Centring the stroke half a width outside radius puts it between radius and radius +
        // borderWidth, e.g. 400 to 420, wholly outside the clipped-out circle, which is still in
        // effect.
        canvas.drawCircle(cx, cy, radius + borderWidth * 0.5f, paint);
    }

}
