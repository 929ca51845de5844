/*
 * Posts the phone number and order id to the invoice service through Volley with Basic
 * authorization. It then either fills the order details from the reply or shows the server's
 * message in the not-found text. Filling builds the item list for InvoiceAdapter, writes the
 * status, dates and money fields as the server sent them, and wires the pay button. The pay button
 * passes the order's values to OnlinePaymentActivity. The details block appears only after every
 * field has been read.
 */
package com.ixvorix.mylaundry;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.ixvorix.navAdapter.InvoiceAdapter;
import com.ixvorix.navmodel.InvoiceListModel;
import com.ixvorix.utill.AppPrefrence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The invoice of one order (extra "orderid"): its items through InvoiceAdapter, the totals and,
 * while it is payable, a pay button that opens OnlinePaymentActivity. Opened from a notification
 * or a payment ("from"), back leads to My orders.
 */
public class Invoice extends AppCompatActivity {
    /**
     * from matters only as null or not null: any value makes back reopen MainActivity.
     */
    private String orderid, from;
    private LinearLayout order_details;
    private TextView not_found;
    private ProgressBar oi_pb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_invoice);
        orderid = getIntent().getStringExtra("orderid");
        from = getIntent().getStringExtra("from");
        ((TextView) findViewById(R.id.actionbar_custom_title)).setText("INVOICE");
        findViewById(R.id.action_bar_custom_slide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        order_details = (LinearLayout) findViewById(R.id.order_details);
        not_found = (TextView) findViewById(R.id.invoice_not_found);
        oi_pb = (ProgressBar) findViewById(R.id.oi_pb);
        getInvoice();
    }

    @Override
    public void onBackPressed() {
        // Without from, back just closes and returns to whichever screen opened the invoice.
        if (from != null) {
            Intent intent = new Intent(this, MainActivity.class);
            // No flags are set, so MainActivity starts on top of the current stack with these two
            // extras.
            intent.putExtra("SESSION_ID", "1");
            intent.putExtra("id", 1);
            startActivity(intent);
        }
        finish();
    }

    private void getInvoice() {
        // The progress bar stays visible until either callback hides it.
        oi_pb.setVisibility(View.VISIBLE);
        RequestQueue queue = Volley.newRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST,
                "https://crm.orders.example/web_services/android_app/api/get_invoice.php",
                response -> {
                    oi_pb.setVisibility(View.GONE);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // success is compared as the string "true"; otherwise msg is shown and the
                        // details stay hidden.
                        if (jsonObject.getString("success").equals("true")) {
                            show(jsonObject.getJSONObject("order"), jsonObject.getJSONArray("items"));
                        } else {
                            not_found.setText(jsonObject.getString("msg"));
                            not_found.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(Invoice.this, "Please check your internet connection", Toast.LENGTH_LONG).show();
                    }
                },
                error -> {
                    oi_pb.setVisibility(View.GONE);
                    Toast.makeText(Invoice.this, "Please check your internet connection", Toast.LENGTH_LONG).show();
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("primary_number", AppPrefrence.getMobile(Invoice.this));
                params.put("orderid", orderid);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                String creds = "API_USER:API_PASSWORD";
                headers.put("Authorization", "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP));
                return headers;
            }
        };
        // Caching is off, so every opening fetches the current status and totals.
        request.setShouldCache(false);
        queue.add(request);
    }

    private void show(final JSONObject order, JSONArray items) throws JSONException {
        List<InvoiceListModel> list = new ArrayList<>();
        // Each item needs productname, quantity, price and unit. quantity and price are parsed as
        // doubles, so "2" reads as 2.0.
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            list.add(new InvoiceListModel(item.getString("productname"), item.getDouble("quantity"),
                    item.getDouble("price"), item.getString("unit")));
        }
        ((TextView) findViewById(R.id.orderinvoice_id_text)).setText("Order # " + order.getString("salesorder_no"));
        ((TextView) findViewById(R.id.order_status)).setText(order.getString("order_status"));
        ((TextView) findViewById(R.id.order_invoice_pickupdate)).setText("Pickup: " + order.getString("pickup_date"));
        ((TextView) findViewById(R.id.order_invoice_deliverydate)).setText("Delivery: " + order.getString("delivery_date"));
        ((TextView) findViewById(R.id.order_invoice_text)).setText(list.isEmpty() ? "Invoice Not Generated" : "Items");
        ((ListView) findViewById(R.id.order_invoice_productlist)).setAdapter(new InvoiceAdapter(this, list));
        // Money values are shown as the server's strings after the Rs string resource and a space,
        // with no reformatting.
        String rs = getResources().getString(R.string.Rs) + " ";
        ((TextView) findViewById(R.id.order_invoice_subtotal)).setText(rs + order.getString("total"));
        ((TextView) findViewById(R.id.order_invoice_discount)).setText(rs + order.getString("discount"));
        ((TextView) findViewById(R.id.order_invoice_mycash_used)).setText(rs + order.getString("mycash_used"));
        ((TextView) findViewById(R.id.order_invoice_total_payable)).setText(rs + order.getString("amountpayable"));
        ((TextView) findViewById(R.id.paidInfo)).setText(order.getString("payment_status"));
        Button pay = (Button) findViewById(R.id.new_payment_button);
        // The button is shown only when payable is true; a missing payable throws before the
        // details appear.
        pay.setVisibility(order.getBoolean("payable") ? View.VISIBLE : View.GONE);
        pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The values are read again from the same order object on each tap, and the order
                // id travels under "Orderid" with a capital O.
                try {
                    Intent intent = new Intent(Invoice.this, OnlinePaymentActivity.class);
                    intent.putExtra("amountpayable", order.getString("amountpayable"));
                    intent.putExtra("contactid", order.getString("contactid"));
                    intent.putExtra("salesorder_no", order.getString("salesorder_no"));
                    intent.putExtra("Orderid", order.getString("orderid"));
                    intent.putExtra("orderstatus", order.getString("order_status"));
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // Revealed last, so a failure in any earlier read keeps a half-filled invoice out of view.
        order_details.setVisibility(View.VISIBLE);
    }
}
