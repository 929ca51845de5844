/*
 * Keeps links inside the WebView: each navigation is loaded in place and reported as handled.
 */
package com.ixvorix.utill;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class InternalBrowser extends WebViewClient {

    /**
     * Returning true tells the WebView that this client has taken care of the URL.
     */
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return true;
    }
}
