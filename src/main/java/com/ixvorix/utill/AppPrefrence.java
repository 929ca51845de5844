/*
 * Stores the user's session, profile and pickup/delivery schedule as strings and booleans in the
 * default SharedPreferences. The named getters return an empty string or false when nothing is
 * stored. Every writer uses commit(), which writes synchronously, so a getter called right
 * afterwards sees the new value. Two readers instead query the local cust_Address table through
 * Pickhelper and format the active rows into one string. A separate private preferences file
 * caches home-screen image data with a timestamp and reports it as empty once it is more than a
 * week old.
 */
package com.ixvorix.utill;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.util.Calendar;

public class AppPrefrence {

    private static final String AVAILABLECOUPON = "";
    private static final String PromoCode = "promocode";
    private static final String contactid = "";
    private static final String firstcoupan_code = "";
    private static final String emailid = "";
    private static final String getaddress = "";
    private static final String PATH = "path";
    private static final String Name = "name";
    private static final String LName = "lname";
    private static final String MobileNUmber = "mobile";
    private static final String EMAIL = "email";
    private static final String NEWCONTACTIDS = "";
    private static final String USERID = "userid";
    private static final String PICKTIME = "picktime";


    private static final String DELITIME = "delitime";
    private static final String PICKDATE = "pickdate";

    private static final String DELIDATE = "delidate";
    private static final String WASHORDER = "washorder";

    private static final String PROFILEURL ="profileurl";
    private static final String CITY ="city";

