/*
 * Builds a support screen with a call row and an email row. The call row opens the dialer with the
 * support number filled in. The email row opens a chooser of mail apps, addressed to the support
 * mailbox with a preset subject. The host activity's toolbar title is set to "SUPPORT" on creation
 * and on each resume.
 */
package com.ixvorix.mylaundry;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class SupportFragment extends Fragment implements View.OnClickListener {
    private LinearLayout call;
    private LinearLayout email;
    private TextView cus_title;

    /**
     * The toolbar title lives in the host activity's layout, so it is looked up through
     * getActivity(); the host must contain that view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        View rootView = inflater.inflate(R.layout.support, container, false);
        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "font/helvetica-normal.ttf");
        cus_title = (TextView) getActivity().findViewById(R.id.toolbar_title);
        TextView support_email = (TextView)rootView.findViewById(R.id.support_email_text);
        support_email.setTypeface(typeface);
        TextView support_call = (TextView)rootView.findViewById(R.id.support_call_text);
        support_call.setTypeface(typeface);
        cus_title.setText("SUPPORT");
        cus_title.setTypeface(typeface);
        email = (LinearLayout) rootView.findViewById(R.id.support_email);
        call = (LinearLayout) rootView.findViewById(R.id.support_call);
        email.setOnClickListener(this);
        call.setOnClickListener(this);
        return rootView;
    }



    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.support_call:
                makecall();
                break;
            case R.id.support_email:
                sendmail();
                break;
        }

    }

    /**
     * ACTION_DIAL only fills in the dialer and leaves placing the call to the user, so no call
     * permission is needed. A device without a dialer logs the failure.
     */
    private void makecall(){
        try {
            Intent dial= new Intent(Intent.ACTION_DIAL);
            String uri = "tel:5550100000";
            dial.setData(Uri.parse(uri));
            startActivity(dial);
        } catch (ActivityNotFoundException activityException) {
            Log.e("Calling a Phone Number", "Call failed", activityException);
        }
    }

    private void sendmail(){

        String[] recipient = {""};
        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email; if no such
        // app exists, a toast says so.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto","orders@shop.example", null));

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "User query");
        emailIntent.putExtra(Intent.EXTRA_TEXT, " ");
        try {
            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getActivity(), "There is no email client installed.",
                    Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Re-applies the title each time the fragment resumes, since the title view belongs to the
     * activity.
     */
    public void onResume() {
        super.onResume();
        cus_title.setText("SUPPORT");
    }

}
