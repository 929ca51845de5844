/*
 * Shows the order's number, amount, and pickup and delivery times from the intent. It takes two
 * star ratings, a reason from a fixed list and a free comment. Submit is allowed only when both
 * ratings are at least one. The values are then posted through Volley with Basic authorization,
 * read from the views when Volley builds the request body. A "true" success opens MainActivity
 * cleared to top, and asks for an app rating when none has been recorded.
 */
package com.ixvorix.mylaundry;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.ixvorix.utill.AppPrefrence;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Order feedback, opened from the feedback notification with the order's extras (so, amount,
 * pickup_date, pickup_time, delivery_date, delivery_time). Both ratings are required; on success
 * the user is thanked and taken home.
 */
public class Feedback extends Activity {

    /**
     * The spinner shows these labels in this order, and the selected label's own text is sent as
     * the reason.
     */
    private static final String[] reasons = {"No complaints", "Late pickup", "Late delivery",
            "Clothes not clean", "Clothes damaged or missing", "Other"};
    private RatingBar ratingBar_pickup, ratingBar_processing;
    private Spinner spinner_feedback;
    private EditText input_comment;
    private ProgressBar feedback_pb;
    /**
     * Kept in a field because getParams runs later, after onCreate has returned.
     */
    private String so;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback);
        Bundle extras = getIntent().getExtras();
        so = extras.getString("so");
        ((TextView) findViewById(R.id.actionbar_custom_title)).setText("FEEDBACK");
        findViewById(R.id.back_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ((TextView) findViewById(R.id.so)).setText("Order " + so);
        ((TextView) findViewById(R.id.amount)).setText(getString(R.string.Rs) + " " + extras.getString("amount"));
        ((TextView) findViewById(R.id.pickup_date_time)).setText("Pickup: " + extras.getString("pickup_date") + ", " + extras.getString("pickup_time"));
        ((TextView) findViewById(R.id.delivery_date_time)).setText("Delivery: " + extras.getString("delivery_date") + ", " + extras.getString("delivery_time"));
        ratingBar_pickup = (RatingBar) findViewById(R.id.ratingBar_pickup);
        ratingBar_processing = (RatingBar) findViewById(R.id.ratingBar_processing);
        spinner_feedback = (Spinner) findViewById(R.id.spinner_feedback);
        spinner_feedback.setAdapter(new ArrayAdapter<String>(this, R.layout.reason_item, reasons));
        input_comment = (EditText) findViewById(R.id.input_comment);
        feedback_pb = (ProgressBar) findViewById(R.id.feedback_pb);
        feedback_pb.setVisibility(View.GONE);
        findViewById(R.id.submit_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An untouched bar reads 0 and fails this check; a rating of 0.5, if the bar
                // allows half steps, is refused too.
                if (ratingBar_pickup.getRating() < 1 || ratingBar_processing.getRating() < 1) {
                    Toast.makeText(Feedback.this, "Please rate both pickup and processing", Toast.LENGTH_LONG).show();
                } else {
                    submitFeedback();
                }
            }
        });
    }

    private void submitFeedback() {
        feedback_pb.setVisibility(View.VISIBLE);
        // A new request queue is created for each submission.
        RequestQueue queue = Volley.newRequestQueue(this);
        StringRequest myReq = new StringRequest(Request.Method.POST,
                "https://crm.company.example/web_services/android_app/submitFeedback.php",
                response -> {
                    // Hidden first, so the progress bar goes away whether or not parsing succeeds.
                    feedback_pb.setVisibility(View.GONE);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        Toast.makeText(Feedback.this, jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
                        // success is compared as the string "true"; any other value shows msg and
                        // leaves the form open for another try.
                        if (jsonObject.getString("success").equals("true")) {
                            Intent intent = new Intent(Feedback.this, MainActivity.class);
                            intent.putExtra("SESSION_ID", "0");
                            // Home asks a customer who has not yet answered it to rate the app.
                            if (!getSharedPreferences("rate_app", MODE_PRIVATE).getBoolean("isRated", false)) {
                                intent.putExtra("isFeedbackDialogVisible", true);
                            }
                            // CLEAR_TOP finishes the activities above an existing MainActivity
                            // instead of stacking a new one over them.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(Feedback.this, "Please check your internet connection", Toast.LENGTH_LONG).show();
                    }
                }, error -> {
            // Network or HTTP errors hide the progress bar and show the connection message; the
            // form keeps its input.
            feedback_pb.setVisibility(View.GONE);
            Toast.makeText(Feedback.this, "Please check your internet connection", Toast.LENGTH_LONG).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("primary_number", AppPrefrence.getMobile(Feedback.this));
                params.put("so", so);
                // Ratings are rounded to whole numbers, so 3.5 is sent as "4" and 2.0 as "2".
                params.put("pickup_rating", Math.round(ratingBar_pickup.getRating()) + "");
                params.put("processing_rating", Math.round(ratingBar_processing.getRating()) + "");
                params.put("reason", spinner_feedback.getSelectedItem().toString());
                // An empty comment is sent as "".
                params.put("comment", input_comment.getText().toString());
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                String creds = "API_USER:API_PASSWORD";
                // The credentials are base64-encoded without line breaks, since a wrapped value
                // would split the header.
                headers.put("Authorization", "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP));
                return headers;
            }
        };
        // Caching is off, so each submission reaches the server.
        myReq.setShouldCache(false);
        queue.add(myReq);
    }
}
