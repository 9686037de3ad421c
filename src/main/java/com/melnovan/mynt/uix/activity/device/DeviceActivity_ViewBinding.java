/*
 * Binds the views of a DeviceActivity layout into the activity's fields, and clears them again.
 * The two-argument constructor looks up each id under a source view and stores the view in the
 * matching field. Butterknife's Utils throws if a view is missing or has the wrong type. unbind
 * then sets those same fields back to null. The one-argument constructor uses the window's decor
 * view as the source, so the activity's content must already be set when it runs.
 */
package com.melnovan.mynt.uix.activity.device;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.AppBarLayout;
import android.support.v4.widget.NestedScrollView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melnovan.mynt.R;
import com.melnovan.mynt.uix.view.widget.StretchPanel;

public class DeviceActivity_ViewBinding implements Unbinder {

    /**
     * The activity whose fields get filled. It is null after unbind, which is how a second unbind
     * is detected.
     */
    private DeviceActivity target;

    @UiThread
    public DeviceActivity_ViewBinding(DeviceActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public DeviceActivity_ViewBinding(DeviceActivity target, View source) {
        this.target = target;

        target.mAppBarLayout = Utils.findRequiredViewAsType(source, R.id.appBar,
                "field 'mAppBarLayout'", AppBarLayout.class);
        target.mTvTitle = Utils.findRequiredViewAsType(source, R.id.text_title,
                "field 'mTvTitle'", TextView.class);
        target.mTvSubTitle = Utils.findRequiredViewAsType(source, R.id.text_sub_title,
                "field 'mTvSubTitle'", TextView.class);
        target.mIvDot = Utils.findRequiredViewAsType(source, R.id.iv_dot, "field 'mIvDot'",
                ImageView.class);
        target.mStretchPanel = Utils.findRequiredViewAsType(source, R.id.sp_device_info,
                "field 'mStretchPanel'", StretchPanel.class);
        // This one is stored as a plain View, so it gets no type check.
        target.mTopContentView = Utils.findRequiredView(source, R.id.rl_top, "field 'mTopContentView'");
        target.mNSLContent = Utils.findRequiredViewAsType(source, R.id.nsl_content,
                "field 'mNSLContent'", NestedScrollView.class);
        target.mLLContent = Utils.findRequiredViewAsType(source, R.id.ll_content, "field 'mLLContent'",
                LinearLayout.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        // A local copy is kept so the fields can still be cleared after the member is nulled.
        DeviceActivity target = this.target;
        // A second unbind throws instead of passing silently.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mAppBarLayout = null;
        target.mTvTitle = null;
        target.mTvSubTitle = null;
        target.mIvDot = null;
        target.mStretchPanel = null;
        target.mTopContentView = null;
        target.mNSLContent = null;
        target.mLLContent = null;
    }
}
