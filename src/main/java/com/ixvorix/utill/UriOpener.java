/*
 * Turns a link string into an activity launch. Links starting with "http" open WebviewOpener, and
 * "app:<type>" links open MainActivity at the section chosen by get_intent. Both pass id, not the
 * link, as the uri_data extra.
 */
package com.ixvorix.utill;

import android.content.Context;
import android.content.Intent;

import com.ixvorix.mylaundry.MainActivity;
import com.ixvorix.mylaundry.WebviewOpener;

public class UriOpener {
    private final Context mContext;

    public UriOpener(Context context) {
        mContext = context;
    }

    public void open_link(String link, String id) {
        // Links that match neither prefix launch nothing; "https" links also match this prefix.
        if (link.startsWith("http")) {
            Intent i = new Intent(mContext, WebviewOpener.class);
            i.putExtra("uri_data", id);
            mContext.startActivity(i);

        } else if (link.startsWith("app")) {
            // Splits on colons, so "app:offers" gives token[1] "offers". A link with no colon
            // makes token[1] throw ArrayIndexOutOfBoundsException.
            String token[] = link.split(":");
            Intent i = get_intent(token[1]);
            i.putExtra("uri_data", id);
            mContext.startActivity(i);

        }
    }


    /**
     * "refer" maps to 3, "myCash" to 4 and "offers" to 5. An unknown type opens home (0), since
     * MainActivity needs a SESSION_ID whenever it has extras.
     */
    public Intent get_intent(String type) {

        Intent i = new Intent(mContext, MainActivity.class);


        if (type.equals("refer"))
            i.putExtra("SESSION_ID", "3");
        else if (type.equals("myCash"))
            i.putExtra("SESSION_ID", "4");
        else if (type.equals("offers"))
            i.putExtra("SESSION_ID", "5");
        else
            i.putExtra("SESSION_ID", "0");

        return i;

    }
}
