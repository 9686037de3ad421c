/*
 * Connects RemoteSettingFragment's switch row, switch and both stretch panels to views in its
 * inflated layout, and routes switch clicks to onSwitchClick. unbind clears those fields and the
 * click listener, and throws if called a second time. mTvReset is not among these because initView
 * builds it in code.
 */
package com.melnovan.mynt.uix.fragment.device;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melnovan.mynt.R;
import com.melnovan.mynt.uix.view.widget.StretchPanel;
import com.melnovan.mynt.uix.view.widget.SwitchView;

public class RemoteSettingFragment_ViewBinding implements Unbinder {
  private RemoteSettingFragment target;

  /**
   * Kept so unbind can remove the click listener from the switch.
   */
  private View switchView;

  @UiThread
  public RemoteSettingFragment_ViewBinding(final RemoteSettingFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType fails at bind time if the id is absent or the view has another type,
    // so the layout must hold all four ids.
    target.mRLControlSwitch = Utils.findRequiredViewAsType(source, R.id.fl_control_switch, "field 'mRLControlSwitch'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.sth_control, "field 'mSTHControl' and method 'onSwitchClick'");
    target.mSTHControl = Utils.castView(view, R.id.sth_control, "field 'mSTHControl'", SwitchView.class);
    switchView = view;
    // DebouncingOnClickListener filters rapid repeated clicks before they reach onSwitchClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onSwitchClick(clicked);
      }
    });
    target.mSPControlSetting = Utils.findRequiredViewAsType(source, R.id.sp_control_setting, "field 'mSPControlSetting'", StretchPanel.class);
    target.mSPReset = Utils.findRequiredViewAsType(source, R.id.sp_reset, "field 'mSPReset'", StretchPanel.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    RemoteSettingFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared first, so a second unbind hits the null check and throws.
    this.target = null;

    target.mRLControlSwitch = null;
    target.mSTHControl = null;
    target.mSPControlSetting = null;
    target.mSPReset = null;

    // Detaching the listener stops the switch from calling into a fragment whose views are gone.
    switchView.setOnClickListener(null);
    switchView = null;
  }
}
