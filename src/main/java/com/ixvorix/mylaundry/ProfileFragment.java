package com.ixvorix.mylaundry;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvorix.utill.AppPrefrence;

/**
 * The "ME" screen: shows the stored name, email, mobile number and how the customer signed in, and
 * logs out.
 */
public class ProfileFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.profile, container, false);
        ((TextView) rootView.findViewById(R.id.profile_name)).setText(AppPrefrence.getName(getActivity()));
        ((TextView) rootView.findViewById(R.id.profile_email)).setText(AppPrefrence.getEmail(getActivity()));
        ((TextView) rootView.findViewById(R.id.profile_number)).setText(AppPrefrence.getMobile(getActivity()));
        ((TextView) rootView.findViewById(R.id.profile_loginVia)).setText(AppPrefrence.getLoginvia(getActivity()));
        rootView.findViewById(R.id.profile_flogout).setOnClickListener(v -> {
            // Signed out, the app starts where Splash sends a customer who is not signed in.
            AppPrefrence.setLogutStatus(getActivity());
            Intent intent = new Intent(getActivity(), MobileActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        });
        return rootView;
    }
}
