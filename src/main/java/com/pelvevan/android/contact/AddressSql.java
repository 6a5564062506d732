/*
 * Builds the SQL and binding steps for the Address table, which holds each contact's postal
 * addresses. Callers compile the strings from insertSql, deleteByContactSql and deleteAllSql into
 * statements and pass the compiled ones back to insertAddresses or deleteByContact.
 */
package com.pelvevan.android.contact;

import android.database.sqlite.SQLiteStatement;

import com.pelvevan.android.util.ContactUtils;

class AddressSql {

    static String insertSql() {
        return
                "INSERT OR REPLACE INTO Address " +
                "(_id, contact_id, address_label, region, street, city, country) " +
                "VALUES" +
                "(?, ?, ?, ?, ?, ?, ?)";
    }

    static void insertAddresses(SQLiteStatement insertStatement, ContactUtils.Person person) {
        for (ContactUtils.Person.Address a : person.addresses) {
            // The dedup key fills _id, which together with contact_id forms the primary key, so
            // INSERT OR REPLACE overwrites an address that yields the same key for the same
            // contact instead of adding a second row.
            insertStatement.bindString(1, a.toDedupKey());
            insertStatement.bindString(2, person.contactId);
            insertStatement.bindString(3, a.label);
            insertStatement.bindString(4, a.region);
            insertStatement.bindString(5, a.street);
            insertStatement.bindString(6, a.city);
            insertStatement.bindString(7, a.country);
            insertStatement.executeInsert();
        }
    }

    public static String deleteByContactSql() {
        return "DELETE FROM Address WHERE contact_id = ? ";
    }

    public static void deleteByContact(SQLiteStatement deleteStatement, String contactId) {
        deleteStatement.bindString(1, contactId);
        deleteStatement.executeUpdateDelete();
    }


    public static String deleteAllSql() {
        return "DELETE FROM Address";
    }

}
