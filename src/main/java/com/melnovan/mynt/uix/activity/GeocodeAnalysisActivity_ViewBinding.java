/*
 * Connects GeocodeAnalysisActivity's two coordinate fields, result text and switch button to its
 * fields. It routes the switch, clear and parse buttons' clicks to onSwitchClicked, onClearClicked
 * and onParseClicked. A missing view or one of the wrong type fails the lookup with the quoted
 * description. unbind reverses every step, and a second unbind throws because target is already
 * null.
 */
package com.melnovan.mynt.uix.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melnovan.mynt.R;

public class GeocodeAnalysisActivity_ViewBinding implements Unbinder {
  private GeocodeAnalysisActivity target;

  private View switchView;

  private View clearView;

  private View parseView;

  @UiThread
  public GeocodeAnalysisActivity_ViewBinding(GeocodeAnalysisActivity target) {
    // With no explicit source, every view is looked up under the activity window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public GeocodeAnalysisActivity_ViewBinding(final GeocodeAnalysisActivity target,
      View source) {
    this.target = target;

    target.mEtLatitude = Utils.findRequiredViewAsType(source, R.id.et_latitude, "field 'mEtLatitude'", EditText.class);
    target.mEtLongitude = Utils.findRequiredViewAsType(source, R.id.et_longitude, "field 'mEtLongitude'", EditText.class);
    target.mTvResult = Utils.findRequiredViewAsType(source, R.id.tv_result, "field 'mTvResult'", TextView.class);
    // One local variable is reused for all three buttons; each is copied to its own field right
    // away so unbind can reach it later.
    View view;
    view = Utils.findRequiredView(source, R.id.btn_switch, "field 'mBtnSwitch' and method 'onSwitchClicked'");
    target.mBtnSwitch = Utils.castView(view, R.id.btn_switch, "field 'mBtnSwitch'", Button.class);
    switchView = view;
    // Each handler gets the clicked button as p0; the debouncing listener ignores a repeat click
    // that comes before its posted reset has run.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSwitchClicked(p0);
      }
    });
    // The clear and parse buttons have no field in the activity, so clearView and parseView here
    // are the only references kept for detaching their listeners.
    view = Utils.findRequiredView(source, R.id.btn_clear, "method 'onClearClicked'");
    clearView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClearClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_parse, "method 'onParseClicked'");
    parseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onParseClicked(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    GeocodeAnalysisActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is nulled before the fields so a later unbind fails instead of repeating the
    // clearing.
    this.target = null;

    target.mEtLatitude = null;
    target.mEtLongitude = null;
    target.mTvResult = null;
    target.mBtnSwitch = null;

    // Detaching the listeners drops the anonymous classes' hold on the activity, so the buttons no
    // longer keep it reachable.
    switchView.setOnClickListener(null);
    switchView = null;
    clearView.setOnClickListener(null);
    clearView = null;
    parseView.setOnClickListener(null);
    parseView = null;
  }
}
