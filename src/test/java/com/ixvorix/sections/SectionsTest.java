/*
 * Robolectric tests for the drawer sections. Each test reaches its screen from the app's start
 * through home(), which signs a number in and follows started screens until MainActivity. drawer()
 * then taps a row by adapter position: 2 is the price estimator, 3 invite, 5 features, 6 support,
 * 7 FAQ and 8 profile. The tests also check state that screens share: the "redeem" preferences
 * carry an offer's code into the review screen, PriceEstimator.getCart() keeps one static cart
 * across the category tabs, and ViewFeatures.PlaceholderFragment holds static data maps. The
 * ListView helpers read laid-out children, so they wait for layout before reading rows.
 */
package com.ixvorix.sections;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ixvorix.mylaundry.FAQActivity;
import com.ixvorix.mylaundry.LoginAcitivity;
import com.ixvorix.mylaundry.MainActivity;
import com.ixvorix.mylaundry.MobileActivity;
import com.ixvorix.mylaundry.PriceEstimator;
import com.ixvorix.mylaundry.R;
import com.ixvorix.mylaundry.ReviewActivity;
import com.ixvorix.mylaundry.ScheduleActivity;
import com.ixvorix.mylaundry.SelectAddress;
import com.ixvorix.mylaundry.ViewFeatures;
import com.ixvorix.start.Host;
import com.ixvorix.utill.Constant;
import com.ixvorix.utill.UriOpener;

import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The drawer sections: offers, invite and earn, support, FAQ, features, price estimator and
 * profile, each reached from the app's start with the stub backend up.
 */
@RunWith(RobolectricTestRunner.class)
public class SectionsTest {

    /** The stub's seeded customer (Rahul Sharma, promo code RAHUL100). */
    private static final String RAHUL = "9876543210";

    // ------------------------------------------------------------------ offers

    @Test
    public void offerRedeemSavesCodeThatReviewApplies() {
        // Offers open through the same UriOpener intent the app builds for an "offers" link; the
        // list is read only once its adapter is set.
        MainActivity main = home(RAHUL);
        Activity offers = Host.open(new UriOpener(main).get_intent("offers"));
        ListView list = offers.findViewById(R.id.offer_list);
        assertTrue(Host.await(() -> list.getAdapter() != null));
        // Newest last on the server, so the list shows DIWALI25, MONSOON20, FIRST15.
        offer(list, 1).findViewById(R.id.redeem).performClick();
        // The success dialog comes after a server answer, so its message is polled. The code is
        // then stored under appliedCoupon in the "redeem" preferences.
        assertTrue(Host.await(() -> dialogMessage().contains("MONSOON20 applied Successfully")));
        assertEquals("MONSOON20", offers.getSharedPreferences("redeem", 0).getString("appliedCoupon", ""));

        // "Schedule Now", then the order flow: Wash & Fold, the first saved address, the review.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog's positive button restarts MainActivity, from which the normal Wash & Fold
        // order flow begins.
        MainActivity again = Host.next();
        again.findViewById(R.id.washnfold).performClick();
        again.findViewById(R.id.proceed).performClick();
        SelectAddress select = Host.next();
        ListView addresses = select.findViewById(R.id.addressList);
        assertTrue(Host.await(() -> addresses.getChildCount() > 0));
        // The address row is tapped through the laid-out child, which is why the list must first
        // have children.
        row(addresses, 0).findViewById(R.id.addressDetail).performClick();
        select.findViewById(R.id.nextImage).performClick();
        // The test stops at the intent for ScheduleActivity and opens ReviewActivity directly with
        // the extras that reviewIntent builds.
        assertEquals(ScheduleActivity.class.getName(), Host.nextIntent().getComponent().getClassName());
        ReviewActivity review = (ReviewActivity) Host.open(reviewIntent(offers));
        assertEquals("MONSOON20", ((EditText) review.findViewById(R.id.coupon_code)).getText().toString());
        assertTrue(Host.awaitText(review, "Coupon applied"));
        // The default "x" makes this pass only if the key was rewritten to "", not removed. The
        // review screen consumes the saved coupon once it has applied it.
        assertEquals("", review.getSharedPreferences("redeem", 0).getString("appliedCoupon", "x"));
    }

