/*
 * Binds the four views of a PhoneAlarmFragment layout to its fields and clears them again. The
 * constructor looks up each view by id in the given root and assigns it to the target, failing if
 * any is missing or of another type; unbind nulls the same fields and may run only once per
 * binding.
 */
package com.melnovan.mynt.uix.fragment.training;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melnovan.mynt.R;
import com.melnovan.mynt.uix.view.widget.HaloView;

public class PhoneAlarmFragment_ViewBinding implements Unbinder {
  private PhoneAlarmFragment target;

  @UiThread
  public PhoneAlarmFragment_ViewBinding(PhoneAlarmFragment target, View source) {
    this.target = target;

    target.mTvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'mTvTitle'", TextView.class);
    target.mTvDescription = Utils.findRequiredViewAsType(source, R.id.tv_description, "field 'mTvDescription'", TextView.class);
    target.mIvBackground = Utils.findRequiredViewAsType(source, R.id.iv_background, "field 'mIvBackground'", ImageView.class);
    target.mHvDeviceButton = Utils.findRequiredViewAsType(source, R.id.hv_device_button, "field 'mHvDeviceButton'", HaloView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PhoneAlarmFragment target = this.target;
    // A second unbind finds target already null and throws, so each binding can be released
    // exactly once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTvTitle = null;
    target.mTvDescription = null;
    target.mIvBackground = null;
    target.mHvDeviceButton = null;
  }
}
