/*
 * Wires the six view fields of an OadUpdateActivity to views looked up by id under a root view,
 * and sets them all back to null on unbind. The one-argument constructor searches the activity's
 * whole window; the two-argument one accepts any root. unbind can run only once per binding.
 */
package com.melnovan.mynt.uix.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melnovan.mynt.R;
import com.melnovan.mynt.uix.view.widget.CircleImageView;
import com.melnovan.mynt.uix.view.widget.CircleProgressBar;

public class OadUpdateActivity_ViewBinding implements Unbinder {
  private OadUpdateActivity target;

  @UiThread
  public OadUpdateActivity_ViewBinding(OadUpdateActivity target) {
    // The decor view covers the whole window, so the layout must already be set on the activity or
    // the required lookups below fail.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public OadUpdateActivity_ViewBinding(OadUpdateActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws when the id is absent or the view has another class; the
    // quoted text names the field in that error message.
    target.mCircleImage = Utils.findRequiredViewAsType(source, R.id.circle_device_icon, "field 'mCircleImage'", CircleImageView.class);
    target.mCircleProgressBar = Utils.findRequiredViewAsType(source, R.id.circle_progressBar, "field 'mCircleProgressBar'", CircleProgressBar.class);
    target.mTextProgress = Utils.findRequiredViewAsType(source, R.id.tv_progress, "field 'mTextProgress'", TextView.class);
    target.mTextTip = Utils.findRequiredViewAsType(source, R.id.tv_tip, "field 'mTextTip'", TextView.class);
    target.mTvSubTip = Utils.findRequiredViewAsType(source, R.id.tv_sub_tip, "field 'mTvSubTip'", TextView.class);
    target.mBtnTry = Utils.findRequiredViewAsType(source, R.id.btn_retry, "field 'mBtnTry'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    OadUpdateActivity target = this.target;
    // target is cleared on the first call, so a second unbind lands here and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCircleImage = null;
    target.mCircleProgressBar = null;
    target.mTextProgress = null;
    target.mTextTip = null;
    target.mTvSubTip = null;
    target.mBtnTry = null;
  }
}