    /**
     * Writes all five schedule values through one editor and one commit, so the schedule getters
     * always read a set that was saved together. The arguments come in the order pickup date,
     * pickup time, delivery date, delivery time, then wash schedule.
     */
    public static void setWashOrder(Context context,String pdate,String ptime,String ddate,String dtime,String washTime){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PICKDATE, pdate);
        editor.putString(PICKTIME, ptime);
        editor.putString(DELITIME, dtime);
        editor.putString(DELIDATE, ddate);
        editor.putString(WASHORDER, washTime);
        editor.commit();
    }

    /**
     * Returns the stored pickup date, or an empty string if setWashOrder has never run; the other
     * schedule getters below work the same way.
     */
    public static String getPdate(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PICKDATE, "");
    }

    public static String getPtime(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PICKTIME, "");
    }

    public static String getDdate(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getString(DELIDATE, "");
    }

    public static String getDtime(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getString(DELITIME, "");
    }

    public static String getWashSchedule(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getString(WASHORDER, "");
    }


    /**
     * Writes the same key as saveUserInfo1, so whichever of the two runs last decides what
     * getMobile returns.
     */
    public static void setNumber(Context context,String number) {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(MobileNUmber, number);
        editor.commit();

    }

    /**
     * Stores the profile image URL read by getProfile; this is kept apart from the local image
     * path stored by saveUserImagePath.
     */
    public static void setProfile(Context context,String imageurl) {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PROFILEURL, imageurl);
        editor.commit();

    }
    public static void setCity(Context context,String city) {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(CITY, city);
        editor.commit();

    }

    public static String getProfile(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PROFILEURL, "");
    }
    public static String getCity(Context context) {

        return PreferenceManager.getDefaultSharedPreferences(context).getString(CITY, "");
    }

    /**
     * Generic reader over the same default preferences file, so a key name shared with a named
     * accessor returns that accessor's value; for example, read(context, "city", "x") returns what
     * setCity stored, or "x" if nothing was stored.
     */
    public static String read(Context context, String key, String defValue) {

        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defValue);
    }

    /**
     * Generic writer over the same file; writing one of this class's key names replaces that
     * value, so write(context, "city", "Springfield") changes what getCity returns.
     */
    public static void write(Context context, String key, String value) {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.commit();
    }


    /**
     * Sets the login flag to false instead of removing it, so getLoginStatus reads false just as
     * it did before the first login; name, mobile, user id and every other stored value are left
     * in place.
     */
    public static void setLogutStatus(Context context) {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(LOGIN, false);
        editor.commit();
    }

    private static final String OTPVALUE = "otpvalue";
    private static final String LOGIN    = "login";
    private static final String LOGINVIA    = "loginvia";

    public static Boolean getOTPverify(Context context){

        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(OTPVALUE, false);

    }

    /**
     * Defaults to false when the flag was never written, so a fresh install counts as logged out.
     */
    public static Boolean getLoginStatus(Context context){

        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(LOGIN, false);

    }


    /**
     * Counterpart of setLogutStatus, and the only method here that sets the flag to true.
     */
    public static void setLoginStatus(Context context) {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(LOGIN, true);
        editor.commit();
    }

    public static String getLoginvia(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getString(LOGINVIA, "");

    }

    /**
     * Writes name and email in one commit; getLName reads a separate key that this method leaves
     * unchanged.
     */
    public static void saveUserInfo(Context context, String name, String email) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(Name, name);
        editor.putString(EMAIL, email);
        editor.commit();
    }

    /**
     * Read back by getLoginvia, which returns an empty string until this method has been called.
     */
    public static void saveLoginVia(Context context,String loginvia){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(LOGINVIA, loginvia);
        editor.commit();
    }

    public static void saveUserInfo1(Context context, String mobile) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(MobileNUmber, mobile);
        editor.commit();
    }

    /**
     * Stored as a string; getUserid returns an empty string before the first save.
     */
    public static void saveUserid(Context context, String userid) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(USERID, userid);
        editor.commit();
    }


    public static void saveAvailableCoupon(Context context, String AvailableCoupon) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(AVAILABLECOUPON, AvailableCoupon);
        editor.commit();

    }

    public static void savefirstcoupan_code(Context context, String firstcoupan) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(firstcoupan_code, firstcoupan);
        editor.commit();

    }

    public static void saveContactid(Context context, String Contactid) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(contactid, Contactid);
        editor.commit();

    }

    public static void saveemailid(Context context, String emailid1) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(emailid, emailid1);
        editor.commit();

    }

    public static void savegetaddress(Context context, String getadd) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(getaddress, getadd);
        editor.commit();

    }


    public static void savePromoCode(Context context, String Promocode) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PromoCode, Promocode);
        editor.commit();

    }




    public static void saveNewContactid(Context context, String Contactid) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(NEWCONTACTIDS, Contactid);
        editor.commit();

    }

    public static String getNewContactID(Context context) {

        return PreferenceManager.getDefaultSharedPreferences(context).getString(NEWCONTACTIDS, "");
    }





    public static String getName(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(Name, "");
    }

    public static String getLName(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(LName, "");
    }

    public static String getMobile(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(MobileNUmber, "");
    }


    public static String getPromoCode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PromoCode, "");
    }

    public static String getAvailableCoupon(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(AVAILABLECOUPON, "");
    }

    public static String getfirstcoupan_code(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(firstcoupan_code, "");
    }

    public static String getContactid(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(contactid, "");
    }

    public static String getemailid(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(emailid, "");
    }

    public static String getGetaddressdetail(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(getaddress, "");
    }

    /**
     * Shared static handles, replaced on every getAddress or getRAddress call and closed before
     * that call returns.
     */
    private static Pickhelper dbhelper;
    private static SQLiteDatabase db;

    /**
     * Reads the cust_Address rows whose active column equals "yes" and joins columns 1 to 5 with
     * commas, skipping primarykey. The string is rebuilt for each row, so with several active rows
     * only the last one is returned, and with none the result is empty. Example: flatno 12B,
     * landmark Near Park, area North, type Home, active yes gives "12B,Near Park,North,Home,yes".
     */
    public static String getAddress(Context context){
        String address="";
        dbhelper = new Pickhelper(context);
        db = dbhelper.getWritableDatabase();
        Cursor cursor = db.query("cust_Address", new String[]{"primarykey", "flatno", "landmark",
                        "area", "type",  "active"}, "active=?",
                new String[]{"yes"}, null, null, null);
        cursor.moveToFirst();
        if(cursor.moveToFirst()){
            do{
                String flat = cursor.getString(1);
                String landmark = cursor.getString(2);
                address=flat+","+landmark;
                address+=","+cursor.getString(3);
                address+=","+cursor.getString(4);
                address+=","+cursor.getString(5);
            } while(cursor.moveToNext());
        }
        // The cursor is closed before the database it reads from.
        cursor.close();
        db.close();
        return address;
    }

    /**
     * Runs the same query as getAddress plus deliverylocation, formatted over several lines. Flat
     * and landmark go on the first line, then area, type and active each on their own line, with
     * deliverylocation added after a comma. Example: "12B Near Park\nNorth\nHome\nyes,Gate 2".
     */
    public static String getRAddress(Context context){
        String address="";
        dbhelper = new Pickhelper(context);
        db = dbhelper.getWritableDatabase();
        Cursor cursor = db.query("cust_Address", new String[]{"primarykey", "flatno", "landmark",
                        "area", "type",  "active", "deliverylocation"}, "active=?",
                new String[]{"yes"}, null, null, null);
        if(cursor.moveToFirst()){
            do{
                String flat = cursor.getString(1);
                String landmark = cursor.getString(2);
                address=flat+" "+landmark;
                address+="\n"+cursor.getString(3);
                address+="\n"+cursor.getString(4);
                address+="\n"+cursor.getString(5);
                address+=","+cursor.getString(6);
            } while(cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return address;
    }

    public static void saveUserImagePath(Context context, String userImagePath) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PATH,userImagePath);
        editor.commit();
    }

    public static String getImagePath(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PATH, "");
    }


    public static String getEmail(Context context) {

        return PreferenceManager.getDefaultSharedPreferences(context).getString(EMAIL, "");
    }
    public static String getUserid(Context context) {

        return PreferenceManager.getDefaultSharedPreferences(context).getString(USERID, "");
    }

    /**
     * A null value is ignored, which leaves the previous cache and its timestamp in place.
     * Otherwise the data and the current epoch milliseconds, stored as a decimal string, are
     * committed together, so the age check in getHomeImages applies to this data.
     */
    public static void setHomeImages(Context context,String value){
        if(value!=null){
            SharedPreferences prefs = context.getSharedPreferences("Home_Images", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("Images_data", value);
            long time = Calendar.getInstance().getTimeInMillis();
            editor.putString("time",time+"");
            editor.commit();
        }
    }

    /**
     * Returns the cached data only while it is at most one week old; older data stays in the file
     * but is reported as empty.
     */
    public static String getHomeImages(Context context){
        SharedPreferences prefs = context.getSharedPreferences("Home_Images", Context.MODE_PRIVATE);
        // With no stored time, the default "0" makes the age equal to the current epoch time, far
        // more than a week, so the method returns an empty string.
        long time=Long.parseLong(prefs.getString("time","0"));
        long timeNow=Calendar.getInstance().getTimeInMillis();
        // 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms. A cache written 8 days ago (691,200,000 ms)
        // returns "", and one written 6 days ago returns the data; exactly one week still counts
        // as fresh because the comparison is strictly greater.
        if(timeNow-time>7L*24*60*60*1000){
            return "";
        }else return prefs.getString("Images_data", "");
    }
}
