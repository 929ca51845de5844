/*
 * Shows the user's referral promo code and lets them share an invitation, using two authenticated
 * POST requests. When the view is created, the stored code is upper-cased and displayed, and a
 * request fills in the promo message text under it. Tapping the invite button sends a second
 * request that returns the share text and opens the system share chooser. Both requests show the
 * shared progress bar while they run, and hide it again in every response and error path. The
 * promocode field is set once in onCreateView, and the invitation request and its fallback text
 * read it later.
 */
package com.ixvorix.mylaundry;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.flurry.android.FlurryAgent;
import com.google.android.material.snackbar.Snackbar;
import com.ixvorix.utill.AppPrefrence;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ReferralFragment extends Fragment {
	private Button invite;
    private TextView promocodetext, promomessagetext;
	/**
	 * promocode holds the upper-cased stored code and is reused by the invitation request;
	 * promomessage and invitationmessage hold the latest text each request produced.
	 */
	private String promocode, promomessage, invitationmessage;
    private ProgressBar rl_pb;
    private TextView title;
    private View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		rootView = inflater.inflate(R.layout.referral_layout, container, false);
		Typeface tf = Typeface.createFromAsset(getActivity().getAssets(),
				"font/helvetica-normal.ttf");
		Typeface tf1 = Typeface.createFromAsset(getActivity().getAssets(),
				"font/helveticaUltraComp.otf");

        // The title view belongs to the host activity's toolbar rather than to this fragment's
        // layout, so it is looked up through getActivity().
        title = (TextView) getActivity().findViewById(R.id.toolbar_title);
        title.setText("INVITE AND EARN");

        rl_pb = (ProgressBar) rootView.findViewById(R.id.rl_pb);
        // The spinner stays hidden until one of the request methods makes it visible.
        rl_pb.setVisibility(View.GONE);

		promocodetext = (TextView) rootView.findViewById(R.id.promocode);
		promomessagetext = (TextView) rootView.findViewById(R.id.promomessage);
		invite = (Button) rootView.findViewById(R.id.btninvitefriends);
		// The stored code is shown and sent in upper case, so a stored "ab12" is displayed and
		// posted as "AB12".
		promocode = AppPrefrence.getPromoCode(getActivity()).toUpperCase();

        promocodetext.setText(promocode);
        promocodetext.setTypeface(tf1);
        invite.setTypeface(tf);
        promomessagetext.setTypeface(tf);

        //Get Promo Message
        makePromoMessageRequest();

		// Each tap starts a new invitation request, and the share chooser opens only once the
		// reply arrives.
		invite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                makeInvitationMessageRequest();
			}
		});

        // Logs a "referral" analytics event tagged with the user's mobile number each time this
        // view is created.
        Map<String, String> params = new HashMap<String, String>();
        params.put("mobile", AppPrefrence.getMobile(getActivity()));
        FlurryAgent.logEvent("referral", params);

		return rootView;
	}

    /**
     * Posts the user's mobile number and writes the returned promo message into promomessagetext,
     * with one fallback text for a server refusal and another for a network failure.
     */
    private void makePromoMessageRequest() {
        rl_pb.setVisibility(View.VISIBLE);

        RequestQueue queue = Volley.newRequestQueue(getActivity());
        final StringRequest postReq = new StringRequest(Request.Method.POST,
                "https://crm.freshwash.example/web_services/coupon_code/getPromoMessage.php",
                response -> {
                    try {
                        JSONObject jsonres = new JSONObject(response);
                        // "success" is compared as the strings "true" and "false"; any other value
                        // leaves the message text unchanged, though the spinner is still hidden
                        // below.
                        if (jsonres.getString("success").equals("true")) {
                            promomessage = jsonres.getString("promoMessage");
                            promomessagetext.setText(promomessage);
                        } else if (jsonres.getString("success").equals("false")) {
                            Snackbar.make(rootView, jsonres.getString("msg"), Snackbar.LENGTH_LONG)
                                    .setActionTextColor(Color.WHITE)
                                    .show();
                            promomessage = "";
                            promomessagetext.setText(promomessage);
                        }
                    } catch (JSONException e) {
                        // A body that is not JSON, or that lacks "success", "promoMessage" or
                        // "msg", ends up here and is reported as a connectivity problem.
                        Snackbar.make(rootView, "Please check your internet connection", Snackbar.LENGTH_LONG)
                                .setActionTextColor(Color.WHITE)
                                .show();
                        e.printStackTrace();
                    }
                    // This runs after every parse outcome, including the catch, so the spinner
                    // never stays visible after a response.
                    rl_pb.setVisibility(View.GONE);
                },
                error -> {
                    rl_pb.setVisibility(View.GONE);
                    Snackbar.make(rootView, "Please check your internet connection", Snackbar.LENGTH_LONG)
                            .setActionTextColor(Color.WHITE)
                            .show();
                    // A transport error shows a default invitation line, whereas a server "false"
                    // reply blanks the text.
                    promomessage = "Invite Your Friends and Get Credits";
                    promomessagetext.setText(promomessage);
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("primary_number", AppPrefrence.getMobile(getActivity()));
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                String basecredentials = "API_USER:API_PASSWORD";
                // The header is "Basic " followed by the Base64 form of the fixed user:password
                // string; NO_WRAP keeps line breaks out of the header value.
                String header = "Basic " + android.util.Base64.encodeToString(basecredentials.getBytes(), android.util.Base64.NO_WRAP);
                headers.put("Authorization", header);
                return headers;
            }
        };
        // Caching is off, so every call reaches the server instead of reusing an earlier reply.
        postReq.setShouldCache(false);
        queue.add(postReq);

        // The "send_invite" event is logged when the promo message request is queued, not when a
        // share happens.
        Map<String, String> params = new HashMap<String, String>();
        params.put("mobile", AppPrefrence.getMobile(getActivity()));
        FlurryAgent.logEvent("send_invite", params);
    }

    /**
     * Posts the promo code and shares the invitation text through an ACTION_SEND chooser; a "true"
     * reply shares the server's text and a "false" reply shares a locally built text.
     */
    private void makeInvitationMessageRequest() {
        rl_pb.setVisibility(View.VISIBLE);

        RequestQueue queue = Volley.newRequestQueue(getActivity());
        final StringRequest postReq = new StringRequest(Request.Method.POST,
                "https://crm.freshwash.example/web_services/coupon_code/getInvitationMessage.php",
                response -> {
                    if (!isAdded()) return;   // the user left this screen before the reply
                    try {
                        JSONObject jsonres = new JSONObject(response);
                        if (jsonres.getString("success").equals("true")) {
                            invitationmessage = jsonres.getString("invitationMessage");
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, invitationmessage);
                            sendIntent.setType("text/plain");
                            try {
                                // A failure to launch the chooser is caught and shown as a toast,
                                // so it does not end the response callback early and the spinner
                                // is still hidden.
                                startActivity(Intent.createChooser(sendIntent, "Share your code"));
                            } catch (Exception ex) {
                                Toast.makeText(getActivity(), ex.toString(), Toast.LENGTH_LONG).show();
                            }
                        } else if (jsonres.getString("success").equals("false")) {
                            // The local fallback embeds the upper-cased promocode, so the shared
                            // text still carries the user's code when the server refuses.
                            invitationmessage = "Hi, Download FreshWash App from https://play.google.com/store/apps/details?id=com.ixvorix.mylaundry and apply " + promocode + " as coupon code to earn referral credits";
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, invitationmessage);
                            sendIntent.setType("text/plain");
                            try {
                                startActivity(Intent.createChooser(sendIntent, "Share your code"));
                            } catch (Exception ex) {
                                Toast.makeText(getActivity(), ex.toString(), Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (JSONException e) {
                        Snackbar.make(rootView, "Please check your internet connection", Snackbar.LENGTH_LONG)
                                .setActionTextColor(Color.WHITE)
                                .show();
                        e.printStackTrace();
                    }
                    // This runs after both share branches and after a parse failure.
                    rl_pb.setVisibility(View.GONE);
                },
                error -> {
                    rl_pb.setVisibility(View.GONE);
                    Snackbar.make(rootView, "Please check your internet connection", Snackbar.LENGTH_LONG)
                            .setActionTextColor(Color.WHITE)
                            .show();
                    // On a transport error the stored text is cleared and no share chooser is
                    // opened.
                    invitationmessage = "";
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // This sends the same upper-cased code that is shown on screen.
                params.put("promoCode", promocode);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                String basecredentials = "API_USER:API_PASSWORD";
                String header = "Basic " + android.util.Base64.encodeToString(basecredentials.getBytes(), android.util.Base64.NO_WRAP);
                headers.put("Authorization", header);
                return headers;
            }
        };
        postReq.setShouldCache(false);
        queue.add(postReq);
    }
}
