/*
 * Robolectric tests that drive the orders screens through Host. They sign a number in, start the
 * app, and reach My Orders from the drawer or an invoice from a notification-style intent. They
 * then click rows, dialogs and buttons and check the intents, toasts and texts that result. Each
 * test starts after backend.StubServer.reset() and a sign-in, and ends with another reset and
 * PaytmPGService.paid cleared, so a test that pays does not leak into later ones. Some tests bind
 * a single ListAdapter row on a bare Activity to reach order fields the server's data does not
 * produce.
 */
package com.ixvorix.orders;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvorix.mylaundry.Invoice;
import com.ixvorix.mylaundry.MainActivity;
import com.ixvorix.mylaundry.OnlinePaymentActivity;
import com.ixvorix.mylaundry.PaymentStatus;
import com.ixvorix.mylaundry.R;
import com.ixvorix.mylaundry.ScheduleActivity;
import com.ixvorix.navAdapter.ListAdapter;
import com.ixvorix.navmodel.OrderListModel;
import com.ixvorix.start.Host;
import com.paytm.pgsdk.PaytmPGService;

import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My orders, the invoice and paying for an order, from the app's start with the stub up. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {
    /**
     * Number that signIn uses; tests that need a different customer call Host.signedIn again
     * inside the test body, which replaces this one.
     */
    private static final String MOBILE = "9876543210";

    /**
     * The reset comes before the sign-in, so each test sees the server's reset data no matter what
     * an earlier test cancelled or paid.
     */
    @Before
    public void signIn() {
        backend.StubServer.reset();
        Host.signedIn(MOBILE);
    }

    /**
     * PaytmPGService.paid is a static flag that tests set to choose a paid answer. Clearing it
     * here keeps the unpaid answer as the default for the next test.
     */
    @After
    public void restore() {
        PaytmPGService.paid = false;
        backend.StubServer.reset();
    }

    /** Launches the app and picks MY ORDERS in the drawer; waits for the list. */
    private static MainActivity myOrders() {
        Host.launch();
        MainActivity main = Host.next();
        // Drawer position 1 is the MY ORDERS row. RecyclerView binds holders only after layout, so
        // the wait avoids clicking a null holder.
        RecyclerView drawer = main.findViewById(R.id.drawerList);
        assertTrue(Host.await(() -> drawer.findViewHolderForAdapterPosition(1) != null));
        drawer.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The list view can exist before the orders arrive, so this waits for both the view and
        // its adapter before any row is read.
        assertTrue(Host.await(() -> main.findViewById(R.id.mybooking_list) != null
                && ((ListView) main.findViewById(R.id.mybooking_list)).getAdapter() != null));
        return main;
    }

    /** The row ListAdapter binds for the order with this sales order number. */
    private static View row(MainActivity main, String so) {
        ListView list = main.findViewById(R.id.mybooking_list);
        // Each row is bound fresh with a null convertView instead of read from the visible
        // children, so orders below the screen are found too; the first row whose R.id.so text
        // matches wins.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (text(row, R.id.so).equals(so)) {
                return row;
            }
        }
        // Failing with the sales order number makes a missing seed order show up directly in the
        // test report.
        throw new AssertionError("no row for " + so);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static <T extends Activity> T invoice(String orderid) {
        // The first started intent belongs to the launch itself and is discarded, so the next
        // screen taken is the one opened by the notification intent.
        Host.launch();
        Host.nextIntent();
        // SESSION_ID "10" together with an orderid is what sends MainActivity on to the invoice;
        // the generic return lets callers assign the result to Invoice without a cast.
        Intent notification = new Intent(Host.app(), MainActivity.class)   // a tapped order notification
                .putExtra("SESSION_ID", "10").putExtra("orderid", orderid);
        Host.open(notification);
        return Host.next();
    }

    @Test
    public void myOrdersShowsEachOrderWithItsActions() {
        MainActivity main = myOrders();
        assertEquals("Order Placed", text(row(main, "SO5001"), R.id.status));
        assertEquals("Cancelled", text(row(main, "SO5005"), R.id.status));
        View invoiced = row(main, "SO5003");
        assertEquals("Ready for Delivery", text(invoiced, R.id.status));
        assertEquals("Rs 272/-", text(invoiced, R.id.total_payable));
        assertEquals("Pay Now", text(invoiced, R.id.action_btn_2_title));

        // The reschedule extra carries the order id without the SO prefix: row SO5001 yields
        // "5001".
        row(main, "SO5001").findViewById(R.id.action_btn_1).performClick();   // Reschedule
        Intent reschedule = Host.nextIntent();
        assertEquals(ScheduleActivity.class.getName(), reschedule.getComponent().getClassName());
        assertEquals("5001", reschedule.getStringExtra("salesorderid"));

        // Call Rider places the call directly with ACTION_CALL, using the rider number that the
        // server gives for SO5002.
        row(main, "SO5002").findViewById(R.id.action_btn_2).performClick();   // Call Rider
        Intent call = Host.nextIntent();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:9811100001", call.getDataString());

        // Report Issue wraps the mail intent in a chooser, so the subject is read from the
        // chooser's EXTRA_INTENT.
        row(main, "SO5004").findViewById(R.id.action_btn_1).performClick();   // Report Issue
        Intent mail = Host.nextIntent();
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        Intent sendto = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("User query - Order#SO5004", sendto.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void cancelNeedsAReasonThenCancelsAndReloads() {
        MainActivity main = myOrders();
        row(main, "SO5001").findViewById(R.id.action_btn_2).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With no reason chosen, cancelNow only toasts and leaves the dialog open.
        dialog.findViewById(R.id.cancelNow).performClick();
        assertEquals("Please select a reason for cancellation", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.rb2).performClick();
        dialog.findViewById(R.id.cancelNow).performClick();
        // After a reason is picked, the cancel reloads My Orders as a new MainActivity, so the
        // list is awaited again on that instance before SO5001 is read.
        MainActivity reloaded = Host.next();
        assertTrue(Host.await(() -> reloaded.findViewById(R.id.mybooking_list) != null
                && ((ListView) reloaded.findViewById(R.id.mybooking_list)).getAdapter() != null));
        assertEquals("Cancelled", text(row(reloaded, "SO5001"), R.id.status));
    }

    @Test
    public void myOrdersShowsEmptyStateForUserWithoutOrders() {
        // A number with no orders on the server; the list gets an adapter with zero rows and shows
        // the empty-state text.
        Host.signedIn("9811100077");
        MainActivity main = myOrders();
        assertTrue(Host.awaitText(main, "No orders found"));
        assertEquals(0, ((ListView) main.findViewById(R.id.mybooking_list)).getAdapter().getCount());
    }

    /** A row that ListAdapter binds for a single order outside the list screen. */
    private static View row(OrderListModel order) {
        // A plain Activity is enough to inflate and bind the row, so the test needs neither the
        // server nor MainActivity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ListView list = new ListView(activity);
        return new ListAdapter(activity, Collections.singletonList(order), list).getView(0, null, list);
    }

    /**
     * Minimal order: an empty rider, "Pay Now" as the payment status, and 300 for both totals. The
     * status string picks which actions the row offers.
     */
    private static OrderListModel order(String status, String orderid) {
        OrderListModel order = new OrderListModel();
        order.setOrdderStatus(status);
        order.setOrderid(orderid);
        order.setRider("");
        order.setPayment_status("Pay Now");
        order.setTotalbill("300");
        order.setTotal_payable("300");
        return order;
    }

    @Test
    public void aRowReusedForAnUnlistedStatusOffersNoCancel() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ListView list = new ListView(activity);
        ListAdapter adapter = new ListAdapter(activity, Arrays.asList(order("Created", "5001"), order("On Hold", "5006")), list);
        // Position 1 ("On Hold") is bound into the view already bound for position 0 ("Created").
        // No dialog may appear, so the cancel action that "Created" attached must not carry over
        // to the reused row.
        adapter.getView(1, adapter.getView(0, null, list), list).findViewById(R.id.action_btn_2).performClick();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void paymentOpensWithoutAWalletAndWithoutAnAmount() {
        // With no wallet on the server, the wallet text settles at "0" and the Paytm checkbox
        // still gets a click listener.
        Host.signedIn("9811100091");   // no wallet on the server: Paytm pays it all
        OnlinePaymentActivity payment = (OnlinePaymentActivity) Host.open(new Intent(Host.app(), OnlinePaymentActivity.class)
                .putExtra("amountpayable", "300").putExtra("salesorder_no", "SO5003").putExtra("Orderid", "5003"));
        assertTrue(Host.await(() -> "0".equals(text(payment.getWindow().getDecorView(), R.id.current_cashwallet))));
        assertTrue(payment.findViewById(R.id.checkBox_paywithpaytm).hasOnClickListeners());

        Host.signedIn("9876543210");
        // An intent with no amount, order or sales order extras still has to reach the cash
        // balance text rather than fail.
        OnlinePaymentActivity noAmount = (OnlinePaymentActivity) Host.open(new Intent(Host.app(), OnlinePaymentActivity.class));
        assertTrue(Host.awaitText(noAmount, "You have current cash balance"));
    }

    @Test
    public void callRiderWithoutNumberSaysSo() {
        // order() sets the rider to an empty string, so Call Rider toasts instead of starting a
        // call.
        row(order("Pickup Rider Assigned", "5002")).findViewById(R.id.action_btn_2).performClick();
        assertEquals("Rider number not available.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void payNowWhenNothingIsDueStopsBeforePaytm() {
        row(order("Delivered", "5004")).findViewById(R.id.action_btn_2).performClick();   // 5004 is paid
        // The toast comes after background work, so it is awaited. The check that nothing was
        // started shows Paytm was never opened.
        assertTrue(Host.await(() -> "Sorry, Unable to process. Please check your internet connection"
                .equals(ShadowToast.getTextOfLatestToast())));
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
    }

    @Test
    public void invoiceShowsItemsTotalsAndPayOpensPayment() {
        // For order 5003 the invoice has three item rows. The subtotal of Rs 340 and the payable
        // Rs 272 both come from the server.
        Invoice invoice = invoice("5003");
        assertTrue(Host.awaitText(invoice, "Order # SO5003"));
        ListView items = invoice.findViewById(R.id.order_invoice_productlist);
        assertEquals(3, items.getAdapter().getCount());
        assertEquals("Saree", text(items.getAdapter().getView(1, null, items), R.id.invoice_list_pname));
        assertEquals("Rs 340", text(invoice.getWindow().getDecorView(), R.id.order_invoice_subtotal));
        assertEquals("Rs 272", text(invoice.getWindow().getDecorView(), R.id.order_invoice_total_payable));

        invoice.findViewById(R.id.new_payment_button).performClick();
        Intent pay = Host.nextIntent();
        assertEquals(OnlinePaymentActivity.class.getName(), pay.getComponent().getClassName());
        // The amount extra is the bare number "272" without the "Rs" prefix shown on screen.
        assertEquals("272", pay.getStringExtra("amountpayable"));
        assertEquals("CT1001", pay.getStringExtra("contactid"));
        assertEquals("SO5003", pay.getStringExtra("salesorder_no"));
        assertEquals("5003", pay.getStringExtra("Orderid"));
        assertEquals("Invoice Created", pay.getStringExtra("orderstatus"));
    }

    @Test
    public void invoiceOfUnknownOrderShowsNotFound() {
        Invoice invoice = invoice("9999");
        assertTrue(Host.awaitText(invoice, "Order not found"));
        // For an order id the server does not know, the message is shown and the whole details
        // block is hidden, not just left empty.
        assertEquals(View.GONE, invoice.findViewById(R.id.order_details).getVisibility());
    }

    @Test
    public void paidInvoiceHasNoPayButton() {
        Invoice invoice = invoice("5004");
        assertTrue(Host.awaitText(invoice, "Paid"));
        assertEquals(View.GONE, invoice.findViewById(R.id.new_payment_button).getVisibility());
    }

    /**
     * With paid false, Pay Now on SO5003 goes straight to PaymentStatus with a failure. Try Again
     * repeats the same call, so it fails again with a fresh PaymentStatus.
     */
    @Test
    public void unpaidPaytmAnswerShowsFailureAndTryAgainRepeats() {
        MainActivity main = myOrders();
        row(main, "SO5003").findViewById(R.id.action_btn_2).performClick();   // Pay Now
        PaymentStatus status = Host.next();
        assertTrue(Host.texts(status).contains("Payment Failed"));
        assertTrue(Host.texts(status).contains("Order ID: SO5003"));
        assertTrue(Host.texts(status).contains("Amount: 272"));

        status.findViewById(R.id.tryAgain).performClick();
        PaymentStatus again = Host.next();
        assertTrue(Host.texts(again).contains("Payment Failed"));
    }

    @Test
    public void paidPaytmAnswerUsesWalletAndMarksInvoicePaid() {
        // The flag is set before the invoice opens, so every Paytm answer in this test is a
        // success.
        PaytmPGService.paid = true;
        Invoice invoice = invoice("5003");
        assertTrue(Host.awaitText(invoice, "Pay Now"));
        invoice.findViewById(R.id.new_payment_button).performClick();
        OnlinePaymentActivity payment = Host.next();
        // Worked amount: 272 payable minus 250 MyCash leaves Rs 22 for Paytm.
        assertTrue(Host.awaitText(payment, "deducted by paytm Rs 22"));   // MyCash 250 covers the rest

        payment.findViewById(R.id.checkBox_paywithpaytm).performClick();
        PaymentStatus status = Host.next();
        assertTrue(Host.texts(status).contains("Payment Success"));
        // Back to My Order reopens the invoice. It must now read Paid, record Rs 250 of MyCash
        // used, and no longer offer Pay Now.
        status.findViewById(R.id.button).performClick();   // Back to My Order
        Invoice paid = Host.next();
        assertTrue(Host.awaitText(paid, "Paid"));
        assertEquals("Rs 250", text(paid.getWindow().getDecorView(), R.id.order_invoice_mycash_used));
        assertFalse(Host.texts(paid).contains("Pay Now"));
    }
}
