/*
 * The content view is always at index 0 and the stretch view comes after it, whichever setter runs
 * first. stretch() animates the stretch view's height from its current height to its measured
 * height or to 0. When it ends, the height goes back to WRAP_CONTENT and visibility is set.
 * mOpened flips when an animation starts, not when it ends. A new animation, or
 * setStretchViewOpened, cancels the running one, and a cancelled animation skips its end handling.
 */
package com.melnovan.mynt.uix.view.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Vertical panel: a content view that always shows, and under it a stretch view that opens and
 * closes by animating its height.
 */
public class StretchPanel extends LinearLayout {

    public interface OnStretchListener {
        /**
         * Called before the state flips, so isStretchViewOpened() still tells the old state.
         */
        void onStretchStart(StretchPanel panel);

        void onStretchEnd(StretchPanel panel);
    }

    private View mContentView;
    private View mStretchView;
    /**
     * Target state; during an animation it already holds the state being animated to.
     */
    private boolean mOpened;
    /**
     * At most one animation runs at a time; each new one cancels this one.
     */
    private ValueAnimator mAnimator;
    private OnStretchListener mListener;

    public StretchPanel(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public StretchPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setContentView(View view) {
        if (mContentView != null) {
            removeView(mContentView);
        }
        mContentView = view;
        // Index 0 keeps the content above the stretch view even if it is set later.
        addView(view, 0, fullWidth(view));
    }

    public void setStretchView(View view) {
        if (mStretchView != null) {
            removeView(mStretchView);
        }
        mStretchView = view;
        addView(view, fullWidth(view));
        view.setVisibility(mOpened ? VISIBLE : GONE);
    }

    public void setOnStretchListener(OnStretchListener listener) {
        mListener = listener;
    }

    public boolean isStretchViewOpened() {
        return mOpened;
    }

    /**
     * Sets the state at once, without animation or listener calls.
     */
    public void setStretchViewOpened(boolean opened) {
        if (mAnimator != null) {
            // The cancelled animation's end handler returns early, so onStretchEnd is not called
            // for it.
            mAnimator.cancel();
        }
        mOpened = opened;
        if (mStretchView != null) {
            // Drops any fixed height left by an interrupted animation.
            mStretchView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            mStretchView.setVisibility(opened ? VISIBLE : GONE);
            requestLayout();
        }
    }

    public void openStretchView(long duration) {
        stretch(true, duration);
    }

    public void closeStretchView(long duration) {
        stretch(false, duration);
    }

    private void stretch(final boolean open, long duration) {
        if (mStretchView == null) {
            return;
        }
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        if (mListener != null) {
            mListener.onStretchStart(this);
        }
        // Flipped after onStretchStart, so the listener still sees the old state.
        mOpened = open;

        final View view = mStretchView;
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // Measures the natural height at the panel's inner width, or at an unspecified width
        // before layout.
        view.measure(width > 0 ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int full = view.getMeasuredHeight();
        // Starts from the current height, which may be partway through an interrupted animation:
        // closing a view caught at 60 of its 120 px animates 60 to 0.
        int from = view.getVisibility() == VISIBLE ? view.getHeight() : 0;
        // Kept visible while closing too, so the shrink is seen; GONE is set only at the end.
        view.setVisibility(VISIBLE);

        mAnimator = ValueAnimator.ofInt(from, open ? full : 0);
        mAnimator.setDuration(duration);
        mAnimator.addUpdateListener(animation -> {
            view.getLayoutParams().height = (int) animation.getAnimatedValue();
            view.requestLayout();
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            // Animator calls onAnimationEnd after onAnimationCancel, so this flag is what tells a
            // cancel from a normal finish.
            private boolean mCanceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCanceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (mCanceled) {
                    return;
                }
                // Back to WRAP_CONTENT so later changes to the content size the view naturally.
                view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                view.setVisibility(open ? VISIBLE : GONE);
                requestLayout();
                if (mListener != null) {
                    mListener.onStretchEnd(StretchPanel.this);
                }
            }
        });
        mAnimator.start();
    }

    private LayoutParams fullWidth(View view) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // Keeps the view's own height and forces full width.
        int height = lp == null ? ViewGroup.LayoutParams.WRAP_CONTENT : lp.height;
        return new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
    }
}
