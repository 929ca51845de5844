/*
 * Feeds a RecyclerView in one of two fixed modes chosen at construction. Mode 0 shows icon cards
 * from the feature models, and any other value shows a bulleted list of key-point strings. The
 * mode, not the viewType argument, picks the layout and holder, the cast in onBindViewHolder and
 * the list that getItemCount sizes, so all three stay in step. One color tints either the card
 * icons or the bullet text.
 */
package com.ixvorix.navAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvorix.mylaundry.R;
import com.ixvorix.navmodel.FeatureItemModel;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class FeaturesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final ArrayList<FeatureItemModel> features;
    private final Context context;
    /**
     * Applies to every row; getItemViewType is not overridden, so the per-row viewType passed in
     * is always the default.
     */
    private final int mViewType;
    private final ArrayList<String> keyPoints;
    /**
     * Color int used as a tint filter on card icons and as the text color of bullets.
     */
    private final int color;

    public FeaturesAdapter(Context context,ArrayList<FeatureItemModel> features,ArrayList<String> keyPoints,int mViewType,int color){
        this.context = context;
        this.mViewType = mViewType;
        this.features = features;
        this.keyPoints = keyPoints;
        this.color = color;

    }
    /**
     * Holder for mode 0 rows, carrying a heading, a description and an icon.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {

        TextView itemHeading,itemDesc;
        ImageView itemImage;
        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            itemHeading = itemView.findViewById(R.id.tv_item_heading);
            itemDesc = itemView.findViewById(R.id.tv_item_desc);
            itemImage = itemView.findViewById(R.id.iv_item_icon);

        }
    }
    /**
     * Holder for key-point rows, carrying a bullet text view and the point's text.
     */
    class MyViewHolderPoints extends RecyclerView.ViewHolder{
        TextView itemPointsIcon;
        TextView itemPointsdesc;
        public MyViewHolderPoints(@NonNull View itemView) {
            super(itemView);
            itemPointsIcon = itemView.findViewById(R.id.tv_point_item_icon);
            itemPointsdesc = itemView.findViewById(R.id.tv_point_item);

        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View v;
        // Both branches inflate with attachToRoot false, so the RecyclerView adds the view itself.
        if(mViewType == 0) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.feature_item, parent, false);
            return new MyViewHolder(v);
        }else{
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.features_advantage_item,parent,false);
            return new MyViewHolderPoints(v);
        }

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if(mViewType == 0) {
            MyViewHolder itemHolder = (MyViewHolder) holder;
            // The filter is set before loading, so whatever image Picasso later delivers is drawn
            // tinted with the chosen color.
            itemHolder.itemImage.setColorFilter(color);
            Picasso.get().load(features.get(position).getIcon()).into(itemHolder.itemImage);
            itemHolder.itemHeading.setText(features.get(position).getHeading());
            itemHolder.itemDesc.setText(features.get(position).getDesc());
        }else{
            MyViewHolderPoints holderPoints = (MyViewHolderPoints) holder;
            holderPoints.itemPointsIcon.setTextColor(color);
            // Position indexes keyPoints directly, matching the count getItemCount returns in this
            // mode.
            holderPoints.itemPointsdesc.setText(keyPoints.get(position));
        }

    }

    @Override
    public int getItemCount() {
        // The count comes from whichever list the mode uses; the other list is never read.
        if(mViewType == 0)
            return features.size();
        else
            return keyPoints.size();
    }
}
