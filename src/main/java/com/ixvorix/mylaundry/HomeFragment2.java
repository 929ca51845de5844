/*
 * Builds the home screen of a laundry ordering app. It inflates the layout and fires three
 * independent Volley POST requests: slider images, a promo card, and a top banner for a pending
 * order or a quick reorder. It also starts a testimonial loader, and each reply fills its own part
 * of the view. The service tiles toggle names in selectedService. The proceed button either
 * retries loading the slider data until parts_loaded is true, or opens address selection with the
 * chosen services and their longest turnaround. The slider advances back and forth on a Handler
 * loop that onPause stops and onResume rebuilds.
 */
package com.ixvorix.mylaundry;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.flurry.android.FlurryAgent;
import com.ixvorix.datamodel.TestimonialData;
import com.ixvorix.navAdapter.HomeSliderAdapter;
import com.ixvorix.navAdapter.TestimonialAdapter;
import com.ixvorix.navmodel.TestimonialModel;
import com.ixvorix.utill.AppPrefrence;
import com.ixvorix.utill.Constant;
import com.ixvorix.utill.FeedbackDialog;
import com.ixvorix.utill.ResizeAnimation;
import com.ixvorix.utill.ShowInfoDialog;
import com.ixvorix.utill.UriOpener;
import com.ixvorix.volley.EmptyUtility;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment holding the home screen; its state lives in the fields below and is shared between the
 * view setup, the network callbacks and the click listeners.
 */
public class HomeFragment2 extends Fragment {
    /**
     * Captured in onCreateView; set_card_data only styles and wires the card image while this is
     * non-null.
     */
    Activity activity;
    /*
    Variable to handle network change
     */
    private ConnectivityManager cm;
    /**
     * Read once in onCreateView and read again by the proceed listener before it retries the
     * slider request.
     */
    private NetworkInfo activeNetwork;
    private boolean isConnected;

    /*
    Variable to handle image slider
     */
    private ArrayList<String> imageUrl;
    /**
     * Inflated layout; every view lookup except home_root goes through it, so it must be set
     * before any other setup runs.
     */
    private View rootView;

    /**
     * Tags of the currently selected service tiles, in the order they were picked. The list is
     * passed to SelectAddress, and get_turnaround_time reads it.
     */
    private final ArrayList<String> selectedService = new ArrayList<>();
    private ImageView mImageView;
    private LinearLayout washnfold;
    private LinearLayout washniron;
    private LinearLayout premium;
    private LinearLayout dc;

    private TextView proceed;
    private ProgressBar hf_pb;

    private TextView card_title;
    private LinearLayout card_ll;
    private ImageView card_image;

    private View home_root;

    /**
     * Pages shown by the image slider. With no cached data it holds three "url" placeholders until
     * a server reply replaces them.
     */
    private final ArrayList<String> sliderUrl = new ArrayList<String>();
    private HomeSliderAdapter mHomeSliderAdapter;
    private ViewPager mViewpager;
    /**
     * Stays null until startAutoSlide first runs. onResume treats a non-null handler as proof that
     * the loop was set up earlier and should restart.
     */
    private Handler handler = null;
    /**
     * Current slider page and travel direction used by the ping-pong loop in startAutoSlide.
     */
    private int currentPage = 0;
    private boolean reverse = false;
    /**
     * Delay in milliseconds before leaving each slider page, index-aligned with sliderUrl;
     * startAutoSlide reads interval.get(currentPage).
     */
    private final ArrayList<Integer> interval = new ArrayList<Integer>();

    /**
     * Becomes true once set_images_data has read the "time" object. Until then the proceed button
     * retries the load instead of navigating.
     */
    private boolean parts_loaded = false;

    private LinearLayout indicator_ll;

    /**
     * Filled from the order banner's JSON just before a payment is started from the pay button.
     */
    private String paytmid,total,contactid,orderstatus,order_id,salesorder_no;

    private TestimonialAdapter mTestimonialAdapter;
    private ViewPager viewPager_testimonial;
    private RelativeLayout faq_rl;
    private ImageView gotowhatsapp;
    /**
     * Set once the first service has been picked. After that, tile clicks clear the pulsing hint
     * instead of moving it.
     */
    private boolean service_hint_shown = false;
    private final ArrayList<TestimonialModel> testimonialModelArrayList = new ArrayList<>();

