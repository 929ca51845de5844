/*
 * Binds each order in the list to a booking row: pickup, delivery and order dates, the sales order
 * number, bill amounts, a five-step progress track and two action buttons whose icons, labels and
 * tags depend on the order status. getView first resets every row to the same defaults, then one
 * status branch overrides part of them, so a recycled row never keeps another order's look. The
 * button listeners read the tag at click time and dispatch to rescheduling, calling the rider,
 * mailing an issue, paying or cancelling. set_active_icons works on the icon and line arrays that
 * getView has just filled, so it only makes sense after those lookups.
 */
package com.ixvorix.navAdapter;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.ixvorix.mylaundry.MainActivity;
import com.ixvorix.mylaundry.PaytmTransaction;
import com.ixvorix.mylaundry.R;
import com.ixvorix.mylaundry.ScheduleActivity;
import com.ixvorix.navmodel.OrderListModel;
import com.ixvorix.utill.AppPrefrence;
import com.ixvorix.utill.CancelOrder;
import com.ixvorix.volley.EmptyUtility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListAdapter extends BaseAdapter implements View.OnClickListener {
    private final Context context;
    private final List<OrderListModel> orderList;
    private final ListView listView;
    private final ListAdapter adapter;
    /**
     * These arrays and the button fields are shared by all rows, and each getView call refills
     * them from the row being bound. Lines use slots 0 to 3 only, one between each pair of the
     * five icons.
     */
    private final ImageView status_icons[] = new ImageView[5];
    private final View status_line[] = new View[5];
    private ImageView action_btn_1_icon, action_btn_2_icon;
    private TextView action_btn_1_tv, action_btn_2_tv, total_payable_tv;
    private RelativeLayout action_btn_1_rl, action_btn_2_rl;
    private Dialog dialog;


    public ListAdapter(Context context, List<OrderListModel> orderList, ListView listView) {
        this.context = context;
        this.orderList = orderList;
        this.listView = listView;
        this.adapter = this;
    }


    public Object getItem(int pos) {
        return null;
    }

    /**
     * The id is the row position itself, so ids follow list order and change if orders are
     * inserted or removed.
     */
    public long getItemId(int pos) {
        return pos;
    }


    public int getCount() {

        return orderList.size();
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        // A recycled row is reused as is, which is why everything below is set on every call
        // rather than only after inflating.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.mybooking_row, null);
        }

        //INTIALIZE CONTROLS
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "font/helvetica-normal.ttf");
        // Every text view gets the Helvetica asset font, which is loaded again from assets on each
        // bind.
        TextView pickupdate = (TextView) convertView.findViewById(R.id.pickup_date_time);
        pickupdate.setTypeface(tf);

        TextView pickup_time_title = (TextView) convertView.findViewById(R.id.pickup_time_title);
        pickup_time_title.setTypeface(tf);

        TextView deliverydate = (TextView) convertView.findViewById(R.id.delivery_date_time);
        deliverydate.setTypeface(tf);

        TextView delivery_time_title = (TextView) convertView.findViewById(R.id.delivery_time_title);
        delivery_time_title.setTypeface(tf);

        TextView so = (TextView) convertView.findViewById(R.id.so);
        so.setTypeface(tf);

        TextView status = (TextView) convertView.findViewById(R.id.status);
        status.setTypeface(tf);

        TextView total_bill = (TextView) convertView.findViewById(R.id.total_bill);
        total_bill.setTypeface(tf);

        TextView total_payable = (TextView) convertView.findViewById(R.id.total_payable);
        total_payable.setTypeface(tf);

        TextView order_date = (TextView) convertView.findViewById(R.id.order_date_time);
        order_date.setTypeface(tf);

        action_btn_1_rl = (RelativeLayout) convertView.findViewById(R.id.action_btn_1);
        action_btn_2_rl = (RelativeLayout) convertView.findViewById(R.id.action_btn_2);

        action_btn_1_icon = (ImageView) convertView.findViewById(R.id.action_btn_1_icon);
        action_btn_2_icon = (ImageView) convertView.findViewById(R.id.action_btn_2_icon);
        action_btn_1_tv = (TextView) convertView.findViewById(R.id.action_btn_1_title);
        action_btn_2_tv = (TextView) convertView.findViewById(R.id.action_btn_2_title);


        //set data
        pickupdate.setText(get_formatted_date(orderList.get(position).getPickupdate(), "dd MMM''yy") + " - " + orderList.get(position).getPickuptime());
        deliverydate.setText(get_formatted_date(orderList.get(position).getDeliveryDate(), "dd MMM''yy") + " - " + orderList.get(position).getDeliveryTime());
        order_date.setText(orderList.get(position).getOrderdate());
        so.setText(orderList.get(position).getSalesorder_id());
        // The total bill string from the model is expected to hold a whole number when it is not
        // empty.
        String amount = orderList.get(position).getTotalbill();
        if (!EmptyUtility.isEmpty(amount)) {
            // The round trip through Integer drops leading zeros, e.g. "0450" becomes "450" and
            // the label reads "Rs 450/-". An empty bill leaves "Rs /-".
            amount = "" + Integer.valueOf(amount);
        } else {
            amount = "";
        }
        amount = "Rs " + amount + "/-";

        // The payable amount is shown exactly as the model gives it, with no number conversion.
        String temp_total_payable = "Rs " + orderList.get(position).getTotal_payable() + "/-";


        //Status Lines
        status_line[0] = convertView.findViewById(R.id.mybooking_line1);
        status_line[1] = convertView.findViewById(R.id.mybooking_line2);
        status_line[2] = convertView.findViewById(R.id.mybooking_line3);
        status_line[3] = convertView.findViewById(R.id.mybooking_line4);

        //Status Icons
        status_icons[0] = (ImageView) convertView.findViewById(R.id.mybooking_status1);
        status_icons[1] = (ImageView) convertView.findViewById(R.id.mybooking_status2);
        status_icons[2] = (ImageView) convertView.findViewById(R.id.mybooking_status3);
        status_icons[3] = (ImageView) convertView.findViewById(R.id.mybooking_status4);
        status_icons[4] = (ImageView) convertView.findViewById(R.id.mybooking_status5);

        String temp_status = orderList.get(position).getOrdderStatus();
        //Default - grey out all status icons and lines
        status_line[0].setBackgroundResource(R.color.greyline);
        status_line[1].setBackgroundResource(R.color.greyline);
        status_line[2].setBackgroundResource(R.color.greyline);
        status_line[3].setBackgroundResource(R.color.greyline);

        status_icons[0].setImageResource(R.drawable.status_1);
        status_icons[1].setImageResource(R.drawable.status_2);
        status_icons[2].setImageResource(R.drawable.status_3);
        status_icons[3].setImageResource(R.drawable.status_4);
        status_icons[4].setImageResource(R.drawable.status_5);

        // Green is the default status color. Only the Cancelled branch turns it red.
        status.setTextColor(Color.parseColor("#00ce00"));

        //Button Visibility
        action_btn_1_rl.setVisibility(View.VISIBLE);
        action_btn_2_rl.setVisibility(View.VISIBLE);

        //Button icons and text
        action_btn_1_icon.setImageResource(R.drawable.calendar_edit);
        action_btn_1_tv.setText("Reschedule");
        action_btn_1_rl.setTag("Reschedule");
        // The second button has no default action; the statuses below set it.
        action_btn_2_tv.setText("");
        action_btn_2_rl.setTag("");

        //Other field Text
        total_bill.setText("Invoice Not Generated");
        total_payable.setText("Invoice Not Generated");
        pickup_time_title.setText("Pickup By");
        delivery_time_title.setText("Delivery By");

        //Get Payment Status
        String payment_status = orderList.get(position).getPayment_status();

