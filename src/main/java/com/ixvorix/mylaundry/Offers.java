/*
 * Loads the offer list from the server and shows it in a ListView. onCreateView sets the toolbar
 * title, logs an analytics event with the mobile number, and calls setListData. setListData sends
 * a Volley POST with Basic auth, and its reply handler turns each JSON offer into an
 * OfferListModel and installs a fresh OfferListAdapter.
 */
package com.ixvorix.mylaundry;

import android.app.Fragment;
import android.graphics.Color;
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
import com.flurry.android.FlurryAgent;
import com.google.android.material.snackbar.Snackbar;
import com.ixvorix.navAdapter.OfferListAdapter;
import com.ixvorix.navmodel.OfferListModel;
import com.ixvorix.utill.AppPrefrence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Offers extends Fragment
{
    private TextView title;
    /**
     * Replaced with a new list on each reply, never appended to across calls.
     */
    private List<OfferListModel> offerList;
    private ListView offerListView;
    private View rootView;
    private ProgressBar ol_pb;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rootView = inflater.inflate(R.layout.offer_layout, container, false);
        title = (TextView)getActivity().findViewById(R.id.toolbar_title);
        title.setText("Offers");
        offerListView = rootView.findViewById(R.id.offer_list);
        ol_pb = (ProgressBar) rootView.findViewById(R.id.ol_pb);
        // Hidden until setListData shows it for the request.
        ol_pb.setVisibility(View.GONE);
        setListData();
        Map<String,String> mapdata = new HashMap<>();
        mapdata.put("mobile", AppPrefrence.getMobile(getActivity()));
        FlurryAgent.logEvent("offer",mapdata);
        return rootView;

    }

    /**
     * POSTs the stored mobile number as primary_number and fills the list from the "data" array of
     * a reply whose success is "true". The spinner is hidden on every reply and on attached
     * errors.
     */
    private void setListData() {
        ol_pb.setVisibility(View.VISIBLE);
        RequestQueue queue = Volley.newRequestQueue(getActivity());
        StringRequest myReq = new StringRequest(Request.Method.POST,
                "https://crm.cleanclothes.example/web_services/android_app/getOfferList.php",
                response -> {
                    // A fresh empty list per reply means a "false" reply shows an empty list.
                    offerList = new ArrayList<OfferListModel>();
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if(jsonObject.getString("success").equals("true"))
                        {
                            JSONArray offers = jsonObject.getJSONArray("data");
                            // Walks the array from the last element to the first, so a reply [A,
                            // B, C] is listed as C, B, A.
                            for(int i = offers.length() - 1; i >= 0; i--)
                            {
                                JSONObject offer = offers.getJSONObject(i);
                                OfferListModel model = new OfferListModel();
                                // A missing key throws JSONException and jumps to the catch below;
                                // offers added before the bad one are still shown.
                                model.setCouponCode(offer.getString("couponCode"));
                                model.setCouponDescription(offer.getString("coupon_description"));
                                model.setTitle(offer.getString("title"));
                                model.setExpiryDate(offer.getString("expiry_date"));
                                model.setImageUrl(offer.getString("imageUrl"));
                                model.setSuccessMessage(offer.getString("successMessage"));
                                offerList.add(model);

                            }
                        }
                        else if(jsonObject.getString("success").equals("false"))
                        {
                            // A "false" reply shows the server's msg text and leaves the list
                            // empty.
                            Snackbar snackbar = Snackbar
                                    .make(rootView, jsonObject.getString("msg"), Snackbar.LENGTH_LONG);
                            snackbar.setActionTextColor(Color.WHITE).show();
                        }
                    } catch (JSONException e) {
                        Snackbar snackbar = Snackbar
                                .make(rootView, "Please check your internet connection", Snackbar.LENGTH_LONG);
                        snackbar.setActionTextColor(Color.WHITE).show();
                        e.printStackTrace();
                    }
                    // Runs after every JSON outcome, so the view always gets the list built so
                    // far, even when it is empty.
                    offerListView.setAdapter(new OfferListAdapter(getActivity(), offerList));
                    offerListView.deferNotifyDataSetChanged();
                    ol_pb.setVisibility(View.GONE);
                }, error -> {
            // Errors are ignored once the fragment is detached, because the views and getActivity
            // are no longer usable.
            if (!isAdded()) return;   // the user left this screen before the reply
            ol_pb.setVisibility(View.GONE);
            Toast.makeText(getActivity(),"Please check your internet connection",Toast.LENGTH_LONG).show();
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
                String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                headers.put("Authorization", auth);
                return headers;
            }

        };
        // Each load reaches the server instead of reusing a cached response.
        myReq.setShouldCache(false);
        queue.add(myReq);
    }
}
