/*
 * Shows saved delivery addresses as radio-button rows and lets the user pick, edit or delete one.
 * getView binds each row from addressList. Tapping the row or its radio button records the chosen
 * model, copies its fields into static fields on SelectAddress and reports back through
 * changeAddressList.selectaddress. Delete asks for confirmation and sends a request with the
 * address's server id; a non-null reply triggers performaction so the host can refresh. Edit opens
 * AddAddress preloaded with the row's fields.
 */
package com.ixvorix.navAdapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.ixvorix.HelperEditProfile;
import com.ixvorix.mylaundry.AddAddress;
import com.ixvorix.mylaundry.R;
import com.ixvorix.mylaundry.SelectAddress;
import com.ixvorix.navmodel.AddressListModel;
import com.ixvorix.utill.AppPrefrence;
import com.ixvorix.utill.Callback;
import com.ixvorix.utill.Pickhelper;
import com.ixvorix.utill.PostRequest;
import com.rey.material.widget.RadioButton;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddressAdapter extends BaseAdapter implements View.OnClickListener {
	/**
	 * Radio button currently shown checked, kept so the next selection can uncheck it without
	 * redrawing the list.
	 */
	RadioButton selected = null;
	/**
	 * Model the user picked, compared by reference in getView, so it survives row recycling while
	 * the button held in selected may not.
	 */
	private AddressListModel selectedAddress;
	private final Context context;
	private final List<AddressListModel> addressList;
	private int checkadd;
	private String contextstring;
	private SQLiteDatabase db;
	private Pickhelper dbhelper;
	/**
	 * Host callback that must be non-null, since both the select and delete paths call it without
	 * a check.
	 */
	changeAddressList changeAddressListlistener;
	private AddressAdapter adapter;

	/**
	 * Implemented by the host: performaction runs after a confirmed delete gets a reply, and
	 * selectaddress receives "done" after a row is picked.
	 */
	public interface changeAddressList {
		void performaction();

		void selectaddress(String status);
	}

	public AddressAdapter(Context context, List<AddressListModel> addresslist,
			changeAddressList listener) {
		this.context = context;
		this.addressList = addresslist;
		changeAddressListlistener = listener;
	}

	public int getCount() {
		return addressList.size();
	}

	/**
	 * Returns the position itself, not the model, so callers wanting the address must read the
	 * list they passed in.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as is, so every listener and text below is reset for the
		// current position on each call.
		View view = convertView;
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.address_row, null);
		}
		final AddressListModel addressListModel = addressList.get(position);

		Typeface face = Typeface.createFromAsset(context.getAssets(),
				"font/helvetica-normal.ttf");
		this.adapter = this;
		final RadioButton rb = (RadioButton) view
				.findViewById(R.id.radio_address);
		final LinearLayout layout = (LinearLayout) view
				.findViewById(R.id.addressDetail);

		rb.setTypeface(face);
		// A recycled row shows its own address's state, not the one it showed before.
		rb.setChecked(addressListModel == selectedAddress);
		// If the recycled button was the tracked one but now shows another address, the reference
		// is dropped so a later tap does not uncheck an unrelated row.
		if (rb.isChecked())
			selected = rb;
		else if (selected == rb)
			selected = null;
		// Same selection handler for the row and its radio button
		View.OnClickListener selectListener = new View.OnClickListener() {

			public void onClick(View view) {
				// Unchecking the previous row before checking this one keeps at most one button
				// checked.
				if (selected != null)
					selected.setChecked(false);
				rb.setChecked(true);
				selected = rb;
				selectedAddress = addressListModel;
				// The chosen address is handed over through static fields on SelectAddress before
				// the selectaddress callback fires.
				SelectAddress.FLATNO = addressListModel.getFlatno();
				SelectAddress.LANDMARK = addressListModel.getLandmark();
				SelectAddress.AREATYPE = addressListModel.getType();
				SelectAddress.CHOOSELOCALITY = addressListModel
						.getChooselocation();
				SelectAddress.DELIVERYAREA = addressListModel.getCity();
				changeAddressListlistener.selectaddress("done");
			}

		};
		layout.setOnClickListener(selectListener);
		rb.setOnClickListener(selectListener);

		view.findViewById(R.id.delete).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View view) {
						// Shows the confirmation and logs a "clicked" event right away, before the
						// user answers.
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setMessage("Are you sure you want to delete this address?");
						// The positive slot carries the "No" label: it only closes the dialog and
						// logs "no_clicked", while deletion sits on the negative "Yes" button.
						builder.setPositiveButton("No",
								new DialogInterface.OnClickListener() {

									public void onClick(
											DialogInterface dialog, int which) {
										dialog.cancel();
										Map<String, String> param = new HashMap<String, String>();
										param.put("mobile",
												AppPrefrence
														.getMobile(context));
										param.put("activity", "no_clicked");
										FlurryAgent.logEvent("Remove address",
												param);
									}

								});
						builder.setNegativeButton("Yes",
								new DialogInterface.OnClickListener() {

									public void onClick(
											DialogInterface dialog, int which) {
										// Builds the delete request from the stored contact id and
										// the row's server id, passed as query parameters on a
										// POST with an empty body.
										String url = "https://crm.washapp.example/ums_integration/web_usersaddresssaved.php?"
												+ "contactid="
												+ HelperEditProfile.read(
														"contactid",
														"")
												+ "&" + "mode=delete&id="
												+ addressListModel.getServer_id();
										new PostRequest(
												resultdeleteaddress, url, "POST",
												"").execute();
									}

									// Field initialised when the listener object is created, so it
									// exists before onClick can run.
									final Callback resultdeleteaddress = new Callback() {

										public void result(String s) {
											// Any non-null reply counts as success; the list is
											// not changed here, and the host reloads it through
											// performaction.
											if (s != null)
												changeAddressListlistener
														.performaction();
										}

									};
								});
						builder.show();
						Map<String, String> map = new HashMap<String, String>();
						map.put("mobile", AppPrefrence.getMobile(context));
						map.put("activity", "clicked");
						FlurryAgent.logEvent("Remove address", map);
					}
				});
		view.findViewById(R.id.edit).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View view) {
						// Edit mode passes every field plus the server id as primary_key, so
						// AddAddress can prefill and update the same record.
						Intent intent = new Intent(context, AddAddress.class);
						intent.putExtra("mode", "Edit");
						intent.putExtra("primary_key",
								addressListModel.getServer_id());
						intent.putExtra("city", addressListModel.getCity());
						intent.putExtra("flat_no", addressListModel.getFlatno());
						intent.putExtra("landmark",
								addressListModel.getLandmark());
						intent.putExtra("typearea", addressListModel.getType());
						intent.putExtra("chooselocality",
								addressListModel.getChooselocation());
						context.startActivity(intent);
					}
				});
		TextView tv_fullAddress = (TextView) view
				.findViewById(R.id.full_address);
		TextView tv = (TextView) view.findViewById(R.id.adress_label);
		// Three lines in order: flat number, landmark, chosen locality, followed by a trailing
		// newline.
		tv_fullAddress.setText(addressListModel.getFlatno() + "\n"
				+ addressListModel.getLandmark() + "\n"
				+ addressListModel.getChooselocation() + "\n");
		tv.setText(addressListModel.getType());
		return view;
	}

	@Override
	public void onClick(View v) {
	}

}
