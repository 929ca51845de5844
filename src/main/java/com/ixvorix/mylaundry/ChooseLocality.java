/*
 * Lets the user pick a delivery locality by searching place names. On creation, get_url_data
 * fetches from the backend a query suffix, which it stores in the "api_url" preferences, and a
 * list of operational cities. Typing three or more characters schedules a Places Autocomplete
 * lookup, and get_data fills the suggestion list with each prediction's description. Tapping a
 * suggestion saves it through Constant.setLocation, returns it as extra "locationuser" with result
 * code 4, and finishes. Lookups made before the suffix arrives use the default in get_url. The
 * handler is shared between the text watcher and onDestroy.
 */
package com.ixvorix.mylaundry;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.material.snackbar.Snackbar;
import com.ixvorix.utill.Constant;
import com.ixvorix.utill.CurrentLocation;
import com.ixvorix.utill.LocationService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//SEARCH BOX
public class ChooseLocality extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private TextView term;
    private ListView location_lv, cities_lv;
    /**
     * Replaced with a new adapter on every result and on every clear.
     */
    private ArrayAdapter<String> adapter_location;
    /**
     * Created lazily on the first input of three or more characters; it stays null until then,
     * hence the null checks.
     */
    private Handler handler;
    private LinearLayout info_ll;
    private ProgressDialog progressDialog;
    private ProgressBar loading_spinner;
    private View rootView;
    private LocationService locationService;
    private RelativeLayout currentLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.locality_activity);

        term = this.findViewById(R.id.term);
        location_lv = this.findViewById(R.id.location_lv);
        cities_lv = this.findViewById(R.id.operational_city_lv);
        info_ll = this.findViewById(R.id.info_ll);
        loading_spinner = this.findViewById(R.id.loading_spinner);
        rootView = findViewById(R.id.root_view);
        currentLocation = this.findViewById(R.id.currentLocation);
        ImageView backIcon = this.findViewById(R.id.back_icon);

        // Started before any typing so that later autocomplete URLs can use the stored suffix.
        get_url_data();

        term.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only inputs of 3 or more characters trigger a lookup; 1–2 characters clear the
                // suggestions, and an empty box shows the info panel again. Text cut below 3
                // characters drops the lookup still pending.
                if (s.length() <= 2 && handler != null)
                    handler.removeCallbacksAndMessages(null);
                // Example: typing "Del" schedules get_data("Del") in 500 ms. Typing "Delh" within
                // that time removes the pending lookup and schedules get_data("Delh"), so only the
                // last text is sent.
                if (s.length() > 2) {
                    // Debounce the autocomplete request while the user is typing
                    Runnable runnable = new Runnable() {

                        @Override
                        public void run() {
                            get_data(s.toString());
                        }
                    };
                    if (handler != null)
                        handler.removeCallbacksAndMessages(null);
                    else
                        handler = new Handler();
                    handler.postDelayed(runnable, 500);
                    // The suggestion list is shown and the info panel and spinner are hidden while
                    // the lookup waits.
                    location_lv.setVisibility(View.VISIBLE);
                    info_ll.setVisibility(View.GONE);
                    loading_spinner.setVisibility(View.GONE);
                } else if (s.length() == 0) {
                    location_lv.setVisibility(View.GONE);
                    info_ll.setVisibility(View.VISIBLE);
                } else {
                    // For one or two characters, an empty adapter clears old suggestions while the
                    // list stays visible.
                    adapter_location = new ArrayAdapter<>(ChooseLocality.this, R.layout.location_tv, new String[0]);
                    location_lv.setAdapter(adapter_location);
                    location_lv.deferNotifyDataSetChanged();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        currentLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCurrentLocation();
            }
        });

        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the screen with the activity's default back handling and sets no result.
                ChooseLocality.super.onBackPressed();
            }
        });

    }

    /**
     * Sends one autocomplete GET for the given text and replaces the suggestion list with the
     * prediction descriptions.
     */
    public void get_data(String s) {
        String url = getPlaceAutoCompleteUrl(s);
        // A new request queue is created on every call.
        RequestQueue queue = Volley.newRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.GET,
                url,
                response -> {
                    try {
                        JSONObject jobj = new JSONObject(response);

                        // Only status "OK" updates the list; any other status leaves the previous
                        // suggestions in place.
                        if (jobj.getString("status").equals("OK")) {
                            JSONArray results = jobj.getJSONArray("predictions");
                            // Sized to the number of predictions, so each slot is filled by the
                            // loop.
                            String[] array_location = new String[results.length()];
                            for (int i = 0; i < results.length(); i++) {
                                JSONObject jsonobj = results.getJSONObject(i);
                                array_location[i] = jsonobj.getString("description");
                            }
                            adapter_location = new ArrayAdapter<>(this, R.layout.location_tv, array_location);
                            location_lv.setAdapter(adapter_location);
                            location_lv.deferNotifyDataSetChanged();
                            // The click listener is attached only after the first successful
                            // result; before that, tapping the list does nothing.
                            set_listener();
                        }
                    } catch (JSONException e) {
                        Snackbar.make(rootView, "Please check your internet connection", Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).show();
                        e.printStackTrace();
                    }
                },
                error -> Snackbar.make(rootView, "Please check your internet connection", Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).show()) {
            // Volley sends params as a body only for POST and PUT, so for this GET the empty map
            // has no effect.
            protected Map<String, String> getParams() {

                return new HashMap<>();
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                String credentials = "API_USER:API_PASSWORD";
                String auth = "Basic "
                        + Base64.encodeToString(credentials.getBytes(),
                        Base64.NO_WRAP);
                headers.put("Authorization", auth);
                return headers;
            }


        };

        request.setShouldCache(false);
        // Add the request to the RequestQueue.
        queue.add(request);
    }

    /**
     * Builds the lookup URL as the encoded input, then "&key=", then the stored suffix. For
     * example, "New Delhi" becomes "input=New+Delhi", because URLEncoder turns spaces into "+".
     */
    private String getPlaceAutoCompleteUrl(String input) {
        StringBuilder urlString = new StringBuilder("https://maps.googleapis.com/maps/api/place/autocomplete/json?input=");
        try {
            urlString.append(URLEncoder.encode(input, "utf8"));
        } catch (
                UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        urlString.append("&key=")
                .append("YOUR_GOOGLE_API_KEY");
        // The suffix is appended as it stands, so it must start with "&" to form a separate query
        // parameter.
        urlString.append(get_url());
        return urlString.toString();
    }

    /**
     * Returns the suffix saved by get_url_data, or the built-in default if nothing has been saved
     * yet.
     */
    private String get_url() {
        SharedPreferences preferences = getSharedPreferences("api_url", MODE_PRIVATE);
        return preferences.getString("url", "&location=28.572123,77.202301&radius=160&key=YOUR_GOOGLE_API_KEY");
    }

    /**
     * Fetches the query suffix and the operational cities. The response must contain "url" and
     * "cities"; a missing key throws JSONException and shows the connectivity message.
     */
    private void get_url_data() {
        RequestQueue queue = Volley.newRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.GET,
                "https://crm.cleaning-service.example/web_services/android_app/api/get_location_url.php",
                response -> {
                    try {
                        JSONObject jobj = new JSONObject(response);
                        // The suffix is saved before the cities are read, so it stays stored even
                        // if "cities" is missing.
                        SharedPreferences preferences = getSharedPreferences("api_url", MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("url", jobj.getString("url"));
                        editor.apply();
                        JSONArray cities = jobj.getJSONArray("cities");
                        String[] list = new String[cities.length()];
                        for (int i = 0; i < cities.length(); i++) {
                            list[i] = cities.getString(i);
                        }
                        ArrayAdapter<String> adapter2 = new ArrayAdapter<>(this, R.layout.location_tv, list);
                        cities_lv.setAdapter(adapter2);
                        cities_lv.deferNotifyDataSetChanged();
                        // Cities are only shown for information; tapping one just tells the user
                        // to search instead.
                        cities_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                Toast toast = Toast.makeText(ChooseLocality.this, "Please select your locality in the search bar", Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        });
                        // The info panel is shown only if the search box is still empty, so it
                        // does not cover suggestions for text the user has already typed.
                        if (term.getText().toString().length() == 0) {
                            info_ll.setVisibility(View.VISIBLE);
                        }
                        // The spinner is hidden only on success; after an error it stays visible.
                        loading_spinner.setVisibility(View.GONE);
                    } catch (JSONException e) {
                        Snackbar.make(rootView, "Please check your internet connection", Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).show();
                        e.printStackTrace();
                    }
                },
                error -> Snackbar.make(rootView, "Please check your internet connection", Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).show()) {
            protected Map<String, String> getParams() {

                return new HashMap<>();
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                String credentials = "API_USER:API_PASSWORD";
                String auth = "Basic "
                        + Base64.encodeToString(credentials.getBytes(),
                        Base64.NO_WRAP);
                headers.put("Authorization", auth);
                return headers;
            }


        };

        request.setShouldCache(false);
        // Add the request to the RequestQueue.
        queue.add(request);
    }

    /**
     * Handles taps on suggestions: saves the tapped place, returns it to the caller and closes the
     * screen.
     */
    private void set_listener() {
        location_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The cast relies on each row of R.layout.location_tv being a TextView, which the
                // ArrayAdapter constructor used above also requires.
                TextView textView = (TextView) view;
                String loc = textView.getText().toString();

                Constant.setLocation(loc, ChooseLocality.this);
                Intent returnIntent = new Intent();
                returnIntent.putExtra("locationuser", loc);
                // The caller tells this result apart by code 4 and reads the extra "locationuser".
                setResult(4, returnIntent);

                finish();
            }
        });
    }

    /**
     * Saves the device's current address as the location, but unlike a suggestion tap it neither
     * sets a result nor closes the screen.
     */
    private void getCurrentLocation() {
        CurrentLocation locator = new CurrentLocation(ChooseLocality.this);
        locator.getCurrentLocation(new CurrentLocation.LocationInterface() {
            @Override
            public void onResult(String address) {
                Constant.setLocation(address, ChooseLocality.this);
            }

            @Override
            public void onError() {
            }
        }, true, true, true);
    }

    /**
     * The three connection callbacks are required by the implemented interfaces and do nothing.
     */
    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * On every resume, looks up the current address and stores it only while the saved location is
     * still the placeholder text, so a location the user already chose is never overwritten.
     */
    @Override
    protected void onResume() {
        super.onResume();
        CurrentLocation locator = new CurrentLocation(ChooseLocality.this);
        locator.getCurrentLocation(new CurrentLocation.LocationInterface() {
            @Override
            public void onResult(String address) {
                if (Constant.getLocation(ChooseLocality.this).equals("Select delivery Location...")) {
                    Constant.setLocation(address, ChooseLocality.this);
                }
            }

            @Override
            public void onError() {
            }
        }, false, false, false);
    }

    @Override
    protected void onDestroy() {
        // A lookup still pending when the screen closes is not sent.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

}
