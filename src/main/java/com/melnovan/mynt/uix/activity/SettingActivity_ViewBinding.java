/*
 * Wires SettingActivity's tab radio group and a click handler on the customer-service row, using
 * the decor view as root by default. The row view is kept so unbind can remove its listener.
 * unbind also clears the radio group field and throws IllegalStateException if called twice.
 */
package com.melnovan.mynt.uix.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.RadioGroup;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melnovan.mynt.R;

public class SettingActivity_ViewBinding implements Unbinder {
  private SettingActivity mTarget;

  /**
   * Held only so unbind can detach the click listener from this view.
   */
  private View mCustomView;

  @UiThread
  public SettingActivity_ViewBinding(SettingActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SettingActivity_ViewBinding(final SettingActivity mTarget, View source) {
    this.mTarget = mTarget;

    View view;
    mTarget.mTabRadioGroup = Utils.findRequiredViewAsType(source, R.id.rg_options, "field 'mTabRadioGroup'", RadioGroup.class);
    view = Utils.findRequiredView(source, R.id.ll_custom, "method 'onCustomClicked'");
    mCustomView = view;
    // The debouncing listener drops clicks that arrive before the previous one has been handled,
    // so a quick double tap calls onCustomClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        mTarget.onCustomClicked(clickedView);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SettingActivity target = mTarget;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    mTarget = null;

    target.mTabRadioGroup = null;

    // Removing the listener stops the view from holding a reference that reaches the activity.
    mCustomView.setOnClickListener(null);
    mCustomView = null;
  }
}
