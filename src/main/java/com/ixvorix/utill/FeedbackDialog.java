/*
 * Shows a rate-the-app prompt and logs Flurry "Rate app" events, each with the stored mobile
 * number: once when the prompt appears and once when either button is pressed. Both buttons write
 * isRated true to the rate_app preferences file, so declining and rating differ only in the logged
 * activity value. The rate button also opens the app's store listing.
 */
package com.ixvorix.utill;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.ixvorix.mylaundry.R;

import java.util.HashMap;
import java.util.Map;

public class FeedbackDialog {
    private final Context mContext;

    public FeedbackDialog(Context mContext){
        this.mContext=mContext;
    }

    public void show_feedback_dialog(){
        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back presses and outside touches don't close the prompt, so only the two buttons dismiss
        // it, and each one also sets the flag.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog);
        dialog.show();
        TextView no = (TextView)dialog.findViewById(R.id.no);
        TextView rate=(TextView)dialog.findViewById(R.id.rate);
        //set analytics
        Map<String, String> eventParams = new HashMap<>();
        eventParams.put("mobile",AppPrefrence.getMobile(mContext));
        eventParams.put("activity","shown");
        FlurryAgent.logEvent("Rate app",eventParams);

        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commit writes the flag synchronously, so it is saved before this handler
                // finishes.
                SharedPreferences sp=mContext.getSharedPreferences("rate_app",Context.MODE_PRIVATE);
                SharedPreferences.Editor editor=sp.edit();
                editor.putBoolean("isRated",true);
                editor.commit();
                dialog.dismiss();
                //set analytics
                Map<String, String> eventParams = new HashMap<>();
                eventParams.put("mobile",AppPrefrence.getMobile(mContext));
                eventParams.put("activity","not_now");
                FlurryAgent.logEvent("Rate app",eventParams);
            }
        });
        rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                SharedPreferences sp=mContext.getSharedPreferences("rate_app",Context.MODE_PRIVATE);
                SharedPreferences.Editor editor=sp.edit();
                editor.putBoolean("isRated",true);
                editor.commit();
                //set analytics
                Map<String, String> eventParams = new HashMap<>();
                eventParams.put("mobile",AppPrefrence.getMobile(mContext));
                eventParams.put("activity","rate_us_clicked");
                FlurryAgent.logEvent("Rate app",eventParams);
                // ACTION_VIEW lets the system pick what opens the listing URL, such as a store app
                // or a browser.
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.ixvorix.mylaundry&hl=en")));
            }
        });
    }
}
