/*
 * Sets MainListFragment's three @BindView fields from the fragment layout when onCreateView calls
 * ButterKnife.bind(this, view), and nulls them again on unbind. Every lookup is required, so a
 * layout missing any of the ids fails during binding with an error naming the field.
 */
package com.melnovan.mynt.uix.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melnovan.mynt.R;

public class MainListFragment_ViewBinding implements Unbinder {
  private MainListFragment target;

  @UiThread
  public MainListFragment_ViewBinding(MainListFragment target, View source) {
    this.target = target;

    target.mRvWarning = Utils.findRequiredViewAsType(source, R.id.rv_warning, "field 'mRvWarning'", RecyclerView.class);
    target.mRvDeviceProfile = Utils.findRequiredViewAsType(source, R.id.rv_device_profile, "field 'mRvDeviceProfile'", RecyclerView.class);
    target.mRlAddTips = Utils.findRequiredViewAsType(source, R.id.rl_add_arrow, "field 'mRlAddTips'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MainListFragment target = this.target;
    // The stored target is nulled below, so a second unbind throws IllegalStateException here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clears the same three views the constructor set, after which the fragment's view fields are
    // null.
    target.mRvWarning = null;
    target.mRvDeviceProfile = null;
    target.mRlAddTips = null;
  }
}
