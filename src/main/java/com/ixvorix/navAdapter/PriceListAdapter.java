/*
 * Drives the price estimator list. Header rows name a category and open a help image; item rows
 * show a price and a count with plus and minus controls. Each tap changes the item's count in the
 * model, reads the cart's count and total back from the cart TextViews, adjusts them by the item
 * price, recomputes a 15% tax and writes everything back, so those views hold the running totals.
 * Per-category counts are mirrored into the map from PriceEstimator.getCart through modifyCart,
 * and the cart bar appears with the first item and hides when the count returns to zero.
 */
package com.ixvorix.navAdapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixvorix.mylaundry.PriceEstimator;
import com.ixvorix.mylaundry.R;
import com.ixvorix.navmodel.PriceModel;
import com.ixvorix.utill.AppPrefrence;
import com.ixvorix.utill.Constant;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

/**
 * Each priceList entry is either a header, whose item type is "header", or a priced item; getCount
 * counts both kinds.
 */
public class PriceListAdapter extends BaseAdapter {
    private final List<PriceModel> priceList;
    private final RelativeLayout cart;
    private final TextView cartCount_tv;
    private final TextView cartTotal_tv;
    private final TextView plus_sign;
    private final TextView tax;
    private final TextView tax_text;
    private final Context context;
    private final ViewPager viewPager;
    private final ListView listView;
    private final View rootView;
    private final LayoutInflater mInflater;
    private final View cartView;
    /**
     * Working reference used by modifyCart for one category's label-to-count map.
     */
    private Map<String, Integer> item;
    /**
     * Category to (label to count) map, fetched again from PriceEstimator.getCart on every row
     * bind; modifyCart writes into it.
     */
    private Map<String, Map<String, Integer>> cartItems;
    /**
     * Count of the row being bound, used only to fill its count text.
     */
    private int item_count;
    private HeaderViewHolder headerViewHolder;
    /**
     * Refilled from the cart TextViews at the start of every tap, so the text, not these fields,
     * carries the value from one tap to the next.
     */
    private int cartCount;
    private int cartTotal;
    private RowViewHolder rowViewHolder;
    /**
     * The view types that getItemViewType returns. getViewTypeCount must stay at 2.
     */
    private final int VIEW_HEADER = 0;
    private final int VIEW_ROW = 1;
    /**
     * Set to this when a row is first inflated, before any row listener exists; the listeners
     * refresh the list through it.
     */
    private PriceListAdapter adapter;
    /**
     * Every cart widget is looked up once in the view that PriceEstimator.getCartView returns, so
     * that view must exist and hold these ids when the adapter is built; rootView supplies the
     * help overlay.
     */
    public PriceListAdapter(Context context,
                            List<PriceModel> priceList, ListView listView,
                            View rootView) {
        this.priceList = priceList;
        this.context = context;
        this.listView = listView;
        this.rootView = rootView;
        cartView = PriceEstimator.getCartView();
        cart = (RelativeLayout) cartView.findViewById(R.id.cartView);
        cartCount_tv = (TextView) cartView.findViewById(R.id.cart_items);
        cartTotal_tv = (TextView) cartView.findViewById(R.id.cartTotal);
        tax = (TextView) cartView.findViewById(R.id.tax);
        plus_sign = (TextView) cartView.findViewById(R.id.plus_sign);
        tax_text = (TextView) cartView.findViewById(R.id.taxText);
        // The pager's bottom padding is changed when the cart bar is shown or hidden.
        viewPager = (ViewPager) cartView.findViewById(R.id.viewpager);
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    @Override
    public int getCount() {
        return priceList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Any item type other than "header" counts as a row; getItemType must be non-null for
        // every entry.
        return priceList.get(position).getItemType().equals("header") ? VIEW_HEADER : VIEW_ROW;
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // The list recycles views per type, so a convertView passed in here was made for the same
        // type and the holder cast from its tag matches.
        int type = getItemViewType(position);

        switch (type) {

            case VIEW_HEADER:
                // The holder kept in the view's tag saves repeating findViewById when a header
                // view is reused.
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.price_row_header, null);
                    headerViewHolder = new HeaderViewHolder();

                    headerViewHolder.header_tv = (TextView) convertView.findViewById(R.id.header);
                    headerViewHolder.help_view = (ImageView) convertView.findViewById(R.id.help);
                    convertView.setTag(headerViewHolder);
                } else {
                    headerViewHolder = (HeaderViewHolder) convertView.getTag();
                }

                headerViewHolder.header_tv.setText(priceList.get(position).getLabel());
                // Each bind sets a new listener that captures this position, replacing the
                // recycled one.
                headerViewHolder.help_view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
                        int screenWidth = displayMetrics.widthPixels;
                        // The help panel is a square three quarters of the screen width, e.g. 1080
                        // px gives 1080 * 3 / 4 = 810 px per side, centred in its parent.
                        int width = screenWidth * 3 / 4;
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, width);
                        LinearLayout info_ll = (LinearLayout) rootView.findViewById(R.id.info_ll);
                        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                        info_ll.setLayoutParams(lp);
                        RelativeLayout info_rl = (RelativeLayout) rootView.findViewById(R.id.info_rl);
                        info_rl.setVisibility(View.VISIBLE);
                        ImageView info_imageview = (ImageView) rootView.findViewById(R.id.info);
                        info_imageview.setImageResource(R.drawable.logo_grey);
                        Picasso.get().load(priceList.get(position).getImageUrl()).into(info_imageview);

