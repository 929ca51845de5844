/*
 * Builds one page of an onboarding pager from the "position" argument. Position 3 shows a payment
 * scene whose strip of tiled background scrolls left: a Timer fires every 10 ms and posts a
 * Runnable to a Handler, which widens the strip and shifts it left by a growing count. Positions 0
 * to 2 show a caption and image from two parallel arrays. Page 0 also runs a one-second timer that
 * cycles a signal icon through three sizes and a hidden state. onPause cancels whichever timer
 * exists.
 */
package com.ixvorix.navAdapter;

import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ixvorix.mylaundry.R;

import java.util.Timer;
import java.util.TimerTask;

public class GetStartedFragment extends Fragment {
    /**
     * Written on the timer thread and read in the UI runnable posted right after.
     */
    RelativeLayout.LayoutParams rl_lp;
    LinearLayout background_iv;
    private Thread thread;
    private Runnable Update;
    private View itemView;
    /**
     * Indexed by position on the default page, so it covers positions 0 to 2 only, as does
     * screen_text.
     */
    private final int[] background = {R.drawable.getting_started_1,R.drawable.getting_started_2,R.drawable.getting_started_3};
    private final String[] screen_text = {"Schedule a Pickup","Meet rider at doorstep", "Washed in Top Notch Facility"};
    private DisplayMetrics displayMetrics;
    ImageView signal_image, bike_image, mobile_image;
    Timer t,swipeTimer;
    /**
     * Shared tick counter: pixels scrolled on page 3 and the signal step on page 0.
     */
    int count;
    RelativeLayout layout;
    Handler handler;
    boolean reverse = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Arguments must carry a "position" int before the view is created.
        int position = getArguments().getInt("position");
        displayMetrics = getResources().getDisplayMetrics();


