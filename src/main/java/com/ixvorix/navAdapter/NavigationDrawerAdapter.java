/*
 * Feeds the navigation drawer's RecyclerView from a list of drawer items, inflating one
 * nav_drawer_row per view holder and binding each item's title, icon and position-based
 * decorations. The list passed to the constructor is used directly, so delete changes the caller's
 * list as well.
 */
package com.ixvorix.navAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvorix.mylaundry.R;
import com.ixvorix.navmodel.NavDrawerItem;

import java.util.Collections;
import java.util.List;

public class NavigationDrawerAdapter extends RecyclerView.Adapter<NavigationDrawerAdapter.MyViewHolder> {
    /**
     * The empty default is always replaced in the constructor, which stores the caller's list and
     * not a copy.
     */
    List<NavDrawerItem> data = Collections.emptyList();
    private final Context context;
    private final LayoutInflater inflater;

    public NavigationDrawerAdapter(Context context, List<NavDrawerItem> data) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.data = data;
    }

    /**
     * The list must support removal. notifyItemRemoved updates only that row, and every later item
     * shifts up by one position.
     */
    public void delete(int position) {
        data.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with false gives the row its layout params without attaching it;
        // RecyclerView adds it itself.
        View v = inflater.inflate(R.layout.nav_drawer_row, parent, false);
        MyViewHolder holder = new MyViewHolder(v);

        return holder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        NavDrawerItem current = data.get(position);
        holder.title.setText(current.getTitle());
        holder.img.setImageResource(current.getIcon());
        // Decorations are tied to positions 4, 5 and 6. Deleting or reordering items moves them
        // onto other entries. Position 5 gets both the divider and the "new" label. A rebound row
        // starts with all three hidden.
        holder.divider.setVisibility(View.GONE);
        holder.divider2.setVisibility(View.GONE);
        holder.new_tv.setVisibility(View.GONE);
        if (position == 5) {
            holder.divider.setVisibility(View.VISIBLE);
            holder.new_tv.setVisibility(View.VISIBLE);
        } else if (position == 6)
            holder.divider2.setVisibility(View.VISIBLE);
        else if (position == 4)
            holder.new_tv.setVisibility(View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Looks up each row's child views once, so binding only sets their content and visibility.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        ImageView img;
        View divider, divider2;
        TextView new_tv;

        public MyViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.nav_drawer_title);
            img = (ImageView) itemView.findViewById(R.id.nav_drawer_icon);
            divider = itemView.findViewById(R.id.nav_drawer_menu_divider);
            divider2 = itemView.findViewById(R.id.nav_drawer_menu_divider2);
            new_tv = (TextView) itemView.findViewById(R.id.new_nav);
        }
    }
}
