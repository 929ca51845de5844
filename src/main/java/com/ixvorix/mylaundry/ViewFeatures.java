/*
 * Shows the four laundry service categories as swipeable tabs, after fetching their feature cards
 * and key points in one POST to a features endpoint. get_feature_data parses the JSON for each
 * category title into two maps and hands them to setup_adapter, which builds the pager, tab strip
 * and page transformer only after a successful answer. Each page is a PlaceholderFragment that
 * reads the maps through static fields set by newInstance, then renders a two-column grid of
 * features and a list of points in its category colour. While the user swipes, onPageScrolled
 * blends the toolbar and tab colours between neighbouring pages, and ParallaxPageTransformer
 * slides each page's header image at half speed.
 */
package com.ixvorix.mylaundry;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;
import com.ixvorix.navAdapter.FeaturesAdapter;
import com.ixvorix.navmodel.FeatureItemModel;
import com.ixvorix.utill.Constant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the pager's page-change listener so it can recolour the toolbar and tabs
 * during swipes.
 */
public class ViewFeatures extends AppCompatActivity implements ViewPager.OnPageChangeListener{

    private SectionsPagerAdapter mSectionsPagerAdapter;

    private ViewPager mViewPager;
    private ProgressBar vf_pb;
    private static final ArrayList<String> points = new ArrayList<>();
    private static final String cCode = "\u25CF";
    private TabLayout tabLayout;
    private RelativeLayout toolbar_rl;
    private LinearLayout pager_indicator;
    private final List<String> titles = new ArrayList<>();

    /**
     * Each title is both the tab label and the JSON key for its category, and is also the key into
     * both data maps, so the order here fixes page order.
     */
    private final String[] tab_titles = {"Wash & Fold", "Wash & Iron", "Premium Laundry", "Dry Clean"};
    /**
     * Header image for each page, matched by index to tab_titles; both arrays must keep the same
     * length as SectionsPagerAdapter.getCount.
     */
    private final int[] tab_images = {R.drawable.wf_fe, R.drawable.wi_fe, R.drawable.pl_fe, R.drawable.dc_fe};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The pages are not restored: their data comes with this screen's request (see
        // PlaceholderFragment), so they are made again once it answers.
        super.onCreate(null);
        setContentView(R.layout.view_features_activity);

        vf_pb = (ProgressBar)findViewById(R.id.vf_pb);
        // Hidden at start and shown again by get_feature_data for the length of the request.
        vf_pb.setVisibility(View.GONE);

        TextView tv = (TextView)findViewById(R.id.actionbar_custom_title);
        toolbar_rl = (RelativeLayout)findViewById(R.id.toolbar_rl);

        tv.setText("Features");

