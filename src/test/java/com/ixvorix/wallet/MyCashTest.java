/*
 * Robolectric tests for the MyCash wallet, which is MainActivity showing SESSION_ID "4". myCash()
 * signs in the seeded number, launches, and opens the MainActivity that the launch starts. It then
 * waits until the profile name is saved and taps drawer row 4, waiting for the credits text.
 * started() polls the intents the app started and drops those for other activities, so each test
 * picks out the screen it expects. The server is reset before each test, and the Paytm flag is
 * cleared after it.
 */
package com.ixvorix.wallet;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ixvorix.mylaundry.MainActivity;
import com.ixvorix.mylaundry.MyCashTransaction;
import com.ixvorix.mylaundry.R;
import com.ixvorix.mylaundry.WebViewActivity;
import com.ixvorix.start.Host;
import com.ixvorix.utill.AppPrefrence;
import com.paytm.pgsdk.PaytmPGService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import backend.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The MyCash wallet (balance, add money, history, quiz page) from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class MyCashTest {

    /**
     * The seeded balance of 250 is the base for the credit sum below, and the three entries are
     * what the history tabs split.
     */
    private static final String DEMO = "9876543210";   // seeded: Rs 250, two "in" and one "out" entries

    @Before
    public void seed() {
        StubServer.reset();
    }

    @After
    public void unpaid() {
        PaytmPGService.paid = false;
    }

    @Test
    public void balanceShowsCreditsAndPresetsFillTheAmount() {
        MainActivity main = myCash();
        assertEquals("Rs 250", text(main, R.id.credits));
        TextView preset = main.findViewById(R.id.cash2);
        preset.performClick();
        assertEquals("1000", text(main, R.id.add_cash_et));
        assertEquals(main.getResources().getColor(R.color.white), preset.getCurrentTextColor());
        type(main, "1001");   // no preset amount: every preset is plain again
        assertEquals(main.getResources().getColor(R.color.colorPrimary), preset.getCurrentTextColor());
    }

    @Test
    public void addMoneyRefusesAnEmptyAmount() {
        MainActivity main = myCash();
        main.findViewById(R.id.add_money_btn).performClick();
        assertEquals("Please enter some amount to add money", ShadowToast.getTextOfLatestToast());
        // The idle gives any late start a chance to happen before the check that nothing was
        // started.
        Host.idle(500);
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
    }

    @Test
    public void unpaidRechargeReopensMyCashWithFailureDialog() {
        MainActivity main = myCash();
        // With paid false, recharging the cash1 amount returns to MyCash with payment_status
        // "Failure". The dialog then reads Rs 500.
        main.findViewById(R.id.cash1).performClick();
        main.findViewById(R.id.add_money_btn).performClick();
        Intent back = started(MainActivity.class);
        assertEquals("4", back.getStringExtra("SESSION_ID"));
        assertEquals("Failure", back.getStringExtra("payment_status"));
        Activity again = Host.open(back);
        assertTrue(Host.awaitText(again, "Your recharge of Rs 500 was not successful"));
        assertTrue(Host.texts(again).contains("Failure"));
    }

    @Test
    public void paidRechargeCreditsAmountPlusBonus() {
        PaytmPGService.paid = true;
        MainActivity main = myCash();
        type(main, "1000");
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // System.out is swapped inside try/finally, so the real stream comes back even when the
        // await fails.
        System.setOut(new PrintStream(log, true));   // the stub logs each request it answers
        try {
            main.findViewById(R.id.add_money_btn).performClick();
            assertTrue(Host.await(() -> "15 % extra credited".equals(ShadowToast.getTextOfLatestToast())));
        } finally {
            System.setOut(out);
        }
        // The gateway's date holds a space; every value after it still reaches the server.
        assertTrue(log.toString().matches("(?s).*new_checksumverfiyeusers\\.php \\{[^\n]*TXNDATE=\\S+ \\S+, mobile=9876543210, .*"));
        MainActivity home = (MainActivity) Host.open(started(MainActivity.class));
        // Worked sum: 250 seeded plus 1000 added plus 15 % of 1000 (150) gives Rs 1400.
        assertEquals("Rs 1400", text(toMyCash(home), R.id.credits));   // 250 + 1000 + 15 %
    }

    @Test
    public void leavingMyCashBeforeTheBalanceArrivesIsSafe() {
        Host.signedIn(DEMO);
        AppPrefrence.saveUserInfo(Host.app(), "Rahul Sharma", "rahul.sharma@example.com");   // the wallet needs a name
        // The screen is destroyed while this thread holds the monitor of StubServer.answers(). The
        // balance answer is therefore delivered to an activity that is already gone.
        synchronized (StubServer.answers()) {   // the balance arrives after the screen is gone
            Host.control(new Intent(Host.app(), MainActivity.class).putExtra("SESSION_ID", "4")).pause().stop().destroy();
        }
        // Waiting a second lets the late answer arrive. The test passes as long as nothing throws
        // meanwhile, so the result of await is ignored.
        long end = System.currentTimeMillis() + 1000;
        Host.await(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void historyTabsSplitMoneyInAndOut() {
        MyCashTransaction history = openHistory(myCash());
        TabLayout tabs = history.findViewById(R.id.tabs);
        assertEquals("MONEY IN", ((TextView) tabs.getTabAt(1).getCustomView().findViewById(R.id.tab)).getText());
        // Tab 0 lists all three entries. Tab 1 has the two credits and tab 2 the one debit, as
        // signed amounts.
        assertEquals(3, rows(history, 0).size());
        assertEquals("[+ Rs 50, + Rs 500]", rows(history, 1).toString());
        assertEquals("[- Rs 300]", rows(history, 2).toString());
        ListView out = tab(history, 2).getView().findViewById(R.id.transaction_list);
        View row = out.getAdapter().getView(0, null, out);
        assertEquals("Paid for order SO5004", ((TextView) row.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void historyOfAUserWithoutEntriesShowsNoTransactionText() {
        Host.signedIn("9811100081");   // not known to the server: an empty list
        MyCashTransaction history = (MyCashTransaction) Host.open(new Intent(Host.app(), MyCashTransaction.class));
        // The pager gets its adapter even for an empty history; the idle then lets tab 0's
        // fragment create its view.
        assertTrue(Host.await(() -> ((ViewPager) history.findViewById(R.id.viewpager)).getAdapter() != null));
        Host.idle(50);
        View empty = tab(history, 0).getView().findViewById(R.id.no_transaction);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertTrue(Host.texts(history).contains("No transactions yet"));
    }

    @Test
    public void quizButtonOpensTheServedQuizPage() {
        MainActivity main = myCash();
        main.findViewById(R.id.ml_play_quiz_btn).performClick();
        // The quiz page URL comes from the server. The back icon finishes the WebViewActivity.
        WebViewActivity quiz = (WebViewActivity) Host.open(started(WebViewActivity.class));
        String url = shadowOf((WebView) quiz.findViewById(R.id.webview)).getLastLoadedUrl();
        assertEquals("https://crm.service.example/quiz.html", url);
        quiz.findViewById(R.id.back_icon).performClick();
        assertTrue(quiz.isFinishing());
    }

    // ---------------------------------------------------------------- helpers

    /** Signed-in demo user from the app's start; the drawer's MyCash row once the profile arrived. */
    private static MainActivity myCash() {
        Host.signedIn(DEMO);
        Host.launch();
        MainActivity main = (MainActivity) Host.open(started(MainActivity.class));
        // The drawer is tapped only after the profile name is saved, because the wallet needs a
        // name.
        assertTrue(Host.await(() -> !AppPrefrence.getName(main).isEmpty()));
        return toMyCash(main);
    }

    private static MainActivity toMyCash(MainActivity main) {
        RecyclerView drawer = main.findViewById(R.id.drawerList);
        // Drawer position 4 is the MyCash row. The credits text starts with "Rs" only once the
        // balance has arrived.
        assertTrue(Host.await(() -> drawer.findViewHolderForAdapterPosition(4) != null));
        drawer.findViewHolderForAdapterPosition(4).itemView.performClick();
        assertTrue(Host.await(() -> main.findViewById(R.id.credits) != null && text(main, R.id.credits).startsWith("Rs")));
        return main;
    }

    /** Waits for the app to start this activity, skipping other screens it opened meanwhile. */
    private static Intent started(Class<? extends Activity> type) {
        // A one-element array lets the lambda store the matching intent. Each poll takes one
        // started intent, so intents for other activities are dropped for good.
        Intent[] found = new Intent[1];
        assertTrue(Host.await(() -> {
            Intent next = shadowOf(Host.app()).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                found[0] = next;
            }
            return found[0] != null;
        }));
        return found[0];
    }

    private static MyCashTransaction openHistory(MainActivity main) {
        main.findViewById(R.id.history).performClick();
        MyCashTransaction history = (MyCashTransaction) Host.open(started(MyCashTransaction.class));
        assertTrue(Host.await(() -> ((ViewPager) history.findViewById(R.id.viewpager)).getAdapter() != null));
        return history;
    }

    private static Fragment tab(MyCashTransaction history, int position) {
        ((ViewPager) history.findViewById(R.id.viewpager)).setCurrentItem(position, false);
        Host.idle(50);
        // The tag follows FragmentPagerAdapter's naming, "android:switcher:" plus the pager's id
        // and the position, which is how the fragment is found without a reference to the adapter.
        return history.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position);
    }

    /** The signed amounts of a tab's rows. */
    private static List<String> rows(MyCashTransaction history, int position) {
        ListView list = tab(history, position).getView().findViewById(R.id.transaction_list);
        List<String> amounts = new ArrayList<>();
        // Rows are bound with a null convertView, so every entry is read, not just those on
        // screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            amounts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.amount)).getText().toString());
        }
        return amounts;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, String amount) {
        ((EditText) activity.findViewById(R.id.add_cash_et)).setText(amount);
    }
}
