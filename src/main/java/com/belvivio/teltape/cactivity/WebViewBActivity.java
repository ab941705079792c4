/*
 * Screen that loads the intent's intent_url in a WebView with JavaScript turned on. Links open
 * inside the view, and each page title reported by the page goes into titleText. The left icon is
 * made visible and closes the screen through exit.
 */
package com.belvivio.teltape.cactivity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belvivio.teltape.R;

/**
 * Shows the web page given as the intent's "intent_url", with its title in the toolbar.
 */
public class WebViewBActivity extends BaseSimpleCActivity {
    protected WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_c_webview);
        leftIcon.setVisibility(View.VISIBLE);
        leftIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exit();
            }
        });
        webView = (WebView) findViewById(R.id.wv_content);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient makes link taps load in this WebView rather than being handed to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                titleText.setText(title);
            }
        });
        webView.loadUrl(getIntent().getStringExtra("intent_url"));
    }
}
