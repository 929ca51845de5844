/*
 * Pays for an order in a chain of asynchronous steps, each started from the previous step's
 * callback: getPaytmId.php yields the gateway order id, generate_checksum fetches a checksum for
 * it, startPayment hands both to the production Paytm service, verify reports a successful answer
 * to the server, and show_status opens PaymentStatus. The paytm_id and checksumHash fields carry
 * state between these steps and are overwritten along the way. startPayment can also be called
 * directly when the constructor already received both values. A failure before the gateway opens
 * only shows a toast and stops the chain.
 */
package com.ixvorix.mylaundry;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.paytm.pgsdk.PaytmOrder;
import com.paytm.pgsdk.PaytmPGService;
import com.paytm.pgsdk.PaytmPaymentTransactionCallback;
import com.ixvorix.utill.AppPrefrence;
import com.ixvorix.utill.Callback;
import com.ixvorix.utill.PostRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pays for one order through Paytm. get_paytm_id_n_start_payment first fetches a Paytm order id
 * and its checksum; startPayment runs the gateway, has the server verify a successful answer
 * against the order's salesorder_no, and then opens PaymentStatus (failed or cancelled payments
 * too).
 */
public class PaytmTransaction {

    /**
     * Gateway order id; replaced by the getPaytmId.php reply before a checksum is fetched.
     */
    private String paytm_id;
    private final String total;
    private final String contactid;
    private final String orderstatus;
    private final String order_id;
    private final String salesorder_no;
    /**
     * Used for toasts, preference reads, request queues and starting PaymentStatus.
     */
    private final Context context;
    /**
     * Set by generate_checksum and sent to the gateway as CHECKSUMHASH.
     */
    private String checksumHash;

    public PaytmTransaction(String paytm_id, String total, String contactid, String orderstatus, String order_id,
                            String salesorder_no, Context context, String checksumHash) {
        this.paytm_id = paytm_id;
        this.total = total;
        this.contactid = contactid;
        this.orderstatus = orderstatus;
        this.order_id = order_id;
        this.salesorder_no = salesorder_no;
        this.context = context;
        this.checksumHash = checksumHash;
    }