        findViewById(R.id.back_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls the activity's own back handling directly, bypassing any override in this
                // class.
                ViewFeatures.super.onBackPressed();
            }
        });

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Runs last because the response handler uses vf_pb and tabLayout, which must already be
        // found.
        get_feature_data();
    }

    private void get_feature_data(){
        vf_pb.setVisibility(View.VISIBLE);

        // A new request queue is created on every call rather than shared.
        RequestQueue queue = Volley.newRequestQueue(this);
        StringRequest sr = new StringRequest(com.android.volley.Request.Method.POST,"https://crm.service.example/web_services/android_app/api/features.php",
                response -> {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // When success is not "true", nothing is built and the screen stays
                        // without pages; only the progress bar is hidden.
                        if(jsonObject.getString("success").equals("true")){
                            JSONObject jsonObject_data = jsonObject.getJSONObject("data");
                            HashMap<String, ArrayList<FeatureItemModel>> feature_data_map = new HashMap<>();
                            HashMap<String, ArrayList<String>> keypoints_data_map = new HashMap<>();
                            ArrayList<FeatureItemModel> features;
                            ArrayList<String> key_points;
                            for(int i = 0; i < tab_titles.length; i++){
                                features = new ArrayList<>();
                                // A missing category key throws JSONException, which aborts the
                                // whole parse, so no tab is shown unless all four categories are
                                // present.
                                JSONObject category_object = jsonObject_data.getJSONObject(tab_titles[i]);
                                // Each feature object must carry icon, title and subtitle strings;
                                // title becomes the heading and subtitle the description.
                                for(int j = 0; j < category_object.getJSONArray("features").length(); j++){
                                    JSONObject obj = category_object.getJSONArray("features").getJSONObject(j);
                                    FeatureItemModel model = new FeatureItemModel();
                                    model.setIcon(obj.getString("icon"));
                                    model.setDesc(obj.getString("subtitle"));
                                    model.setHeading(obj.getString("title"));
                                    features.add(model);
                                }

                                feature_data_map.put(tab_titles[i], features);

                                key_points = new ArrayList<>();
                                // Points are plain strings, kept in server order.
                                for(int k = 0; k < category_object.getJSONArray("points").length(); k++){
                                    key_points.add(category_object.getJSONArray("points").getString(k));
                                }
                                keypoints_data_map.put(tab_titles[i], key_points);
                            }
                            // Reached only after every category parsed, so the adapter never sees
                            // a partial map.
                            setup_adapter(feature_data_map, keypoints_data_map);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Malformed JSON is reported with the same message as a network failure.
                        Toast.makeText(ViewFeatures.this, "Please check your internet connection", Toast.LENGTH_LONG).show();
                    }

                    // Runs after both a successful parse and a JSON error, so the spinner never
                    // stays on.
                    vf_pb.setVisibility(View.GONE);

                }, error ->{
            Toast.makeText(ViewFeatures.this, "Please check your internet connection", Toast.LENGTH_LONG).show();
            vf_pb.setVisibility(View.GONE);
        }){

            @Override
            protected Map<String, String> getParams(){
                // The POST is sent with an empty form body.
                Map<String, String>  params = new HashMap<>();
                return params;
            }

            // Basic auth header for the features API
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // The user:password string is Base64 encoded with NO_WRAP so no line break ends up
                // inside the header value.
                headers.put("Authorization", "Basic " + Base64.encodeToString("API_USERNAME:API_PASSWORD".getBytes(), Base64.NO_WRAP));
                return headers;
            }
        };

        // Turning off Volley's cache makes every opening of the screen fetch fresh data.
        sr.setShouldCache(false);
        queue.add(sr);
    }

    /**
     * Called only from a successful response; the page-change listener is added here, so
     * onPageScrolled cannot run before toolbar_rl and tabLayout hold views.
     */
    private void setup_adapter(HashMap<String, ArrayList<FeatureItemModel>> feature_data_map, HashMap<String, ArrayList<String>> keypoints_data_map){
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), feature_data_map, keypoints_data_map);
        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setPageTransformer(false, new ParallaxPageTransformer());
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.addOnPageChangeListener(this);
        // Tab labels are taken from SectionsPagerAdapter.getPageTitle.
        tabLayout.setupWithViewPager(mViewPager);
    }

    /**
     * position is the left-hand page and positionOffset runs from 0 to 1 toward the next page.
     * The last page has no next page, so both ends are colorPrimary4. Colours come from string
     * resources here but from colour resources in PlaceholderFragment, so the two must be kept in
     * step.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        float hsv1[] = new float[3];
        float hsv2[] = new float[3];

        switch (position){
            case 0:
                Color.colorToHSV(Color.parseColor(getResources().getString(R.string.colorPrimary1)), hsv1);
                Color.colorToHSV(Color.parseColor(getResources().getString(R.string.colorPrimary2)), hsv2);
                break;
            case 1:
                Color.colorToHSV(Color.parseColor(getResources().getString(R.string.colorPrimary2)), hsv1);
                Color.colorToHSV(Color.parseColor(getResources().getString(R.string.colorPrimary3)), hsv2);
                break;
            case 2:
                Color.colorToHSV(Color.parseColor(getResources().getString(R.string.colorPrimary3)), hsv1);
                Color.colorToHSV(Color.parseColor(getResources().getString(R.string.colorPrimary4)), hsv2);
                break;
            case 3:
                Color.colorToHSV(Color.parseColor(getResources().getString(R.string.colorPrimary4)), hsv1);
                Color.colorToHSV(Color.parseColor(getResources().getString(R.string.colorPrimary4)), hsv2);
                break;

            default:
                break;
        }

        float hsvi[] = new float[3];

        // Interpolate between the two page colors in HSV space
        hsvi[0] = hsv1[0] + ((hsv2[0] - hsv1[0]) * positionOffset);
        hsvi[1] = hsv1[1] + ((hsv2[1] - hsv1[1]) * positionOffset);
        hsvi[2] = hsv1[2] + ((hsv2[2] - hsv1[2]) * positionOffset);

        changeAllColors(Color.HSVToColor(hsvi));
    }

    @Override
    public void onPageSelected(int position) {

    }

    /**
     * Keeps the toolbar and tab strip the same colour so they read as one bar.
     */
    private void changeAllColors(int color){
        toolbar_rl.setBackgroundColor(color);
        tabLayout.setBackgroundColor(color);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Serves one PlaceholderFragment per category, passing the same two maps to each.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        private final HashMap<String, ArrayList<FeatureItemModel>> feature_data;
        private final HashMap<String, ArrayList<String>> keypoints_data;

        private JSONObject jsonObject;
        public SectionsPagerAdapter(FragmentManager fm, HashMap<String, ArrayList<FeatureItemModel>> feature_data, HashMap<String, ArrayList<String>> keypoints_data) {
            super(fm);
            this.feature_data = feature_data;
            this.keypoints_data = keypoints_data;
        }

        @Override
        public Fragment getItem(int position) {
            // position indexes tab_titles and tab_images, so it must stay below their length.
            return PlaceholderFragment.newInstance(ViewFeatures.this.tab_titles[position], ViewFeatures.this.tab_images[position], position, feature_data, keypoints_data);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return ViewFeatures.this.tab_titles[position];
        }

        @Override
        public int getCount() {
            // Fixed at four, matching the arrays and the colour switches in this file.
            return 4;
        }
    }

    /**
     * Static nested class with an empty constructor, so the system can re-create it; per-page
     * values travel in the argument Bundle while the data maps sit in static fields.
     */
    public static class PlaceholderFragment extends Fragment {

        private static final String ARG_SECTION_POS = "section_pos";
        private static final String ARG_SECTION_TITLE = "section_title";
        private static final String ARG_SECTION_IMAGE = "section_image";

        /**
         * Shared by every instance and overwritten by each newInstance call; all pages get the
         * same maps, so each page picks its own list by title.
         */
        private static HashMap<String, ArrayList<FeatureItemModel>> feature_data_map;

        private static HashMap<String, ArrayList<String>> keypoints_data_map;

        public PlaceholderFragment(){}

        public static PlaceholderFragment newInstance(String title, int image, int section_number, HashMap<String, ArrayList<FeatureItemModel>> feature_data_map, HashMap<String, ArrayList<String>> keypoints_data_map ) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_POS, section_number);
            args.putString(ARG_SECTION_TITLE, title);
            args.putInt(ARG_SECTION_IMAGE, image);
            fragment.setArguments(args);

            // The maps are not placed in the Bundle; onCreateView reads them back from these
            // static fields.
            PlaceholderFragment.feature_data_map = feature_data_map;
            PlaceholderFragment.keypoints_data_map = keypoints_data_map;
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.view_features_fragment, container, false);
            CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout)rootView.findViewById(R.id.ctl);
            TextView tv_benefits = (TextView)rootView.findViewById(R.id.tv_benefits);
            ImageView iv_benefits = (ImageView)rootView.findViewById(R.id.iv_benefits);

            // Image, position and title come from the Bundle written in newInstance.
            int drawable_resource = getArguments().getInt(ARG_SECTION_IMAGE);
            int position = getArguments().getInt(ARG_SECTION_POS);
            String title = getArguments().getString(ARG_SECTION_TITLE);
            int paletteColor = 0;
            // Picks the page colour by position from colour resources; positions outside 0 to 3
            // fall back to the first colour.
            switch (position){
                case 0:
                    paletteColor = getResources().getColor(R.color.colorPrimary1);
                    break;
                case 1:
                    paletteColor = getResources().getColor(R.color.colorPrimary2);
                    break;
                case 2:
                    paletteColor = getResources().getColor(R.color.colorPrimary3);
                    break;
                case 3:
                    paletteColor = getResources().getColor(R.color.colorPrimary4);
                    break;
                    default:
                        paletteColor = getResources().getColor(R.color.colorPrimary1);
                        break;
            }

            // The same colour tints the collapsed toolbar scrim, the benefits heading and its
            // icon.
            collapsingToolbar.setContentScrimColor(paletteColor);
            tv_benefits.setTextColor(paletteColor);
            iv_benefits.setColorFilter(paletteColor);

            ImageView iv_header = (ImageView)rootView.findViewById(R.id.iv_feature);
            iv_header.setImageDrawable(ContextCompat.getDrawable(getActivity(), drawable_resource));

            RecyclerView recyclerView = (RecyclerView)rootView.findViewById(R.id.rv_items);
            GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
            // The grid adapter gets the feature list, no points and mode 0; the points adapter
            // below gets the reverse with mode 1.
            recyclerView.setAdapter(new FeaturesAdapter(getActivity(), feature_data_map.get(title), null, 0, paletteColor));
            recyclerView.setLayoutManager(layoutManager);
            // With nested scrolling off and a fixed height set below, the grid shows all rows and
            // scrolls with the page rather than on its own.
            recyclerView.setNestedScrollingEnabled(false);

            ViewGroup.LayoutParams params = recyclerView.getLayoutParams();
            // Rows of 95 dp, two feature items a row: with 3 items, (3+1)/2 is 2, so the grid is set to 190 dp.
            int size = (feature_data_map.get(title).size()+1)/2;
            // An empty feature list gives size 0 and so a zero-height grid; the dp value is turned
            // into pixels by Constant.convertDpToPixel.
            params.height = (int)Constant.convertDpToPixel(95 * size, getActivity());
            recyclerView.setLayoutParams(params);
            recyclerView.requestLayout();

            RecyclerView recyclerView2 = (RecyclerView)rootView.findViewById(R.id.rv_items_points);
            RecyclerView.LayoutManager layoutManager2 = new LinearLayoutManager(getActivity());
            // Points for this title come from the static map, in the order they arrived.
            recyclerView2.setAdapter(new FeaturesAdapter(getActivity(), null, keypoints_data_map.get(title), 1, paletteColor));
            recyclerView2.setLayoutManager(layoutManager2);
            recyclerView2.setNestedScrollingEnabled(false);

            return  rootView;
        }
    }

    /**
     * Moves only the header image inside each page so it lags behind the page during a swipe.
     */
    public class ParallaxPageTransformer implements ViewPager.PageTransformer {

        @Override
        public void transformPage(View page, float position) {
            int pageWidth = page.getWidth();
            // Pages are views inflated from view_features_fragment, which holds iv_feature.
            ImageView parallaxView = page.findViewById(R.id.iv_feature);

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                page.setAlpha(1f);

            } else if (position <= 1) { // [-1,1]
                // Example: a 1080 px page at position 0.5 moves its image by -270 px, so the image
                // travels half as far as the page; pageWidth / 2 is integer division.
                parallaxView.setTranslationX(-position * (pageWidth / 2)); //Half the normal speed

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                page.setAlpha(1f);
            }
        }
    }
}
