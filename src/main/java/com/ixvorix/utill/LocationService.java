/*
 * Wraps the platform LocationManager to get one location fix for a caller-supplied
 * LocationListenerInterface. getLocation registers this object for updates from a named provider.
 * When asked for a fast answer, it may report the provider's last known fix at once, or after a
 * delay that grows with the fix's age. onLocationChanged delivers the first live fix, unregisters
 * through stopGPS and clears isRequstingUpdates, which also cancels any delayed report still
 * waiting. The class extends Service, but it is built with a plain constructor and does not allow
 * binding.
 */
package com.ixvorix.utill;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.ixvorix.mylaundry.ChooseLocality;

import java.util.Calendar;

public class LocationService extends Service implements LocationListener {

    private final Context context;
    private ChooseLocality chooseLocality;

    /**
     * The minimum distance to change Updates in meters
     */
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 500;

    /**
     * The minimum time between updates in milliseconds
     */
    private static final long MIN_TIME_BW_UPDATES = 5000;

    // true while waiting for a location result
    public boolean isRequstingUpdates = false;

    // Declaring a Location Manager
    protected LocationManager locationManager;

    private final LocationListenerInterface locationListenerInterface;
    private Location location;

    /**
     * Gets the LocationManager from the passed context, because a Service created with new has no
     * base context of its own to ask.
     */
    public LocationService(LocationListenerInterface locationListenerInterface, Context context) {
        locationManager = (LocationManager) context
                .getSystemService(LOCATION_SERVICE);
        this.context = context;
        this.locationListenerInterface = locationListenerInterface;

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so no client can bind; callers use the object directly.
        return null;
    }

    /*
     * Requests location updates from the provider; when find_fast is set, the last known
     * location is reported right away if recent, or after a delay depending on its age.
     * */
    public boolean getLocation(String provider, final boolean find_fast) {

        // Returns false without registering when the provider is disabled. Otherwise it returns
        // true, even though no fix may have been reported yet.
        if (locationManager.isProviderEnabled(provider)) {
            isRequstingUpdates = true;
            // Updates come at least 5000 ms and 500 m apart, and only the first one reaches the
            // listener, because onLocationChanged then stops updates.
            locationManager.requestLocationUpdates(
                    provider,
                    MIN_TIME_BW_UPDATES,
                    MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
            if (find_fast) {
                Calendar cal = Calendar.getInstance();
                final Location location = locationManager.getLastKnownLocation(provider);

                if (location != null) {
                    // Age of the fix in whole minutes, truncated. A fix 4 min 59 s old gives 4 and
                    // is reported at once; a fix 3 hours old gives 180 and is reported after 3000
                    // ms unless a live fix comes first.
                    int time = (int) ((cal.getTimeInMillis() - location.getTime()) / 60000);
                    int early = 0;

                    if (time <= 5) {
                        locationListenerInterface.onResult(location);
                        return true;
                    } else if (time >= 1440) { // 1440 mins is one day
                        early = 4000;
                    } else if (time >= 120) { // 120 mins is two hours
                        early = 3000;
                    } else if (time >= 30) {  // 30 mins
                        early = 2000;
                    } else {
                        early = 1500;
                    }

                    if (early > 0) {
                        // new Handler() attaches to the calling thread's Looper, so getLocation
                        // must run on a thread that has one, such as the main thread.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Checked when the delay ends, so a live fix delivered in the
                                // meantime wins and the stale cached one is dropped.
                                if (isRequstingUpdates)
                                    locationListenerInterface.onResult(location);
                            }
                        }, early);
                    }
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Function to stop GPS listener
     */
    public void stopGPS() {
        // Only removes the update registration; isRequstingUpdates is left as it is.
        locationManager.removeUpdates(this);
    }

    /**
     * Callback contract for callers; within this class only onResult is ever invoked.
     */
    public interface LocationListenerInterface {
        void onResult(Location location);

        void onError();
    }


    @Override
    public void onLocationChanged(Location location) {
        // The flag makes delivery one-shot: after the first fix it is false, so any update queued
        // before removal is ignored.
        if (isRequstingUpdates) {
            locationListenerInterface.onResult(location);
            stopGPS();
            isRequstingUpdates = false;
        }
    }

    /**
     * This and the two callbacks below are required by LocationListener and do nothing here.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

}
