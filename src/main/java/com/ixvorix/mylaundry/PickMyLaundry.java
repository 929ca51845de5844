/*
 * Sets up process-wide state when the app starts: the Universal Image Loader singleton gets a
 * default configuration before any screen loads images, and getDefaultTracker lazily creates one
 * shared Tracker, synchronized so racing first calls still create only one.
 */
package com.ixvorix.mylaundry;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class PickMyLaundry extends Application {

    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = new Tracker();
        }
        return mTracker;
    }
}
