/*
 * Assigns the swipe layout and recycler fields of OrderListActivity from the given root view, the
 * window decor view by default, and clears them in unbind. It is created by ButterKnife.bind after
 * setContentView.
 */
package com.melnovan.mynt.uix.activity.charge;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melnovan.mynt.R;

public class OrderListActivity_ViewBinding implements Unbinder {
  private OrderListActivity target;

  @UiThread
  public OrderListActivity_ViewBinding(OrderListActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public OrderListActivity_ViewBinding(OrderListActivity target, View source) {
    this.target = target;

    // Each lookup throws if its id is missing or the view has another type, so both fields are
    // non-null once construction returns.
    target.mSwlOrderList = Utils.findRequiredViewAsType(source, R.id.swipe_refresh, "field 'mSwlOrderList'", SwipeRefreshLayout.class);
    target.mRvOrderList = Utils.findRequiredViewAsType(source, R.id.recycler_for_refresh, "field 'mRvOrderList'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    OrderListActivity target = this.target;
    // Unbinding twice throws, because the first call nulls the target before clearing the fields.
    if (target == null)
      throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSwlOrderList = null;
    target.mRvOrderList = null;
  }
}
