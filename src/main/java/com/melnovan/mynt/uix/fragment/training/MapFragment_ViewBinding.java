/*
 * ButterKnife binding for MapFragment. The constructor fills the five bound view fields from the
 * inflated view and sends next-button clicks to onNextClicked; unbind clears them again. Each
 * lookup is required, so a missing id or wrong view type fails at bind time.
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

public class MapFragment_ViewBinding implements Unbinder {
  private MapFragment target;

  /**
   * Held so unbind can remove the click listener directly.
   */
  private View btnNextView;

  @UiThread
  public MapFragment_ViewBinding(final MapFragment target, View source) {
    this.target = target;

    View view;
    target.mTvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'mTvTitle'", TextView.class);
    target.mTvDescription = Utils.findRequiredViewAsType(source, R.id.tv_description, "field 'mTvDescription'", TextView.class);
    // One lookup serves both the mBtnNext field and the onNextClicked method, as its description
    // says.
    view = Utils.findRequiredView(source, R.id.btn_next, "field 'mBtnNext' and method 'onNextClicked'");
    target.mBtnNext = Utils.castView(view, R.id.btn_next, "field 'mBtnNext'", Button.class);
    btnNextView = view;
    // Debouncing drops quick repeat clicks, so a double tap does not advance two pages.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onNextClicked(view);
      }
    });
    target.mCivAvatar = Utils.findRequiredViewAsType(source, R.id.civ_avatar, "field 'mCivAvatar'", CircleImageView.class);
    target.mIvMapCircle = Utils.findRequiredViewAsType(source, R.id.iv_map_circle, "field 'mIvMapCircle'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MapFragment target = this.target;
    // Unbinding twice throws, because target is nulled on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTvTitle = null;
    target.mTvDescription = null;
    target.mBtnNext = null;
    target.mCivAvatar = null;
    target.mIvMapCircle = null;

    // Clears the listener so the button no longer refers to the fragment.
    btnNextView.setOnClickListener(null);
    btnNextView = null;
  }
}
