/*
 * Shows a page in a WebView under a title bar. The page is named by the path extra, and the title
 * comes from a resource id or a string extra. Relative paths are loaded from assets, while paths
 * starting with http or file are loaded as given. Package-visible methods show or hide a
 * network-error view, inflated from a ViewStub on first use.
 */
package com.melnovan.mynt.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.melnovan.mynt.R;

public class HtmlActivity extends BaseTitleBarActivity {

    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_TITLE_ID = "title_id";
    public static final String EXTRA_PATH = "path";

    String url;

    ProgressBar progressBar;
    WebView webView;
    private View networkErrorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_html);

        loadPage();
    }

    @Override
    public void onTitleBarCreated(View v, Bundle savedInstanceState) {
        v.setBackgroundResource(R.drawable.app_title_bar_bg);
        v.getBackground().setAlpha(0xFF);
        leftButton.setImageResource(R.drawable.close_panel_btn_28dp);

        // An id of 0 means none was given; a given id wins over the string. A missing or empty
        // string leaves the title unchanged.
        int titleId = getIntent().getIntExtra(EXTRA_TITLE_ID, 0);
        if (titleId != 0) {
            titleView.setText(titleId);
        } else {
            String title = getIntent().getStringExtra(EXTRA_TITLE);
            if (title != null && !title.isEmpty()) {
                titleView.setText(title);
            }
        }
    }

    @Override
    protected void onLeftButtonClick(View v) {
        finish();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadPage() {

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        webView = (WebView) findViewById(R.id.webView);

        String path = getIntent().getStringExtra(EXTRA_PATH);
        // With no path, no clients are set, nothing loads, and url stays null.
        if (TextUtils.isEmpty(path)) {
            return;
        }

        // 相对路径从assets加载
        if (!path.startsWith("http") && !path.startsWith("file")) {
            path = "file:///android_asset/" + path;
        }

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);

        webView.setWebViewClient(new HtmlWebViewClient(this));

        webView.setWebChromeClient(new HtmlWebChromeClient(this));

        url = path;
        webView.loadUrl(path);
    }

    final void showNetworkError() {
        if (networkErrorView == null) {
            // Inflating replaces the stub in the layout, so the inflated view is kept in the field
            // and later calls only make it visible.
            ViewStub stub = (ViewStub) findViewById(R.id.stub_network_error);
            networkErrorView = stub.inflate();
            networkErrorView.findViewById(R.id.ic_error)
                    .setOnClickListener(new NetworkErrorClickListener(this));
        }
        networkErrorView.setVisibility(View.VISIBLE);
    }

    final void hideNetworkError() {
        if (networkErrorView != null) {
            networkErrorView.setVisibility(View.GONE);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Each finish plays the close animation pair.
        overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
    }
}
