/*
 * Hands data messages straight to MyFirebaseMessagingService, reads the one notification it posts,
 * and follows the intent saved in its PendingIntent into the app. It also tests the Feedback
 * screen and its rate-the-app dialog. deliver cancels earlier notifications first, so each call
 * yields the notification of its own message. Before each test the stub is reset and the first
 * seeded number is signed in. A feedback message opens the signed-in user's delivered order that
 * still lacks feedback, so changing Host.signedIn between deliveries changes which order a tap
 * opens.
 */
package com.ixvorix.notify;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.ixvorix.mylaundry.Feedback;
import com.ixvorix.mylaundry.Invoice;
import com.ixvorix.mylaundry.MainActivity;
import com.ixvorix.mylaundry.R;
import com.ixvorix.start.Host;
import com.ixvorix.utill.MyFirebaseMessagingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import backend.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push notifications (FCM delivers to the service; the test plays the host) and order feedback. */
@RunWith(RobolectricTestRunner.class)
public class PushAndFeedbackTest {

    private static final String DEMO = "9876543210";   // seeded: order 5004 delivered, no feedback yet
    private static final String ANITA = "9123456780";  // seeded: order 4001 delivered, no feedback yet

    @Before
    public void seed() {
        // Starts each test from the seeded server state with the first user signed in.
        StubServer.reset();
        Host.signedIn(DEMO);
    }

    @Test
    public void messageOpensMainAtItsSectionWithTheDialog() {
        // Arguments alternate key and value. "id" picks the section, here 6, which the texts show
        // as SUPPORT. The dialog keys fill the message box.
        Notification shown = deliver("id", "6", "title", "Pickup tomorrow", "text", "Keep your clothes ready",
                "notification_message", "Our rider calls before arriving", "dialog_title", "Pickup reminder",
                "isAlertDialogVisible", "true");
        assertEquals("Pickup tomorrow", shadowOf(shown).getContentTitle().toString());
        // The tap's intent is read without firing the notification.
        Intent tap = tap(shown);
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("6", tap.getStringExtra("SESSION_ID"));
        Activity main = Host.open(tap);
        assertTrue(Host.texts(main).contains("Pickup reminder"));
        assertTrue(Host.texts(main).contains("Our rider calls before arriving"));
        assertTrue(Host.texts(main).contains("SUPPORT"));
    }

    @Test
    public void messageWithoutSectionOpensHome() {
        // With no "id" the intent falls back to home, "0".
        Intent tap = tap(deliver("title", "Offer", "text", "20% off this week"));
        assertEquals("0", tap.getStringExtra("SESSION_ID"));
        assertEquals(MainActivity.class, Host.open(tap).getClass());
    }

    @Test
    public void orderMessageOpensTheInvoice() {
        // An order message opens the invoice. With id "9", the intent carries SESSION_ID "10".
        Intent tap = tap(deliver("id", "9", "orderid", "5003", "orderStatus", "Invoice Created", "title", "Invoice ready"));
        assertEquals(Invoice.class.getName(), tap.getComponent().getClassName());
        assertEquals("5003", tap.getStringExtra("orderid"));
        assertEquals("10", tap.getStringExtra("SESSION_ID"));
    }

    @Test
    public void eachFeedbackMessageOpensItsOwnOrderAndASubmitAsksOnceToRateTheApp() {
        // Delivering alone does not use up the order: the first user's later message still opens
        // SO5004.
        deliver("type", "feedback", "title", "How did we do?", "text", "Rate your last order");   // SO5004
        Host.signedIn(ANITA);
        Intent tap = tap(deliver("type", "feedback", "title", "How did we do?", "text", "Rate your last order"));
        assertEquals(Feedback.class.getName(), tap.getComponent().getClassName());
        assertEquals("SO4001", tap.getStringExtra("so"));
        Feedback screen = (Feedback) Host.open(tap);
        assertTrue(Host.texts(screen).contains("Order SO4001"));
        // Submitting before both ratings are set is refused on the screen.
        screen.findViewById(R.id.submit_feedback).performClick();   // no rating yet
        assertEquals("Please rate both pickup and processing", ShadowToast.getTextOfLatestToast());
        // A successful submit starts home at "0" and thanks the user.
        Intent home = submit(screen);
        assertEquals("0", home.getStringExtra("SESSION_ID"));
        assertEquals("Thank you for your feedback", ShadowToast.getTextOfLatestToast());
        // The rate-the-app dialog appears on the home screen opened after the submit. No closes
        // it.
        Host.open(home);
        Dialog rate = rateDialog();
        assertTrue(rate.isShowing());
        rate.findViewById(R.id.no).performClick();
        assertFalse(rate.isShowing());

        Host.signedIn(DEMO);
        Feedback later = (Feedback) Host.open(tap(deliver("type", "feedback", "title", "How did we do?")));
        assertEquals("SO5004", later.getIntent().getStringExtra("so"));
        // After No, a later submit does not ask again.
        Host.open(submit(later));
        assertNull(rateDialog());
        // nothing is pending any more: the next feedback message falls back to the regular one
        assertEquals(MainActivity.class.getName(), tap(deliver("type", "feedback", "title", "Again")).getComponent().getClassName());
    }

