/*
 * Connects ForgetAccountFragment's annotated fields and click methods to views in its inflated
 * layout, and releases them again. The constructor looks up each required id, assigns the
 * fragment's fields and installs debouncing click listeners that call the fragment's handlers.
 * unbind reverses all of this, and only once.
 */
package com.melnovan.mynt.uix.fragment.login;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melnovan.mynt.R;

public class ForgetAccountFragment_ViewBinding implements Unbinder {
  private ForgetAccountFragment target;

  /**
   * Views that hold listeners are kept so unbind can remove them; layout_switch has no field in
   * the fragment, so this is its only reference.
   */
  private View viewBtnForget;
  private View viewLayoutSwitch;

  @UiThread
  public ForgetAccountFragment_ViewBinding(final ForgetAccountFragment target, View source) {
    this.target = target;

    View view;
    target.mEmailEditText = Utils.findRequiredViewAsType(source, R.id.et_email, "field 'mEmailEditText'", EditText.class);
    // One lookup serves both the field and the click handler; findRequiredView throws if the id is
    // absent and uses the description in its message.
    view = Utils.findRequiredView(source, R.id.btn_forget, "field 'mForgetButton' and method 'onButtonForgetClick'");
    target.mForgetButton = Utils.castView(view, R.id.btn_forget, "field 'mForgetButton'", Button.class);

    viewBtnForget = view;
    // DebouncingOnClickListener ignores further clicks until a runnable posted after the first
    // click has run, so a quick double tap calls onButtonForgetClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onButtonForgetClick(clicked);
      }
    });

    view = Utils.findRequiredView(source, R.id.layout_switch, "method 'onSwitchLayoutClick'");
    viewLayoutSwitch = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onSwitchLayoutClick(clicked);
      }
    });
  }

  @CallSuper
  @Override
  public void unbind() {
    ForgetAccountFragment target = this.target;
    // A second unbind fails here instead of touching views that were already released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mEmailEditText = null;
    target.mForgetButton = null;

    // Removing the listeners stops the views from keeping the fragment reachable through these
    // anonymous callbacks.
    viewBtnForget.setOnClickListener(null);
    viewBtnForget = null;
    viewLayoutSwitch.setOnClickListener(null);
    viewLayoutSwitch = null;
  }
}
