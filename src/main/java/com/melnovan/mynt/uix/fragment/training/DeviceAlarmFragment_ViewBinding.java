/*
 * ButterKnife binding for DeviceAlarmFragment. The constructor fills the four bound view fields
 * from the inflated view and routes ring-button clicks to onRingClick; unbind reverses this. Each
 * lookup is required, so a missing id or wrong view type fails at bind time.
 */
package com.melnovan.mynt.uix.fragment.training;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melnovan.mynt.R;
import com.melnovan.mynt.uix.view.widget.CircleImageView;
import com.melnovan.mynt.uix.view.widget.HaloView;
import com.melnovan.mynt.uix.view.widget.SimpleHaloView;

public class DeviceAlarmFragment_ViewBinding implements Unbinder {
  private DeviceAlarmFragment target;

  /**
   * Kept so unbind can detach the click listener without going through the fragment's field.
   */
  private View btnRingView;

  @UiThread
  public DeviceAlarmFragment_ViewBinding(final DeviceAlarmFragment target, View source) {
    this.target = target;

    View view;
    target.mCivAvatar = Utils.findRequiredViewAsType(source, R.id.civ_avatar, "field 'mCivAvatar'", CircleImageView.class);
    target.mShvRingState = Utils.findRequiredViewAsType(source, R.id.shv_ring_state, "field 'mShvRingState'", SimpleHaloView.class);
    // The description names both the field and the click method, since one lookup serves both
    // bindings.
    view = Utils.findRequiredView(source, R.id.btn_ring, "field 'mBtnRing' and method 'onRingClick'");
    target.mBtnRing = Utils.castView(view, R.id.btn_ring, "field 'mBtnRing'", ImageButton.class);
    btnRingView = view;
    // DebouncingOnClickListener drops repeat clicks that arrive before it re-enables, so fast taps
    // do not toggle the alarm twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onRingClick(view);
      }
    });
    target.mHvRing = Utils.findRequiredViewAsType(source, R.id.hv_button_halo, "field 'mHvRing'", HaloView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DeviceAlarmFragment target = this.target;
    // A second unbind throws, because the target was nulled on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCivAvatar = null;
    target.mShvRingState = null;
    target.mBtnRing = null;
    target.mHvRing = null;

    // Removing the listener drops the button's reference to the fragment through the anonymous
    // class.
    btnRingView.setOnClickListener(null);
    btnRingView = null;
  }
}
