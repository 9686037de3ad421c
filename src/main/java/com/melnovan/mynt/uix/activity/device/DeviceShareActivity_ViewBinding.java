/*
 * Connects DeviceShareActivity's view fields and its add-button click to views in its window. The
 * one-argument constructor uses the window's decor view as the lookup root. Each required view is
 * found by id, and the lookup fails, citing the quoted field or method, if it is missing or of the
 * wrong type. The btn_add click passes through a DebouncingOnClickListener to onAddClicked. unbind
 * clears the fields and the listener, and may run only once.
 */
package com.melnovan.mynt.uix.activity.device;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melnovan.mynt.R;

public class DeviceShareActivity_ViewBinding implements Unbinder {
  private DeviceShareActivity target;

  /**
   * Kept so unbind can remove the click listener from the same view.
   */
  private View viewBtnAdd;

  @UiThread
  public DeviceShareActivity_ViewBinding(DeviceShareActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public DeviceShareActivity_ViewBinding(final DeviceShareActivity target, View source) {
    this.target = target;

    View view;
    target.mSwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_refresh, "field 'mSwipeRefreshLayout'", SwipeRefreshLayout.class);
    target.mRvUsers = Utils.findRequiredViewAsType(source, R.id.recycler_for_refresh, "field 'mRvUsers'", RecyclerView.class);
    target.mTvEmptyTip = Utils.findRequiredViewAsType(source, R.id.tv_empty_tip, "field 'mTvEmptyTip'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_add, "method 'onAddClicked'");
    viewBtnAdd = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onAddClicked(v);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    DeviceShareActivity target = this.target;
    // A second unbind throws, because target was cleared by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSwipeRefreshLayout = null;
    target.mRvUsers = null;
    target.mTvEmptyTip = null;

    viewBtnAdd.setOnClickListener(null);
    viewBtnAdd = null;
  }
}
