/*
 * Connects LossSettingFragment's @BindView fields to views. The constructor finds four required
 * views in the inflated layout and assigns them to the fragment, and unbind clears those fields
 * again. Clearing target makes a second unbind throw instead of silently running twice.
 */
package com.melnovan.mynt.uix.fragment.device;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melnovan.mynt.R;

public class LossSettingFragment_ViewBinding implements Unbinder {
  private LossSettingFragment target;

  @UiThread
  public LossSettingFragment_ViewBinding(LossSettingFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType fails when the id is missing or the view has the wrong type; the
    // quoted field name is used in that error.
    target.mRLMyntAlarmSetting = Utils.findRequiredViewAsType(source, R.id.rl_mynt_alarm_setting, "field 'mRLMyntAlarmSetting'", RelativeLayout.class);
    target.mRLPhoneAlarmSetting = Utils.findRequiredViewAsType(source, R.id.rl_phone_alarm_setting, "field 'mRLPhoneAlarmSetting'", RelativeLayout.class);
    target.mRLSensitivitySetting = Utils.findRequiredViewAsType(source, R.id.rl_sensitivity_setting, "field 'mRLSensitivitySetting'", RelativeLayout.class);
    target.mViewFrequencyDivide = Utils.findRequiredView(source, R.id.v_divide, "field 'mViewFrequencyDivide'");
  }

  @Override
  @CallSuper
  public void unbind() {
    LossSettingFragment target = this.target;
    // A null target means unbind already ran, so a repeated call is refused.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRLMyntAlarmSetting = null;
    target.mRLPhoneAlarmSetting = null;
    target.mRLSensitivitySetting = null;
    target.mViewFrequencyDivide = null;
  }
}
