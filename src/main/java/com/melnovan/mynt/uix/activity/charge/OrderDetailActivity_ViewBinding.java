/*
 * Assigns the three bound view fields of OrderDetailActivity by looking up their ids in the given
 * root view, the window decor view by default, and clears them again in unbind. ButterKnife.bind
 * creates this object, so it needs setContentView to have run first.
 */
package com.melnovan.mynt.uix.activity.charge;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melnovan.mynt.R;

public class OrderDetailActivity_ViewBinding implements Unbinder {
  private OrderDetailActivity target;

  @UiThread
  public OrderDetailActivity_ViewBinding(OrderDetailActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public OrderDetailActivity_ViewBinding(OrderDetailActivity target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing or the view has another type. The quoted text names
    // the field in that error.
    target.mTextPrice = Utils.findRequiredViewAsType(source, R.id.tv_price, "field 'mTextPrice'", TextView.class);
    target.mTextStatus = Utils.findRequiredViewAsType(source, R.id.tv_status, "field 'mTextStatus'", TextView.class);
    target.mLvDetail = Utils.findRequiredViewAsType(source, R.id.lv_detail, "field 'mLvDetail'", ListView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    OrderDetailActivity target = this.target;
    // A second unbind throws. The target is nulled before its fields, so the cleared state is
    // recorded first.
    if (target == null)
      throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTextPrice = null;
    target.mTextStatus = null;
    target.mLvDetail = null;
  }
}