    @Test
    public void expiredOfferIsRefusedWithoutAsking() {
        MainActivity main = home(RAHUL);
        Activity offers = Host.open(new UriOpener(main).get_intent("offers"));
        ListView list = offers.findViewById(R.id.offer_list);
        assertTrue(Host.await(() -> list.getAdapter() != null));
        // Three offers: index 0 is DIWALI25, which has expired.
        assertEquals(3, list.getAdapter().getCount());
        View diwali = offer(list, 0);
        assertTrue(text(diwali, R.id.expiry_date).startsWith("Expired"));
        diwali.findViewById(R.id.redeem).performClick();
        // An expired code gets its refusal straight away, with no confirmation step, and nothing
        // is saved under appliedCoupon.
        assertEquals("Sorry, Coupon has expired", dialogMessage());
        // Passing MONSOON20's bound row as convertView checks that binding DIWALI25 clears the
        // description rather than leaving the old text behind.
        View reused = list.getAdapter().getView(0, offer(list, 1), list);   // MONSOON20's row reused for DIWALI25
        assertEquals("", text(reused, R.id.detailedDesc));   // which has no description
        assertEquals("", offers.getSharedPreferences("redeem", 0).getString("appliedCoupon", ""));
    }

    // ------------------------------------------------------------------ invite and earn

    @Test
    public void inviteNeedsRegistrationThenSharesTheCode() {
        // This number is not registered, so INVITE AND EARN first opens the login screen and
        // passes the section name in the "from" extra.
        MainActivity main = home("9800000091");
        drawer(main, 3);
        LoginAcitivity login = Host.next();
        assertEquals("INVITE AND EARN", login.getIntent().getStringExtra("from"));
        ((EditText) login.findViewById(R.id.name)).setText("Asha Rao");
        ((EditText) login.findViewById(R.id.email)).setText("asha@example.com");
        login.findViewById(R.id.login_button).performClick();

        // After registration the app returns to MainActivity on the invite section. The promo code
        // is on screen before the share line that includes it, hence the await.
        MainActivity invite = Host.next();
        TextView code = invite.findViewById(R.id.promocode);
        assertFalse(code.getText().toString().isEmpty());
        assertTrue(Host.awaitText(invite, "Share your code " + code.getText()));
        invite.findViewById(R.id.btninvitefriends).performClick();
        Intent chooser = Host.nextIntent();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The share text is read from the chooser's EXTRA_INTENT and must contain the same code
        // shown on screen.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Use my code " + code.getText()));
    }

    // ------------------------------------------------------------------ support

    @Test
    public void supportDialsAndMails() {
        MainActivity main = home(RAHUL);
        drawer(main, 6);
        // The short idle lets the support section finish laying out before its buttons are
        // clicked.
        Host.idle(100);
        main.findViewById(R.id.support_call).performClick();
        Intent dial = Host.nextIntent();
        // Support dials with ACTION_DIAL, so the user confirms the call. This differs from Call
        // Rider in the orders list, which uses ACTION_CALL.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550100000", dial.getDataString());
        main.findViewById(R.id.support_email).performClick();
        Intent mail = ((Intent) Host.nextIntent().getParcelableExtra(Intent.EXTRA_INTENT));
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // getSchemeSpecificPart drops the mailto: scheme, leaving only the address.
        assertEquals("orders@shop.example", mail.getData().getSchemeSpecificPart());
    }

    @Test
    public void supportMailWithoutMailAppSaysSo() {
        MainActivity main = home(RAHUL);
        drawer(main, 6);
        Host.idle(100);
        // With checkActivities on, Robolectric makes startActivity throw when no activity resolves
        // the intent, which stands for a phone with no mail app.
        shadowOf(Host.app()).checkActivities(true);
        main.findViewById(R.id.support_email).performClick();
        assertEquals("There is no email client installed.", ShadowToast.getTextOfLatestToast());
    }

    // ------------------------------------------------------------------ FAQ

