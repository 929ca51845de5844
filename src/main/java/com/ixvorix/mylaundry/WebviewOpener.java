/*
 * Turns a link id from the launching intent into a page. onCreate sets up the WebView, then
 * get_link POSTs the id with Volley and loads the "link" from the JSON answer. The progress bar
 * shows from the request until an answer or error arrives. A "success" other than "true" toasts
 * the server's "msg" and closes the screen. A network error or unparsable JSON toasts a connection
 * message and also closes it.
 */
package com.ixvorix.mylaundry;

import android.app.Activity;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.ixvorix.utill.InternalBrowser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens the page behind a link id ("uri_data" extra, sent by the server with home cards and
 * notifications). The server names the page for the id; it is shown in a WebView that keeps
 * followed links inside it. An unknown id shows the server's message and closes the screen.
 */
public class WebviewOpener extends Activity {

    private WebView webView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_opener_activity);
        progressBar = (ProgressBar) findViewById(R.id.vo_pb);
        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new InternalBrowser());

        ImageView backIcon = (ImageView) findViewById(R.id.back_icon);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes at once, while the system back key first walks the WebView's history.
                finish();
            }
        });

        // Runs last because its callbacks use the WebView and progress bar set up above.
        get_link(getIntent().getStringExtra("uri_data"));
    }

    private void get_link(final String uri_data) {
        progressBar.setVisibility(View.VISIBLE);
        RequestQueue queue = Volley.newRequestQueue(this);
        String url = "https://crm.service.example/web_services/android_app/api/get_uri_link.php";
        // Volley runs both listeners on the main thread, so they can change views and call finish
        // directly.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {
            progressBar.setVisibility(View.GONE);
            try {
                JSONObject jsonObject = new JSONObject(response);
                // getString throws JSONException when "success" is missing, so that falls to the
                // catch and closes the screen. "false" shows the server's own message instead.
                if (jsonObject.getString("success").equals("true")) {
                    webView.loadUrl(jsonObject.getString("link"));
                } else {
                    Toast.makeText(WebviewOpener.this, jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
                    finish();
                }
            } catch (JSONException e) {
                Toast.makeText(WebviewOpener.this, "Please check your internet connection", Toast.LENGTH_LONG).show();
                finish();
            }
        }, error -> {
            progressBar.setVisibility(View.GONE);
            Toast.makeText(WebviewOpener.this, "Please check your internet connection", Toast.LENGTH_LONG).show();
            finish();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The id is the only form field; Volley sends it url-encoded in the POST body.
                params.put("uri_data", uri_data);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                // Basic authorization from the fixed user:password string, encoded with NO_WRAP so
                // that no newline enters the header.
                String headerString = Base64.encodeToString("API_USER:API_SECRET".getBytes(), Base64.NO_WRAP);
                headers.put("Authorization", "Basic " + headerString);
                return headers;
            }
        };
        // With caching off, each open asks the server again.
        stringRequest.setShouldCache(false);
        queue.add(stringRequest);
    }

    @Override
    public void onBackPressed() {
        // Back walks the pages opened inside the WebView before leaving the screen.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
