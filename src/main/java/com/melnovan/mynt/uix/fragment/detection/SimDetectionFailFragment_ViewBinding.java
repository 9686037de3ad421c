/*
 * Binds a SimDetectionFailFragment to its layout by finding the title text view and the detail
 * list by id and storing them in the fragment's fields; unbind nulls both fields and clears its
 * target, so it can succeed only once.
 */
package com.melnovan.mynt.uix.fragment.detection;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melnovan.mynt.R;
import com.melnovan.mynt.uix.view.widget.ListForScroll;

public class SimDetectionFailFragment_ViewBinding implements Unbinder {
  private SimDetectionFailFragment target;

  @UiThread
  public SimDetectionFailFragment_ViewBinding(SimDetectionFailFragment target, View source) {
    this.target = target;

    target.mTextTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'mTextTitle'", TextView.class);
    // findRequiredViewAsType fails if the view is missing or is not a ListForScroll.
    target.mLvDetails = Utils.findRequiredViewAsType(source, R.id.lv_details, "field 'mLvDetails'", ListForScroll.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SimDetectionFailFragment target = this.target;
    // Guards against a second unbind, since the first one clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTextTitle = null;
    target.mLvDetails = null;
  }
}
