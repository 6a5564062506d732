/*
 * Supplies the SQL and binding loop that store a contact's email addresses in the Email table and
 * remove them by contact or all at once; callers compile the returned strings and pass the
 * statements back in.
 */
package com.pelvevan.android.contact;

import android.database.sqlite.SQLiteStatement;

import com.pelvevan.android.util.ContactUtils;

class EmailSql {

    static String insertSql() {
        return "INSERT OR REPLACE into Email (contact_id,email_label,email_value) values(?, ?, ?)";
    }

    static void insertEmails(SQLiteStatement insertStatement, ContactUtils.Person aPerson) {
        for (ContactUtils.Person.Email e : aPerson.emails) {
            insertStatement.bindString(1, aPerson.contactId);
            insertStatement.bindString(2, e.label);
            // Lower-casing before insert makes addresses that differ only in case collapse into
            // one row under the (email_value, contact_id) key.
            insertStatement.bindString(3, e.value.toLowerCase());
            insertStatement.executeInsert();
        }
    }


    public static String deleteByContactSql() {
        return "DELETE FROM Email WHERE contact_id = ? ";
    }

    public static void deleteByContact(SQLiteStatement deleteStatement, String contactId) {
        deleteStatement.bindString(1, contactId);
        deleteStatement.executeUpdateDelete();
    }

    public static String deleteAllSql() {
        return "DELETE FROM Email";
    }



}