    @Test
    public void faqLoadsFromDrawerAndHomeTile() {
        MainActivity main = home(RAHUL);
        // The drawer's FAQ row loads a fixed page into the WebView. The back icon finishes the
        // activity, and the home tile opens the same activity.
        drawer(main, 7);
        FAQActivity faq = Host.next();
        assertEquals("https://cleaning-service.example/faqs_app.html",
                shadowOf((WebView) faq.findViewById(R.id.web_view)).getLastLoadedUrl());
        faq.findViewById(R.id.back_icon).performClick();
        assertTrue(faq.isFinishing());

        main.findViewById(R.id.faq).performClick();
        assertEquals(FAQActivity.class.getName(), Host.nextIntent().getComponent().getClassName());
    }

    // ------------------------------------------------------------------ features

    @Test
    public void featuresBuildFourTabsAndBlendColours() {
        MainActivity main = home(RAHUL);
        drawer(main, 5);
        ViewFeatures features = Host.next();
        ViewPager pager = features.findViewById(R.id.container);
        // The pager adapter is set only once the feature data has arrived.
        assertTrue(Host.await(() -> pager.getAdapter() != null));
        TabLayout tabs = features.findViewById(R.id.tabs);
        assertEquals(4, tabs.getTabCount());
        assertEquals("Dry Clean", tabs.getTabAt(3).getText());
        // The idle lets the pager attach page 0's fragment view before it is read as child 0.
        Host.idle(100);
        RecyclerView items = pager.getChildAt(0).findViewById(R.id.rv_items);
        assertEquals(2, items.getAdapter().getItemCount());
        // With two items the grid is one row, and its height is set to 95 dp converted to pixels
        // for this device.
        assertEquals((int) Constant.convertDpToPixel(95, features), items.getLayoutParams().height);   // one row of two

        // Half way from page 0 to page 1, the toolbar and tabs share one blended colour.
        features.onPageScrolled(0, 0.5f, 0);
        int blended = background(features.findViewById(R.id.toolbar_rl));
        assertEquals(blended, background(tabs));
        assertFalse(blended == Color.parseColor("#1E88E5") || blended == Color.parseColor("#43A047"));
        // A page index beyond the four tabs has no palette: it turns black.
        features.onPageScrolled(7, 0f, 0);
        assertEquals(Color.BLACK, background(tabs));

        // The home screen's service features tile opens the same ViewFeatures activity.
        main.findViewById(R.id.service_features).performClick();
        assertEquals(ViewFeatures.class.getName(), Host.nextIntent().getComponent().getClassName());
    }

    @Test
    public void featuresOpenAgainAfterTheAppWasClosedInTheBackground() throws Exception {
        Host.signedIn(RAHUL);
        // The app is not launched here, so the server is only started, not reset.
        backend.StubServer.ensureStarted();
        Intent intent = new Intent(Host.app(), ViewFeatures.class);
        ActivityController<? extends Activity> first = Host.control(intent);
        ViewPager pager = first.get().findViewById(R.id.container);
        assertTrue(Host.await(() -> pager.getAdapter() != null));
        Host.idle(100);
        Bundle state = new Bundle();
        // Saving the state before the destroy gives the rebuilt activity the Bundle that Android
        // would pass after the process was killed.
        first.saveInstanceState(state).pause().stop().destroy();
        for (String map : new String[]{"feature_data_map", "keypoints_data_map"}) {   // a new process has neither
            // set(null, …) works only on static fields, so clearing them empties the cached maps
            // that a fresh process would not have.
            Field field = ViewFeatures.PlaceholderFragment.class.getDeclaredField(map);
            field.setAccessible(true);
            field.set(null, null);
        }
        // The rebuilt activity has to load its data again and give the pager an adapter, not rely
        // on the cleared maps.
        ViewFeatures again = Robolectric.buildActivity(ViewFeatures.class, intent).setup(state).get();
        ViewPager pages = again.findViewById(R.id.container);
        assertTrue(Host.await(() -> pages.getAdapter() != null));
    }

    // ------------------------------------------------------------------ price estimator

