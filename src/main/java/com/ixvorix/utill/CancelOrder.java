/*
 * Shows a cancellation dialog for one order, gets a reason from four radio buttons, and posts the
 * cancellation to the order web service. The server's JSON reply is reduced to one of two
 * callbacks: onResult when it reports success, and onError for any other reply, a body that can't
 * be parsed, or a network failure.
 */
package com.ixvorix.utill;

import android.app.Dialog;
import android.content.Context;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.ixvorix.mylaundry.R;
import com.rey.material.widget.RadioButton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CancelOrder{

    private final Context context;
    private Dialog dialog;
    private RadioButton rb4,rb3,rb1,rb2;
    private final String orderId;
    private final CancelOrderInterface cancelOrderInterface;

    /**
     * Both methods run from Volley's response delivery, after the dialog has already been
     * dismissed.
     */
    public interface CancelOrderInterface{
        void onResult();
        void onError();
    }

    public CancelOrder(CancelOrderInterface callback,Context context,String orderId){
        this.context = context;
        this.orderId=orderId;
        this.cancelOrderInterface=callback;
    }

    /**
     * Fills the radio-button fields that both click handlers and cancel_now read, so it must run
     * before any of them can fire; the views can only be found after setContentView.
     */
    public void cancel_order(){
        dialog = new Dialog(context,R.style.FullHeightDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.cancel_order);
        dialog.show();
        rb1 = (RadioButton)dialog.findViewById(R.id.rb1);
        rb2 = (RadioButton)dialog.findViewById(R.id.rb2);
        rb3 = (RadioButton)dialog.findViewById(R.id.rb3);
        rb4=(RadioButton)dialog.findViewById(R.id.rb4);
        // Keeps exactly one choice: when a button becomes checked, each button is set to checked
        // only if it is that button. Example: checking rb2 while rb1 is checked sets rb1 false and
        // leaves rb2 true. The unchecked events that these setChecked(false) calls trigger arrive
        // with isChecked false and are ignored, so the updates don't loop.
        CompoundButton.OnCheckedChangeListener listener=new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    rb1.setChecked(rb1==buttonView);
                    rb2.setChecked(rb2==buttonView);
                    rb3.setChecked(rb3==buttonView);
                    rb4.setChecked(rb4==buttonView);
                }
            }
        };
        rb1.setOnCheckedChangeListener(listener);
        rb2.setOnCheckedChangeListener(listener);
        rb3.setOnCheckedChangeListener(listener);
        rb4.setOnCheckedChangeListener(listener);
        TextView closeDialog=(TextView)dialog.findViewById(R.id.closeDialog);
        TextView cancel_now=(TextView)dialog.findViewById(R.id.cancelNow);
        closeDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        cancel_now.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reason text is sent to the server as written; an empty reason means nothing
                // was selected, so a toast is shown and the dialog stays open.
                String reason="";
                if(rb1.isChecked()){
                    reason="Ordered By mistake";
                }else if(rb2.isChecked()){
                    reason="Changed my minds";
                }else if(rb3.isChecked()){
                    reason="Duplicate order";
                }else if(rb4.isChecked()){
                    reason="Other";
                }
                if(reason.equals("")){
                    Toast.makeText(context,"Please select a reason for cancellation",Toast.LENGTH_LONG).show();
                }else{
                    cancel_now(reason);
                }
            }
        });

    }

    private void cancel_now(final String reason){
        // Dismissing first means the same dialog can't be submitted again while the request is in
        // flight.
        dialog.dismiss();
        Toast.makeText(context,"sending request...",Toast.LENGTH_SHORT).show();
        // Each cancellation creates its own request queue.
        final RequestQueue requestQueue = Volley.newRequestQueue(context);
        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                "https://crm.orders.example/web_services/android_app/cancel_order.php",
                s -> {
                    try {
                        final JSONObject jsonObject = new JSONObject(s);
                        // getString throws JSONException when success is missing, which ends in
                        // onError. Any value other than "true", such as "false", also leads to
                        // onError.
                        String result = jsonObject.getString("success");
                        if (result.equals("true")) {
                            cancelOrderInterface.onResult();
                        } else {
                            cancelOrderInterface.onError();
                        }
                    } catch (JSONException e) {
                        cancelOrderInterface.onError();
                        e.printStackTrace();
                    }
                },
                volleyError -> {
                    cancelOrderInterface.onError();
                }

        ) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                String mobile = AppPrefrence.getMobile(context);
                params.put("primary_number", mobile);
                params.put("so", orderId);
                params.put("reason", reason);
                return params;

            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                String creds = String.format("%s:%s", "API_USER", "API_SECRET");
                String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                headers.put("Authorization", auth);

                return headers;
            }
        };
        // The POST response is not stored in Volley's cache, so every cancellation reaches the
        // server.
        stringRequest.setShouldCache(false);
        requestQueue.add(stringRequest);
    }
}
