/*
 * Defines and manages the local SQLite schema for contacts: a Contact table, per-contact Phone,
 * Email, Im and Address tables keyed by contact_id, and a ViaContact table of JSON snapshots. One
 * process-wide helper is obtained through getInstance, and its constructor hands itself to
 * DatabaseManager, which opens connections through it. Tables are created with IF NOT EXISTS, so
 * repeated creation is harmless, while a version change drops and rebuilds everything.
 */
package com.pelvevan.android.contact;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ContactDatabaseHelper extends SQLiteOpenHelper {
    private static ContactDatabaseHelper instance;
    public static final String TAG = ContactDatabaseHelper.class.getSimpleName();
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which wipes all
     * six tables.
     */
    private static final int DATABASE_VERSION = 4;
    private static String DB_NAME = "db_via_contact";
    private static final String CREATE_TABLE_CONTACT =
            "CREATE TABLE IF NOT EXISTS Contact(_id INTEGER PRIMARY KEY, user_id TEXT, user_name TEXT, "+
            "raw_contact_id INTEGER, first_name TEXT, last_name TEXT, display_name TEXT, "+
            "display_photo BLOB, lookup_key TEXT, company TEXT, job_title TEXT, department TEXT, version TEXT, last_timestamp TEXT, is_via_person INTEGER)";
    private static final String CREATE_TABLE_PHONE =
            "CREATE TABLE IF NOT EXISTS Phone(phone_value TEXT, contact_id TEXT, "+
                    "country_code TEXT, phone_label TEXT, PRIMARY KEY (phone_value, contact_id))";
    private static final String CREATE_TABLE_EMAIL =
            "CREATE TABLE IF NOT EXISTS Email(email_value TEXT, contact_id TEXT, "+
                  "email_label TEXT, PRIMARY KEY (email_value, contact_id))";
    private static final String CREATE_TABLE_IM =
            "CREATE TABLE IF NOT EXISTS Im(im_value TEXT, contact_id TEXT, "+
                  "im_label TEXT, PRIMARY KEY (im_value, contact_id))";

    private static final String CREATE_TABLE_ADDRESS =
            "CREATE TABLE IF NOT EXISTS Address(_id INTEGER, contact_id TEXT, "+
                  "address_label TEXT, street TEXT, city TEXT, region TEXT, country TEXT, "+
                  "PRIMARY KEY (_id, contact_id))";
    private static final String CREATE_TABLE_VIA =
            "CREATE TABLE IF NOT EXISTS ViaContact(user_id TEXT, via_id TEXT, json_data TEXT, last_timestamp TEXT, PRIMARY KEY (user_id, via_id))";
    /**
     * Synchronized lazy creation so concurrent callers share one helper; the context passed on
     * later calls is ignored.
     */
    public static synchronized ContactDatabaseHelper getInstance(Context context) {
        if(instance == null){
            instance = new ContactDatabaseHelper(context);
        }
        return instance;
    }
    private ContactDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DATABASE_VERSION);
        // create the tables right away if they are missing
        this.onCreate(DatabaseManager.getInstance(this).openDatabase());
        DatabaseManager.getInstance(this).closeDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (db != null) {
            db.execSQL(CREATE_TABLE_CONTACT);
            db.execSQL(CREATE_TABLE_PHONE);
            db.execSQL(CREATE_TABLE_EMAIL);
            db.execSQL(CREATE_TABLE_IM);
            db.execSQL(CREATE_TABLE_ADDRESS);
            db.execSQL(CREATE_TABLE_VIA);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // All tables are dropped whatever oldVersion is, so any upgrade loses stored contacts and
        // snapshots, and onCreate then recreates them empty.
        db.execSQL("DROP TABLE IF EXISTS Contact");
        db.execSQL("DROP TABLE IF EXISTS Phone");
        db.execSQL("DROP TABLE IF EXISTS Email");
        db.execSQL("DROP TABLE IF EXISTS Im");
        db.execSQL("DROP TABLE IF EXISTS Address");
        db.execSQL("DROP TABLE IF EXISTS ViaContact");
        onCreate(db);
    }

    @Override
    public synchronized void close(){
        super.close();
    }
}
