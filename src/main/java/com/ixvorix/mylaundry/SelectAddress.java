/*
 * Shows the signed-in customer's saved addresses, fetched from a server, and lets them pick one
 * before moving on to scheduling. Each onResume clears the selection and calls setAddressList.
 * That method sends a user with no stored contact id to login; otherwise it posts a request whose
 * callback parses the addresses into adressList and binds an AddressAdapter. The adapter reports a
 * pick through selectaddress, which sets addressSelected, and asks for a refetch through
 * performaction. The proceed listener forwards the extras bundle to ScheduleActivity only after a
 * pick, and every non-null response also triggers a one-time wipe of a local address table.
 */
package com.ixvorix.mylaundry;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryPerformance;
import com.google.android.material.snackbar.Snackbar;
import com.ixvorix.HelperEditProfile;
import com.ixvorix.navAdapter.AddressAdapter;
import com.ixvorix.navmodel.AddressListModel;
import com.ixvorix.utill.AppPrefrence;
import com.ixvorix.utill.Callback;
import com.ixvorix.utill.Pickhelper;
import com.ixvorix.utill.PostRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectAddress extends Activity {

    private ListView addlist;
    private LinearLayout noAddress;
    private LinearLayout addAddress;
    private Button addButton;
    private Pickhelper dbhelper;
    private SQLiteDatabase db;
    private Bundle bundle;
    private String currentVersion;
    private ImageView back,next;
    private TextView toolbar_title;
    public static int ACTIVE_ADDRESS_POSITION;
    public static int ACTIVE_PRIMARY_POSITION;
    ProgressDialog progressDialog;
    public static String AREATYPE;
    public static String FLATNO;
    public static String DELIVERYAREA;
    public static String CHOOSELOCALITY;
    public static String LANDMARK;

    ProgressBar progressbar_dialog;

    /**
     * Parsed addresses, handed by reference to the adapter; cleared and refilled on each response,
     * so a bound adapter reads the same list.
     */
    private final ArrayList<AddressListModel> adressList = new ArrayList<AddressListModel>();

    /**
     * Selection flag compared as a string. It becomes "yes" only through the adapter's
     * selectaddress callback with status "done", and it goes back to "no" on every resume and
     * every rebuilt list, so a pick never outlives a refetch.
     */
    public String addressSelected = "no";

    private View rootView;
    /**
     * Opens AddAddress in "Add" mode and logs an "Add Address" event with the user's mobile
     * number. The add layout and the add button share this listener; the screen is started without
     * asking for a result, so the list refreshes through onResume when the user comes back.
     */
    private final View.OnClickListener addAddressListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent in = new Intent(SelectAddress.this, AddAddress.class);
            in.putExtra("mode","Add");
            startActivity(in);
            Map<String,String> flurryParams = new HashMap<String,String>();
            flurryParams.put("mobile",AppPrefrence.getMobile(SelectAddress.this));
            flurryParams.put("activity", "open");
            FlurryAgent.logEvent("Add Address", flurryParams);
        }
    };

    private final View.OnClickListener proceedForwardListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // An empty list and a list with no pick show the same prompt. Only when both checks
            // pass does it move on, carrying the extras this screen was built with under
            // "data_bundle".
            if (!adressList.isEmpty()) {
                if(addressSelected.equalsIgnoreCase("yes")){
                    Intent intent = new Intent(SelectAddress.this,ScheduleActivity.class);
                    intent.putExtra("data_bundle",bundle);
                    startActivity(intent);
                }else{
                    Snackbar.make(rootView,"Please select a address",Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).show();
                }

            }else{
                Snackbar.make(rootView,"Please select a address",Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).show();
            }


        }
    };



    private final View.OnTouchListener touchListener =  new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Toggling the pressed state forces the next arrow to redraw as pressed while the finger
            // is down. Returning false lets the layout's click listener still fire.
            next.setPressed(false);
            next.invalidate();
            next.setPressed(event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_CANCEL);
            next.invalidate();
            return false;
        }
    };


    /**
     * The launching intent must carry extras, since containsKey is called on them directly.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_address);
        rootView = findViewById(R.id.rootView);
        final Typeface typeface = Typeface.createFromAsset(getAssets(), "font/HelveticaNeue-Regular.ttf");
        toolbar_title = (TextView) findViewById(R.id.actionbar_custom_title);
        toolbar_title.setText("SELECT ADDRESS");
        // Must run before setAddressList reads the stored contact id.
        HelperEditProfile.init(getApplicationContext());


        toolbar_title.setTypeface(typeface);
        bundle = getIntent().getExtras();
        // Back from login, the extras this screen was first started with are nested under
        // "bundle_login", in the "data_bundle" it handed to login.
        if(bundle.containsKey("bundle_login")){
            bundle = bundle.getBundle("bundle_login").getBundle("data_bundle");
        }
        addlist = (ListView)findViewById(R.id.addressList);

        noAddress = (LinearLayout)findViewById(R.id.no_address);
        noAddress.setVisibility(View.GONE);
        addAddress = (LinearLayout)findViewById(R.id.add_address);
        addButton = (Button)findViewById(R.id.addButton);
        addAddress.setOnClickListener(addAddressListener);
        addButton.setOnClickListener(addAddressListener);
        progressbar_dialog=(ProgressBar) findViewById(R.id.progressbar_dialog);
        // The list is loaded by onResume, which follows.


        RelativeLayout address_button_layout =  (RelativeLayout)findViewById(R.id.reviewOrder);
        address_button_layout.setOnClickListener(proceedForwardListener);

        address_button_layout.setOnTouchListener(touchListener);



        back = (ImageView) findViewById(R.id.back_icon);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();

            }
        });

        next = (ImageView)findViewById(R.id.nextImage);
        // Tapping the arrow itself runs the same proceed check as tapping its layout.
        next.setOnClickListener(proceedForwardListener);
    }


    /**
     * Shows the spinner, then either redirects to login or starts the fetch. A contact id shorter
     * than two characters, or the literal "no", counts as not signed in; "no" has length 2, so the
     * length test alone would let it through. The login screen gets this screen's extras under
     * "data_bundle" plus a "from" marker.
     */
    private void setAddressList(){
        progressbar_dialog.setVisibility(View.VISIBLE);
        String contactid = HelperEditProfile.read("contactid","");
        if(contactid.length()<2||contactid.equalsIgnoreCase("")||contactid.equalsIgnoreCase("no")){
            Intent i = new Intent(this,LoginAcitivity.class);
            i.putExtra("data_bundle",bundle);
            i.putExtra("from","selectaddressscreen");
            startActivity(i);

        }else{
            String url = "https://crm.service.example/ums_integration/web_getaddressMGM.php?mobile="+ AppPrefrence.getMobile(getApplicationContext())+"&contactid="+contactid;
            // Sent as a POST with an empty body; the mobile number and contact id travel in the
            // query string, and the reply arrives in resultfetchingaddress.
            PostRequest request = new PostRequest(resultfetchingaddress,url,"POST","");
            request.execute();

        }

    }



    /**
     * Handles the address reply. A null result leaves the list untouched and skips the cleanup. A
     * reply without an "adress" key also leaves the list as it was, but the cleanup still runs. A
     * JSONException is printed and ends parsing at the point where it happened.
     */
    Callback resultfetchingaddress = new Callback() {

        @Override
        public void result(String result) {

            progressbar_dialog.setVisibility(View.GONE);
            if(result != null){

                try {
                    JSONObject ob = new JSONObject(result);
                    if(ob.has("adress")){
                        JSONArray adresses = ob.getJSONArray("adress");

                        // A rebuilt list has nothing selected. An empty array (the last address
                        // was deleted) empties the list and shows the no-address view.
                        adressList.clear();
                        addressSelected = "no";
                        if(adresses.length() > 0){
                            for(int i=0;i<=adresses.length()-1;i++){
                                String address = adresses.getJSONObject(i).getString("address");
                                // Each address string must split on commas into exactly five
                                // fields, with semicolons turned back into commas inside a field.
                                // For example "Flat 2;Block A,Main Road,North,Park,Gate" gives
                                // five fields, and the first becomes "Flat 2,Block A". Strings
                                // with no comma or a different field count are skipped, so a
                                // non-empty array can still produce an empty list.
                                if(address.contains(",")){
                                    String [] fields = address.split(",");
                                    if(fields.length==5){
                                        String id = adresses.getJSONObject(i).getString("id");
                                        String city = adresses.getJSONObject(i).getString("city");
                                        // Constructor order: the first four fields, then the id,
                                        // then the fifth field, then the city.
                                        adressList.add(new AddressListModel(fields[0].replace(";",","),fields[1].replace(";",","),fields[2].replace(";",","),fields[3].replace(";",","),id,fields[4].replace(";",","),city));
                                    }
                                }
                            }
                            // performaction refetches the whole list. selectaddress marks a pick
                            // only for status "done"; any other status leaves the flag as it was.
                            addlist.setAdapter(new AddressAdapter(SelectAddress.this, adressList, new AddressAdapter.changeAddressList() {

                                @Override
                                public void performaction() {
                                    setAddressList();
                                }

                                @Override
                                public void selectaddress(String status) {
                                    if(status.equalsIgnoreCase("done")){
                                        addressSelected = "yes";
                                    }

                                }
                            }));
                            if(adressList.isEmpty()){
                                noAddress.setVisibility(View.VISIBLE);

                                addAddress.setVisibility(View.GONE);
                            }else{
                                noAddress.setVisibility(View.GONE);
                                addAddress.setVisibility(View.VISIBLE);
                            }

                        } else {
                            addlist.setAdapter(null);
                            noAddress.setVisibility(View.VISIBLE);
                            addAddress.setVisibility(View.GONE);
                        }
                    }
                } catch (JSONException e) {

                    e.printStackTrace();
                }
                // Runs after every non-null reply, whether it parsed or not; the preference flag
                // inside limits it to a single delete.
                delete_saved_addresses();


            }
        }
    };




    /**
     * Request code 1 with RESULT_OK drops the adapter and the list and fetches again; any other
     * code or result changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                addlist.setAdapter(null);
                adressList.clear();
                setAddressList();

            }
        }
    }


    /**
     * Runs after onCreate and on every return to this screen, so coming back from adding an
     * address or from login refetches. Detaching the adapter first keeps old rows from showing
     * while the request is out.
     */
    @Override
    protected void onResume() {
        super.onResume();
        addressSelected = "no";
        addlist.setAdapter(null);
        setAddressList();

    }

    /**
     * Logs a "Select Address" start event with the mobile number once the agent is built; onStop
     * ends the session.
     */
    @Override
    protected void onStart() {
        super.onStart();
        new FlurryAgent.Builder().withLogEnabled(false)
                .withDataSaleOptOut(false)
                .withCaptureUncaughtExceptions(true)
                .withIncludeBackgroundSessionsInMetrics(true)
                .withLogLevel(Log.VERBOSE)
                .withPerformanceMetrics(FlurryPerformance.ALL)
                .build(this, "YOUR_FLURRY_API_KEY");
        Map<String,String> flurryParams = new HashMap<String,String>();
        flurryParams.put("mobile", AppPrefrence.getMobile(this));
        flurryParams.put("activity", "started");
        FlurryAgent.logEvent("Select Address", flurryParams);


    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);

    }



    /**
     * Deletes every row of the cust_Address table through Pickhelper once, then stores isDeleted
     * in the "address_delete" preferences so later calls do nothing until the app's data is
     * cleared.
     */
    private void delete_saved_addresses(){
        SharedPreferences prefs = getSharedPreferences("address_delete",
                Context.MODE_PRIVATE);
        if(!prefs.getBoolean("isDeleted", false)){
            dbhelper = new Pickhelper(this);
            db = dbhelper.getWritableDatabase();
            db.delete("cust_Address", null, null);
            db.close();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("isDeleted",true);
            editor.apply();
        }
    }

}
