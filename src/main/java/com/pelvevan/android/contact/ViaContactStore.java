/*
 * Saves and loads per-user JSON snapshots of Data objects in the ViaContact table, keyed by
 * user_id and via_id. Each instance opens the shared database through DatabaseManager when built,
 * and save, find and clearAll each call release afterwards, so one operation per instance keeps
 * the manager's open count balanced. Rows come back from find as a Draft whose fields carry the
 * key, the parsed Data and the save time.
 */
package com.pelvevan.android.contact;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.pelvevan.android.api.responsemodel.Data;
import com.pelvevan.android.model.Draft;
import com.pelvevan.android.util.CursorUtils;

/**
 * Store the contact to local
 */
public class ViaContactStore {
    private static final String TAG = ViaContactStore.class.getSimpleName();

    private SQLiteDatabase database;
    private ContactDatabaseHelper contactDbHelper;
    public static ViaContactStore create(Context context) {  return new ViaContactStore(context);  }

    private ViaContactStore(Context context) {
        contactDbHelper = ContactDatabaseHelper.getInstance(context);
        database = DatabaseManager.getInstance(contactDbHelper).openDatabase();
    }
    private String insertSql() {
        return "INSERT OR REPLACE into ViaContact (user_id,via_id,json_data,last_timestamp) " +
                "values(?, ?, ?, ?)";
    }
    /**
     * The Data object is serialized whole with Gson and stamped with the current epoch time in
     * milliseconds as decimal text.
     */
    private void bindValues(SQLiteStatement insertStatement, Data data) {
        insertStatement.bindString(1, data.getUserId());
        insertStatement.bindString(2, data.getViaId());
        Gson gson = new Gson();
        insertStatement.bindString(3, gson.toJson(data));
        insertStatement.bindString(4, String.valueOf(System.currentTimeMillis()));
    }
    /**
     * Runs the single insert inside a transaction, so a failure while binding or inserting rolls
     * it back; INSERT OR REPLACE overwrites any earlier snapshot for the same user_id and via_id.
     */
    public void save(Data data) {
        String sql = insertSql();
        database.beginTransaction();
        try {
            SQLiteStatement insertStatement = database.compileStatement(sql);
            try {
                bindValues(insertStatement, data);
                insertStatement.executeInsert();
            } finally {
                insertStatement.close();
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            // Sits in the finally block, so the open count is decremented once per save even when
            // the insert throws.
            this.release();
        }
    }
    /**
     * Returns null when no row matches; otherwise the Draft's title holds user_id, its description
     * via_id, its link the saved timestamp and its data the parsed JSON, left unset when json_data
     * is empty.
     */
    public Draft find(String userId, String viaId) {
        Cursor cursor = database.rawQuery("SELECT * FROM ViaContact WHERE user_id = ? AND via_id = ? ",
                new String[]{userId, viaId});
        Draft draft = null;
        try {
            if (cursor != null && cursor.moveToFirst()) {
                draft = new Draft();
                String _userId = CursorUtils.getStringColumn(cursor, "user_id");
                String _viaId = CursorUtils.getStringColumn(cursor, "via_id");
                String _jsonData = CursorUtils.getStringColumn(cursor, "json_data");
                String _lastTimestamp = CursorUtils.getStringColumn(cursor, "last_timestamp");
                draft.setTitle(_userId);
                draft.setDescription(_viaId);
                if(!TextUtils.isEmpty(_jsonData)) {
                    Gson gson = new Gson();
                    Data _data = gson.fromJson(_jsonData, Data.class);
                    draft.setData(_data);
                }
                draft.setLink(_lastTimestamp);
                cursor.close();

            }
        } finally {
            if (cursor != null)
                cursor.close();
            this.release();
        }
        return draft;
    }
    public void release() {
        if (contactDbHelper != null)
            DatabaseManager.getInstance(contactDbHelper).closeDatabase();
    }
    public void clearAll() {
        database.execSQL("DELETE FROM ViaContact");
        this.release();
    }
}
