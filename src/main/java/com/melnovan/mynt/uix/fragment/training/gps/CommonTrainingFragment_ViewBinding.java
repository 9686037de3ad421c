/*
 * Binds CommonTrainingFragment's animation view, title and description by id from the given root,
 * throwing if any is missing or of another type, and nulls these fields on unbind.
 */
package com.melnovan.mynt.uix.fragment.training.gps;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.airbnb.lottie.LottieAnimationView;
import com.melnovan.mynt.R;

public class CommonTrainingFragment_ViewBinding implements Unbinder {
  private CommonTrainingFragment target;

  @UiThread
  public CommonTrainingFragment_ViewBinding(CommonTrainingFragment target, View source) {
    this.target = target;

    // The layout must use Lottie's animation view, or a subclass, for this id or the cast check
    // fails.
    target.mLavContent = Utils.findRequiredViewAsType(source, R.id.lav_content, "field 'mLavContent'", com.airbnb.lottie.LottieAnimationView.class);
    target.mTvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'mTvTitle'", TextView.class);
    target.mTvDescription = Utils.findRequiredViewAsType(source, R.id.tv_description, "field 'mTvDescription'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CommonTrainingFragment target = this.target;
    // Once target is cleared, a repeat unbind throws instead of doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLavContent = null;
    target.mTvTitle = null;
    target.mTvDescription = null;
  }
}
