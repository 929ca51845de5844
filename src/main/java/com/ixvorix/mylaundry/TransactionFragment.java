/*
 * Reads "data" as a JSON array of transaction objects and "category" from the fragment arguments,
 * then turns each object into a TransactionModel and keeps only those that match the category. The
 * kept list goes to TransactionAdapter. When nothing is kept, the empty-state text is shown in
 * place of the list and divider.
 */
package com.ixvorix.mylaundry;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixvorix.navAdapter.TransactionAdapter;
import com.ixvorix.navmodel.TransactionModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionFragment extends Fragment{
	private ListView listView;
	private View rootview;
	private View divider;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootview = inflater.inflate(R.layout.transaction_frgmnt, container, false);
		Bundle bundle = getArguments();
		listView = (ListView) rootview.findViewById(R.id.transaction_list);
		TextView empty = (TextView)rootview.findViewById(R.id.no_transaction);
		divider = rootview.findViewById(R.id.divider);
		JSONArray jsonArray = null;
		// Whoever creates the fragment must supply both arguments; the category is compared
		// case-sensitively against "ALL", "MONEY IN" and "MONEY OUT".
		String category = bundle.getString("category");
		String data = bundle.getString("data");
		try {
			jsonArray = new JSONArray(data);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		ArrayList<TransactionModel> transactionData = new ArrayList<TransactionModel>();
		for (int index = 0; index < jsonArray.length(); index++) {
			// The try sits inside the loop, so an object lacking any of type, amount, title or
			// date is skipped on its own while the remaining objects still load.
			try {
				JSONObject transactionObject = jsonArray.getJSONObject(index);
				TransactionModel transactionModel = new TransactionModel();
				transactionModel.setType(transactionObject.getString("type"));
				transactionModel.setAmount(transactionObject.getString("amount"));
				transactionModel.setTitle(transactionObject.getString("title"));
				transactionModel.setDate(transactionObject.getString("date"));
				// Example: with category "MONEY IN", a type "in" row is kept and a type "out" row
				// is dropped; with "ALL" both are kept; a type other than "in" or "out" is never
				// kept.
				if(transactionObject.getString("type").equals("in") && (category.equals("ALL") || category.equals("MONEY IN"))){
					transactionData.add(transactionModel);
				}else if(transactionObject.getString("type").equals("out") && (category.equals("ALL") || category.equals("MONEY OUT"))){
					transactionData.add(transactionModel);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if(transactionData.size() == 0){
			empty.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			divider.setVisibility(View.GONE);
			Log.i("empty","empty");
		}else{
			empty.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			divider.setVisibility(View.VISIBLE);
		}
		// The adapter is attached even when the list is empty, so the hidden ListView still holds
		// a valid adapter.
		TransactionAdapter adapter = new TransactionAdapter(transactionData,getActivity());
		listView.setAdapter(adapter);
		listView.deferNotifyDataSetChanged();
		return rootview;
	}

	
}
