package com.ixvorix.mylaundry;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ixvorix.navAdapter.GetStartedFragment;

/**
 * Onboarding tour: four GetStartedFragment pages (3 is the bike page) with a dot per page. The
 * button marks the tour as done, which Splash reads to skip it next time, and opens MobileActivity.
 */
public class GettingStarted extends FragmentActivity {
    private static final int PAGES = 4;
    private ViewPager started_pager;
    private final ImageView[] indicators = new ImageView[PAGES];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.getting_started);
        started_pager = (ViewPager) findViewById(R.id.started_pager);
        indicators[0] = (ImageView) findViewById(R.id.imageindicator0);
        indicators[1] = (ImageView) findViewById(R.id.imageindicator1);
        indicators[2] = (ImageView) findViewById(R.id.imageindicator2);
        indicators[3] = (ImageView) findViewById(R.id.imageindicator3);

        // Every page is resumed (not only the current one): GetStartedFragment stops its timers in
        // onPause, which a page that was never resumed would not get when it is dropped.
        started_pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                GetStartedFragment fragment = new GetStartedFragment();
                Bundle args = new Bundle();
                args.putInt("position", position);
                fragment.setArguments(args);
                return fragment;
            }

            @Override
            public int getCount() {
                return PAGES;
            }
        });
        started_pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndicator(position);
            }
        });
        showIndicator(0);

        Button get_started = (Button) findViewById(R.id.get_started);
        get_started.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = getSharedPreferences("get_started", Context.MODE_PRIVATE).edit();
                editor.putString("get_started_status", "done");
                editor.commit();
                Intent intent = new Intent(GettingStarted.this, MobileActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
    }

    private void showIndicator(int position) {
        for (int i = 0; i < PAGES; i++) {
            indicators[i].setImageResource(i == position ? R.drawable.circle_dot_solid : R.drawable.circle_dot);
        }
    }
}
