/*
 * Connects PermissionCheckActivity's list and Done button to views found by id, sends Done taps to
 * onDoneClick, and undoes both on unbind, which may run only once.
 */
package com.melnovan.mynt.uix.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melnovan.mynt.R;

public class PermissionCheckActivity_ViewBinding implements Unbinder {
  private PermissionCheckActivity target;

  /**
   * Kept so that unbind can detach the click listener, which holds a reference to the activity.
   */
  private View viewDoneButton;

  @UiThread
  public PermissionCheckActivity_ViewBinding(PermissionCheckActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PermissionCheckActivity_ViewBinding(final PermissionCheckActivity target, View source) {
    this.target = target;

    View view;
    target.mListView = Utils.findRequiredViewAsType(source, R.id.listView, "field 'mListView'", ListView.class);
    view = Utils.findRequiredView(source, R.id.btn_done, "field 'mDoneButton' and method 'onDoneClick'");
    target.mDoneButton = Utils.castView(view, R.id.btn_done, "field 'mDoneButton'", Button.class);
    viewDoneButton = view;
    // DebouncingOnClickListener filters out rapid repeated taps, so a burst of taps does not start
    // the next screen several times.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onDoneClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    PermissionCheckActivity target = this.target;
    // target is cleared on the first call, so a repeated unbind throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mListView = null;
    target.mDoneButton = null;

    // Removing the listener stops the button from keeping the activity reachable through it.
    viewDoneButton.setOnClickListener(null);
    viewDoneButton = null;
  }
}
