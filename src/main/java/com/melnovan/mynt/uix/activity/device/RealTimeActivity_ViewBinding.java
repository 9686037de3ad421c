/*
 * Connects RealTimeActivity's title layout and status text to views in its window, using the decor
 * view when no root is given. The iv_real_time_off click passes through a
 * DebouncingOnClickListener to onCloseClicked. A missing view or one of the wrong type fails with
 * the quoted description. unbind nulls both fields, removes the listener, and throws if it is
 * called a second time.
 */
package com.melnovan.mynt.uix.activity.device;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melnovan.mynt.R;

public class RealTimeActivity_ViewBinding implements Unbinder {
  private RealTimeActivity target;

  /**
   * Kept so unbind can remove the listener from the same view.
   */
  private View viewIvRealTimeOff;

  @UiThread
  public RealTimeActivity_ViewBinding(RealTimeActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public RealTimeActivity_ViewBinding(final RealTimeActivity target, View source) {
    this.target = target;

    View view;
    target.mClTitle = Utils.findRequiredViewAsType(source, R.id.cl_title, "field 'mClTitle'", ConstraintLayout.class);
    target.mTextRealTimeStatus = Utils.findRequiredViewAsType(source, R.id.tv_real_time_status, "field 'mTextRealTimeStatus'", TextView.class);
    view = Utils.findRequiredView(source, R.id.iv_real_time_off, "method 'onCloseClicked'");
    viewIvRealTimeOff = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCloseClicked(v);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    RealTimeActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared first, so any later unbind reaches the exception above.
    this.target = null;

    target.mClTitle = null;
    target.mTextRealTimeStatus = null;

    viewIvRealTimeOff.setOnClickListener(null);
    viewIvRealTimeOff = null;
  }
}
