/*
 * Reference-counts one shared writable SQLiteDatabase so several callers can open and close it
 * without closing it under each other. Each openDatabase must be paired with one closeDatabase,
 * and the connection is closed only when the count returns to zero.
 */
package com.pelvevan.android.contact;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 
 * usage:
 * open the database: DatabaseManager.getInstance(helper).openDatabase();
 * use it to operate data
 * close it: DatabaseManager.getInstance(helper).closeDatabase();
 * 
 *
 */
public class  DatabaseManager {
	 private AtomicInteger openCounter = new AtomicInteger();  
	 private static SQLiteOpenHelper helper;
	    private static final String TAG = DatabaseManager.class.getSimpleName();
	    private SQLiteDatabase database;
	     private static DatabaseManager instance;
	     /**
	      * Only the helper from the first call is kept; the argument of later calls is ignored.
	      */
	     public static synchronized DatabaseManager getInstance(SQLiteOpenHelper sqLiteOpenHelper){
        if (null == instance){
            instance = new DatabaseManager();
            helper = sqLiteOpenHelper;
        } 
        return instance;
    }
       
	    
	    public synchronized SQLiteDatabase openDatabase(){
	        if(openCounter.incrementAndGet() == 1) {  
	            database = helper.getWritableDatabase();  
	        } 
	        // If the count was already above one but no database has been fetched yet, the count
	        // is reset to 1 so this open is treated as the first.
	        if(database == null){
	        	openCounter.set(1);
	        	database = helper.getWritableDatabase();
	        }
	        return database;
	    }

	    public synchronized void closeDatabase() {
	        if(openCounter.decrementAndGet() == 0) {  
	            database.close();  
	        }
	    }
}
