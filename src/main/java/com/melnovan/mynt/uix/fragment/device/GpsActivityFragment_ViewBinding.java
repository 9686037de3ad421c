/*
 * Assigns the fragment's two plates, two value labels and the daily-goal row from the inflated
 * view by id. Utils.findRequiredViewAsType throws if a view is absent or of another type.
 * mTvDailyGoalValue is not among these fields; the fragment finds it itself. unbind nulls the same
 * five fields.
 */
package com.melnovan.mynt.uix.fragment.device;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melnovan.mynt.R;
import com.melnovan.mynt.uix.view.widget.PlateView;

public class GpsActivityFragment_ViewBinding implements Unbinder {
  private GpsActivityFragment target;

  @UiThread
  public GpsActivityFragment_ViewBinding(GpsActivityFragment target, View source) {
    this.target = target;

    target.mPvStep = Utils.findRequiredViewAsType(source, R.id.pl_step, "field 'mPvStep'", PlateView.class);
    target.mPvCal = Utils.findRequiredViewAsType(source, R.id.pl_cal, "field 'mPvCal'", PlateView.class);
    target.mTvStep = Utils.findRequiredViewAsType(source, R.id.tv_step, "field 'mTvStep'", TextView.class);
    target.mTvCal = Utils.findRequiredViewAsType(source, R.id.tv_cal, "field 'mTvCal'", TextView.class);
    target.mRlDailyGoal = Utils.findRequiredViewAsType(source, R.id.rl_daily_goal, "field 'mRlDailyGoal'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    GpsActivityFragment target = this.target;
    // The target is cleared before the fields, so a repeated unbind is detected here and throws
    // IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPvStep = null;
    target.mPvCal = null;
    target.mTvStep = null;
    target.mTvCal = null;
    target.mRlDailyGoal = null;
  }
}
