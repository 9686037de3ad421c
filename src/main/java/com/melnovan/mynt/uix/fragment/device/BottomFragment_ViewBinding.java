/*
 * Looks up the remove button and version label in the inflated view by id and assigns them to the
 * fragment's fields. unbind clears both fields and the target reference.
 */
package com.melnovan.mynt.uix.fragment.device;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melnovan.mynt.R;

public class BottomFragment_ViewBinding implements Unbinder {
  private BottomFragment target;

  @UiThread
  public BottomFragment_ViewBinding(BottomFragment target, View source) {
    this.target = target;

    target.mBtnRemove = Utils.findRequiredViewAsType(source, R.id.tv_remove_device, "field 'mBtnRemove'", TextView.class);
    target.mTvVersion = Utils.findRequiredViewAsType(source, R.id.tv_version, "field 'mTvVersion'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BottomFragment target = this.target;
    // The target is cleared before the fields, so a second unbind call fails here with
    // IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mBtnRemove = null;
    target.mTvVersion = null;
  }
}
