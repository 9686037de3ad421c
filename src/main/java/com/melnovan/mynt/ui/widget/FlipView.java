/*
 * A two-faced circular widget: front and back faces are stacked in this layout, with an optional
 * ripple view and a circle view added above them. flipAnimation turns the outgoing face to 90
 * degrees and leaves the rest to FlipAnimatorListener. showFront and showBack switch faces at once
 * and stop or start the ripples and a shake of the back image. Sizing goes through setSize or
 * applySize, which derive ripple padding and a margin and then size this view and the faces'
 * children. The view must already sit in a parent, as attachTo and attachWithRatio ensure, because
 * resizing edits its existing layout params.
 */
package com.melnovan.mynt.ui.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melnovan.common.util.DimensionUtils;
import com.melnovan.mynt.Resources2;
import com.melnovan.mynt.uix.view.widget.ArrowView;

public class FlipView extends RelativeLayout {

    /**
     * Hooks around a flip; flipAnimation calls onFlipStart before the rotation begins.
     */
    interface FlipCallback {
        void onFlipStart();
        void onFlipMiddle();
        void onFlipEnd();
    }

    /**
     * One face of the flip: a fill circle at the bottom of the stack, an arrow centred on the
     * bottom edge, and the main image and a flag image both centred, with the flag drawn on top.
     */
    static class FlipFace extends RelativeLayout {

        private CircleImageView image;
        private ArrowView arrow;
        private ImageView flagImage;
        private CircleBackgroundView circleView;
        private int imageWidth;
        private int imageHeight;
        private int shadowSize;

        public FlipFace(Context context) {
            super(context);
            buildChildren();
        }

        private void buildChildren() {
            circleView = new CircleBackgroundView(getContext());
            addView(circleView);

            arrow = new ArrowView(getContext());
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // -1 is RelativeLayout.TRUE, which switches the rule on.
            lp.addRule(CENTER_HORIZONTAL, -1);
            lp.addRule(ALIGN_PARENT_BOTTOM, -1);
            this.addView(arrow, lp);

            image = new CircleImageView(getContext());
            lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(CENTER_IN_PARENT, -1);
            addView(image, lp);

            flagImage = new ImageView(getContext());
            lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(CENTER_IN_PARENT, -1);
            addView(flagImage, lp);
        }

        private void pulse(float startPercent, float endPercent, int duration) {
            circleView.animatePercent(startPercent, endPercent, duration, duration, 0);
        }

        private void setCircleFill(int color) {
            circleView.setCircleBgColor(color);
        }

        public ImageView getFontImage() {
            return image;
        }

        public void setShadow(int size) {
            shadowSize = size;
        }

        public void setImageSize(int width, int height) {
            imageWidth = width;
            imageHeight = height;
        }

        /**
         * When emphasized, the image is shown at the size from setImageSize; otherwise each side
         * loses shadowSize, so 180 by 180 with a shadow of 10 gives 170 by 170. The size must be
         * set first, because both fields start at 0.
         */
        public void setEmphasized(boolean emphasize) {
            if (emphasize) {
                resizeView(image, imageWidth, imageHeight);
            } else {
                resizeView(image, imageWidth - shadowSize, imageHeight - shadowSize);
            }
        }

        /**
         * The arrow gets half the given size and the flag gets the full size; the main image is
         * sized only through setEmphasized.
         */
        public void layoutChildren(int width, int height) {
            resizeView(arrow, width/2, height/2);
            resizeView(flagImage, width, height);
        }

        /**
         * The view must already have layout params, as given by addView, because they are edited
         * in place and then set again to request a new layout.
         */
        private void resizeView(View view, int width, int height) {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            lp.width = width;
            lp.height = height;
            view.setLayoutParams(lp);
        }

        public void setFontBitmap(Bitmap bitmap) {
            image.setImageBitmap(bitmap);
        }

        public void setFontResource(int resId) {
            image.setImageResource(resId);
        }
        public void setFlagBitmap2(Bitmap bitmap) {
            flagImage.setImageBitmap(bitmap);
        }
        public void setFlagResource2(int resId) {
            flagImage.setImageResource(resId);
        }

        public void setFlagVisible2(boolean visible) {
            flagImage.setVisibility(visible ? VISIBLE : GONE);
        }
        public void setArrowVisible2(boolean visible) {
            arrow.setVisibility(visible ? VISIBLE : GONE);
        }
        public void setArrowEnabled2(boolean enabled) {
            arrow.setEnabled(enabled);
        }

