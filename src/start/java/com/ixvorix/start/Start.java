package com.ixvorix.start;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, the phone's stand-in: launches the launcher activity with the
 * stub backend up, then follows every screen the app opens and prints it with its visible texts.
 * -Dstart.mobile=NUMBER starts on a phone where that user signed in before.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        String mobile = System.getProperty("start.mobile", "");
        if (!mobile.isEmpty()) {
            Host.signedIn(mobile);
        }
        Activity screen = Host.launch();
        while (true) {
            Intent next = Host.nextIntent();
            System.out.println("== " + screen.getClass().getSimpleName() + "\n   " + String.join(" | ", Host.texts(screen)));
            if (next == null) {
                break;
            }
            if (next.getComponent() == null) {
                System.out.println("-> " + next);
                continue;
            }
            screen = Host.open(next);
        }
    }
}