    /**
     * The "time" object from the slider response, holding keys of the form "<service>_days". It is
     * null until set_images_data succeeds.
     */
    private JSONObject turnaroundTimeObj;

    /**
     * The auto-slide step; it is kept in a field so onPause and startAutoSlide can remove it from
     * the handler.
     */
    private Runnable Update;

    private Button service_features_btn;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with attachToRoot false; the fragment framework attaches the
        // returned view.
        rootView = inflater.inflate(R.layout.home_fragment, container, false);
        // Looked up through the activity's window instead of rootView, so this view belongs to the
        // hosting activity's layout.
        home_root = getActivity().getWindow().getDecorView().getRootView().findViewById(R.id.home_root);

        Typeface book = Typeface.createFromAsset(getActivity().getAssets(), "font/helvetica-normal.ttf");

        hf_pb = (ProgressBar) rootView.findViewById(R.id.hf_pb);
        // The progress bar is hidden first and shown again by each request that uses it.
        hf_pb.setVisibility(View.GONE);
        activity = getActivity();
        cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetwork = cm.getActiveNetworkInfo();
        // Treated as connected when there is any active network that is connected or still
        // connecting.
        isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();


        mViewpager = rootView.findViewById(R.id.imagePager);
        viewPager_testimonial = rootView.findViewById(R.id.viewPager_testimonials);
        currentPage = 0;
        // mViewpager and hf_pb must already be found here, because setupSlider may fill and
        // animate the slider straight from cached data.
        setupSlider(false);
        // set_listener has to run before setup_testimonial_slider, which passes indicator_ll
        // (assigned here) to the testimonial adapter.
        set_listener();
        // Three network requests start here with no ordering between them. Each reply updates only
        // its own views.
        get_top_banner_data();
        get_card_data();
        setup_testimonial_slider();
        check_for_info_dialog();

