/*
 * Runs a wallet top-up through the Paytm payment SDK for a given order id, amount and customer id.
 * startPayment builds the gateway parameter map, starts a production transaction and handles the
 * SDK callbacks. Failures show a toast, and some are also logged to Flurry. A cancel opens
 * MainActivity section "4" with a failure status. A success code passes the response bundle to
 * senddatatoserver, which saves the amount and sends the gateway fields to the app server through
 * PostRequest. paymentresult then shows a bonus toast that depends on the amount band and returns
 * to MainActivity.
 */
package com.ixvorix.utill;

import android.net.Uri;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.paytm.pgsdk.PaytmOrder;
import com.paytm.pgsdk.PaytmPGService;
import com.paytm.pgsdk.PaytmPaymentTransactionCallback;
import com.ixvorix.mylaundry.MainActivity;

import java.util.HashMap;
import java.util.Map;

public class PaytmRecharge {

    private final String paytm_id;
    private final String total;
    private final String contactid;
    private final Context context;
    /**
     * Created in startPayment; it stays null until then.
     */
    private PaytmPGService service = null;
    private String checksumHash;
    /**
     * Written by senddatatoserver and read by paymentresult, so that callback depends on the
     * earlier call having run.
     */
    private String amounttoserver;

    /**
     * Takes a checksum computed elsewhere for this order; startPayment sends it as CHECKSUMHASH.
     */
    public PaytmRecharge(String paytm_id, String total, String contactid, Context context, String checksumHash) {
        this.paytm_id = paytm_id;
        this.total = total;
        this.contactid = contactid;
        this.context = context;
        this.checksumHash = checksumHash;
    }

    /**
     * This constructor leaves checksumHash null, and that null is what startPayment sends.
     */
    public PaytmRecharge(String paytm_id, String total, String contactid, Context context) {
        this.paytm_id = paytm_id;
        this.total = total;
        this.contactid = contactid;

        this.context = context;
    }