    @Test
    public void priceEstimatorCountsCartAndTax() {
        MainActivity main = home(RAHUL);
        PriceEstimator estimator = estimator(main);
        // Opening the estimator finishes the home screen, which is why the estimator's back button
        // starts MainActivity afresh.
        assertTrue(main.isFinishing());
        TabLayout tabs = estimator.findViewById(R.id.tabs);
        assertEquals(Arrays.asList("Men", "Women", "Household"),
                Arrays.asList(tabs.getTabAt(0).getText(), tabs.getTabAt(1).getText(), tabs.getTabAt(2).getText()));
        ListView men = page(estimator, 0);
        assertEquals("Topwear", text(row(men, 0), R.id.header));
        assertEquals("Shirt", text(row(men, 1), R.id.label));

        // Two taps on row 1 (Shirt) and one on row 2 give three items with a total of 115.
        plus(men, 1);
        plus(men, 1);
        plus(men, 2);
        assertEquals("2", text(row(men, 1), R.id.count));
        assertEquals(View.VISIBLE, estimator.findViewById(R.id.cartView).getVisibility());
        assertEquals("3", text(estimator, R.id.cart_items));
        assertEquals("115", text(estimator, R.id.cartTotal));
        assertEquals("17", text(estimator, R.id.tax)); // 15 % of 115, rounded down
        // One cart across the tabs, kept per category.
        ListView women = page(estimator, 1);
        plus(women, 1);
        assertEquals("165", text(estimator, R.id.cartTotal));
        assertEquals("24", text(estimator, R.id.tax));
        // The cart is keyed first by category and then by item name, with the count as the value.
        assertEquals(Integer.valueOf(2), PriceEstimator.getCart().get("Men").get("Shirt"));
        assertEquals(Integer.valueOf(1), PriceEstimator.getCart().get("Women").get("Kurta"));

        // Help on a header shows its item image; back first closes it, then returns home.
        row(men, 0).findViewById(R.id.help).performClick();
        assertEquals(View.VISIBLE, estimator.findViewById(R.id.info_rl).getVisibility());
        // The first back press only hides the open info panel. The second leaves the estimator for
        // MainActivity with SESSION_ID "0".
        estimator.onBackPressed();
        assertEquals(View.GONE, estimator.findViewById(R.id.info_rl).getVisibility());
        estimator.onBackPressed();
        Intent home = Host.nextIntent();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("0", home.getStringExtra("SESSION_ID"));
    }

    @Test
    public void priceEstimatorMinusStopsAtZeroAndEmptiesCart() {
        PriceEstimator estimator = estimator(home(RAHUL));
        ListView men = page(estimator, 0);
        // A minus on a zero count stays at 0, and the cart count stays 0.
        minus(men, 2);
        assertEquals("0", text(row(men, 2), R.id.count));
        assertEquals("0", text(estimator, R.id.cart_items));
        plus(men, 2);
        minus(men, 2);
        // One plus followed by two minuses ends at 0, not -1. The empty cart hides the cart bar.
        minus(men, 2);
        assertEquals("0", text(row(men, 2), R.id.count));
        assertEquals("0", text(estimator, R.id.cartTotal));
        assertEquals(View.GONE, estimator.findViewById(R.id.cartView).getVisibility());
        // Row 2 is T-Shirt. Its cart entry stays in the map with a count of 0 rather than being
        // removed.
        assertEquals(Integer.valueOf(0), PriceEstimator.getCart().get("Men").get("T-Shirt"));
    }

    @Test
    public void priceEstimatorInUnservedCityShowsServerMessage() {
        MainActivity main = home(RAHUL);
        // The saved location decides which city's price list is asked for. For this city the
        // server answers with a message, which is shown as a toast.
        Constant.setLocation("Mumbai", main);
        drawer(main, 2);
        PriceEstimator estimator = Host.next();
        assertTrue(Host.await(() -> "Sorry, we do not serve Mumbai yet".equals(ShadowToast.getTextOfLatestToast())));
        // No price list arrives, so the pager never gets an adapter.
        assertEquals(null, ((ViewPager) estimator.findViewById(R.id.viewpager)).getAdapter());
    }

    // ------------------------------------------------------------------ profile

