/*
 * Connects ChargeProfileFragment's bound fields to views in the inflated layout and wires the
 * charge button. Each lookup throws an exception naming the field if the id is missing or the view
 * has the wrong type. The charge button is stored in mBtnCharge and given a debouncing listener
 * that drops rapid repeat taps before calling onChargeClick; each accepted click starts a prepay
 * request and a timeout. unbind nulls every field and removes the listener, and may run only once;
 * a second call throws IllegalStateException.
 */
package com.melnovan.mynt.uix.fragment.charge;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melnovan.mynt.R;
import com.melnovan.mynt.uix.view.widget.CircleImageView;

public class ChargeProfileFragment_ViewBinding implements Unbinder {
  private ChargeProfileFragment target;

  private View view2131624845;

  @UiThread
  public ChargeProfileFragment_ViewBinding(final ChargeProfileFragment target, View source) {
    this.target = target;

    View view;
    target.mCivDeviceAvatar = Utils.findRequiredViewAsType(source, R.id.civ_device_avatar, "field 'mCivDeviceAvatar'", CircleImageView.class);
    target.mTextLeftValidTime = Utils.findRequiredViewAsType(source, R.id.tv_left_time, "field 'mTextLeftValidTime'", TextView.class);
    target.mTextExpiryDate = Utils.findRequiredViewAsType(source, R.id.tv_expiry_date, "field 'mTextExpiryDate'", TextView.class);
    target.mRvChargeCategory = Utils.findRequiredViewAsType(source, R.id.rv_charge_category, "field 'mRvChargeCategory'", RecyclerView.class);
    target.mRvPayMethod = Utils.findRequiredViewAsType(source, R.id.rv_pay_method, "field 'mRvPayMethod'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.btn_charge, "field 'mBtnCharge' and method 'onChargeClick'");
    target.mBtnCharge = Utils.castView(view, R.id.btn_charge, "field 'mBtnCharge'", Button.class);
    // Kept so unbind can remove the listener from the same button.
    view2131624845 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onChargeClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ChargeProfileFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared first, so any later unbind call reaches the exception above.
    this.target = null;

    target.mCivDeviceAvatar = null;
    target.mTextLeftValidTime = null;
    target.mTextExpiryDate = null;
    target.mRvChargeCategory = null;
    target.mRvPayMethod = null;
    target.mBtnCharge = null;

    view2131624845.setOnClickListener(null);
    view2131624845 = null;
  }
}
