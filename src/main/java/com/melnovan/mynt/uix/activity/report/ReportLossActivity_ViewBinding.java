/*
 * Connects ReportLossActivity's three location views and its report button to the activity, and
 * unbind undoes this. The one-argument constructor searches the whole window. The report button's
 * clicks go through ButterKnife's DebouncingOnClickListener to onReportClicked.
 */
package com.melnovan.mynt.uix.activity.report;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melnovan.mynt.R;

public class ReportLossActivity_ViewBinding implements Unbinder {
  private ReportLossActivity target;

  private View viewBtnReport;

  @UiThread
  public ReportLossActivity_ViewBinding(ReportLossActivity target) {
    // The decor view is used as the root, so the lookups below cover the whole window.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ReportLossActivity_ViewBinding(final ReportLossActivity target, View source) {
    this.target = target;

    View view;
    // If the id is missing or has the wrong type, findRequiredViewAsType throws, and the quoted
    // text names the field in that error.
    target.mIvLocationIcon = Utils.findRequiredViewAsType(source, R.id.iv_location, "field 'mIvLocationIcon'", ImageView.class);
    target.mTvAddress = Utils.findRequiredViewAsType(source, R.id.tv_address, "field 'mTvAddress'", TextView.class);
    target.mTvTime = Utils.findRequiredViewAsType(source, R.id.tv_time, "field 'mTvTime'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_report, "method 'onReportClicked'");
    // The button is kept so that unbind can remove its listener later.
    viewBtnReport = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onReportClicked(v);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ReportLossActivity target = this.target;
    // Calling unbind a second time throws instead of doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mIvLocationIcon = null;
    target.mTvAddress = null;
    target.mTvTime = null;

    // Removing the listener drops the anonymous class, which still holds a reference to the
    // activity.
    viewBtnReport.setOnClickListener(null);
    viewBtnReport = null;
  }
}
