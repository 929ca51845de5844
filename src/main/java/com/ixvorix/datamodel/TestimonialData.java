/*
 * Shows customer testimonials from a local SQLite table first, then refreshes them from the
 * backend. getTestimonialData reads the cached rows into the shared modelArrayList, passes that
 * list to the adapter, and starts get_data. When the POST response arrives, get_data replaces
 * every table row and refills the same list instance before passing it to the adapter again. The
 * list returned to the caller is therefore the cached snapshot at return time, but its contents
 * change later when the refresh succeeds.
 */
package com.ixvorix.datamodel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.ixvorix.navAdapter.TestimonialAdapter;
import com.ixvorix.navmodel.TestimonialModel;
import com.ixvorix.utill.AppPrefrence;
import com.ixvorix.utill.Pickhelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestimonialData {

    private final Context context;
    private final TestimonialAdapter testimonialAdapter;
    private SQLiteDatabase db;
    private Pickhelper dbhelper;
    /**
     * One list instance, reused by both the cache read and the network refresh and handed to the
     * adapter each time.
     */
    private final ArrayList<TestimonialModel> modelArrayList = new ArrayList<>();

    public TestimonialData(Context context, TestimonialAdapter testimonialAdapter) {
        this.context = context;
        this.testimonialAdapter = testimonialAdapter;
    }


    public ArrayList<TestimonialModel> getTestimonialData()
    {
        dbhelper = new Pickhelper(context);
        db = dbhelper.getWritableDatabase();
        // The table must exist before the SELECT below, so a first run with an empty database gets
        // an empty list rather than an error.
        db.execSQL("CREATE TABLE IF NOT EXISTS cust_testimonial("
                + "primarykey integer primary key autoincrement,name TEXT,image_url TEXT,"
                + "profession TEXT,testimonial TEXT,"
                + "deliverylocation" + "TEXT, TEXT)");

        String selectquery = "SELECT * FROM cust_testimonial";
        Cursor c = db.rawQuery(selectquery, null);
        // Cleared because the list is a field: calling this twice would otherwise show every
        // cached row twice.
        modelArrayList.clear();
        // An empty table makes moveToFirst false, so the adapter receives an empty list.
        if (c.moveToFirst()) {

            do {
                TestimonialModel model = new TestimonialModel();
                // Column indexes follow the declared order, with primarykey at 0: 1 is name, 2
                // image_url, 3 profession and 4 testimonial.
                model.setName(c.getString(1));
                model.setProfession(c.getString(3));
                model.setImage_url(c.getString(2));
                model.setTestimonial(c.getString(4));
                modelArrayList.add(model);
            }
            while (c.moveToNext());
        }
        // Cursor and database are closed before the network call, which opens its own connection
        // in the callback.
        c.close();
        db.close();
        // The adapter shows cached rows immediately; the refresh below replaces them only if the
        // server answers successfully.
        testimonialAdapter.set_data(modelArrayList);
        get_data();
        return modelArrayList;
    }


    /**
     * Posts the stored mobile number and, on a success reply, rewrites the cache and the list from
     * the "data" array. A network error runs the empty error listener, so the cached rows stay on
     * screen.
     */
    private void get_data() {
        RequestQueue queue = Volley.newRequestQueue(context);
        StringRequest postRequest = new StringRequest(Request.Method.POST,
                "https://crm.cleaning-service.example/web_services/android_app/api/get_testimonials.php",
                response -> {
                    try {

                        JSONObject jobj = new JSONObject(response);
                        // Any other "success" value leaves both the table and the list unchanged.
                        if (jobj.getString("success").equals("true")) {
                            JSONArray testimonial = jobj.getJSONArray("data");
                            dbhelper = new Pickhelper(context);
                            db = dbhelper.getWritableDatabase();
                            // All old rows go first, so the table mirrors exactly the server's
                            // current list.
                            db.execSQL("DELETE FROM cust_testimonial");
                            modelArrayList.clear();
                            // If an entry lacks one of the four fields, getString throws and the
                            // catch is reached. The rows inserted so far stay in the table, the
                            // list holds only those entries, and the adapter is not updated.
                            for (int i = 0; i < testimonial.length(); i++) {
                                JSONObject testimonialdetails = testimonial.getJSONObject(i);
                                ContentValues values = new ContentValues();
                                values.put("name", testimonialdetails.getString("name"));
                                values.put("image_url", testimonialdetails.getString("image_url"));
                                values.put("profession", testimonialdetails.getString("profession"));
                                values.put("testimonial", testimonialdetails.getString("testimonial"));
                                db.insert("cust_testimonial", null, values);
                                TestimonialModel model = new TestimonialModel();
                                model.setName(testimonialdetails.getString("name"));
                                model.setProfession(testimonialdetails.getString("profession"));
                                model.setImage_url(testimonialdetails.getString("image_url"));
                                model.setTestimonial(testimonialdetails.getString("testimonial"));
                                modelArrayList.add(model);

                            }
                            // The adapter is updated once, after every entry has been inserted.
                            testimonialAdapter.set_data(modelArrayList);
                            db.close();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> {

                }) {
            // Sent as the POST form body.
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                params.put("primary_number", AppPrefrence.getMobile(context));
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                // The Basic header is the Base64 of "user:password"; NO_WRAP keeps the value on
                // one line with no trailing newline.
                String credentials = "API_USER:API_PASSWORD";
                String auth = "Basic "
                        + Base64.encodeToString(credentials.getBytes(),
                        Base64.NO_WRAP);
                headers.put("Authorization", auth);
                return headers;
            }

        };

        // Without this, Volley could serve a cached response instead of fresh testimonials.
        postRequest.setShouldCache(false);
        // Add the request to the RequestQueue.
        queue.add(postRequest);
    }
}
