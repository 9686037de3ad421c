/*
 * Binds SecureLocationActivity's name field and radio group by looking up their ids under a root
 * view, and fails if either view is missing or of the wrong type. unbind clears both fields and
 * may be called only once; a second call throws IllegalStateException.
 */
package com.melnovan.mynt.uix.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melnovan.mynt.R;

public class SecureLocationActivity_ViewBinding implements Unbinder {
  private SecureLocationActivity mTarget;

  @UiThread
  public SecureLocationActivity_ViewBinding(SecureLocationActivity target) {
    // Uses the window's decor view as the root, so the ids are searched across the whole activity
    // layout.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SecureLocationActivity_ViewBinding(SecureLocationActivity mTarget, View source) {
    this.mTarget = mTarget;

    mTarget.mEditName = Utils.findRequiredViewAsType(source, R.id.edit_name, "field 'mEditName'", EditText.class);
    mTarget.mRadioGroup = Utils.findRequiredViewAsType(source, R.id.group_options, "field 'mRadioGroup'", RadioGroup.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SecureLocationActivity target = mTarget;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    mTarget = null;

    target.mEditName = null;
    target.mRadioGroup = null;
  }
}
