/*
 * Connects ChargeConfirmFragment to its inflated layout. The constructor resolves the list into
 * mLvChargeDetail and routes pay-button clicks to onPayClick through a debouncing listener that
 * drops rapid repeat taps. unbind undoes both and may run only once; a second call throws
 * IllegalStateException.
 */
package com.melnovan.mynt.uix.fragment.charge;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melnovan.mynt.R;

public class ChargeConfirmFragment_ViewBinding implements Unbinder {
  private ChargeConfirmFragment target;

  /**
   * Kept so unbind can remove the listener from the same button.
   */
  private View view2131624834;

  @UiThread
  public ChargeConfirmFragment_ViewBinding(final ChargeConfirmFragment target, View source) {
    this.target = target;

    View view;
    // Throws if the id is missing or the view is of another type, naming the field in the message.
    target.mLvChargeDetail = Utils.findRequiredViewAsType(source, R.id.lv_charge_detail, "field 'mLvChargeDetail'", ListView.class);
    view = Utils.findRequiredView(source, R.id.btn_pay, "method 'onPayClick'");
    view2131624834 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPayClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ChargeConfirmFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLvChargeDetail = null;

    view2131624834.setOnClickListener(null);
    view2131624834 = null;
  }
}
