/*
 * Collects a flat number, landmark, locality and address type, and checks that each one is filled.
 * It then sends the joined address to the address service in one POST whose parameters all sit in
 * the query string. Edit mode pre-fills the fields from the extras and keeps the city that came
 * with them. The locality row opens ChooseLocality, and its result refreshes both locality and
 * city. On a "true" success the screen returns RESULT_OK and closes; in review mode it first
 * copies the values into SelectAddress.
 */
package com.ixvorix.mylaundry;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvorix.HelperEditProfile;
import com.ixvorix.utill.Callback;
import com.ixvorix.utill.Constant;
import com.ixvorix.utill.PostRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds or edits a saved address. The "mode" extra is "Add" (SelectAddress), "Edit" (AddressAdapter,
 * with primary_key, city, flat_no, landmark, typearea, chooselocality) or "review" (ReviewActivity,
 * which reads the address back from SelectAddress's static fields after the result).
 * The address is saved as "flat,landmark,locality,type,area" (a comma inside a field is sent as
 * ";"), the area being the city, the same value the app sends as "city" elsewhere
 * (Constant.getLocation, which ChooseLocality sets to the picked locality).
 */
public class AddAddress extends Activity {

    private EditText flat_et, landmark_et;
    private TextView locality_tv, home_tv, office_tv, other_tv;
    private ProgressBar ap_pb;
    /**
     * type holds the chosen label text, and "" means none yet; save refuses to send while it is
     * empty. mode, primary_key and city start null and are set in onCreate.
     */
    private String mode, primary_key, city, type = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_address);
        HelperEditProfile.init(getApplicationContext());
        Bundle extras = getIntent().getExtras();
        mode = extras.getString("mode");

        flat_et = (EditText) findViewById(R.id.input_flat);
        landmark_et = (EditText) findViewById(R.id.input_society);
        locality_tv = (TextView) findViewById(R.id.input_autocomplete);
        home_tv = (TextView) findViewById(R.id.home_label);
        office_tv = (TextView) findViewById(R.id.office_label);
        other_tv = (TextView) findViewById(R.id.other_label);
        ap_pb = (ProgressBar) findViewById(R.id.ap_pb);
        ap_pb.setVisibility(View.GONE);

        TextView title = (TextView) findViewById(R.id.actionbar_custom_title);
        // Add and review modes keep the stored location as the city; Edit replaces it with the
        // city passed in the extras.
        city = Constant.getLocation(this);
        if (mode.equals("Edit")) {
            title.setText("EDIT ADDRESS");
            primary_key = extras.getString("primary_key");
            city = extras.getString("city");
            flat_et.setText(extras.getString("flat_no"));
            landmark_et.setText(extras.getString("landmark"));
            locality_tv.setText(extras.getString("chooselocality"));
            setType(extras.getString("typearea"));
        } else {
            title.setText("ADD ADDRESS");
        }

        // One listener serves all three labels and passes the tapped label's own text to setType,
        // so a tap always matches a label.
        View.OnClickListener typeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setType(((TextView) v).getText().toString());
            }
        };
        home_tv.setOnClickListener(typeListener);
        office_tv.setOnClickListener(typeListener);
        other_tv.setOnClickListener(typeListener);

        locality_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ChooseLocality answers with result code 4 and the pick under "locationuser".
                startActivityForResult(new Intent(AddAddress.this, ChooseLocality.class), 2);
            }
        });
        findViewById(R.id.back_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.saveAddress).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    /**
     * Marks one of Home / Office / Other as the address type (case-insensitive match on the
     * label text); any other value leaves no type chosen.
     */
    private void setType(String value) {
        // Cleared first, so a value that matches no label, such as null or "Shop", leaves no type
        // and all three labels unhighlighted.
        type = "";
        for (TextView tv : new TextView[]{home_tv, office_tv, other_tv}) {
            boolean chosen = tv.getText().toString().equalsIgnoreCase(value);
            if (chosen) {
                type = tv.getText().toString();
            }
            // Every label is repainted on each call, so only the chosen one keeps the primary
            // background and white text.
            tv.setBackgroundResource(chosen ? R.color.colorPrimary : R.color.white);
            tv.setTextColor(getResources().getColor(chosen ? R.color.white : R.color.textColorBlack));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 2 with result 4 is handled. Backing out of ChooseLocality returns another
        // code and leaves locality and city unchanged.
        if (requestCode == 2 && resultCode == 4) {
            locality_tv.setText(data.getStringExtra("locationuser"));
            city = Constant.getLocation(this);
        }
    }

    private void save() {
        // Trimmed values are checked in the order flat, landmark, locality, type, and only the
        // first missing one is reported. They are final because the callback reuses them.
        final String flat = flat_et.getText().toString().trim();
        final String landmark = landmark_et.getText().toString().trim();
        final String locality = locality_tv.getText().toString().trim();
        if (flat.isEmpty()) {
            Toast.makeText(this, "Please enter your flat / house number", Toast.LENGTH_LONG).show();
        } else if (landmark.isEmpty()) {
            Toast.makeText(this, "Please enter a landmark", Toast.LENGTH_LONG).show();
        } else if (locality.isEmpty()) {
            Toast.makeText(this, "Please choose your locality", Toast.LENGTH_LONG).show();
        } else if (type.isEmpty()) {
            Toast.makeText(this, "Please choose Home, Office or Other", Toast.LENGTH_LONG).show();
        } else {
            // For example, flat "A-4, Block B", landmark "Park", locality "Sector 5", type "Home"
            // and city "Delhi" give "A-4; Block B,Park,Sector 5,Home,Delhi".
            String address = field(flat) + "," + field(landmark) + "," + field(locality) + "," + field(type) + "," + field(city);
            // contactid falls back to "" when none is stored. Only Edit sends mode=edit with the
            // row id; Add and review both send mode=add. Address and city are URL-encoded, so
            // commas travel as %2C and spaces as +.
            String url = "https://crm.washapp.example/ums_integration/web_usersaddresssaved.php?contactid="
                    + HelperEditProfile.read("contactid", "")
                    + (mode.equals("Edit") ? "&mode=edit&id=" + primary_key : "&mode=add")
                    + "&address=" + encode(address) + "&city=" + encode(city);
            ap_pb.setVisibility(View.VISIBLE);
            new PostRequest(new Callback() {
                @Override
                public void result(String result) {
                    ap_pb.setVisibility(View.GONE);
                    // A null result is treated as a failed connection; the progress bar has
                    // already been hidden above.
                    if (result == null) {
                        Toast.makeText(AddAddress.this, "Please check your internet connection", Toast.LENGTH_LONG).show();
                        return;
                    }
                    try {
                        JSONObject ob = new JSONObject(result);
                        // The server's msg is shown whenever the reply parses. Any success value
                        // other than "true" keeps the screen open for another try.
                        Toast.makeText(AddAddress.this, ob.getString("msg"), Toast.LENGTH_LONG).show();
                        if (ob.getString("success").equals("true")) {
                            // The values are copied before finish so that, in review mode, the
                            // caller can read the new address back after the result.
                            if (mode.equals("review")) {
                                SelectAddress.FLATNO = flat;
                                SelectAddress.LANDMARK = landmark;
                                SelectAddress.CHOOSELOCALITY = locality;
                                SelectAddress.AREATYPE = type;
                                SelectAddress.DELIVERYAREA = city;
                            }
                            setResult(RESULT_OK);
                            finish();
                        }
                    } catch (JSONException e) {
                        // A reply that is not JSON, or that lacks msg or success, gets the same
                        // connection message.
                        Toast.makeText(AddAddress.this, "Please check your internet connection", Toast.LENGTH_LONG).show();
                    }
                }
            }, url, "POST", "").execute();
        }
    }

    /** The address string is comma separated, so a comma inside a field travels as ";". */
    private static String field(String value) {
        return value.replace(",", ";");
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this raw fallback is not
            // expected to run.
            return value;
        }
    }
}
