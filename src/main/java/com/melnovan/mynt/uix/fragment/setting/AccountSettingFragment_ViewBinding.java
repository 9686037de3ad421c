/*
 * Connects AccountSettingFragment's user-id TextView through ButterKnife. The constructor finds
 * the required view, stores it in mTvUserId and sends its clicks through a debouncing listener to
 * onUserIdClicked. unbind reverses this once by clearing the field and removing the listener; a
 * second call throws IllegalStateException.
 */
package com.melnovan.mynt.uix.fragment.setting;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melnovan.mynt.R;

public class AccountSettingFragment_ViewBinding implements Unbinder {
  private AccountSettingFragment target;

  /**
   * Kept separately so unbind can still remove the click listener after the target's field has
   * been cleared.
   */
  private View viewUserId;

  @UiThread
  public AccountSettingFragment_ViewBinding(final AccountSettingFragment target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.tv_user_id, "field 'mTvUserId' and method 'onUserIdClicked'");
    target.mTvUserId = Utils.findRequiredViewAsType(view, R.id.tv_user_id, "field 'mTvUserId'", TextView.class);
    viewUserId = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onUserIdClicked(clicked);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    AccountSettingFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first is what makes a repeated unbind fail fast instead of touching released
    // views.
    this.target = null;

    target.mTvUserId = null;

    viewUserId.setOnClickListener(null);
    viewUserId = null;
  }
}