        public void setArrowColor(int color) {
            arrow.setColor(color);
        }
    }

    private boolean flipped;
    private Animation.AnimationListener animationListener;
    /**
     * When false, flipAnimation performs a click on this view instead of flipping.
     */
    private boolean flippable = true;

    boolean rippleEnabled = false;
    private boolean clickEnabled = true;
    private boolean arrowVisible = false;
    int circleFillColor;
    int fillColor;

    int strokeWidth;

    /**
     * 是否正在翻转
     */
    boolean flipping = false;

    FlipFace frontView;
    FlipFace backView;

    private int shadowSize;

    private int padding;

    private int margin;
    RippleBackground rippleBackground;
    CircleBackgroundView circleView;

    boolean layoutListenerAdded = false;
    /**
     * 控件实际大小
     */
    int realWidth;
    /**
     * Together with realWidth, this is the size of the whole view including ripple padding, and
     * only setLayoutSize sets it. Both start at 0, so the first non-zero size triggers a layout.
     */
    private int realHeight;

    public FlipView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, Resources2.StyleableIds.FlipView, defStyle, 0);
        // Attribute positions are 0 for ripple, 1 for click handling, 2 for stroke width and 3 for
        // shadow size, with a default of 10 pixels. arrowVisible is not read here and stays false.
        rippleEnabled = a.getBoolean(0, false);
        clickEnabled = a.getBoolean(1, true);
        strokeWidth = a.getDimensionPixelSize(2, 0);
        shadowSize = a.getDimensionPixelSize(3, 10);
        a.recycle();

        initViews(context);
    }

    public FlipView(Context context, boolean rippleEnabled, int shadowSize) {
        this(context, rippleEnabled, false, shadowSize);
    }

    /**
     * When the view is built in code, clickEnabled keeps its default of true, so the face click
     * listeners are always installed.
     */
    public FlipView(Context context, boolean rippleEnabled, boolean arrowVisible, int shadowSize) {
        super(context);
        this.rippleEnabled = rippleEnabled;
        this.arrowVisible = arrowVisible;
        this.shadowSize = shadowSize;

        initViews(context);
    }

    public FlipView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void initViews(Context context) {
        // The back face is added first so the front face is drawn above it; the back face starts
        // hidden.
        backView = new FlipFace(context);
        backView.setVisibility(GONE);
        addFace(backView);

        frontView = new FlipFace(context);
        frontView.setVisibility(VISIBLE);
        // The front circle starts with colour 0, which is fully transparent, until colours are
        // applied.
        frontView.setCircleFill(0);
        frontView.setShadow(shadowSize);
        addFace(frontView);

        if (rippleEnabled) {
            // This ripple view is made with only a context and has not run setup, so a
            // startRipples call records a pending start instead of animating.
            rippleBackground = new RippleBackground(context);
            addView(rippleBackground);
        }

        // Added last, this circle view sits above both faces and the ripples; setPercent drives
        // it.
        circleView = new CircleBackgroundView(context);
        addView(circleView);

        if (clickEnabled) {
            setupClickListeners();
        }
    }

    public void setCircleVisible(boolean visible) {
        if (visible) {
            circleView.setVisibility(VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the circle's space in the layout.
            circleView.setVisibility(INVISIBLE);
        }
    }

    public void setCircleFillColor(int color) {
        circleFillColor = color;
        fillColor = color;
        frontView.setCircleFill(color);
        backView.setCircleFill(color);
        if (rippleBackground != null) {
            rippleBackground.setRippleColor(color);
        }
    }

    /**
     * With circleFill false, the front circle becomes transparent while fillColor still colours
     * the ripples and both arrows. The back circle is recoloured only when flipped is true and
     * keeps its old colour otherwise.
     */
    public void applyColors(int fillColor, boolean circleFill, boolean flipped) {

        this.fillColor = fillColor;

        if (circleFill) {
            circleFillColor = fillColor;
            frontView.setCircleFill(fillColor);
        } else {
            circleFillColor = 0;
            frontView.setCircleFill(circleFillColor);
        }

        if (flipped) {
            backView.setCircleFill(fillColor);
        }

        if (rippleBackground != null) {
            rippleBackground.setRippleColor(fillColor);
        }

        frontView.setArrowColor(fillColor);
        backView.setArrowColor(fillColor);
    }

    /**
     * Does not switch faces. true shows the front image at full size, and false shrinks it by the
     * shadow size.
     */
    public void setFlipped(boolean flipped) {
        this.flipped = flipped;
        frontView.setEmphasized(flipped);
    }

    public boolean isFlipped() {
        return flipped;
    }

    private void addFace(FlipFace flipFace) {
        // Uses arrowVisible as it stands when the face is added, so the attribute constructor
        // leaves the arrows hidden until setArrowVisible is called.
        flipFace.setArrowVisible2(arrowVisible);
        addView(flipFace, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        flipFace.addOnLayoutChangeListener(new FaceLayoutChangeListener(this, flipFace));
    }

    private void setupClickListeners() {
        frontView.setOnClickListener(new FrontFaceClickListener(this));
        backView.setOnClickListener(new BackFaceClickListener(this));
    }
    /**
     * The listener is put on both faces and not on this container itself.
     */
    @Override
    public void setOnLongClickListener(OnLongClickListener listener) {
        frontView.setOnLongClickListener(listener);
        backView.setOnLongClickListener(listener);
    }
    public void setAnimationListener(Animation.AnimationListener listener) {
        animationListener = listener;
    }

    /**
     * Forwards this view's own animation start to the listener; no Animation object is available,
     * so the listener receives null.
     */
    @Override
    protected void onAnimationStart() {
        super.onAnimationStart();
        if (animationListener != null) {
            animationListener.onAnimationStart(null);
        }
    }

    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();
        if (animationListener != null) {
            animationListener.onAnimationEnd(null);
        }
    }

    private void flipAnimation(final View from, final View to, final FlipCallback callback) {
        // A view that is not flippable reports a plain click instead, and this happens before the
        // flipping guard is checked.
        if (!flippable) {
            performClick();
            return;
        }
        // Animate Flip of One View off screen and another one coming on screen
        if (flipping) {
            // Ignores a request made while a flip is running; showFront and showBack clear the
            // flipping flag.
            return;
        }
        flipping = true;

        if (callback != null) {
            callback.onFlipStart();
        }

        // Only the first half-turn, 0 to 90 degrees on the Y axis, runs here; FlipAnimatorListener
        // receives both faces and the callback for what follows.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(from, "rotationY", 0f, 90f);
        objectAnimator.addListener(new FlipAnimatorListener(this, from, callback, to));
        objectAnimator.start();
    }

    private void shakeView(View view) {
        // Moves from -2.5% to +2.5% of the view's own width, 50 ms each way, reversing with no end
        // until the animation is cleared, as showFront does for the back image.
        TranslateAnimation anim = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, -.025f,
                Animation.RELATIVE_TO_SELF, .025f,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0);
        anim.setDuration(50);
        anim.setRepeatCount(TranslateAnimation.INFINITE);
        anim.setRepeatMode(Animation.REVERSE);
        view.startAnimation(anim);
    }

    public boolean isFlippable() {
        return flippable;
    }

    public void showFront() {
        // Runs when a flip is in progress or the front is not showing, so it can cut a flip short.
        // Rotation is reset because a flip may have left the front face turned.
        if (flipping || frontView.getVisibility() != VISIBLE) {
            flipping = false;
            backView.clearAnimation();
            backView.getFontImage().clearAnimation();
            if (rippleBackground != null) {
                rippleBackground.stopRipples();
            }
            backView.setVisibility(GONE);
            frontView.setRotationY(0f);
            frontView.setVisibility(VISIBLE);
        }
    }

    public void showBack() {
        // Mirrors showFront, but starts the ripples and the shake on the back image instead of
        // stopping them.
        if (flipping || backView.getVisibility() != VISIBLE) {
            flipping = false;
            frontView.setVisibility(GONE);
            backView.setRotationY(0f);
            backView.setVisibility(VISIBLE);
            if (rippleBackground != null) {
                rippleBackground.startRipples();
            }
            shakeView(backView.getFontImage());
        }
    }

    /**
     * Flag and font images go to the front face only; setBackImageResource is the only setter that
     * reaches the back face.
     */
    public void setFlagBitmap(Bitmap bitmap) {
        frontView.setFlagBitmap2(bitmap);
    }
    public void setFlagResource(int resId) {
        frontView.setFlagResource2(resId);
    }
    public void setFlagVisible(boolean visible) {
        frontView.setFlagVisible2(visible);
    }
    public void setFontImageBitmap(Bitmap bitmap) {
        frontView.setFontBitmap(bitmap);
    }
    public void setFontImageResource(int resId) {
        frontView.setFontResource(resId);
    }
    public void setBackImageResource(int resId) {
        backView.setFontResource(resId);
    }
    public void setFlippable(boolean enabled) {
        flippable = enabled;
    }

    public void setPercent(float percent) {
        circleView.setPercent(percent);
    }

    /**
     * 设置箭头在front face和back face上的可视状态
     *
     * @param visible 是否显示
     */
    public void setArrowVisible(boolean visible) {
        frontView.setArrowVisible2(visible);
        backView.setArrowVisible2(visible);
    }

    /**
     * 设置箭头在front face和back face上的可用状态
     *
     * @param enabled 是否可用
     */
    public void setArrowEnabled(boolean enabled) {
        frontView.setArrowEnabled2(enabled);
        backView.setArrowEnabled2(enabled);
    }

    /**
     * 添加FlipView到指定容器，并设置大小
     *
     * @param parent     指定容器
     * @param dpWidth    宽
     * @param dpHeight   高
     */
    public void attachTo(ViewGroup parent, int dpWidth, int dpHeight) {
        // The view is added before sizing because resizing edits the layout params that the parent
        // assigns.
        parent.addView(this);
        setSize(dpWidth, dpHeight);
    }

    /**
     * 添加FlipView到指定容器，并按像素设置大小
     *
     * @param parent  指定容器
     * @param width   宽（像素）
     * @param height  高（像素）
     */
    public void attachWithRatio(ViewGroup parent, int width, int height) {
        parent.addView(this);
        applySize(width, height);
    }

    public void setSize(int dpW, int dpH) {
        int w = DimensionUtils.dpToPx(this, dpW);
        int h = DimensionUtils.dpToPx(this, dpH);
        applySize(w, h);
    }

    /**
     * The margin is 5% of the width but at least 2 dp. With ripples on, padding of 20% of the
     * width is added on every side, height included. For w = h = 200 px with ripples, the margin
     * is 10, the padding is 40 and the real size is 280 by 280. Layout is redone only when the
     * real size changes.
     */
    public void applySize(int w, int h) {
        int marginSize = (int) (0.05f*w);
        final float minSize = DimensionUtils.dipToPx(getContext(), 2);
        marginSize = marginSize < minSize ? (int) minSize : marginSize;

        float padding = 0;
        if (rippleEnabled) {
            padding = 0.2f * w;
        }
        int realWidth = (int) (w + 2*padding);
        int realHeight = (int) (h + 2*padding);
        if (this.realWidth != realWidth || this.realHeight != realHeight) {
            setLayoutSize(realWidth, realHeight, (int) padding, marginSize);
        }
    }

    /**
     * 设置控件大小、边距及正反两面子控件的大小
     * @param realWidth 真实宽
     * @param realHeight 真实高
     * @param padding ripple边距
     * @param margin 正反两面距可视区域的边距
     */
    private void setLayoutSize(int realWidth, int realHeight, int padding, int margin) {
        this.realWidth = realWidth;
        this.realHeight = realHeight;
        this.padding = padding;
        this.margin = margin;

        // The fields are stored first because getViewWidth and getViewHeight read them. In the 280
        // example, the faces' children get 280 - 80 - 20 = 180.
        int viewWidth = getViewWidth() - 2*margin;
        int viewHeight = getViewHeight() - 2*margin;

        // set the layout size
        if (!layoutListenerAdded) {
            layoutListenerAdded = true;
            addOnLayoutChangeListener(new FlipViewLayoutChangeListener(this));
        }
        resizeView(this, realWidth, realHeight);

        // set the children
        frontView.layoutChildren(viewWidth, viewHeight);
        // Only the front face receives the image size, so only its emphasis can resize its image.
        frontView.setImageSize(viewWidth, viewHeight);
        backView.layoutChildren(viewWidth, viewHeight);
    }

    public int getRealWidth() {
        return realWidth;
    }

    public int getRealHeight() {
        return realHeight;
    }

    /**
     * 去掉ripple边距后的宽度
     *
     * @return 宽度
     */
    public int getViewWidth() {
        // The real width less padding on both sides: 280 - 2 * 40 = 200, which is the width passed
        // to applySize.
        return realWidth - 2*padding;
    }

    /**
     * 去掉ripple边距后的高度
     * @return 高度
     */
    public int getViewHeight() {
        return realHeight - 2*padding;
    }

    /**
     * Works like FlipFace.resizeView: the view needs existing layout params, so this view must
     * already be in a parent.
     */
    private void resizeView(View view, int width, int height) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.width = width;
        lp.height = height;
        view.setLayoutParams(lp);
    }
}
