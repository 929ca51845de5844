/*
 * Loads the user's wallet transactions with one POST and, only on a success reply, builds a
 * three-tab pager whose tabs all receive the same data array as a JSON string. Each tab is a
 * TransactionFragment whose arguments carry its category name and that string. A failed or
 * malformed reply shows a toast and leaves the pager without an adapter. The progress bar is
 * hidden after every outcome.
 */
package com.ixvorix.mylaundry;

import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.tabs.TabLayout;
import com.ixvorix.utill.AppPrefrence;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MyCash history: fetches the user's wallet transactions once and shows them in three tabs (ALL,
 * MONEY IN, MONEY OUT), each a TransactionFragment that filters the same JSON array by category.
 */
public class MyCashTransaction extends AppCompatActivity {

    /**
     * Tab order: the index is the pager position used by getItem and getTitle, and the length is
     * the tab count.
     */
    private static final String[] categories = {"ALL", "MONEY IN", "MONEY OUT"};
    private ProgressBar mta_pb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mycash_transaction_activity);
        ((TextView) findViewById(R.id.actionbar_custom_title)).setText("MY CASH HISTORY");
        findViewById(R.id.back_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mta_pb = (ProgressBar) findViewById(R.id.mta_pb);
        getTransactions();
    }

    private void getTransactions() {
        mta_pb.setVisibility(View.VISIBLE);
        RequestQueue queue = Volley.newRequestQueue(this);
        StringRequest myReq = new StringRequest(Request.Method.POST,
                "https://crm.cleanclothes.example/web_services/coupon_code/getTransactions.php",
                response -> {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.getString("success").equals("true")) {
                            // The array is serialized back to a string so it can travel in each
                            // fragment's argument Bundle.
                            setup_tabs(jsonObject.getJSONArray("data").toString());
                        } else {
                            // optString falls back to the given text when msg is absent, where
                            // getString would throw into the catch.
                            Toast.makeText(MyCashTransaction.this, jsonObject.optString("msg", "No transactions found"), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(MyCashTransaction.this, "Please check your internet connection", Toast.LENGTH_LONG).show();
                    }
                    // Placed after the try so the spinner goes away on success, on server failure
                    // and on bad JSON alike.
                    mta_pb.setVisibility(View.GONE);
                }, error -> {
            Toast.makeText(MyCashTransaction.this, "Please check your internet connection", Toast.LENGTH_LONG).show();
            mta_pb.setVisibility(View.GONE);
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // The server selects transactions by the stored mobile number.
                params.put("primary_number", AppPrefrence.getMobile(MyCashTransaction.this));
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                String creds = "API_USER:API_PASSWORD";
                headers.put("Authorization", "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP));
                return headers;
            }
        };
        myReq.setShouldCache(false);
        queue.add(myReq);
    }

    private void setup_tabs(String data) {
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        TabsAdapter adapter = new TabsAdapter(getSupportFragmentManager(), data);
        viewPager.setAdapter(adapter);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Creates one tab per adapter page titled from getPageTitle; the loop then swaps each
        // default label for the custom tab layout.
        tabLayout.setupWithViewPager(viewPager);
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            View tab = LayoutInflater.from(this).inflate(R.layout.transaction_tab, null);
            ((TextView) tab.findViewById(R.id.tab)).setText(adapter.getTitle(i));
            // getTabAt cannot return null here because i stays below getTabCount.
            tabLayout.getTabAt(i).setCustomView(tab);
        }
    }

    /**
     * Static, so it keeps no reference to the activity; it reads only the static categories and
     * its own data string.
     */
    private static class TabsAdapter extends FragmentPagerAdapter implements ViewPagerTabProvider {
        private final String data;

        TabsAdapter(FragmentManager fm, String data) {
            // With this behavior only the visible tab's fragment reaches RESUMED; the others stop
            // at STARTED.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            this.data = data;
        }

        @Override
        public Fragment getItem(int position) {
            Bundle args = new Bundle();
            args.putString("category", categories[position]);
            args.putString("data", data);
            TransactionFragment fragment = new TransactionFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return categories.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getTitle(position);
        }

        /**
         * Same text as getPageTitle, used to fill the custom tab views.
         */
        @Override
        public String getTitle(int position) {
            return categories[position];
        }
    }
}
