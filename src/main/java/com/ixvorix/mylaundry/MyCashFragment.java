/*
 * Shows the user's wallet balance and starts a top-up. On creation it fetches the balance with a
 * Volley POST. It wires three preset labels that copy their tag into the amount field, and it
 * highlights a preset when the typed text equals 500, 1000 or 2000. Pressing the add button with a
 * whole positive amount asks the server for a recharge id and contact id, which are stored in
 * fields. Then the checksum URL is posted, and the last "=>"-separated part of that reply is
 * handed with those ids to PaytmRecharge. If the fragment arguments carry "payment_status", a
 * result dialog opens over the screen.
 */
package com.ixvorix.mylaundry;

import android.net.Uri;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.flurry.android.FlurryAgent;
import com.google.android.material.snackbar.Snackbar;
import com.ixvorix.utill.AppPrefrence;
import com.ixvorix.utill.Callback;
import com.ixvorix.utill.PaytmRecharge;
import com.ixvorix.utill.PostRequest;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class MyCashFragment extends Fragment {

    public interface onSomeMatchEventListener {
        void somematchEvent(String arg1, String arg2);
    }

    onSomeMatchEventListener someEventListener;
    private View rootView;
    private TextView credits, cash_500, cash_1000, cash_2000, history;
    private Button add_money_btn;
    private EditText add_money_et;
    private TextView title,creditsmessage;
    private Bundle bundle;
    private ProgressBar mcl_pb;
    ScrollView mycash_container;
    /**
     * Filled only by a recharge-id reply whose success is "true". Both checksum paths and
     * checksumresult read them later, so before that reply they are null.
     */
    private String paytmid, contactid;
    /**
     * Fixed order value placed both in the quoted signing string and in the wallet query built by
     * generatemobikwikchecksum.
     */
    private final String order = "Rech10";
    /**
     * paymentway picks which checksum path the recharge-id reply takes. mobikiwik_redirect_url is
     * built in generatemobikwikchecksum and embeds contactid.
     */
    String mobikiwik_redirect_url, paymentway;

    /**
     * Shared by the three preset labels. Each label's tag becomes the amount text, which in turn
     * fires the text watcher below to update the highlight.
     */
    View.OnClickListener cash_click_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            add_money_et.setText(((TextView) v).getTag().toString());
        }
    };

    /**
     * Shows and logs any non-null result string; a null result is dropped with no message.
     */
    Callback mobikwikresult = new Callback() {
        @Override
        public void result(String result) {
            if (result != null) {
                Toast.makeText(getActivity(), result, Toast.LENGTH_LONG).show();
                Log.d("result", result);
            }
        }
    };

    /**
     * Receives the reply of the PostRequest fired by generatechecksum. It starts the payment with
     * paytmid, contactid and the amount as it reads at that moment in the field.
     */
    Callback checksumresult = new Callback() {
        @Override
        public void result(String result) {
            if (result != null) {
                String checksum = null;
                try {
                    // the checksum is the last part of the response after "=>"
                    String array[] = result.split("=>");
                    // For example "x=>y=>ABC" gives "ABC"; a reply with no "=>" is used whole as
                    // the checksum.
                    checksum = array[array.length - 1];
                        new PaytmRecharge(paytmid, add_money_et.getText().toString(), contactid, getActivity(), checksum).startPayment();


                } catch (Exception e) {
                    // Any failure while splitting or starting the payment is only printed, so the
                    // user sees no message.
                    e.printStackTrace();
                }

            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = inflater.inflate(R.layout.mycash_layout, container, false);
        mcl_pb = (ProgressBar) rootView.findViewById(R.id.mcl_pb);
        // Kept hidden until getCredits shows it for the duration of the balance request.
        mcl_pb.setVisibility(View.GONE);
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "font/helvetica-normal.ttf");
        Typeface tf1 = Typeface.createFromAsset(getActivity().getAssets(), "font/helveticaUltraComp.otf");
        // The title view belongs to the host activity's toolbar, so the activity layout must
        // contain toolbar_title.
        title = (TextView) getActivity().findViewById(R.id.toolbar_title);
        title.setText("MY CASH");
        bundle = getArguments();
        mycash_container = (ScrollView) rootView.findViewById(R.id.mycash_container);
        credits = (TextView) rootView.findViewById(R.id.credits);
        cash_500 = (TextView) rootView.findViewById(R.id.cash1);
        cash_1000 = (TextView) rootView.findViewById(R.id.cash2);
        cash_2000 = (TextView) rootView.findViewById(R.id.cash3);
        history = (TextView) rootView.findViewById(R.id.history);

        rootView.findViewById(R.id.ml_play_quiz_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), WebViewActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
        });


        add_money_et = (EditText) rootView.findViewById(R.id.add_cash_et);
        add_money_btn = (Button) rootView.findViewById(R.id.add_money_btn);
        // Starts the balance request now; its reply fills credits later, on the main thread.
        makeCreditsRequest();
        Map<String, String> mapdata = new HashMap<>();
        mapdata.put("mobile", AppPrefrence.getMobile(getActivity()));
        FlurryAgent.logEvent("myCash", mapdata);
        cash_500.setOnClickListener(cash_click_listener);
        cash_1000.setOnClickListener(cash_click_listener);
        cash_2000.setOnClickListener(cash_click_listener);
        add_money_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accepts only digit strings with at least one non-zero digit: "0050" and "500"
                // pass, while "", "0", "000" and "5.5" fail.
                if (add_money_et.getText().toString().matches("0*[1-9][0-9]*")) {   // a whole amount above 0
                    getRechargeId();
                    // Assigned right after the request is queued. Volley delivers the reply on the
                    // main thread after this click handler has returned, so the reply handler
                    // already sees "paytm".
                    paymentway = "paytm";
                } else {
                    Toast.makeText(getActivity(), "Please enter some amount to add money", Toast.LENGTH_LONG).show();
                }
            }
        });
        history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MyCashTransaction.class);
                startActivity(intent);
            }
        });


        add_money_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The add button is visible only while the field has text.
                if (s.length() > 0) {
                    add_money_btn.setVisibility(View.VISIBLE);
                    add_money_et.setCursorVisible(true);
                } else {
                    add_money_btn.setVisibility(View.GONE);
                }
                // Keeps the cursor after the last digit, including after a preset label replaced
                // the whole text.
                add_money_et.setSelection(s.toString().length());
                // Every change first clears all three highlights, then lights one only on an exact
                // match: "500" lights cash_500, but "0500" lights none.
                if (s.toString().equals("500")) {
                    reset_cash();
                    activate_cash_btn(cash_500);
                } else if (s.toString().equals("1000")) {
                    reset_cash();
                    activate_cash_btn(cash_1000);
                } else if (s.toString().equals("2000")) {
                    reset_cash();
                    activate_cash_btn(cash_2000);
                } else {
                    reset_cash();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Arguments carrying a payment result open the status dialog and keep the soft keyboard
        // hidden while it shows.
        if (bundle != null && bundle.containsKey("payment_status")) {
            show_dialog(bundle.getString("payment_status"), bundle.getString("payment_amount"));
            add_money_et.setCursorVisible(false);
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        return rootView;
    }

    /**
     * Restores all three preset labels to the primary text colour and the bordered background.
     */
    private void reset_cash() {
        cash_500.setTextColor(getResources().getColor(R.color.colorPrimary));
        cash_500.setBackgroundResource(R.drawable.customborder);
        cash_1000.setTextColor(getResources().getColor(R.color.colorPrimary));
        cash_1000.setBackgroundResource(R.drawable.customborder);
        cash_2000.setTextColor(getResources().getColor(R.color.colorPrimary));
        cash_2000.setBackgroundResource(R.drawable.customborder);
    }

    /**
     * Marks one preset as selected with white text on the blue button background.
     */
    private void activate_cash_btn(TextView amount_text) {
        amount_text.setTextColor(getResources().getColor(R.color.white));
        amount_text.setBackgroundResource(R.drawable.button_bg_blue);
    }

    private void makeCreditsRequest() {
        getCredits();
    }


    /**
     * POSTs the stored mobile number as primary_number and writes the balance into credits. The
     * spinner is shown at the start and hidden on both the reply path and the error path.
     */
    private void getCredits() {
        mcl_pb.setVisibility(View.VISIBLE);
        // Each call builds a new request queue for this single request.
        RequestQueue queue = Volley.newRequestQueue(getActivity());
        StringRequest myReq = new StringRequest(Request.Method.POST,
                "https://crm.cleanclothes.example/web_services/coupon_code/getCredits.php",
                response -> {
                    // The fragment must be attached before getResources and the views are used
                    // below.
                    if (!isAdded()) return;   // the user left this screen before the reply
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.getString("success").equals("true")) {
                            // Shows the R.string.Rs text, a space, then the server value; a
                            // success value other than "true" or "false" leaves credits unchanged.
                            credits.setText(getResources().getString(R.string.Rs) + " " + jsonObject.getString("credits"));
                        } else if (jsonObject.getString("success").equals("false")) {
                            credits.setText("0");
                        }
                    } catch (JSONException e) {
                        // A reply that is not valid JSON, or lacks "success" or "credits", lands
                        // here.
                        Snackbar snackbar = Snackbar
                                .make(rootView, "Please check your internet connection", Snackbar.LENGTH_LONG);
                        snackbar.setActionTextColor(Color.WHITE).show();
                        e.printStackTrace();
                    }
                    mcl_pb.setVisibility(View.GONE);
                }, error -> {
            mcl_pb.setVisibility(View.GONE);
            // A network or HTTP error blanks the balance.
            credits.setText("");

        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("primary_number", AppPrefrence.getMobile(getActivity()));
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                String creds = "API_USER:API_PASSWORD";
                // Basic auth: the fixed credential string is Base64-encoded with NO_WRAP so the
                // header value has no line break.
                String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                headers.put("Authorization", auth);
                return headers;
            }

        };
        // Each call reaches the server instead of reusing a cached response.
        myReq.setShouldCache(false);
        queue.add(myReq);
    }

    /**
     * Asks the server to open a recharge for the current mobile number and amount. On success it
     * stores the returned id and contactid and continues to the checksum step chosen by
     * paymentway.
     */
    private void getRechargeId() {
        mcl_pb.setVisibility(View.VISIBLE);
        RequestQueue queue = Volley.newRequestQueue(getActivity());
        StringRequest myReq = new StringRequest(Request.Method.POST,
                "https://crm.cleanclothes.example/paytm/get_recharge_id.php",
                response -> {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.getString("success").equals("true")) {
                            paytmid = jsonObject.getString("id");
                            contactid = jsonObject.getString("contactid");
                            // "paytm" leads to generatechecksum; any other value leads to
                            // generatemobikwikchecksum.
                            if (paymentway.equals("paytm"))
                                generatechecksum();
                            else
                                generatemobikwikchecksum();
                        } else if (jsonObject.getString("success").equals("false")) {
                            // Only the exact text "Login Problem" opens the login screen, tagged
                            // with from = "My Cash"; other messages are shown as they come.
                            if (jsonObject.getString("msg").equals("Login Problem")) {
                                Intent intent = new Intent(getActivity(), LoginAcitivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                intent.putExtra("from", "My Cash");
                                startActivity(intent);
                                Toast.makeText(getActivity(), "Please login again before adding money", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getActivity(), jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (JSONException e) {
                        Snackbar snackbar = Snackbar
                                .make(rootView, "Please check your internet connection", Snackbar.LENGTH_LONG);
                        snackbar.setActionTextColor(Color.WHITE).show();
                        e.printStackTrace();
                    }
                    mcl_pb.setVisibility(View.GONE);
                }, error -> {
            Toast.makeText(getActivity(), "There was some error, please try again", Toast.LENGTH_LONG).show();
            mcl_pb.setVisibility(View.GONE);
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("mobile", AppPrefrence.getMobile(getActivity()));
                // The amount is read from the field when the request body is built, not when the
                // button was pressed.
                params.put("amount", add_money_et.getText().toString());
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                String creds = "API_USER:API_PASSWORD";
                String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                headers.put("Authorization", auth);
                return headers;
            }

        };
        myReq.setShouldCache(false);
        queue.add(myReq);
    }

    /**
     * Builds the signing string by wrapping amount, order, redirect URL and merchant id each in
     * single quotes and joining them. For example, amount 500 gives "'500''Rech10''<redirect
     * url>''MOBIKWIK_MID'". The string is then signed with HMAC-SHA256 and hex-encoded into 64
     * characters.
     */
    private void generatemobikwikchecksum() {
        mobikiwik_redirect_url = "https://crm.cleanclothes.example/mobikwik/mobikiwicdatasave.php?contact_id=" + contactid;
        String data = "'" + add_money_et.getText().toString() + "'" + "'" + order + "'" + "'" + mobikiwik_redirect_url + "'" + "'" + "MOBIKWIK_MID" + "'";
        Log.d("checksum", data);
        byte[] dataBytes = data.getBytes();
        byte[] keyBytes = "MOBIKWIK_SECRET_KEY".getBytes();
        String checkSum = "";
        SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HmacSHA256");
        Mac mac = null;
        // Any exception from the Mac calls is caught below, leaving checkSum as the empty string.
        try {
            mac = Mac.getInstance("HmacSHA256");
            mac.init(signingKey);
            byte[] rawHmac = mac.doFinal(dataBytes);
            StringBuilder sb = new StringBuilder(rawHmac.length * 2);
            // negative bytes come out sign-extended to eight hex digits; keep only the last two
            for (int i = 0; i < rawHmac.length; i++) {
                String hexStr = Integer.toHexString(rawHmac[i]);
                if (hexStr.length() == 8)
                    sb.append(hexStr.substring(6));
                else if (hexStr.length() == 2) {
                    sb.append(hexStr);
                } else {
                    // Single-digit results get a leading zero, so byte 10 ("a") becomes "0a".
                    sb.append("0" + hexStr);
                }
            }
            checkSum = sb.toString();
        } catch (Exception ignored) {
        }
        // Hides the cash screen content before the wallet URL is assembled.
        mycash_container.setVisibility(View.GONE);
        String mobkiwik_url = "https://test.mobikwik.com/wallet?amount=" + add_money_et.getText().toString() + "&mid=" + "MOBIKWIK_MID" + "&orderid=" + order + "&redirecturl=" + mobikiwik_redirect_url + "&checksum=" + checkSum + "&merchantname=cleanclothes&version=2";
    }

    /**
     * Computes the HMAC-SHA256 of data under key, with both strings turned into bytes using the
     * platform default charset. It returns the lowercase hex from toHex, also prints it to
     * standard output, and returns null if any step throws.
     */
    public static String calculateCheckSumForService(String key, String data) {
        byte[] dataBytes = data.getBytes();
        byte[] keyBytes = key.getBytes();
        SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HmacSHA256");
        Mac mac = null;
        try {
            mac = Mac.getInstance("HmacSHA256");
            mac.init(signingKey);
            byte[] checkSum = mac.doFinal(dataBytes);
            String result = toHex(checkSum);
            System.out.println(result);
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Turns each byte into exactly two hex characters. Byte -1 gives "ffffffff", cut to "ff"; byte
     * -128 gives "ffffff80", cut to "80"; byte 127 gives "7f", kept; byte 10 gives "a", padded to
     * "0a".
     */
    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        // negative bytes come out sign-extended to eight hex digits; keep only the last two
        for (int i = 0; i < bytes.length; i++) {
            String hexStr = Integer.toHexString(bytes[i]);
            if (hexStr.length() == 8) {
                sb.append(hexStr.substring(6));
            } else if (hexStr.length() == 2) {
                sb.append(hexStr);
            } else {
                sb.append("0" + hexStr);
            }
        }
        return sb.toString();
    }

    /**
     * Puts the merchant, order (paytmid), customer (contactid), amount, email and mobile into the
     * query string of the checksum URL. It posts that URL with an empty body, and the reply goes
     * to checksumresult. The email passes through Uri.encode.
     */
    private void generatechecksum() {

        String url = "https://crm.cleanclothes.example/web_services/paytm_payment/generateChecksum.php?MID=" + "PAYTM_MERCHANT_ID" + "&ORDER_ID=" + paytmid + "&CUST_ID=" + contactid + "&INDUSTRY_TYPE_ID=Retail&CHANNEL_ID=WAP&TXN_AMOUNT=" + add_money_et.getText().toString() + "&WEBSITE=PAYTM_WEBSITE&EMAIL=" + Uri.encode(AppPrefrence.getEmail(getActivity())) + "&MOBILE_NO=" + AppPrefrence.getMobile(getActivity());
        new PostRequest(checksumresult, url, "POST", "").execute();
    }



    /**
     * A status of exactly "Success" gets green styling and a success sentence; any other status
     * gets the secondary colour, the close icon and a not-successful sentence. Both show the
     * amount as given, e.g. "Your recharge of Rs 500 was successful".
     */
    private void show_dialog(String payment_status, final String amount) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The dialog closes either by back or outside touch, or by its status button.
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.payment_success);
        dialog.getWindow().getAttributes().windowAnimations = R.style.up_down;
        LinearLayout status_bar_ll = (LinearLayout) dialog.findViewById(R.id.status_bar_ll);
        ImageView status_bar_image = (ImageView) dialog.findViewById(R.id.status_bar_image);
        TextView status = (TextView) dialog.findViewById(R.id.status);
        TextView status_messgae = (TextView) dialog.findViewById(R.id.status_messgae);
        Button status_btn = (Button) dialog.findViewById(R.id.status_btn);
        status_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        if (payment_status.equals("Success")) {
            status_bar_ll.setBackgroundResource(R.color.greenLight);
            status_bar_image.setImageResource(R.drawable.confirmed);
            status.setText(payment_status);
            status_messgae.setText("Your recharge of Rs " + amount + " was successful");
            status_btn.setBackgroundResource(R.drawable.button_bg_green);
        } else {
            status_bar_ll.setBackgroundResource(R.color.color_secondary);
            status_bar_image.setImageResource(R.drawable.close_full);
            status.setText(payment_status);
            status_messgae.setText("Your recharge of Rs " + amount + " was not successful");
            status_btn.setBackgroundResource(R.drawable.button_bg_orange);
        }
        dialog.show();
    }


}
