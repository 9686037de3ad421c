/*
 * Connects a ChooseFragment to its layout: the constructor looks up the required views, stores two
 * of them in the fragment's fields and installs click listeners that call the fragment's handlers.
 * unbind reverses all of this. Each instance serves one bind and one unbind, and a second unbind
 * throws.
 */
package com.melnovan.mynt.uix.fragment.add;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melnovan.mynt.R;

public class ChooseFragment_ViewBinding implements Unbinder {
    private ChooseFragment target;

    private View esClickView;
    private View myntClickView;
    private View gpsClickView;

    @UiThread
    public ChooseFragment_ViewBinding(ChooseFragment target, View source) {
        this.target = target;

        target.mTvTip = Utils.findRequiredViewAsType(source, R.id.tv_tip, "field 'mTvTip'", TextView.class);
        // The ES row is both a bound field and a click target, so it is found once as a plain View
        // and then cast. The quoted description appears in the error if the id is missing or the
        // type does not match.
        esClickView = Utils.findRequiredView(source, R.id.rl_mynt_es, "field 'mRlContentEs' and method 'onEsClicked'");
        target.mRlContentEs = Utils.castView(esClickView, R.id.rl_mynt_es, "field 'mRlContentEs'", RelativeLayout.class);
        // DebouncingOnClickListener drops clicks that arrive in quick succession, so a double tap
        // cannot push two guide steps.
        esClickView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onEsClicked(view);
            }
        });
        myntClickView = Utils.findRequiredView(source, R.id.rl_mynt, "method 'onMyntClicked'");
        myntClickView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onMyntClicked(view);
            }
        });
        gpsClickView = Utils.findRequiredView(source, R.id.rl_mynt_gps, "method 'onGpsClicked'");
        gpsClickView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onGpsClicked(view);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        ChooseFragment t = this.target;
        if (t == null) throw new IllegalStateException("Bindings already cleared.");

        // Clearing target first makes any later unbind hit the exception above. The listeners are
        // then removed so the views no longer call into the fragment.
        this.target = null;

        t.mTvTip = null;
        t.mRlContentEs = null;

        esClickView.setOnClickListener(null);
        esClickView = null;

        myntClickView.setOnClickListener(null);
        myntClickView = null;

        gpsClickView.setOnClickListener(null);
        gpsClickView = null;
    }
}
