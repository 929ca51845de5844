/*
 * Shows the review screen for a laundry pickup order, built from the wash types and the pickup and
 * delivery slots in the launching intent's extras, plus the chosen address. The user can also
 * toggle extra products, pick an estimated clothes count and apply a coupon. Coupon checks, the
 * MyCash balance and the final order are each sent as a Volley POST with a Basic Authorization
 * header. Their replies set shared fields such as isCouponApplied and coupon_code, which the order
 * request reads later. Confirm sends the order only once an address and an estimate are set; with
 * no address it opens AddAddress, and onActivityResult reloads the address. Flurry logs an event
 * at each of these steps.
 */
package com.ixvorix.mylaundry;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryPerformance;
import com.google.android.material.snackbar.Snackbar;
import com.ixvorix.utill.AppPrefrence;
import com.ixvorix.utill.Constant;
import com.ixvorix.utill.Pickhelper;
import com.ixvorix.volley.EmptyUtility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ReviewActivity extends Activity{
	private TextView title,apply_coupon_tv,mycash_balance,mycash_description;
	private RelativeLayout service_types;
    private View divider_service;
	private LinearLayout action_bar_custom_slide,delivery_ll,blanket_ll,carpet_ll,curtain_ll,estimate_choices;
	private TextView address_label_tv, address_detail_tv,lt20,btw20,gt40, availablecoupon,coupon_description_tv,info_tv;
    private ImageView info_close;
	private RelativeLayout rootView,others_info_rl,hint_view;
	private EditText coupon_et;
	private ScrollView reviewScroll;
	private ProgressBar review_pb;
	private Bundle data_bundle;
	private NetworkInfo activeNetwork;
	private Pickhelper dbhelper;
	private SQLiteDatabase db;
	/**
	 * Order details from the launching intent, or from the nested bundle_login bundle when there
	 * is one. Request params are built from it again each time a request is sent.
	 */
	private Bundle bundle;
	/**
	 * Both start empty, and Confirm treats an empty value as "not chosen yet". selected_address is
	 * set only by setAddress, and estimated_clothes only by estimated_cloth_listener.
	 */
	private String selected_address = "",estimated_clothes = "";
	private int primary_key;
	/**
	 * Display names of the selected wash types, in order. They fill the service_tv views and are
	 * joined into the order's instruction param.
	 */
	private ArrayList <String> washType;
	/**
	 * isCouponApplied decides whether coupon params are sent with the order.
	 */
	private boolean isCouponApplied = false,isCreditUsed = false;
	private ConnectivityManager cm;
	/**
	 * coupon_code is set only by a successful coupon reply, to the code that was sent in that
	 * request.
	 */
	private String coupon_code,paidCredits;

    /**
     * Tags of the product tiles that are toggled on. Each tag appears at most once, because
     * tapping a tile whose tag is present removes it instead of adding it.
     */
    private final ArrayList<String> product_added = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.review);
		review_pb=(ProgressBar)findViewById(R.id.review_pb);
		review_pb.setVisibility(View.GONE);
		rootView = (RelativeLayout)findViewById(R.id.rootView);
		Typeface typeface = Typeface.createFromAsset(getAssets(),"font/HelveticaNeue-Regular.ttf");
		reviewScroll = (ScrollView)findViewById(R.id.reviewScroll);

		bundle = getIntent().getExtras();
		// A caller may wrap the order details in a bundle_login bundle. The inner bundle then
		// replaces the outer one for every later read, including the request params.
		if(bundle.containsKey("bundle_login")){
			bundle = bundle.getBundle("bundle_login");
		}

		washType = bundle.getStringArrayList("washType");

		cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		/**
		 * setting selected wash types
         */
		for(int i=1;i<=washType.size();i++){
			TextView service_tv = (TextView) findViewById(getResources().getIdentifier("service_tv"+i, "id", getPackageName()));
			service_tv.setText(washType.get(i-1));
			service_tv.setVisibility(View.VISIBLE);
			if(i == 2 || i==3){
				findViewById(getResources().getIdentifier("line"+i, "id", getPackageName())).setVisibility(View.VISIBLE);
			}
		}

		TextView pickup_date = (TextView) findViewById(R.id.pickup_date);
		TextView delivery_date = (TextView) findViewById(R.id.delivery_date);
		TextView pickup_time = (TextView) findViewById(R.id.pickup_time);
		TextView delivery_time = (TextView) findViewById(R.id.delivery_time);
		delivery_ll = (LinearLayout)findViewById(R.id.delivery_ll);
		service_types = (RelativeLayout)findViewById(R.id.service_types);
        divider_service = findViewById(R.id.divider_service);
		others_info_rl = (RelativeLayout)findViewById(R.id.other_info_rl);
		info_tv = (TextView)findViewById(R.id.info_val);
        info_close = (ImageView)findViewById(R.id.info_close);
		hint_view = (RelativeLayout)findViewById(R.id.hint_view);
		
		availablecoupon=(TextView)findViewById(R.id.availablecoupon);
		
		// The hint is shown only when the stored first-coupon flag equals YES, ignoring case.
		// Otherwise the layout's own text stays.
		if(AppPrefrence.getfirstcoupan_code(getApplicationContext()).equalsIgnoreCase("YES")){
			availablecoupon.setText("Available coupon->FIRST15");
		}

		// Dates arrive as dd-MM-yyyy and are shown through getDateFormat as the day without zero
		// padding plus a short month name. Times are shown unchanged.
		pickup_date.setText(getDateFormat(bundle.getString("pickup_date")));
		pickup_time.setText(bundle.getString("pickup_time"));

		// An empty delivery_date means delivery is arranged at pickup. The delivery row and
		// service types are then hidden and a note is shown instead. delivery_date must be
		// present, since equals is called on it.
		if(bundle.getString("delivery_date").equals("")){
			delivery_ll.setVisibility(View.GONE);
			service_types.setVisibility(View.GONE);
            divider_service.setVisibility(View.GONE);
			others_info_rl.setVisibility(View.VISIBLE);
			info_tv.setText("We will communicate delivery date to you during pickup");
		}else{
			delivery_date.setText(getDateFormat(bundle.getString("delivery_date")));
			delivery_time.setText(bundle.getString("delivery_time"));
		}

		address_label_tv = (TextView) findViewById(R.id.address_label);
		address_detail_tv = (TextView) findViewById(R.id.address);
		// setAddress needs the two address views found just above.
		setAddress();
		coupon_et = (EditText)findViewById(R.id.coupon_code);
		apply_coupon_tv = (TextView) findViewById(R.id.apply);
		coupon_description_tv = (TextView)findViewById(R.id.coupon_description);

		apply_coupon_tv.setOnClickListener(apply_coupon_listener);
		
		mycash_balance = (TextView) findViewById(R.id.mycash_balance);
		mycash_description = (TextView) findViewById(R.id.mycash_description);
		// Fetches and shows the MyCash balance. It depends on cm and rootView already being
		// assigned above.
		get_mycash_balance();

		RelativeLayout confirmOrder = (RelativeLayout) findViewById(R.id.confirmOrder);
		
		confirmOrder.setOnClickListener(confirmOrderListener);
		title = (TextView)findViewById(R.id.actionbar_custom_title);
		title.setText("REVIEW");
		title.setTypeface(typeface);
		action_bar_custom_slide = (LinearLayout)findViewById(R.id.action_bar_custom_slide);
		action_bar_custom_slide.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			
				ReviewActivity.this.onBackPressed();
			}
		});
		
		
		
		// A coupon saved under redeem/appliedCoupon is applied once. It is placed in the field and
		// the apply listener runs through performClick, which is why that listener is attached
		// first. The saved value is then cleared so later openings do not apply it again.
		SharedPreferences preferences = getSharedPreferences("redeem", Context.MODE_PRIVATE);

		String savedCoupon = preferences.getString("appliedCoupon", "");
		
		if (EmptyUtility.isNotEmpty(savedCoupon)) {

				coupon_et.setText(savedCoupon);
				apply_coupon_tv.performClick();
				
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("appliedCoupon", "");
				editor.commit();
				
		}

		/**
		 * Assigning product ids
         */
		blanket_ll = (LinearLayout) findViewById(R.id.blanket);
		curtain_ll = (LinearLayout) findViewById(R.id.curtain);
		carpet_ll = (LinearLayout) findViewById(R.id.carpet);

		// The three estimate choices and their container, which Confirm outlines when no estimate
		// has been picked.
		estimate_choices = (LinearLayout) findViewById(R.id.on_hint);
		lt20 = (TextView) findViewById(R.id.lt20);
		gt40 = (TextView) findViewById(R.id.gt40);
		btw20 = (TextView) findViewById(R.id.btw20);

		/**
		 * Assigning listeners
		 */
		blanket_ll.setOnClickListener(product_listener);
		curtain_ll.setOnClickListener(product_listener);
		carpet_ll.setOnClickListener(product_listener);

		lt20.setOnClickListener(estimated_cloth_listener);
		btw20.setOnClickListener(estimated_cloth_listener);
		gt40.setOnClickListener(estimated_cloth_listener);
		// The pulsing circle keeps running until an estimate is picked, when hint_view is hidden.
		start_circle_hint();

        // Closing the note hides it without changing any selection.
        info_close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                others_info_rl.setVisibility(View.GONE);
            }
        });

	}

	/**
	 * date in dd-mm-yyyy to d MMM
     */
	private String getDateFormat(String date_raw){
        // Parsing uses the default time zone and formatting uses the default locale for the month
        // name. If parsing fails, date_obj keeps its initial value (the current date and time), so
        // today's day and month are shown instead.
        SimpleDateFormat inputFormat = new SimpleDateFormat("dd-MM-yyyy");
		SimpleDateFormat outputFormat = new SimpleDateFormat("d MMM");
		java.util.Date date_obj = new java.util.Date();
		
		try {
			date_obj = inputFormat.parse(date_raw);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return outputFormat.format(date_obj);
	}

	private void setAddress(){
		// No address chosen yet (a quick order from the home banner): selected_address stays "", so
		// Confirm asks for one through AddAddress in review mode, which sets these fields.
		if (SelectAddress.FLATNO == null) {
			return;
		}
		// Flat number, landmark, delivery area and locality are joined with newlines. This same
		// text is shown and is sent as the order's address param. AREATYPE is upper-cased for the
		// label, so it must be set whenever FLATNO is.
		selected_address = (SelectAddress.FLATNO + "\n" + SelectAddress.LANDMARK + "\n" + SelectAddress.DELIVERYAREA + "\n" + SelectAddress.CHOOSELOCALITY);
        address_detail_tv.setText(selected_address);
        address_label_tv.setText(SelectAddress.AREATYPE.toUpperCase());
    }

	private void start_circle_hint(){
		
		// RESTART with INFINITE repeats makes the circle animation loop from its start with no
		// end.
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.circle);
       	animation.setRepeatMode(Animation.RESTART);
        animation.setRepeatCount(Animation.INFINITE);
       	hint_view.findViewById(R.id.circle).startAnimation(animation);
		
	}
	
	private final OnClickListener product_listener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Whether the tag is already in product_added decides which way the tile toggles.
			String tag = v.getTag().toString();
			
			if(product_added.contains(tag)){
				v.setBackgroundResource(R.drawable.product_round);
				// Child 0 is taken as the label and child 1 as the icon. An active tile shows a
				// tick with white text on the active background; an inactive one shows the add
				// icon with black text.
				LinearLayout l = (LinearLayout) v;
				((ImageView)l.getChildAt(1)).setImageResource(R.drawable.add);
				((TextView)l.getChildAt(0)).setTextColor(getResources().getColor(R.color.textColorBlack));
				product_added.remove(tag);
			}
			else{
				v.setBackgroundResource(R.drawable.product_round_active);
				LinearLayout l = (LinearLayout) v;
				((ImageView)l.getChildAt(1)).setImageResource(R.drawable.tick);
				((TextView)l.getChildAt(0)).setTextColor(getResources().getColor(R.color.white));
				product_added.add(tag);
			}
				
			// The longer-turnaround note shows while any product is selected and hides when none
			// is. Its text replaces the delivery note that onCreate may have set.
			if(product_added.size() == 0){
				others_info_rl.setVisibility(View.GONE);
			}
			else{
				others_info_rl.setVisibility(View.VISIBLE);
				info_tv.setText("Garments like curtains, carpets, blankets etc. take more time than 72 hrs");
			}
			
		}
	};

	private final OnClickListener estimated_cloth_listener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// All three choices and their container are reset to white first, so only the tapped
			// choice stays highlighted. The reset also clears the warning border that Confirm may
			// have added.
			lt20.setBackgroundResource(R.color.white);
			lt20.setTextColor(getResources().getColor(R.color.textColorBlack));
			btw20.setBackgroundResource(R.color.white);
			btw20.setTextColor(getResources().getColor(R.color.textColorBlack));
			gt40.setBackgroundResource(R.color.white);
			gt40.setTextColor(getResources().getColor(R.color.textColorBlack));
			estimate_choices.setBackgroundResource(R.color.white);
			
			v.setBackgroundResource(R.color.colorPrimary);
			((TextView)v).setTextColor(getResources().getColor(R.color.white));
			// The tapped view's tag becomes the estimate that is sent with the order. Once it is
			// non-empty, Confirm moves past the estimate check.
			estimated_clothes = v.getTag().toString(); 
			
			hint_view.setVisibility(View.GONE);
		}
		
	};


	
	 
	 private final OnClickListener apply_coupon_listener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Hides the keyboard and scrolls to the bottom so the coupon reply text is
				// visible.
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(apply_coupon_tv.getWindowToken(), 0);
				reviewScroll.fullScroll(ScrollView.FOCUS_DOWN);
				
				// When there is no active or connecting network, only a Snackbar is shown and no
				// request or Flurry event follows.
				activeNetwork = cm.getActiveNetworkInfo();
				boolean isConnected = (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
				
				if(!isConnected){
					Snackbar.make(rootView, "Please check your internet connection",Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).show();
					return;
				}
				review_pb.setVisibility(View.VISIBLE);
				// The code is taken once, so the one checked is the one stored as applied.
				final String code = coupon_et.getText().toString();
				RequestQueue queue = Volley.newRequestQueue(ReviewActivity.this);
            	StringRequest stringRequest = new StringRequest(Method.POST, "https://crm.orders.example/web_services/coupon_code/index.php",
            			
            			new Response.Listener<String>() {
									
									@Override
									public void onResponse(String response) {

										try {
											// The reply is JSON with msg, which is always shown
											// under the field, and success, compared as the string
											// true. A malformed reply skips the flag update,
											// keeping the previous coupon state, but the progress
											// bar is still hidden.
											JSONObject jsonObj = new JSONObject(response);
											coupon_description_tv.setText(jsonObj.getString("msg"));
											
											if(jsonObj.getString("success").equals("true")){
												coupon_description_tv.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
												// A valid coupon clears isCreditUsed, so a coupon
												// and MyCash are not both marked in use. coupon_code
												// is the code that was sent.
												isCouponApplied = true;
												coupon_code = code;
												isCreditUsed = false;
											}
											else{
												// A rejection clears isCouponApplied but keeps
												// coupon_code. That value is only read while the
												// flag is true.
												coupon_description_tv.setTextColor(Color.parseColor("#ff0000"));
												isCouponApplied = false;
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
										review_pb.setVisibility(View.GONE);
									}
            			},
            			
            			new Response.ErrorListener() {
									@Override
									public void onErrorResponse(
											VolleyError error) {
												review_pb.setVisibility(View.GONE);
												Toast.makeText(ReviewActivity.this, "Please check your internet connection", Toast.LENGTH_LONG).show();
									}
						}){
			    	@Override  
					protected Map<String,String> getParams(){  
						Map<String,String> params = new HashMap<String, String>();  
						params.put("primary_number",AppPrefrence.getMobile(ReviewActivity.this));  
						params.put("code",code);
						params.put("pickup_date",bundle.getString("pickup_date"));
						params.put("delivery_date",bundle.getString("delivery_date"));
						params.put("pickuptime_slot",bundle.getString("pickup_time"));
						params.put("deliverytime_slot",bundle.getString("delivery_time"));
						params.put("deliverytime_slot",bundle.getString("delivery_time"));
						params.put("city", Constant.getLocation(ReviewActivity.this));
						return params;  
					}
			    	@Override
			    	public Map<String, String> getHeaders() throws AuthFailureError {
			            HashMap<String, String> headers = new HashMap<String, String>();
			            String auth = "Basic "
			                    + Base64.encodeToString(("YOUR_API_USER:YOUR_API_KEY").getBytes(), Base64.NO_WRAP);
			            headers.put("Authorization", auth);
			            return headers;
			    	}
            	};
            	// Caching is off, so each tap reaches the server.
            	stringRequest.setShouldCache(false);
    			queue.add(stringRequest);

    		// This event is logged as soon as the request is queued, before any reply arrives, so
    		// it counts attempts rather than successes.
    		Map<String,String> userData = new HashMap<String, String>();
			userData.put("mobile",AppPrefrence.getMobile(ReviewActivity.this));
			userData.put("coupon",coupon_et.getText().toString());
			
			FlurryAgent.logEvent("coupon_code_apply",userData);
			
			}
		};
		
		/**
		 * Fetches the user's MyCash balance by mobile number and shows or hides the two MyCash
		 * views. It is called once from onCreate and returns quietly apart from a Snackbar when
		 * offline.
		 */
		private void get_mycash_balance(){
			
			activeNetwork = cm.getActiveNetworkInfo();
			boolean isConnected = (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
			
			if(!isConnected){
				Snackbar.make(rootView, "Please check your internet connection",Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).show();
				return;
			}
			review_pb.setVisibility(View.VISIBLE);
			RequestQueue queue = Volley.newRequestQueue(ReviewActivity.this);
        	StringRequest stringRequest = new StringRequest(Method.POST, "https://crm.orders.example/web_services/coupon_code/getMycashBalance.php",
        			
        			new Response.Listener<String>() {
								
								@Override
								public void onResponse(String response) {

									try {
										// On success, msg and remainingCredits are shown, with the
										// balance prefixed by the rupee sign. Any other reply
										// hides both views, and a malformed reply leaves them as
										// they were.
										JSONObject jsonObj = new JSONObject(response);
										
										if(jsonObj.getString("success").equals("true")){
											mycash_description.setText(jsonObj.getString("msg"));
											mycash_balance.setText("MyCash Balance: ₹"+jsonObj.getString("remainingCredits"));
											mycash_description.setVisibility(View.VISIBLE);
											mycash_balance.setVisibility(View.VISIBLE);
											
										}
										else{
											mycash_description.setVisibility(View.GONE);
											mycash_balance.setVisibility(View.GONE);
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
									review_pb.setVisibility(View.GONE);
								}
        			},
        			
        			new Response.ErrorListener() {
								@Override
								public void onErrorResponse(
										VolleyError error) {
											review_pb.setVisibility(View.GONE);
											Toast.makeText(ReviewActivity.this, "Please check your internet connection", Toast.LENGTH_LONG).show();
								}
					}){
		    	@Override  
				protected Map<String,String> getParams(){  
					Map<String,String> params = new HashMap<String, String>();  
					params.put("primary_number",AppPrefrence.getMobile(ReviewActivity.this));  
					return params;  
				}
		    	@Override
		    	public Map<String, String> getHeaders() throws AuthFailureError {
		            HashMap<String, String> headers = new HashMap<String, String>();
		            String auth = "Basic "
		                    + Base64.encodeToString(("YOUR_API_USER:YOUR_API_KEY").getBytes(), Base64.NO_WRAP);
		            headers.put("Authorization", auth);
		            return headers;
		    	}
        	};
        	stringRequest.setShouldCache(false);
			queue.add(stringRequest);

		Map<String,String> userData = new HashMap<String, String>();
		userData.put("mobile",AppPrefrence.getMobile(ReviewActivity.this));
		
		// The myCash_apply event is logged on every balance fetch, whether or not a reply follows.
		FlurryAgent.logEvent("myCash_apply",userData);
		}
		
		
		private final OnClickListener confirmOrderListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The checks run in order: network, then address, then estimate. Each tap reports
				// only the first missing item.
				activeNetwork = cm.getActiveNetworkInfo();
				boolean isConnected = (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
				
				if(!isConnected){
					Snackbar.make(rootView, "Please check your internet connection",Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).show();
					return;
				}
				
				if(selected_address.equals("")){
					Toast.makeText(ReviewActivity.this, "Please Add Address", Toast.LENGTH_LONG).show();
						// Request code 1 is the one onActivityResult matches to reload the address
						// after AddAddress returns.
						Intent it = new Intent(ReviewActivity.this, AddAddress.class);
						it.putExtra("mode", "review");
						startActivityForResult(it, 1);
				}
				else if(estimated_clothes.equals("")){
					Snackbar.make(rootView, "Please give us your estimated number of clothes",Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).show();
					// The warning border stays until an estimate is tapped.
					estimate_choices.setBackgroundResource(R.drawable.warning_border);
				}
				else{
					// The order is sent only after all three checks pass. The Flurry event follows
					// the queuing, not the reply.
					confirmOrderRequest();

					Map<String,String> userData = new HashMap<String, String>();
					userData.put("mobile",AppPrefrence.getMobile(ReviewActivity.this));

					FlurryAgent.logEvent("confirm_order_btn_clicked",userData);
				}
			}
		};


	private void confirmOrderRequest(){
		review_pb.setVisibility(View.VISIBLE);
		RequestQueue queue = Volley.newRequestQueue(ReviewActivity.this);
		StringRequest stringRequest = new StringRequest(Method.POST, "https://crm.orders.example/ums_integration/webservice_create_salesorderNEW.php",

				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							// A reply with success true carries salesorder_id and orderid, which
							// are passed to ConfirmationActivity. Any other reply, or JSON that
							// cannot be parsed, shows a retry message and leaves the user on this
							// screen.
							JSONObject jsonObj = new JSONObject(response);
							if (jsonObj.getString("success").equals("true")) {
                                Intent it = new Intent(ReviewActivity.this, ConfirmationActivity.class);
                                it.putExtra("so", jsonObj.getString("salesorder_id"));
                                it.putExtra("order_id",jsonObj.getString("orderid"));
                                startActivity(it);

							} else {
								Toast.makeText(getApplicationContext(), "There was some problem, please try again later", Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {
							Toast.makeText(getApplicationContext(), "There was some problem, please try again later", Toast.LENGTH_LONG).show();
							e.printStackTrace();
						}
						review_pb.setVisibility(View.GONE);
					}
				},

				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(
							VolleyError error) {
						review_pb.setVisibility(View.GONE);
						Toast.makeText(ReviewActivity.this, "Please check your internet connection", Toast.LENGTH_LONG).show();
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("primary_number", AppPrefrence.getMobile(ReviewActivity.this));
				params.put("pickup_date", bundle.getString("pickup_date"));
				params.put("delivery_date", bundle.getString("delivery_date"));
				params.put("pickuptime_slot", bundle.getString("pickup_time"));
				params.put("deliverytime_slot", bundle.getString("delivery_time"));
				params.put("address", selected_address);
				params.put("estimated_clothes", estimated_clothes);
				// Products are sent as the list's toString form. For example, the tags a and b
				// give [a, b], and no products gives [].
				params.put("products", product_added.toString());
				params.put("name", AppPrefrence.getName(getApplicationContext()));
				params.put("email", AppPrefrence.getEmail(getApplicationContext()));
                // Wash types are joined with a comma and a space and sent as instruction. For
                // example, A and B give "A, B", and a single type is sent as it is.
                String display_washType = "";
                for(int i=0;i<washType.size();i++){
                    if(i>0){
                        display_washType = display_washType + ", ";
                    }
                    display_washType = display_washType + washType.get(i);
                }
                params.put("instruction", display_washType);

				// Coupon params are added only after a successful check. coupon_description is the
				// server's msg, as shown under the field.
				if (isCouponApplied) {
					params.put("code", coupon_code);
					params.put("coupon_description", coupon_description_tv.getText().toString());
				}

				return params;
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				String auth = "Basic "
						+ Base64.encodeToString(("YOUR_API_USER:YOUR_API_KEY").getBytes(), Base64.NO_WRAP);
				headers.put("Authorization", auth);

				return headers;
			}
		};

		// Allows 10 seconds and no retry: a repeated order POST could place the order twice.
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(
				10000, 
				0, 
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		stringRequest.setShouldCache(false);
		queue.add(stringRequest);
	}

	/**
	 * Each start builds the Flurry agent with the analytics key and then logs a review event with
	 * the user's mobile. onStop ends the session.
	 */
	protected void onStart() {
		super.onStart();

		new FlurryAgent.Builder().withLogEnabled(false).withDataSaleOptOut(false).withCaptureUncaughtExceptions(true).withIncludeBackgroundSessionsInMetrics(true).withLogLevel(Log.VERBOSE).withPerformanceMetrics(FlurryPerformance.ALL).build(ReviewActivity.this, "YOUR_FLURRY_API_KEY");

		Map<String,String> userData = new HashMap<String, String>();
		userData.put("mobile",AppPrefrence.getMobile(ReviewActivity.this));
		FlurryAgent.logEvent("review",userData);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(ReviewActivity.this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 1 (AddAddress) reloads the address. resultCode is not checked, so
		// setAddress's null check alone decides whether the shown and sent address changes.
		if(requestCode == 1){
			setAddress();
		}
	}
}
