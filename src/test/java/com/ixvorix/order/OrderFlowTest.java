/*
 * Drives the laundry app's ordering screens end to end under Robolectric, from the home screen
 * through the address list, adding and editing addresses, choosing a locality, time slots, review
 * and confirmation. Each test reaches its screen through the helpers at the bottom, which tap
 * views and take the started Intent or activity from Host, so every test begins from a real
 * launch. Results between activities are handed back by hand with receiveResult. The tests share
 * static state: the stub backend and FakeGeocoder.found, both reset before each test, and
 * popupIntent, which popup sets and pick reads.
 */
package com.ixvorix.order;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ixvorix.HelperEditProfile;
import com.ixvorix.mylaundry.AddAddress;
import com.ixvorix.mylaundry.ChooseLocality;
import com.ixvorix.mylaundry.ConfirmationActivity;
import com.ixvorix.mylaundry.Invoice;
import com.ixvorix.mylaundry.LoginAcitivity;
import com.ixvorix.mylaundry.MainActivity;
import com.ixvorix.mylaundry.R;
import com.ixvorix.mylaundry.ReviewActivity;
import com.ixvorix.mylaundry.ScheduleActivity;
import com.ixvorix.mylaundry.SchedulePopup;
import com.ixvorix.mylaundry.SelectAddress;
import com.ixvorix.start.Host;
import com.ixvorix.utill.Constant;
import com.rey.material.widget.RadioButton;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Addresses, locality, time slots, review and confirmation, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OrderFlowTest.FakeGeocoder.class)
public class OrderFlowTest {

    private static final String MOBILE = "9876543210";   // seeded customer CT1001 with 2 addresses

