/*
 * Connects ShareDeviceActivity's address and time views and both share buttons to the activity.
 * Each button is set as a field and also gets a debouncing click listener that calls onShareLink
 * or onShareWeChat. unbind clears the fields, removes the listeners, and refuses to run twice.
 */
package com.melnovan.mynt.uix.activity.report;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melnovan.mynt.R;

public class ShareDeviceActivity_ViewBinding implements Unbinder {
  private ShareDeviceActivity target;

  private View viewBtnShareLink;

  private View viewBtnShareWechat;

  @UiThread
  public ShareDeviceActivity_ViewBinding(ShareDeviceActivity target) {
    // Uses the window's decor view, so the whole activity layout is searched.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ShareDeviceActivity_ViewBinding(final ShareDeviceActivity target, View source) {
    this.target = target;

    View view;
    target.mTvAddress = Utils.findRequiredViewAsType(source, R.id.tv_address, "field 'mTvAddress'", TextView.class);
    target.mTvTime = Utils.findRequiredViewAsType(source, R.id.tv_time, "field 'mTvTime'", TextView.class);
    // A single lookup serves both the field and the click listener, and castView then checks that
    // the view is a TextView.
    view = Utils.findRequiredView(source, R.id.btn_share_link, "field 'mBtnShareLink' and method 'onShareLink'");
    target.mBtnShareLink = Utils.castView(view, R.id.btn_share_link, "field 'mBtnShareLink'", TextView.class);
    // The button is kept so that unbind can detach its listener.
    viewBtnShareLink = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onShareLink(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_share_wechat, "field 'mBtnShareWechat' and method 'onShareWeChat'");
    target.mBtnShareWechat = Utils.castView(view, R.id.btn_share_wechat, "field 'mBtnShareWechat'", TextView.class);
    viewBtnShareWechat = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onShareWeChat(v);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ShareDeviceActivity target = this.target;
    // A second unbind throws, because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTvAddress = null;
    target.mTvTime = null;
    target.mBtnShareLink = null;
    target.mBtnShareWechat = null;

    // Removing the listeners releases the anonymous classes that still point to the activity.
    viewBtnShareLink.setOnClickListener(null);
    viewBtnShareLink = null;
    viewBtnShareWechat.setOnClickListener(null);
    viewBtnShareWechat = null;
  }
}
