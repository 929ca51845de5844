/*
 * Pages a ViewPager through a list of image URLs, one inflated slide per entry. The literal
 * "default_home_image" selects a bundled drawable instead of a Picasso download. Each page takes
 * 97% of the pager width, so the neighbouring slide shows at the edge.
 */
package com.ixvorix.navAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.ixvorix.mylaundry.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class HomeSliderAdapter extends PagerAdapter {
    private final ArrayList<String> sliderUrlArray;
    private final Context mContext;
    private final LayoutInflater mLayoutInflater;

    public HomeSliderAdapter(Context context, ArrayList<String> list ) {
        mContext = context;
        sliderUrlArray = list;
        mLayoutInflater = (LayoutInflater) mContext.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return sliderUrlArray.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated without attaching; the explicit addView below is what puts the page in the
        // container.
        View itemView = mLayoutInflater.inflate(R.layout.home_slider_item, container, false);

        ImageView imageView = itemView.findViewById(R.id.slider_image);
        if(sliderUrlArray.get(position).equals("default_home_image"))
            imageView.setImageResource(R.drawable.dc_fe);
        else
            Picasso.get().load(sliderUrlArray.get(position)).into(imageView);

        container.addView(itemView);

        return itemView;
    }

    @Override
    public float getPageWidth(int position){
        // Each page gets 0.97 of the width, leaving 3% for the next page to peek in; a 1000 px
        // pager shows 970 px of the current slide.
        return 0.97f;

    }
    

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast relies on the root of home_slider_item being a LinearLayout, the same view
        // instantiateItem returned as the key.
        container.removeView((LinearLayout) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key object is the page view itself, so an identity comparison matches it.
        return view == ((LinearLayout) object);
    }


}
