/*
 * Connects MainActivity's two @BindView fields to the radio group and server text looked up by id
 * under a root view, and clears them again on unbind. The one-argument constructor uses the
 * activity's window decor view as that root.
 */
package com.melnovan.mynt.uix.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melnovan.mynt.R;

public class MainActivity_ViewBinding implements Unbinder {
    private MainActivity activity;

    @UiThread
    public MainActivity_ViewBinding(MainActivity activity) {
        this(activity, activity.getWindow().getDecorView());
    }

    @UiThread
    public MainActivity_ViewBinding(MainActivity activity, View source) {
        this.activity = activity;

        // The required-view lookup fails if the id is absent or the view has another type; the
        // quoted field name is used in that error.
        activity.mRadioGroup = Utils.findRequiredViewAsType(source, R.id.group_options, "field 'mRadioGroup'", RadioGroup.class);
        activity.mTextServer = Utils.findRequiredViewAsType(source, R.id.tv_server_mode, "field 'mTextServer'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        MainActivity activity = this.activity;
        // A second unbind throws, because the first one set the activity reference to null.
        if (activity == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.activity = null;

        activity.mRadioGroup = null;
        activity.mTextServer = null;
    }
}
