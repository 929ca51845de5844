/*
 * Static helpers that convert dp to pixels, keep the chosen delivery location in the default
 * shared preferences, and check for a connected active network.
 */
package com.ixvorix.utill;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

public class Constant {

    private static final String LOCATION = "location";

    public static float convertDpToPixel(float dp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Scales by screen density over the 160 dpi baseline. For example, 10 dp on a 480 dpi
        // screen gives 10 * 3 = 30 px.
        return dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    // The placeholder stays until a city or locality is chosen; callers compare against it.
    public static String getLocation(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(LOCATION, "Select delivery Location...");
    }

    public static void setLocation(String location, Context context) {
        // commit writes synchronously, so a following getLocation sees the new value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(LOCATION, location).commit();
    }

    public static boolean isConnectingToInternet(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as offline instead of throwing.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
