/*
 * Shows a fixed quiz page in a WebView with JavaScript on, and a progress bar that hides once a
 * page finishes loading. The back icon in the title bar calls the same onBackPressed as the system
 * back key, so both first step back through the WebView's history.
 */
package com.ixvorix.mylaundry;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The MyCash quiz page, opened by the "play quiz" button. Links stay inside this WebView and back
 * steps through its history before leaving.
 */
public class WebViewActivity extends Activity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        ((TextView) findViewById(R.id.actionbar_custom_title)).setText("PLAY QUIZ");
        findViewById(R.id.back_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Final so that the anonymous WebViewClient can hide it. It is hidden after every finished
        // page and is never made visible again.
        final ProgressBar pB = (ProgressBar) findViewById(R.id.pB);
        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                pB.setVisibility(View.GONE);
            }
        });
        webView.loadUrl("https://crm.service.example/quiz.html");
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