    public void startPayment() {
        service = PaytmPGService.getProductionService();
        // ORDER_ID, CUST_ID and TXN_AMOUNT come from the constructor, and EMAIL and MOBILE_NO come
        // from AppPrefrence. The callback URL repeats the same order id.
        HashMap<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("MID", "YOUR_MERCHANT_ID");
        paramMap.put("ORDER_ID", paytm_id);
        paramMap.put("CUST_ID", contactid);
        paramMap.put("INDUSTRY_TYPE_ID", "Retail");
        paramMap.put("CHANNEL_ID", "WAP");
        paramMap.put("TXN_AMOUNT", total);
        paramMap.put("WEBSITE", "YOUR_WEBSITE_NAME");
        paramMap.put("CALLBACK_URL", "https://securegw.paytm.in/theia/paytmCallback?ORDER_ID=" + paytm_id);
        paramMap.put("EMAIL", AppPrefrence.getEmail(context));
        paramMap.put("MOBILE_NO", AppPrefrence.getMobile(context));
        paramMap.put("CHECKSUMHASH", checksumHash);
        final PaytmOrder order = new PaytmOrder(paramMap);
        // The order is attached through initialize before the transaction starts, and
        // startPaymentTransaction relies on that.
        service.initialize(order, null);
        service.startPaymentTransaction(context, false, false,
                new PaytmPaymentTransactionCallback() {
                    @Override
                    public void someUIErrorOccurred(String inErrorMessage) {
                        // Some UI Error Occurred in Payment Gateway Activity.
                        Log.i("fail", "UiError");
                        Toast.makeText(context, "Some error occured", Toast.LENGTH_LONG).show();
                        flurry_data(inErrorMessage);
                    }

                    @Override
                    public void onTransactionResponse(Bundle inResponse) {
                        // Response bundle contains the merchant response
                        // parameters; RESPCODE "01" means success.
                        String respMsg = inResponse.getString("RESPMSG");


                        // Only "01" contacts the app server; any other code just shows the
                        // gateway's RESPMSG.
                        if (inResponse.getString("RESPCODE").equals("01")) {
                            senddatatoserver(inResponse);
                        } else
                            Toast.makeText(context, respMsg, Toast.LENGTH_LONG).show();


                    }

                    @Override
                    public void networkNotAvailable() {
                        // If network is not available, then this method gets called.
                        Log.i("fail", "Network Not Available.");
                        Toast.makeText(context, "Please check your internet connection", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void clientAuthenticationFailed(String inErrorMessage) {
                        // This method gets called if client authentication
                        // failed.
                        Log.i("fail", "Client Authentication failed.");
                        Toast.makeText(context, "Authentication failure", Toast.LENGTH_LONG).show();
                        flurry_data(inErrorMessage);
                    }

                    @Override
                    public void onErrorLoadingWebPage(int iniErrorCode,
                                                      String inErrorMessage, String inFailingUrl) {
                        Log.i("fail", "ErrorLoadingWebpage");
                        Toast.makeText(context, "Some error occured", Toast.LENGTH_LONG).show();
                        flurry_data(inErrorMessage + "\n" + inFailingUrl);

                    }

                    // A back press during payment does nothing here.
                    @Override
                    public void onBackPressedCancelTransaction() {

                    }

                    @Override
                    public void onTransactionCancel(String inErrorMessage,
                                                    Bundle inResponse) {
                        // Opens MainActivity at section "4" with a Failure status and the
                        // attempted amount.
                        Intent i = new Intent(context, MainActivity.class);
                        i.putExtra("SESSION_ID", "4");
                        i.putExtra("payment_status", "Failure");
                        i.putExtra("payment_amount", total);
                        context.startActivity(i);
                    }

                    // Logs the stored mobile number and the given failure text as a pay_now_result
                    // event.
                    public void flurry_data(String message) {


                        Map<String, String> eventParams = new HashMap<String, String>();
                        eventParams.put("mobile", AppPrefrence.getMobile(context));
                        eventParams.put("status", message);
                        FlurryAgent.logEvent("pay_now_result", eventParams);
                    }

                });
    }

    private void senddatatoserver(Bundle inResponse) {
        // Reads the gateway's response fields; getString gives null for any key the bundle lacks.
        String txnId = inResponse.getString("TXNID");
        String orderId = inResponse.getString("ORDERID");
        String txnAmount = inResponse.getString("TXNAMOUNT");
        String status = inResponse.getString("STATUS");
        String paymentMode = inResponse.getString("PAYMENTMODE");
        String date = inResponse.getString("TXNDATE");
        String checksum = inResponse.getString("CHECKSUMHASH");
        amounttoserver = txnAmount;
        // Gateway values are URL-encoded into the query string, so a checksum's "+", "/" or "=" and
        // the date's space arrive as sent.
        String url = "https://crm.company.example/paytm/new_checksumverfiyeusers.php?ORDERID=" + Uri.encode(orderId) + "&CHECKSUMHASH=" + Uri.encode(checksum) + "&TXNAMOUNT=" + Uri.encode(txnAmount) + "&STATUS=" + Uri.encode(status) +
                "&TXNID=" + Uri.encode(txnId) + "&TXNDATE=" + Uri.encode(date) + "&mobile=" + AppPrefrence.getMobile(context) +
                "&TXNTYPE=" + Uri.encode(paymentMode) + "&salesorder_no=" + contactid;
        // All data is sent in the query string, where salesorder_no carries the customer id given
        // to the constructor. PostRequest passes the reply to paymentresult.
        PostRequest postRequest = new PostRequest(paymentresult, url, "POST", "");
        postRequest.execute();

    }

    Callback paymentresult = new Callback() {

        @Override
        public void result(String response) {
            // Any non-empty reply counts as success; an empty one shows the error toast.
            if (!response.isEmpty()) {
                // amounttoserver must parse as a number. For example, "999.50" rounds to 1000 and
                // gets the 15% message, while "499.4" rounds to 499 and gets no bonus toast.
                int rounded = Math.round(Float.valueOf(amounttoserver));
                if (rounded >= 500 && rounded < 1000) {
                    Toast.makeText(context, 10 + " % extra credited", Toast.LENGTH_LONG).show();
                } else if (rounded >= 1000 && rounded < 2000) {
                    Toast.makeText(context, 15 + " % extra credited", Toast.LENGTH_LONG).show();
                } else if (rounded >= 2000) {
                    Toast.makeText(context, 20 + " % extra credited", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(context, "something wrong", Toast.LENGTH_LONG).show();
            }
            // Both outcomes return to MainActivity with no extras.
            Intent intent = new Intent(context,
                    MainActivity.class);
            context.startActivity(intent);

        }
    };

}
