/*
 * Loads the orders for the stored mobile number when the fragment's view is created. It posts the
 * number, turns each entry of the reply's data array into an OrderListModel through toModel, and
 * hands the list to ListAdapter together with the ListView. The empty-state text is shown whenever
 * the resulting list is empty, whether the server reported failure or sent no orders. Both
 * callbacks first make sure the fragment is still attached, because the reply can arrive after the
 * user left the screen.
 */
package com.ixvorix.mylaundry;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.ixvorix.navAdapter.ListAdapter;
import com.ixvorix.navmodel.OrderListModel;
import com.ixvorix.utill.AppPrefrence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * My orders (drawer position 1): loads the user's orders, newest first, and shows them through
 * ListAdapter, or the empty state with the server's message.
 */
public class MyBookingFragment extends Fragment {
    private View rootView;
    private ListView listView;
    private TextView empty_tv;
    private ProgressBar mb_pb;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.mybooking, container, false);
        listView = (ListView) rootView.findViewById(R.id.mybooking_list);
        empty_tv = (TextView) rootView.findViewById(R.id.ordernotfound);
        mb_pb = (ProgressBar) rootView.findViewById(R.id.mb_pb);
        // Runs on every onCreateView, so recreating the view fetches the orders again.
        getOrders();
        return rootView;
    }

    private void getOrders() {
        mb_pb.setVisibility(View.VISIBLE);
        RequestQueue queue = Volley.newRequestQueue(getActivity());
        StringRequest request = new StringRequest(Request.Method.POST,
                "https://crm.orders.example/web_services/android_app/api/get_orders.php",
                response -> {
                    mb_pb.setVisibility(View.GONE);
                    // Once the fragment is detached getActivity returns null; the adapter and
                    // toasts need it as a context, so the reply is dropped.
                    if (getActivity() == null) {
                        return;
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // Stays empty on the failure branch, so the adapter is still replaced and
                        // old rows are cleared.
                        List<OrderListModel> orders = new ArrayList<>();
                        if (jsonObject.getString("success").equals("true")) {
                            JSONArray data = jsonObject.getJSONArray("data");
                            for (int i = 0; i < data.length(); i++) {
                                orders.add(toModel(data.getJSONObject(i)));
                            }
                        } else {
                            empty_tv.setText(jsonObject.getString("msg"));
                        }
                        // Example: success with data [] leaves the list empty, so the text becomes
                        // visible but keeps its layout text; on failure it shows msg.
                        empty_tv.setVisibility(orders.isEmpty() ? View.VISIBLE : View.GONE);
                        listView.setAdapter(new ListAdapter(getActivity(), orders, listView));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), "Please check your internet connection", Toast.LENGTH_LONG).show();
                    }
                },
                error -> {
                    mb_pb.setVisibility(View.GONE);
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), "Please check your internet connection", Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The server looks orders up by the number stored in preferences.
                params.put("primary_number", AppPrefrence.getMobile(getActivity()));
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                String creds = "API_USER:API_PASSWORD";
                // NO_WRAP keeps the encoded credentials on one line, as a header value must be.
                headers.put("Authorization", "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP));
                return headers;
            }
        };
        // No Volley caching, so reopening the screen shows current orders.
        request.setShouldCache(false);
        queue.add(request);
    }

    /**
     * Every field is read with getString or getBoolean, so a key absent from the JSON throws
     * instead of defaulting.
     */
    private static OrderListModel toModel(JSONObject o) throws JSONException {
        OrderListModel m = new OrderListModel();
        m.setOrderid(o.getString("orderid"));
        m.setSalesorder_id(o.getString("salesorder_id"));
        m.setContactid(o.getString("contactid"));
        m.setOrdderStatus(o.getString("order_status"));
        m.setProcessing_status(o.getString("processing_status"));
        m.setPayment_status(o.getString("payment_status"));
        m.setOrderdate(o.getString("order_date"));
        m.setPickupdate(o.getString("pickup_date"));
        m.setPickuptime(o.getString("pickup_time"));
        m.setDeliveryDate(o.getString("delivery_date"));
        m.setDeliveryTime(o.getString("delivery_time"));
        m.setTotalbill(o.getString("totalbill"));
        m.setTotal_payable(o.getString("total_payable"));
        m.setTurnaround(o.getString("turnaround"));
        m.setInstruction(o.getString("instruction"));
        m.setCategory(o.getString("category"));
        m.setRider(o.getString("rider"));
        m.setPreponable(o.getBoolean("preponable"));
        return m;
    }
}
