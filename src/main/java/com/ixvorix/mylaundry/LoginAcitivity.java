/*
 * Runs a login screen that collects a name and email, checks them, and posts them with the stored
 * mobile number to a contact-creation web service through Volley. The "from" extra read in
 * onCreate decides where a successful registration leads. Some values lead straight to another
 * screen. For "selectaddressscreen", a second contact-details fetch runs first, and its callback
 * stores the contact id, coupon flag and user info before opening address selection. Every click
 * first passes a connectivity check, and the progress dialog shown before the Volley request is
 * dismissed in both its success and error handlers.
 */
package com.ixvorix.mylaundry;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.CallbackManager;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.material.snackbar.Snackbar;
import com.ixvorix.HelperEditProfile;
import com.ixvorix.utill.AppPrefrence;
import com.ixvorix.utill.Callback;
import com.ixvorix.utill.Constant;
import com.ixvorix.utill.PostRequest;
import com.ixvorix.volley.EmptyUtility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginAcitivity extends Activity implements View.OnClickListener {

	private static final int RC_SIGN_IN = 0;
	private Button btnSignIn, facebookButton, manual_button;
	private ProgressDialog pDialog;
	private boolean mSignInClicked;
	private View rootView;
	private ConnectionResult mConnectionResult;
	private CallbackManager callbackManager;
	private GoogleApiClient mGoogleApiClient;
	private boolean mIntentInProgress;
	private GoogleSignInClient mGoogleSignInClient;
	private static final int PROFILE_PIC_SIZE = 100;
	private EditText email_et, name_et;
	private RelativeLayout splash_image;
	/**
	 * Holds the "from" extra, which is compared against fixed strings after a successful
	 * registration to choose the next screen.
	 */
	private String requested_screen;
	private Context con;
	private ProgressBar ll_pb;
	/**
	 * Intent extras are kept so they can be forwarded to ReviewActivity and SelectAddress.
	 */
	private Bundle bundle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bundle = getIntent().getExtras();
		// The launching intent is expected to carry extras that include a "from" string.
		requested_screen = bundle.getString("from");
		con = LoginAcitivity.this;
		setContentView(R.layout.login_layout);
		rootView = findViewById(R.id.root);

		Typeface type = Typeface.createFromAsset(getAssets(),
				"font/helvetica-normal.ttf");

		name_et = (EditText) rootView.findViewById(R.id.name);
		email_et = (EditText) rootView.findViewById(R.id.email);

		btnSignIn = (Button) findViewById(R.id.btn_sign_in);
		btnSignIn.setOnClickListener(this);
		facebookButton = (Button) findViewById(R.id.loginfacebook);
		facebookButton.setOnClickListener(this);
		manual_button = (Button) findViewById(R.id.login_button);
		manual_button.setOnClickListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onClick(View view) {
		// When offline, no button does anything except show the snackbar.
		if (Constant.isConnectingToInternet(this)) {
			switch (view.getId()) {
			case R.id.btn_sign_in:
				pDialog = new ProgressDialog(this);
				pDialog.setMessage("Logging Please wait..");
				pDialog.show();
				break;
			case R.id.loginfacebook:
				Log.i("fb", "yes");
				FlurryAgent.logEvent("Facebook_button_clicked");
				break;
			case R.id.login_button:
				register_manually();
				break;
			}
		} else {
			Snackbar snackbar = Snackbar.make(rootView,
					"Please check your internet connection", Snackbar.LENGTH_LONG);
			snackbar.setActionTextColor(Color.WHITE);
			snackbar.show();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	/**
	 * Checks the email before the name. An empty email copies the name into the name field and
	 * shows a toast, and an empty name shows a different toast. Only when both are present is the
	 * POST sent.
	 */
	private void request_registeration(final String name, final String email, final String medium, String loginVia) {
		if (EmptyUtility.isEmpty(email)) {
			name_et.setText(name);
			Toast.makeText(this, "There was some error while fetching email", Toast.LENGTH_LONG).show();
		} else if (EmptyUtility.isEmpty(name))
			Toast.makeText(this, "Please enter your name", Toast.LENGTH_LONG).show();
		else {
			pDialog = new ProgressDialog(this);
			pDialog.setMessage("Logging Please wait..");
			pDialog.show();

			String url = "https://crm.service-host.example/web_services/android_app/api/create_contact.php";

			// A new Volley queue is created on every call.
			RequestQueue queue = Volley.newRequestQueue(LoginAcitivity.this);
			StringRequest strRequest = new StringRequest(Request.Method.POST, url, response -> {
				JSONObject jsonobject = null;
				try {
					jsonobject = new JSONObject(response);
					// The "success" value is compared as the string "true". A missing key throws
					// JSONException, which is handled by the catch below.
					if (jsonobject.getString("success").equals("true")) {
						AppPrefrence.savePromoCode(LoginAcitivity.this, jsonobject.getString("code"));
						Intent i = null;
						// "address" opens ReviewActivity with the original extras nested under
						// "bundle_login". "selectaddressscreen" creates no intent here and instead
						// starts a details fetch. "INVITE AND EARN", "MYCASH WALLET" and "ME" open
						// MainActivity with SESSION_ID as a string and id as an int (3, 4 and 8).
						// Any other value leaves i null, so no activity starts.
						if (requested_screen.equals("address")) {
							i = new Intent(LoginAcitivity.this, ReviewActivity.class);
							i.putExtra("bundle_login", bundle);
						} else if (requested_screen.equals("selectaddressscreen")) {
							getnameemailid();
						} else if (requested_screen.equals("INVITE AND EARN")) {
							i = new Intent(LoginAcitivity.this, MainActivity.class);
							i.putExtra("SESSION_ID", "3");
							i.putExtra("id", 3);
							i.putExtra("Context", "Login");
							Log.i("invite", "yes");
						} else if (requested_screen.equals("MYCASH WALLET")) {
							i = new Intent(LoginAcitivity.this, MainActivity.class);
							i.putExtra("SESSION_ID", "4");
							i.putExtra("id", 4);
							i.putExtra("Context", "Login");
						}
						// This is a separate if rather than an else-if, but since the compared
						// strings differ, at most one branch assigns i.
						if (requested_screen.equals("ME")) {
							i = new Intent(LoginAcitivity.this, MainActivity.class);
							i.putExtra("SESSION_ID", "8");
							i.putExtra("id", 8);
							i.putExtra("Context", "Login");
							Log.i("me", "yes");
						}
						if (i != null) {
							startActivity(i);
						}
						// Runs for every route, including "selectaddressscreen", whose
						// SelectAddress launch happens later in the resultemail callback.
						finish();
					} else if (jsonobject.getString("success").equals("false")) {
						FlurryAgent.logEvent("send_otp_btn_error");
						Snackbar snackbar = Snackbar.make(rootView,
								"Please check your internet connection", Snackbar.LENGTH_LONG);
						snackbar.setActionTextColor(Color.WHITE);
						snackbar.show();
					}

				} catch (JSONException e) {

					Snackbar snackbar = Snackbar.make(rootView, "Please check your internet connection",
							Snackbar.LENGTH_LONG);
					snackbar.setActionTextColor(Color.WHITE);
					snackbar.show();
					e.printStackTrace();
				}

				// Dismissal is wrapped so that an exception from a window already torn down after
				// finish() is swallowed.
				if (pDialog.isShowing())
					try {
						pDialog.dismiss();
					} catch (Exception ex) {
					}

			}, error -> {

				Snackbar snackbar = Snackbar.make(rootView, "Please check your internet connection",
						Snackbar.LENGTH_LONG);
				snackbar.setActionTextColor(Color.WHITE);
				snackbar.show();
				if (pDialog.isShowing())
					try {
						pDialog.dismiss();
					} catch (Exception ex) {
					}

			}) {
				@Override
				protected Map<String, String> getParams() {
					Map<String, String> params = new HashMap<String, String>();
					params.put("mobile", AppPrefrence.getMobile(LoginAcitivity.this));
					params.put("name", name);
					params.put("email", email);
					params.put("medium", medium);
					params.put("source", "android_app");
					return params;
				}

				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					HashMap<String, String> headers = new HashMap<String, String>();
					String cred = "YOUR_CRM_USER:YOUR_CRM_PASSWORD";
					// The "user:password" bytes are Base64-encoded with NO_WRAP so no line break
					// ends up inside the header value.
					String auth = "Basic "
							+ Base64.encodeToString(cred.getBytes(), Base64.NO_WRAP);
					headers.put("Authorization", auth);
					return headers;
				}
			};
			// Caching is disabled so each registration POST goes to the server.
			strRequest.setShouldCache(false);
			queue.add(strRequest);
		}
	}

	/**
	 * The mobile number is appended to the URL as a query parameter, while the body passed to
	 * PostRequest is empty. The response is handed to resultemail.
	 */
	private void getnameemailid() {
		String url = "https://crm.service-host.example/web_services/android_app/api/web_getcontactdetails.php?mobile="
				+ AppPrefrence.getMobile(getApplicationContext());
		PostRequest mPostRequest = new PostRequest(resultemail, url, "POST", "");
		mPostRequest.execute();
	}

	// Stores the contact details returned by the server, then opens the address selection screen
	Callback resultemail = new Callback() {
		@Override
		public void result(final String response) {
			// A null or empty response does nothing, so no navigation happens.
			if (response != null) {
				Log.d("result", response);
				if (!response.isEmpty()) {
					try {
						JSONObject jsonObject = new JSONObject(response);
						if (jsonObject.has("contactid")) {
							// If the key is present but holds "null" or an empty string, nothing
							// is written and any earlier contactid stays. Only an absent key
							// clears it to "".
							if (!jsonObject.getString("contactid").equals("null") && !jsonObject.getString("contactid").equals("")) {
								HelperEditProfile.write("contactid", jsonObject.getString("contactid"));
							}
						} else {
							HelperEditProfile.write("contactid", "");
						}
						//================promocode======================
						if (jsonObject.has("firstcoupan_code")){
							// The value is saved only when it equals "YES", ignoring case. An
							// absent key saves "NO", and any other present value leaves the stored
							// flag unchanged.
							if (jsonObject.getString("firstcoupan_code").equalsIgnoreCase("YES")){
								AppPrefrence.savefirstcoupan_code(getApplicationContext(), jsonObject.getString("firstcoupan_code"));
							}
						} else {
							AppPrefrence.savefirstcoupan_code(getApplicationContext(),"NO");
						}
						//================================================
						if (jsonObject.has("lastname")){
							// User info is saved only when both lastname and email are non-empty.
							// If lastname is present but the email key is absent, getString throws
							// and SelectAddress is not opened.
							if (!jsonObject.getString("lastname").isEmpty()) {
								String lastname = jsonObject.getString("lastname");
								if (!jsonObject.getString("email").isEmpty()) {
									String json_email = jsonObject.getString("email");
									AppPrefrence.saveUserInfo(getApplicationContext(), lastname, json_email);
								}
							}
						}

						Intent i = new Intent(LoginAcitivity.this, SelectAddress.class);
						// SelectAddress receives the original extras twice: flattened into its own
						// extras and nested under "bundle_login".
						i.putExtras(bundle);
						i.putExtra("bundle_login", bundle);
						startActivity(i);
					} catch (final JSONException e) {

						e.printStackTrace();
					}
				}
			}


		}
	};

	private void register_manually() {
		// Input is trimmed, so a name made only of spaces counts as empty.
		String name = name_et.getText().toString().trim();
		String email_address = email_et.getText().toString().trim();
		Log.i("register", "manual");
		if (name.equals(""))
			Toast.makeText(this, "Please enter your full name", Toast.LENGTH_LONG).show();
		else if (email_address.equals("") || !isValidEmailAddress(email_address)) {
			Toast.makeText(this, "Please enter a valid email address", Toast.LENGTH_LONG).show();
		} else {
			// Name, email and login method are saved before the request, so they persist even if
			// registration fails.
			AppPrefrence.saveUserInfo(LoginAcitivity.this, name, email_address);
			AppPrefrence.saveLoginVia(LoginAcitivity.this, "Default");
			request_registeration(name, email_address, "manual", "default");
		}
	}

	public boolean isValidEmailAddress(String emailAddress) {
		String expression = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$";
		java.util.regex.Pattern p = java.util.regex.Pattern.compile(expression);
		java.util.regex.Matcher m = p.matcher(emailAddress);
		return m.matches();
	}
}
