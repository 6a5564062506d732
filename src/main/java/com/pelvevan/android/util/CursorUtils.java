package com.pelvevan.android.util;

import android.database.Cursor;

public class CursorUtils {

    private CursorUtils() {
    }

    /**
     * The value of the named column in the cursor's current row.
     */
    public static String getStringColumn(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndex(column));
    }
}
