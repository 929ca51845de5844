/*
 * ListView adapter over the caller's list, which it holds without copying. Changes to that list
 * show after notifyDataSetChanged.
 */
package com.ixvorix.navAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixvorix.mylaundry.R;
import com.ixvorix.navmodel.TransactionModel;

import java.util.ArrayList;

/**
 * Rows of the MyCash history: title, date and the amount signed "+" for money in and "-" for
 * money out.
 */
public class TransactionAdapter extends BaseAdapter {

	private final ArrayList<TransactionModel> list;
	private final Context context;

	public TransactionAdapter(ArrayList<TransactionModel> list, Context context) {
		this.list = list;
		this.context = context;
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		// The position serves as the id, so ids change when rows are added or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		// Reuses a recycled row when the ListView passes one; only a null convertView is inflated.
		if (rowView == null) {
			rowView = LayoutInflater.from(context).inflate(R.layout.transaction_item, parent, false);
		}
		TransactionModel model = list.get(position);
		((TextView) rowView.findViewById(R.id.title)).setText(model.getTitle());
		((TextView) rowView.findViewById(R.id.date)).setText(model.getDate());
		TextView amount = (TextView) rowView.findViewById(R.id.amount);
		// Any type other than exactly "in", such as "out" or "In", is shown as money out. A null
		// type throws here.
		boolean in = model.getType().equals("in");
		amount.setText((in ? "+ " : "- ") + context.getString(R.string.Rs) + " " + model.getAmount());
		amount.setTextColor(context.getResources().getColor(in ? R.color.greenline : R.color.color_secondary));
		return rowView;
	}
}