    /** The phone's geocoding service: answers with FakeGeocoder.found (none by default). */
    @Implements(Geocoder.class)
    public static class FakeGeocoder {
        /**
         * Static, so it outlives a single test; seed puts it back to empty before each test, or a
         * geocoder answer from one test would leak into the next.
         */
        static List<Address> found = Collections.emptyList();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            // Ignores the coordinates and max, and returns the whole list as it stands.
            return found;
        }
    }

    @Before
    public void seed() {
        // Every count below (two seeded rows for MOBILE) assumes untouched seed data, so the
        // backend is reset before each test, undoing deletions and added addresses.
        backend.StubServer.reset();
        FakeGeocoder.found = Collections.emptyList();
    }

    @Test
    public void addressListNeedsASelectionAndDeletesAfterConfirming() {
        SelectAddress select = toAddresses(MOBILE);
        ListView list = select.findViewById(R.id.addressList);
        select.findViewById(R.id.nextImage).performClick();
        // Next with no address chosen is refused with a message rather than starting a screen.
        assertTrue(Host.awaitText(select, "Please select a address"));
        View first = row(list, 0);
        first.findViewById(R.id.addressDetail).performClick();
        // Hands the first row's view back as convertView for position 1, so the check passes only
        // if the adapter clears the radio button on a recycled row instead of keeping the earlier
        // selection.
        View reused = list.getAdapter().getView(1, first, list);   // scrolled: the row shows the other address
        assertFalse(((RadioButton) reused.findViewById(R.id.radio_address)).isChecked());

        row(list, 1).findViewById(R.id.delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();   // "Yes"
        // The row vanishes only after the confirmation, leaving one of the two seeded addresses.
        assertTrue(Host.await(() -> count(list) == 1));

        row(list, 0).findViewById(R.id.addressDetail).performClick();
        select.findViewById(R.id.nextImage).performClick();
        assertEquals(ScheduleActivity.class.getName(), Host.nextIntent().getComponent().getClassName());
        // Choosing the remaining address and going on records its locality in this static field of
        // SelectAddress.
        assertEquals("Hauz Khas,New Delhi", SelectAddress.CHOOSELOCALITY);

        row(list, 0).findViewById(R.id.delete).performClick();   // the last one, which is selected
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // After the selected and only address is deleted, the empty-list view shows.
        assertTrue(Host.await(() -> select.findViewById(R.id.no_address).getVisibility() == View.VISIBLE));
        select.findViewById(R.id.nextImage).performClick();
        // With nothing left to select, Next starts no activity at all.
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
    }

    @Test
    public void withoutAContactIdTheAddressScreenAsksToLogInThenGoesOnToTheSlots() {
        Host.signedIn("9000000001");   // signed in on the phone, unknown to the server
        MainActivity main = home();
        main.findViewById(R.id.washniron).performClick();
        main.findViewById(R.id.dc).performClick();
        main.findViewById(R.id.proceed).performClick();
        // Home starts SelectAddress, which then finds no contact id for this number and sends the
        // user to log in, tagged with where to return.
        Host.next();
        Intent login = Host.nextIntent();
        assertEquals(LoginAcitivity.class.getName(), login.getComponent().getClassName());
        assertEquals("selectaddressscreen", login.getStringExtra("from"));
        assertNull(shadowOf(Host.app()).getNextStartedActivity());   // asked once

        LoginAcitivity register = (LoginAcitivity) Host.open(login);
        ((EditText) register.findViewById(R.id.name)).setText("Ravi Kumar");
        ((EditText) register.findViewById(R.id.email)).setText("ravi@example.com");
        register.findViewById(R.id.login_button).performClick();
        SelectAddress select = Host.next();
        select.findViewById(R.id.add_address).performClick();
        // fillAndSave saves the new address; the test waits for AddAddress to finish, then reopens
        // SelectAddress with its own Intent so the list reloads.
        AddAddress add = fillAndSave((AddAddress) Host.open(Host.nextIntent()));
        assertTrue(Host.await(add::isFinishing));
        SelectAddress again = (SelectAddress) Host.open(select.getIntent());
        ListView list = again.findViewById(R.id.addressList);
        assertTrue(Host.await(() -> count(list) == 1));
        row(list, 0).findViewById(R.id.addressDetail).performClick();
        again.findViewById(R.id.nextImage).performClick();

        ScheduleActivity schedule = Host.next();
        assertTrue(Host.await(() -> text(schedule, R.id.tip_val).length() > 0));   // get_timeslots answered
        schedule.findViewById(R.id.pickup).performClick();
        Intent pickup = Host.nextIntent();
        // Both services tapped on home reach the pickup popup in the order they were tapped.
        assertEquals(Arrays.asList("Wash & Iron", "Dry Clean"), pickup.getStringArrayListExtra("washType"));
        // The turnaround the schedule forwards for this pair of services.
        assertEquals(4, pickup.getIntExtra("turnaround", 0));
    }

    @Test
    public void addAddressRefusesAnEmptyFieldThenSavesWithThePickedLocality() {
        SelectAddress select = toAddresses(MOBILE);
        select.findViewById(R.id.add_address).performClick();
        AddAddress add = Host.next();
        // Saving with every field empty reports the flat number first, so the fields are checked
        // in order and the first gap wins.
        add.findViewById(R.id.saveAddress).performClick();
        assertEquals("Please enter your flat / house number", ShadowToast.getTextOfLatestToast());

        ((EditText) add.findViewById(R.id.input_flat)).setText("House 7, Lane 2");
        ((EditText) add.findViewById(R.id.input_society)).setText("Near Gate 3");
        add.findViewById(R.id.input_autocomplete).performClick();
        Intent pick = Host.nextIntent();
        ChooseLocality choose = (ChooseLocality) Host.open(pick);
        ((TextView) choose.findViewById(R.id.term)).setText("Saket");
        ListView found = choose.findViewById(R.id.location_lv);
        assertTrue(Host.await(() -> count(found) == 1));
        // A search for "Saket" yields one match; tapping it ends ChooseLocality with result code
        // 4.
        found.performItemClick(row(found, 0), 0, 0);
        assertEquals(4, shadowOf(choose).getResultCode());
        // Robolectric does not deliver results between activities, so ChooseLocality's result is
        // passed to AddAddress by hand, with the request Intent it came from.
        shadowOf(add).receiveResult(pick, 4, shadowOf(choose).getResultIntent());
        assertEquals("Saket, New Delhi, Delhi, India", text(add, R.id.input_autocomplete));

        add.findViewById(R.id.saveAddress).performClick();
        // Flat, landmark and locality are filled now, so the missing label is the next thing
        // refused.
        assertEquals("Please choose Home, Office or Other", ShadowToast.getTextOfLatestToast());
        add.findViewById(R.id.home_label).performClick();
        add.findViewById(R.id.saveAddress).performClick();
        assertTrue(Host.await(add::isFinishing));

        ListView again = ((SelectAddress) Host.open(select.getIntent())).findViewById(R.id.addressList);
        // Three rows: the two seeded addresses plus the new one, which lists last.
        assertTrue(Host.await(() -> count(again) == 3));
        // The full address joins flat, landmark and locality, each ending in a newline.
        assertEquals("House 7, Lane 2\nNear Gate 3\nSaket, New Delhi, Delhi, India\n",
                ((TextView) row(again, 2).findViewById(R.id.full_address)).getText().toString());
    }

    @Test
    public void editAddressRefusesAnEmptyLandmarkThenUpdatesTheSameAddress() {
        SelectAddress select = toAddresses(MOBILE);
        // Edit on the first seeded row opens AddAddress filled with that address.
        row(select.findViewById(R.id.addressList), 0).findViewById(R.id.edit).performClick();
        AddAddress edit = Host.next();
        assertEquals("Flat 12B", text(edit, R.id.input_flat));
        EditText landmark = edit.findViewById(R.id.input_society);
        landmark.setText("");
        edit.findViewById(R.id.saveAddress).performClick();
        // Clearing a prefilled field is refused the same way as leaving it empty when adding.
        assertEquals("Please enter a landmark", ShadowToast.getTextOfLatestToast());
        landmark.setText("Behind Deer Park");
        edit.findViewById(R.id.saveAddress).performClick();
        assertTrue(Host.await(edit::isFinishing));

        ListView again = ((SelectAddress) Host.open(select.getIntent())).findViewById(R.id.addressList);
        // Still two rows, with the first one changed, so the edit updated the address in place
        // rather than adding a new one.
        assertTrue(Host.await(() -> count(again) == 2
                && text(row(again, 0), R.id.full_address).startsWith("Flat 12B\nBehind Deer Park\n")));
    }

    @Test
    public void aQuickOrderWithoutAnAddressAddsOneInReviewModeThenPlacesTheOrder() {
        // Clears the static chosen flat left by earlier tests in the same process, so the review
        // screen has no address.
        SelectAddress.FLATNO = null;   // a fresh process: no address chosen yet
        Host.signedIn("9123456780");   // her last order was delivered: home offers to repeat it
        MainActivity main = home();
        View repeat = main.findViewById(R.id.place_order_btn);
        // The repeat-order button is only wired once home has loaded this user's last order, so
        // the test waits for a listener before tapping.
        assertTrue(Host.await(repeat::hasOnClickListeners));
        repeat.performClick();
        ReviewActivity review = Host.next();
        review.findViewById(R.id.confirmOrder).performClick();
        assertEquals("Please Add Address", ShadowToast.getTextOfLatestToast());
        Intent addIntent = Host.nextIntent();
        // Confirming without an address opens AddAddress in "review" mode instead of placing the
        // order.
        assertEquals("review", addIntent.getStringExtra("mode"));

        AddAddress add = fillAndSave((AddAddress) Host.open(addIntent));
        assertTrue(Host.await(add::isFinishing));
        // Only the result code goes back to the review screen; it takes the address from
        // elsewhere, not from a result Intent.
        shadowOf(review).receiveResult(addIntent, shadowOf(add).getResultCode(), null);
        // The review shows flat, landmark, then the picked locality on both of the last two lines.
        assertEquals("B-14\nNear Mall\nSector 18, Noida, Uttar Pradesh, India\nSector 18, Noida, Uttar Pradesh, India", text(review, R.id.address));
        assertEquals("OFFICE", text(review, R.id.address_label));
        // An estimate of clothes must be chosen before confirming, as the review test further down
        // shows.
        review.findViewById(R.id.lt20).performClick();
        review.findViewById(R.id.confirmOrder).performClick();
        assertEquals(ConfirmationActivity.class.getName(), Host.nextIntent().getComponent().getClassName());
    }

    @Test
    public void aRefusedSaveShowsTheServersMessageAndStays() {
        Host.signedIn(MOBILE);
        // HelperEditProfile must be initialised with the app before a write; the contact id
        // written here is one the stub backend does not know.
        HelperEditProfile.init(Host.app());
        HelperEditProfile.write("contactid", "CT9999");
        AddAddress add = fillAndSave((AddAddress) Host.open(new Intent(Host.app(), AddAddress.class).putExtra("mode", "Add")));
        assertTrue(Host.await(() -> "Contact not found".equals(ShadowToast.getTextOfLatestToast())));
        // A refused save leaves AddAddress open so the user can try again.
        assertFalse(add.isFinishing());
    }

    /** Fills in an office address, picks Sector 18, Noida as ChooseLocality returns it, and saves. */
    private static AddAddress fillAndSave(AddAddress add) {
        ((EditText) add.findViewById(R.id.input_flat)).setText("B-14");
        ((EditText) add.findViewById(R.id.input_society)).setText("Near Mall");
        // Starts ChooseLocality; its Intent is taken at the receiveResult call below instead of
        // being opened.
        add.findViewById(R.id.input_autocomplete).performClick();
        String picked = "Sector 18, Noida, Uttar Pradesh, India";
        Constant.setLocation(picked, add);   // what ChooseLocality does with a pick, besides returning it
        // Result code 4 with "locationuser" is what ChooseLocality returns for a pick, as the
        // add-address test checks.
        shadowOf(add).receiveResult(Host.nextIntent(), 4, new Intent().putExtra("locationuser", picked));
        add.findViewById(R.id.office_label).performClick();
        add.findViewById(R.id.saveAddress).performClick();
        // Returns without waiting; callers await the save's outcome themselves.
        return add;
    }

    @Test
    public void chooseLocalityListsCitiesIgnoresShortInputAndLocatesTheUser() {
        SelectAddress select = toAddresses(MOBILE);
        select.findViewById(R.id.add_address).performClick();
        AddAddress add = Host.next();
        add.findViewById(R.id.input_autocomplete).performClick();
        ChooseLocality choose = Host.next();
        ListView cities = choose.findViewById(R.id.operational_city_lv);
        // Three operational cities load; id 0 makes text() read the row itself as the TextView.
        assertTrue(Host.await(() -> count(cities) == 3));
        assertEquals("Gurgaon", text(row(cities, 1), 0));

        ((TextView) choose.findViewById(R.id.term)).setText("Sa");   // under 3 characters: no lookup
        // Gives any delayed search time to run; the list stays empty because "Sa" is under three
        // characters.
        Host.idle(1000);
        assertEquals(0, count(choose.findViewById(R.id.location_lv)));

        LocationManager manager = (LocationManager) choose.getSystemService(Context.LOCATION_SERVICE);
        // With GPS on and a fresh last-known fix, the current-location tap has a position to pass
        // to the geocoder.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(28.5245);
        here.setLongitude(77.2066);
        here.setTime(System.currentTimeMillis());
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        String before = Constant.getLocation(choose);
        choose.findViewById(R.id.currentLocation).performClick();   // the geocoder finds nothing
        // The progress dialog closes even when the geocoder returns no address.
        assertTrue(Host.await(() -> !ShadowDialog.getLatestDialog().isShowing()));
        // With no address found, the stored location is left as it was.
        assertEquals(before, Constant.getLocation(choose));

        Address saket = new Address(Locale.ENGLISH);
        saket.setAddressLine(0, "Saket");
        saket.setAddressLine(1, "New Delhi 110017");
        saket.setLocality("New Delhi");
        FakeGeocoder.found = Collections.singletonList(saket);
        choose.findViewById(R.id.currentLocation).performClick();
        // With one address found, its locality, not its address lines, becomes the stored
        // location.
        assertTrue(Host.await(() -> "New Delhi".equals(Constant.getLocation(choose))));
    }

    @Test
    public void timeSlotsNeedPickupFirstDisableInactiveSlotsAndLeadToReview() throws Exception {
        ScheduleActivity schedule = toSchedule();
        // The time-slot screen shows this notice once it has loaded.
        assertTrue(Host.awaitText(schedule, "Pickups need at least one hour's notice"));
        schedule.findViewById(R.id.delivery).performClick();
        // Delivery cannot be chosen before a pickup.
        assertTrue(Host.awaitText(schedule, "Please Select a Pickup Date"));

        SchedulePopup pickup = popup(schedule, R.id.pickup);
        // One tab per date, seven dates.
        assertEquals(7, ((TabLayout) pickup.findViewById(R.id.tabs)).getTabCount());
        // The popup's Intent carries the server's slot data; inactive_slots is keyed by dd-MM-yyyy
        // dates, here today's.
        String off = new JSONObject(popupIntent.getStringExtra("timeslot_data"))
                .getJSONObject("inactive_slots").getJSONArray(day(0)).toString();
        for (RadioButton slot : slots(pickup, 0)) {
            // Each slot of today's tab is disabled exactly when its label appears in that list;
            // the slot text is the failure message.
            assertEquals(slot.getText().toString(), off.contains("\"" + slot.getText() + "\""), !slot.isEnabled());
        }
        // Tab 1 is tomorrow, so the pickup date sent on below is day(1).
        String slot = pick(schedule, pickup, 1);
        assertTrue(text(schedule, R.id.pickup_slot).endsWith(", " + slot));
        schedule.findViewById(R.id.nextImage).performClick();
        // Next with a pickup but no delivery is refused.
        assertTrue(Host.awaitText(schedule, "Please Select a Delivery Date"));

        pick(schedule, popup(schedule, R.id.delivery), 0);
        schedule.findViewById(R.id.nextImage).performClick();
        Intent review = Host.nextIntent();
        assertEquals(ReviewActivity.class.getName(), review.getComponent().getClassName());
        // The pickup date and slot chosen in the popup reach the review Intent unchanged.
        assertEquals(day(1), review.getStringExtra("pickup_date"));
        assertEquals(slot, review.getStringExtra("pickup_time"));
    }

    @Test
    public void rescheduleModeKeepsAFixedPickupAndPostsTheNewSlots() {
        Host.signedIn(MOBILE);
        Bundle data = new Bundle();
        data.putStringArrayList("washType", new ArrayList<>(Collections.singletonList("Wash & Fold")));
        data.putInt("turnaround", 2);
        // Order status and salesorderid open the schedule in reschedule mode for an existing
        // order.
        ScheduleActivity schedule = (ScheduleActivity) Host.open(new Intent(Host.app(), ScheduleActivity.class)
                .putExtra("data_bundle", data).putExtra("status", "Pickup Rider Assigned").putExtra("salesorderid", "5002")
                .putExtra("pickup_date", day(0)).putExtra("pickup_time", "7 PM to 9 PM")
                .putExtra("delivery_date", day(2)).putExtra("delivery_time", "7 PM to 9 PM"));
        assertEquals("Reschedule", text(schedule, R.id.bottom_tv));
        assertTrue(Host.await(() -> text(schedule, R.id.tip_val).length() > 0));
        schedule.findViewById(R.id.pickup).performClick();
        // In reschedule mode the pickup cannot be changed; only delivery opens a popup.
        assertTrue(Host.awaitText(schedule, "You can not change pickup time now"));
        schedule.findViewById(R.id.delivery).performClick();
        Intent delivery = Host.nextIntent();
        // Copies the real delivery Intent and overrides only its dates, so the popup is tested
        // against a month boundary whatever today is.
        SchedulePopup acrossMonthEnd = (SchedulePopup) Host.open(new Intent(delivery)   // tabs 28 Jan to 3 Feb
                .putExtra("pickup_date", "26-01-2027").putExtra("delivery_date", "29-01-2027"));
        assertTrue(slots(acrossMonthEnd, 0).stream().noneMatch(View::isEnabled));   // before the delivery day
        assertTrue(slots(acrossMonthEnd, 6).stream().anyMatch(View::isEnabled));    // 3 Feb comes after 29 Jan
        SchedulePopup noDeliveryYet = (SchedulePopup) Host.open(new Intent(delivery).putExtra("delivery_date", ""));   // a quick order
        assertTrue(slots(noDeliveryYet, 0).stream().anyMatch(View::isEnabled));

        // In reschedule mode Next goes to the invoice of the same order rather than to review.
        schedule.findViewById(R.id.nextImage).performClick();
        Intent invoice = Host.nextIntent();
        assertEquals(Invoice.class.getName(), invoice.getComponent().getClassName());
        assertEquals("5002", invoice.getStringExtra("orderid"));
    }

    @Test
    public void reviewRefusesAnUnknownCouponAndAMissingEstimateThenPlacesTheOrder() {
        ReviewActivity review = toReview();
        // The address line ends with the locality recorded when the first seeded address was
        // chosen.
        assertEquals("Flat 12B\nNear City Park\nNew Delhi\nHauz Khas,New Delhi", text(review, R.id.address));
        // The balance appears only after the review screen's data loads, hence the wait.
        assertTrue(Host.awaitText(review, "MyCash Balance: \u20b9250"));

        ((EditText) review.findViewById(R.id.coupon_code)).setText("BOGUS");
        review.findViewById(R.id.apply).performClick();
        TextView coupon = review.findViewById(R.id.coupon_description);
        assertTrue(Host.await(() -> coupon.getText().toString().equals("Invalid coupon code")));
        // A rejected coupon is shown in red.
        assertEquals(Color.RED, coupon.getCurrentTextColor());

        review.findViewById(R.id.confirmOrder).performClick();
        // Confirming with no estimate of clothes is refused.
        assertTrue(Host.awaitText(review, "Please give us your estimated number of clothes"));
        review.findViewById(R.id.blanket).performClick();
        // With an estimate chosen the order goes through; the blanket tap is part of the same
        // order.
        review.findViewById(R.id.btw20).performClick();
        review.findViewById(R.id.confirmOrder).performClick();
        ConfirmationActivity done = Host.next();
        String so = done.getIntent().getStringExtra("so");
        // The confirmation screen shows the sales order number it was started with.
        assertTrue(Host.awaitText(done, so));
        done.findViewById(R.id.proceed).performClick();
        Intent home = Host.nextIntent();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // Proceed returns home with SESSION_ID "0"; reopening home with "1" shows the orders,
        // which must now list the new one.
        assertEquals("0", home.getStringExtra("SESSION_ID"));

        MainActivity orders = (MainActivity) Host.open(new Intent(Host.app(), MainActivity.class).putExtra("SESSION_ID", "1"));
        assertTrue(Host.awaitText(orders, so));
    }

    @Test
    public void aSlowOrderReplyIsNotPostedTwice() throws Exception {
        ReviewActivity review = toReview();
        review.findViewById(R.id.btw20).performClick();
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));   // the stub logs each request it answers
        try {
            // The stub's answers object stays locked for the tap and the 12 s sleep, so, if the
            // stub answers under that lock, no reply is ready before the app's request gives up.
            synchronized (backend.StubServer.answers()) {
                review.findViewById(R.id.confirmOrder).performClick();
                Thread.sleep(12000);   // the server answers after the request's 10 s
            }
            // Only waits for the connection-error toast; the assertion that matters is the count
            // below.
            Host.await(() -> "Please check your internet connection".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Restores the real System.out even if the wait throws, so later tests log normally.
            System.setOut(out);
        }
        // Counts the create-order marker in the log: splitting around it gives one more piece than
        // it has occurrences, e.g. "a X b" gives 2 pieces for 1 request, so exactly one request
        // reached the stub.
        assertEquals(1, log.toString().split("webservice_create_salesorderNEW\\.php \\{").length - 1);
    }

    // ------------------------------------------------------------------ helpers

    /** The home screen of a phone where this user signed in before. */
    private static MainActivity home() {
        Host.launch();
        MainActivity main = Host.next();
        // The image pager gets its adapter once home has loaded, which marks the screen as ready
        // to tap.
        assertTrue(Host.await(() -> ((ViewPager) main.findViewById(R.id.imagePager)).getAdapter() != null));
        return main;
    }

    /** Home screen, Wash & Fold, Proceed: the address list with the seeded addresses loaded. */
    private static SelectAddress toAddresses(String mobile) {
        Host.signedIn(mobile);
        MainActivity main = home();
        // Waits until home has stored a contact id, since the address list needs one and otherwise
        // sends the user to log in.
        assertTrue(Host.await(() -> HelperEditProfile.read("contactid", "").length() > 1));
        main.findViewById(R.id.washnfold).performClick();
        main.findViewById(R.id.proceed).performClick();
        SelectAddress select = Host.next();
        ListView list = select.findViewById(R.id.addressList);
        // Returns only once both seeded addresses are listed, so callers can use rows 0 and 1 at
        // once.
        assertTrue(Host.await(() -> count(list) == 2));
        return select;
    }

    /** Addresses, first address, Next: the time-slot screen. */
    private static ScheduleActivity toSchedule() {
        SelectAddress select = toAddresses(MOBILE);
        row(select.findViewById(R.id.addressList), 0).findViewById(R.id.addressDetail).performClick();
        select.findViewById(R.id.nextImage).performClick();
        return Host.next();
    }

    /** Time slots, the second pickup slot and the first delivery slot, Next: the review screen. */
    private static ReviewActivity toReview() {
        ScheduleActivity schedule = toSchedule();
        // The slot popups need the time-slot data, so the helper waits for the screen to show it
        // first.
        assertTrue(Host.await(() -> text(schedule, R.id.tip_val).length() > 0));
        pick(schedule, popup(schedule, R.id.pickup), 1);
        pick(schedule, popup(schedule, R.id.delivery), 0);
        schedule.findViewById(R.id.nextImage).performClick();
        return Host.next();
    }

    /**
     * Set by popup and read by pick and the slot test; pick must follow the popup call for the
     * same screen, or it answers the wrong request.
     */
    private static Intent popupIntent;

    /** Taps pickup or delivery and opens the slot popup it starts. */
    private static SchedulePopup popup(ScheduleActivity schedule, int button) {
        schedule.findViewById(button).performClick();
        popupIntent = Host.nextIntent();
        return (SchedulePopup) Host.open(popupIntent);
    }

    /** The slot buttons of one date tab. */
    private static List<RadioButton> slots(SchedulePopup popup, int tab) {
        ViewPager pager = popup.findViewById(R.id.viewpager);
        // Switching to the tab makes the pager build that tab's fragment; idle lets that finish
        // before its view is read.
        pager.setCurrentItem(tab);
        Host.idle(100);
        List<RadioButton> found = new ArrayList<>();
        collect(((FragmentPagerAdapter) pager.getAdapter()).getItem(tab).getView(), found);
        return found;
    }

    /**
     * Walks the view tree depth first in child order, so slots come back in layout order; a null
     * view adds nothing.
     */
    private static void collect(View view, List<RadioButton> into) {
        if (view instanceof RadioButton) {
            into.add((RadioButton) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }

    /** Picks the first open slot of a tab and hands the popup's result back to the schedule. */
    private static String pick(ScheduleActivity schedule, SchedulePopup popup, int tab) {
        // Throws NoSuchElementException if the tab has no enabled slot.
        RadioButton open = slots(popup, tab).stream().filter(View::isEnabled).findFirst().get();
        // Checking a slot is what closes the popup with its result; the next line asserts it.
        open.setChecked(true);
        assertTrue(popup.isFinishing());
        // The popup's result goes back to the schedule with the Intent it was started with.
        shadowOf(schedule).receiveResult(popupIntent, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
        return open.getText().toString();
    }

    /** dd-MM-yyyy of today plus days, in the service's time zone (as SchedulePopup writes it). */
    private static String day(int days) {
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
        // Asia/Calcutta has no daylight saving, so adding whole 24-hour days always lands on the
        // right calendar date; day(1) at 23:30 there gives the next date.
        format.setTimeZone(TimeZone.getTimeZone("Asia/Calcutta"));
        return format.format(new Date(System.currentTimeMillis() + days * 86400000L));
    }

    private static int count(ListView list) {
        // Lists with no adapter yet, before their data arrives, count as empty.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    private static View row(ListView list, int position) {
        // Builds a fresh row each call with no view to reuse, so two calls never share a view.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        // An id of 0 reads the given view itself rather than a child.
        return ((TextView) (id == 0 ? view : view.findViewById(id))).getText().toString();
    }
}
