/*
 * Verifies a one-time code sent to the mobile number stored in AppPrefrence. The code reaches
 * sendVerifyOtp either from typing, once the field holds more than three characters, or from
 * SMSReceiver, which takes it from a broadcast carrying the message text. A successful reply
 * stores login state and opens MainActivity. A 60-second countdown keeps the resend link hidden;
 * tapping the link calls sendNewOtp and restarts the countdown. The receiver is registered in
 * onResume and unregistered in onPause, so codes arrive only while the screen is in the
 * foreground, and both requests POST form fields with a Basic Authorization header through Volley.
 */
package com.ixvorix.mylaundry;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.flurry.android.FlurryAgent;
import com.google.android.material.snackbar.Snackbar;
import com.ixvorix.utill.AppPrefrence;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyOtp extends Activity implements OnClickListener {
	private TextView title_text, title, otp_autofetch, otp_title,verifyotp_screen_text,verify_otp_resend,verify_otp_resend_disabled,before_verified;
	private EditText otp_input, mobile_number_input_disabled;
	private Context context;
	private ProgressBar vo_pb;
	/**
	 * Holds the latest code to verify; getParams reads it when Volley builds the request body, so
	 * it must be set before the request is queued.
	 */
	private String otptext = "";
	private Button verify_otp;
	/**
	 * Action string the SMS broadcast must carry; it is used in the IntentFilter and checked again
	 * in SMSReceiver.
	 */
	private final String SMS_INTENT = "SMS_INTENT";
	private SMSReceiver smsreceiver;
	private ImageView after_verified;
	private View rootView;
	/**
	 * Whole seconds left on the current countdown; both timers write it and SMSReceiver reads it
	 * to log how long verification took.
	 */
	int secondsLeft = 0;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.verify_otp);
		context = this;
		vo_pb = (ProgressBar) findViewById(R.id.vo_pb);
		vo_pb.setVisibility(View.GONE);
		rootView = findViewById(R.id.rootView);
		Typeface helveticaNeue = Typeface.createFromAsset(getAssets(),
				"font/HelveticaNeue-Regular.ttf");
		title_text = (TextView) findViewById(R.id.upper_bar);
		title_text.setTypeface(helveticaNeue);
		Typeface helvetica = Typeface.createFromAsset(getAssets(),
				"font/helvetica-normal.ttf");
		title = (TextView) findViewById(R.id.title);
		title.setTypeface(helvetica);
		otp_autofetch = (TextView) findViewById(R.id.otp_autofetch);
		otp_autofetch.setTypeface(helvetica);
		otp_title = (TextView) findViewById(R.id.verifyotp_screen_text);
		otp_title.setTypeface(helvetica);
		otp_input = (EditText) findViewById(R.id.mobile_number_input);
		otp_input.requestFocus();
		otp_input.setTypeface(helvetica);

		verify_otp_resend = (TextView)findViewById(R.id.verify_otp_resend);
		verify_otp_resend.setTypeface(helvetica);

		verify_otp_resend_disabled = (TextView)findViewById(R.id.verify_otp_resend_disabled);
		verify_otp_resend_disabled.setTypeface(helvetica);
		verify_otp_resend.setVisibility(View.GONE);
		verify_otp_resend.setOnClickListener(this);

		mobile_number_input_disabled = (EditText) findViewById(R.id.mobile_number_input_disabled);
		mobile_number_input_disabled.setTypeface(helvetica);
		mobile_number_input_disabled.setText(AppPrefrence.getMobile(this));
		before_verified = (TextView) findViewById(R.id.before_verified);
		after_verified = (ImageView)findViewById(R.id.after_verified);
		smsreceiver = new SMSReceiver();
		otp_input.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Fires on every edit once the text is longer than three characters, so each
				// further digit sends another request; shorter input never reaches the length
				// check in sendVerifyOtp.
				if(s.length() > 3){
					sendVerifyOtp(s.toString());
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		new CountDownTimer(60000, 100) {
			public void onTick(long millisUntilFinished) {
				float remainedSecs = millisUntilFinished / 1000.0F;
				// Ticks every 100 ms over 60 s but updates the label only when the rounded second
				// changes; for example 59,950 ms rounds to 60 and shows "00:60", and 9,400 ms
				// shows "00:9" because the number is not zero-padded.
				if(Math.round(remainedSecs) != secondsLeft) {
					secondsLeft = Math.round(remainedSecs);
					String text = "00:" + secondsLeft;
					verify_otp_resend_disabled.setText(text);
				}
			}
			// The resend link becomes visible only when a countdown ends, so a click cannot start
			// a new countdown while one is running.
			public void onFinish() {
				verify_otp_resend_disabled.setVisibility(View.GONE);
				verify_otp_resend.setVisibility(View.VISIBLE);
			}
		}.start();
		FlurryAgent.logEvent("otp_verification_screen");
	}

	@Override
	public void onResume() {
		super.onResume();
		registerReceiver(smsreceiver, new IntentFilter(SMS_INTENT));
	}

	@Override
	public void onPause() {
		unregisterReceiver(smsreceiver);
		super.onPause();
	}

	@Override
	public void onDestroy() {
		try {
			// onPause has normally unregistered the receiver already, and unregistering it again
			// throws IllegalArgumentException; the empty catch swallows that so super.onDestroy
			// still runs.
			unregisterReceiver(smsreceiver);
		} catch (Exception e) {

		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		// Resending hides the link and starts a fresh 60-second countdown that writes the same
		// secondsLeft field as the first one.
		case R.id.verify_otp_resend:
			sendNewOtp();
			verify_otp_resend.setVisibility(View.GONE);
			verify_otp_resend_disabled.setVisibility(View.VISIBLE);
			new CountDownTimer(60000, 100) {
				public void onTick(long millisUntilFinished) {
					float remainedSecs = millisUntilFinished / 1000.0F;
					if(Math.round(remainedSecs) != secondsLeft) {
						secondsLeft = Math.round(remainedSecs);
						String text = "00:" + secondsLeft;
						verify_otp_resend_disabled.setText(text);
					}
				}

				public void onFinish() {
					verify_otp_resend_disabled.setVisibility(View.GONE);
					verify_otp_resend.setVisibility(View.VISIBLE);
				}
			}.start();
			Map<String, String> param = new HashMap<String,String>();
			param.put("mobile",AppPrefrence.getMobile(this));
			FlurryAgent.logEvent("Resend_Otp",param);
			break;
		// Any other clicked view returns to LoginAcitivity; FLAG_ACTIVITY_CLEAR_TOP clears
		// activities above an existing LoginAcitivity in the task, and finish removes this screen.
		default:
			startActivity(new Intent(VerifyOtp.this, LoginAcitivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
		}
	}

	private void sendNewOtp() {
		vo_pb.setVisibility(View.VISIBLE);
		// A new Volley queue is created on each call rather than reused.
		RequestQueue requestQueue = Volley.newRequestQueue(context);

		StringRequest stringRequest = new StringRequest(Request.Method.POST,
	               "https://crm.service.example/web_services/android_app/api/send_otp.php",
	               new Response.Listener<String>() {
	                   @Override
	                   public void onResponse(String response) {
	           			try {
							JSONObject jobj = new JSONObject(response);
							// Only an explicit "false" shows the server's msg; "true" or any other
							// value shows nothing, and a reply that is not JSON or lacks success
							// goes to the catch.
							if(!jobj.getString("success").equals("true")){
								if(jobj.getString("success").equals("false")){
									Toast.makeText(VerifyOtp.this, jobj.getString("msg"), Toast.LENGTH_LONG).show();
								}
							}
						} catch (JSONException e) {
							Snackbar.make(rootView, "Please check your internet connection", Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).show();
							e.printStackTrace();
						}
	           			vo_pb.setVisibility(View.GONE);
	                   }
	               },
	               new Response.ErrorListener() {
	                   @Override
	                   public void onErrorResponse(VolleyError volleyError) {
	                	   Snackbar.make(rootView, "Please check your internet connection", Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).show();
	                       vo_pb.setVisibility(View.GONE);
	                   }
	               }){
	           @Override
	           protected Map<String, String> getParams() {
	               Map<String, String> parameters  = new HashMap<String, String>();
	               parameters.put("mobile", AppPrefrence.getMobile(VerifyOtp.this));
	               return parameters;
	           }
	           @Override
	           public Map<String, String> getHeaders() throws AuthFailureError {

	               // The credentials are joined as user:password and Base64-encoded with NO_WRAP,
	               // so no line break ends up inside the header value.
	               String creds = String.format("%s:%s","api_user","YOUR_API_SECRET");
	               String auth = "Basic "
	                       + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
	               HashMap<String, String> headers = new HashMap<String, String>();
	               headers.put("Authorization", auth);
	               return headers;
	           }
	       };

		
		// With caching off, each POST reaches the server instead of being answered from Volley's
		// response cache.
		stringRequest.setShouldCache(false);
		requestQueue.add(stringRequest);
	}

	private void sendVerifyOtp(String otp) {
		otptext = otp;
		// A code of zero or one character is rejected locally with a snackbar and no request is
		// sent; the typing path cannot reach this branch because it needs more than three
		// characters.
		if (otptext.length() < 2) {
			Snackbar.make(rootView, "Invalid OTP", Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).show();
		} else {
			vo_pb.setVisibility(View.VISIBLE);
			RequestQueue requestQueue = Volley.newRequestQueue(context);

			StringRequest stringRequest = new StringRequest(Request.Method.POST,
		               "https://crm.service.example/ums_integration/otp_verification_link.php",
		               new Response.Listener<String>() {
		                   @Override
		                   public void onResponse(String response) {
		           			try {
								JSONObject jobj = new JSONObject(response);
								Log.d("verifyresult",jobj.toString());
								if (jobj.getString("success").equals("true")) {
									// On success the promo code, a "default" image path and the
									// login flag are stored before the next screen starts.
									AppPrefrence.savePromoCode(getApplicationContext(), jobj.getString("promoCode"));
									AppPrefrence.saveUserImagePath(VerifyOtp.this, "default");
									AppPrefrence.setLoginStatus(VerifyOtp.this);
									// Resets the "gcmregistartion" preferences to an empty
									// registration id, appVersion 10 and loggedOut false; commit
									// writes synchronously, so the values are in place before
									// MainActivity starts.
									SharedPreferences prefs = getSharedPreferences("gcmregistartion", Context.MODE_PRIVATE);
									SharedPreferences.Editor editor = prefs.edit();
									editor.putString("registration_id", "");
									editor.putInt("appVersion", 10);
									editor.putBoolean("loggedOut", false);
									editor.commit();
									before_verified.setVisibility(View.GONE);
									after_verified.setVisibility(View.VISIBLE);
									// Pauses one second on the thread running this listener before
									// the toast and the switch to MainActivity.
									try {
										TimeUnit.SECONDS.sleep(1);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									Toast.makeText(VerifyOtp.this, jobj.getString("msg"), Toast.LENGTH_LONG).show();
									Intent newIntent = new Intent();
									newIntent.setClass(VerifyOtp.this, MainActivity.class);
									startActivity(newIntent);
									Map<String, String> param = new HashMap<String,String>();
									param.put("main_screen","verify_otp");
									FlurryAgent.logEvent("MainActivity",param);
									finish();
								} else if (jobj.getString("success").equals("false")) {
									Snackbar.make(rootView, jobj.getString("msg"), Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).show();
								}
							} catch (JSONException e) {
								Snackbar.make(rootView, "Please check your internet connection", Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).show();
								e.printStackTrace();
							}
		           			vo_pb.setVisibility(View.GONE);
		                   }
		               },
		               new Response.ErrorListener() {
		                   @Override
		                   public void onErrorResponse(VolleyError volleyError) {
		                	   Snackbar.make(rootView, "Please check your internet connection", Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).show();
		                       vo_pb.setVisibility(View.GONE);
		                   }
		               }){
		           @Override
		           protected Map<String, String> getParams() {
		               Map<String, String> parameters  = new HashMap<String, String>();
		               // The stored mobile number is sent as username alongside otptext.
		               parameters.put("username", AppPrefrence.getMobile(VerifyOtp.this));
		               parameters.put("otp", otptext);
		               return parameters;
		           }
		           @Override
		           public Map<String, String> getHeaders() throws AuthFailureError {

		               String creds = String.format("%s:%s","api_user","YOUR_API_SECRET");
		               String auth = "Basic "
		                       + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
		               HashMap<String, String> headers = new HashMap<String, String>();
		               headers.put("Authorization", auth);
		               return headers;
		           }
		       };

			
			stringRequest.setShouldCache(false);
			requestQueue.add(stringRequest);
		}
	}

	public class SMSReceiver extends BroadcastReceiver {
		public SMSReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// The action is checked again here even though the receiver is registered with a
			// filter for SMS_INTENT only.
			if (intent.getAction().equalsIgnoreCase(SMS_INTENT)) {
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					// The broadcast must carry the text in a "message" extra; without it nothing
					// happens.
					if (bundle.getString("message") != null) {
						String msg = bundle.getString("message");
						// The code is taken from position 12; if that part is missing or not numeric, the message starts with it
						String prefixedOtp = msg.length() >= 16 ? msg.substring(12, 16) : "";
						// Example: if characters 12 to 15 of the message are digits, those four
						// are the code; if the message is shorter than 16 characters, or that
						// slice is not numeric, the first four characters are used.
						otptext = prefixedOtp.trim().matches("[0-9]+") ? prefixedOtp : msg.substring(0, 4);
						sendVerifyOtp(otptext);
						Map<String,String> param = new HashMap<>();
						// Logs the elapsed seconds of the countdown; for example, 42 seconds left
						// gives "18".
						param.put("time",(60 - secondsLeft) + "");
						FlurryAgent.logEvent("verified",param);
					}
				}
			}
		}
	}
}
