/*
 * Stand-in for Google Analytics' Tracker (play-services-analytics-impl is not served by any
 * registry): it logs the screen name and each hit instead of sending them.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.i("Analytics", screenName + " " + hit);
    }
}
