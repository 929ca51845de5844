/*
 * Sends the stored mobile number in a Volley POST. When the JSON answer's "success" is "true", it
 * shows that answer's "title" and "message" in an OK dialog. The constructor's context is kept and
 * later used both for the queue and for the dialog, which is built in the main-thread callback.
 */
package com.ixvorix.utill;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server whether there is a message for this user and shows it in a dialog when there is.
 * Any other answer, or no answer, shows nothing.
 */
public class ShowInfoDialog {
    private final Context mContext;

    public ShowInfoDialog(Context context) {
        mContext = context;
    }

    public void check_for_info_dialog() {
        RequestQueue queue = Volley.newRequestQueue(mContext);
        String url = "https://crm.service.example/web_services/android_app/api/check_info_dialog.php";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {
            try {
                JSONObject jsonObject = new JSONObject(response);
                // A missing "success", "title" or "message" throws JSONException, so no dialog
                // appears.
                if (jsonObject.getString("success").equals("true")) {
                    show_dialog(jsonObject.getString("title"), jsonObject.getString("message"));
                }
            } catch (JSONException e) {
                // Parse errors are only printed, and network errors reach an empty listener, so
                // any failure stays silent.
                e.printStackTrace();
            }
        }, error -> {
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Read when Volley builds the body, not when check_for_info_dialog is called, so
                // the number stored at send time is the one used.
                params.put("primary_number", AppPrefrence.getMobile(mContext));
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                // The same fixed Basic credential as the other service calls, with NO_WRAP keeping
                // the header on one line.
                String headerString = Base64.encodeToString("API_USER:API_SECRET".getBytes(), Base64.NO_WRAP);
                headers.put("Authorization", "Basic " + headerString);
                return headers;
            }
        };
        stringRequest.setShouldCache(false);
        queue.add(stringRequest);
    }

    private void show_dialog(String title, String message) {
        // The OK button has a null listener, so tapping it only dismisses the dialog.
        new AlertDialog.Builder(mContext)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create().show();
    }
}
