/*
 * Replaces the hole-cutting step inherited from CircleImageView. When a border width attribute is
 * set, it returns a copy of the source bitmap with a transparent circle punched out of its centre.
 * The circle is sized by that width, scaled into bitmap pixels by the superclass's shader scale.
 * With no width it hands the source back unchanged.
 */
package com.melnovan.mynt.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.melnovan.mynt.R;

public class CDImageView extends CircleImageView {

    private int borderWidth;

    public CDImageView(Context context) {
        super(context);
        init();
    }

    public CDImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        readAttributes(context, attrs, 0);
    }

    public CDImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
        readAttributes(context, attrs, defStyleAttr);
    }

    private void init() {

    }

    /**
     * Reads index 0 of the CDImageView styleable as a pixel size; when the attribute is absent it
     * stays 0, which turns the hole off in cutCircleHole.
     */
    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CDImageView, defStyle, 0);
        borderWidth = a.getDimensionPixelSize(0, 0);
        a.recycle();
    }

    @Override
    protected Bitmap cutCircleHole(Bitmap sourceBitmap) {
        if (borderWidth == 0) {
            return sourceBitmap;
        }

        // 首先创建一个跟sourceBitmap一样大小的空的Bitmap
        int width = sourceBitmap.getWidth();
        int height = sourceBitmap.getHeight();

        float bitmap_shaderScale = getShaderScale();
        // Converts the view-pixel width into bitmap pixels and uses it as the hole's diameter,
        // e.g. borderWidth 40 with scale 2 gives a 20 px hole of radius 10.
        float border_width = (float) ((float) (borderWidth / bitmap_shaderScale));

        Bitmap outBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(outBitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);

        // 使用纯色挖洞
        paint.setColor(0xFF424242);
        canvas.drawCircle(width * 0.5f, height * 0.5f, border_width * 0.5f, paint);
        // SRC_OUT keeps source pixels only where the destination is transparent, so the circle's
        // grey never shows; only its alpha carves the hole.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));

        Rect topRect = new Rect(0, 0, width, height);
        canvas.drawBitmap(sourceBitmap, topRect, topRect, paint);
        sourceBitmap = outBitmap;

        return sourceBitmap;
    }

}