    /** Gets a Paytm order id for the order (getPaytmId.php), then its checksum, then pays. */
    public void get_paytm_id_n_start_payment() {
        RequestQueue requestQueue = Volley.newRequestQueue(context);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://crm.freshfold.example/paytm/getPaytmId.php",
                response -> {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.getString("success").equals("true")) {
                            // Replaces any id passed to the constructor; the checksum and the
                            // payment both use this value.
                            paytm_id = jsonObject.getString("paytm_id");
                            // The checksum request needs the order id, so it can only start after
                            // this reply.
                            generate_checksum();
                        } else {
                            // The chain stops here: no checksum is requested and the gateway never
                            // opens.
                            Toast.makeText(context, "Sorry, Unable to process. Please check your internet connection", Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(context, "Please check your internet connection", Toast.LENGTH_LONG).show();
                    }
                },
                error -> Toast.makeText(context, "Please check your internet connection", Toast.LENGTH_LONG).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The server is asked for the Paytm id of this app order id.
                params.put("orderid", order_id);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                String creds = String.format("%s:%s", "API_USERNAME", "API_PASSWORD");
                headers.put("Authorization", "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP));
                return headers;
            }
        };
        stringRequest.setShouldCache(false);
        requestQueue.add(stringRequest);
    }

    private void generate_checksum() {
        String url = "https://crm.freshfold.example/web_services/paytm_payment/generateChecksum.php?MID=YOUR_PAYTM_MERCHANT_ID&ORDER_ID=" + paytm_id
                + "&CUST_ID=" + contactid + "&INDUSTRY_TYPE_ID=Retail&CHANNEL_ID=WAP&TXN_AMOUNT=" + total
                + "&WEBSITE=YOUR_PAYTM_WEBSITE&EMAIL=" + Uri.encode(AppPrefrence.getEmail(context)) + "&MOBILE_NO=" + AppPrefrence.getMobile(context);
        new PostRequest(new Callback() {
            @Override
            public void result(String result) {
                // A null result is treated as a failed request and ends the chain before the
                // gateway opens.
                if (result == null) {
                    Toast.makeText(context, "Please check your internet connection", Toast.LENGTH_LONG).show();
                    return;
                }
                // the checksum is the last "=>"-separated part of the response
                String[] parts = result.split("=>");
                // Example: "CHECKSUMHASH=>abc123" splits into ["CHECKSUMHASH", "abc123"] and keeps
                // "abc123"; a reply without "=>" is kept whole.
                checksumHash = parts[parts.length - 1];
                startPayment();
            }
        }, url, "POST", "").execute();
    }

    public void startPayment() {
        // The production service handles real payments, unlike the staging one.
        PaytmPGService service = PaytmPGService.getProductionService();
        HashMap<String, String> paramMap = new HashMap<>();
        // The gateway checks CHECKSUMHASH against these parameters, so ORDER_ID, CUST_ID,
        // TXN_AMOUNT, EMAIL and MOBILE_NO carry the same values that generate_checksum sent.
        paramMap.put("MID", "YOUR_MERCHANT_ID");
        paramMap.put("ORDER_ID", paytm_id);
        paramMap.put("CUST_ID", contactid);
        paramMap.put("INDUSTRY_TYPE_ID", "Retail");
        paramMap.put("CHANNEL_ID", "WAP");
        paramMap.put("TXN_AMOUNT", total);
        paramMap.put("WEBSITE", "YOUR_WEBSITE_NAME");
        // The callback URL carries the same ORDER_ID the payment uses.
        paramMap.put("CALLBACK_URL", "https://securegw.paytm.in/theia/paytmCallback?ORDER_ID=" + paytm_id);
        paramMap.put("EMAIL", AppPrefrence.getEmail(context));
        paramMap.put("MOBILE_NO", AppPrefrence.getMobile(context));
        paramMap.put("CHECKSUMHASH", checksumHash);
        // initialize must run before startPaymentTransaction; null passes no client certificate.
        service.initialize(new PaytmOrder(paramMap), null);
        service.startPaymentTransaction(context, false, false, new PaytmPaymentTransactionCallback() {
            @Override
            public void someUIErrorOccurred(String inErrorMessage) {
                Log.i("fail", "UiError " + inErrorMessage);
                Toast.makeText(context, "Some error occured", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onTransactionResponse(Bundle inResponse) {
                // RESPCODE "01" means paid: the server verifies it before the status is shown.
                if ("01".equals(inResponse.getString("RESPCODE"))) {
                    // Only this branch contacts the server; the status screen opens from verify's
                    // callback.
                    verify(inResponse);
                } else {
                    // Any other response code is shown as failed without asking the server.
                    show_status("TXN_FAILURE");
                }
            }

            @Override
            public void networkNotAvailable() {
                Toast.makeText(context, "Please check your internet connection", Toast.LENGTH_LONG).show();
            }

            @Override
            public void clientAuthenticationFailed(String inErrorMessage) {
                Log.i("fail", "Client Authentication failed. " + inErrorMessage);
                Toast.makeText(context, "Authentication failure", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onErrorLoadingWebPage(int iniErrorCode, String inErrorMessage, String inFailingUrl) {
                Log.i("fail", "ErrorLoadingWebpage " + inErrorMessage + " " + inFailingUrl);
                Toast.makeText(context, "Some error occured", Toast.LENGTH_LONG).show();
            }

            // Backing out of the gateway page does nothing here, so no status screen opens.
            @Override
            public void onBackPressedCancelTransaction() {
            }

            @Override
            public void onTransactionCancel(String inErrorMessage, Bundle inResponse) {
                // A cancelled payment shows the same failure status as a declined one.
                show_status("TXN_FAILURE");
            }
        });
    }

    /** Sends the gateway's answer to the server, which marks the order (salesorder_no) paid. */
    private void verify(final Bundle inResponse) {
        // Every gateway value is Uri-encoded because dates carry spaces and checksums can carry
        // '+', '/' or '='; the gateway's PAYMENTMODE is sent as TXNTYPE.
        String url = "https://crm.company.example/paytm/new_checksumverfiyeusers.php?ORDERID=" + Uri.encode(inResponse.getString("ORDERID"))
                + "&CHECKSUMHASH=" + Uri.encode(inResponse.getString("CHECKSUMHASH"))
                + "&TXNAMOUNT=" + Uri.encode(inResponse.getString("TXNAMOUNT"))
                + "&STATUS=" + Uri.encode(inResponse.getString("STATUS"))
                + "&TXNID=" + Uri.encode(inResponse.getString("TXNID"))
                + "&TXNDATE=" + Uri.encode(inResponse.getString("TXNDATE"))
                + "&mobile=" + Uri.encode(AppPrefrence.getMobile(context))
                + "&TXNTYPE=" + Uri.encode(inResponse.getString("PAYMENTMODE"))
                + "&salesorder_no=" + Uri.encode(salesorder_no);
        new PostRequest(new Callback() {
            @Override
            public void result(String response) {
                // An empty or absent reply counts as failure; any other reply, whatever it says,
                // shows the STATUS the gateway returned.
                if (response == null || response.isEmpty()) {
                    Toast.makeText(context, "something wrong", Toast.LENGTH_LONG).show();
                    show_status("TXN_FAILURE");
                } else {
                    show_status(inResponse.getString("STATUS"));
                }
            }
        }, url, "POST", "").execute();
    }

    private void show_status(String status) {
        // PaymentStatus gets the gateway status plus the order details from the constructor; the
        // contact id goes under both "contact_id" and "contactid".
        Intent intent = new Intent(context, PaymentStatus.class);
        intent.putExtra("status", status);
        intent.putExtra("sostatus", orderstatus);
        intent.putExtra("salesorder", salesorder_no);
        intent.putExtra("total", total);
        intent.putExtra("order_id", order_id);
        intent.putExtra("contact_id", contactid);
        intent.putExtra("contactid", contactid);
        context.startActivity(intent);
    }
}
