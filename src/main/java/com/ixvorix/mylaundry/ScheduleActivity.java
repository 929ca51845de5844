/*
 * Lets the user pick a pickup and a delivery timeslot for a laundry order. It handles a new order,
 * or rescheduling an existing one when the launching intent carries a pickup date. onCreate reads
 * the wash types and turnaround from the nested data bundle, wires the listeners and starts a POST
 * that loads the timeslot table into timeslot_data. The pickup and delivery rows open
 * SchedulePopup for a result with request codes 1 and 2, and onActivityResult stores the chosen
 * date and slot in the shared fields. The bottom button then either forwards those fields to login
 * or review or, in reschedule mode, posts them to the server and opens the invoice.
 */
package com.ixvorix.mylaundry;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryPerformance;
import com.google.android.material.snackbar.Snackbar;
import com.ixvorix.utill.AppPrefrence;
import com.ixvorix.utill.Constant;
import com.rey.material.widget.CheckBox;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import static com.ixvorix.volley.EmptyUtility.isEmpty;
import static com.ixvorix.volley.EmptyUtility.isNotEmpty;

public class ScheduleActivity extends Activity {

	/**
	 * Replaced in onCreate by the list from the data bundle, then forwarded unchanged to the
	 * popup, the next screen and the timeslot request.
	 */
	private ArrayList<String> washType = new ArrayList<>();
	/**
	 * Dates come from the popup or the launching bundle as day-month-year strings; an empty
	 * delivery date means no delivery slot is chosen yet.
	 */
	private String delivery_date, pickup_date, delivery_time, pickup_time, salesorderid;
	private TextView delivery_slot_tv, pickup_slot_tv, toolbar_title, tip_tv;
	private RelativeLayout rootView, tip_ll;
	private ImageView back, next;
	private Bundle data_bundle, bundle;
	/**
	 * Stays null until the timeslot request succeeds; both slot listeners check it and start a new
	 * fetch while it is null.
	 */
	private JSONObject timeslot_data = null;
	private int turnaround;
	private ProgressBar sc_pb;
	/**
	 * Cleared by reschedulingOrder when the order's status means the pickup can no longer move;
	 * after that the pickup row only shows a message.
	 */
	private boolean isPickupEditable = true;
	private RelativeLayout selectAddress;
	/**
	 * Sent as the "type" request parameter and as "selection_type" to the popup; reschedulingOrder
	 * switches it to "reschedule" before the first fetch, so the server sees the right mode.
	 */
	private String type = "regular";

