/*
 * Displays a centered popup with a medal image, a gradient-coloured headline, a description and an
 * optional start button. It closes on an outside touch or, by default, three seconds after
 * showInCenter. showInCenter shows the host BaseActivity's mask, and onDismiss hides it again. The
 * class registers itself as the PopupWindow's dismiss listener and overrides setOnDismissListener
 * to only store a caller's listener. onDismiss forwards to that listener after hiding the mask, so
 * callers cannot displace the mask handling.
 */
package com.melnovan.mynt.uix.dlg;

import android.app.Activity;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.os.Handler;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melnovan.mynt.R;
import com.melnovan.mynt.manager.LanguageManager;
import com.melnovan.mynt.uix.base.BaseActivity;
import com.melnovan.mynt.uix.view.widget.BaseView;

public class TrainingMedalPopWin extends PopupWindow implements PopupWindow.OnDismissListener {

    /**
     * The caller's listener, stored here rather than on the PopupWindow, so it runs only through
     * onDismiss.
     */
    private PopupWindow.OnDismissListener mDismissListener;

    @BindView(R.id.iv_medal)
    ImageView mIVMedal;
    @BindView(R.id.tv_content)
    TextView mTVContent;
    @BindView(R.id.tv_description)
    TextView mTVDescription;
    @BindView(R.id.btn_start)
    Button mBtnStart;

    private Activity mContext;

    /**
     * Read only in showInCenter, so setAutoDismiss must be called before showing for it to take
     * effect.
     */
    private boolean FLAG_AUTO_DISMISS = true;

    /**
     * Created in showInCenter and kept so that a later show can cancel a dismiss that is still
     * pending.
     */
    private Handler mAutoDismissHandler;

    /**
     * Posting and removing this one instance lets removeCallbacks find the copy posted earlier.
     */
    private final Runnable mAutoDismissRunnable = () -> this.dismiss();

    public TrainingMedalPopWin(Activity context, @DrawableRes int iconRes,
                               String content, String description) {
        mContext = context;

        // Fixed size of 312 x 470 dp, converted to pixels with BaseView.dip2px.
        setWidth((int) BaseView.dip2px(context, 312));
        setHeight((int) BaseView.dip2px(context, 470));

        View view = context.getLayoutInflater().inflate(R.layout.popwin_training_medal,
                null);
        // Binding must precede the lines below, because mIVMedal and the text fields stay null
        // until ButterKnife fills them.
        ButterKnife.bind(this, view);
        setContentView(view);

        mIVMedal.setImageResource(iconRes);

        // A vertical gradient from y=0 down to one text size in pixels, from 0xff47a1df to
        // 0xff55d8d3. Below that height, CLAMP keeps the end colour.
        LinearGradient gradient = new LinearGradient(0, 0, 0,
                mTVContent.getPaint().getTextSize(), 0xff47a1df, 0xff55d8d3, Shader.TileMode.CLAMP);
        mTVContent.getPaint().setShader(gradient);
        mTVContent.setText(content);
        mTVDescription.setText(description);

        setAnimationStyle(R.style.popup_window_fade_animation);

        setFocusable(true);
        // Calls super directly, because the override below only stores the listener and would
        // never register this class with the PopupWindow.
        super.setOnDismissListener(this);

        // Consumes ACTION_OUTSIDE after dismissing. Every other event returns false, so normal
        // touch handling continues.
        setTouchInterceptor((v, event) -> {
            boolean consume = false;
            if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                // dismiss the popup window consume the touch event
                TrainingMedalPopWin.this.dismiss();
                consume = true;
            }
            return consume;
        });

        update();
    }

    public TrainingMedalPopWin(Activity context, @DrawableRes int icon,
                               @StringRes int content, @StringRes int description) {
        // Resolves both string resources through LanguageManager, then delegates to the String
        // constructor.
        this(context, icon,
                LanguageManager.getString(content), LanguageManager.getString(description));
    }

    @Override
    public void setOnDismissListener(PopupWindow.OnDismissListener dismissListener) {
        // Does not reach the PopupWindow. onDismiss calls the stored listener.
        mDismissListener = dismissListener;
    }

    @Override
    public void onDismiss() {
        ((BaseActivity) mContext).hideMaskView();

        if (null != mDismissListener) {
            mDismissListener.onDismiss();
        }
    }

    public void showInCenter() {

        showAtLocation(mContext.getWindow().getDecorView(), Gravity.CENTER, 0, 0);

        ((BaseActivity) mContext).showMaskView();

        // Cancels a dismiss left from an earlier show. A second show then gets a full 3000 ms, and
        // turning auto dismiss off also drops the old timer.
        if (null != mAutoDismissHandler) {
            mAutoDismissHandler.removeCallbacks(mAutoDismissRunnable);
        }

        if (FLAG_AUTO_DISMISS) {
            mAutoDismissHandler = new Handler();
            // new Handler() binds to the calling thread's Looper, so the dismiss runs on that
            // thread 3000 ms later.
            mAutoDismissHandler.postDelayed(mAutoDismissRunnable, 3000);
        }
    }

    public void setStartButtonVisible(boolean bool) {
        mBtnStart.setVisibility(bool ? View.VISIBLE : View.GONE);
    }

    public void setStartButtonClickEvent(View.OnClickListener listener) {
        mBtnStart.setOnClickListener(listener);
    }

    public void setAutoDismiss(boolean dismiss) {
        FLAG_AUTO_DISMISS = dismiss;
    }
}
