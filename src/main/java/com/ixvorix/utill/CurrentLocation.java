/*
 * Finds the device's position through LocationService, turns it into readable text through
 * LocationAddress, and passes the text to a LocationInterface. getCurrentLocation saves the
 * interface, can show a progress dialog, and asks both the GPS and network providers. Each fix
 * goes to setLocation, whose reverse-geocoding reply comes back as a Message on GeocoderHandler.
 * If neither provider takes the request, the dialog is closed and, when the caller asks for it,
 * the user is offered the location settings.
 */
package com.ixvorix.utill;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import com.ixvorix.mylaundry.LocationAddress;

public class CurrentLocation {

    private final Context context;
    private ProgressDialog progressDialog;
    private LocationService locationService;
    private boolean isLocationRequested_gps= false;
    private boolean isLocationRequested_network= false;
    private LocationInterface locationInterface;
    /**
     * A message with what 1 carries address and locality in its data Bundle; any other what is
     * treated as no result, and then the interface is not called at all.
     */
    private class GeocoderHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            String result;
            String city;

            switch (message.what) {
                case 1:
                    Bundle bundle = message.getData();
                    result = bundle.getString("address");
                    city = bundle.getString("locality");
                    break;
                default:
                    result = "No Data";
                    city="";
            }
            // The progress dialog is closed whether or not an address was found.
            if (progressDialog!=null&&progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if(result!=null&&!result.equals("No Data")) {
                // A locality longer than three characters replaces the full address. Example:
                // locality "Springfield" returns "Springfield". With locality "", the address "12
                // Main St\nSpringfield" becomes "12 Main St, Springfield".
                if(city.length()>3)result=city;
                result=result.replace("\n",", ");
                locationInterface.onResult(result.trim());
            }
        }
    }

    public interface LocationInterface{
        void onResult(String address);
        void onError();
    }

    public CurrentLocation(Context context){
        this.context=context;
    }

    /**
     * getLastKnownLocation is passed unchanged to both provider requests.
     */
    public void getCurrentLocation(LocationInterface locationInterface,boolean showProgressDialog,boolean showEnableLocationDialog,boolean getLastKnownLocation){
        this.locationInterface=locationInterface;
        LocationService.LocationListenerInterface locationListenerInterface = new LocationService.LocationListenerInterface() {
            @Override
            public void onResult(Location location) {
                setLocation(location);
            }
            @Override
            public void onError() {
            }
        };
        locationService=new LocationService(locationListenerInterface,context);
        if(showProgressDialog){
            progressDialog=new ProgressDialog(context);
            progressDialog.show();
            progressDialog.setMessage("Locating you...");
            progressDialog.setCanceledOnTouchOutside(true);
        }
        // Both providers are asked every time; their results only decide whether both came back
        // false.
        isLocationRequested_gps=locationService.getLocation(LocationManager.GPS_PROVIDER,getLastKnownLocation);
        isLocationRequested_network=locationService.getLocation(LocationManager.NETWORK_PROVIDER,getLastKnownLocation);
        if(!(isLocationRequested_gps||isLocationRequested_network)){
            if(progressDialog!=null&&progressDialog.isShowing()){
                progressDialog.dismiss();
            }
            if(showEnableLocationDialog){
                showSettingsAlert();
            }
        }
    }

    public void setLocation(Location location){
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        new LocationAddress();
        // The handler receives the geocoding result as a Message, so the result is processed in
        // handleMessage and not here.
        LocationAddress.getAddressFromLocation(latitude, longitude, context, new CurrentLocation.GeocoderHandler());
    }

    public  void showSettingsAlert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle("Improve location accuracy?");
        alertDialog.setMessage("Please turn on your location services");
        alertDialog.setPositiveButton("Enable", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                // Opens the system location settings screen; nothing here checks the setting again
                // when the user comes back.
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                context.startActivity(intent);
            }
        });
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                dialog.cancel();
            }
        });
        alertDialog.show();
    }
}
