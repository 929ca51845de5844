/*
 * Starts a new thread for each call and asks Geocoder for at most one address for the coordinates.
 * It then sends exactly one message back, which runs on the handler's own thread.
 */
package com.ixvorix.mylaundry;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Reverse geocoder. Looks the coordinates up on a background thread and answers the handler with
 * what == 1 and the "address" (lines joined by "\n") and "locality", or what == 0 when nothing was
 * found.
 */
public class LocationAddress {

    public static void getAddressFromLocation(final double latitude, final double longitude,
                                              final Context context, final Handler handler) {
        new Thread() {
            @Override
            public void run() {
                Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                // The message gets the handler as its target, and what starts at 0 so every
                // failure path reports nothing found.
                Message message = Message.obtain(handler);
                message.what = 0;
                try {
                    List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
                    if (addresses != null && addresses.size() > 0) {
                        Address address = addresses.get(0);
                        StringBuilder sb = new StringBuilder();
                        // getMaxAddressLineIndex returns -1 when the address has no lines, so the
                        // loop is skipped and "address" is "".
                        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                            if (i > 0) {
                                sb.append("\n");
                            }
                            sb.append(address.getAddressLine(i));
                        }
                        Bundle bundle = new Bundle();
                        bundle.putString("address", sb.toString());
                        // A null locality becomes "", so the receiver never reads null.
                        bundle.putString("locality", address.getLocality() == null ? "" : address.getLocality());
                        message.what = 1;
                        message.setData(bundle);
                    }
                } catch (IOException e) {
                    // An IOException, such as from a missing network or geocoding service, leaves
                    // what at 0.
                    e.printStackTrace();
                }
                // Sent on every path, once per call.
                message.sendToTarget();
            }
        }.start();
    }
}
