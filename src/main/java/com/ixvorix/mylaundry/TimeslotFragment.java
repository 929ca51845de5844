/*
 * Lists pickup or delivery time slots as radio rows grouped under headings and hands the tapped
 * slot back to the host activity. All input comes from the arguments. "keys" is a JSON array of
 * heading names, "slots" is a JSON object mapping each heading to its slot strings,
 * "inactive_slots" holds the slots to grey out, and "type" and "date" are also read. onCreateView
 * reads these and calls addSlots; picking an enabled slot sets the activity result and finishes
 * it.
 */
package com.ixvorix.mylaundry;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.rey.material.widget.RadioButton;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeslotFragment extends Fragment {
	
    private JSONObject slots_ob;
    private LinearLayout timeslot_ll;
    private TextView scheduleTitle;
    private RadioGroup slotGroup;
    
    private LayoutInflater inflater;
    private View rootView;

    private ArrayList<String> inactive_slots;
    
    private String type;
    private String keys;
    private int min_index;
    private Bundle bundle;

    private final RadioButton[] rb = new RadioButton[8];

    private Boolean isPreponable = false;
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			
		rootView = inflater.inflate(R.layout.timeslots, container, false);
        this.inflater = inflater;
        // The arguments must be present and carry "keys", "slots", "type" and a non-null
        // "inactive_slots" list; "isPreponable" is optional and defaults to false.
        bundle = getArguments();
        type = bundle.getString("type");
        min_index = bundle.getInt("min_index");
        keys = bundle.getString("keys");
        
        if(bundle.containsKey("isPreponable")){
        	isPreponable = bundle.getBoolean("isPreponable");
        }
        timeslot_ll = (LinearLayout)rootView.findViewById(R.id.timeslots);
        inactive_slots = bundle.getStringArrayList("inactive_slots");
        
        for(int i=0;i<inactive_slots.size();i++){
        }
        addSlots();
        return rootView;
    }

    /**
     * count runs across all headings, so tags stay unique: headings with 3 and 2 slots give slot0
     * to slot2, then slot3 and slot4. A JSONException, for example a key missing from "slots",
     * stops building and keeps the rows already added.
     */
    private void addSlots(){
        try {
            slots_ob = new JSONObject(bundle.getString("slots"));
            JSONArray keys_arr = new JSONArray(keys);
            int count = 0;

            for(int i=0;i < keys_arr.length();i++){
                String key = keys_arr.getString(i);
                JSONArray slots = slots_ob.getJSONArray(key);
                View heading = inflater.inflate(R.layout.slot_heading, null);
                timeslot_ll.addView(heading);
                ((TextView)heading.findViewById(R.id.heading)).setText(key);
                for(int slot=0;slot<slots.length();slot++,count++){
                    View slot_item = inflater.inflate(R.layout.slot, null);
                    RadioButton rb = (RadioButton)slot_item.findViewById(R.id.slot);
                    rb.setTag("slot"+count);
                    // Disabled rows get no listener, so only enabled ones can produce a result.
                    if(isInactive(slots.get(slot).toString())){
                        rb.setEnabled(false);
                        rb.setTextColor(Color.parseColor("#CECECE"));
                    } else{
                        rb.setOnCheckedChangeListener(listener);
                    }
                    rb.setText(slots.get(slot).toString());
                    timeslot_ll.addView(slot_item);
                }


            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Only membership in inactive_slots makes a slot inactive; every other branch returns false,
     * whatever the type.
     */
    private boolean isInactive(String slot){
    	if(inactive_slots.contains(slot)){
    		return true;
    	}

        if(type.equals("Delivery") && inactive_slots.size()==0){
            return false;
        }
    	
    	else if(type.equals("Delivery")){
    		return false;
    	}
    	else{
    		return false;
    	}
    }
    
    /**
     * Finds the checked button by its tag and waits 300 ms. It then returns the date and slot text
     * with result code 1 for "Pickup" and 2 for any other type, and finishes the activity.
     */
    CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			RadioButton rb = (RadioButton)rootView.findViewWithTag(buttonView.getTag());
			String result = rb.getText().toString();
			try {
				TimeUnit.MILLISECONDS.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Intent intent = new Intent();
			intent.putExtra("date", bundle.getString("date"));
			intent.putExtra("slot", result);

			if(type.equals("Pickup")){
				getActivity().setResult(1, intent);
			}
			else{
				getActivity().setResult(2, intent);
			}
			getActivity().finish();
		}
	};

}
