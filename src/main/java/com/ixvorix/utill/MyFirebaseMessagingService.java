/*
 * Receives Firebase Cloud Messaging data messages and turns them into status-bar notifications
 * whose tap opens an app screen. onMessageReceived copies payload values into instance fields,
 * then generateNotification picks a path. A feedback-type message first asks the server for the
 * order awaiting feedback and builds a Feedback intent. If the answer is not "true" or the JSON is
 * bad, it falls back to fillExtraData, which is also the direct path for all other messages and
 * targets Invoice or MainActivity. generateNotificationInBar posts the notification and logs a
 * Flurry event. onNewToken posts a refreshed registration token to the server.
 */
package com.ixvorix.utill;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.flurry.android.FlurryAgent;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ixvorix.mylaundry.Feedback;
import com.ixvorix.mylaundry.Invoice;
import com.ixvorix.mylaundry.MainActivity;
import com.ixvorix.mylaundry.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    private static final String CHANNEL_ID = "54525";
    /**
     * Start empty and are written only when a message has id "9". A non-empty orderid makes
     * fillExtraData target Invoice instead of MainActivity.
     */
    private String orderid="", orderStatus="";
    String id,message;
    String notification_type;
    /**
     * Starts empty so the equals check in generateNotification works before any message sets it;
     * only the value "feedback" changes the branch.
     */
    String type = "";
    String GROUP_KEY_WORK_SKKS = "greengrocers";
    String ticker;
    String text;
    String title;
    String dialog_title, isAlertDialogVisible;

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Only data messages produce notifications. A message carrying just a notification payload
        // is only logged below.
        if (remoteMessage.getData().size() > 0) {
            if (remoteMessage.getData().containsKey("type")) {
                type = remoteMessage.getData().get("type");
            }
            title = remoteMessage.getData().get("title");
            text = remoteMessage.getData().get("text");
            ticker = remoteMessage.getData().get("ticker");
            message = remoteMessage.getData().get("notification_message");
            dialog_title = remoteMessage.getData().get("dialog_title");
            isAlertDialogVisible = remoteMessage.getData().get("isAlertDialogVisible");
            // The section MainActivity opens (its SESSION_ID); home ("0") when the message has none.
            id = remoteMessage.getData().containsKey("id") ? remoteMessage.getData().get("id") : "0";

            // get returns null for a key the payload lacks, so an id "9" message without orderid
            // stores null here.
            if("9".equals(id)) {
                orderid = remoteMessage.getData().get("orderid");
                orderStatus = remoteMessage.getData().get("orderStatus");
            }
            // The payload values travel through the instance fields set above, not through this
            // argument.
            generateNotification(message);
        }


        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Shows the feedback notification for feedback messages, otherwise a regular notification.
     *
     * @param messageBody FCM message body received.
     */
    private void generateNotification(String messageBody) {
        //Creating a notification as per the notification data and notification message.



            if (type.equals("feedback")) {
                // Feedback needs a server round trip first, so the notification is posted later
                // from the Volley response callback.
                checkForFeedback();
            } else {
                fillExtraData();
            }

    }

    private void fillExtraData() {
        Intent intent;
        intent = new Intent(this, MainActivity.class);
        // A non-empty orderid switches the target to Invoice and forces SESSION_ID "10". Otherwise
        // MainActivity opens the section given by id.
        if(!"".equals(orderid)) {
            intent = new Intent(this, Invoice.class);
        }
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setAction(Intent.ACTION_MAIN);
        if(!"".equals(orderid)) {
            intent.putExtra("orderid", orderid);
            intent.putExtra("orderstatus", orderStatus);
            intent.putExtra("SESSION_ID","10");
        } else {
            intent.putExtra("SESSION_ID", id);
        }
        // The dialog fields are passed through unchanged for the opened screen to read.
        intent.putExtra("message", message);
        intent.putExtra("dialog_title", dialog_title);
        intent.putExtra("isAlertDialogVisible", isAlertDialogVisible);
        generateNotificationInBar(intent);
    }

    private void generateNotificationInBar(Intent intent) {
        // Request code 0 with FLAG_UPDATE_CURRENT makes all these notifications share one
        // PendingIntent, whose extras are replaced by the newest intent. FLAG_IMMUTABLE stops the
        // sender from filling in the intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        int logo = R.drawable.logo;
        // setSmallIcon is called twice on the builder; the later call with getNotificationIcon
        // sets the icon that is shown.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setSmallIcon(logo)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setTicker(ticker)
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true)
                        .setDefaults(NotificationCompat.DEFAULT_SOUND)
                        .setSmallIcon(getNotificationIcon())
                        .setContentIntent(pendingIntent);
        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26 (O). Creating a channel that already exists
        // with the same id updates it rather than duplicating it, so running this on every
        // notification is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The user-visible name of the channel.
            CharSequence name = "Example App";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mNotifyMgr.createNotificationChannel(mChannel);
        }
        // The channel id string is parsed to serve as the notification id too, so each notify
        // replaces the notification shown before it.
        mNotifyMgr.notify(Integer.parseInt(CHANNEL_ID), mBuilder.build());
        // Logs the notification text under the Flurry event "Notification".
        Map<String, String> eventParams = new HashMap<String, String>();
        eventParams.put("message", text);
        FlurryAgent.logEvent("Notification", eventParams);
    }

    private void checkForFeedback() {
        RequestQueue queue;
        queue=Volley.newRequestQueue(this);
        // POSTs the stored mobile number. The reply must be JSON with success and, when success is
        // the string "true", an order_data object whose fields become Feedback extras.
        final StringRequest feedbackRequest= new StringRequest(Request.Method.POST, "https://crm.company.example/web_services/android_app/getFeedback.php",new Response.Listener<String>() {                        @Override
            public void onResponse(String s) {
                String success = "";
                try {
                    JSONObject jsonObject;
                    jsonObject = new JSONObject(s);
                    success = jsonObject.getString("success");
                    // getString turns a JSON boolean true into "true", so either form of the value
                    // passes this check.
                    if (success.equals("true")) {
                        JSONObject data = jsonObject.getJSONObject("order_data");
                        String so = data.getString("so");
                        int amount = data.getInt("amount");
                        String pickup_dat = data.getString("pickup_date");
                        String pickup_time = data.getString("pickup_time");
                        String delivery_date =  data.getString("delivery_date");
                        String delivery_time = data.getString("delivery_time");
                        Intent intent = new Intent(getApplicationContext(), Feedback.class);
                        intent.putExtra("so", so);
                        // amount is read as an int but passed as a String extra; for example, 250
                        // becomes "250".
                        intent.putExtra("amount", amount + "");
                        intent.putExtra("pickup_date", pickup_dat);
                        intent.putExtra("pickup_time", pickup_time);
                        intent.putExtra("delivery_date", delivery_date);
                        intent.putExtra("delivery_time", delivery_time);
                        // CLEAR_TOP means an existing Feedback activity in the task is reused, and
                        // the activities above it are removed.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        generateNotificationInBar(intent);
                    } else {
                        // A success value other than "true", or a missing field or malformed body
                        // caught below, falls back to the ordinary notification.
                        fillExtraData();
                    }
                } catch (JSONException e) {
                    fillExtraData();
                }
            }
        },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // A network or server error shows only a toast; no notification is posted.
                Toast.makeText(MyFirebaseMessagingService.this,"Please check your internet connection",Toast.LENGTH_SHORT).show();
            }
        }
        ){

            // Sent as the form-encoded POST body.
            protected Map<String,String> getParams(){
                Map<String,String> params=new HashMap<>();
                params.put("primary_number", AppPrefrence.getMobile(MyFirebaseMessagingService.this));
                return params;
            }

            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                String creds = "YOUR_USERNAME:YOUR_PASSWORD";
                String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                headers.put("Authorization", auth);
                return headers;
            }
        };

        // Turns off Volley caching, so each check reaches the server.
        feedbackRequest.setShouldCache(false);
        queue.add(feedbackRequest);

    }

    private int getNotificationIcon() {
        return R.drawable.ic_launcher2;
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token");

        // If you want to send messages to this application instance or
        // manage this apps subscriptions on the server side, send the
        // Instance ID token to your app server.
        sendRegistrationToServer(token);
    }


    /**
     * Both listeners ignore the outcome, so the token is sent once with no retry or report.
     */
    private void sendRegistrationToServer(final String token) {
        RequestQueue queue = Volley.newRequestQueue(this);
        final StringRequest registrationRequest = new StringRequest(Request.Method.POST, "https://crm.company.example/web_services/android_app/register.php", new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String s) {

            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        }


        ){

            protected Map<String,String> getParams(){
                Map<String,String> params=new HashMap<>();
                params.put("token",token);
                return params;
            }

            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Returns an empty map, so this request adds no headers of its own.
                HashMap<String, String> headers = new HashMap<>();
                return headers;
            }
        };

        registrationRequest.setShouldCache(false);
        queue.add(registrationRequest);
    }
}
