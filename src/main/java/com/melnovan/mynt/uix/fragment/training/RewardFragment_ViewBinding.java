/*
 * Wires RewardFragment's five views and its two click handlers to a layout. The constructor finds
 * each view by id, casts it to the field's type and, for the reward image and start button, keeps
 * the view and installs a debouncing listener that calls the fragment's handler; unbind reverses
 * all of this and may be called only once.
 */
package com.melnovan.mynt.uix.fragment.training;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melnovan.mynt.R;
import com.melnovan.mynt.uix.view.widget.CircleImageView;

public class RewardFragment_ViewBinding implements Unbinder {
  private RewardFragment target;

  private View rewardBackgroundView;
  private View startButtonView;

  @UiThread
  public RewardFragment_ViewBinding(final RewardFragment target, View source) {
    this.target = target;

    target.mTvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'mTvTitle'", TextView.class);
    target.mTvDescription = Utils.findRequiredViewAsType(source, R.id.tv_description, "field 'mTvDescription'", TextView.class);

    View view;

    // The same view serves as field and click target, so it is found once, then cast, and kept so
    // unbind can detach its listener.
    view = Utils.findRequiredView(source, R.id.iv_reward, "field 'mIvRewardBg' and method 'onRewardBackgroundClicked'");
    target.mIvRewardBg = Utils.castView(view, R.id.iv_reward, "field 'mIvRewardBg'", ImageView.class);
    this.rewardBackgroundView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onRewardBackgroundClicked(v);
      }
    });

    target.mCivAvatar = Utils.findRequiredViewAsType(source, R.id.civ_avatar, "field 'mCivAvatar'", CircleImageView.class);

    view = Utils.findRequiredView(source, R.id.btn_start, "field 'mBtnStart' and method 'onStartButtonClick'");
    target.mBtnStart = Utils.castView(view, R.id.btn_start, "field 'mBtnStart'", Button.class);
    this.startButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onStartButtonClick(v);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    RewardFragment target = this.target;
    // Throws on a repeated call, since the saved views were already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTvTitle = null;
    target.mTvDescription = null;
    target.mIvRewardBg = null;
    target.mCivAvatar = null;
    target.mBtnStart = null;

    // Clearing the listeners drops the anonymous classes' reference to the fragment, which would
    // otherwise stay reachable through the views.
    rewardBackgroundView.setOnClickListener(null);
    rewardBackgroundView = null;

    startButtonView.setOnClickListener(null);
    startButtonView = null;
  }
}
