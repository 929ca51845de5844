/*
 * Shows the FAQ web page in a WebView with JavaScript enabled, under a fixed title, with a back
 * icon that closes the screen.
 */
package com.ixvorix.mylaundry;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

public class FAQActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.faq_activity);

        TextView title = this.findViewById(R.id.actionbar_custom_title);
        title.setText("Frequently Asked Questions");


        ImageView backIcon = this.findViewById(R.id.back_icon);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FAQActivity.this.onBackPressed();
            }
        });

        WebView wb = (WebView) findViewById(R.id.web_view);
        wb.getSettings().setJavaScriptEnabled(true);
        wb.loadUrl("https://cleaning-service.example/faqs_app.html");
        // Setting a WebViewClient keeps links inside this WebView instead of opening a browser.
        // The empty onReceivedError means load failures show no message to the user.
        wb.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }
        });

    }

}
