/*
 * Binds LoginActivity's sign-up and log-in buttons and its debounced video click handler from a
 * view hierarchy, and clears them in unbind. The two buttons only get their fields here, because
 * the activity sets their listeners itself.
 */
package com.melnovan.mynt.uix.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melnovan.mynt.R;

public class LoginActivity_ViewBinding implements Unbinder {
    private LoginActivity target;

    /**
     * Kept so that unbind can remove the click listener that calls playVideo.
     */
    private View playVideoView;

    @UiThread
    public LoginActivity_ViewBinding(LoginActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public LoginActivity_ViewBinding(final LoginActivity target, View source) {
        this.target = target;

        View view;
        target.mBtnSignup = Utils.findRequiredViewAsType(source, R.id.btn_signup, "field 'mBtnSignup'", Button.class);
        target.mBtnLogin = Utils.findRequiredViewAsType(source, R.id.btn_login, "field 'mBtnLogin'", Button.class);
        // The video image is needed only for its click handler, so no field on the activity is
        // assigned.
        view = Utils.findRequiredView(source, R.id.iv_play_video, "method 'playVideo'");
        playVideoView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.playVideo();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        LoginActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.mBtnSignup = null;
        target.mBtnLogin = null;

        // Clearing the listener drops its captured reference to the activity.
        playVideoView.setOnClickListener(null);
        playVideoView = null;
    }
}
