/*
 * Builds the drawer's rows from two parallel resource arrays, labels and icons, and fills the
 * header from the saved name and email. setUp, called by the host, ties the drawer layout and
 * toolbar together through an ActionBarDrawerToggle. Rows get a shared click listener as they
 * attach, which forwards the adapter position to the host listener and closes the drawer. Both
 * setUp and setDrawerListener must have run before the first row tap.
 */
package com.ixvorix.mylaundry;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvorix.navAdapter.NavigationDrawerAdapter;
import com.ixvorix.navmodel.NavDrawerItem;
import com.ixvorix.utill.AppPrefrence;

import java.util.ArrayList;
import java.util.List;

/**
 * Navigation drawer of MainActivity: a header with the user's name and email, and one row per
 * entry of R.array.nav_drawer_labels. A tapped row is reported to the listener with its position
 * and the drawer closes.
 */
public class FragmentDrawer extends Fragment {

    private RecyclerView recyclerView;
    private TextView name_tv, email_tv;
    private DrawerLayout mDrawerLayout;
    private View containerView;
    private FragmentDrawerListener drawerListener;

    public interface FragmentDrawerListener {
        void onDrawerItemSelected(View view, int position);
    }

    public void setDrawerListener(FragmentDrawerListener listener) {
        this.drawerListener = listener;
    }

    /**
     * Row i takes label i and icon i; an icon entry that is missing or not a resource gives id 0.
     * The TypedArray is recycled once it has been read.
     */
    private List<NavDrawerItem> getData() {
        List<NavDrawerItem> data = new ArrayList<>();
        String[] titles = getResources().getStringArray(R.array.nav_drawer_labels);
        TypedArray icons = getResources().obtainTypedArray(R.array.nav_drawer_icons);
        for (int i = 0; i < titles.length; i++) {
            data.add(new NavDrawerItem(titles[i], icons.getResourceId(i, 0)));
        }
        icons.recycle();
        return data;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        name_tv = (TextView) layout.findViewById(R.id.navmenu_profilename);
        email_tv = (TextView) layout.findViewById(R.id.nav_drawer_number);
        // The header shows what was saved at the last login until the contact details arrive.
        setemailandname(AppPrefrence.getName(getActivity()), AppPrefrence.getEmail(getActivity()));

        recyclerView = (RecyclerView) layout.findViewById(R.id.drawerList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(new NavigationDrawerAdapter(getActivity(), getData()));
        // NavigationDrawerAdapter sets no click listener, so each row gets one when it is attached.
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // Rows are reused while scrolling, so attaching sets the listener again and
                // detaching clears it.
                view.setOnClickListener(rowClickListener);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
                view.setOnClickListener(null);
            }
        });
        return layout;
    }

    private final View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The position is read from the RecyclerView at tap time, so it matches the row's
            // index in the list from getData.
            drawerListener.onDrawerItemSelected(view, recyclerView.getChildAdapterPosition(view));
            mDrawerLayout.closeDrawer(containerView);
        }
    };

    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        containerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        final ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        // The toggle listens to open and close events to animate the toolbar icon.
        mDrawerLayout.addDrawerListener(drawerToggle);
        // The hamburger icon is drawn once the drawer layout has been laid out.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });
    }

    /**
     * Valid only after onCreateView has found both text views; before that these fields are null.
     */
    public void setemailandname(String name, String email) {
        name_tv.setText(name);
        email_tv.setText(email);
    }
}
