package com.lorsavex.ems.ui;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.lorsavex.ems.BaseActivity;
import com.lorsavex.ems.R;

/**
 * Shows a title and loads a page in a WebView (the login screen's information and support links).
 */
public class GeneralWebViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general_webview);
        ((TextView) findViewById(R.id.txtTitle)).setText(getIntent().getStringExtra("android.support.compat.intent.extra.EXTRA_TITLE"));
        WebView webView = findViewById(R.id.webView);
        // Without a WebViewClient, following a link would hand the page to another app instead of
        // this WebView.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("android.support.compat.intent.extra.EXTRA_URL"));
    }
}
