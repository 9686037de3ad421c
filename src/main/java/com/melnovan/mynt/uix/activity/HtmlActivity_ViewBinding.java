/*
 * Connects HtmlActivity's view fields and click handlers to a view hierarchy, and undoes the
 * connection in unbind. The one-argument constructor uses the window's decor view as the root.
 * Each view that has a click handler is also kept in its own field, so that unbind can remove the
 * listener later.
 */
package com.melnovan.mynt.uix.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melnovan.mynt.R;

public class HtmlActivity_ViewBinding implements Unbinder {
    /**
     * Non-null while the bindings are active; unbind sets it to null so that a second call can be
     * detected.
     */
    private HtmlActivity target;

    private View shareView;
    private View backView;
    private View closeView;
    private View reloadView;

    @UiThread
    public HtmlActivity_ViewBinding(HtmlActivity target) {
        // The decor view is used as the root so that any id inside the content view can be found.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public HtmlActivity_ViewBinding(final HtmlActivity target, View source) {
        this.target = target;

        View view;
        // findRequiredViewAsType throws if the id is missing or the view has the wrong type; the
        // quoted text names the member in that error.
        target.mTvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'mTvTitle'", TextView.class);
        // The share button is both a field and a click target, so it is looked up once and then
        // cast.
        view = Utils.findRequiredView(source, R.id.ibtn_share, "field 'mBtnShare' and method 'onShareClicked'");
        target.mBtnShare = Utils.castView(view, R.id.ibtn_share, "field 'mBtnShare'", ImageButton.class);
        shareView = view;
        // DebouncingOnClickListener ignores repeated taps in quick succession, so a double tap
        // calls the handler once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onShareClicked(v);
            }
        });
        target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'mProgressBar'", ProgressBar.class);
        target.mWebView = Utils.findRequiredViewAsType(source, R.id.webView, "field 'mWebView'", WebView.class);
        // The back button is needed only for its click handler, so no field is assigned.
        view = Utils.findRequiredView(source, R.id.ibtn_back, "method 'onBackClicked'");
        backView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onBackClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.ibtn_close, "method 'onCloseClicked'");
        closeView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onCloseClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.ibtn_reload, "method 'onReloadClicked'");
        reloadView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onReloadClicked(v);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        HtmlActivity target = this.target;
        // Calling unbind a second time throws instead of passing silently.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.mTvTitle = null;
        target.mBtnShare = null;
        target.mProgressBar = null;
        target.mWebView = null;

        // The anonymous listeners capture target, so clearing them keeps the views from holding
        // the activity.
        shareView.setOnClickListener(null);
        shareView = null;
        backView.setOnClickListener(null);
        backView = null;
        closeView.setOnClickListener(null);
        closeView = null;
        reloadView.setOnClickListener(null);
        reloadView = null;
    }
}
