/*
 * Shows a seven-tab slot picker for either a pickup or a delivery, with one TimeslotFragment per
 * day. onCreate reads the intent extras and parses the timeslot JSON into the slots and
 * inactive_slots objects. It then calls setupTabTitles, which fills the parallel tabTitles and
 * tabDates arrays and finishes by calling addInactiveSlots to build each tab's list of blocked
 * slot labels in inactive_slots_date. setupViewPager gives each fragment its tab's date, the whole
 * slots JSON and that tab's blocked list, and the TabLayout takes its tab labels from the adapter.
 * Pickup tabs begin today; delivery tabs begin at the pickup date plus the turnaround days.
 */
package com.ixvorix.mylaundry;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchedulePopup extends AppCompatActivity {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private TextView schedule_title;
    private ImageView back;
    private TimeslotFragment timeslotFragment;
    /**
     * Titles and dd-MM-yyyy date strings of the seven tabs, indexed by tab position.
     * setupTabTitles fills every entry, and setupViewPager and addInactiveSlots read both arrays
     * by that same index.
     */
    private final String[] tabTitles = new String[7];
    private final String[] tabDates = new String[7];
    private Bundle bundle;
    private String slotType;
    private ArrayList<String> washType;
    private int min_index;
    private int turnaround;
    private String selection_type;
    /**
     * Parsed from the timeslot_data extra. inactive_slots maps dd-MM-yyyy dates to arrays of
     * blocked labels and is read only for pickups. slots is passed whole, as a string, to every
     * tab.
     */
    private JSONObject timeslot_data;
    private JSONObject inactive_slots;
    /**
     * Blocked slot labels per tab index 0 to 6, filled by addInactiveSlots. A tab with no entry
     * makes get return null, so its fragment receives null under inactive_slots.
     */
    private final HashMap<Integer, ArrayList<String>> inactive_slots_date = new HashMap<>();
    private JSONObject slots;
    private String keys;
    /**
     * These stay null for a pickup. For a delivery they come from the pickup_date and pickup_slot
     * extras, and pickupslot must then be non-null, since setupTabTitles and addInactiveSlots call
     * equals on it.
     */
    String pickupdate = null;
    String pickupslot = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.schedule_popup);
        // getExtras returns null when the intent carries no extras. The reads below assume that
        // type and timeslot_data are present, and for deliveries also pickup_date and pickup_slot.
        bundle = getIntent().getExtras();
        slotType = bundle.getString("type");
        washType = bundle.getStringArrayList("washType");
        min_index = bundle.getInt("min_index");
        turnaround = bundle.getInt("turnaround");
        selection_type = bundle.getString("selection_type");
        try {
            // timeslot_data must be a JSON object string holding both an inactive_slots object and
            // a slots object. On a parse error the catch only prints the trace, which leaves those
            // fields null for the later steps that read them.
            timeslot_data = new JSONObject(bundle.getString("timeslot_data"));
            inactive_slots = timeslot_data.getJSONObject("inactive_slots");
            slots = timeslot_data.getJSONObject("slots");
            keys = bundle.getString("keys");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        schedule_title = findViewById(R.id.popup_title);
        // Any type other than exactly Pickup is handled as a delivery, here and in setupTabTitles
        // and addInactiveSlots.
        if (slotType.equals("Pickup")) {
            schedule_title.setText("Choose Pickup Slot");
        } else {
            schedule_title.setText("Choose Delivery Slot");
            pickupdate = bundle.getString("pickup_date");
            pickupslot = bundle.getString("pickup_slot");
        }
        back = findViewById(R.id.closeImage);
        // The close icon runs the same path as the system back action and finishes the popup
        // without returning a choice.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        viewPager = findViewById(R.id.viewpager);
        // The order of these calls matters. setupTabTitles fills the tab arrays and the blocked
        // lists that setupViewPager copies into each fragment's arguments. The adapter must also
        // be set before setupWithViewPager, so that the tabs take their labels from getPageTitle.
        setupTabTitles();
        setupViewPager(viewPager);
        tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * A fixed-list pager adapter: position i returns the i-th added fragment and its title.
     * Fragments must therefore be added in tab order, and before the adapter is attached to the
     * pager.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            // position must be below the number of added fragments, otherwise List.get throws.
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        /**
         * Adding to both lists together keeps them the same length, so each position maps to both
         * a fragment and a title.
         */
        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    /**
     * Builds seven fragments, one per tab, each with its own argument bundle. The shared extras
     * (type, washType, keys and isPreponable) are copied unchanged. The per-tab values come from
     * tabDates and inactive_slots_date at the same index as the loop counter.
     */
    private void setupViewPager(ViewPager viewPager) {
        SchedulePopup.ViewPagerAdapter adapter = new SchedulePopup.ViewPagerAdapter(getSupportFragmentManager());
        for (int i = 0; i < 7; i++) {
            Bundle args = new Bundle();
            args.putString("type", slotType);
            args.putStringArrayList("washType", washType);
            args.putString("date", tabDates[i]);
            // slots is serialized again for every tab, so each fragment gets the whole slots
            // object rather than only the part for its own date.
            args.putString("slots", slots.toString());
            // This is null for a pickup tab whose server array failed to read, because
            // addInactiveSlots stores no entry in that case.
            args.putStringArrayList("inactive_slots", inactive_slots_date.get(i));
            args.putString("keys", keys);
            // Only the first tab receives the pickup slot, and only when type is exactly Delivery.
            if (slotType.equals("Delivery") && i == 0) {
                args.putString("pickup_slot", bundle.getString("pickup_slot"));
            }
            // isPreponable is copied only when the caller set it, so the fragment's bundle lacks
            // the key whenever the caller's bundle lacks it.
            if (bundle.containsKey("isPreponable"))
                args.putBoolean("isPreponable", bundle.getBoolean("isPreponable"));
            // The field is overwritten on each pass and ends up holding the last tab's fragment.
            timeslotFragment = new TimeslotFragment();
            timeslotFragment.setArguments(args);
            adapter.addFragment(timeslotFragment, tabTitles[i]);
        }
        viewPager.setAdapter(adapter);

    }

    /**
     * Fills tabTitles with display labels and tabDates with dd-MM-yyyy strings for seven
     * consecutive days, then builds the blocked lists, which depend on both arrays.
     */
    private void setupTabTitles() {
        Calendar c = Calendar.getInstance();
        // Only df1 is pinned to the Asia/Calcutta zone. df uses the device's default zone and
        // locale, and its E pattern gives the short weekday name that addInactiveSlots later tests
        // with startsWith.
        SimpleDateFormat df = new SimpleDateFormat("E, d MMM");
        SimpleDateFormat df1 = new SimpleDateFormat("dd-MM-yyyy");
        df1.setTimeZone(TimeZone.getTimeZone("Asia/Calcutta"));

        int index = 0;
        // For a pickup, tab 0 is titled Today and tab 1 Tomorrow, dated today and tomorrow. c is
        // left two days ahead, so the loop below continues from the day after tomorrow.
        if (slotType.equals("Pickup")) {
            tabTitles[index] = "Today";
            index++;
            tabTitles[index] = "Tomorrow";
            index++;
            // index is 2 at this point, so these writes go to tabDates 0 and 1.
            tabDates[index - 2] = df1.format(c.getTime());
            c.add(Calendar.DATE, 1);
            tabDates[index - 1] = df1.format(c.getTime());
            c.add(Calendar.DATE, 1);
        } else {
            // Delivery tabs start from the pickup date plus the turnaround days
            String[] temp = bundle.getString("pickup_date").split("-");
            // pickup_date is parsed as dd-MM-yyyy. Calendar months are zero-based, hence the minus
            // one, and set keeps the current time of day in c.
            int year = Integer.parseInt(temp[2]);
            int month = Integer.parseInt(temp[1]) - 1;
            int day = Integer.parseInt(temp[0]);
            c.set(year, month, day);
            // Both branches advance by turnaround days. For example, a pickup on the 30th of a
            // 31-day month with turnaround 2 makes the first delivery tab the 1st of the next
            // month, because add rolls over month and year ends.
            if (pickupslot.equals("6 AM to 8 AM") || pickupslot.equals("7 AM to 9 AM") || pickupslot.equals("8 AM to 9 AM") || pickupslot.equals("8 AM to 10 AM") || pickupslot.equals("9 AM to 10 AM") || pickupslot.equals("9 AM to 11 AM") || pickupslot.equals("11 AM to 1 PM") || pickupslot.equals("1 PM to 3 PM") || pickupslot.equals("3 PM to 5 PM")) {
                c.add(Calendar.DATE, turnaround);
            } else {
                c.add(Calendar.DATE, turnaround);
            }
            // Delivery tabs 0 and 1 get formatted weekday titles instead of Today and Tomorrow, so
            // the weekend checks in addInactiveSlots can test tab 0's title.
            tabTitles[index] = df.format(c.getTime());
            tabDates[index] = df1.format(c.getTime());
            index++;
            c.add(Calendar.DATE, 1);
            tabTitles[index] = df.format(c.getTime());
            tabDates[index] = df1.format(c.getTime());
            index++;
            c.add(Calendar.DATE, 1);
        }
        // In both cases index is 2 here, so this fills tabs 2 to 6, one day apart, starting from
        // wherever c stands.
        while (index < 7) {
            tabTitles[index] = df.format(c.getTime());
            tabDates[index] = df1.format(c.getTime());
            index++;
            c.add(Calendar.DATE, 1);
        }
        // This must run after both arrays are full: it reads tabDates for pickups and the
        // reschedule comparison, and tabTitles for the Sat and Sun checks.
        addInactiveSlots();
    }

    // Builds the list of unavailable slots for each of the seven tabs
    private void addInactiveSlots() {
        for (int j = 0; j < 7; j++) {
            String date = tabDates[j];
            // A new list is created on each pass, so no two tabs share a list object.
            ArrayList<String> temp = new ArrayList<>();
            // Pickup tabs copy the server's blocked labels for that date, in array order, or get
            // an empty list when the date is absent. If reading the array throws, the catch skips
            // the put and that tab gets no entry at all.
            if (slotType.equals("Pickup")) {
                if (inactive_slots.has(date)) {
                    try {
                        JSONArray tmp = inactive_slots.getJSONArray(date);
                        for (int i = 0; i < tmp.length(); i++) {
                            temp.add(tmp.getString(i));
                        }
                        inactive_slots_date.put(j, temp);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    inactive_slots_date.put(j, temp);
                }
            } else {
                temp = new ArrayList<>();
                // Never filled: the empty list put for a tab with no blocked slots.
                ArrayList<String> none = new ArrayList<>();
                // With a reschedule extra, delivery_date and delivery_time set the blocks, except
                // for tab 0 on days after the delivery day, which uses the pickup slot. An order
                // with no delivery date yet (a quick order) gets the rules of a new order.
                if (bundle.containsKey("reschedule") && !TextUtils.isEmpty(bundle.getString("delivery_date"))) {
                    String deliveryDate = bundle.getString("delivery_date");
                    // delivery_time must be non-null whenever the tab falls on the delivery day,
                    // since that branch calls equals on it.
                    String deliverySlot = bundle.getString("delivery_time");
                    String[] deliveryDateParts = deliveryDate.split("-");
                    String[] tabDateParts = tabDates[j].split("-");
                    // The tab date and the current delivery date (both dd-MM-yyyy) are compared as
                    // yyyyMMdd numbers; a tab on the 5th against a delivery on the 7th of the same
                    // month gets all thirteen labels blocked, a tab on the 1st of the next month none.
                    int tabDay = Integer.parseInt(tabDateParts[2] + tabDateParts[1] + tabDateParts[0]);
                    int deliveryDay = Integer.parseInt(deliveryDateParts[2] + deliveryDateParts[1] + deliveryDateParts[0]);
                    // Before the current delivery day every label is blocked, so only the delivery
                    // day or a later day offers open slots.
                    if (tabDay < deliveryDay) {
                        temp.add("6 AM to 8 AM");
                        temp.add("7 AM to 9 AM");
                        temp.add("8 AM to 9 AM");
                        temp.add("8 AM to 10 AM");
                        temp.add("9 AM to 10 AM");
                        temp.add("9 AM to 11 AM");
                        temp.add("11 AM to 1 PM");
                        temp.add("1 PM to 3 PM");
                        temp.add("3 PM to 5 PM");
                        temp.add("5 PM to 7 PM");
                        temp.add("6 PM to 8 PM");
                        temp.add("7 PM to 9 PM");
                        temp.add("8 PM to 10 PM");
                        inactive_slots_date.put(j, temp);
                    } else if (tabDay == deliveryDay) {
                            if (deliverySlot.equals("7 AM to 9 AM")) {
                                temp.add("6 AM to 8 AM");
                                inactive_slots_date.put(j, temp);
                            } else if (deliverySlot.equals("8 AM to 9 AM")) {
                                temp.add("6 AM to 8 AM");
                                temp.add("7 AM to 9 AM");
                                inactive_slots_date.put(j, temp);
                            } else if (deliverySlot.equals("8 AM to 10 AM")) {
                                temp.add("6 AM to 8 AM");
                                temp.add("7 AM to 9 AM");
                                temp.add("8 AM to 9 AM");
                                inactive_slots_date.put(j, temp);
                            } else if (deliverySlot.equals("9 AM to 10 AM")) {
                                temp.add("6 AM to 8 AM");
                                temp.add("7 AM to 9 AM");
                                temp.add("8 AM to 9 AM");
                                temp.add("8 AM to 10 AM");
                                inactive_slots_date.put(j, temp);
                            } else if (deliverySlot.equals("9 AM to 11 AM")) {
                                temp.add("6 AM to 8 AM");
                                temp.add("7 AM to 9 AM");
                                temp.add("8 AM to 9 AM");
                                temp.add("8 AM to 10 AM");
                                temp.add("9 AM to 10 AM");
                                inactive_slots_date.put(j, temp);
                            } else if (deliverySlot.equals("11 AM to 1 PM")) {
                                temp.add("6 AM to 8 AM");
                                temp.add("7 AM to 9 AM");
                                temp.add("8 AM to 9 AM");
                                temp.add("8 AM to 10 AM");
                                temp.add("9 AM to 10 AM");
                                temp.add("9 AM to 11 AM");
                                inactive_slots_date.put(j, temp);
                            } else if (deliverySlot.equals("1 PM to 3 PM")) {
                                temp.add("6 AM to 8 AM");
                                temp.add("7 AM to 9 AM");
                                temp.add("8 AM to 10 AM");
                                temp.add("8 AM to 9 AM");
                                temp.add("9 AM to 10 AM");
                                temp.add("9 AM to 11 AM");
                                temp.add("11 AM to 1 PM");
                                inactive_slots_date.put(j, temp);
                            } else if (deliverySlot.equals("3 PM to 5 PM")) {
                                temp.add("6 AM to 8 AM");
                                temp.add("7 AM to 9 AM");
                                temp.add("8 AM to 10 AM");
                                temp.add("8 AM to 9 AM");
                                temp.add("9 AM to 10 AM");
                                temp.add("9 AM to 11 AM");
                                temp.add("11 AM to 1 PM");
                                temp.add("1 PM to 3 PM");
                                inactive_slots_date.put(j, temp);
                            } else if (deliverySlot.equals("5 PM to 7 PM")) {
                                temp.add("6 AM to 8 AM");
                                temp.add("7 AM to 9 AM");
                                temp.add("8 AM to 10 AM");
                                temp.add("8 AM to 9 AM");
                                temp.add("9 AM to 10 AM");
                                temp.add("9 AM to 11 AM");
                                temp.add("11 AM to 1 PM");
                                temp.add("1 PM to 3 PM");
                                temp.add("3 PM to 5 PM");
                                inactive_slots_date.put(j, temp);
                            } else if (deliverySlot.equals("6 PM to 8 PM")) {
                                temp.add("6 AM to 8 AM");
                                temp.add("7 AM to 9 AM");
                                temp.add("8 AM to 10 AM");
                                temp.add("8 AM to 9 AM");
                                temp.add("9 AM to 10 AM");
                                temp.add("9 AM to 11 AM");
                                temp.add("11 AM to 1 PM");
                                temp.add("1 PM to 3 PM");
                                temp.add("3 PM to 5 PM");
                                temp.add("5 PM to 7 PM");
                                inactive_slots_date.put(j, temp);
                            } else if (deliverySlot.equals("7 PM to 9 PM")) {
                                temp.add("6 AM to 8 AM");
                                temp.add("7 AM to 9 AM");
                                temp.add("8 AM to 10 AM");
                                temp.add("8 AM to 9 AM");
                                temp.add("9 AM to 10 AM");
                                temp.add("9 AM to 11 AM");
                                temp.add("11 AM to 1 PM");
                                temp.add("1 PM to 3 PM");
                                temp.add("3 PM to 5 PM");
                                temp.add("5 PM to 7 PM");
                                temp.add("6 PM to 8 PM");
                                inactive_slots_date.put(j, temp);
                            } else if (deliverySlot.equals("8 PM to 10 PM")) {
                                temp.add("6 AM to 8 AM");
                                temp.add("7 AM to 9 AM");
                                temp.add("8 AM to 10 AM");
                                temp.add("8 AM to 9 AM");
                                temp.add("9 AM to 10 AM");
                                temp.add("9 AM to 11 AM");
                                temp.add("11 AM to 1 PM");
                                temp.add("1 PM to 3 PM");
                                temp.add("3 PM to 5 PM");
                                temp.add("5 PM to 7 PM");
                                temp.add("6 PM to 8 PM");
                                temp.add("7 PM to 9 PM");
                                inactive_slots_date.put(j, temp);
                            } else {
                                inactive_slots_date.put(j, none);
                            }
                    } else {
                        // After the delivery day, tab 0 is limited by the pickup slot. Later tabs
                        // use only the weekday rule.
                        if (j == 0) {
                            // The nine labels tested here run from 6 AM to 8 AM through 3 PM to 5
                            // PM. For such a pickup, a Saturday or Sunday tab blocks the seven
                            // labels up to 11 AM to 1 PM, and a weekday tab blocks all nine up to
                            // 3 PM to 5 PM.
                            if (pickupslot.equals("6 AM to 8 AM") || pickupslot.equals("7 AM to 9 AM") || pickupslot.equals("8 AM to 10 AM") || pickupslot.equals("8 AM to 9 AM") || pickupslot.equals("9 AM to 10 AM") || pickupslot.equals("9 AM to 11 AM") || pickupslot.equals("11 AM to 1 PM") || pickupslot.equals("1 PM to 3 PM") || pickupslot.equals("3 PM to 5 PM")) {
                                if (tabTitles[j].startsWith("Sat") || tabTitles[j].startsWith("Sun")) {
                                    temp.add("6 AM to 8 AM");
                                    temp.add("7 AM to 9 AM");
                                    temp.add("8 AM to 10 AM");
                                    temp.add("8 AM to 9 AM");
                                    temp.add("9 AM to 10 AM");
                                    temp.add("9 AM to 11 AM");
                                    temp.add("11 AM to 1 PM");
                                    inactive_slots_date.put(j, temp);
                                } else {
                                    temp.add("6 AM to 8 AM");
                                    temp.add("7 AM to 9 AM");
                                    temp.add("8 AM to 10 AM");
                                    temp.add("8 AM to 9 AM");
                                    temp.add("9 AM to 10 AM");
                                    temp.add("9 AM to 11 AM");
                                    temp.add("11 AM to 1 PM");
                                    temp.add("1 PM to 3 PM");
                                    temp.add("3 PM to 5 PM");
                                    inactive_slots_date.put(j, temp);
                                }
                            } else {
                                // A later pickup slot blocks nothing at the weekend, and on
                                // weekdays blocks only the two afternoon labels 1 PM to 3 PM and 3
                                // PM to 5 PM.
                                if (tabTitles[j].startsWith("Sat") || tabTitles[j].startsWith("Sun")) {
                                    inactive_slots_date.put(j, none);
                                } else {
                                    temp.add("1 PM to 3 PM");
                                    temp.add("3 PM to 5 PM");
                                    inactive_slots_date.put(j, temp);
                                }
                            }
                        } else {
                            // Tabs after the first stay fully open at weekends and lose the two
                            // afternoon labels on weekdays.
                            if (tabTitles[j].startsWith("Sat") || tabTitles[j].startsWith("Sun")) {
                                inactive_slots_date.put(j, none);
                            } else {
                                temp.add("1 PM to 3 PM");
                                temp.add("3 PM to 5 PM");
                                inactive_slots_date.put(j, temp);
                            }
                        }
                    }
                } else {
                    // Delivery for a new order, first tab: a weekday tab starts with the two
                    // afternoon labels, and then every label earlier than the pickup slot is
                    // appended. Labels can therefore repeat. A weekday tab with pickup 3 PM to 5
                    // PM gets ten entries, with 1 PM to 3 PM listed twice.
                    if (j == 0) {
                        // A Saturday or Sunday title adds nothing at this step, so only the
                        // pickup-slot labels below apply.
                        if (tabTitles[0].startsWith("Sat") || tabTitles[0].startsWith("Sun")) {

                        } else {
                            temp.add("1 PM to 3 PM");
                            temp.add("3 PM to 5 PM");
                        }
                        if (pickupslot.equals("7 AM to 9 AM")) {
                            temp.add("6 AM to 8 AM");
                            inactive_slots_date.put(j, temp);
                        } else if (pickupslot.equals("8 AM to 9 AM")) {
                            temp.add("6 AM to 8 AM");
                            temp.add("7 AM to 9 AM");
                            inactive_slots_date.put(j, temp);
                        } else if (pickupslot.equals("8 AM to 10 AM")) {
                            temp.add("6 AM to 8 AM");
                            temp.add("7 AM to 9 AM");
                            temp.add("8 AM to 9 AM");
                            inactive_slots_date.put(j, temp);
                        } else if (pickupslot.equals("9 AM to 10 AM")) {
                            temp.add("6 AM to 8 AM");
                            temp.add("7 AM to 9 AM");
                            temp.add("8 AM to 9 AM");
                            temp.add("8 AM to 10 AM");
                            inactive_slots_date.put(j, temp);
                        } else if (pickupslot.equals("9 AM to 11 AM")) {
                            temp.add("6 AM to 8 AM");
                            temp.add("7 AM to 9 AM");
                            temp.add("8 AM to 9 AM");
                            temp.add("8 AM to 10 AM");
                            temp.add("9 AM to 10 AM");
                            inactive_slots_date.put(j, temp);
                        } else if (pickupslot.equals("11 AM to 1 PM")) {
                            temp.add("6 AM to 8 AM");
                            temp.add("7 AM to 9 AM");
                            temp.add("8 AM to 9 AM");
                            temp.add("8 AM to 10 AM");
                            temp.add("9 AM to 10 AM");
                            temp.add("9 AM to 11 AM");
                            inactive_slots_date.put(j, temp);
                        } else if (pickupslot.equals("1 PM to 3 PM")) {
                            temp.add("6 AM to 8 AM");
                            temp.add("7 AM to 9 AM");
                            temp.add("8 AM to 9 AM");
                            temp.add("8 AM to 10 AM");
                            temp.add("9 AM to 10 AM");
                            temp.add("9 AM to 11 AM");
                            temp.add("11 AM to 1 PM");
                            inactive_slots_date.put(j, temp);
                        } else if (pickupslot.equals("3 PM to 5 PM")) {
                            temp.add("6 AM to 8 AM");
                            temp.add("7 AM to 9 AM");
                            temp.add("8 AM to 9 AM");
                            temp.add("8 AM to 10 AM");
                            temp.add("9 AM to 10 AM");
                            temp.add("9 AM to 11 AM");
                            temp.add("11 AM to 1 PM");
                            temp.add("1 PM to 3 PM");
                            inactive_slots_date.put(j, temp);
                        } else if (pickupslot.equals("5 PM to 7 PM")) {
                            temp.add("6 AM to 8 AM");
                            temp.add("7 AM to 9 AM");
                            temp.add("8 AM to 9 AM");
                            temp.add("8 AM to 10 AM");
                            temp.add("9 AM to 10 AM");
                            temp.add("9 AM to 11 AM");
                            temp.add("11 AM to 1 PM");
                            temp.add("1 PM to 3 PM");
                            temp.add("3 PM to 5 PM");
                            inactive_slots_date.put(j, temp);
                        } else if (pickupslot.equals("6 PM to 8 PM")) {
                            temp.add("6 AM to 8 AM");
                            temp.add("7 AM to 9 AM");
                            temp.add("8 AM to 9 AM");
                            temp.add("8 AM to 10 AM");
                            temp.add("9 AM to 10 AM");
                            temp.add("9 AM to 11 AM");
                            temp.add("11 AM to 1 PM");
                            temp.add("1 PM to 3 PM");
                            temp.add("3 PM to 5 PM");
                            temp.add("5 PM to 7 PM");
                            inactive_slots_date.put(j, temp);
                        } else if (pickupslot.equals("7 PM to 9 PM")) {
                            temp.add("6 AM to 8 AM");
                            temp.add("7 AM to 9 AM");
                            temp.add("8 AM to 9 AM");
                            temp.add("8 AM to 10 AM");
                            temp.add("9 AM to 10 AM");
                            temp.add("9 AM to 11 AM");
                            temp.add("11 AM to 1 PM");
                            temp.add("1 PM to 3 PM");
                            temp.add("3 PM to 5 PM");
                            temp.add("5 PM to 7 PM");
                            temp.add("6 PM to 8 PM");
                            inactive_slots_date.put(j, temp);
                        } else if (pickupslot.equals("8 PM to 10 PM")) {
                            temp.add("6 AM to 8 AM");
                            temp.add("7 AM to 9 AM");
                            temp.add("8 AM to 9 AM");
                            temp.add("8 AM to 10 AM");
                            temp.add("9 AM to 10 AM");
                            temp.add("9 AM to 11 AM");
                            temp.add("11 AM to 1 PM");
                            temp.add("1 PM to 3 PM");
                            temp.add("3 PM to 5 PM");
                            temp.add("5 PM to 7 PM");
                            temp.add("6 PM to 8 PM");
                            temp.add("7 PM to 9 PM");
                            inactive_slots_date.put(j, temp);
                        } else {
                            inactive_slots_date.put(j, temp);
                        }
                    } else {
                        // Later tabs of a new order follow the same weekday rule: open at
                        // weekends, and on weekdays 1 PM to 3 PM and 3 PM to 5 PM are blocked.
                        if (tabTitles[j].startsWith("Sat") || tabTitles[j].startsWith("Sun")) {
                            inactive_slots_date.put(j, none);
                        } else {
                            temp.add("1 PM to 3 PM");
                            temp.add("3 PM to 5 PM");
                            inactive_slots_date.put(j, temp);
                        }
                    }
                }
            }
        }

    }
}