    @Test
    public void rateFromTheDialogOpensTheStore() {
        Feedback screen = (Feedback) Host.open(tap(deliver("type", "feedback", "title", "How did we do?")));
        Host.open(submit(screen));
        rateDialog().findViewById(R.id.rate).performClick();
        Intent store = Host.nextIntent();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Rate opens the store page for the app's package and records isRated in the rate_app
        // preferences.
        assertTrue(store.getDataString().contains("id=com.ixvorix.mylaundry"));
        assertTrue(Host.app().getSharedPreferences("rate_app", 0).getBoolean("isRated", false));
    }

    @Test
    public void feedbackRefusedByTheServerStaysOnScreen() {
        // Opened directly with extras, not through a message. The delivery line is built from
        // delivery_date and delivery_time.
        Feedback screen = (Feedback) Host.open(new Intent(Host.app(), Feedback.class).putExtra("so", "SO5003")
                .putExtra("amount", "420").putExtra("pickup_date", "2024-05-01").putExtra("pickup_time", "9 AM to 11 AM")
                .putExtra("delivery_date", "2024-05-03").putExtra("delivery_time", "5 PM to 7 PM"));
        assertTrue(Host.texts(screen).contains("Delivery: 2024-05-03, 5 PM to 7 PM"));
        ((RatingBar) screen.findViewById(R.id.ratingBar_pickup)).setRating(3);
        ((RatingBar) screen.findViewById(R.id.ratingBar_processing)).setRating(3);
        screen.findViewById(R.id.submit_feedback).performClick();
        // The server refuses this order's feedback. Its message is shown and the screen stays.
        assertTrue(Host.await(() -> "Feedback can be given once the order is delivered".equals(ShadowToast.getTextOfLatestToast())));
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
    }

    @Test
    public void newTokenIsPostedToRegister() {
        StubServer.ensureStarted();
        PrintStream out = System.out;
        // The stub's request log goes to System.out, so the output is captured to find the
        // register call.
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));   // the stub logs each request it answers
        try {
            Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("tok-h8-42");
            assertTrue(Host.await(() -> log.toString().contains("register.php {token=tok-h8-42}")));
        } finally {
            System.setOut(out);
        }
    }

    // ---------------------------------------------------------------- helpers

    /** Plays FCM: hands the service a data message and returns the notification it posts. */
    private static Notification deliver(String... data) {
        // The stub must be running before the service sends its requests.
        StubServer.ensureStarted();
        NotificationManager manager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing earlier notifications makes size() == 1 mean this message's notification alone.
        manager.cancelAll();
        ShadowNotificationManager notes = shadowOf(manager);
        RemoteMessage.Builder message = new RemoteMessage.Builder("x");
        // data holds key and value pairs. An odd count fails on data[i + 1].
        for (int i = 0; i < data.length; i += 2) {
            message.addData(data[i], data[i + 1]);
        }
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(message.build());
        // The service may post later, so the test waits for the notification to appear.
        assertTrue(Host.await(() -> notes.size() == 1));
        return notes.getAllNotifications().get(0);
    }

    /** Rates an order and submits; returns the home screen's intent that a successful submit starts. */
    private static Intent submit(Feedback screen) {
        ((RatingBar) screen.findViewById(R.id.ratingBar_pickup)).setRating(4);
        ((RatingBar) screen.findViewById(R.id.ratingBar_processing)).setRating(5);
        ((Spinner) screen.findViewById(R.id.spinner_feedback)).setSelection(2);
        ((TextView) screen.findViewById(R.id.input_comment)).setText("Shirts came back crisp");
        // Ratings of 4 and 5, spinner item 2 and a comment make a complete form. The intent it
        // starts must target MainActivity.
        screen.findViewById(R.id.submit_feedback).performClick();
        Intent home = Host.nextIntent();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        return home;
    }

    /** The rate-the-app dialog if home shows it now (other dialogs, such as the server's notice, aside). */
    private static Dialog rateDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The rate dialog is the one holding an R.id.rate view. Other showing dialogs are
            // skipped, and null means it is not shown.
            if (dialog.isShowing() && dialog.findViewById(R.id.rate) != null) {
                return dialog;
            }
        }
        return null;
    }

    private static Intent tap(Notification notification) {
        // Returns the intent stored in the PendingIntent without sending it.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }
}
