/*
 * Renders invoice line items in a ListView, one row per InvoiceListModel: product name, quantity
 * with its unit, unit price and line total, all in one asset font.
 */
package com.ixvorix.navAdapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixvorix.mylaundry.R;
import com.ixvorix.navmodel.InvoiceListModel;

import java.util.List;

public class InvoiceAdapter extends BaseAdapter {

	private final Context context;
	private final List<InvoiceListModel> list;

	public InvoiceAdapter(Context context, List<InvoiceListModel> list) {
		this.context = context;
		this.list = list;
	}

	public int getCount() {
		return list.size();
	}

	/**
	 * Returns the position, not the model.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused, so every text below is overwritten for the current position.
		View rowView = convertView;
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.invoice_list, null);
		}
		Typeface face = Typeface.createFromAsset(context.getAssets(),
				"font/helvetica-normal.ttf");
		TextView textView = (TextView) rowView
				.findViewById(R.id.invoice_list_pname);
		textView.setTypeface(face);
		TextView qtextview = (TextView) rowView
				.findViewById(R.id.invoice_amount);
		qtextview.setTypeface(face);
		TextView ipriceview = (TextView) rowView
				.findViewById(R.id.invoice_itemprice);
		ipriceview.setTypeface(face);
		TextView itpriceview = (TextView) rowView
				.findViewById(R.id.invoice_items_total_price);
		itpriceview.setTypeface(face);
		textView.setText(list.get(position).getProductname());

		Double quantity;
		Double price;
		quantity = list.get(position).getQuantity();
		price = list.get(position).getPrice();
		// The unit price is shown truncated to a whole number by intValue.
		ipriceview.setText(price.intValue()+"");
		// The total multiplies before casting, so fractions are cut once: quantity 2.5 at price
		// 39.9 gives 99.75, shown as 99, while the unit price shows 39.
		itpriceview.setText((int) (quantity*price)+"");
		// Prints the quantity as a Double followed by the unit, for example "2.0 pcs".
		if (list.get(position).getUnit().equals("pcs")) {
			qtextview.setText(quantity + " "
					+ list.get(position).getUnit());
		} else {
			qtextview.setText(quantity + " "
					+ list.get(position).getUnit());
		}
		return rowView;
	}
}