        Bundle bundle = this.getArguments();
        // Only the presence of the key matters; its value is never read.
        if (bundle != null && bundle.containsKey("isFeedbackDialogVisible")){
            showFeedbackDialog();
        }
        Map<String,String> params = new HashMap<>();
        params.put("mobile",AppPrefrence.getMobile(getActivity()));
        params.put("activity","opened");
        // Records an analytics event with the user's stored mobile number each time the view is
        // created.
        FlurryAgent.logEvent("Home Screen",params);
        return rootView;

    }

    /**
     * Finds the tile, button and card views and attaches their listeners. reset_hint,
     * add_circle_hint and the service listener all rely on these fields being set here.
     */
    private void set_listener(){
        //findViewById
        washnfold = (LinearLayout)rootView.findViewById(R.id.washnfold);
        washniron = (LinearLayout)rootView.findViewById(R.id.washniron);
        premium = (LinearLayout)rootView.findViewById(R.id.pl);
        dc = (LinearLayout)rootView.findViewById(R.id.dc);
        proceed = (TextView)rootView.findViewById(R.id.proceed);
        card_title = (TextView)rootView.findViewById(R.id.card_title);
        card_ll = (LinearLayout)rootView.findViewById(R.id.card_ll);
        card_image = (ImageView)rootView.findViewById(R.id.card_image);
        faq_rl = (RelativeLayout)rootView.findViewById(R.id.faq);
        indicator_ll = rootView.findViewById(R.id.indicator_container);
        service_features_btn = (Button)rootView.findViewById(R.id.service_features);
        gotowhatsapp=(ImageView) rootView.findViewById(R.id.gotowhatsapp);
        //set listener
        washnfold.setOnClickListener(serviceClickListener);
        washniron.setOnClickListener(serviceClickListener);
        premium.setOnClickListener(serviceClickListener);
        dc.setOnClickListener(serviceClickListener);
        proceed.setOnClickListener(selectTimeslotListener);

        faq_rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(getActivity(),FAQActivity.class);
                startActivity(intent);


            }
        });
        service_features_btn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Intent intent = new Intent(getActivity(),ViewFeatures.class);
            startActivity(intent);


        }
    });
        // Starts with a pulsing hint on the premium tile before any service is chosen.
        add_circle_hint(premium);

        gotowhatsapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The "picklaundrycontact" preference is written as "saved" after the contact
                // insert succeeds. Any stored value longer than one character counts as saved, so
                // the chat opens at once.
                if(AppPrefrence.read(getActivity(),"picklaundrycontact","").length()>1) {

                    try {
                        // Strips the plus sign and spaces so the smsto: URI carries digits only.
                        String phone ="+91 9000000000".replace("+", "").replace(" ", "");
                        Intent whatsappIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone));
                        // Restricting the intent to one package makes startActivity throw when
                        // that app is missing, and the catch turns this into a toast.
                        whatsappIntent.setPackage("com.whatsapp");
                        startActivity(whatsappIntent);
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), "it may be you have not installed whatsapp", Toast.LENGTH_LONG).show();
                    }

                }else
                {
                    // The first-time path inserts a support contact and then opens the chat.
                    // Runtime failures outside the inner catch end in the outer catch's toast, and
                    // the chat is not opened.
                    try {
                    ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                    // Index of the raw-contact insert, which is 0 here. The next two operations
                    // back-reference it so their rows attach to the new raw contact's id.
                    int rawContactInsertIndex = operations.size();
                    operations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                            .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                            .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                            .build());

                    operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, "").build());

                    operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, "+919000000000")
                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                            .build());

                    try {
                        // All three inserts run as one batch. The preference is written only after
                        // it succeeds, so a failed insert leaves it unset and the next tap tries
                        // again.
                        getActivity().getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
                        AppPrefrence.write(getActivity(),"picklaundrycontact","saved");
                    } catch (RemoteException | OperationApplicationException e) {

                    }
                        Toast.makeText(getActivity(),"please wait",Toast.LENGTH_LONG).show();
                        // The chat opens 3000 ms after the insert instead of at once, and the
                        // toast tells the user to wait.
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                String phone ="+91 9000000000".replace("+", "").replace(" ", "");
                                try {
                                    Intent whatsappIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone));
                                    whatsappIntent.setPackage("com.whatsapp");
                                    startActivity(whatsappIntent);
                                } catch (Exception e) {
                                    Toast.makeText(getActivity(), "it may be you have not installed whatsapp", Toast.LENGTH_LONG).show();
                                }
                            }
                        }, 3000);

                }catch (Exception e)
                {
                    Toast.makeText(getActivity(), "it may be you have not installed  whatsapp", Toast.LENGTH_LONG).show();
                }
            }
            }
        });
    }

    /**
     * Shows cached or placeholder pages at once, then requests fresh data. The returned flag
     * decides whether the reply should replace what is on screen.
     */
    private void setupSlider(boolean setAdapter){

        boolean showingPlaceholders = initializeAdapter();
        getHomepageImage(setAdapter,showingPlaceholders);

    }


    /**
     * Returns true when no cached response exists. It then shows three placeholder pages of 4000
     * ms each and starts no auto-slide. Otherwise it renders the cache through set_images_data,
     * which also starts auto-slide, and returns false.
     */
    private boolean initializeAdapter(){


        mViewpager.setVisibility(View.VISIBLE);
        ImageView dImage = rootView.findViewById(R.id.default_image);
        // The slider replaces the default image; both are toggled here so only one is visible.
        dImage.setVisibility(View.GONE);

        /*
        Initializing URL sites
         */
        sliderUrl.clear();

        /*
        load home images from cache
         */
        String homeImages = AppPrefrence.getHomeImages(getActivity());

        if (EmptyUtility.isEmpty(homeImages)) {
            for (int i = 0; i < 3; i++) {
                sliderUrl.add("url");
                interval.add(4000);
            }

            // Placeholders need an adapter too, so the pager has three pages to display before the
            // reply arrives.
            setupAdapter();
            return  true;
        }else {
            set_images_data(homeImages);
            return  false;
        }

    }

    /**
     * Builds a new adapter over sliderUrl on every call. A page margin of 20 px, clipToPadding off
     * and an off-screen limit of 3 let neighbouring pages show and stay in memory.
     */
    private  void setupAdapter(){
        mViewpager.setClipToPadding(false);
        mViewpager.setPageMargin(20);
        mViewpager.setOffscreenPageLimit(3);
        mHomeSliderAdapter = new HomeSliderAdapter(getActivity(), sliderUrl);
        mViewpager.setAdapter(mHomeSliderAdapter);
        mHomeSliderAdapter.notifyDataSetChanged();
    }

    /**
     * POSTs the stored "image_src" value as previous_image, defaulting to an empty string. A
     * "success" of "true" caches the whole reply. It is rendered only when placeholders are
     * showing, so a cached slider stays as it is until the next load.
     */
    private  void getHomepageImage(final boolean setAdapter, boolean showingPlaceholders) {
        hf_pb.setVisibility(View.VISIBLE);

        final String previousResponse;
        previousResponse = getActivity().getSharedPreferences("homeScreenImage" , Context.MODE_PRIVATE).getString("image_src", "");
        RequestQueue queue = Volley.newRequestQueue(getActivity());
        String url = "https://crm.service.example/web_services/android_app/getHomeImages.php";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {
            if (!isAdded()) return;   // the user left this screen before the reply

            try {
                String success = "";

                JSONObject jsonObject = new JSONObject(response);
                // A missing "success" key throws JSONException, which ends in the connection toast
                // below.
                success = jsonObject.getString("success");

                if (success.equals("true")){
                    if (showingPlaceholders){
                        set_images_data(response);
                    }
                    // The reply is cached even when it isn't rendered now, so the next
                    // initializeAdapter call shows it.
                    AppPrefrence.setHomeImages(getActivity(), response);
                }else {
                    Toast.makeText(getActivity(), "Please check your internet connection", Toast.LENGTH_LONG).show();
                }

            } catch (JSONException e) {
                Toast.makeText(getActivity(), "Please check your internet connection", Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
            // Runs after both the success path and the parse-failure path, so the spinner never
            // stays up after a reply.
            hf_pb.setVisibility(View.GONE);
        }, error -> {
            if (!isAdded()) return;
            hf_pb.setVisibility(View.GONE);
            Toast.makeText(getActivity(), "Please check your internet connection", Toast.LENGTH_LONG).show();
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("previous_image", previousResponse);
                return params;
            }

            //This is for Headers If You Needed
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                // NO_WRAP keeps the Base64 output on one line; a line break would corrupt the
                // header value.
                String headerString = Base64.encodeToString("API_USER:API_SECRET".getBytes(),Base64.NO_WRAP);
                String auth = "Basic "+headerString;
                headers.put("Authorization",auth);
                return headers;
            }
        };

        // Turns off Volley's response cache so each visit gets a fresh reply.
        stringRequest.setShouldCache(false);
        // A new request queue is created for each call.
        queue.add(stringRequest);

    }
    /**
     * Removes any pending step before building a new handler and runnable, so only one slide loop
     * runs at a time.
     */
    private void startAutoSlide(){
        if (handler != null) {
            handler.removeCallbacks(Update);
        }
        handler = new Handler();
        Update =new Runnable() {


            @Override
            public void run() {
                // Starts from the pager's actual item, so a manual swipe changes where the loop
                // continues.
                currentPage = mViewpager.getCurrentItem();
                // Ping-pong with three pages: 0→1→2, then at 2 reverse becomes true and the pager
                // moves 2→1→0, then at 0 it turns forward again.
                if (currentPage == sliderUrl.size()-1) {
                    reverse = true;
                }
                if (currentPage == 0) {
                    reverse = false;
                }

                if (reverse) {
                     mViewpager.setCurrentItem(--currentPage, true);
                 }else{
                    mViewpager.setCurrentItem(++currentPage, true);
                }
                // The next delay is the interval of the page just moved to. For example, after
                // moving to page 1 the loop waits interval[1] ms.
                handler.postDelayed(Update, interval.get(currentPage));
            }
        };
        // With zero or one page nothing is scheduled, though the handler is still created for
        // onResume.
        if(sliderUrl.size() > 1 ) {
            currentPage = 0;
            // The first move comes after the first page's own interval.
            handler.postDelayed(Update, interval.get(0)); // Call the Interval just for the First Time.
            try {
                Field mScroller;
                // Reflection swaps ViewPager's private scroller for FixedSpeedScroller so each
                // page change takes 1500 ms. If this fails, the exceptions are ignored and the
                // default speed stays.
                mScroller = ViewPager.class.getDeclaredField("mScroller");
                mScroller.setAccessible(true);

                FixedSpeedScroller scroller = new FixedSpeedScroller(mViewpager.getContext());
                mScroller.set(mViewpager, scroller);
            } catch (NoSuchFieldException e) {

            } catch (IllegalArgumentException e) {

            } catch (IllegalAccessException e) {

            }
        }
    }

    /**
     * Expects "slider_url" and "interval" arrays read index by index, plus a "time" object. If any
     * of them is missing, JSONException leaves the slider and parts_loaded unchanged.
     */
    private void set_images_data(String response){
        try {
            int i = 0;
            JSONObject jsonObject = new JSONObject(response);
            JSONArray imagejsonArray = jsonObject.getJSONArray("slider_url");
            JSONArray intervalArray = jsonObject.getJSONArray("interval");
            turnaroundTimeObj = jsonObject.getJSONObject("time");

            // Set after "time" is read and before the loop, so turnaroundTimeObj is non-null
            // whenever this is true.
            parts_loaded  = true;
            sliderUrl.clear();
            interval.clear();
            // Each image URL is stored with the interval at the same index.
            for (  i = 0; i < imagejsonArray.length(); i++) {
                sliderUrl.add(imagejsonArray.getString(i));
                interval.add(intervalArray.getInt(i));
            }

            // The adapter is rebuilt and the loop restarted so the new pages and intervals take
            // effect together.
            setupAdapter();
            startAutoSlide();
        }  catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles a service tile's selection, recolours the tile and the proceed button, and moves or
     * clears the pulsing hint.
     */
    private final View.OnClickListener serviceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tile is found again by the clicked view's id. Its second child is taken as the
            // label, and its tag as the service name.
            LinearLayout ll = (LinearLayout)rootView.findViewById(view.getId());
            TextView textView = (TextView)ll.getChildAt(1);
            String washType = (String)ll.getTag();
            // The service name is added on the first tap and removed on the next, so
            // selectedService holds no duplicates.
            if (selectedService.contains(washType)){
                selectedService.remove(washType);
                ll.setBackgroundResource(R.color.white);
                textView.setTextColor(Color.parseColor("#333333"));
            }else {
                selectedService.add(washType);
                ll.setBackgroundResource(R.color.colorPrimary);
                textView.setTextColor(getResources().getColor(R.color.white));
            }
            // The proceed button looks active only while at least one service is selected.
            if (selectedService.size() > 0){
                proceed.setBackgroundResource(R.drawable.button_bg_blue);
                proceed.setTextColor(getResources().getColor(R.color.white));
            }else {
                proceed.setBackgroundResource(R.drawable.secondary_btn);
                proceed.setTextColor(getResources().getColor(R.color.dark_grey));
            }
            // The first click always adds a service, which sets service_hint_shown and moves the
            // hint to a suggested next tile; every later click clears all hints.
            if (!service_hint_shown) { //if the service hint_dialog is not shown
                set_hint_circle(washType);
            }else {
                reset_hint();
            }
        }
    };

    /**
     * Until the slider data has loaded, a tap only retries the load and does not navigate, even
     * when the retry succeeds; the user must tap again.
     */
    private final View.OnClickListener selectTimeslotListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!parts_loaded) {
                // Connectivity is checked again here, since it may have changed since
                // onCreateView.
                activeNetwork = cm.getActiveNetworkInfo();
                isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
                if (isConnected) {
                    setupSlider(true);
                } else {
                    Toast.makeText(getActivity(), "Please check your internet connection", Toast.LENGTH_LONG).show();
                }
            }else {
                if (selectedService.size() > 0) {
                    Intent intent = new Intent(getActivity(), SelectAddress.class);
                    intent.putStringArrayListExtra("washType",selectedService);
                    // Passes the largest "_days" value among the selected services.
                    intent.putExtra("turnaround",get_turnaround_time());
                    startActivity(intent);
                    Map<String,String> params = new HashMap<>();
                    params.put("mobile", AppPrefrence.getMobile(getActivity()));
                    params.put("from","main screen");
                    FlurryAgent.logEvent("Timeslot",params);
                }else {
                    // Taps with nothing selected are logged as their own analytics event before
                    // the toast.
                    Map<String,String> params = new HashMap<>();
                    params.put("mobile", AppPrefrence.getMobile(getActivity()));
                    params.put("activity","service type not selected");
                    FlurryAgent.logEvent("Home Screen",params);
                    Toast.makeText(getActivity(), "Please select service type", Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    private void check_for_info_dialog(){
        ShowInfoDialog showInfoDialog = new ShowInfoDialog(getActivity());
        showInfoDialog.check_for_info_dialog();
    }

    private void showFeedbackDialog(){
        FeedbackDialog feedbackDialog = new FeedbackDialog(getActivity());
        feedbackDialog.show_feedback_dialog();
    }

    /**
     * Scroller that ignores any requested duration and always animates over mDuration.
     */
    public class FixedSpeedScroller extends Scroller {
        /**
         * Scroll duration in milliseconds used for every slider page change.
         */
        private final int mDuration = 1500;

        public FixedSpeedScroller(Context context) {
            super(context);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, mDuration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, mDuration);
        }
    }

    /**
     * Stops the slide loop and jumps back to the first page; the handler stays non-null so
     * onResume restarts the loop.
     */
    @Override
    public void onPause(){
        super.onPause();
        if (handler != null) {
            handler.removeCallbacks(Update);
            mViewpager.setCurrentItem(0);
        }
    }

    /**
     * Rebuilds the loop only if startAutoSlide ran before, starting again after interval[0].
     */
    @Override
    public void onResume() {
        super.onResume();
        if (handler != null){
            startAutoSlide();
        }
    }

    /**
     * Returns the largest "<service>_days" value across the selected services, skipping missing
     * keys and returning 0 when none match. For example, "Wash & Fold_days"=2 and "Dry
     * Clean_days"=4 give 4.
     */
    private int get_turnaround_time(){
        int maxDays = 0;
        for (String service:selectedService) {
            try {
                if (turnaroundTimeObj.getInt(service+"_days") >  maxDays ){
                    maxDays = turnaroundTimeObj.getInt(service+"_days");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return maxDays;
    }

    /**
     * Clears every hint, then pulses the tile suggested after the one just chosen. Premium Laundry
     * and Wash & Iron point to dry clean, Dry Clean points to premium, and Wash & Fold points to
     * wash & iron. Any other name leaves no hint.
     */
    private void set_hint_circle(String serviceName){

        // Reached only from the service listener; the first selection marks the hint as shown, so
        // it moves only once.
        if (selectedService.size() >= 1) {
            service_hint_shown = true;
        }
        reset_hint();

        if (serviceName.equals("Premium Laundry")){
            add_circle_hint(dc);
        }
        else if(serviceName.equals("Dry Clean")){
            add_circle_hint(premium);
        }else if(serviceName.equals("Wash & Iron")){
            add_circle_hint(dc);
        }else if(serviceName.equals("Wash & Fold")){
            add_circle_hint(washniron);
        }


    }

    /**
     * Inflates a 15 dp circle and pins it to the tile's right edge. A negative top margin of 83 dp
     * lifts it over the tile, and its animation repeats without end.
     */
    private void add_circle_hint(LinearLayout parentView){
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View hintLayout = inflater.inflate(R.layout.circle_hint,null,false);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) Constant.convertDpToPixel(15,getActivity()),(int) Constant.convertDpToPixel(15,getActivity()));
        params.setMargins(0,-1*(int) Constant.convertDpToPixel(83,getActivity()),(int) Constant.convertDpToPixel(2,getActivity()),0);
        params.gravity = Gravity.RIGHT;
        hintLayout.setLayoutParams(params);
        parentView.addView(hintLayout);
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.circle);
        animation.setRepeatMode(Animation.RESTART);
        animation.setRepeatCount(Animation.INFINITE);
        // Animates the first view with id circle in the tile, which is the hint just added.
        parentView.findViewById(R.id.circle).startAnimation(animation);
    }

    /**
     * Removes the first view with id root_view from each of the four tiles, so at most one hint
     * per tile is removed per call.
     */
    private void reset_hint(){
        RelativeLayout hint = washniron.findViewById(R.id.root_view);
        if (hint != null) {
            washniron.removeView(hint);
        }
        hint = washnfold.findViewById(R.id.root_view);
        if (hint != null){
            washnfold.removeView(hint);
        }
        hint = premium.findViewById(R.id.root_view);
        if (hint != null){
            premium.removeView(hint);
        }
        hint = dc.findViewById(R.id.root_view);
        if (hint != null){
            dc.removeView(hint);
        }
    }

    /**
     * The adapter receives indicator_ll so it can draw page dots. TestimonialData fills
     * testimonialModelArrayList through that adapter.
     */
    private void setup_testimonial_slider(){
        mTestimonialAdapter = new TestimonialAdapter(getActivity(), testimonialModelArrayList,indicator_ll);
        viewPager_testimonial.setAdapter(mTestimonialAdapter);
        TestimonialData testimonialData = new TestimonialData(getActivity(),mTestimonialAdapter);
        testimonialData.getTestimonialData();
        mTestimonialAdapter.notifyDataSetChanged();
        viewPager_testimonial.setCurrentItem(0);

        viewPager_testimonial.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Each page change also refreshes the indicator dots for the new position.
                viewPager_testimonial.setCurrentItem(position);
                mTestimonialAdapter.add_indicator(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * POSTs the user's mobile number. On "success" other than "true" it shows a default refer
     * card; on a JSON error the card is left unchanged.
     */
    private void get_card_data() {
        hf_pb.setVisibility(View.VISIBLE);

        final String previousResponse;
        previousResponse = getActivity().getSharedPreferences("homeScreenImage" , Context.MODE_PRIVATE).getString("image_src", "");
        RequestQueue queue = Volley.newRequestQueue(getActivity());
        String url = "https://crm.service.example/web_services/android_app/api/get_home_page_card_data.php";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {
            if (!isAdded()) return;   // the user left this screen before the reply
            try {
                String success;

                JSONObject jsonObject = new JSONObject(response);
                success = jsonObject.getString("success");
                if (success.equals("true")) {
                    // All four fields are required; a missing one throws and no card is shown.
                    set_card_data(jsonObject.getString("title"),jsonObject.getString("image_url"),jsonObject.getString("uri_data"),jsonObject.getString("link"));
                }else {
                    // The fallback card opens the in-app link "app:refer" with empty uri data.
                    set_card_data("Refer and Earn","https://crm.service.example/web_services/android_app/images/default_card_image.jpg","","app:refer");

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Runs after the parse step, even when it fails, so the spinner is hidden.
            hf_pb.setVisibility(View.GONE);
        }, error -> {
            if (!isAdded()) return;
            hf_pb.setVisibility(View.GONE);
            Toast.makeText(getActivity(), "Please check your internet connection", Toast.LENGTH_LONG).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("primary_number", AppPrefrence.getMobile(getActivity()));
                return params;
            }

            //This is for Headers If You Needed
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                String headerString = Base64.encodeToString("API_USER:API_SECRET".getBytes(),Base64.NO_WRAP);
                String auth = "Basic "+headerString;
                headers.put("Authorization",auth);
                return headers;
            }
        };

        stringRequest.setShouldCache(false);
        queue.add(stringRequest);
    }
    /**
     * The title is always set. The image, its 150 dp height and the click handler are applied only
     * while activity is non-null.
     */
    private void set_card_data(String title,String imageUrl,String uri_data,final String link){
        card_title.setText(title);
        if (activity !=null) {
            card_title.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
            // Picasso loads the image asynchronously into the view.
            Picasso.get().load(imageUrl).into(card_image);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) Constant.convertDpToPixel(150, getActivity()));
            params.setMargins(0, 0, 0, 0);
            card_image.setLayoutParams(params);
            card_image.setBackgroundColor(getResources().getColor(R.color.white));

            card_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UriOpener uriOpener = new UriOpener(getActivity());
                    // The card's link and uri_data are handed to UriOpener when the image is
                    // tapped.
                    uriOpener.open_link(link, uri_data);
                }
            });
        }
    }
    /**
     * Requests the top banner without a progress bar. A pending order in "order_data" takes
     * precedence over "quick_order", and with neither nothing is shown.
     */
    private void get_top_banner_data(){
        RequestQueue queue = Volley.newRequestQueue(getActivity());
        String url = "https://crm.service.example/web_services/android_app/api/home_page_top_banner.php";
        final StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {
            if (!isAdded()) return;   // the user left this screen before the reply
            try {
                String success;
                JSONObject jsonObject = new JSONObject(response);
                success = jsonObject.getString("success");
                if (success.equals("true")) {
                    if (jsonObject.has("order_data")) {
                        set_order_data(jsonObject.getJSONObject("order_data"));
                    }else if (jsonObject.has("quick_order")){
                        set_quick_order(jsonObject.getJSONObject("quick_order"));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> {
            if (!isAdded()) return;
            Toast.makeText(getActivity(), "Please check your internet connection", Toast.LENGTH_LONG).show();
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("primary_number",AppPrefrence.getMobile(getActivity()));
                return params;
            }

            //This is for Headers If You Needed
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                String headerString = Base64.encodeToString("API_USER:API_SECRET".getBytes(),Base64.NO_WRAP);
                String auth = "Basic "+headerString;
                headers.put("Authorization",auth);
                return headers;
            }
        };

        stringRequest.setShouldCache(false);
        queue.add(stringRequest);
    }

    /**
     * Fills the order box from the JSON. An optional amount is shown or hidden, and the pay button
     * is hidden when "payable" is false. The box then grows by 70 dp.
     */
    private void set_order_data(final JSONObject data){
        RelativeLayout order_container = rootView.findViewById(R.id.order_container);
        TextView title = rootView.findViewById(R.id.box_title);
        TextView content_title = rootView.findViewById(R.id.box_content_title);
        TextView content = rootView.findViewById(R.id.box_content);
        TextView amount = rootView.findViewById(R.id.amount);
        Button pay_now = rootView.findViewById(R.id.pay_now);
        try {
            title.setText(data.getString("title"));
            content_title.setText(data.getString("content_title"));
            content.setText(data.getString("content"));

            // Without an "amount" key the amount label is hidden.
            if (data.has("amount")) {
                amount.setText(getResources().getString(R.string.Rs) + " " + data.getString("amount"));
            }else{
                amount.setVisibility(View.GONE);

            }

            // "payable" is required. If it is missing, JSONException skips the remaining layout
            // changes, but the click handlers and the animation below still run.
            if (!data.getBoolean("payable")){
                pay_now.setVisibility(View.GONE);
                if (data.has("amount")){
                    // With no pay button, the amount is re-anchored to the vertical centre and
                    // right edge, 30 dp from the side and 20 dp tall.
                    RelativeLayout.LayoutParams center_layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, (int) Constant.convertDpToPixel(20,getActivity()));
                    center_layout.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                    center_layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                    center_layout.setMargins(0,0, ((int) Constant.convertDpToPixel(30,getActivity())),0);
                    amount.setLayoutParams(center_layout);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        order_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), Invoice.class);
                try {
                    // A missing "salesorderid" leaves the extra unset, but the invoice screen
                    // still opens.
                    intent.putExtra("orderid",data.getString("salesorderid"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                startActivity(intent);
            }
        });
        // Copies five order fields into the fragment; any missing key throws before the
        // transaction object is created.
        pay_now.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                paytmid = "";
                try {
                    total =data.getString("amount");
                    contactid = data.getString("contactid");
                    orderstatus =data.getString("status");
                    order_id = data.getString("salesorderid");
                    salesorder_no = data.getString("salesorder_no");

                    PaytmTransaction paytmTransaction = new PaytmTransaction("",total,contactid,orderstatus,order_id,salesorder_no,getActivity(),"");
                    paytmTransaction.get_paytm_id_n_start_payment();


                } catch (JSONException e) {
                    e.printStackTrace();
                }



            }
        });

        /*
        making the layout appear with animation
         */
        order_container.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)order_container.getLayoutParams();
        ResizeAnimation resizeAnimation = new ResizeAnimation(order_container);
        resizeAnimation.setDuration(500);
        // Animates from the current layout height to 70 dp taller.
        resizeAnimation.setParams(layoutParams.height, layoutParams.height + (int)Constant.convertDpToPixel(70,getActivity()));
        order_container.startAnimation(resizeAnimation);

    }

    /**
     * Fills the quick-order box, grows it by 60 dp and wires the button to the review screen.
     */
    private void set_quick_order(final JSONObject data){
        RelativeLayout quick_order_rl = rootView.findViewById(R.id.quick_order_rl);
        TextView title =rootView.findViewById(R.id.quick_order_title);
        TextView detail =rootView.findViewById(R.id.quick_order_detail);
        Button place_order = rootView.findViewById(R.id.place_order_btn);

        try {
            title.setText(data.getString("title"));
            detail.setText(data.getString("detail"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)quick_order_rl.getLayoutParams();
        ResizeAnimation resizeAnimation = new ResizeAnimation(quick_order_rl);
        resizeAnimation.setDuration(500);
        resizeAnimation.setParams(layoutParams.height, layoutParams.height + (int)Constant.convertDpToPixel(60,getActivity()));
        quick_order_rl.startAnimation(resizeAnimation);

        place_order.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the pickup date and time come from the server; the delivery fields are
                // empty strings and washType is an empty list.
                Intent intent = new Intent(getActivity(),ReviewActivity.class);
                try {
                    // A missing "date" or "time" key throws before startActivity, so the screen
                    // does not open.
                    intent.putExtra("pickup_date",data.getString("date"));
                    intent.putExtra("pickup_time",data.getString("time"));
                    intent.putExtra("delivery_date","");
                    intent.putExtra("delivery_time","");
                    ArrayList<String> washType = new ArrayList<>();
                    intent.putStringArrayListExtra("washType",washType);
                    startActivity(intent);
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }
            }
        });

    }
}
