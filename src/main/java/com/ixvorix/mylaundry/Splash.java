/*
 * Plays a splash animation and then routes to the first real screen. A Timer posts Update to the
 * main thread every 10 ms after a 100 ms delay, and each tick adds 2 to progress. The logo fades
 * in over progress 2 to 298 while the image's negative margins shrink, the title and description
 * fade in up to 398, and at 400 the timer stops. Routing then goes through checkStoragePermission,
 * which either asks for storage access or calls startApp; startApp picks onboarding, mobile login
 * or the main screen and finishes the splash.
 */
package com.ixvorix.mylaundry;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryPerformance;
import com.ixvorix.utill.AppPrefrence;
import com.ixvorix.utill.Constant;
import com.ixvorix.utill.CurrentLocation;

import java.util.Timer;
import java.util.TimerTask;

public class Splash extends Activity {
    private Handler handler;
    private Runnable Update;
    /**
     * One timer per activity; cancelled when the animation reaches 400 or when the activity is
     * destroyed.
     */
    private final Timer animationTimer = new Timer();
    private LinearLayout splash_image;
    private ImageView logo,title;
    private TextView description;
    private Intent intent;
    /**
     * progress drives all three phases; at 2 per 10 ms tick, reaching 400 takes 200 ticks, about
     * two seconds after the first delay.
     */
    private int progress=0,height=0;
    private final int textSize=5;
    /**
     * Starts at -75 and rises by 1 on each progress value divisible by 4. The first phase covers 4
     * through 296, which is 74 such values, so the margin ends at -1.
     */
    private int margin=-75;

    private SharedPreferences sharedPref;
    private SharedPreferences.Editor editor;

    private final boolean isRequestCompleted = false;

    private boolean isConnected;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        splash_image=(LinearLayout)findViewById(R.id.splash_image);
        logo=(ImageView)findViewById(R.id.logo);
        title=(ImageView)findViewById(R.id.title);
        Typeface typeface = Typeface.createFromAsset(getAssets(), "font/helvetica-normal.ttf");
        description = (TextView) findViewById(R.id.description);
        description.setTypeface(typeface);
        handler = new Handler();

        // Fades in the logo while shrinking the margins, then fades in the title and description
        Update = new Runnable() {
            @Override
            public void run() {


                progress=progress+2;
                height=height+2;

                if(progress<300){

                    // Logo alpha is progress/300, e.g. progress 150 gives 0.5.
                    float f=((float) progress/(float)3)/(float)100;
                    logo.setAlpha(f);

                    if(progress%4==0&&margin<0) margin++;

                    // The same margin goes on all four sides; a negative value lets the image
                    // extend past its frame on each side, so rising toward zero pulls it inward.
                    FrameLayout.LayoutParams frmLay=(FrameLayout.LayoutParams)splash_image.getLayoutParams();
                    frmLay.setMargins(margin, margin, margin, margin);
                    splash_image.setLayoutParams(frmLay);

                }else if(progress<400){
                    // Title and description fade from 0 at progress 300 to 0.98 at progress 398.
                    float f=(float)(progress-300)/(float)100;
                    title.setAlpha(f);
                    description.setAlpha(f);
                }else if(progress==400){
                    // Only once: ticks already queued before the cancel still arrive afterwards.
                    animationTimer.cancel();

                    try{
                        // Waits 600 ms on the main thread, with the finished frame on screen,
                        // before routing.
                        Thread.sleep(600);
                    }catch(Exception e){}
                    checkStoragePermission();

                }




            }
        };

        // The TimerTask runs on the timer's own thread, so it only posts Update; the view changes
        // then run on the thread of the Handler created in onCreate.
        animationTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(Update);

            }
        }, 100, 10);

        // Configures the Flurry agent with crash capture, background sessions and all performance
        // metrics.
        new FlurryAgent.Builder()
                .withDataSaleOptOut(false)
                .withCaptureUncaughtExceptions(true)
                .withIncludeBackgroundSessionsInMetrics(true)
                .withLogLevel(Log.VERBOSE)
                .withPerformanceMetrics(FlurryPerformance.ALL)
                .build(this, "YOUR_FLURRY_API_KEY");

    }



    /**
     * "done" under get_started_status means onboarding was completed; any other value opens
     * GettingStarted. A logged-in user goes to MainActivity and a logged-out one to
     * MobileActivity. finish() removes the splash so Back does not return to it.
     */
    private void startApp(){
        SharedPreferences prefs = getSharedPreferences(
                "get_started", Context.MODE_PRIVATE);
        String status = prefs.getString("get_started_status", "");
        if (status.equals("done")) {
            if(AppPrefrence.getLoginStatus(this) == true && isConnected){
                intent = new Intent(getApplicationContext(),MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else{
                if(AppPrefrence.getLoginStatus(this)==false){
                    intent = new Intent(getApplicationContext(),MobileActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }else{
                    intent = new Intent(getApplicationContext(),MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }

        } else {
            intent = new Intent(this, GettingStarted.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        // A splash left before the animation ends starts no next screen.
        animationTimer.cancel();
        handler.removeCallbacks(Update);
        super.onDestroy();
    }

    /**
     * Looks up the current location and stores it only while the saved location still equals the
     * placeholder prompt, so a location already set is not overwritten. Errors are ignored.
     */
    private void get_current_location(){
        CurrentLocation cc = new CurrentLocation(this);
        cc.getCurrentLocation(new CurrentLocation.LocationInterface() {
            @Override
            public void onResult(String response) {
                if(Constant.getLocation(Splash.this).equals("Select delivery Location...")){
                    Constant.setLocation(response, Splash.this);
                }
            }
            @Override
            public void onError() {

            }
        },false,false,false);
    }

    /**
     * Requests coarse and fine location if location or storage access is missing; otherwise it
     * fetches the location directly. A granted request (code 1) continues in
     * checkStoragePermission.
     */
    public void checkPermission() {
        int accessLocationPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int accessFineLocationPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int writeExternalPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (accessLocationPermission != PackageManager.PERMISSION_GRANTED||accessFineLocationPermission != PackageManager.PERMISSION_GRANTED||writeExternalPermission != PackageManager.PERMISSION_GRANTED ) {
            requesLocationRequest(this);
        }else{
            get_current_location();
        }
    }

    /**
     * With storage access granted the app starts at once; otherwise the system prompt is shown
     * with request code 2 and routing waits for its answer.
     */
    public void checkStoragePermission(){
        int writeExternalPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writeExternalPermission != PackageManager.PERMISSION_GRANTED) {
            requesStorageRequest(this);
        }else{
            startApp();
        }
    }


    private static void requesLocationRequest(Context context) {
        ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 1);
    }

    private static void requesStorageRequest(Context context) {
        ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
    }

    /**
     * Code 1 continues only when the first permission was granted. Code 2 calls startApp whether
     * or not storage was granted, so a refusal never holds the splash.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkStoragePermission();
                }
                break;
            }
            case 2:{
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startApp();
                } else {
                    startApp();
                }
            }
        }
    }
}