                        Map<String, String> params = new HashMap<>();
                        params.put("mobile", AppPrefrence.getMobile(context));
                        params.put("product","help");
                        params.put("type","help");
                        // Help taps are logged with fixed product and type values, separate from
                        // the plus and minus events.
                        FlurryAgent.logEvent("price_estimator_click",params);
                    }
                });
                break;
            case VIEW_ROW: {
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.price_row, null);
                    adapter = this;
                    rowViewHolder = new RowViewHolder();
                    rowViewHolder.label_tv = (TextView) convertView.findViewById(R.id.label);
                    rowViewHolder.price_tv = (TextView) convertView.findViewById(R.id.price);
                    rowViewHolder.count_tv = (TextView) convertView.findViewById(R.id.count);
                    rowViewHolder.minus_tv = (TextView) convertView.findViewById(R.id.minus);
                    rowViewHolder.plus_tv = (LinearLayout) convertView.findViewById(R.id.plus);
                    rowViewHolder.image_iv = (ImageView) convertView.findViewById(R.id.cloth_thumbnail);
                    convertView.setTag(rowViewHolder);
                } else {
                    rowViewHolder = (RowViewHolder) convertView.getTag();
                }
                // Fills the count text from the model, so a recycled row always shows this item's
                // own count.
                item_count = priceList.get(position).getCount();

                OkHttpClient client = new OkHttpClient();
                Picasso picasso = new Picasso.Builder(this.context)
                        .downloader(new OkHttp3Downloader(client))
                        .build();
                // Thumbnails go through the shared Universal Image Loader instance, which must be
                // initialised before the first row binds.
                ImageLoader.getInstance().displayImage(priceList.get(position).getImageUrl(), rowViewHolder.image_iv);
                rowViewHolder.label_tv.setText(priceList.get(position).getLabel());
                // Price is shown as stored, but the taps parse it as an integer, so it must hold
                // digits only.
                rowViewHolder.price_tv.setText(priceList.get(position).getPrice());
                rowViewHolder.count_tv.setText(item_count + "");
                cartItems = PriceEstimator.getCart();

                rowViewHolder.plus_tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The count is read from the model, not from the row's text, so the model
                        // is the source for each row.
                        int rowCount = priceList.get(position).getCount();
                        String category = priceList.get(position).getCategory();


                        // The cart's count and total live in its TextViews and must hold integer
                        // text, or parseInt throws.
                        cartCount = Integer.parseInt(cartCount_tv.getText().toString());
                        cartTotal = Integer.parseInt(cartTotal_tv.getText().toString());

                        cartCount++;
                        cartTotal = cartTotal + Integer.parseInt(priceList.get(position).getPrice());
                        // Tax is 15% of the new total with integer division, e.g. a total of 250
                        // gives 15 * 250 / 100 = 37, with the fraction dropped.
                        int tax_amount = 15 * cartTotal / 100;
                        cartCount_tv.setText(cartCount + "");
                        cartTotal_tv.setText(cartTotal + "");
                        rowCount = rowCount + 1;
                        rowViewHolder.count_tv.setText(rowCount + "");
                        priceList.get(position).setCount(rowCount);
                        tax.setText(tax_amount + "");
                        tax.setVisibility(View.VISIBLE);
                        tax_text.setVisibility(View.VISIBLE);
                        plus_sign.setVisibility(View.VISIBLE);
                        // Records the new count under the item's category and label before the
                        // list redraws.
                        modifyCart(priceList.get(position).getLabel(), rowCount, category);
                        // Redrawing rebinds every visible row from the model, so the counts shown
                        // match what setCount stored.
                        adapter.notifyDataSetChanged();


                        // Only the first item added shows the cart bar and gives the pager 40 dp
                        // of bottom padding to make room for it.
                        if (cartCount == 1) {
                            cart.setVisibility(View.VISIBLE);
                            viewPager.setPadding(0, 0, 0,
                                    (int) Constant.convertDpToPixel(40, context));
                        }
                        rowViewHolder.count_tv.setText(rowCount + "");
                        Map<String, String> params = new HashMap<>();
                        params.put("mobile", AppPrefrence.getMobile(context));
                        params.put("product",priceList.get(position).getLabel());
                        params.put("type","increment");
                        FlurryAgent.logEvent("price_estimator_click",params);
                    }
                });

                rowViewHolder.minus_tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int rowCount = priceList.get(position).getCount();

                        String category = priceList.get(position).getCategory();
                        // At zero the cart stays unchanged, but the row still saves 0, calls
                        // modifyCart and logs the event.
                        if (rowCount > 0) {
                            cartCount = Integer.parseInt(cartCount_tv.getText().toString());
                            cartTotal = Integer.parseInt(cartTotal_tv.getText().toString());
                            cartCount--;
                            cartTotal = cartTotal - Integer.parseInt(priceList.get(position).getPrice());
                            // Tax follows the reduced total the same way, e.g. 250 minus a price
                            // of 100 leaves 150 and tax 15 * 150 / 100 = 22.
                            int tax_amount = 15 * cartTotal / 100;
                            tax.setText(tax_amount + "");
                            cartCount_tv.setText(cartCount + "");
                            cartTotal_tv.setText(cartTotal + "");
                            rowCount = rowCount - 1;
                            // Removing the last item resets both totals to 0, hides the tax and
                            // the cart bar and removes the pager padding.
                            if (cartCount == 0) {
                                cartTotal_tv.setText(0 + "");
                                cartCount_tv.setText(0 + "");
                                tax.setVisibility(View.INVISIBLE);
                                tax_text.setVisibility(View.INVISIBLE);
                                plus_sign.setVisibility(View.INVISIBLE);
                                cart.setVisibility(View.GONE);
                                viewPager.setPadding(0, 0, 0,
                                        (int) Constant.convertDpToPixel(0, context));
                            }
                        }
                        rowViewHolder.count_tv.setText(rowCount + "");
                        // Saved even when the count stays 0, so modifyCart keeps a 0 entry for the
                        // item instead of removing it.
                        priceList.get(position).setCount(rowCount);
                        modifyCart(priceList.get(position).getLabel(), rowCount, category);
                        adapter.notifyDataSetChanged();

                        Map<String, String> params = new HashMap<>();
                        params.put("mobile", AppPrefrence.getMobile(context));
                        params.put("product",priceList.get(position).getLabel());
                        params.put("type","decrement");
                        FlurryAgent.logEvent("price_estimator_click",params);
                    }
                });
            }
        }
        return convertView;
    }

    /**
     * Sets key's count inside its category's map, creating that map for the category's first item;
     * a count of 0 stays as an entry. E.g. adding one shirt in category wash leaves cartItems
     * holding {wash={shirt=1}}.
     */
    private void modifyCart(String key, int rowCount, String category) {

        if (cartItems.containsKey(category)) {
            item = cartItems.get(category);
        } else {
            item = new HashMap<>();
        }
        item.put(key, rowCount);

        cartItems.put(category, item);
    }

    /**
     * Caches an item row's child views in that row's tag.
     */
    static class RowViewHolder {
        private TextView label_tv;
        private TextView price_tv;
        private TextView count_tv;
        private TextView minus_tv;
        private LinearLayout plus_tv;
        private ImageView image_iv;

    }

    /**
     * Caches a header row's title and help icon in that row's tag.
     */
    static class HeaderViewHolder {
        private TextView header_tv;
        private ImageView help_view;

    }
}