//        If Order Confirmed

        if (temp_status.equals("Vendor Assigned")) {
            set_active_icons(1);
            status.setText("Order Confirmed");
            action_btn_2_icon.setImageResource(R.drawable.cancel);
            action_btn_2_tv.setText("Cancel");
            action_btn_2_rl.setTag("Cancel");
        } else if (temp_status.equals("Created")) {
            status.setText("Order Placed");
            set_active_icons(1);
            action_btn_2_icon.setImageResource(R.drawable.cancel);
            action_btn_2_tv.setText("Cancel");
            action_btn_2_rl.setTag("Cancel");
        }


//        If pickup rider is assigned
        else if (temp_status.equals("Pickup Rider Assigned")) {
            set_active_icons(2);
            status.setText(temp_status);
            action_btn_2_icon.setImageResource(R.drawable.call_icon);
            action_btn_2_tv.setText("Call Rider");
            action_btn_2_rl.setTag("Call");
        }
//        if pickup is done
        else if (temp_status.equals("Pickup Done")) {
            status.setText("In Processing");
            set_active_icons(3);
            pickup_time_title.setText("Picked Up By");
            action_btn_2_rl.setVisibility(View.GONE);
        }
//        if Bill is Generated
        else if (temp_status.equals("Invoice Created")) {
            set_active_icons(3);
            // At the invoice stage the processing status only picks between two labels. The
            // progress track stays at three steps either way.
            if (orderList.get(position).getProcessing_status().equals("Ready for Delivery")) {
                status.setText("Ready for Delivery");
            } else
                status.setText("In Processing");
            action_btn_2_icon.setImageResource(R.drawable.credit_card);
            action_btn_2_tv.setText(payment_status);
            action_btn_2_rl.setTag(payment_status);
            pickup_time_title.setText("Picked Up By");
            total_bill.setText(amount);
            total_payable.setText(temp_total_payable);
        }
