/*
 * Connects a PayResultFragment to its inflated layout: the constructor looks up the four required
 * views by id, stores them in the fragment's fields, and wires the back button to onBackClick
 * through a debouncing listener. unbind reverses this by nulling the fields and removing the click
 * listener, and it can succeed only once.
 */
package com.melnovan.mynt.uix.fragment.charge;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melnovan.mynt.R;

public class PayResultFragment_ViewBinding implements Unbinder {
  private PayResultFragment target;

  /**
   * Kept so unbind can remove the click listener it installed.
   */
  private View backButton;

  @UiThread
  public PayResultFragment_ViewBinding(final PayResultFragment target, View source) {
    this.target = target;

    View view;
    target.mImageStatus = Utils.findRequiredViewAsType(source, R.id.iv_status, "field 'mImageStatus'", ImageView.class);
    target.mTextStatus = Utils.findRequiredViewAsType(source, R.id.tv_status, "field 'mTextStatus'", TextView.class);
    target.mTextPrice = Utils.findRequiredViewAsType(source, R.id.tv_price, "field 'mTextPrice'", TextView.class);
    target.mLvPayDetail = Utils.findRequiredViewAsType(source, R.id.lv_pay_detail, "field 'mLvPayDetail'", ListView.class);
    // Found as a plain View since only its click is needed; findRequiredView fails if the id is
    // absent from the layout.
    view = Utils.findRequiredView(source, R.id.btn_back, "method 'onBackClick'");
    backButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onBackClick(clickedView);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    PayResultFragment target = this.target;
    // A second unbind throws, because the first one clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mImageStatus = null;
    target.mTextStatus = null;
    target.mTextPrice = null;
    target.mLvPayDetail = null;

    backButton.setOnClickListener(null);
    backButton = null;
  }
}