    @Test
    public void profileShowsTheRegisteredDetailsAndLogsOut() {
        MainActivity main = home("9800000092");   // unknown to the server: ME asks to register first
        // Drawer position 8 sends an unregistered number to the login screen first; after
        // registration the profile shows what was typed.
        drawer(main, 8);
        LoginAcitivity login = Host.next();
        ((EditText) login.findViewById(R.id.name)).setText("Meera Iyer");
        ((EditText) login.findViewById(R.id.email)).setText("meera@example.com");
        login.findViewById(R.id.login_button).performClick();
        MainActivity me = Host.next();
        assertEquals("Meera Iyer", text(me, R.id.profile_name));
        assertEquals("meera@example.com", text(me, R.id.profile_email));
        assertEquals("9800000092", text(me, R.id.profile_number));
        assertEquals("Default", text(me, R.id.profile_loginVia));

        me.findViewById(R.id.profile_flogout).performClick();
        Intent out = Host.nextIntent();
        assertEquals(MobileActivity.class.getName(), out.getComponent().getClassName());
        // Logout clears the task, so the user cannot go back into the signed-in screens.
        assertTrue((out.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // Launching again lands on MobileActivity, which shows the sign-in was cleared.
        Host.launch();
        assertEquals(MobileActivity.class.getName(), Host.nextIntent().getComponent().getClassName());
    }

    // ------------------------------------------------------------------ helpers

    /** Starts the app on a phone where this number signed in before and returns the home screen. */
    private static MainActivity home(String mobile) {
        Host.signedIn(mobile);
        Activity screen = Host.launch();
        // A launch may pass through other screens before home, so started screens are taken one by
        // one until MainActivity appears.
        while (!(screen instanceof MainActivity)) {
            screen = Host.next();
        }
        return (MainActivity) screen;
    }

    /** Taps the drawer row at this position. */
    private static void drawer(MainActivity main, int position) {
        RecyclerView rows = main.findViewById(R.id.drawerList);
        // Scrolling first lets a row below the visible part of the drawer get a bound holder; the
        // wait then covers the layout pass.
        rows.scrollToPosition(position);
        assertTrue(Host.await(() -> rows.findViewHolderForAdapterPosition(position) != null));
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** Drawer position 2: the price estimator once its price list has arrived. */
    private static PriceEstimator estimator(MainActivity main) {
        drawer(main, 2);
        PriceEstimator estimator = Host.next();
        // The estimator's pager is read only once the price list has given it an adapter.
        ViewPager pager = estimator.findViewById(R.id.viewpager);
        assertTrue(Host.await(() -> pager.getAdapter() != null));
        return estimator;
    }

    /** The price list of one category tab, with its first rows laid out. */
    private static ListView page(PriceEstimator estimator, int tab) {
        // The pager's child at the tab index is used as that tab's page. The wait for three
        // laid-out rows is there because row() reads children, not adapter views.
        ListView list = ((ViewPager) estimator.findViewById(R.id.viewpager)).getChildAt(tab).findViewById(R.id.priceList);
        assertTrue(Host.await(() -> list.getChildCount() >= 3));
        return list;
    }

    private static View row(ListView list, int position) {
        // Adapter position minus the first visible position gives the child index, so this works
        // only for rows currently laid out.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull(row);
        return row;
    }

    /** The offer row as the list's adapter binds it. */
    private static View offer(ListView list, int position) {
        // Binding with a null convertView returns a new row each call, including rows that are not
        // on screen.
        return list.getAdapter().getView(position, null, list);
    }

    private static void plus(ListView list, int position) {
        row(list, position).findViewById(R.id.plus).performClick();
        // The idle runs the updates that the click posts, so counts and totals can be read right
        // after.
        Host.idle(50);
    }

    private static void minus(ListView list, int position) {
        row(list, position).findViewById(R.id.minus).performClick();
        Host.idle(50);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int background(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returning "" when no dialog exists yet lets await poll contains() safely before the
        // dialog appears.
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** The review screen as the time-slot screen opens it for a pickup tomorrow. */
    private static Intent reviewIntent(Activity from) {
        // Tomorrow is the current time plus 86,400,000 ms (one day), formatted as dd-MM-yyyy. The
        // delivery date and time are left as empty strings.
        String tomorrow = new SimpleDateFormat("dd-MM-yyyy").format(new Date(System.currentTimeMillis() + 86400000L));
        return new Intent(from, ReviewActivity.class)
                .putStringArrayListExtra("washType", new ArrayList<>(Arrays.asList("Wash & Fold")))
                .putExtra("pickup_date", tomorrow).putExtra("pickup_time", "9 AM to 11 AM")
                .putExtra("delivery_date", "").putExtra("delivery_time", "");
    }
}
