/*
 * Supplies SQL and a binding loop for the Phone table, which stores phone numbers per contact and
 * deletes them per contact or entirely; the caller compiles the strings into statements that are
 * reused across rows.
 */
package com.pelvevan.android.contact;

import android.database.sqlite.SQLiteStatement;

import com.pelvevan.android.util.ContactUtils;

public class PhoneSql {

    static String insertSql() {
        return "INSERT OR REPLACE into Phone (contact_id,phone_label,phone_value,country_code) values(?, ?, ?, ?)";
    }


    static void insertPhones(SQLiteStatement insertStatement, ContactUtils.Person person) {
        for (ContactUtils.Person.Phone p : person.phones) {
            // Each row rebinds every parameter before executeInsert; bindString rejects null, so
            // each phone's label and both number fields must be set.
            insertStatement.bindString(1, person.contactId);
            insertStatement.bindString(2, p.label);
            insertStatement.bindString(3, p.number);
            insertStatement.bindString(4, p.normalizedNumber);
            insertStatement.executeInsert();
        }
    }

    public static String deleteByContactSql() {
        return "DELETE FROM Phone WHERE contact_id = ? ";
    }

    public static void deleteByContact(SQLiteStatement deleteStatement, String contactId) {
        deleteStatement.bindString(1, contactId);
        deleteStatement.executeUpdateDelete();
    }

    public static String deleteAllSql() {
        return "DELETE FROM Phone";
    }


}
