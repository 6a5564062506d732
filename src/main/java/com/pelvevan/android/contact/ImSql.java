/*
 * Supplies the SQL and binding loop for the Im table, storing a contact's messaging handles and
 * deleting them per contact or entirely; the caller compiles the returned strings into statements.
 */
package com.pelvevan.android.contact;

import android.database.sqlite.SQLiteStatement;

import com.pelvevan.android.util.ContactUtils;

class ImSql {

    static String insertSql() {
        return "INSERT OR REPLACE into Im (contact_id,im_label,im_value) values(?, ?, ?)";
    }

    static void insertIms(SQLiteStatement insertStatement, ContactUtils.Person aPerson) {
        for (ContactUtils.Person.Im e : aPerson.ims) {
            insertStatement.bindString(1, aPerson.contactId);
            insertStatement.bindString(2, e.label);
            // Values are lower-cased, so handles that differ only in case replace each other under
            // the (im_value, contact_id) key.
            insertStatement.bindString(3, e.value.toLowerCase());
            insertStatement.executeInsert();
        }
    }

    public static String deleteByContactSql() {
        return "DELETE FROM Im WHERE contact_id = ? ";
    }

    public static void deleteByContact(SQLiteStatement deleteStatement, String contactId) {
        deleteStatement.bindString(1, contactId);
        deleteStatement.executeUpdateDelete();
    }

    public static String deleteAllSql() {
        return "DELETE FROM Im";
    }
}
