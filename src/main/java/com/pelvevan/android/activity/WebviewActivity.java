/*
 * Loads one URL in a WebView under a given title. Both values travel as string extras that
 * createIntent sets and onCreate reads, and nothing here checks them for null.
 */
package com.pelvevan.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import butterknife.BindView;

import com.pelvevan.android.R;
import com.pelvevan.android.base.BaseToolBarActivity;

/**
 * Shows one of the server's pages (getPagesUrl() + page id) under the given title.
 */
public class WebviewActivity extends BaseToolBarActivity {

    private static final String EXTRA_URL = "url";
    private static final String EXTRA_TITLE = "title";

    @BindView(R.id.webView)
    WebView mWebView;

    public static Intent createIntent(Context context, String url, String title) {
        Intent intent = new Intent(context, WebviewActivity.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_TITLE, title);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        // Without a WebViewClient, a tapped link would be handed to an outside browser. This plain
        // client keeps navigation inside this view.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_webview;
    }

    @Override
    protected int getMenuResId() {
        return 0;
    }
}
