/*
 * MainActivity hosts the navigation drawer and swaps screen fragments into the container by drawer
 * position. onCreate reads the launch extras: SESSION_ID picks the first screen, and an optional
 * flag shows an in-layout alert. It also requests contact details for the stored mobile number to
 * fill preferences and the drawer header, and starts a one-second poll that posts the stored
 * registration ID to the backend once one appears. Drawer taps either launch other activities or
 * go through displayView, which shares sid, extras and the dialog flags with onCreate and
 * onBackPressed; onDestroy stops the poll.
 */
package com.ixvorix.mylaundry;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryPerformance;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.FirebaseApp;
import com.ixvorix.HelperEditProfile;
import com.ixvorix.utill.AppPrefrence;
import com.ixvorix.utill.Callback;
import com.ixvorix.utill.Constant;
import com.ixvorix.utill.CurrentLocation;
import com.ixvorix.utill.PostRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements FragmentDrawerListener so drawer taps arrive in onDrawerItemSelected after onCreate
 * registers this activity with setDrawerListener.
 */
public class MainActivity extends AppCompatActivity implements
        FragmentDrawer.FragmentDrawerListener {

    AlertDialog.Builder alertDialog;
    private static final String TAG = MainActivity.class.getSimpleName();
    private Toolbar mToolbar;
    private FragmentDrawer drawerFragment;
    private Bundle extras;
    // Declaration of Dialog
    private RelativeLayout dialog, shade;
    private ImageView close;
    private TextView ok;
    private ProgressBar progressBar;
    /**
     * Current screen position. It comes from the SESSION_ID extra, and drawer taps handled by
     * displayView update it. The value 10 opens Invoice instead of a fragment, and any value above
     * 0 makes the back key return to the home screen.
     */
    private int sid = 0;
    /**
     * Filled only when sid is 2, from the int extra "id".
     */
    private int id = 0;
    /**
     * The status and feedback flags let the payment_status and isFeedbackDialogVisible extras pass
     * to the first fragment displayView shows. A later call removes the key before extras are
     * handed on.
     */
    private boolean isToastShown = false, isStatusDialogShown = false, isFeedbackDialogVisible = false;
    private String message = "";
    private TextView message_tv, dialog_title_tv;
    private String dialog_title;
    private RelativeLayout spinner_ll;
    private TextView toolbartitle, location;
    private LinearLayout layout_container;
    private FrameLayout fragment_drawer;
    /**
     * Held as the string "true" or "false" from the extras. A missing value is replaced by
     * "false".
     */
    private String isAlertDialogVisible = "false";
    private Dialog dialog_city;
    //GCM and server connection declaration
    String SENDER_ID = "YOUR_GCM_SENDER_ID";
    private Tracker mTracker;
    /**
     * Tag used on log messages.
     */
    static final String TAG2 = "GCMDemo";
    Context context;
    String regid;
    /**
     * isRegIDSent starts true, so an ID already stored at launch is not posted. isUnRegistered
     * turns true once a poll tick finds Play services missing or the user logged out; after that,
     * even an empty ID is posted on the next send.
     */
    private boolean isRegIDSent = true, isUnRegistered = false;
    /**
     * A no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread, so every poll tick runs on the UI thread.
     */
    private final Handler mHandler = new Handler();

    /**
     * Receives the contact-details response requested by getnameemailid. It updates preferences
     * and the drawer from whichever keys are present. A null or empty response does nothing, and a
     * JSONException stops the remaining steps.
     */
    Callback resultemail = new Callback() {
        @Override
        public void result(String s) {
            if (s != null && !s.isEmpty()) {
                try {
                    JSONObject json = new JSONObject(s);
                    // A present but "null" or empty contactid keeps whatever was stored before.
                    // Only a missing key clears it to "".
                    if (json.has("contactid")) {
                        String contactid = json.getString("contactid");
                        if (!contactid.equals("null") && !contactid.equals("")) {
                            HelperEditProfile.write("contactid", json.getString("contactid"));
                        }

                    } else {
                        HelperEditProfile.write("contactid", "");
                    }

                    // The flag is saved only when it reads YES in any case. A missing key stores
                    // "NO", and any other value leaves the stored one unchanged.
                    if (json.has("firstcoupan_code")) {
                        if (json.getString("firstcoupan_code").equalsIgnoreCase("YES")) {
                            String firstcoupan_code = json.getString("firstcoupan_code");

                            AppPrefrence.savefirstcoupan_code(getApplicationContext(), firstcoupan_code);
                        }
                    } else {
                        AppPrefrence.savefirstcoupan_code(getApplicationContext(), "NO");
                    }

                    if (json.has("lastname")) {
                        if (!json.getString("lastname").isEmpty()) {
                            String name = json.getString("lastname");
                            // Name and email are saved only when both are non-empty. getString
                            // throws if "email" is absent, which jumps to the catch and skips the
                            // version step below.
                            if (!json.getString("email").isEmpty()) {
                                String email = json.getString("email");
                                AppPrefrence.saveUserInfo(getApplicationContext(), name, email);
                                drawerFragment.setemailandname(name, email);


                            }
                        }
                    }
                    if (json.has("version")) {

                        if (!json.getString("version").equals("null") && !json.getString("version").equals("")) {
                            String live_version = json.getString("version");
                            // Dots are stripped before parsing, so versionName "2.10" becomes 210.
                            // currentVersion is set in onCreate before getnameemailid sends the
                            // request.
                            int version1 = Integer.valueOf(currentVersion.replace(".", ""));
                            int version2 = Integer.valueOf(live_version.replace(".", ""));
                        }
                    }

                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the activity is started without extras; every extras read below is guarded by
        // that check.
        extras = getIntent().getExtras(); // Getting the data passed with the intent
        context = this; // Getting context for the various stages
        // Calling the respective layout
        setContentView(R.layout.activity_main);
        FirebaseApp.initializeApp(context);
        // Setting Progress Bar from layout
        progressBar = (ProgressBar) findViewById(R.id.am_pb);
        layout_container = (LinearLayout) findViewById(R.id.layout_container);
        spinner_ll = (RelativeLayout) findViewById(R.id.spinner_ll);
        location = (TextView) findViewById(R.id.location);
        // Takes the versionName string used by resultemail. If the lookup fails, currentVersion
        // stays null.
        try {
            currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Called before getnameemailid, whose callback writes through HelperEditProfile.
        HelperEditProfile.init(getApplicationContext());
        getnameemailid();


        //analytics flurry
        new FlurryAgent.Builder()
                .withDataSaleOptOut(false)
                .withCaptureUncaughtExceptions(true)
                .withIncludeBackgroundSessionsInMetrics(true)
                .withLogLevel(Log.VERBOSE)
                .withPerformanceMetrics(FlurryPerformance.ALL)
                .build(this, "YOUR_FLURRY_API_KEY");
        // From here we are handling the bundle data
        if (extras != null) {
            /*Getting the Bundle data */
            sid = Integer.parseInt(extras.getString("SESSION_ID"));
            message = extras.getString("message");
            isAlertDialogVisible = extras.getString("isAlertDialogVisible");
            // Only the exact string "true" shows the dialog. Its views are looked up just here, so
            // showDialogBox depends on this branch having run.
            if (isAlertDialogVisible != null) {
                if (isAlertDialogVisible.equals("true")) {
                    dialog_title = extras.getString("dialog_title");
                    dialog = (RelativeLayout) findViewById(R.id.dialog);
                    close = (ImageView) findViewById(R.id.close);
                    shade = (RelativeLayout) findViewById(R.id.shade);
                    ok = (TextView) findViewById(R.id.ok);
                    dialog_title_tv = (TextView) findViewById(R.id.dialog_title);
                    message_tv = (TextView) findViewById(R.id.message);
                    showDialogBox();
                }
            } else {
                isAlertDialogVisible = "false";
            }
            if (message == null) {
                message = "";
            }
            // sid was parsed from the SESSION_ID string, so that extra must be a number whenever
            // extras exist. Only position 2 also reads an int id.
            if (sid == 2) {
                id = extras.getInt("id");
            }
        }
        Typeface typeface = Typeface.createFromAsset(getAssets(), "font/helvetica-normal.ttf");
        mToolbar = findViewById(R.id.toolbar);
        toolbartitle = (TextView) findViewById(R.id.toolbar_title);
        toolbartitle.setTypeface(typeface);

        setSupportActionBar(mToolbar);
        // The built-in title is hidden; toolbartitle carries the screen titles instead.
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // The drawer comes from the support fragment manager, while displayView places screens
        // through the framework manager from getFragmentManager.
        drawerFragment = (FragmentDrawer) getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
       DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerFragment.setUp(R.id.fragment_navigation_drawer, drawer, mToolbar);

        drawerFragment.setDrawerListener(this);
        // Position 10 starts Invoice with the order ID and never calls displayView, so the
        // container stays empty under it. from="notification" is added whenever the
        // isAlertDialogVisible key exists.
        if (sid == 10) {
            /*passing invoice id for showing the invoice*/

            Intent in = new Intent(this, Invoice.class);
            in.putExtra("orderid", extras.getString("orderid"));
            if (extras.containsKey("isAlertDialogVisible")) {
                in.putExtra("from", "notification");
            }
            startActivity(in);
        } else {
            displayView(sid);
        }
        // Obtain the shared Tracker instance.
        // Tracking The screen for google analytic
        mTracker = ((PickMyLaundry) getApplication()).getDefaultTracker();


        // First poll tick one second after creation; the runnable then reposts itself.
        mHandler.postDelayed(mRunnable, 1000);

    }

    private String currentVersion;

    /**
     * Sends the stored mobile number as a URL query parameter with an empty POST body. The reply
     * goes to resultemail.
     */
    private void getnameemailid() {
        String url = "https://crm.service-backend.example/web_services/android_app/" + "api/web_getcontactdetails.php?mobile=" + AppPrefrence.getMobile(context);
        PostRequest mPostRequest = new PostRequest(resultemail, url, "POST", "");
        mPostRequest.execute();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // mTracker is assigned in onCreate, which always precedes onResume.
        mTracker.setScreenName("Image~" + MainActivity.class.getSimpleName());
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction("Share")
                .build());
        FragmentManager fragmentManager = getFragmentManager();
        // The tag is the title displayView uses for position 0. Both branches hide the location
        // spinner and show the title.
        HomeFragment2 home_fragment = (HomeFragment2) fragmentManager.findFragmentByTag("SCHEDULE A PICKUP");
        if (home_fragment != null) {
            if (!home_fragment.isVisible() && fragmentManager.getBackStackEntryCount() != 1) {
                spinner_ll.setVisibility(View.GONE);
                toolbartitle.setVisibility(View.VISIBLE);
            } else {
                spinner_ll.setVisibility(View.GONE);
                toolbartitle.setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    public void onDrawerItemSelected(View view, int position) {
        // Positions 2, 5 and 7 open separate activities, and only 2 also finishes this one.
        // Position 5 therefore reaches the Offers fragment only through SESSION_ID. Every other
        // position updates sid and goes through displayView.
        if (position == 2) {
            Intent in = new Intent(MainActivity.this, PriceEstimator.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(in);
            finish();
        } else if (position == 5) {
            Intent in = new Intent(MainActivity.this, ViewFeatures.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(in);
        } else if (position == 7) {

            Intent in = new Intent(MainActivity.this, FAQActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(in);
        } else {
            sid = position;
            displayView(position);
        }
    }

    /**
     * Uses the views found in onCreate's dialog branch. Close, ok and the shade all share one
     * listener that hides the dialog.
     */
    private void showDialogBox() {
        message_tv.setText(message);
        dialog_title_tv.setText(dialog_title);
        shade.setVisibility(View.VISIBLE);
        dialog.setVisibility(View.VISIBLE);
        close.setOnClickListener(listener);
        ok.setOnClickListener(listener);
        shade.setOnClickListener(listener);
    }

    /* Listener which hides the dialog when close, ok or the shade is clicked */
    private final View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            shade.setVisibility(View.GONE);
            dialog.setVisibility(View.GONE);
        }
    };

    /**
     * Maps a drawer position to a fragment and title. The title is also the fragment's tag and the
     * Flurry event parameter. Positions without a case, such as 2 or 9, leave fragment null, so
     * only the event is logged.
     */
    private void displayView(int position) {
        Fragment fragment = null;
        String title = "PICK MY LAUNDRY";
        switch (position) {
            case 0:
                fragment = new HomeFragment2();
                // Position 0 shows the app name in bold white. Its title "SCHEDULE A PICKUP" is
                // never written to the toolbar, because of the check after commit.
                toolbartitle.setText(Html.fromHtml("<font color='#ffffff'><b>" + "PICK MY LAUNDRY" + "</b></font>"));


                title = "SCHEDULE A PICKUP";
                break;
            case 1:
                fragment = new MyBookingFragment();
                title = "MY ORDERS";
                break;
            case 3:
                fragment = new ReferralFragment();
                title = "INVITE AND EARN";
                break;
            case 4:
                fragment = new MyCashFragment();
                title = "MYCASH WALLET";
                break;
            case 5:

                fragment = new Offers();
                title = "Services";
                break;

            case 6:
                fragment = new SupportFragment();
                title = "SUPPORT";
                break;
            case 8:
                fragment = new ProfileFragment();
                title = "ME";
                break;
            default:
                break;
        }

        // The Drawer_clicked event is logged before any checks, even when the login screen is
        // opened instead.
        Map<String, String> params = new HashMap<String, String>();
        params.put("mobile", AppPrefrence.getMobile(MainActivity.this));
        params.put("title", title);


        FlurryAgent.logEvent("Drawer_clicked", params);
        Typeface typeface = Typeface.createFromAsset(getAssets(), "font/HelveticaNeue-Regular.ttf");
        String name = AppPrefrence.getName(MainActivity.this);
        String promo_code = AppPrefrence.getPromoCode(MainActivity.this);
        // ME (8) and MYCASH WALLET (4) need a saved name, and INVITE AND EARN (3) needs a promo
        // code. If the value is empty, LoginAcitivity opens with the title and no fragment is
        // shown.
        if ((position == 8 && name.equals("")) || (position == 3 && promo_code.equals("")) || (position == 4 && name.equals(""))) {
            get_personal_info(title);

        } else if (fragment != null) {
            if (extras != null && extras.containsKey("payment_status")) {
                if (isStatusDialogShown)
                    extras.remove("payment_status");
                else
                    isStatusDialogShown = true;
            }

            if (extras != null && extras.containsKey("isFeedbackDialogVisible")) {
                if (isFeedbackDialogVisible)
                    extras.remove("isFeedbackDialogVisible");
                else
                    isFeedbackDialogVisible = true;
            }
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // The same extras Bundle, possibly null, becomes each new fragment's arguments.
            fragment.setArguments(extras);
            // Every call adds a back stack entry. onBackPressed never calls super, so the back key
            // does not pop these entries.
            fragmentTransaction.replace(R.id.container_body, fragment, title).addToBackStack(null);
            fragmentTransaction.commit();
            if (!title.equalsIgnoreCase("SCHEDULE A PICKUP"))
                toolbartitle.setText(title);

            toolbartitle.setTypeface(typeface);
            // Attaches a back stack listener that resets the toolbar when the stack changes.
            set_backstack(fragmentManager);
            spinner_ll.setVisibility(View.GONE);
            toolbartitle.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Passes the requested screen title as "from" so the login screen knows which screen was asked
     * for.
     */
    private void get_personal_info(String title) {
        Intent in = new Intent(MainActivity.this, LoginAcitivity.class);
        in.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        in.putExtra("from", title);
        startActivity(in);
    }

    @Override
    public void onBackPressed() {
        // Go back to the home screen, or ask before exiting when already there

            if (sid > 0) {
                // SESSION_ID is sent as the string "0" because onCreate parses it with
                // Integer.parseInt. This activity is not finished, so a new instance opens above
                // it.
                Intent in = new Intent(MainActivity.this, MainActivity.class);
                in.putExtra("SESSION_ID", "0");
                startActivity(in);
            } else {
                new AlertDialog.Builder(this)
                        .setTitle("Really Exit?")
                        .setMessage("Are you sure you want to exit?")
                        .setNegativeButton(android.R.string.no, null)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Confirming exit moves the task back, then kills the process and
                                // exits with status 1.
                                moveTaskToBack(true);
                                android.os.Process.killProcess(android.os.Process.myPid());
                                System.exit(1);
                            }
                        }).create().show();
            }

    }

    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    /**
     * Returns "" when no ID is stored or when the stored version code differs from the installed
     * one. For example, stored 5 with installed 6 gives "", so the poll treats the ID as absent.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            return "";
        }
        return registrationId;
    }

    /**
     * Returns false when Play services are unavailable. If the error is not user-recoverable, it
     * also shows a toast and finishes the activity; the poll calls this every second.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (!GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                Toast.makeText(MainActivity.this, "This device is not supported for notification service", Toast.LENGTH_LONG).show();
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId   registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
        // Stores the ID together with the current version code so getRegistrationId rejects it
        // after an update. commit writes synchronously.
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        // Private preferences file holding the registration ID, its version code and the loggedOut
        // flag read by the poll.
        return getSharedPreferences("gcmregistartion",
                Context.MODE_PRIVATE);
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // Returns the integer versionCode, not the versionName string held in currentVersion.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }


    /**
     * Polls once a second and reposts itself at the end of every run, so it keeps running until
     * onDestroy removes it. isRegIDSent starts true, so an ID already stored at launch is not sent.
     * Example: a tick reading "" sets isRegIDSent false, a later tick reading "abc" posts once and
     * sets it true, and later ticks post nothing.
     */
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {

            SharedPreferences prefs = getGCMPreferences(context);
            Boolean loggedOut = prefs.getBoolean("loggedOut", false);
            // A logged-out user or missing Play services skips the ID check for this tick and
            // marks isUnRegistered.
            if (checkPlayServices() && loggedOut == false) {

                regid = getRegistrationId(context);

                // An empty ID with isUnRegistered false clears isRegIDSent, so the next non-empty
                // ID gets posted.
                if (regid.isEmpty() == false || isUnRegistered) {
                    if (!isRegIDSent) {
                        isRegIDSent = true;
                        postRegidRequest(regid);

                    }

                } else {
                    isRegIDSent = false;
                }

            } else {
                if (isUnRegistered == false) {
                    isUnRegistered = true;

                }
            }
            // re run the runnable after 1 second
            mHandler.postDelayed(this, 1000);
        }
    };

    // Sends the registration ID for this phone number to the backend
    private void postRegidRequest(final String regis_id) {
        // Each post builds a new Volley queue.
        RequestQueue requestQueue = Volley.newRequestQueue(context);
        String url = "https://crm.service-backend.example/web_services/android_app/register.php";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String stringR) {
                        // A success reply leaves isRegIDSent true. A body that is not JSON with a
                        // "success" key is silently dropped.
                        try {
                            JSONObject jsonObject = new JSONObject(stringR);
                            String success = jsonObject.getString("success");
                        } catch (JSONException e1) {
                            // malformed responses are ignored
                        }
                    }
                }, new Response.ErrorListener() {
            // A network error clears isRegIDSent, so the next tick of the poll sends again.
            @Override
            public void onErrorResponse(VolleyError error) {
                isRegIDSent = false;
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // The backend receives the stored mobile number as primary_number and the ID as
                // reg_id, sent as form fields.
                Map<String, String> params = new HashMap<String, String>();
                params.put("primary_number", AppPrefrence.getMobile(MainActivity.this));
                params.put("reg_id", regis_id);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                String userCredentials = "API_USERNAME:API_PASSWORD";
                // Builds a Basic Authorization header by Base64-encoding the username:password
                // string. NO_WRAP keeps the encoded value on one line as a header needs.
                String basicAuth = "Basic " + android.util.Base64.encodeToString(userCredentials.getBytes(), android.util.Base64.NO_WRAP);
                headers.put("Authorization", basicAuth);
                return headers;
            }
        };
        // Caching is disabled so each registration post reaches the server.
        stringRequest.setShouldCache(false);
        requestQueue.add(stringRequest);
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Flurry is built again on every start with logging disabled; onStop ends the session that
        // this starts.
        new FlurryAgent.Builder().withLogEnabled(false)
                .withDataSaleOptOut(false)
                .withCaptureUncaughtExceptions(true)
                .withIncludeBackgroundSessionsInMetrics(true)
                .withLogLevel(Log.VERBOSE)
                .withPerformanceMetrics(FlurryPerformance.ALL)
                .build(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onDestroy() {
        // Ends the registration poll that onCreate started.
        mHandler.removeCallbacks(mRunnable);
        super.onDestroy();
    }

    /**
     * Replaces the toolbar title with the location spinner. When the stored location is still the
     * default prompt, it asks CurrentLocation for a fix with empty callbacks. Tapping the spinner
     * opens ChooseLocality with request code 1.
     */
    private void set_spinner() {

        spinner_ll.setVisibility(View.VISIBLE);
        toolbartitle.setVisibility(View.GONE);
        String l = Constant.getLocation(MainActivity.this);
        if (l.equals("Select delivery Location...")) {
            CurrentLocation cl = new CurrentLocation(this);
            cl.getCurrentLocation(new CurrentLocation.LocationInterface() {
                @Override
                public void onResult(String result) {

                }

                @Override
                public void onError() {
                }
            }, false, false, false);
        }
        spinner_ll.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent in = new Intent(MainActivity.this, ChooseLocality.class);
                startActivityForResult(in, 1);
            }
        });


    }

    /**
     * The listener repeats onResume's check on every back stack change. Both branches hide the
     * spinner and show the title.
     */
    private void set_backstack(final FragmentManager fragmentManager) {
        fragmentManager.addOnBackStackChangedListener(
                new FragmentManager.OnBackStackChangedListener() {

                    public void onBackStackChanged() {
                        HomeFragment2 home_fragment = (HomeFragment2) fragmentManager.findFragmentByTag("SCHEDULE A PICKUP");

                        if (home_fragment != null) {

                            if (!home_fragment.isVisible() && fragmentManager.getBackStackEntryCount() != 1) {
                                spinner_ll.setVisibility(View.GONE);
                                toolbartitle.setVisibility(View.VISIBLE);
                            } else {
                                spinner_ll.setVisibility(View.GONE);
                                toolbartitle.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only forwards to super; nothing here reads request code 1 from the ChooseLocality
        // screen.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
