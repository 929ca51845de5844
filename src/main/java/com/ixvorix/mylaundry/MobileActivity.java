/*
 * Takes a ten-digit mobile number, saves it to preferences and posts it to the OTP service. A
 * reply whose success field is "true" opens VerifyOtp, any other reply shows the server's msg, and
 * transport or parse errors show a Snackbar. getParams reads the number back from AppPrefrence
 * instead of the input field, so onClick must save it before sendOtp queues the request. The
 * progress bar is shown when the request starts and hidden in both callbacks.
 */
package com.ixvorix.mylaundry;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.snackbar.Snackbar;
import com.ixvorix.utill.AppPrefrence;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mobile number entry. A complete number is stored (VerifyOtp reads it back with
 * AppPrefrence.getMobile), an OTP is requested for it, and VerifyOtp opens once the server sent it.
 */
public class MobileActivity extends Activity implements View.OnClickListener {
	private EditText mobile_number_input;
	private ProgressBar mn_pb;
	private View rootView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mobile_number);
		// Anchor for the Snackbars shown when the request fails or its reply is not JSON.
		rootView = findViewById(R.id.rootView);
		mobile_number_input = (EditText) findViewById(R.id.mobile_number_input);
		mn_pb = (ProgressBar) findViewById(R.id.mn_pb);
		Button mobile_number_send = (Button) findViewById(R.id.mobile_number_send);
		mobile_number_send.setOnClickListener(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Back from MainActivity after the OTP was verified must not land on this screen again.
		if (AppPrefrence.getLoginStatus(this)) {
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		// Trimmed first, so " 9876543210 " with stray spaces still passes the digit check.
		String number = mobile_number_input.getText().toString().trim();
		if (number.equals("")) {
			Toast.makeText(this, "Please enter your mobile number", Toast.LENGTH_LONG).show();
		} else if (!number.matches("[0-9]{10}")) {
			Toast.makeText(this, "Please enter all 10 digits of your mobile number", Toast.LENGTH_LONG).show();
		} else {
			AppPrefrence.setNumber(this, number);
			sendOtp();
		}
	}

	private void sendOtp() {
		// Hidden again in whichever callback Volley runs, success or error.
		mn_pb.setVisibility(View.VISIBLE);
		RequestQueue requestQueue = Volley.newRequestQueue(this);
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				"https://crm.service.example/web_services/android_app/api/send_otp.php",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						mn_pb.setVisibility(View.GONE);
						try {
							JSONObject jobj = new JSONObject(response);
							// A missing success key throws JSONException and ends in the
							// connection Snackbar below.
							if (jobj.getString("success").equals("true")) {
								startActivity(new Intent(MobileActivity.this, VerifyOtp.class));
							} else {
								Toast.makeText(MobileActivity.this, jobj.getString("msg"), Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {
							Snackbar.make(rootView, "Please check your internet connection", Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).show();
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						mn_pb.setVisibility(View.GONE);
						Snackbar.make(rootView, "Please check your internet connection", Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).show();
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> parameters = new HashMap<String, String>();
				parameters.put("mobile", AppPrefrence.getMobile(MobileActivity.this));
				return parameters;
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				String creds = String.format("%s:%s", "api_user", "YOUR_API_SECRET");
				// NO_WRAP keeps the Base64 text free of the trailing newline that the default flag
				// adds, which would break the header value.
				String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Authorization", auth);
				return headers;
			}
		};
		// Keeps Volley from caching the reply, so every tap reaches the server.
		stringRequest.setShouldCache(false);
		requestQueue.add(stringRequest);
	}
}
