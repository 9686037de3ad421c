/*
 * Connects BatteryAnalysisActivity's four input and result views and its request button to the
 * activity. The constructor finds each view by id under the given root and stores it in the
 * matching activity field, throwing if a view is missing or has the wrong type. It then installs a
 * click listener that calls onRequestBattery. unbind undoes this and may run only once.
 */
package com.melnovan.mynt.uix.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melnovan.mynt.R;

public class BatteryAnalysisActivity_ViewBinding implements Unbinder {
  private BatteryAnalysisActivity target;

  private View requestView;

  @UiThread
  public BatteryAnalysisActivity_ViewBinding(BatteryAnalysisActivity target) {
    // With no explicit root, views are searched under the window's decor view, so the content view
    // must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public BatteryAnalysisActivity_ViewBinding(final BatteryAnalysisActivity target, View source) {
    this.target = target;

    View view;
    target.mETBaseBattery = Utils.findRequiredViewAsType(source, R.id.et_base_battery, "field 'mETBaseBattery'", EditText.class);
    target.mETSn = Utils.findRequiredViewAsType(source, R.id.et_sn, "field 'mETSn'", EditText.class);
    target.mTextResult = Utils.findRequiredViewAsType(source, R.id.tv_result, "field 'mTextResult'", TextView.class);
    target.mETEndTime = Utils.findRequiredViewAsType(source, R.id.et_end_time, "field 'mETEndTime'", EditText.class);
    view = Utils.findRequiredView(source, R.id.btn_request, "method 'onRequestBattery'");
    requestView = view;
    // DebouncingOnClickListener drops clicks that arrive before its posted re-enable runs on the
    // main thread, so a quick double tap sends one request.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onRequestBattery(v);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    BatteryAnalysisActivity target = this.target;
    // A second unbind throws, because target was already cleared by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mETBaseBattery = null;
    target.mETSn = null;
    target.mTextResult = null;
    target.mETEndTime = null;

    // Removing the listener also drops its reference to the activity.
    requestView.setOnClickListener(null);
    requestView = null;
  }
}
