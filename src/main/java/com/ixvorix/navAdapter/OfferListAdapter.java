/*
 * Shows each offer as a list row and runs the redeem flow when its button is tapped. getView binds
 * the title, description, expiry text and thumbnail, and colours the expiry red when its text
 * contains "Expired". A tap on a live offer first stores that offer's success message in
 * alertMessage, then makeCouponRequest posts the code with Volley. Its response handler may
 * replace that message with the server's and then calls showAlertDialog, which reads alertMessage,
 * so the message must be set before the dialog is built.
 */
package com.ixvorix.navAdapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.flurry.android.FlurryAgent;
import com.ixvorix.mylaundry.MainActivity;
import com.ixvorix.mylaundry.R;
import com.ixvorix.navmodel.OfferListModel;
import com.ixvorix.utill.AppPrefrence;
import com.ixvorix.volley.EmptyUtility;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the list it was given, so getCount follows that list's current size once the list view
 * redraws.
 */
public class OfferListAdapter extends BaseAdapter {
    private final Context context;
    private final List<OfferListModel> offerList;
    /**
     * Message the next showAlertDialog call displays; both the click handler and the coupon
     * response write it, so it is shared by every row and every pending request.
     */
    private String alertMessage;
    /**
     * A new builder is made on each showAlertDialog call; only the latest one is kept here.
     */
    private AlertDialog.Builder alertDialog;
    public OfferListAdapter(Context context, List<OfferListModel> offerList) {
        this.context = context;
        this.offerList = offerList;
    }
    @Override
    public int getCount() {
        return offerList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, so an id follows the slot, not the offer, when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when there is no recycled row; a reused row keeps its old text, colour and
        // listener until the lines below overwrite them.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.offer_row, null);

        }
        // Both typefaces are loaded from the app assets on every bind, and those asset paths must
        // exist.
        Typeface helvetica_bold = Typeface.createFromAsset(context.getAssets(),
                "font/Helvetica-Bold.otf");
        Typeface helvetica_normal = Typeface.createFromAsset(context.getAssets(),
                "font/helvetica-normal.ttf");
        TextView shortDesc_tv= (TextView) convertView.findViewById(R.id.shortDesc);
        shortDesc_tv.setTypeface(helvetica_normal);

        TextView detailedDesc_tv = (TextView) convertView.findViewById(R.id.detailedDesc);
        detailedDesc_tv.setTypeface(helvetica_normal);

        TextView expiry_tv = (TextView) convertView.findViewById(R.id.expiry_date);
        expiry_tv.setTypeface(helvetica_normal);

        ImageView thumbnail_iv = (ImageView) convertView.findViewById(R.id.thumbnail);

        // Picasso loads the thumbnail asynchronously into the possibly recycled ImageView.
        Picasso.get().load(offerList.get(position).getImageUrl()).into(thumbnail_iv);

        String couponDescription = offerList.get(position).getCouponDescription();
        // An empty description clears the text a recycled row still shows.
        if(EmptyUtility.isNotEmpty(couponDescription))
            detailedDesc_tv.setText(offerList.get(position).getCouponDescription());
        else
            detailedDesc_tv.setText("");
        shortDesc_tv.setText(offerList.get(position).getTitle());
        expiry_tv.setText(offerList.get(position).getExpiryDate());

        Button button = (Button) convertView.findViewById(R.id.redeem);
        // Captured for the click listener below, so the tap uses the expiry text bound for this
        // position; getExpiryDate must not return null because contains is called on it.
        final String validity_desc = offerList.get(position).getExpiryDate();
        // Expiry is detected by substring on the shown text: "Expired yesterday" turns red, any
        // text without "Expired" turns grey. Both branches set a colour, so a recycled row never
        // keeps the previous one.
        if(validity_desc.contains("Expired")){
            expiry_tv.setTextColor(Color.parseColor("#ff0000"));
        }
        else{
            expiry_tv.setTextColor(Color.parseColor("#878787"));
        }


        // A new listener replaces the one a recycled row had, so a tap acts on the position bound
        // last.
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final String coupon_code = offerList.get(position).getCouponCode();