//        if order is out for delivery
        else if (temp_status.equals("Out for Delivery")) {
            // Out for Delivery reuses the first button for calling the rider. Its "Call" tag sends
            // clicks to the same handler as the second button's Call Rider.
            set_active_icons(4);
            status.setText(temp_status);
            pickup_time_title.setText("Picked Up By");
            total_bill.setText(amount);
            total_payable.setText(temp_total_payable);
            action_btn_2_icon.setImageResource(R.drawable.credit_card);
            action_btn_2_tv.setText(payment_status);
            action_btn_2_rl.setTag(payment_status);
            //Button1
            action_btn_1_icon.setImageResource(R.drawable.call_icon);
            action_btn_1_tv.setText("Call Rider");
            action_btn_1_rl.setTag("Call");
       }
//        if Order is Delivered
        else if (temp_status.equals("Delivered")) {
            // Five steps light all five icons and turn all four connecting lines green.
            set_active_icons(5);
            status.setText(temp_status);
            pickup_time_title.setText("Picked Up By");
            delivery_time_title.setText("Delivered By");
            total_bill.setText(amount);
            total_payable.setText(temp_total_payable);

            action_btn_2_icon.setImageResource(R.drawable.credit_card);
            action_btn_2_tv.setText(payment_status);
            action_btn_2_rl.setTag(payment_status);
            //Button1
            action_btn_1_icon.setImageResource(R.drawable.warning);
            action_btn_1_tv.setText("Report Issue");
            action_btn_1_rl.setTag("Issue");

        }
