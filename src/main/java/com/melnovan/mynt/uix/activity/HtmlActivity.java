/*
 * Shows a web page or a bundled HTML asset in a WebView under a title bar with back, close, reload
 * and share buttons. Callers start it through the toActivity overloads, which pack the title, path
 * and share flag into the Intent. onCreate reads them back, first in initTitleBar and then in
 * initViews. initViews turns the path into a loadable URL and sets up the WebView clients: links
 * with non-web schemes go to other apps, page progress drives the bar, and load errors bring up an
 * overlay. Back navigation steps through WebView history before it leaves the screen.
 */
package com.melnovan.mynt.uix.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melnovan.mynt.R;
import com.melnovan.mynt.manager.LanguageManager;
import com.melnovan.mynt.uix.base.BaseActivity;

import java.util.Locale;

public class HtmlActivity extends BaseActivity {

    /**
     * Read as an int string-resource id; a nonzero value takes precedence over EXTRA_TITLE in
     * initTitleBar.
     */
    public static final String EXTRA_TITLE_ID = "title_id";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_PATH = "path";
    public static final String EXTRA_NEED_SHARE = "need_share";
    @BindView(R.id.tv_title)
    TextView mTvTitle;
    @BindView(R.id.ibtn_share)
    ImageButton mBtnShare;
    @BindView(R.id.progressBar)
    ProgressBar mProgressBar;
    @BindView(R.id.webView)
    WebView mWebView;
    /**
     * Stays null until the first load error inflates the stub; showNetworkError checks for null so
     * the stub is inflated only once.
     */
    private View mErrorView;
    /**
     * Holds the normalized path that was first loaded, for example with the asset prefix already
     * added.
     */
    private String mUrl;

    /**
     * Resolves the resource through LanguageManager first, so the title travels as text in
     * EXTRA_TITLE rather than as an id.
     */
    public static void toActivity(Activity activity, int title, String path) {
        toActivity(activity, LanguageManager.getString(title), path);
    }

    public static void toActivity(Activity activity, String title, String path) {
        toActivity(activity, title, path, false);
    }

    /**
     * All overloads end here; needShare decides whether the share button stays visible.
     */
    public static void toActivity(Activity activity, String title, String path, boolean needShare) {
        Intent intent = new Intent(activity, HtmlActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_PATH, path);
        intent.putExtra(EXTRA_NEED_SHARE, needShare);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_html);
        // Binding has to run before initTitleBar and initViews, because both use the bound fields.
        ButterKnife.bind(this);

        initTitleBar();
        initViews();
    }

    private void initTitleBar() {
        // A value of 0 means the extra is absent, so the code falls back to the string title.
        int titleId = getIntent().getIntExtra(EXTRA_TITLE_ID, 0);
        if (titleId != 0) {
            mTvTitle.setText(findString(titleId));
        } else {
            String title = getIntent().getStringExtra(EXTRA_TITLE);
            // A missing or empty title leaves the layout's default text in place.
            if (title != null && !title.isEmpty()) {
                mTvTitle.setText(title);
            }
        }

        ImageButton backButton = (ImageButton) findViewById(R.id.ibtn_back);
        // In right-to-left locales the back arrow is turned 180 degrees so that it points toward
        // the leading edge.
        int dir = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault());
        if (dir == View.LAYOUT_DIRECTION_RTL) {
            backButton.setRotation(180F);
        }

        // The share button is hidden unless the caller passed true.
        if (!getIntent().getBooleanExtra(EXTRA_NEED_SHARE, false)) {
            mBtnShare.setVisibility(View.GONE);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initViews() {
        String path = getIntent().getStringExtra(EXTRA_PATH);
        // With no path the WebView is left unconfigured and nothing loads.
        if (TextUtils.isEmpty(path)) return;

        if (!path.startsWith("http") && !path.startsWith("file")) {
            path = "file:///android_asset/" + path;
        }

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From API 21, HTTP subresources are blocked on HTTPS pages.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        mWebView.setWebViewClient(new WebViewClient() {
            // The match is by prefix, so "https" is also caught by "http", while values such as
            // "mailto:" or "tel:" count as external.
            String[] schemes = {"http", "https", "file"};

            private boolean isExternal(String url) {
                for (String scheme : schemes) {
                    if (url.startsWith(scheme)) {
                        return false;
                    }
                }
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // External links go to another app through ACTION_VIEW; if no app can handle them
                // the exception is ignored and the tap does nothing. Returning true stops the
                // WebView from trying to load them.
                if (isExternal(url)) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException ignored) {
                    }
                    return true;
                }

                // Web and file links load in the same WebView, so they enter its history and back
                // navigation can return through them.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Unsupported-scheme errors are ignored and no error overlay appears for them.
                if (errorCode == WebViewClient.ERROR_UNSUPPORTED_SCHEME) {
                    return;
                }

                // The page is blanked before the overlay appears, so the WebView's own error page
                // does not show behind it.
                view.loadUrl("about:blank");
                showNetworkError();
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar hides once progress reaches 100 and shows again as soon as the next load
                // reports less.
                mProgressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
                mProgressBar.setProgress(newProgress);
            }
        });

        // Downloads are handed by URL to whatever app handles ACTION_VIEW.
        mWebView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        });

        mUrl = path;
        mWebView.loadUrl(path);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The WebView is paused and resumed together with the activity.
        mWebView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mWebView.onResume();
    }

    @OnClick(R.id.ibtn_back)
    public void onBackClicked(View view) {
        onBackPressed();
    }

    @OnClick(R.id.ibtn_close)
    public void onCloseClicked(View view) {
        finish();
    }

    @OnClick(R.id.ibtn_reload)
    public void onReloadClicked(View view) {
        if (mWebView != null) {
            // The null check covers the case where unbind has already cleared the field.
            mWebView.reload();
        }
    }

    @OnClick(R.id.ibtn_share)
    public void onShareClicked(View view) {
    }

    private void showNetworkError() {
        if (mErrorView == null) {
            // A ViewStub can be inflated only once and is replaced in the hierarchy afterward, so
            // the inflated view is cached in mErrorView.
            mErrorView = ((ViewStub) findViewById(R.id.stub_network_error)).inflate();
            ((TextView) mErrorView.findViewById(R.id.tv_network_err_title))
                    .setText(findString(R.string.LBL_WEBVIEW_LOAD_FAILED));
            ((TextView) mErrorView.findViewById(R.id.tv_retry))
                    .setText(findString(R.string.LBL_WEBVIEW_RETRY));
            // Tapping the overlay steps back in history when it can, which leaves the about:blank
            // page, and then hides the overlay; it does not reload.
            mErrorView.setOnClickListener(v -> {
                if (mWebView != null && mWebView.canGoBack()) {
                    mWebView.goBack();
                }
                hiddenNetworkError();
            });
        }
        mErrorView.setVisibility(View.VISIBLE);
    }

    private void hiddenNetworkError() {
        if (mErrorView != null) {
            mErrorView.setVisibility(View.GONE);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The closing animation is applied on every finish, including the one reached through
        // super.onBackPressed.
        overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
    }

    @Override
    public void onBackPressed() {
        // Back moves through WebView history first and closes the screen only when there is no
        // page left to go back to.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();

            return;
        }

        super.onBackPressed();
    }
}