                // Expired coupons never reach the server; the dialog shows a fixed text with just
                // an OK button.
                if(validity_desc.contains("Expired")){
                    alertMessage = "Sorry, Coupon has expired";
                    showAlertDialog();
                }
                else {
                    // The offer's success message is staged before the request; the dialog shows
                    // it if the server answers success "true", and its wording decides which
                    // buttons appear.
                    alertMessage = offerList.get(position).getSuccessMessage();
                    makeCouponRequest(coupon_code);
                }


                // The redeem event is logged on every tap, expired or not, before any server
                // reply.
                Map<String, String> params = new HashMap<>();
                params.put("mobile", AppPrefrence.getMobile(context));
                FlurryAgent.logEvent("offer_redeem",params);

            }
        });
        return convertView;
    }
    /**
     * Builds the dialog from alertMessage, which must be non-null. A message containing
     * "Successfully" gets a Schedule Now button that opens MainActivity with fixed extras plus an
     * Ok button; any other message gets only OK.
     */
    public void showAlertDialog(){
        alertDialog = new AlertDialog.Builder(context);
        alertDialog.setMessage(alertMessage);
        if(alertMessage.contains("Successfully")) {
            alertDialog.setPositiveButton("Schedule Now", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // No new-task flag is added, so context must be an Activity for startActivity
                    // to work.
                    Intent main = new Intent(context, MainActivity.class);
                    main.putExtra("SESSION_ID", "0");
                    main.putExtra("id", 1);
                    main.putExtra("Context","Review");
                    context.startActivity(main);
                    dialog.cancel();
                }
            });
            alertDialog.setNegativeButton("Ok",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
        }
        else{
            alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
        }
        alertDialog.show();
    }

    /**
     * Posts the stored mobile number and the coupon code as form fields with a Basic auth header,
     * then reports the outcome through showAlertDialog.
     */
    private void makeCouponRequest(final String coupon_code){
        Toast.makeText(context, "applying coupon..", Toast.LENGTH_LONG).show();

        RequestQueue queue = Volley.newRequestQueue(context);
        String apply_coupon_url = "https://crm.service.example/web_services/coupon_code/index.php";
        final StringRequest apply_coupon_code_req = new StringRequest(Request.Method.POST, apply_coupon_url,
                response -> {
                    try {

                        // The reply must be JSON with a string success field; a malformed body or
                        // a missing field goes to the JSONException branch, which shows a
                        // connection toast and no dialog.
                        JSONObject reply = new JSONObject(response);
                        // On success the code is saved as appliedCoupon in the redeem preferences,
                        // replacing any earlier one, and the staged success message is kept.
                        if(reply.getString("success").equals("true")){
                            SharedPreferences.Editor prefsEditor;
                            prefsEditor = context.getSharedPreferences("redeem", Context.MODE_PRIVATE).edit();
                            prefsEditor.putString("appliedCoupon", coupon_code);
                            // commit writes synchronously, so the coupon is stored before the
                            // dialog appears.
                            prefsEditor.commit();
                        }
                        else if(reply.getString("success").equals("false")){
                            // On failure the server's msg replaces the staged text, so the dialog
                            // offers only OK unless that text contains "Successfully".
                            alertMessage= reply.getString("msg");
                        }
                        // Any other success value still shows the dialog, with the staged success
                        // message.
                        showAlertDialog();

                    } catch (JSONException e) {
                        Toast.makeText(context, "Please check Your Internet Connection", Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }

                } , error -> Toast.makeText(context, "Please check Your Internet Connection", Toast.LENGTH_LONG).show()) {
            @Override
            protected Map<String, String> getParams() {
                // Volley sends these as form-encoded fields in the POST body.
                Map<String, String> params = new HashMap<String, String>();
                params.put("primary_number", AppPrefrence.getMobile(context));
                params.put("code", coupon_code);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();

                // NO_WRAP keeps the encoded value on one line, as an HTTP header value needs.
                String auth = "Basic "
                        + Base64.encodeToString("API_USER:API_KEY".getBytes(),
                        Base64.NO_WRAP);
                headers.put("Authorization", auth);
                return headers;
            }

        };
        // Each redeem must be answered by the server, so no cached reply is used.
        apply_coupon_code_req.setShouldCache(false);
        queue.add(apply_coupon_code_req);
    }
}
