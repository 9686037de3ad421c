/*
 * Base for pop windows owned by a BaseActivity. A subclass inflates its layout through
 * setContentView(int), which hands the view to onViewCreated before installing it, then calls
 * build to size and style the window. Showing at the bottom also shows the activity's mask. The
 * dismiss hook installed in build hides that mask and forwards to the listener stored by
 * setOnDismissListener, so both steps happen only after build has run.
 */
package com.melnovan.mynt.uix.base;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.support.annotation.LayoutRes;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.melnovan.common.util.DensityUtils;
import com.melnovan.mynt.R;

public abstract class BasePopWin extends PopupWindow {

    protected BaseActivity mContext;
    private OnDismissListener mDismissListener;

    public BasePopWin(BaseActivity activity) {
        mContext = activity;
    }

    public abstract void onViewCreated(View view);

    /**
     * Subclass fields are bound in onViewCreated before the view is attached, so they are usable
     * once this returns.
     */
    public void setContentView(@LayoutRes int layoutResID) {
        View view = LayoutInflater.from(mContext).inflate(layoutResID, null);
        onViewCreated(view);
        setContentView(view);
    }

    public BasePopWin build() {
        // The width is the screen width minus 20dp. For example, a 1080px screen at density 3
        // gives 1080 - 60 = 1020px.
        Point size = DensityUtils.getScreenSize((Context) mContext);
        setWidth(size.x - DensityUtils.dip2px(mContext, 20));
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setAnimationStyle(R.style.popupWindowAnimation);
        setFocusable(true);
        // This calls the superclass setter because the override below only records the listener;
        // the recorded one is invoked from inside this hook.
        super.setOnDismissListener(() -> {
            if (mDismissListener != null) {
                mDismissListener.onDismiss();
            }

            mContext.hideMaskView();
        });
        update();
        return this;
    }

    /**
     * Consumes touch events that fall outside the given view, so only touches inside it
     * reach the pop window.
     *
     * @param rlTitleId id of the view whose area stays touchable.
     */
    protected void fixPopWindowCloseBug(final int rlTitleId) {
        setTouchInterceptor((v, event) -> {
            View titleView = v.findViewById(rlTitleId);
            if (titleView != null) {
                //ture消费掉这个事件，不让它传递到底层activity
                float x = event.getRawX();
                float y = event.getRawY();
                int[] win = new int[2];
                titleView.getLocationOnScreen(win);
                // A touch passes through (false) only when x is between 0 and the view's right
                // edge and y is at or below the view's top. For a view at (40, 800) that is 200px
                // wide, a touch at (100, 900) passes and a touch at (100, 700) is consumed.
                if (x >= 0 && x <= titleView.getWidth() + win[0]) {
                    if (y >= win[1]) {
                        return false;
                    }
                }
            }
            // When the view id is not found, every touch is consumed.
            return true;
        });
    }

    public void showAtWindowBottom() {
        showAtBottom(mContext.getWindow().getDecorView());
    }

    public void showAtBottom(View anchor) {
        showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
        // The mask is shown right away, even if the show itself was deferred by doRunnable.
        mContext.showMaskView();
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        // Routed through doRunnable so that an exception while showing schedules a retry instead
        // of propagating.
        doRunnable(parent, () -> BasePopWin.super.showAtLocation(parent, gravity, x, y));
    }

    @Override
    public void setOnDismissListener(OnDismissListener onDismissListener) {
        mDismissListener = onDismissListener;
    }

    /**
     * At most one retry is scheduled, 200ms later, and nothing here catches an exception from that
     * delayed run.
     */
    private void doRunnable(View targetView, Runnable runnable) {
        // run now; if it throws, retry after a short delay on the main looper
        try {
            runnable.run();
        } catch (Exception e) {
            new Handler(targetView.getContext().getMainLooper()).postDelayed(runnable, 200);
        }
    }
}