//        if Order is Cancelled
        else if (temp_status.equals("Cancelled")) {
            status.setText(temp_status);
            status.setTextColor(Color.parseColor("#ff0000"));

            //Hide Buttons
            action_btn_1_rl.setVisibility(View.GONE);
            action_btn_2_rl.setVisibility(View.GONE);
        }


        // A new listener replaces the old one on every bind, and it captures this bind's position.
        // Because the tag is read when the click happens, the action always matches the label last
        // set for this row.
        action_btn_1_rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String tag = view.getTag().toString();
                if (tag.equals("Reschedule")) {
                    reschedule_order(position);
                } else if (tag.equals("Call")) {
                    call_rider(position);
                } else if (tag.equals("Issue")) {
                    sendmail(position);
                }

            }
        });

        // Tags not listed here, such as the empty default or a payment status other than "Pay
        // Now", are ignored.
        action_btn_2_rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String tag = view.getTag().toString();
                if (tag.equals("Pay Now")) {
                    pay_now(position);
                } else if (tag.equals("Cancel")) {
                    cancelOrder(position);
                } else if (tag.equals("Call")) {
                    call_rider(position);
                }

            }
        });
        return convertView;

    }

    @Override
    public void onClick(View view) {
        // Any view that uses the adapter as its click listener triggers a full redraw of the list.
        this.notifyDataSetChanged();
    }

    /**
     * Converts a "yyyy-MM-dd" date string into the given pattern. With "dd MMM''yy" the result is
     * the day, a short month name, an apostrophe and a two-digit year. Empty input and the two
     * placeholder dates give an empty string.
     */
    public String get_formatted_date(String date, String format)

    {
        if (!EmptyUtility.isEmpty(date)) {
            if (date.equals("1970-01-01") || date.equals("0000-00-00")) {
                return "";

            }
        } else {
            return "";
        }
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

        Date tempdate = null;
        // If the pattern is invalid or the input does not parse, the exception is only logged and
        // the method returns the input text unchanged.
        try {
            tempdate = formatter.parse(date);
            formatter = new SimpleDateFormat(format);
            date = formatter.format(tempdate);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }

    public void set_active_icons(int steps) {
        String pkg = context.getPackageName();
        for (int i = 0; i < steps; i++) {
            Resources res = context.getResources();
            // The drawable is found by name at runtime. getIdentifier returns 0 when no drawable
            // has that name.
            int resId = res.getIdentifier("status_" + (i + 1) + "_active", "drawable", pkg);
            Log.i("resource", "status_" + (i + 1) + "_active--" + resId + R.drawable.status_1_active);
            status_icons[i].setImageResource(resId);
            // Line i-1 joins icon i-1 to icon i, so it turns green only once both ends are active.
            // That is why the first icon alone colors no line.
            if (i > 0) {
                status_line[i - 1].setBackgroundResource(R.color.greenline);
            }
        }
    }

    /**
     * Opens the scheduling screen prefilled with this order's wash types, turnaround, formatted
     * pickup and delivery dates and times, status, id and whether it can be preponed, then logs an
     * analytics event with the stored mobile number.
     */
    private void reschedule_order(int position) {
        Intent intent = new Intent(context, ScheduleActivity.class);
        ArrayList<String> washtype = new ArrayList<>();
        String instruction = orderList.get(position).getInstruction();
        String category = orderList.get(position).getCategory();

        // Wash types come from the comma-separated instruction when there is one, trimmed item by
        // item. Otherwise the category decides: "Laundry" maps to "Wash & Fold" and any other
        // category to "Dry Clean".
        if (EmptyUtility.isNotEmpty(instruction)) {
            String[] ins = instruction.split(",");
            for (int i = 0; i < ins.length; i++) {
                washtype.add(ins[i].trim());
            }
        } else if (EmptyUtility.isNotEmpty(category)) {
            if (category.equals("Laundry")) {
                washtype.add("Wash & Fold");
            } else {
                washtype.add("Dry Clean");
            }
        }
        // When neither source gives a wash type, "Wash & Fold" is the fallback, so the list passed
        // on is never empty.
        if (washtype.size() == 0) {
            washtype.add("Wash & Fold");
        }
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("washType", washtype);
        Log.i("po", orderList.get(position).getTurnaround());
        // The turnaround must be integer text, because it is parsed before the activity starts.
        bundle.putInt("turnaround", Integer.parseInt(orderList.get(position).getTurnaround()));
        intent.putExtra("data_bundle", bundle);
        // The dates are reformatted to "dd-MM-yyyy" for the scheduling screen, or sent as empty
        // strings for the placeholder dates.
        intent.putExtra("pickup_date", get_formatted_date(orderList.get(position).getPickupdate(), "dd-MM-yyyy"));
        intent.putExtra("pickup_time", orderList.get(position).getPickuptime());
        intent.putExtra("delivery_date", get_formatted_date(orderList.get(position).getDeliveryDate(), "dd-MM-yyyy"));
        intent.putExtra("delivery_time", orderList.get(position).getDeliveryTime());
        intent.putExtra("status", orderList.get(position).getOrdderStatus());
        intent.putExtra("salesorderid", orderList.get(position).getOrderid());
        intent.putExtra("isPreponable", orderList.get(position).isPreponable());
        context.startActivity(intent);
        Map<String, String> params = new HashMap<>();
        String mobile = AppPrefrence.getMobile(context);
        params.put("mobile", mobile);
        FlurryAgent.logEvent("Reschedule Clicked on my orders", params);
    }

    /**
     * The rider field is expected to look like "name-number". The part after the first hyphen is
     * dialled.
     */
    private void call_rider(int position) {
        String rider = orderList.get(position).getRider();
        String[] temp = rider.split("-");
        Intent intent = new Intent(Intent.ACTION_CALL);
        String mobile = "";
        // When there is no hyphen, or nothing after it, the number stays empty and the toast is
        // shown instead of a call.
        if (temp.length > 1) mobile = temp[1];
        // Only numbers longer than 8 characters are dialled. ACTION_CALL places the call directly
        // rather than opening the dialer.
        if (mobile != null && mobile.length() > 8) {
            intent.setData(Uri.parse("tel:" + mobile));
            context.startActivity(intent);
        } else {
            Toast.makeText(context, "Rider number not available.", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Builds a payment transaction from the order's payable amount, contact id, status, order id
     * and sales order id, then asks it to fetch a payment id and start the payment.
     */
    private void pay_now(int position) {
        OrderListModel orderlistmodel = orderList.get(position);
        PaytmTransaction paytm_transaction = new PaytmTransaction("",
                orderlistmodel.getTotal_payable(), orderlistmodel.getContactid(), orderlistmodel.getOrdderStatus(),
                orderlistmodel.getOrderid(), orderlistmodel.getSalesorder_id(), context, "");
        paytm_transaction.get_paytm_id_n_start_payment();
    }


    /**
     * Asks CancelOrder to cancel this order. On success the app returns to MainActivity with
     * extras for its review section; on error a connectivity toast is shown.
     */
    private void cancelOrder(int position) {
        CancelOrder.CancelOrderInterface cancelOrderInterface = new CancelOrder.CancelOrderInterface() {
            @Override
            public void onResult() {
                Intent intent = new Intent(context, MainActivity.class);
                intent.putExtra("SESSION_ID", "1");
                intent.putExtra("id", 1);
                intent.putExtra("Context", "Review");
                context.startActivity(intent);
            }

            @Override
            public void onError() {
                Toast.makeText(context, "Please check your internet connection", Toast.LENGTH_LONG).show();
            }
        };

        CancelOrder cancelOrder = new CancelOrder(cancelOrderInterface, context, orderList.get(position).getOrderid());
        cancelOrder.cancel_order();
    }

    /**
     * Opens a mail composer addressed to the orders mailbox, with the sales order number in the
     * subject and a single space as body.
     */
    private void sendmail(int position) {
        String so = orderList.get(position).getSalesorder_id();
        // ACTION_SENDTO with a mailto Uri limits the targets to apps that handle email.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", "orders@laundry.example", null));
        intent.putExtra(Intent.EXTRA_SUBJECT, "User query - Order#" + so);
        intent.putExtra(Intent.EXTRA_TEXT, " ");

        // Without any email app, starting the chooser throws ActivityNotFoundException, which
        // becomes a short toast.
        try {
            context.startActivity(Intent.createChooser(intent, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, "There is no email client installed.", Toast.LENGTH_SHORT).show();
        }

    }


}
