/*
 * Wires ChangePasswordActivity's views to its fields and the done button's clicks to onDoneClick,
 * and undoes that wiring in unbind. Each lookup fails with the quoted description if the layout
 * lacks the view or it has the wrong type. The done button is also kept in doneView so its
 * listener can still be removed after the activity's mBtnDone field is nulled.
 */
package com.melnovan.mynt.uix.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melnovan.mynt.R;

public class ChangePasswordActivity_ViewBinding implements Unbinder {
  private ChangePasswordActivity target;

  private View doneView;

  @UiThread
  public ChangePasswordActivity_ViewBinding(ChangePasswordActivity target) {
    // Without an explicit source view, lookups search the activity window's whole decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ChangePasswordActivity_ViewBinding(final ChangePasswordActivity target,
      View source) {
    this.target = target;

    target.oldPassword = Utils.findRequiredViewAsType(source, R.id.et_old_password, "field 'oldPassword'", EditText.class);
    target.newPassword = Utils.findRequiredViewAsType(source, R.id.et_new_password, "field 'newPassword'", EditText.class);
    target.reNewPassword = Utils.findRequiredViewAsType(source, R.id.et_re_new_password, "field 'reNewPassword'", EditText.class);
    View view = Utils.findRequiredView(source, R.id.btn_done, "field 'mBtnDone' and method 'onDoneClick'");
    target.mBtnDone = Utils.castView(view, R.id.btn_done, "field 'mBtnDone'", Button.class);
    doneView = view;
    // DebouncingOnClickListener ignores further clicks until a reset posted to the main thread has
    // run, so a fast double tap runs onDoneClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDoneClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ChangePasswordActivity target = this.target;
    // A second unbind throws rather than silently doing nothing, since target is cleared on the
    // first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.oldPassword = null;
    target.newPassword = null;
    target.reNewPassword = null;
    target.mBtnDone = null;

    // Removing the listener drops the anonymous class's reference to the activity.
    doneView.setOnClickListener(null);
    doneView = null;
  }
}