        if(position == 3){
            itemView = inflater.inflate(R.layout.get_started_bike, container, false);
            bike_image = itemView.findViewById(R.id.bike);
            mobile_image = itemView.findViewById(R.id.mobile);
            TextView paymentTv = itemView.findViewById(R.id.payment_tv);
            Typeface face = Typeface.createFromAsset(getActivity().getAssets(),"font/helveticaUltraComp.otf");
            paymentTv.setTypeface(face);
            count = 0;

             layout = itemView.findViewById(R.id.container);
            // Tiling only along X lets the background repeat as the strip grows wider.
            BitmapDrawable resource = (BitmapDrawable) itemView.getResources().getDrawable(R.drawable.background);
            resource.setTileModeX(Shader.TileMode.REPEAT);
            layout.setBackground(resource);

            swipeTimer = new Timer();
            // Created on the main thread in onCreateView, so posted updates run there and may
            // touch views.
            handler = new Handler();
            Update = new Runnable() {
                @Override
                public void run() {
                    int screenWidth = displayMetrics.widthPixels;
                    int screenHeight = displayMetrics.heightPixels;
                    // Step per 10 ms tick is 4 px on screens wider than 800 px and 2 px otherwise.
                    if(screenWidth > 800)
                        count = count + 4;
                    else
                        count = count + 2;
                    // Strip width grows with count while the left margin moves to -count, so the
                    // visible part scrolls left at the same pace; for example, after 50 ticks on a
                    // 1080 px wide screen count is 200, giving width 1500 and left margin -200.
                    RelativeLayout.LayoutParams rl_lp = new RelativeLayout.LayoutParams(1300 + count,LinearLayout.LayoutParams.WRAP_CONTENT);
                    int height = layout.getMeasuredHeight();
                    // Sizes are fractions of screen height over a 2667 design height, and the top
                    // margin base - height puts the strip's bottom edge at base; for example,
                    // screen height 2000 gives base 2000*1225/2667 = 918.
                    int base = screenHeight*1225/2667;
                    rl_lp.setMargins(0-count,base-height,0,0);
                    layout.setLayoutParams(rl_lp);
                    layout.setVisibility(View.VISIBLE);
                    // Only the first tick or two pass this test (count 4 on wide screens, 2 and 4
                    // otherwise), so the bike and phone are sized once and then left alone.
                    if (count <= 4) {

                        // With screen height 2000 this gives a top margin of 569 and a bike height
                        // of 316 px.
                        int bikeTopMargin = screenHeight*760/2667;
                        int bikeHeight = screenHeight*422/2667;
                        LinearLayout.LayoutParams bikeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, bikeHeight);
                        bikeParams.setMargins(0, bikeTopMargin, 0, 0);
                        bike_image.setLayoutParams(bikeParams);
                        bike_image.setVisibility(View.VISIBLE);

                        int mobileHeight = screenHeight*750/2667;
                        LinearLayout.LayoutParams mobileParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, mobileHeight);
                        // Converts 20 dp to pixels using the display density.
                        mobileParams.setMargins(0, (int) (20 * getResources().getDisplayMetrics().density), 0, 0);
                        mobile_image.setLayoutParams(mobileParams);
                        mobile_image.setVisibility(View.VISIBLE);
                    }
                }
            };
            // Starts at once and repeats every 10 ms; schedule is fixed-delay, so a late tick
            // pushes the following ones back instead of bunching them.
            swipeTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.post(Update);
                }
            }, 0, 10);
        }else{
            itemView = inflater.inflate(R.layout.default_get_started, container, false);
            ImageView imageView = itemView.findViewById(R.id.get_started_image);
            TextView textView = itemView.findViewById(R.id.screen_text);
            textView.setText(screen_text[position]);
            Typeface face = Typeface.createFromAsset(getActivity().getAssets(),"font/helveticaUltraComp.otf");
            textView.setTypeface(face);
            imageView.setImageResource(background[position]);

            if(position == 0){
                // The thread only sets up the timer and then ends; the ticks run on the Timer's
                // own thread.
                Runnable r = new MyRunnable();
                thread = new Thread( r );
                thread.start();
            }
        }

        return itemView;
    }


    /**
     * Both timers are created only in onCreateView, so cancelling here stops the animation until
     * the view is created again.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (swipeTimer != null)
            swipeTimer.cancel();
        if (t != null)
            t.cancel();

    }


    /**
     * Runs the page-0 signal animation. Each second, count selects a step: 0 hides the icon, and 1
     * to 3 show wifisignal1 to wifisignal3 at growing sizes. Step 3 resets count to -1 so the
     * increment returns it to 0, giving a four-second loop.
     */
    public class MyRunnable implements Runnable {

        @Override
        public void run() {
            count = 0;
            signal_image = itemView.findViewById(R.id.signal);
            t = new Timer();
            t.scheduleAtFixedRate(new TimerTask() {
                @Override

                public void run() {

                    int screenWidth = displayMetrics.widthPixels;
                    int screenHeight = displayMetrics.heightPixels;
                    // Anchor in screen fractions over a 1667 by 2667 design, multiplying first to
                    // keep integer precision; for example, width 1080 gives 924*1080/1667 = 598.
                    int signalLeft = 924*screenWidth/1667;
                    int signalBottom = 1000*screenHeight/2667;

                    // Once the fragment is detached, the tick is skipped and count is not
                    // advanced.
                    if(getActivity() == null)
                        return;
                    if (count == 3) {
                        // The top margin is signalBottom minus the icon size, so every size sits
                        // on the same bottom line; here the square side is screenWidth/13, for
                        // example 83 px at width 1080.
                        int topDiff = screenWidth/13;
                        rl_lp = new RelativeLayout.LayoutParams(screenWidth/13, screenWidth/13);
                        rl_lp.setMargins(signalLeft,signalBottom-topDiff,0,0);

                        // Views are touched only on the UI thread, while the Timer thread just
                        // computes layout.
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                signal_image.setImageResource(R.drawable.wifisignal3);
                                signal_image.setLayoutParams(rl_lp);
                                signal_image.setVisibility(View.VISIBLE);


                            }

                        });

                        // Set to -1 so the count++ below makes the next tick start at 0, the
                        // hidden step.
                        count = -1;
                    } else if (count == 2) {

                        // Medium step with side screenWidth/20, which is 54 px at width 1080.
                        int topDiff = screenWidth/20;
                        rl_lp = new RelativeLayout.LayoutParams(screenWidth/20, screenWidth/20);
                        rl_lp.setMargins(signalLeft,signalBottom-topDiff,0,0);

                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                signal_image.setImageResource(R.drawable.wifisignal2);
                                signal_image.setLayoutParams(rl_lp);
                                signal_image.setVisibility(View.VISIBLE);

                            }

                        });

                    } else if (count == 1) {
                        // Smallest step with side screenWidth/45, which is 24 px at width 1080.
                        int topDiff = screenWidth/45;
                        rl_lp = new RelativeLayout.LayoutParams(screenWidth/45, screenWidth/45);
                        rl_lp.setMargins(signalLeft,signalBottom-topDiff,0,0);
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                signal_image.setImageResource(R.drawable.wifisignal1);
                                signal_image.setLayoutParams(rl_lp);
                                signal_image.setVisibility(View.VISIBLE);

                            }

                        });

                    } else {
                        // Count 0 hides the icon.
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                signal_image.setVisibility(View.GONE);

                            }

                        });
                    }
                    count++;
                }

            }, 0, 1000);

        }
    }
}
