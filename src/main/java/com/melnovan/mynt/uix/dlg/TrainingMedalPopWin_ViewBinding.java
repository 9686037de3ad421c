/*
 * Fills TrainingMedalPopWin's four @BindView fields from an inflated view when
 * ButterKnife.bind(this, view) is called, and clears them again on unbind. Every lookup is
 * required, so a layout missing any of the ids fails during binding with an error naming the
 * field.
 */
package com.melnovan.mynt.uix.dlg;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melnovan.mynt.R;

public class TrainingMedalPopWin_ViewBinding implements Unbinder {
  private TrainingMedalPopWin target;

  @UiThread
  public TrainingMedalPopWin_ViewBinding(TrainingMedalPopWin target, View source) {
    this.target = target;

    target.mIVMedal = Utils.findRequiredViewAsType(source, R.id.iv_medal, "field 'mIVMedal'", ImageView.class);
    target.mTVContent = Utils.findRequiredViewAsType(source, R.id.tv_content, "field 'mTVContent'", TextView.class);
    target.mTVDescription = Utils.findRequiredViewAsType(source, R.id.tv_description, "field 'mTVDescription'", TextView.class);
    target.mBtnStart = Utils.findRequiredViewAsType(source, R.id.btn_start, "field 'mBtnStart'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // Nulls the stored target before clearing the fields, so a second unbind finds null and throws
    // IllegalStateException.
    TrainingMedalPopWin target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clears the same four fields the constructor set.
    target.mIVMedal = null;
    target.mTVContent = null;
    target.mTVDescription = null;
    target.mBtnStart = null;
  }
}
