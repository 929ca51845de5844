/*
 * Drives the app under Robolectric from its launcher through the onboarding tour, mobile entry,
 * OTP verification and registration. Host starts and opens the activities, and StubServer answers
 * the network calls and reports the code it issued for each number. Most tests reach their screen
 * through the helpers. toMobile marks the tour done so the launch lands on MobileActivity,
 * toVerify submits a number and opens VerifyOtp, and toMain signs in first so the launch lands on
 * MainActivity. Each step checks the class of the next started intent before opening it, so the
 * order of Host.nextIntent calls follows the app's own navigation.
 */
package com.ixvorix.firstrun;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Telephony;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.ixvorix.mylaundry.GettingStarted;
import com.ixvorix.mylaundry.LoginAcitivity;
import com.ixvorix.mylaundry.MainActivity;
import com.ixvorix.mylaundry.MobileActivity;
import com.ixvorix.mylaundry.R;
import com.ixvorix.mylaundry.ReviewActivity;
import com.ixvorix.mylaundry.SelectAddress;
import com.ixvorix.mylaundry.VerifyOtp;
import com.ixvorix.start.Host;
import com.ixvorix.utill.AppPrefrence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import backend.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Splash, onboarding tour, mobile number, OTP and registration, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    @Test
    public void firstRunTourMarksDoneAndOpensMobile() {
        // On a phone with nothing stored, the launch is expected to start GettingStarted next.
        Host.launch();
        GettingStarted tour = next(GettingStarted.class);
        // The first page marks its indicator with the solid dot. dot reports which drawable
        // resource the indicator's image was created from.
        assertEquals(R.drawable.circle_dot_solid, dot(tour, R.id.imageindicator0));
        ((ViewPager) tour.findViewById(R.id.started_pager)).setCurrentItem(3, false);
        // Gives the pager's page-change handling time to update the indicators before they are
        // read.
        Host.idle(50);
        assertEquals(R.drawable.circle_dot_solid, dot(tour, R.id.imageindicator3));
        // Moving to page 3 must also turn the first indicator back to the hollow dot, so only one
        // indicator is solid.
        assertEquals(R.drawable.circle_dot, dot(tour, R.id.imageindicator0));
        assertTrue(Host.texts(tour).contains("Delivered back and pay online"));

        // Get started must write "done" under get_started_status. The "" default makes a missing
        // value fail the check.
        tour.findViewById(R.id.get_started).performClick();
        assertEquals("done", Host.app().getSharedPreferences("get_started", Context.MODE_PRIVATE)
                .getString("get_started_status", ""));
        next(MobileActivity.class);
    }

    @Test
    public void splashSendsSignedInUserToMain() {
        // Stores this mobile as signed in, so the splash skips both the tour and the mobile
        // screen.
        Host.signedIn("9876543210");
        Host.launch();
        assertEquals(MainActivity.class.getName(), Host.nextIntent().getComponent().getClassName());
    }

    @Test
    public void splashGoesOnWhenStorageIsRefused() {
        // Android 13+ refuses WRITE_EXTERNAL_STORAGE without asking; here the system's answer is given by hand.
        Activity splash = Host.open(Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName()));
        // Waits until the splash has asked for a permission. Request code 2 is the one the result
        // below must carry.
        assertTrue(Host.await(() -> shadowOf(splash).getLastRequestedPermission() != null));
        assertEquals(2, shadowOf(splash).getLastRequestedPermission().requestCode);
        // The denial is delivered by calling the callback directly with the same request code. The
        // splash must still go on.
        splash.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // With no stored tour status, a refusal still leads to the tour.
        assertEquals(GettingStarted.class.getName(), Host.nextIntent().getComponent().getClassName());
    }

    @Test
    public void mobileRefusesEmptyShortAndServerRejectedNumbers() {
        MobileActivity screen = toMobile();
        // Empty and short numbers are refused on the phone. submit reads the toast right after the
        // click.
        assertEquals("Please enter your mobile number", submit(screen, ""));
        assertEquals("Please enter all 10 digits of your mobile number", submit(screen, "98765"));
        submit(screen, "1234567890");   // complete but no Indian mobile: the server's msg shows
        // A complete number goes to the server, whose message arrives later, so the toast is
        // awaited rather than read at once.
        assertTrue(Host.await(() -> "Please enter a valid 10 digit mobile number".equals(ShadowToast.getTextOfLatestToast())));
        // null proves the rejected number started no screen, neither VerifyOtp nor any other.
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
    }

    @Test
    public void mobileStoresNumberAndSendsOtpBeforeVerify() {
        toVerify("9811100001");
        assertEquals("9811100001", AppPrefrence.getMobile(Host.app()));
    }

    @Test
    public void wrongOtpShowsServerMsgAndRightOtpSignsIn() {
        VerifyOtp screen = toVerify("9811100002");
        // Reads the code the stub issued for this number, so the test does not depend on how codes
        // are made.
        String code = StubServer.lastOtp("9811100002");
        // wrong always differs from the real code, so the server must refuse it.
        type(screen, wrong(code));
        assertTrue(Host.awaitText(screen, "Incorrect OTP, please try again"));
        assertEquals(false, AppPrefrence.getLoginStatus(Host.app()));
        // The same screen accepts a second attempt after a refusal.
        type(screen, code);
        assertEquals(MainActivity.class.getName(), Host.nextIntent().getComponent().getClassName());
        assertTrue(AppPrefrence.getLoginStatus(Host.app()));
    }

    @Test
    public void resendAfterCountdownGetsANewCode() {
        VerifyOtp screen = toVerify("9811100003");
        View resend = screen.findViewById(R.id.verify_otp_resend);
        // The resend link stays hidden while the countdown runs.
        assertEquals(View.GONE, resend.getVisibility());
        Host.idle(60_000);
        // After idling through the countdown, the link appears.
        assertEquals(View.VISIBLE, resend.getVisibility());
        resend.performClick();
        assertEquals(View.GONE, resend.getVisibility());
        // Waits for the resend request to finish, so lastOtp returns the new code and not the
        // first one.
        awaitIdle(screen);
        type(screen, StubServer.lastOtp("9811100003"));
        assertEquals(MainActivity.class.getName(), Host.nextIntent().getComponent().getClassName());
    }

    @Test
    public void smsBroadcastVerifiesTheCode() {
        toVerify("9811100004");
        // An SMS_RECEIVED broadcast with a 3gpp PDU from pdu(). The screen must pick the code out
        // of the surrounding words.
        Host.app().sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("format", "3gpp")
                .putExtra("pdus", new Object[]{pdu("Your OTP is " + StubServer.lastOtp("9811100004") + " for FreshWash.")}));
        assertEquals(MainActivity.class.getName(), Host.nextIntent().getComponent().getClassName());
    }

    @Test
    public void smsHoldingOnlyTheCodeVerifiesToo() {
        // Here the message text is the code alone, with no words around it.
        toVerify("9811100008");
        Host.app().sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("format", "3gpp")
                .putExtra("pdus", new Object[]{pdu(StubServer.lastOtp("9811100008"))}));
        assertEquals(MainActivity.class.getName(), Host.nextIntent().getComponent().getClassName());
    }

    @Test
    public void splashLeftBeforeItsAnimationEndsOpensNothing() {
        // Storage is granted, so the splash does not stop to ask for it and starts its animation.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Host.control(Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName()))
                .pause().stop().destroy();   // back pressed at once
        long end = System.currentTimeMillis() + 4000;   // the animation takes about 3 s
        // Waits past the animation's end. Its finish must not open a screen for a splash already
        // destroyed.
        Host.await(() -> System.currentTimeMillis() > end);
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
    }

    @Test
    public void registrationRefusesEmptyNameAndBadEmail() {
        MainActivity main = toMain("9811100005");
        main.onDrawerItemSelected(null, 8);   // "ME" without a stored name asks for it first
        LoginAcitivity screen = next(LoginAcitivity.class);
        // A name made only of spaces counts as empty.
        assertEquals("Please enter your full name", register(screen, " ", "asha@example.com"));
        // An address with no dot after the @ part is refused.
        assertEquals("Please enter a valid email address", register(screen, "Asha", "asha@example"));
        // Leaves time for any delayed start. None may follow a refused form.
        Host.idle(500);
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
    }

    @Test
    public void registrationRoutesByWhereTheUserCameFrom() {
        toMain("9811100006");
        // Each "from" value leads back to MainActivity with its own section number, for example
        // "ME" to SESSION_ID "8".
        String[][] routes = {{"INVITE AND EARN", "3"}, {"MYCASH WALLET", "4"}, {"ME", "8"}};
        for (String[] route : routes) {
            // toLogin opens a fresh registration screen carrying that "from".
            register(toLogin(route[0]), "Asha Rao", "asha@example.com");
            Intent main = Host.nextIntent();
            assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
            assertEquals(route[1], main.getStringExtra("SESSION_ID"));
        }
        // "address" leads to ReviewActivity instead of the main screen.
        register(toLogin("address"), "Asha Rao", "asha@example.com");
        assertEquals(ReviewActivity.class.getName(), Host.nextIntent().getComponent().getClassName());
        register(toLogin("selectaddressscreen"), "Asha Rao", "asha@example.com");
        // This route waits for the contact details from the server, then forwards "from" to
        // SelectAddress and stores the name.
        Intent select = Host.nextIntent();   // opened once the contact details arrived
        assertEquals(SelectAddress.class.getName(), select.getComponent().getClassName());
        assertEquals("selectaddressscreen", select.getStringExtra("from"));
        assertEquals("Asha Rao", AppPrefrence.getName(Host.app()));
    }

    // ---------------------------------------------------------------- helpers

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T next(Class<T> type) {
        // Takes the intent the previous step started, checks its target class, then opens it. The
        // unchecked cast relies on that class check.
        Intent intent = Host.nextIntent();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return (T) Host.open(intent);
    }

    private static int dot(Activity activity, int id) {
        // Returns the resource id the image's drawable was created from, so it can be compared
        // with R.drawable values.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** A phone that went through the tour earlier but never signed in. */
    private static MobileActivity toMobile() {
        // commit writes synchronously, so the launch right after already reads "done".
        Host.app().getSharedPreferences("get_started", Context.MODE_PRIVATE).edit()
                .putString("get_started_status", "done").commit();
        Host.launch();
        return next(MobileActivity.class);
    }

    private static String submit(MobileActivity screen, String number) {
        ((EditText) screen.findViewById(R.id.mobile_number_input)).setText(number);
        screen.findViewById(R.id.mobile_number_send).performClick();
        // Returns the latest toast. If the click showed none, this is an earlier toast, so callers
        // compare it right after the click.
        return ShadowToast.getTextOfLatestToast();
    }

    private static VerifyOtp toVerify(String mobile) {
        submit(toMobile(), mobile);
        return next(VerifyOtp.class);
    }

    /** An SMS as the phone's radio delivers it: a GSM SMS-DELIVER PDU from 9810000000, text in UCS-2. */
    private static byte[] pdu(String text) {
        // Fixed header bytes. After them come one length byte, then the text encoded as UTF-16BE.
        byte[] head = {0x00, 0x04, 0x0A, (byte) 0x81, (byte) 0x89, 0x01, 0x00, 0x00, 0x00, 0x00, 0x08,
                0x62, 0x21, (byte) 0x81, 0x01, 0x03, 0x00, 0x22};
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // copyOf keeps the header and zero-fills room for the length byte and the body.
        byte[] pdu = Arrays.copyOf(head, head.length + 1 + body.length);
        // The length byte counts bytes, not characters, for example a 4-digit code gives 8. The
        // cast keeps only the low 8 bits.
        pdu[head.length] = (byte) body.length;
        System.arraycopy(body, 0, pdu, head.length + 1, body.length);
        return pdu;
    }

    private static String wrong(String code) {
        // Returns "1111" unless the code is "1111", in which case it returns "2222", so the result
        // never equals the code.
        return code.equals("1111") ? "2222" : "1111";
    }

    /** Types a code; the screen verifies it and the test waits for the server's answer. */
    private static void type(VerifyOtp screen, String code) {
        ((EditText) screen.findViewById(R.id.mobile_number_input)).setText(code);
        // No button is pressed. Setting the text is enough for the screen to verify, and the
        // hidden progress bar marks that the answer has arrived.
        awaitIdle(screen);
    }

    private static void awaitIdle(VerifyOtp screen) {
        View progress = screen.findViewById(R.id.vo_pb);
        // vo_pb is visible while a request runs. GONE means the screen has handled the server's
        // answer.
        assertTrue(Host.await(() -> progress.getVisibility() == View.GONE));
    }

    /** The main screen of a user who signed in on this phone but never gave a name. */
    private static MainActivity toMain(String mobile) {
        // The stub has no name for these numbers, so the profile route asks for one.
        Host.signedIn(mobile);
        Host.launch();
        return next(MainActivity.class);
    }

    /** LoginAcitivity as the main screen opens it (MainActivity.get_personal_info). */
    private static LoginAcitivity toLogin(String from) {
        // SINGLE_TOP and the "from" extra match the intent the main screen builds. Each call opens
        // a new screen.
        return (LoginAcitivity) Host.open(new Intent(Host.app(), LoginAcitivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("from", from));
    }

    private static String register(LoginAcitivity screen, String name, String email) {
        ((EditText) screen.findViewById(R.id.name)).setText(name);
        ((EditText) screen.findViewById(R.id.email)).setText(email);
        // Returns the latest toast, as submit does, with the same caveat about earlier toasts.
        screen.findViewById(R.id.login_button).performClick();
        return ShadowToast.getTextOfLatestToast();
    }
}
