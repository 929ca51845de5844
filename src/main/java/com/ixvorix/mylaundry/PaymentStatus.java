/*
 * Shows the result of a Paytm transaction passed in the intent extras, with the order number and
 * amount, and logs it as a Flurry event. A "TXN_SUCCESS" status shows success and hides the retry
 * button; any other status shows failure and keeps it. The back bar and the main button both open
 * Invoice for the same order. Try again posts the order id to get a Paytm id and requests a
 * checksum for the same total. checksumresult then starts PaytmTransaction with values saved from
 * that response. onStart and onStop open and close the Flurry session.
 */
package com.ixvorix.mylaundry;

import android.net.Uri;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryPerformance;
import com.google.android.material.snackbar.Snackbar;
import com.ixvorix.utill.AppPrefrence;
import com.ixvorix.utill.Callback;
import com.ixvorix.utill.PostRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentStatus extends Activity {
    private TextView title, status_caption, status_tv, so_tv, amount_tv;
    /**
     * Kept as a field so the retry handler can read contact values from the intent later.
     */
    private Bundle extras;
    private String status, order_id;
    private String contactid, sostatus, salesorder_no, total;
    private LinearLayout back;
    private ImageView sign;
    private ProgressBar ps_pb;
    private View rootView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.paymentstatus);
        Typeface font = Typeface.createFromAsset(getAssets(), "font/helvetica-normal.ttf");
        extras = getIntent().getExtras();
        // The intent must carry extras and a "status" string, since the equals call below
        // dereferences it.
        status = extras.getString("status");
        sostatus = extras.getString("sostatus");
        salesorder_no = extras.getString("salesorder");
        total = extras.getString("total");
        order_id = extras.getString("order_id");

        rootView = findViewById(R.id.rootView);

        back = (LinearLayout) findViewById(R.id.action_bar_custom_slide);
        title = (TextView) findViewById(R.id.actionbar_custom_title);
        ps_pb = (ProgressBar) findViewById(R.id.ps_pb);
        ps_pb.setVisibility(View.GONE);
        title.setText("Payment");
        title.setTypeface(font);
        status_caption = (TextView) findViewById(R.id.textView4);
        status_caption.setTypeface(font);
        status_tv = (TextView) findViewById(R.id.textView5);
        status_tv.setTypeface(font);
        sign = (ImageView) findViewById(R.id.imageView2);
        so_tv = (TextView) findViewById(R.id.textView6);
        so_tv.setTypeface(font);
        amount_tv = (TextView) findViewById(R.id.textView7);
        amount_tv.setTypeface(font);
        Button button = (Button) findViewById(R.id.button);
        Button try_again = (Button) findViewById(R.id.tryAgain);
        button.setTypeface(font);

        so_tv.setText("Order ID: " + salesorder_no);
        amount_tv.setText("Amount: " + total);
        if (status.equals("TXN_SUCCESS")) {
            button.setText("Back to My Order");
            status_tv.setText("Payment Success");
            status_caption.setText("Congratulations, Your payment with \n FreshFold is successful.");
            sign.setImageResource(R.drawable.confirm);
            // In the success layout the main button gets weight 2, and try again gets weight 0 and
            // is set to GONE, so only the main button fills the row.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams
                    (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.weight =2;
            button.setLayoutParams(lp);
            lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.weight =0;
            try_again.setLayoutParams(lp);
            try_again.setVisibility(View.GONE);
        } else {
            status_tv.setText("Payment Failed");
            // A failure is marked with red status text and the error icon; the retry button keeps
            // its layout.
            status_tv.setTextColor(Color.parseColor("#ff0000"));
            status_caption.setText("Sorry, There was some problem in\nprocessing your payment. Please try again.");
            sign.setImageResource(R.drawable.error);
        }
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startMyOrderActivity();
            }
        });
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startMyOrderActivity();
            }
        });
        try_again.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                contactid = extras.getString("contact_id");
                // Fetches a Paytm id for order_id before building the checksum request.
                getPaytmOrderId();
            }
        });
        // Logs the mobile number and the raw status under one event name, so successes and
        // failures are told apart by the status parameter.
        Map<String, String> flurryParams = new HashMap<>();
        flurryParams.put("mobile", AppPrefrence.getMobile(PaymentStatus.this));
        flurryParams.put("status", status);
        FlurryAgent.logEvent("Payment Status", flurryParams);
    }

    /**
     * Opens Invoice for this order with "from" set to "payment" and session id "10"; both the back
     * bar and the main button use it.
     */
    private void startMyOrderActivity() {
        Intent intent_home = new Intent(this, Invoice.class);
        intent_home.putExtra("orderid", order_id);
        intent_home.putExtra("orderstatus", sostatus);
        intent_home.putExtra("from", "payment");
        intent_home.putExtra("SESSION_ID", "10");
        startActivity(intent_home);
    }

    /*getPaytmOrderId*/
    private void getPaytmOrderId() {
        ps_pb.setVisibility(View.VISIBLE);
        RequestQueue requestQueue = Volley.newRequestQueue(PaymentStatus.this);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://crm.freshfold.example/paytm/getPaytmId.php",
                response -> {
                    try {
                        JSONObject jsonOBJECT = new JSONObject(response);
                        // On "true", the Paytm id and contact id are stored in fields before
                        // posting, because checksumresult runs later and reads them; "false" shows
                        // an indefinite snackbar instead.
                        if (jsonOBJECT.getString("success").equals("true")) {
                            // TXN_AMOUNT reuses total from the intent, so a retry charges the
                            // amount shown on this screen.
                            String url = "https://payments.freshfold.example/paytm_payment/generateChecksum.php?MID=YOUR_PAYTM_MERCHANT_ID&ORDER_ID=" + jsonOBJECT.getString("paytm_id") + "&CUST_ID=" + extras.getString("contactid") + "&INDUSTRY_TYPE_ID=Retail&CHANNEL_ID=WAP&TXN_AMOUNT=" + total + "&WEBSITE=YOUR_PAYTM_WEBSITE&EMAIL=" + Uri.encode(AppPrefrence.getEmail(PaymentStatus.this)) + "&MOBILE_NO=" + AppPrefrence.getMobile(PaymentStatus.this);
                            transaction_paytmid = jsonOBJECT.getString("paytm_id");
                            transaction_contactid = extras.getString("contactid");
                            new PostRequest(checksumresult, url, "POST", "").execute();
                        } else if (jsonOBJECT.getString("success").equals("false")) {
                            Snackbar.make(rootView, "Sorry, Unable to process. Please check your internet connection", Snackbar.LENGTH_INDEFINITE).setActionTextColor(Color.WHITE).show();
                        }
                    } catch (JSONException e) {
                        // A malformed response shows a connection snackbar; the progress bar is
                        // hidden right after.
                        Snackbar.make(rootView, "Please check your internet connection", Snackbar.LENGTH_INDEFINITE).setActionTextColor(Color.WHITE).show();
                        e.printStackTrace();
                    }
                    ps_pb.setVisibility(View.GONE);
                },
                error -> {
                    ps_pb.setVisibility(View.GONE);
                    // A network error hides the progress bar and shows a long toast; nothing is
                    // retried automatically.
                    Toast.makeText(PaymentStatus.this, "Please check your internet connection", Toast.LENGTH_LONG).show();
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Only the order id is posted.
                params.put("orderid", order_id);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                String creds = String.format("%s:%s", "API_USERNAME", "API_PASSWORD");
                String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                headers.put("Authorization", auth);
                return headers;
            }
        };
        // Caching is off so each retry gets a fresh response.
        stringRequest.setShouldCache(false);
        requestQueue.add(stringRequest);
    }

    /*paytm Transaction*/
    Callback checksumresult = new Callback() {
        @Override
        public void result(String result) {

            // A null result ends the retry with nothing shown.
            if (result != null) {
                try {
                    // the checksum is the last "=>"-separated part of the response
                    String[] parts = result.split("=>");
                    // The last "=>" piece is the checksum, so "x=>CHK" gives "CHK".
                    String checksum = parts[parts.length - 1];
                    // Passes the Paytm id and contact id saved by getPaytmOrderId, plus the
                    // status, order and total from the launching intent.
                    new PaytmTransaction(transaction_paytmid, total, transaction_contactid, sostatus, order_id, salesorder_no, PaymentStatus.this, checksum).startPayment();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * Set by getPaytmOrderId and read only by checksumresult; both are null until a retry response
     * arrives.
     */
    String transaction_paytmid, transaction_contactid;

    @Override
    protected void onStart() {
        super.onStart();

        // Starts a Flurry session each time the activity becomes visible, with crash capture,
        // background sessions and all performance metrics; log output is disabled even though the
        // level is set to verbose.
        FlurryAgent.Builder builder = new FlurryAgent.Builder().withLogEnabled(false).withDataSaleOptOut(false)
                .withCaptureUncaughtExceptions(true)
                .withIncludeBackgroundSessionsInMetrics(true)
                .withLogLevel(Log.VERBOSE)
                .withPerformanceMetrics(FlurryPerformance.ALL);
        builder.build(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Ends the session opened in onStart, so each start and stop pair forms one session.
        FlurryAgent.onEndSession(this);
    }

}
