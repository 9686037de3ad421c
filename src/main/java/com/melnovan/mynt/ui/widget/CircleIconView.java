/*
 * Builds a round icon by stacking two children in a RelativeLayout: a full-size BackgroundView
 * that paints a filled disc with a ring, and a centred CircleImageView inset by the padding
 * attribute. Size, ring width and padding come from attributes and are fixed before the children
 * are built. Colours are supplied later through the chained setters, and the background paints
 * nothing until setColors has configured it.
 */
package com.melnovan.mynt.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.melnovan.mynt.R;

/**
 * 圆形icon控件
 */
public class CircleIconView extends RelativeLayout {

    private BackgroundView backgroundView;

    private CircleImageView imageView;
    private Context context;

    private int ringWidth;
    private int iconSize;
    private boolean selected;
    private boolean checked;

    private int padding;

    /**
     * This constructor reads no attributes, so iconSize, ringWidth and padding stay 0.
     */
    public CircleIconView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public CircleIconView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
    }

    public CircleIconView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        // Attributes must be read before initViews, since padding is copied into the image view's
        // margins there; defaults are a 100 px icon size, an 8 px ring and no padding.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleIconView, defStyle, 0);
        iconSize = a.getDimensionPixelSize(0, 100);
        ringWidth = a.getDimensionPixelSize(1, 8);
        padding = a.getDimensionPixelSize(2, 0);
        a.recycle();
        initViews();
    }

    /**
     * Only records the flag without calling the superclass, so the view's own selected and
     * drawable state are not changed by it.
     */
    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    private void initViews() {
        backgroundView = new BackgroundView(getContext());
        // -1 is MATCH_PARENT, so the background covers the whole layout, and it is added first so
        // it sits beneath the image.
        LayoutParams lp = new LayoutParams(-1, -1);
        addView(backgroundView, lp);

        imageView = new CircleImageView(getContext());
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        lp.leftMargin = padding;
        lp.topMargin = padding;
        lp.rightMargin = padding;
        lp.bottomMargin = padding;
        addView(imageView, lp);
    }

    public CircleIconView setColors(int color_ring, int color_back) {
        // iconSize is passed as the ring's radius; this call creates the paints and sets ready,
        // which setBgColor and setRingColor need before their colours can show.
        backgroundView.configure(iconSize, ringWidth, color_ring, color_back);
        backgroundView.invalidate();
        invalidate();
        return this;
    }

    public CircleIconView setBgColor(int color_back) {
        backgroundView.setCircleBgColor(color_back);
        return this;
    }

    public CircleIconView setRingColor(int color_ring) {
        backgroundView.setCircleColor(color_ring);
        return this;
    }

    public CircleIconView setRingColorRes(int color_ring_id) {
        int color_ring = getResources().getColor(color_ring_id);
        setRingColor(color_ring);
        return this;
    }

    public CircleImageView getImageView() {
        return imageView;
    }

    private void setImageSize(int width, int height) {
        ViewGroup.LayoutParams lp = imageView.getLayoutParams();
        lp.width = width;
        lp.height = height;
        imageView.setLayoutParams(lp);
    }
    public CircleIconView setImageBitmap(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
        return this;
    }

    public CircleIconView setImageResource(int resId) {
        imageView.setImageResource(resId);
        return this;
    }

    /**
     * Draws the disc and ring; it stays blank until configure has run, and later colour setters
     * only change the colours that the next onDraw applies to the existing paints.
     */
    public class BackgroundView extends View {

        private float radius;
        private float strokeWidth;
        private int ringColor;
        private int bgColor;

        private Paint strokePaint;

        private Paint fillPaint;

        /**
         * Set only by configure; guards onDraw because both paints are null until then.
         */
        private boolean ready = false;

        public BackgroundView(Context context) {
            super(context);
        }

        public BackgroundView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public BackgroundView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        public void configure(float radius, float strokeWidth, int color, int bgColor) {
            this.radius = radius;
            this.strokeWidth = strokeWidth;
            this.ringColor = color;
            this.bgColor = bgColor;
            fillPaint = new Paint();
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(bgColor);
            fillPaint.setAntiAlias(true);

            strokePaint = new Paint();
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setColor(ringColor);
            strokePaint.setAntiAlias(true);//去锯齿
            strokePaint.setStrokeWidth(strokeWidth); //设置画笔宽度
            ready = true;
        }

        public void setCircleBgColor(int bgColor) {
            this.bgColor = bgColor;
            invalidate();
        }

        public void setCircleColor(int ringColor) {
            this.ringColor = ringColor;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (ready) {
                float cx = getWidth() * 0.5f;
                float cy = getHeight() * 0.5f;

                // Fills out to the inner edge of the stroke, which is centred on radius: with
                // radius 100 and stroke 8 the fill reaches 96 and the ring spans 96 to 104.
                float inner_radius = radius - strokeWidth * 0.5f;
                fillPaint.setColor(bgColor);
                canvas.drawCircle(cx, cy, inner_radius, fillPaint);

                strokePaint.setColor(ringColor);
                canvas.drawCircle(cx, cy, radius, strokePaint);
            }
        }

    }

}