	private LinearLayout pickup_ll, delivery_ll;
	private CheckBox cb_pickup, cb_delivery;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.schedule_activity);
		sc_pb = findViewById(R.id.sc_pb);
		sc_pb.setVisibility(View.GONE);
		rootView = findViewById(R.id.rootView);
		Typeface tf = Typeface.createFromAsset(this.getAssets(), "font/HelveticaNeue-Regular.ttf");

		// Expects the launching intent to carry extras with a nested "data_bundle"; without them
		// the next calls throw.
		bundle = getIntent().getExtras();

		data_bundle = bundle.getBundle("data_bundle");

		washType = data_bundle.getStringArrayList("washType");
		turnaround = data_bundle.getInt("turnaround");

		toolbar_title = findViewById(R.id.actionbar_custom_title);
		toolbar_title.setText("SELECT TIMESLOT");
		toolbar_title.setTypeface(tf);
		pickup_ll = findViewById(R.id.pickup);
		delivery_ll = findViewById(R.id.delivery);

		pickup_slot_tv = findViewById(R.id.pickup_slot);

		delivery_slot_tv = findViewById(R.id.delivery_slot);
		cb_pickup = findViewById(R.id.checkBox_pickup);
		cb_delivery = findViewById(R.id.checkBox_delivery);
		selectAddress = findViewById(R.id.selectAddress);
		back = findViewById(R.id.back_icon);
		next = findViewById(R.id.nextImage);
		tip_tv = findViewById(R.id.tip_val);
		tip_ll = findViewById(R.id.tip);

		// Rescheduling must run after all views are found, because it writes slot text, disables
		// the pickup checkbox and replaces the bottom button listeners. It also runs before
		// get_timeslot_data, so the request uses the reschedule type.
		if (bundle.containsKey("pickup_date")) {
			type = "reschedule";
			reschedulingOrder();
		} else {
			selectAddress.setOnClickListener(selectAddressListener);
			next.setOnClickListener(selectAddressListener);
		}
		get_timeslot_data();
		// The touch listener only changes the arrow's pressed state and returns false, so the
		// click listener set above still gets the tap.
		selectAddress.setOnTouchListener(touchListener);

		// The row and its checkbox share one listener, so tapping either opens the same popup.
		pickup_ll.setOnClickListener(pickupListener);
		cb_pickup.setOnClickListener(pickupListener);

		delivery_ll.setOnClickListener(deliveryListener);
		cb_delivery.setOnClickListener(deliveryListener);

		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	/**
	 * Shows the progress bar, then posts the user's number, the mode, the city and the wash types.
	 * It keeps the "data" object of a successful reply. A reply whose success field is neither
	 * "true" nor "false" changes nothing except hiding the bar.
	 */
	private void get_timeslot_data() {

		sc_pb.setVisibility(View.VISIBLE);

		// Each call makes a new queue, so repeated fetches from the slot listeners each get their
		// own queue.
		RequestQueue queue = Volley.newRequestQueue(ScheduleActivity.this);
		String url = "https://crm.laundry.example/web_services/android_app/api/get_timeslots.php";
		StringRequest postRequest = new StringRequest(Request.Method.POST, url,
				response -> {

					try {
						JSONObject json = new JSONObject(response);
						// The success flag is compared as text, so the reply must carry "true" or
						// "false" as a string; getString throws on a missing key, which lands in
						// the catch below.
						if (json.getString("success").equals("true")) {
							timeslot_data = json.getJSONObject("data");
							// The tip box is made visible only after a successful load; otherwise
							// it keeps whatever visibility it had.
							String tip = json.getString("tip");
							tip_tv.setText(tip);
							tip_ll.setVisibility(View.VISIBLE);
						} else if (json.getString("success").equals("false")) {
							Toast.makeText(getApplicationContext(), json.getString("msg"), Toast.LENGTH_LONG).show();
						}

					} catch (JSONException e) {
						Snackbar.make(rootView, "Please check your internet connection", Snackbar.LENGTH_SHORT)
								.setActionTextColor(Color.WHITE)
								.show();
						e.printStackTrace();
					}
					// Runs after both the success path and the parse-failure path, so the bar is
					// hidden whatever the reply contains.
					sc_pb.setVisibility(View.GONE);

				},
				error -> {
					sc_pb.setVisibility(View.GONE);
					Snackbar.make(rootView, "Please check your internet connection", Snackbar.LENGTH_SHORT)
							.setActionTextColor(Color.WHITE)
							.show();

	                }) {

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put("primary_number", AppPrefrence.getMobile(ScheduleActivity.this));
				params.put("type", type);
				params.put("city", Constant.getLocation(ScheduleActivity.this));
				// ArrayList.toString sends the list in bracketed, comma-separated form, for
				// example "[a, b]" for two entries.
				params.put("wash_type", washType.toString());
				return params;
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<>();
				// Basic authentication: the user and key are joined by a colon, Base64 encoded
				// without line breaks and prefixed with "Basic ".
				String creds = String.format("%s:%s", "API_USER", "API_KEY");
				String auth = "Basic "
						+ Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
				headers.put("Authorization", auth);
				return headers;
			}
		};

		// Caching is off, so each call reaches the server, including retries from the slot
		// listeners.
		postRequest.setShouldCache(false);
		queue.add(postRequest);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		/*
		 * Pickup Dialog
		 */
		if (requestCode == 1 && resultCode != RESULT_CANCELED) {

			pickup_time = data.getStringExtra("slot");

			pickup_date = data.getStringExtra("date");
			setDateTime(pickup_slot_tv, pickup_date, pickup_time);

			// a new pickup invalidates any previously chosen delivery slot
			if (!isEmpty(delivery_date)) {
				delivery_date = "";
				delivery_time = "";
				delivery_slot_tv.setText("Choose delivery slot");
				cb_delivery.setChecked(false);
			}

			cb_pickup.setChecked(true);
		} else if (requestCode == 1 && isEmpty(pickup_date)){
			cb_pickup.setChecked(false);
		}

		/*
		 * Delivery Dialog
		 */
		if (requestCode == 2 && resultCode != RESULT_CANCELED) {

			delivery_time = data.getStringExtra("slot");
			delivery_date = data.getStringExtra("date");
			setDateTime(delivery_slot_tv, delivery_date, delivery_time);
			cb_delivery.setChecked(true);
		} else if (requestCode == 2 && isEmpty(delivery_date)) {
			cb_delivery.setChecked(false);
		}
	}

	private boolean checkTimeslot (String pickup_slot, String delivery_slot) {
		boolean flag = false;
		String []p_slot = pickup_slot.split(" ");
		int pickup_time = 0;
		int delivery_time = 0;
		pickup_time = Integer.parseInt(p_slot[0]);
		if (p_slot[1].equals("PM")) {
			pickup_time += 12;
		}
		String []d_slot = delivery_slot.split(" ");
		delivery_time = Integer.parseInt(d_slot[0]);
		if (d_slot[1].equals("PM")) {
			delivery_time += 12;
		}
		if (pickup_time > delivery_time) {
			flag = true;
		}
		return flag;
	}

	/**
	 * Parses the date with the pattern dd-MM-yyyy and shows it as the day without a leading zero
	 * and the short month name, then a comma and the slot text. If parsing fails, the text view
	 * keeps its old text and the error is only printed.
	 */
	private void setDateTime(TextView textview, String date, String time) {

		// This SimpleDateFormat constructor uses the device's default locale, so the month
		// abbreviation follows it.
		SimpleDateFormat sourceDateFormatter = new SimpleDateFormat("dd-MM-yyyy");
		Date sDate;
		try {
			sDate = sourceDateFormatter.parse(date);
			SimpleDateFormat targetDateFormatter = new SimpleDateFormat("d MMM");
			String showDate = targetDateFormatter.format(sDate);

			textview.setText(showDate + ", " + time);

		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restores the checkmarks for slots already held in the fields when the screen comes back
		// to the foreground.
		if (isNotEmpty(pickup_date)) {
			cb_pickup.setChecked(true);
		}
		if (isNotEmpty(delivery_date)) {
			cb_delivery.setChecked(true);
		}

	}

	/**
	 * View Listeners
	 */
	// pickup slot selection
	private final View.OnClickListener pickupListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// The popup opens only when the table is loaded and the pickup can still be edited. A
			// locked pickup gets a message, and a missing table starts a new fetch.
			if (timeslot_data != null && isPickupEditable) {
				Intent i = new Intent(ScheduleActivity.this, SchedulePopup.class);
				i.putExtra("type", "Pickup");
				i.putExtra("selection_type", type);
				i.putStringArrayListExtra("washType", washType);
				i.putExtra("turnaround", turnaround);
				try {

					// Each popup gets only its own section of the table, plus the shared "keys"
					// array and "day_active" flag. A missing key is printed, and the popup still
					// opens with the extras added before it.
					i.putExtra("timeslot_data", timeslot_data.getJSONObject("Pickup").toString());
					i.putExtra("keys", timeslot_data.getJSONArray("keys").toString());
					i.putExtra("day_active", timeslot_data.getBoolean("day_active"));

				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Forwarded only when the launching intent carried it; otherwise it is absent from
				// the popup's extras.
				if (bundle.containsKey("isPreponable")) {
					i.putExtra("isPreponable", bundle.getBoolean("isPreponable"));
				}

				// The chosen slot returns to onActivityResult under request code 1.
				startActivityForResult(i, 1);
			} else if (!isPickupEditable) {

				Snackbar snackbar = Snackbar.make(rootView, "You can not change pickup time now", Snackbar.LENGTH_SHORT)
						.setActionTextColor(Color.WHITE);
				snackbar.show();
			} else {
				get_timeslot_data();
				Snackbar.make(rootView, "Please check your internet connection", Snackbar.LENGTH_SHORT)
						.setActionTextColor(Color.WHITE).show();
			}

		}

	};

	// delivery slot selection
	private final View.OnClickListener deliveryListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Delivery needs a pickup date first, because the popup is given the pickup date and
			// slot. Without a pickup, the user is told to select one.
			if (!isEmpty(pickup_date) && timeslot_data != null) {
				Intent i = new Intent(ScheduleActivity.this, SchedulePopup.class);
				i.putExtra("type", "Delivery");
				i.putExtra("selection_type", type);
				i.putExtra("turnaround", turnaround);
				// Holds the pickup slot text as chosen, not a number.
				i.putExtra("pickup_slot", pickup_time);
				i.putStringArrayListExtra("washType", washType);
				i.putExtra("pickup_date", pickup_date);
				try {
					i.putExtra("timeslot_data", timeslot_data.getJSONObject("Delivery").toString());
					i.putExtra("keys", timeslot_data.getJSONArray("keys").toString());
					i.putExtra("day_active", timeslot_data.getBoolean("day_active"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (bundle.containsKey("isPreponable")) {
					i.putExtra("isPreponable", bundle.getBoolean("isPreponable"));
				}
				// In reschedule mode, the current delivery is passed along when the pickup is
				// editable and both delivery fields are set. When the pickup is locked, it is
				// always passed, even if those fields are empty.
				if (type.equals("reschedule") && isPickupEditable && !isEmpty(delivery_date) && !isEmpty(delivery_time)) {
					i.putExtra("reschedule", "reschedule");
					i.putExtra("delivery_date", delivery_date);
					i.putExtra("delivery_time", delivery_time);
				}
				if (type.equals("reschedule") && !isPickupEditable) {
					i.putExtra("reschedule", "reschedule");
					i.putExtra("delivery_date", delivery_date);
					i.putExtra("delivery_time", delivery_time);
				}
				// The chosen slot returns to onActivityResult under request code 2.
				startActivityForResult(i, 2);
			} else if (!isEmpty(pickup_date)) {
				// timeslots not loaded yet
				get_timeslot_data();
				Snackbar.make(rootView, "Please check your internet connection", Snackbar.LENGTH_SHORT)
						.setActionTextColor(Color.WHITE).show();
			} else {
				Snackbar snackbar = Snackbar.make(rootView, "Please Select a Pickup Date", Snackbar.LENGTH_LONG)
						.setActionTextColor(Color.WHITE);
				snackbar.show();
			}
		}

	};

	// select address button
	private final View.OnClickListener selectAddressListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (isNotEmpty(pickup_date) && isNotEmpty(delivery_date) && !delivery_date.equals("")) {
				Intent intent;
				// An empty stored name counts as not logged in, so the user goes to the login
				// screen with "from" set to "address"; otherwise the user goes straight to review.
				// Both screens get the same extras.
				if (AppPrefrence.getName(ScheduleActivity.this).equals("")) {
					intent = new Intent(ScheduleActivity.this, LoginAcitivity.class);
					// With SINGLE_TOP, a login screen already at the top of the task is reused
					// rather than stacked.
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.putExtra("from", "address");
				} else {
					intent = new Intent(ScheduleActivity.this, ReviewActivity.class);
				}
				intent.putStringArrayListExtra("washType", washType);
				intent.putExtra("pickup_date", pickup_date);
				intent.putExtra("pickup_time", pickup_time);
				intent.putExtra("delivery_date", delivery_date);
				intent.putExtra("delivery_time", delivery_time);
				intent.putExtra("data_bundle", data_bundle);
				startActivity(intent);
			} else {
				// Only one message is shown, for the first missing date.
				if (isEmpty(pickup_date)) {
					Snackbar snackbar = Snackbar.make(rootView, "Please Select a Pickup Date", Snackbar.LENGTH_LONG)
							.setActionTextColor(Color.WHITE);
					snackbar.show();
				} else if (isEmpty(delivery_date)){
					Snackbar snackbar = Snackbar.make(rootView, "Please Select a Delivery Date", Snackbar.LENGTH_LONG)
							.setActionTextColor(Color.WHITE);
					snackbar.show();
				}
			}
		}
	};

	// touch listener for select button
	private final View.OnTouchListener touchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Toggling the pressed state and redrawing gives the arrow its pressed look while the
			// surrounding button is touched.
			next.setPressed(false);
			next.invalidate();
			next.setPressed(true);
			next.invalidate();
			return false;
		}
	};
	/**
	 * Copies the order's current slots and id from the launching extras and locks the pickup for
	 * the listed statuses. It then fills the slot texts and switches the bottom button to send the
	 * reschedule request.
	 */
	private void reschedulingOrder() {
		pickup_date = bundle.getString("pickup_date");
		pickup_time = bundle.getString("pickup_time");
		delivery_date = bundle.getString("delivery_date");
		delivery_time = bundle.getString("delivery_time");
		final String status = bundle.getString("status");
		salesorderid = bundle.getString("salesorderid");
		// A status missing from the extras makes this call throw; any of these four values locks
		// the pickup.
		if (status.equals("Invoice Created") || status.equals("Ready for Delivery")
				|| status.equals("Pickup Rider Assigned") || status.equals("Pickup Done")) {
			cb_pickup.setEnabled(false);
			isPickupEditable = false;
		}
		setDateTime(pickup_slot_tv, pickup_date, pickup_time);
		// The delivery text is filled only when both fields are set and the date is neither of the
		// two listed placeholder values.
		if (isNotEmpty(delivery_date) && isNotEmpty(delivery_time) && !delivery_date.equals("1970-01-01") && !delivery_date.equals("0000-00-00")) {
			setDateTime(delivery_slot_tv, delivery_date, delivery_time);
		}
		TextView bottom_tv = rootView.findViewById(R.id.bottom_tv);
		bottom_tv.setText("Reschedule");
		selectAddress.setOnClickListener(rescheduleListener);
		next.setOnClickListener(rescheduleListener);
	}
	/**
	 * Checks both dates, then posts the order id and all four slot fields. On success it opens the
	 * invoice for the order and logs an analytics event.
	 */
	View.OnClickListener rescheduleListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			if (isEmpty(pickup_date)) {
				Snackbar snackbar = Snackbar.make(rootView, "Please Select a Pickup Date", Snackbar.LENGTH_LONG)
						.setActionTextColor(Color.WHITE);
				snackbar.show();
			} else if (isEmpty(delivery_date)){
				Snackbar snackbar = Snackbar.make(rootView, "Please Select a Delivery Date", Snackbar.LENGTH_LONG)
						.setActionTextColor(Color.WHITE);
				snackbar.show();
			} else {
				sc_pb.setVisibility(View.VISIBLE);

				RequestQueue queue = Volley.newRequestQueue(ScheduleActivity.this);
				String url = "https://crm.laundry.example/web_services/android_app/api/reschedule.php";
				StringRequest postRequest = new StringRequest(Request.Method.POST, url,
						response -> {
							sc_pb.setVisibility(View.GONE);
							try {
								JSONObject json = new JSONObject(response);
								if (json.getString("success").equals("true")) {
									Intent intent = new Intent(ScheduleActivity.this, Invoice.class);
									intent.putExtra("orderid", salesorderid);
									// With CLEAR_TOP, if the invoice screen is already in the
									// task, the screens above it are removed, including this one.
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
									// The event is logged only after a confirmed success, with the
									// user's number and a fixed "done" activity value.
									Map<String, String> flurryParams = new HashMap<>();
									flurryParams.put("mobile", AppPrefrence.getMobile(ScheduleActivity.this));
									flurryParams.put("activity", "done");
									FlurryAgent.logEvent("Reschedule", flurryParams);
								} else if (json.getString("success").equals("false")) {
									// A failure reply shows the server's message and keeps the
									// user here to pick other slots.
									Toast.makeText(getApplicationContext(), json.getString("msg"), Toast.LENGTH_LONG).show();
								}
							} catch (JSONException e) {
								Snackbar.make(rootView, "Please check your internet connection.", Snackbar.LENGTH_SHORT)
										.setActionTextColor(Color.WHITE).show();
								e.printStackTrace();
							}
						},
						error -> {
							sc_pb.setVisibility(View.GONE);
							Snackbar.make(rootView, "Please check your internet", Snackbar.LENGTH_SHORT)
									.setActionTextColor(Color.WHITE)
									.show();

				}) {

					@Override
					protected Map<String, String> getParams() {
						Map<String, String> params = new HashMap<>();
						params.put("primary_number", AppPrefrence.getMobile(ScheduleActivity.this));
						params.put("id", salesorderid);
						params.put("pickup_date", pickup_date);
						params.put("pickup_time", pickup_time);
						params.put("delivery_date", delivery_date);
						params.put("delivery_time", delivery_time);
						return params;
					}

					@Override
					public Map<String, String> getHeaders() throws AuthFailureError {
						HashMap<String, String> headers = new HashMap<>();
						String creds = String.format("%s:%s", "API_USER", "API_KEY");
						String auth = "Basic "
								+ Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
						headers.put("Authorization", auth);
						return headers;
					}
				};
				postRequest.setShouldCache(false);
				queue.add(postRequest);
			}
		}
	};

	// FLURRY analytics
	@Override
	protected void onStart() {

		// The analytics agent is built on every start, with its log off, uncaught exceptions
		// captured and all performance metrics enabled.
		super.onStart();


		// init Flurry
		new FlurryAgent.Builder().withLogEnabled(false)
				.withDataSaleOptOut(false)
				.withCaptureUncaughtExceptions(true)
				.withIncludeBackgroundSessionsInMetrics(true).withLogLevel(Log.VERBOSE)
				.withPerformanceMetrics(FlurryPerformance.ALL).build(this, "FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Ends the analytics session begun in onStart, so each start is paired with one end.
		FlurryAgent.onEndSession(this);
	}
}
