/*
 * Fetches the price list for the stored city and flattens each category into one row list, a
 * header row followed by its items for every group, shown as one pager page per category with tab
 * titles. The static cartView and cart let PriceListAdapter reach the cart bar and counts through
 * getCartView and getCart. onCreate swaps in a fresh empty cart each time the activity is created,
 * so counts never carry over from an earlier visit. Back hides the help overlay before leaving for
 * MainActivity.
 */
package com.ixvorix.mylaundry;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.tabs.TabLayout;
import com.ixvorix.navAdapter.PriceListAdapter;
import com.ixvorix.navmodel.PriceModel;
import com.ixvorix.utill.Constant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Price list with one tab per category. Each tab lists header and item rows through
 * PriceListAdapter, which writes counts into the shared cart and updates the cart bar.
 */
public class PriceEstimator extends AppCompatActivity {

    /** The activity's root view: holds the cart bar, the pager and the help overlay. */
    private static View cartView;
    /** category -> (label -> count), written by PriceListAdapter. */
    private static Map<String, Map<String, Integer>> cart;

    /**
     * Parallel lists: index i of both describes tab i. They are filled only in the response
     * handler, before setupPager reads them.
     */
    private final List<String> categories = new ArrayList<>();
    private final List<List<PriceModel>> pages = new ArrayList<>();
    private ProgressBar p_pb;
    private RelativeLayout info_rl;

    public static View getCartView() {
        return cartView;
    }

    public static Map<String, Map<String, Integer>> getCart() {
        return cart;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated here rather than by resource id so the same root view can be kept in cartView
        // for the adapters.
        cartView = LayoutInflater.from(this).inflate(R.layout.main_tab, null);
        setContentView(cartView);
        // A new map per creation; the earlier one is dropped along with its counts.
        cart = new HashMap<>();

        ((TextView) findViewById(R.id.actionbar_custom_title)).setText("Price Estimator");
        findViewById(R.id.back_icon).setOnClickListener(v -> onBackPressed());

        info_rl = (RelativeLayout) findViewById(R.id.info_rl);
        // One listener for both, so tapping anywhere on the overlay or its close button hides it.
        View.OnClickListener closeInfo = v -> info_rl.setVisibility(View.GONE);
        info_rl.setOnClickListener(closeInfo);
        findViewById(R.id.info_close).setOnClickListener(closeInfo);

        p_pb = (ProgressBar) findViewById(R.id.p_pb);
        getPriceList();
    }

    /**
     * Expects {"success":"true","data":[{"category","groups":[{"header","items":[{label, price,
     * image_url}]}]}]}. A header row carries its group's first item image, shown by its help icon.
     */
    private void getPriceList() {
        p_pb.setVisibility(View.VISIBLE);
        RequestQueue queue = Volley.newRequestQueue(this);
        StringRequest sr = new StringRequest(Request.Method.POST,
                "https://crm.service.example/web_services/android_app/api/get_price_list.php",
                response -> {
                    // Hidden as soon as any reply arrives, before parsing.
                    p_pb.setVisibility(View.GONE);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.getString("success").equals("true")) {
                            JSONArray data = jsonObject.getJSONArray("data");
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject category = data.getJSONObject(i);
                                String name = category.getString("category");
                                List<PriceModel> rows = new ArrayList<>();
                                JSONArray groups = category.getJSONArray("groups");
                                for (int j = 0; j < groups.length(); j++) {
                                    JSONObject group = groups.getJSONObject(j);
                                    JSONArray items = group.getJSONArray("items");
                                    // An empty items array makes getJSONObject(0) throw; the catch
                                    // then shows a toast and setupPager never runs.
                                    String helpImage = items.getJSONObject(0).getString("image_url");
                                    // Header rows carry the price "0" and use the group's header
                                    // text as their label.
                                    rows.add(new PriceModel("header", name, group.getString("header"), "0", helpImage));
                                    for (int k = 0; k < items.length(); k++) {
                                        JSONObject item = items.getJSONObject(k);
                                        rows.add(new PriceModel("item", name, item.getString("label"),
                                                item.getString("price"), item.getString("image_url")));
                                    }
                                }
                                // Added only after all its rows are built, so the two lists keep
                                // the same length when a later category fails to parse.
                                categories.add(name);
                                pages.add(rows);
                            }
                            // Runs once, after every category has been parsed; example: two
                            // categories with two groups of three items each give two pages of
                            // eight rows.
                            setupPager();
                        } else {
                            Toast.makeText(PriceEstimator.this, jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(PriceEstimator.this, "Please check your internet connection", Toast.LENGTH_LONG).show();
                    }
                }, error -> {
            p_pb.setVisibility(View.GONE);
            Toast.makeText(PriceEstimator.this, "Please check your internet connection", Toast.LENGTH_LONG).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Prices are requested for the city returned by Constant.getLocation.
                params.put("city", Constant.getLocation(PriceEstimator.this));
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Basic " + Base64.encodeToString("API_USERNAME:API_PASSWORD".getBytes(), Base64.NO_WRAP));
                return headers;
            }
        };
        // No caching, so each visit reloads current prices.
        sr.setShouldCache(false);
        queue.add(sr);
    }

    private void setupPager() {
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        // Pages are plain views, not fragments; a page rebuilt after destroyItem gets a new
        // PriceListAdapter, so only what is in the shared cart outlasts it.
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return categories.get(position);
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                View page = getLayoutInflater().inflate(R.layout.fragment_one, container, false);
                ListView listView = (ListView) page.findViewById(R.id.priceList);
                // Each adapter gets its own page rows and the root view that holds the cart bar.
                listView.setAdapter(new PriceListAdapter(PriceEstimator.this, pages.get(position), listView, cartView));
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                // Removes the view that instantiateItem added and returned.
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // instantiateItem returns the page view itself, so identity is the match.
                return view == object;
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);
    }

    /** Back closes the help image first; otherwise it returns to the home screen. */
    @Override
    public void onBackPressed() {
        if (info_rl.getVisibility() == View.VISIBLE) {
            info_rl.setVisibility(View.GONE);
            return;
        }
        // Starts a new MainActivity with SESSION_ID "0" and finishes this one, instead of
        // returning to whatever screen opened it.
        Intent in = new Intent(PriceEstimator.this, MainActivity.class);
        in.putExtra("SESSION_ID", "0");
        startActivity(in);
        finish();
    }
}
