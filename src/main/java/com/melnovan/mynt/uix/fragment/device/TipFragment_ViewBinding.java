/*
 * Connects TipFragment's title, thumbnail and description fields to views in its inflated layout.
 * Binding fails if an id is missing or has another type. unbind nulls the fields and throws if
 * called a second time.
 */
package com.melnovan.mynt.uix.fragment.device;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melnovan.mynt.R;

public class TipFragment_ViewBinding implements Unbinder {
  private TipFragment target;

  @UiThread
  public TipFragment_ViewBinding(TipFragment target, View source) {
    this.target = target;

    // tv_title is also looked up by findViewById in onCreateView, where its text is set.
    target.mTextTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'mTextTitle'", TextView.class);
    target.mImageThumb = Utils.findRequiredViewAsType(source, R.id.iv_thumb, "field 'mImageThumb'", ImageView.class);
    target.mTextDescription = Utils.findRequiredViewAsType(source, R.id.tv_description, "field 'mTextDescription'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TipFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared first, so a repeated unbind hits the null check and throws.
    this.target = null;

    target.mTextTitle = null;
    target.mImageThumb = null;
    target.mTextDescription = null;
  }
}
