/*
 * Exercises MainActivity's drawer, home sections, notification message box, the server's info
 * dialog and in-app links. The data comes from StubServer's seeded users, and the stub is reset
 * before each test. Three fixed numbers select different server data. start signs one of them in
 * and launches the app, so the splash forwards to MainActivity, while openMain builds the intent a
 * notification would. Navigation is checked by reading the next started intent with expectStarted
 * and, where the target must be inspected, opening it with Host.open. Server answers are awaited
 * with Host.await, and settle waits a second where the point is that nothing changes.
 */
package com.ixvorix.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ixvorix.mylaundry.Invoice;
import com.ixvorix.mylaundry.LoginAcitivity;
import com.ixvorix.mylaundry.MainActivity;
import com.ixvorix.mylaundry.PriceEstimator;
import com.ixvorix.mylaundry.R;
import com.ixvorix.mylaundry.ReviewActivity;
import com.ixvorix.mylaundry.SelectAddress;
import com.ixvorix.mylaundry.ViewFeatures;
import com.ixvorix.mylaundry.WebviewOpener;
import com.ixvorix.start.Host;
import com.ixvorix.utill.AppPrefrence;
import com.ixvorix.utill.InternalBrowser;
import com.ixvorix.utill.Pickhelper;
import com.ixvorix.utill.UriOpener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen with its drawer, home, the info dialog and links. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /** Has an unpaid invoice (order 5003) and a server message waiting. */
    private static final String RAHUL = "9876543210";
    /** Only a delivered order, no server message. */
    private static final String ANITA = "9123456780";
    /** Signed in on this phone, but the server has no contact for it. */
    private static final String STRANGER = "9000000009";

    @Before
    public void setUp() {
        // Resets the stub so that anything one test changes on the server does not reach the next
        // test.
        backend.StubServer.reset();
    }

    /** Taps the app's icon on a phone where this mobile signed in before; returns the main screen. */
    private static MainActivity start(String mobile) {
        Host.signedIn(mobile);
        Host.launch();
        // Returns the screen the splash forwards to, opened through Host.
        return Host.next();
    }

    /** Opens the main screen the way a notification or link does, with these string extras. */
    private static MainActivity openMain(String mobile, String... extras) {
        Host.signedIn(mobile);
        // SESSION_ID "0" is the home section. The extras below may add to it.
        Intent intent = new Intent(Host.app(), MainActivity.class).putExtra("SESSION_ID", "0");
        // extras are name and value pairs, for example ("message", "ignored"). An odd count fails
        // on extras[i + 1].
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return (MainActivity) Host.open(intent);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the drawer (Robolectric draws no frames, so without the slide) and taps the row. */
    private static void tapDrawerRow(MainActivity main, int position) {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        RecyclerView list = main.findViewById(R.id.drawerList);
        // Scrolling lays out the row, so that findViewHolderForAdapterPosition finds a holder
        // instead of returning null.
        list.scrollToPosition(position);
        Host.idle(100);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        Host.idle(100);
    }

    private static Intent expectStarted(Class<? extends Activity> type) {
        Intent next = Host.nextIntent();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Lets ~1 s pass for answers that should change nothing. */
    private static void settle() {
        long end = System.currentTimeMillis() + 1000;
        // The condition only turns true once a second has passed, so Host.await lets any pending
        // replies run meanwhile.
        Host.await(() -> System.currentTimeMillis() > end);
    }

    private static boolean showing(Dialog dialog) {
        // A null dialog means none was shown, so it counts as not showing.
        return dialog != null && dialog.isShowing();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aReboundDrawerRowDropsTheDividerAndNewLabel() {
        MainActivity main = start(ANITA);
        RecyclerView list = main.findViewById(R.id.drawerList);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        // Creates one holder of view type 0 and binds it twice, as RecyclerView does when it
        // reuses a row.
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(row, 5);   // the divider and the "new" label
        adapter.bindViewHolder(row, 0);   // the same row reused for the first entry
        // Binding position 0 must hide the divider and "new" label that position 5 turned on.
        // Otherwise they would stay on the reused row.
        assertEquals(View.GONE, row.itemView.findViewById(R.id.nav_drawer_menu_divider).getVisibility());
        assertEquals(View.GONE, row.itemView.findViewById(R.id.new_nav).getVisibility());
    }

    @Test
    public void leavingHomeBeforeItsRepliesArriveIsSafe() {
        Host.signedIn(RAHUL);
        // While this block holds the stub's answers object, the activity is created and destroyed.
        synchronized (backend.StubServer.answers()) {   // the home screen's replies arrive after it is gone
            Host.control(new Intent(Host.app(), MainActivity.class).putExtra("SESSION_ID", "0")).pause().stop().destroy();
        }
        // Lets the held replies reach the destroyed screen. The test passes if nothing throws.
        settle();
    }

    @Test
    public void drawerShowsTheUserAndRoutesItsNineRows() {
        MainActivity main = start(ANITA);
        // The name arrives from the server later. The field below shows the email, not the number
        // its id suggests.
        assertTrue(Host.await(() -> text(main, R.id.navmenu_profilename).equals("Anita Desai")));
        assertEquals("anita.desai@example.com", text(main, R.id.nav_drawer_number));
        RecyclerView list = main.findViewById(R.id.drawerList);
        assertEquals(9, list.getAdapter().getItemCount());

        // Back on the home section asks for confirmation before leaving.
        main.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(showing(exit));
        assertEquals("Really Exit?", shadowOf(exit).getTitle());
        exit.dismiss();

        // Row 6 shows the support fragment and its title.
        tapDrawerRow(main, 6);
        assertEquals("SUPPORT", text(main, R.id.toolbar_title));
        assertTrue(main.getFragmentManager().findFragmentByTag("SUPPORT").isAdded());
        // Back from a section other than home restarts MainActivity at SESSION_ID "0" instead of
        // asking to exit.
        main.onBackPressed();
        assertEquals("0", expectStarted(MainActivity.class).getStringExtra("SESSION_ID"));

        // Row 2 opens the price estimator and finishes the main screen.
        tapDrawerRow(main, 2);
        expectStarted(PriceEstimator.class);
        assertTrue(main.isFinishing());
    }

    @Test
    public void drawerWithoutKnownNameSendsProfileToLogin() {
        // The server has no contact for this number, so no name is saved and the profile needs a login.
        MainActivity main = start(STRANGER);
        // Row 8 is the profile. With no stored name it opens registration marked "ME".
        tapDrawerRow(main, 8);
        assertEquals("ME", expectStarted(LoginAcitivity.class).getStringExtra("from"));
        // No profile_name view exists, so the profile section was not shown.
        assertNull(main.findViewById(R.id.profile_name));
    }

    @Test
    public void notificationShowsTheMessageBoxOnlyWhenAsked() {
        MainActivity main = openMain(ANITA, "isAlertDialogVisible", "true",
                "dialog_title", "Order picked up", "message", "Your clothes are on their way.");
        View box = main.findViewById(R.id.dialog);
        // The box and its texts come straight from the extras.
        assertEquals(View.VISIBLE, box.getVisibility());
        assertEquals("Order picked up", text(main, R.id.dialog_title));
        assertEquals("Your clothes are on their way.", text(main, R.id.message));
        // OK hides both the box and the shade behind it.
        main.findViewById(R.id.ok).performClick();
        assertEquals(View.GONE, box.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.shade).getVisibility());

        // "false" keeps the box hidden even when a message is present.
        MainActivity plain = openMain(ANITA, "isAlertDialogVisible", "false", "message", "ignored");
        assertEquals(View.GONE, plain.findViewById(R.id.dialog).getVisibility());
    }

    @Test
    public void homeShowsServerPartsAndProceedsWithSelectedServices() {
        MainActivity main = start(RAHUL);
        // Home stores the slider image names it gets from the server. Waiting for one shows the
        // answer has arrived.
        assertTrue(Host.await(() -> AppPrefrence.getHomeImages(main).contains("slider_1.jpg")));
        assertEquals(3, ((ViewPager) main.findViewById(R.id.imagePager)).getAdapter().getCount());
        assertTrue(Host.await(() -> text(main, R.id.card_title).equals("Monsoon sale: 20% off")));
        assertTrue(Host.await(() -> text(main, R.id.box_title).equals("Payment due")));
        // This user's unpaid invoice fills the payment box and shows Pay now.
        assertEquals("Rs 272", text(main, R.id.amount));
        assertEquals(View.VISIBLE, main.findViewById(R.id.pay_now).getVisibility());
        // Testimonials fill the pager and one indicator each, and are also written to the local
        // cust_testimonial table.
        assertTrue(Host.await(() -> ((ViewPager) main.findViewById(R.id.viewPager_testimonials)).getAdapter().getCount() == 3));
        assertEquals(3, ((android.widget.LinearLayout) main.findViewById(R.id.indicator_container)).getChildCount());
        try (Cursor c = new Pickhelper(main).getReadableDatabase().rawQuery("SELECT name FROM cust_testimonial", null)) {
            assertEquals(3, c.getCount());
        }

        // Proceeding with no service selected is refused.
        main.findViewById(R.id.proceed).performClick();
        assertEquals("Please select service type", ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.washnfold).performClick();
        main.findViewById(R.id.dc).performClick();
        main.findViewById(R.id.proceed).performClick();
        // washType lists the chosen services in the order they were tapped.
        Intent order = expectStarted(SelectAddress.class);
        assertEquals(Arrays.asList("Wash & Fold", "Dry Clean"), order.getStringArrayListExtra("washType"));
        assertEquals(4, order.getIntExtra("turnaround", -1));

        // The payment box opens the invoice of the unpaid order.
        main.findViewById(R.id.order_container).performClick();
        assertEquals("5003", expectStarted(Invoice.class).getStringExtra("orderid"));
        main.findViewById(R.id.service_features).performClick();
        expectStarted(ViewFeatures.class);
    }

    @Test
    public void deselectingTheOnlyServiceBlocksProceedAgain() {
        MainActivity main = start(ANITA);
        // Non-empty home images show that home has loaded before the taps.
        assertTrue(Host.await(() -> !AppPrefrence.getHomeImages(main).isEmpty()));
        main.findViewById(R.id.washniron).performClick();
        // A second tap deselects the service, leaving nothing selected.
        main.findViewById(R.id.washniron).performClick();
        main.findViewById(R.id.proceed).performClick();
        assertEquals("Please select service type", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
    }

    @Test
    public void deliveredOrderOffersQuickOrderToReview() {
        MainActivity main = start(ANITA);
        // With only a delivered order there is no payment box, and the quick order box offers a
        // repeat.
        assertTrue(Host.await(() -> text(main, R.id.quick_order_title).equals("Repeat your last order")));
        assertEquals(View.GONE, main.findViewById(R.id.order_container).getVisibility());
        main.findViewById(R.id.place_order_btn).performClick();
        // The review carries the last order's pickup slot and an empty service list.
        Intent review = expectStarted(ReviewActivity.class);
        assertEquals("9 AM to 11 AM", review.getStringExtra("pickup_time"));
        assertTrue(review.getStringArrayListExtra("washType").isEmpty());
    }

    @Test
    public void infoDialogShowsTheServersMessageOnlyWhenThereIsOne() {
        MainActivity main = start(RAHUL);
        // This user has a server message, which home shows as an AlertDialog.
        assertTrue(Host.await(() -> showing(ShadowAlertDialog.getLatestAlertDialog())));
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Holiday hours", shadowOf(info).getTitle());
        assertTrue(shadowOf(info).getMessage().toString().contains("national holidays"));

        // Clears the recorded dialog, so the first user's dialog cannot satisfy the second check.
        ShadowAlertDialog.reset();
        MainActivity other = start(ANITA);
        // Waits until home has both answers, then settles, so a late dialog would still be caught.
        assertTrue(Host.await(() -> text(other, R.id.quick_order_title).length() > 0
                && text(other, R.id.card_title).length() > 0));
        settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void withoutACardFromTheServerHomeOffersReferAndEarn() {
        MainActivity main = start(STRANGER);
        // With no card from the server, home shows its own Refer and Earn card.
        assertTrue(Host.await(() -> text(main, R.id.card_title).equals("Refer and Earn")));
        main.findViewById(R.id.card_image).performClick();
        // It leads to the same section, "3", as the invite route.
        assertEquals("3", expectStarted(MainActivity.class).getStringExtra("SESSION_ID"));
    }

    @Test
    public void cardLinkOpensTheServersPageInWebviewOpener() {
        MainActivity main = start(RAHUL);
        assertTrue(Host.await(() -> text(main, R.id.card_title).equals("Monsoon sale: 20% off")));
        main.findViewById(R.id.card_image).performClick();
        // The opener receives only the page name and builds the address it loads from it.
        Intent page = expectStarted(WebviewOpener.class);
        assertEquals("monsoon-offer", page.getStringExtra("uri_data"));
        WebviewOpener opener = (WebviewOpener) Host.open(page);
        WebView web = opener.findViewById(R.id.webview);
        assertTrue(Host.await(() -> "http://crm.service.example/pages/monsoon-offer.html".equals(shadowOf(web).getLastLoadedUrl())));
        // Pages open inside the app through InternalBrowser.
        assertTrue(shadowOf(web).getWebViewClient() instanceof InternalBrowser);

        // An unknown page name closes the opener with a toast.
        WebviewOpener missing = (WebviewOpener) Host.open(new Intent(Host.app(), WebviewOpener.class).putExtra("uri_data", "no-such-page"));
        assertTrue(Host.await(missing::isFinishing));
        assertEquals("Page not found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appLinksOpenMainSections() {
        MainActivity main = start(ANITA);
        // Both the name and the card must have arrived before the taps below.
        assertTrue(Host.await(() -> AppPrefrence.getName(main).equals("Anita Desai")
                && text(main, R.id.card_title).equals("This week's offers")));
        main.findViewById(R.id.card_image).performClick();   // the server's card links "app:offers"
        MainActivity offers = (MainActivity) Host.open(expectStarted(MainActivity.class));
        // "app:offers" opens MainActivity on the Services fragment.
        assertTrue(offers.getFragmentManager().findFragmentByTag("Services").isAdded());
        // Calls UriOpener directly with other link types. The second argument is the card's id.
        UriOpener opener = new UriOpener(main);
        opener.open_link("app:refer", "card-1");
        assertEquals("3", expectStarted(MainActivity.class).getStringExtra("SESSION_ID"));
        opener.open_link("app:myCash", "card-1");
        MainActivity wallet = (MainActivity) Host.open(expectStarted(MainActivity.class));
        assertTrue(wallet.getFragmentManager().findFragmentByTag("MYCASH WALLET").isAdded());

        // A type this version does not know opens home instead of failing on the missing SESSION_ID.
        opener.open_link("app:quiz", "card-1");
        // The fallback is the home section, tagged SCHEDULE A PICKUP.
        MainActivity home = (MainActivity) Host.open(expectStarted(MainActivity.class));
        assertTrue(home.getFragmentManager().findFragmentByTag("SCHEDULE A PICKUP").isAdded());
    }
}
