package com.ixvorix.utill;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one request off the main thread and hands the response body to the Callback on the main
 * thread. The Callback gets null when the request fails. Every caller sends its values in the URL,
 * so the body argument is not sent.
 */
public class PostRequest extends AsyncTask<String, Void, String> {

    private final Callback callback;
    private final String url;
    private final String method;

    public PostRequest(Callback callback, String url, String method, String body) {
        this.callback = callback;
        this.url = url;
        this.method = method;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                response.write(buffer, 0, n);
            }
            in.close();
            connection.disconnect();
            return response.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        callback.result(result);
    }
}
