/*
 * Static wrapper over the private "edit_profile" SharedPreferences file, storing string values by
 * key. init must run before read or write, because the shared field stays null until then.
 */
package com.ixvorix;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Profile values kept apart from AppPrefrence, such as the server's "contactid".
 */
public class HelperEditProfile {

    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getSharedPreferences("edit_profile", Context.MODE_PRIVATE);
    }

    public static String read(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public static void write(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }
}
