package com.melnovan.mynt.uix.activity.device.setting;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melnovan.mynt.R;

/**
 * Looks up the thumbnail, description and content views by id in a source view and assigns them to
 * the activity's fields, and clears them again on unbind. The one-argument constructor searches
 * the window's decor view, so the activity must already have its content set.
 * findRequiredViewAsType throws if a view is missing or has the wrong type.
 */
public class BaseDeviceSettingActivity_ViewBinding implements Unbinder {
  private BaseDeviceSettingActivity target;

  @UiThread
  public BaseDeviceSettingActivity_ViewBinding(BaseDeviceSettingActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public BaseDeviceSettingActivity_ViewBinding(BaseDeviceSettingActivity target, View source) {
    this.target = target;

    target.mIVThumb = Utils.findRequiredViewAsType(source, R.id.iv_thumb, "field 'mIVThumb'", ImageView.class);
    target.mTVDescription = Utils.findRequiredViewAsType(source, R.id.tv_description, "field 'mTVDescription'", TextView.class);
    target.mFLContent = Utils.findRequiredViewAsType(source, R.id.fl_content, "field 'mFLContent'", FrameLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BaseDeviceSettingActivity target = this.target;
    // A second unbind throws, because target was set to null by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mIVThumb = null;
    target.mTVDescription = null;
    target.mFLContent = null;
  }
}
