/*
 * Binds MapFragment's view fields to the views of its inflated layout and clears them again. The
 * constructor looks up eight views by resource id and assigns each one to the matching fragment
 * field. It fails if a required view is missing or has the wrong type. unbind() nulls the same
 * fields and drops the fragment reference.
 */
package com.melnovan.mynt.uix.fragment.device;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melnovan.mynt.R;

public class MapFragment_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until the first unbind(). It serves as the guard that makes
   * unbinding a one-time operation.
   */
  private MapFragment fragment;

  @UiThread
  public MapFragment_ViewBinding(MapFragment fragment, View view) {
    this.fragment = fragment;

    // The quoted field description is only used in the error message when the lookup fails.
    fragment.mBtnRealTime = Utils.findRequiredViewAsType(view, R.id.tv_real_time, "field 'mBtnRealTime'", TextView.class);
    fragment.mLLRealTime = Utils.findRequiredViewAsType(view, R.id.ll_real_time, "field 'mLLRealTime'", LinearLayout.class);
    fragment.mFLMapContainer = Utils.findRequiredViewAsType(view, R.id.fl_map_container, "field 'mFLMapContainer'", FrameLayout.class);
    fragment.mIVLocation = Utils.findRequiredViewAsType(view, R.id.iv_loc, "field 'mIVLocation'", ImageView.class);
    fragment.mTVLocation = Utils.findRequiredViewAsType(view, R.id.tv_location, "field 'mTVLocation'", TextView.class);
    fragment.mTVLocationTime = Utils.findRequiredViewAsType(view, R.id.tv_location_time, "field 'mTVLocationTime'", TextView.class);
    fragment.mIVArrow = Utils.findRequiredViewAsType(view, R.id.iv_arrow, "field 'mIVArrow'", ImageView.class);
    fragment.mTVNoLocationMsg = Utils.findRequiredViewAsType(view, R.id.tv_no_location_msg, "field 'mTVNoLocationMsg'", TextView.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    MapFragment fragment = this.fragment;
    // A second call finds the reference already cleared and throws instead of silently doing
    // nothing.
    if (fragment == null) throw new IllegalStateException("Bindings already cleared.");
    this.fragment = null;

    fragment.mBtnRealTime = null;
    fragment.mLLRealTime = null;
    fragment.mFLMapContainer = null;
    fragment.mIVLocation = null;
    fragment.mTVLocation = null;
    fragment.mTVLocationTime = null;
    fragment.mIVArrow = null;
    fragment.mTVNoLocationMsg = null;
  }
}
