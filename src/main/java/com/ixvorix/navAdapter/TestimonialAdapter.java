/*
 * Pages through testimonials, inflating one card per position with name, profession, text and a
 * Picasso-loaded photo, and keeps a row of dot indicators beside the pager. set_data swaps the
 * list and calls notifyDataSetChanged, which this class overrides to rebuild the dots with the
 * first one filled. add_indicator can be called with another position to move the filled dot.
 */
package com.ixvorix.navAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.ixvorix.mylaundry.R;
import com.ixvorix.navmodel.TestimonialModel;
import com.ixvorix.utill.Constant;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class TestimonialAdapter extends PagerAdapter {
    private ArrayList<TestimonialModel> modelList;
    private final Context mContext;
    private final LayoutInflater mLayoutInflater;
    private final LinearLayout indicator_ll;
    public TestimonialAdapter(Context context, ArrayList<TestimonialModel> modelList, LinearLayout indicatorLinearlayout) {
        mContext = context;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.modelList=modelList;
        this.indicator_ll=indicatorLinearlayout;
    }

    @Override
    public int getCount() {
        return modelList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page is identified by the very view instantiateItem returns; the cast requires the
        // testimonial item layout's root to be a LinearLayout.
        return view == ((LinearLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView = mLayoutInflater.inflate(R.layout.testimonial_item, container, false);
        ImageView profile_image = (ImageView) itemView.findViewById(R.id.nav_profile_image);
        TextView name_tv = (TextView) itemView.findViewById(R.id.name);
        TextView profession_tv = (TextView) itemView.findViewById(R.id.proefession);
        TextView testimonial_tv = (TextView) itemView.findViewById(R.id.testimonial);

        name_tv.setText(modelList.get(position).getName());
        profession_tv.setText(modelList.get(position).getProfession());
        testimonial_tv.setText(modelList.get(position).getTestimonial());

        Picasso.get().load(modelList.get(position).getImage_url()).into(profile_image);

        // The pager does not attach pages itself, so the view is added here and returned as the
        // page's key.
        container.addView(itemView);

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the same view that instantiateItem returned as the key.
        container.removeView((LinearLayout) object);
    }

    @Override
    public void notifyDataSetChanged(){
        super.notifyDataSetChanged();
        // Dots are rebuilt after every data change with the first one filled, whichever page is
        // showing.
        add_indicator(0);
    }

    public void add_indicator(int position) {
        indicator_ll.removeAllViews();
        // A single 8 dp square params object with a 3 dp left margin is shared by every dot.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int)Constant.convertDpToPixel(8, mContext),(int)Constant.convertDpToPixel(8, mContext));
        lp.setMargins((int)Constant.convertDpToPixel(3, mContext),0,0,0);


        for(int i=0;i<modelList.size();i++) {
            TextView tv = new TextView(mContext);

            // A position outside the list leaves every dot hollow.
            if(i==position) {
                tv.setBackgroundResource(R.drawable.circle_dot_solid);
            } else {
                tv.setBackgroundResource(R.drawable.circle_dot);
            }

            // The tag lets a caller find a dot by index, e.g. "indicator-2" for the third dot.
            tv.setTag("indicator-"+i);
            tv.setLayoutParams(lp);

            indicator_ll.addView(tv);
        }

    }

    public void set_data(ArrayList<TestimonialModel> modelList) {
        this.modelList=modelList;
        notifyDataSetChanged();
    }

}
