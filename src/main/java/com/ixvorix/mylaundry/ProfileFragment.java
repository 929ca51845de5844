package com.ixvorix.mylaundry;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvorix.utill.AppPrefrence;

/**
 * The "ME" screen: shows the stored name, email and mobile number.
 */
public class ProfileFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.profile, container, false);
        ((TextView) rootView.findViewById(R.id.profile_name)).setText(AppPrefrence.getName(getActivity()));
        ((TextView) rootView.findViewById(R.id.profile_email)).setText(AppPrefrence.getEmail(getActivity()));
        ((TextView) rootView.findViewById(R.id.profile_number)).setText(AppPrefrence.getMobile(getActivity()));
        return rootView;
    }
}
