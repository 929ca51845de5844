/*
 * Shows the amount due for an order, looks up the user's wallet credit and decides how much the
 * Paytm checkbox will charge. onCreate reads the order data from the launching intent and starts
 * getcashwalletdetails. Its response sets mycash and calls dopayment, which compares the credit
 * with the payable amount and binds the Paytm checkbox to getRechargeId with either the full or
 * the remaining amount. getRechargeId fetches a recharge id and contact id, generatechecksum
 * stores them in fields and posts for a checksum, and checksumresult hands those fields and the
 * order data to PaytmTransaction.
 */
package com.ixvorix.mylaundry;

import android.net.Uri;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.snackbar.Snackbar;
import com.ixvorix.utill.AppPrefrence;
import com.ixvorix.utill.Callback;
import com.ixvorix.utill.PostRequest;
import com.rey.material.widget.CheckBox;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlinePaymentActivity extends AppCompatActivity{
    LinearLayout backIcon;
    private TextView current_cashwallet, paymentwithwalletandpaytmtext,rechargewallet, cus_title, total_payable_amount;
    private RelativeLayout paywithwalletcontainer,paywithpaytmcontainer;
    private CheckBox checkBox_paywithwallet,checkBox_paywithpaytm;
    /**
     * mycash holds the wallet credit as text from the server; paytm_id and total_payable are set
     * by generatechecksum and read later by checksumresult, so they carry state across the
     * asynchronous checksum request.
     */
    private String mycash,salesorder_no,Orderid,orderstatus,paytm_id,total_payable, contactid,amountpayable;
    private ProgressBar ap_pb;
    private LinearLayout paymentcontainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paymentonline);
        ap_pb = (ProgressBar) findViewById(R.id.ap_pb);
        ap_pb.setVisibility(View.GONE);
        final Typeface bold = Typeface.createFromAsset(getAssets(), "font/Helvetica-Bold.otf");
        final Typeface regular = Typeface.createFromAsset(getAssets(), "font/HelveticaNeue-Regular.ttf");
        // Each extra is null if the launching intent did not supply it; amountpayable is only
        // shown here and is parsed back from the TextView later by dopayment.
        amountpayable=getIntent().getStringExtra("amountpayable");
        contactid=getIntent().getStringExtra("contactid");
        salesorder_no=getIntent().getStringExtra("salesorder_no");
        Orderid=getIntent().getStringExtra("Orderid");
        orderstatus=getIntent().getStringExtra("orderstatus");
        paymentcontainer = (LinearLayout)findViewById(R.id.paymentcontainer);
        total_payable_amount = (TextView)findViewById(R.id.total_payable_amount);
        total_payable_amount.setTypeface(regular);
        // This text is what dopayment parses, so amountpayable must be a plain integer string such
        // as "250"; otherwise Integer.valueOf throws there.
        total_payable_amount.setText(amountpayable);
        cus_title = (TextView) findViewById(R.id.actionbar_custom_title);
        cus_title.setText("PAYMENT");
        backIcon = (LinearLayout) findViewById(R.id.action_bar_custom_slide);
        backIcon.setVisibility(View.GONE);
        current_cashwallet = (TextView)findViewById(R.id.current_cashwallet);
        current_cashwallet.setTypeface(bold);
        paymentwithwalletandpaytmtext= (TextView)findViewById(R.id.paymentwithwalletandpaytmtext);
        rechargewallet= (TextView)findViewById(R.id.rechargewallet);
        paywithwalletcontainer=(RelativeLayout)findViewById(R.id.paywithwalletcontainer);
        checkBox_paywithwallet=(CheckBox)findViewById(R.id.checkBox_paywithwallet);
        paywithpaytmcontainer=(RelativeLayout)findViewById(R.id.paywithpaytmcontainer);
        checkBox_paywithpaytm=(CheckBox)findViewById(R.id.checkBox_paywithpaytm);
        // Tapping the wallet checkbox does not pay anything; it only routes to login or to the
        // main screen through walletscreen.
        checkBox_paywithwallet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                walletscreen();
            }
        });
        // The recharge link ticks the wallet checkbox first so it shows as selected, then goes to
        // the same place as the checkbox.
        rechargewallet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkBox_paywithwallet.setChecked(true);
                walletscreen();
            }
        });
        // Starts the only request chain; the Paytm checkbox has no click listener until this
        // response has run dopayment.
        getcashwalletdetails();
    }
    /**
     * An empty stored name is taken to mean no login, so the user goes to the login screen with
     * "MYCASH WALLET" as the origin; otherwise MainActivity opens with session id "4".
     */
    private void walletscreen(){
        if(AppPrefrence.getName(OnlinePaymentActivity.this).equals("")) {
            get_personal_info("MYCASH WALLET");
        }else{
            Intent intent=new Intent(OnlinePaymentActivity.this,MainActivity.class);
            intent.putExtra("SESSION_ID","4");
            intent.putExtra("id",4);
            intent.putExtra("Context","Login");
            startActivity(intent);
        }
    }
    private void get_personal_info(String s) {
        Intent acc=new Intent(OnlinePaymentActivity.this,LoginAcitivity.class);
        // FLAG_ACTIVITY_SINGLE_TOP reuses the login screen if it is already on top of the stack
        // instead of pushing a second copy.
        acc.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        acc.putExtra("from",s);
        startActivity(acc);
    }

    /**
     * Posts the stored mobile number to the credits endpoint; each call builds a new RequestQueue.
     */
    private void getcashwalletdetails()  {
        ap_pb.setVisibility(View.VISIBLE);
        RequestQueue requestQueue = Volley.newRequestQueue(OnlinePaymentActivity.this);
        StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.POST, "https://crm.freshfold.example/web_services/coupon_code/getCredits.php",
                response -> {

                    try {
                        JSONObject jsonOBJECT = new JSONObject(response);
                        // A success of "true" shows and stores the credits value, "false" treats
                        // the credit as 0, and any other value leaves mycash unset and attaches no
                        // Paytm listener.
                        if(jsonOBJECT.getString("success").equals("true")) {
                            current_cashwallet.setText("You have current cash balance " + getResources().getString(R.string.Rs) + " " + jsonOBJECT.getString("credits"));
                            mycash=jsonOBJECT.getString("credits");
                            dopayment();
                        }else if(jsonOBJECT.getString("success").equals("false")) {
                            // No wallet yet: Paytm pays the whole amount.
                            current_cashwallet.setText("0");
                            mycash="0";
                            dopayment();
                        }

                    } catch (JSONException | NumberFormatException e) {
                        Snackbar.make(paymentcontainer, "Please check your internet connection", Snackbar.LENGTH_INDEFINITE).setActionTextColor(Color.WHITE).show();
                        e.printStackTrace();
                    }
                    ap_pb.setVisibility(View.GONE);
                },
                error -> {
                    // On a network error the balance text is cleared and dopayment never runs, so
                    // payment cannot start.
                    current_cashwallet.setText("");
                    ap_pb.setVisibility(View.GONE);
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("primary_number", AppPrefrence.getMobile(OnlinePaymentActivity.this));
                return params;
            }
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // Builds an HTTP Basic header from "user:password" encoded with Base64.NO_WRAP,
                // because a header value must stay on one line.
                String creds = String.format("%s:%s","API_USERNAME","API_PASSWORD");
                String auth = "Basic "+ Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                headers.put("Authorization", auth);
                return headers;
            }
        };
        // Caching is off so each visit reads the current balance rather than a stored response.
        stringRequest.setShouldCache(false);
        requestQueue.add(stringRequest);
    }

    /**
     * Paytm is charged the full amount when the credit is 0 or not below the payable amount, and
     * only the difference when 0 < credit < payable. Example: payable 250 with credit 100 sends
     * 150 to getRechargeId; credit 300 sends 250.
     */
    private void dopayment() {
        // Both values go through Integer.valueOf, so a decimal such as "99.50" throws
        // NumberFormatException, which the caller's response handler catches.
        final int payableamount= Integer.valueOf(total_payable_amount.getText().toString());
        final int cashValue = Integer.valueOf(mycash);

        if (cashValue == 0) {
            // When there is no split, the wallet option stays visible and the split message is
            // hidden.
            paywithwalletcontainer.setVisibility(View.VISIBLE);
            paymentwithwalletandpaytmtext.setVisibility(View.GONE);
            checkBox_paywithpaytm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getRechargeId(payableamount);

                }
            });
        } else if (cashValue>0 && cashValue < payableamount) {
            // In the split case the wallet option is hidden and the message states both the wallet
            // part and the Paytm part.
            paywithwalletcontainer.setVisibility(View.GONE);
            final int remainingamount = payableamount - cashValue;
            paymentwithwalletandpaytmtext.setVisibility(View.VISIBLE);
            paymentwithwalletandpaytmtext.setText("this amount "+cashValue+" will be deducted by wallet and rest of money will be" +
                    "deducted by paytm Rs "+remainingamount);
            checkBox_paywithpaytm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getRechargeId(remainingamount);

                }
            });
        }else{
            paywithwalletcontainer.setVisibility(View.VISIBLE);
            paymentwithwalletandpaytmtext.setVisibility(View.GONE);
            checkBox_paywithpaytm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getRechargeId(payableamount);

                }
            });
        }
    }
    /**
     * Requests a recharge id for the given amount. On success it replaces contactid with the value
     * the server returns before chaining into generatechecksum; any other success value stops the
     * flow without a message.
     */
    private void getRechargeId(final int amount) {
        ap_pb.setVisibility(View.VISIBLE);
        RequestQueue requestQueue = Volley.newRequestQueue(OnlinePaymentActivity.this);
        StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.POST, "https://crm.freshfold.example/paytm/get_recharge_id.php",
                response -> {
                    try {

                        JSONObject jsonOBJECT = new JSONObject(response);
                        if(jsonOBJECT.getString("success").equals("true")) {
                            String id=jsonOBJECT.getString("id");
                            contactid=jsonOBJECT.getString("contactid");
                            generatechecksum(id,amount);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    ap_pb.setVisibility(View.GONE);
                },
                error -> {
                    current_cashwallet.setText("");
                    ap_pb.setVisibility(View.GONE);
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("mobile", AppPrefrence.getMobile(OnlinePaymentActivity.this));
                params.put("amount", String.valueOf(amount));
                return params;
            }
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                String creds = String.format("%s:%s","API_USERNAME","API_PASSWORD");
                String auth = "Basic "+ Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                headers.put("Authorization", auth);
                return headers;
            }
        };
        stringRequest.setShouldCache(false);
        requestQueue.add(stringRequest);
    }

    /**
     * Saves the id and amount in fields for checksumresult, then builds the query string for the
     * checksum endpoint; only the email is URI-encoded, and the other values are inserted as they
     * are.
     */
    private void generatechecksum(String id,int amount) {
        paytm_id =id;
        total_payable= String.valueOf(amount);
        String url= "https://crm.freshfold.example/web_services/paytm_payment/generateChecksum.php?MID=YOUR_PAYTM_MERCHANT_ID&ORDER_ID="+id+"&CUST_ID="+contactid+"&INDUSTRY_TYPE_ID=Retail&CHANNEL_ID=WAP&TXN_AMOUNT="+String.valueOf(amount)+"&WEBSITE=YOUR_PAYTM_WEBSITE&EMAIL="+Uri.encode(AppPrefrence.getEmail(OnlinePaymentActivity.this))+"&MOBILE_NO="+AppPrefrence.getMobile(OnlinePaymentActivity.this);
        // PostRequest delivers the response body to checksumresult.
        new PostRequest(checksumresult,url, "POST","").execute();
    }

    /*paytm Transaction*/
    Callback checksumresult = new Callback() {
        @Override
        public void result(String result) {

            // A null result ends the flow with nothing shown.
            if(result!=null) {
                try {
                    // the checksum is the last "=>"-separated part of the response
                    String[] parts = result.split("=>");
                    // The last piece is taken, so "a=>b=>XYZ" yields "XYZ", and a response without
                    // "=>" is used whole.
                    String checksum = parts[parts.length - 1];

                    // Uses paytm_id and total_payable saved by generatechecksum, together with the
                    // order extras read in onCreate.
                    new PaytmTransaction(paytm_id, total_payable, contactid,orderstatus,Orderid,salesorder_no, OnlinePaymentActivity.this, checksum).startPayment();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    };
}
