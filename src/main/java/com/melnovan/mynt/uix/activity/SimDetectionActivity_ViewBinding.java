/*
 * Finds the SIM detection screen's views under a root view, assigns them to the activity's fields,
 * and routes the operation button's clicks to the activity's onOperationClick through a debouncing
 * listener. unbind reverses this by clearing the fields and the listener, and it can run only once
 * for each binding.
 */
package com.melnovan.mynt.uix.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melnovan.mynt.R;

public class SimDetectionActivity_ViewBinding implements Unbinder {
  private SimDetectionActivity target;

  /**
   * Kept separately from the target's field so unbind can still detach the click listener after it
   * has nulled mBtnOperation.
   */
  private View viewBtnOperation;

  @UiThread
  public SimDetectionActivity_ViewBinding(SimDetectionActivity target) {
    // Uses the window's decor view as the root, so the activity's content view must be set before
    // this binding is created.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SimDetectionActivity_ViewBinding(final SimDetectionActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is absent, and the quoted text names the field in that
    // error.
    view = Utils.findRequiredView(source, R.id.v_state_bg, "field 'mVStateBackground'");
    target.mVStateBackground = view;
    view = Utils.findRequiredView(source, R.id.v_state_stroke, "field 'mVStateStroke'");
    target.mVStateStroke = view;
    target.mIvDetectionStick = Utils.findRequiredViewAsType(source, R.id.iv_detection_stick, "field 'mIvDetectionStick'", ImageView.class);
    target.mIvDetectionState = Utils.findRequiredViewAsType(source, R.id.iv_state, "field 'mIvDetectionState'", ImageView.class);
    target.mTextDetectionState = Utils.findRequiredViewAsType(source, R.id.tv_state, "field 'mTextDetectionState'", TextView.class);
    target.mPbDetection = Utils.findRequiredViewAsType(source, R.id.pb_detection, "field 'mPbDetection'", ProgressBar.class);
    view = Utils.findRequiredView(source, R.id.btn_operation, "field 'mBtnOperation' and method 'onOperationClick'");
    // castView checks that the view found for btn_operation is a Button before the field is
    // assigned.
    target.mBtnOperation = Utils.castView(view, R.id.btn_operation, "field 'mBtnOperation'", Button.class);
    viewBtnOperation = view;
    // The debouncing listener filters rapid repeat clicks before forwarding one to
    // onOperationClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
          View v) {
        target.onOperationClick(v);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SimDetectionActivity target = this.target;
    // A second call throws, because the first call already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mVStateBackground = null;
    target.mVStateStroke = null;
    target.mIvDetectionStick = null;
    target.mIvDetectionState = null;
    target.mTextDetectionState = null;
    target.mPbDetection = null;
    target.mBtnOperation = null;

    // Removing the listener drops the anonymous class that holds a reference to the activity.
    viewBtnOperation.setOnClickListener(null);
    viewBtnOperation = null;
  }
}
