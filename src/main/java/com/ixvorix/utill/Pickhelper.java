/*
 * Holds table and column names plus CREATE statements for a local address table and a testimonial
 * table, and manages the database through SQLiteOpenHelper. onCreate builds only the address
 * table. onUpgrade drops that table and calls onCreate again, so any version increase discards all
 * stored addresses. The name and statement constants are public.
 */
package com.ixvorix.utill;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the SQLite database "pml_manager" at version 4.
 */
public class Pickhelper extends SQLiteOpenHelper {

    // Logcat tag
    private static final String LOG = "DatabaseHelper";

    // Database Version (4 remakes the address table with its deliverylocation column)
    private static final int DATABASE_VERSION = 4;

    // Database Name
    private static final String DATABASE_NAME = "pml_manager";

    // Table Names
    public static final String TABLE_ADDRESS="cust_Address";
    public  static final String TABLE_TESTIMONIAL = "cust_testimonial";


    //PRIMARY KEY
    public static final String KEY_PRIMARY="primarykey";

    public static final String SERVER_ID = "";

    // Address Table - column names
    public static final  String KEY_FLATNO = "flatno";
    public static final String KEY_LANDMARK = "landmark";
    public static final String KEY_AREA = "area";
    public static final String KEY_TYPE = "type";
    public static final String KEY_ACTIVE = "active";
    public static final String KEY_DELIVERY_LOCATION = "deliverylocation";

    /**************************TESTIMONIALS CONSTANTS******************************/
    public static final String KEY_NAME = "name";
    public static final String KEY_IMAGE_URL = "image_url";
    public static final String KEY_PROFEFSSION = "profession";
    public static final String KEY_TESTIMONIAL = "testimonial";
    /*******************************************************************************/

    // Table Create Statements

    // Testimonial table create statement
    public static final String CREATE_TABLE_TESTIMONIAL = "CREATE TABLE IF NOT EXISTS " + TABLE_TESTIMONIAL
            + "(" + KEY_PRIMARY + " integer primary key autoincrement," + KEY_NAME + " TEXT," +KEY_IMAGE_URL + " TEXT," + KEY_PROFEFSSION + " TEXT," +
             KEY_TESTIMONIAL + " TEXT,"  + KEY_DELIVERY_LOCATION + "TEXT, " + SERVER_ID + "TEXT)";


    // Address table create statement
    public static final String CREATE_TABLE_ADDRESS = "CREATE TABLE IF NOT EXISTS " + TABLE_ADDRESS
            + "("+KEY_PRIMARY+" integer primary key autoincrement,"+KEY_FLATNO + " TEXT,"
            + KEY_LANDMARK + " TEXT," + KEY_AREA + " TEXT,"
            + KEY_TYPE + " TEXT," + KEY_ACTIVE + " TEXT,"
            + KEY_DELIVERY_LOCATION + " TEXT, "+  SERVER_ID+ "TEXT)";



    /**
     * Nothing is opened here. onCreate or onUpgrade runs on the first getReadableDatabase or
     * getWritableDatabase call.
     */
    public Pickhelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS keeps this from failing when the table is already present.
        db.execSQL(CREATE_TABLE_ADDRESS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // on upgrade drop older tables
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ADDRESS);
        // Reuses onCreate so the schema is defined in one place. An upgrade, for example from 3 to
        // 4, drops the table and recreates it with no rows.
        onCreate(db);
    }
}
