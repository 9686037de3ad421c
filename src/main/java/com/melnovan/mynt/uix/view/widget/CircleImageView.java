/*
 * onDraw clips the canvas to the circle, fills the background, lets ImageView draw the image,
 * paints the mask and restores the clip. The border ring is drawn last, after the restore, with
 * its stroke held inside the circle. The setters only store a value and invalidate.
 */
package com.melnovan.mynt.uix.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.melnovan.mynt.R;

/**
 * ImageView clipped to the largest centred circle. Under the image it fills the circle with a
 * colour string ("RRGGBB", "AARRGGBB", or "RRGGBB-RRGGBB" for a left-to-right gradient, as
 * BitmapUtils.tintBitmap reads them; "" for none), over it an optional mask colour, and around it
 * an optional border ring.
 */
public class CircleImageView extends ImageView {

    /**
     * Never null: both the constructor and the setter map null to "".
     */
    private String mBgColor = "";
    private int mMaskColor;
    private int mBorderColor;
    /**
     * In pixels; the ring is drawn only when above 0.
     */
    private int mBorderWidth;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reset and refilled on each draw.
     */
    private final Path mClipPath = new Path();

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView, defStyle, 0);
        String bg = a.getString(R.styleable.CircleImageView_civBgColor);
        mBgColor = bg == null ? "" : bg;
        mMaskColor = a.getColor(R.styleable.CircleImageView_civMaskColor, 0);
        mBorderColor = a.getColor(R.styleable.CircleImageView_civBorderColor, 0);
        mBorderWidth = a.getDimensionPixelSize(R.styleable.CircleImageView_civBorderWidth, 0);
        a.recycle();
    }

    /**
     * The same inset on all four sides, in pixels.
     */
    public void setPadding(int padding) {
        setPadding(padding, padding, padding, padding);
    }

    public void setBackgroundColor(String color) {
        mBgColor = color == null ? "" : color;
        invalidate();
    }

    /**
     * 0 draws no mask.
     */
    public void setMaskColor(int color) {
        mMaskColor = color;
        invalidate();
    }

    public void setBorderColor(int color) {
        mBorderColor = color;
        invalidate();
    }

    public void setBorderWidth(int width) {
        mBorderWidth = width;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        if (w == 0 || h == 0) {
            return;
        }
        float cx = w * 0.5f, cy = h * 0.5f;
        // For a 200 by 100 view the circle is centred at (100, 50) with radius 50.
        float radius = Math.min(w, h) * 0.5f;

        canvas.save();
        mClipPath.reset();
        mClipPath.addCircle(cx, cy, radius, Path.Direction.CW);
        canvas.clipPath(mClipPath);

        if (!TextUtils.isEmpty(mBgColor)) {
            mPaint.setStyle(Paint.Style.FILL);
            // For "FF0000-0000FF" the gradient runs horizontally from the first colour at the
            // circle's left edge to the second at its right edge; only the first two parts are
            // used.
            if (mBgColor.indexOf('-') != -1) {
                String[] colors = mBgColor.split("-");
                mPaint.setShader(new LinearGradient(cx - radius, 0, cx + radius, 0,
                        Color.parseColor("#" + colors[0]), Color.parseColor("#" + colors[1]), Shader.TileMode.CLAMP));
            } else {
                mPaint.setShader(null);
                // Color.parseColor throws IllegalArgumentException for a string it cannot read.
                mPaint.setColor(Color.parseColor("#" + mBgColor));
            }
            canvas.drawCircle(cx, cy, radius, mPaint);
            // The shader is cleared so the mask and border are painted in plain colour.
            mPaint.setShader(null);
        }

        super.onDraw(canvas);

        if (mMaskColor != 0) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mMaskColor);
            canvas.drawCircle(cx, cy, radius, mPaint);
        }
        // The border is drawn after the clip is lifted.
        canvas.restore();

        if (mBorderWidth > 0) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(mBorderWidth);
            mPaint.setColor(mBorderColor);
            // A stroke is centred on its path, so inset by half its width it stays inside: width 4
            // and radius 50 put the path at 48 and the ink from 46 to 50.
            canvas.drawCircle(cx, cy, radius - mBorderWidth * 0.5f, mPaint);
        }
    }
}
