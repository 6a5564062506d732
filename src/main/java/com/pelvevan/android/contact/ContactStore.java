/*
 * Keeps a local SQLite copy of contacts in a Contact table, with Phone, Email, Im and Address
 * child tables keyed by contact_id, and reads it back as ContactUtils.Person objects. saveContacts
 * and syncContacts take a map of contacts keyed by id and work inside one transaction: they insert
 * absent rows, update changed ones and clear their child rows, insert child rows for every entry,
 * then delete stored contacts missing from the map. saveContacts reports the changes through local
 * broadcasts, while syncContacts emits ContactProgress items to its subscriber. The read methods,
 * deleteContact and clearAll all share the same database handle. The constructor opens that handle
 * once through DatabaseManager, and most public read and write methods call closeDatabase when
 * they finish.
 */
package com.pelvevan.android.contact;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.pelvevan.android.api.requestmodel.PhoneNumberRequest;
import com.pelvevan.android.model.ContactProgress;
import com.pelvevan.android.util.ContactUtils;
import com.pelvevan.android.util.CursorUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Content store for contacts
 * <p/>
 * RxJava wrapper class for common db functions
 */
public class ContactStore {

    /**
     * After construction, used only to get the LocalBroadcastManager in the broadcast helpers.
     */
    private Context context;
    /**
     * Passed to DatabaseManager.getInstance both when opening the database and in closeDatabase.
     */
    private ContactDatabaseHelper dbHelper;
    /**
     * Opened once in the constructor and never reassigned, so every query and transaction in the
     * class runs on this one handle.
     */
    private SQLiteDatabase database;
    private static final String TAG = ContactStore.class.getSimpleName();

    /**
     * Private, so create is the only way to build a store.
     */
    private ContactStore(Context context) {
        this.context = context;
        this.dbHelper = ContactDatabaseHelper.getInstance(context);
        this.database = DatabaseManager.getInstance(dbHelper).openDatabase();
    }

    /**
     * Each call builds a new store, which opens the database again through DatabaseManager.
     */
    public static ContactStore create(Context context) {
        return new ContactStore(context);
    }

    /**
     * Sixteen parameters: fourteen SET values, then _id, then a value compared with the stored
     * last_timestamp. A row is changed only when its last_timestamp differs from that value, so an
     * unchanged contact updates zero rows.
     */
    private String getUpdateSql() {
        return "UPDATE Contact SET display_name = ?,lookup_key = ?,raw_contact_id = ?,first_name = ?,last_name = ?," +
                "display_photo = ?,user_id = ?,user_name = ?,is_via_person = ?,company = ?,job_title = ?," +
                "department = ?,version = ?, last_timestamp = ? WHERE _id = ? AND last_timestamp != ?";
    }

    /**
     * Yields 0 when no row has the id; saveContacts and syncContacts take the insert path only on
     * 0.
     */
    private String getCountSql() {
        return "SELECT COUNT(_id) as Count FROM Contact WHERE _id = ? ";
    }

    /**
     * Fifteen parameters in the column order listed; bindInsert must bind them in that order.
     */
    private String getInsertSql() {
        return "INSERT OR REPLACE into Contact (_id,display_name,lookup_key,raw_contact_id,first_name,last_name," +
                "display_photo,user_id,user_name,is_via_person,company,job_title,department,version,last_timestamp) " +
                "values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    }

    /**
     * One parameter, the contact id, bound by deleteById.
     */
    public String getDeleteSql() {
        return "DELETE FROM Contact WHERE _id = ? ";
    }

    /**
     * Removes every Contact row; clearAll runs it only after emptying the four child tables.
     */
    public String getDeleteAllSql() {
        return "DELETE FROM Contact";
    }

    /**
     * The statement must be compiled from getDeleteSql, since only parameter 1 is bound. Rebinding
     * replaces the previous id, so one statement serves a whole loop.
     */
    public void deleteById(SQLiteStatement statement, String contactId) {
        statement.bindString(1, contactId);
        statement.executeUpdateDelete();
    }

    /**
     * Binds positions 1 to 15 of getInsertSql. Position 4 (raw_contact_id) takes givenName, 5
     * (last_name) takes middleName, 14 (version) takes nickname and 15 (last_timestamp) takes
     * phoneticName; queryContact reads those columns back into the same fields. A null photo is
     * stored as an empty blob, while a null string field makes bindString throw.
     */
    private void bindInsert(SQLiteStatement statement, ContactUtils.Person contact) {
        statement.bindString(1, contact.contactId);
        statement.bindString(2, contact.displayName);
        statement.bindString(3, contact.lookupKey);
        statement.bindString(4, contact.givenName);
        statement.bindString(5, contact.middleName);
        statement.bindString(6, contact.familyName);
        statement.bindBlob(7, contact.photo == null ? new byte[]{} : contact.photo);
        statement.bindString(8, contact.userId);
        statement.bindString(9, contact.imHandle);
        statement.bindString(10, contact.starred ? "1" : "0");
        statement.bindString(11, contact.company);
        statement.bindString(12, contact.department);
        statement.bindString(13, contact.jobTitle);
        statement.bindString(14, contact.nickname);
        statement.bindString(15, contact.phoneticName);
    }

    /**
     * Same field order as bindInsert, shifted down one because _id is not in the SET list. The id
     * goes to 15, and phoneticName goes to both 14 and 16. For example, if the stored
     * last_timestamp is "x" and the incoming phoneticName is also "x", the WHERE clause fails and
     * zero rows change.
     */
    private void bindUpdate(SQLiteStatement statement, ContactUtils.Person contact) {
        statement.bindString(1, contact.displayName);
        statement.bindString(2, contact.lookupKey);
        statement.bindString(3, contact.givenName);
        statement.bindString(4, contact.middleName);
        statement.bindString(5, contact.familyName);
        statement.bindBlob(6, contact.photo == null ? new byte[]{} : contact.photo);
        statement.bindString(7, contact.userId);
        statement.bindString(8, contact.imHandle);
        statement.bindString(9, contact.starred ? "1" : "0");
        statement.bindString(10, contact.company);
        statement.bindString(11, contact.department);
        statement.bindString(12, contact.jobTitle);
        statement.bindString(13, contact.nickname);
        statement.bindString(14, contact.phoneticName);
        statement.bindString(15, contact.contactId);
        statement.bindString(16, contact.phoneticName);
    }

    /**
     * Binds only the id, for getCountSql.
     */
    private void bindId(SQLiteStatement statement, ContactUtils.Person contact) {
        statement.bindString(1, contact.contactId);
    }

    /**
     * Emits one list of contacts with contactId, displayName, lookupKey, phones and emails set, sorted
     * case-insensitively by display_name. Runs on the subscribing thread. Each subscription calls
     * closeDatabase once, after the read.
     */
    public Observable<ArrayList<ContactUtils.Person>> loadContacts() {

        // The query runs at subscribe time, not when loadContacts is called, so each subscription
        // reads the table afresh.
        return Observable.create(new Observable.OnSubscribe<ArrayList<ContactUtils.Person>>() {

            @Override
            public void call(Subscriber<? super ArrayList<ContactUtils.Person>> subscriber) {

                // Adds a subscription whose unsubscribe does nothing and which always reports
                // itself subscribed.
                subscriber.add(new Subscription() {
                    @Override
                    public void unsubscribe() {
                    }

                    @Override
                    public boolean isUnsubscribed() {
                        return false;
                    }
                });

                // Checked once before the query; unsubscribing later does not stop the loop or the
                // emission.
                if (!subscriber.isUnsubscribed()) {
                    // Only these three Contact columns are read; other Person fields stay at their
                    // defaults.
                    String[] projection = {"_id", "display_name", "lookup_key"};

                    try (Cursor cursor = database.query("Contact", projection,
                            null, null, null, null, "display_name COLLATE NOCASE")) {

                        // When the table is empty, nothing is emitted before onCompleted. An
                        // exception is printed and passed to onError.
                        if (cursor != null) {
                            if (cursor.getCount() > 0) {
                                ArrayList<ContactUtils.Person> people = new ArrayList<>();
                                // For each contact, two more queries run on the same handle, one
                                // for Phone and one for Email.
                                while (cursor.moveToNext()) {

                                    ContactUtils.Person person = new ContactUtils.Person();
                                    person.contactId = cursor.getString(cursor.getColumnIndex("_id"));
                                    person.displayName = cursor.getString(cursor.getColumnIndex("display_name"));
                                    person.lookupKey = cursor.getString(cursor.getColumnIndex("lookup_key"));
                                    // Phones and emails come along: the lists search by them.
                                    try (Cursor phones = database.query("Phone", null, "contact_id = ?", new String[]{person.contactId}, null, null, null);
                                         Cursor emails = database.query("Email", null, "contact_id = ?", new String[]{person.contactId}, null, null, null)) {
                                        while (phones.moveToNext()) readPhone(phones, person);
                                        while (emails.moveToNext()) readEmail(emails, person);
                                    }
                                    people.add(person);
                                }
                                // The whole list goes out as a single onNext after the loop, not
                                // one item per contact.
                                subscriber.onNext(people);
                            }
                        }
                        subscriber.onCompleted();

                    } catch (Exception e) {
                        e.printStackTrace();
                        subscriber.onError(e);
                    } finally {
                        // Runs after onCompleted or onError, so subscribers are notified before
                        // the database is closed.
                        closeDatabase();
                    }
                }
            }
        });
    }

    /**
     * Leaves the database field untouched, so the store still holds its handle after this call.
     */
    public void closeDatabase() {
        if (dbHelper != null) {
            DatabaseManager.getInstance(dbHelper).closeDatabase();
        }
    }

    /**
     * The lock covers only building and subscribing the chain; the database work runs later on a
     * new thread, after this method has returned.
     */
    public synchronized void saveContacts(final HashMap<String, ContactUtils.Person> contacts) {

        // Wraps the map so the whole save runs inside map on the subscribeOn thread; any exception
        // thrown there goes to the error Action1 below.
        Observable<String> insertObservable = Observable.just(contacts).map(new Func1<HashMap<String, ContactUtils.Person>, String>() {

            @Override
            public String call(HashMap<String, ContactUtils.Person> contacts) {
                String insertSql = getInsertSql();
                String updateSql = getUpdateSql();
                String countSql = getCountSql();
                String deleteSql = getDeleteSql();
                String insertPhoneSql = PhoneSql.insertSql();
                String insertEmailSql = EmailSql.insertSql();
                String insertImSql = ImSql.insertSql();
                String insertAddressSql = AddressSql.insertSql();
                String deletePhoneSql = PhoneSql.deleteByContactSql();
                String deleteEmailSql = EmailSql.deleteByContactSql();
                String deleteImSql = ImSql.deleteByContactSql();
                String deleteAddressSql = AddressSql.deleteByContactSql();

                // Every insert, update, child-row change and deletion below commits or rolls back
                // together.
                database.beginTransactionNonExclusive();
                try {

                    // Each statement is compiled once and rebound for every entry in the loop.
                    SQLiteStatement insertStmt = database.compileStatement(insertSql);
                    SQLiteStatement updateStmt = database.compileStatement(updateSql);
                    SQLiteStatement countStmt = database.compileStatement(countSql);
                    SQLiteStatement insertPhoneStmt = database.compileStatement(insertPhoneSql);
                    SQLiteStatement insertEmailStmt = database.compileStatement(insertEmailSql);
                    SQLiteStatement insertImStmt = database.compileStatement(insertImSql);
                    SQLiteStatement insertAddressStmt = database.compileStatement(insertAddressSql);
                    SQLiteStatement deletePhoneStmt = database.compileStatement(deletePhoneSql);
                    SQLiteStatement deleteEmailStmt = database.compileStatement(deleteEmailSql);
                    SQLiteStatement deleteImStmt = database.compileStatement(deleteImSql);
                    SQLiteStatement deleteAddressStmt = database.compileStatement(deleteAddressSql);
                    // insertList and updateList are keyed by map key, so a key lands in each list
                    // at most once.
                    HashMap<String, ContactUtils.Person> insertList = new HashMap<>();
                    HashMap<String, ContactUtils.Person> updateList = new HashMap<>();
                    ArrayList<String> deleteList = new ArrayList<>();
                    ArrayList<ContactUtils.Person> insertedPersons = new ArrayList<>();
                    ArrayList<Integer> insertedPositions = new ArrayList<>();
                    // The total used in progress broadcasts; numProcessed is incremented before
                    // use, giving 1-based positions.
                    int SIZE = contacts.entrySet().size();
                    int numProcessed = 0;
                    for (Map.Entry<String, ContactUtils.Person> contactEntry : contacts.entrySet()) {

                        numProcessed++;
                        bindId(countStmt, contactEntry.getValue());
                        
                        // 0 means the id, taken from the Person value rather than the map key, is
                        // not stored yet.
                        if (countStmt.simpleQueryForLong() == 0) {
                            bindInsert(insertStmt, contactEntry.getValue());
                            // executeInsert returns the new row id, or -1 on failure, so only a
                            // successful insert is recorded.
                            if (insertStmt.executeInsert() > 0) {
                                // Per-contact insert broadcasts are held until every entry has
                                // been processed.
                                insertedPersons.add(contactEntry.getValue());
                                insertedPositions.add(numProcessed);
                                insertList.put(contactEntry.getKey(), contactEntry.getValue());
                            }

                        } else {
                            bindUpdate(updateStmt, contactEntry.getValue());
                            // A row count above zero happens only when last_timestamp differed, so
                            // only then are the old child rows cleared and the contact reported as
                            // updated.
                            if (updateStmt.executeUpdateDelete() > 0) {
                                PhoneSql.deleteByContact(deletePhoneStmt, contactEntry.getKey());
                                EmailSql.deleteByContact(deleteEmailStmt, contactEntry.getKey());
                                ImSql.deleteByContact(deleteImStmt, contactEntry.getKey());
                                AddressSql.deleteByContact(deleteAddressStmt, contactEntry.getKey());
                                updateList.put(contactEntry.getKey(), contactEntry.getValue());
                            }
                        }

                        // Runs for every entry, whether it was inserted, updated or matched zero
                        // rows by the update.
                        PhoneSql.insertPhones(insertPhoneStmt, contactEntry.getValue());
                        EmailSql.insertEmails(insertEmailStmt, contactEntry.getValue());
                        ImSql.insertIms(insertImStmt, contactEntry.getValue());
                        AddressSql.insertAddresses(insertAddressStmt, contactEntry.getValue());
                    }

                    // Pruning pass: any stored id that is not a key in the input map loses its
                    // child rows and its Contact row. For example, stored ids {1, 2, 3} with map
                    // keys {1, 2} delete contact 3.
                    SQLiteStatement deleteStmt = database.compileStatement(deleteSql);
                    // Read inside the open transaction, so it also returns the ids inserted above;
                    // those are map keys and survive.
                    ArrayList<String> contactIdsFromDB = queryContactIds();
                    for (String contactId : contactIdsFromDB) {
                        if (!contacts.containsKey(contactId)) {
                            PhoneSql.deleteByContact(deletePhoneStmt, contactId);
                            EmailSql.deleteByContact(deleteEmailStmt, contactId);
                            ImSql.deleteByContact(deleteImStmt, contactId);
                            AddressSql.deleteByContact(deleteAddressStmt, contactId);
                            deleteById(deleteStmt, contactId);
                            deleteStmt.executeUpdateDelete();
                            // Keeps each id once in the list sent with the held delete broadcasts
                            // and the delete-all broadcast.
                            if(!deleteList.contains(contactId)) {
                                deleteList.add(contactId);
                            }
                        }
                    }

                    // Copies the map values into lists for the bulk broadcasts; the order follows
                    // HashMap iteration, not input order.
                    ArrayList<ContactUtils.Person> insertContacts = new ArrayList<>();
                    Set<Map.Entry<String, ContactUtils.Person>> inserts = insertList.entrySet();
                    Iterator<Map.Entry<String, ContactUtils.Person>> insertIterator = inserts.iterator();
                    while (insertIterator.hasNext()) {
                        Map.Entry<String, ContactUtils.Person> entry = insertIterator.next();
                        insertContacts.add(entry.getValue());
                    }

                    ArrayList<ContactUtils.Person> updateContacts = new ArrayList<>();
                    Set<Map.Entry<String, ContactUtils.Person>> updates = updateList.entrySet();
                    Iterator<Map.Entry<String, ContactUtils.Person>> updateIterator = updates.iterator();
                    while (updateIterator.hasNext()) {
                        Map.Entry<String, ContactUtils.Person> entry = updateIterator.next();
                        updateContacts.add(entry.getValue());
                    }

                    // Held insert, update and delete broadcasts and bulk broadcasts go out before
                    // setTransactionSuccessful and endTransaction.
                    for (int i = 0; i < insertedPersons.size(); i++) {
                        broadcastProgress("action_insert_progress", insertedPersons.get(i).displayName, insertedPositions.get(i), SIZE);
                        broadcastPerson(insertedPersons.get(i), "action_contact_insert");
                    }
                    for (ContactUtils.Person person : updateContacts) {
                        broadcastPerson(person, "action_contact_update");
                    }
                    for (String contactId : deleteList) {
                        broadcastId(contactId, "action_contact_delete");
                    }
                    // The three bulk broadcasts are sent even when their lists are empty.
                    broadcastPersons(insertContacts, "action_contact_insert_all");
                    broadcastPersons(updateContacts, "action_contact_update_all");
                    broadcastIds(deleteList, "action_contact_delete_all");

                    database.setTransactionSuccessful();
                } finally {
                    // If anything threw before setTransactionSuccessful, endTransaction rolls back
                    // every change, but broadcasts already sent are not taken back.
                    database.endTransaction();
                    closeDatabase();
                }
                // map therefore emits null, and the success Action1 receives null.
                return null;
            }
        });

        // Success and failure are only logged; nothing is returned to the caller.
        insertObservable
                .subscribeOn(Schedulers.newThread())
                .subscribe(
                        new Action1<String>() {
                            public void logComplete(String insert) {
                                Log.e(TAG, "Complete Insert");
                            }
                            @Override
                            public void call(String result) {
                                logComplete(result);
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                logError(throwable);
                            }
                            public void logError(Throwable throwable) {
                                if(throwable != null) {
                                    Log.e(TAG, "Error: " + throwable.getMessage());
                                } else {
                                    Log.e(TAG, "Error");
                                }
                            }
                        });
    }

    /**
     * Does not call closeDatabase, so saveContacts and syncContacts can use it mid-transaction.
     */
    private ArrayList<String> queryContactIds() {
        Cursor cursor = database.rawQuery("SELECT _id FROM Contact", null);
        ArrayList<String> contacts = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                contacts.add(cursor.getString(cursor.getColumnIndex("_id")));
            }
            cursor.close();
        }
        return contacts;
    }

    /**
     * Reads every Phone row and keeps those whose contact_id is in contactIds, using
     * ArrayList.contains. The cost grows with phone rows times ids, and an empty list returns no
     * phones.
     */
    public ArrayList<PhoneNumberRequest> queryPhonesByIds(ArrayList<String> contactIds) {
        Cursor cursor = database.rawQuery("SELECT contact_id, country_code, phone_value FROM Phone", null);
        ArrayList<PhoneNumberRequest> phones = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                if (contactIds.contains(CursorUtils.getStringColumn(cursor, "contact_id"))) {
                    PhoneNumberRequest phone = new PhoneNumberRequest();
                    phone.setCountryCode(CursorUtils.getStringColumn(cursor, "country_code"));
                    phone.setNumber(CursorUtils.getStringColumn(cursor, "phone_value"));
                    phones.add(phone);
                }
            }
            cursor.close();
        }
        closeDatabase();
        return phones;
    }

    /**
     * Same full scan and in-memory filter as queryPhonesByIds, applied to Email rows; only the
     * addresses are returned.
     */
    public ArrayList<String> queryEmailsByIds(ArrayList<String> contactIds) {
        Cursor cursor = database.rawQuery("SELECT contact_id, email_value FROM Email", null);
        ArrayList<String> emails = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                if (contactIds.contains(CursorUtils.getStringColumn(cursor, "contact_id"))) {
                    emails.add(CursorUtils.getStringColumn(cursor, "email_value"));
                }
            }
            cursor.close();
        }
        closeDatabase();
        return emails;
    }

    /**
     * Filters in SQL by the one id; labels are not read.
     */
    public ArrayList<PhoneNumberRequest> queryPhonesById(String contactId) {
        Cursor cursor = database.rawQuery("SELECT contact_id, country_code, phone_value FROM Phone WHERE contact_id = ?",
                new String[]{contactId});
        ArrayList<PhoneNumberRequest> phones = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                PhoneNumberRequest phone = new PhoneNumberRequest();
                phone.setCountryCode(CursorUtils.getStringColumn(cursor, "country_code"));
                phone.setNumber(CursorUtils.getStringColumn(cursor, "phone_value"));
                phones.add(phone);
            }
            cursor.close();
        }
        closeDatabase();
        return phones;
    }

    /**
     * Filters in SQL by the one id and returns only the email_value strings.
     */
    public ArrayList<String> queryEmailsById(String contactId) {
        Cursor cursor = database.rawQuery("SELECT contact_id, email_value FROM Email WHERE contact_id = ?",
                new String[]{contactId});
        ArrayList<String> emails = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                emails.add(CursorUtils.getStringColumn(cursor, "email_value"));
            }
            cursor.close();
        }
        closeDatabase();
        return emails;
    }

    /**
     * Returns at once; the delete runs on an AsyncTask thread, so callers cannot tell when it has
     * finished.
     */
    public void deleteContact(final String contactId) {
        new AsyncTask<Void, Void, Void>(){

            @Override
            protected Void doInBackground(Void... params) {
                String deleteSql = getDeleteSql();
                String deletePhoneSql = PhoneSql.deleteByContactSql();
                String deleteEmailSql = EmailSql.deleteByContactSql();
                String deleteImSql = ImSql.deleteByContactSql();
                String deleteAddressSql = AddressSql.deleteByContactSql();

                // Unlike the other write methods, this uses an exclusive transaction.
                database.beginTransaction();
                try {

                    SQLiteStatement deleteStmt = database.compileStatement(deleteSql);
                    SQLiteStatement deletePhoneStmt = database.compileStatement(deletePhoneSql);
                    SQLiteStatement deleteEmailStmt = database.compileStatement(deleteEmailSql);
                    SQLiteStatement deleteImStmt = database.compileStatement(deleteImSql);
                    SQLiteStatement deleteAddressStmt = database.compileStatement(deleteAddressSql);

                    // Child rows are removed before the Contact row, all in the same transaction.
                    PhoneSql.deleteByContact(deletePhoneStmt, contactId);
                    EmailSql.deleteByContact(deleteEmailStmt, contactId);
                    ImSql.deleteByContact(deleteImStmt, contactId);
                    AddressSql.deleteByContact(deleteAddressStmt, contactId);
                    deleteById(deleteStmt, contactId);
                    deleteStmt.executeUpdateDelete();
                    // Sent before setTransactionSuccessful, so a failure after this line rolls
                    // back a delete that receivers were already told about.
                    broadcastId(contactId, "action_contact_delete");

                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                    closeDatabase();
                }
                return null;
            }
        }.execute();
    }

    /**
     * Every broadcast helper puts its payload under "contact_data", with a different type per
     * action: a Person here, a name in progress broadcasts, an id string, a Person list or an id
     * list. Receivers must pick the getter that matches the action.
     */
    private void broadcastPerson(ContactUtils.Person person, String action) {
        Intent intent = new Intent(action);
        intent.putExtra("contact_data", person);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The display name goes under the same "contact_data" key used for Person payloads elsewhere.
     */
    private void broadcastProgress(String action, String name, int current, int total) {
        Intent intent = new Intent(action);
        intent.putExtra("contact_data", name);
        intent.putExtra("progress_current", current);
        intent.putExtra("progress_total", total);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void broadcastId(String contactId, String action) {
        Intent intent = new Intent(action);
        intent.putExtra("contact_data", contactId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * putParcelableArrayListExtra requires Person to be Parcelable.
     */
    private void broadcastPersons(ArrayList<ContactUtils.Person> contactList, String action) {
        Intent intent = new Intent(action);
        intent.putParcelableArrayListExtra("contact_data", contactList);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Sent through the Serializable overload of putExtra.
     */
    private void broadcastIds(ArrayList<String> contactList, String action) {
        Intent intent = new Intent(action);
        intent.putExtra("contact_data", contactList);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Each LEFT JOIN multiplies the rows. For example, 2 phones and 3 emails give 6 rows, each
     * phone appearing three times, and the read helpers below drop the repeats. A contact with no
     * children still yields one row whose child columns are null.
     */
    public ContactUtils.Person queryContact(String contactId) {
        Cursor cursor = database.rawQuery("SELECT * FROM Contact c LEFT JOIN " +
                "Phone ON c._id == Phone.contact_id LEFT JOIN " +
                "Email ON c._id == Email.contact_id LEFT JOIN " +
                "Address ON c._id == Address.contact_id LEFT JOIN " +
                "Im ON c._id == Im.contact_id WHERE c._id = ? ", new String[]{contactId});

        // Only ever keyed by contactId, so it holds at most one Person. The method returns null
        // when the query finds no row.
        HashMap<String, ContactUtils.Person> persons = new HashMap<>();
        ContactUtils.Person person = null;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                if (!persons.containsKey(contactId)) {
                    person = new ContactUtils.Person();
                    person.contactId = contactId;
                    person.displayName = CursorUtils.getStringColumn(cursor, "display_name");
                    person.lookupKey = CursorUtils.getStringColumn(cursor, "lookup_key");
                    // These column-to-field pairs mirror the positions bindInsert wrote them from.
                    person.givenName = CursorUtils.getStringColumn(cursor, "raw_contact_id");
                    person.nickname = CursorUtils.getStringColumn(cursor, "version");
                    person.phoneticName = CursorUtils.getStringColumn(cursor, "last_timestamp");
                } else {
                    person = persons.get(contactId);
                }

                readPhone(cursor, person);
                readEmail(cursor, person);
                readAddress(cursor, person);
                readIm(cursor, person);
                persons.put(contactId, person);
            }
            cursor.close();
        }
        closeDatabase();
        return person;
    }

    /**
     * Shared by loadContacts, with a Phone-table cursor, and queryContact, with the joined cursor.
     * country_code is stored as normalizedNumber.
     */
    private void readPhone(Cursor cursor, ContactUtils.Person person) {
        String phoneNumber = CursorUtils.getStringColumn(cursor, "phone_value");
        String phoneLabel = CursorUtils.getStringColumn(cursor, "phone_label");
        String phoneNormalizedNumber = CursorUtils.getStringColumn(cursor, "country_code");

        // Phone is an inner class, so a throwaway Person supplies the enclosing instance it needs.
        ContactUtils.Person.Phone phoneObject = new ContactUtils.Person().new Phone();
        phoneObject.number = phoneNumber;
        phoneObject.label = phoneLabel;
        phoneObject.normalizedNumber = phoneNormalizedNumber;

        // Skips rows with no number, such as null columns from a LEFT JOIN miss, and skips entries
        // that contains reports as already present.
        if (!TextUtils.isEmpty(phoneNumber) && !person.phones.contains(phoneObject)) {
            person.phones.add(phoneObject);
        }

    }

    /**
     * Same pattern as readPhone: an empty or null value, or an entry already in the list, adds
     * nothing.
     */
    private void readEmail(Cursor cursor, ContactUtils.Person person) {

        String emailAddress = CursorUtils.getStringColumn(cursor, "email_value");
        String emailLabel = CursorUtils.getStringColumn(cursor, "email_label");

        ContactUtils.Person.Email emailObject = new ContactUtils.Person().new Email();
        emailObject.value = emailAddress;
        emailObject.label = emailLabel;

        if (!TextUtils.isEmpty(emailAddress) && !person.emails.contains(emailObject)) {
            person.emails.add(emailObject);
        }

    }

    /**
     * The address counts as present when the five fields joined into one string are non-empty;
     * duplicates are judged by contains.
     */
    private void readAddress(Cursor cursor, ContactUtils.Person person) {
        String street = CursorUtils.getStringColumn(cursor, "street");
        String city = CursorUtils.getStringColumn(cursor, "city");
        String region = CursorUtils.getStringColumn(cursor, "region");
        String country = CursorUtils.getStringColumn(cursor, "country");
        String addressLabel = CursorUtils.getStringColumn(cursor, "address_label");

        ContactUtils.Person.Address addressObject = new ContactUtils.Person().new Address();
        addressObject.street = street;
        addressObject.city = city;
        addressObject.region = region;
        addressObject.country = country;
        addressObject.label = addressLabel;

        if (!TextUtils.isEmpty(street + city + region + country + addressLabel) && !person.addresses.contains(addressObject)) {
            person.addresses.add(addressObject);
        }

    }

    /**
     * Adds the IM entry only when its value is non-empty and the list does not already contain it.
     */
    private void readIm(Cursor cursor, ContactUtils.Person person) {
        String imValue = CursorUtils.getStringColumn(cursor, "im_value");
        String imLabel = CursorUtils.getStringColumn(cursor, "im_label");

        ContactUtils.Person.Im imObject = new ContactUtils.Person().new Im();
        imObject.value = imValue;
        imObject.label = imLabel;

        if (!TextUtils.isEmpty(imValue) && !person.ims.contains(imObject)) {
            person.ims.add(imObject);
        }

    }

    /**
     * Same insert, update and prune logic as saveContacts, but it runs only when subscribed, on
     * the subscriber's thread, and reports through onNext instead of broadcasts. The lock covers
     * only creating the Observable, not the work.
     */
    public synchronized Observable<ContactProgress> syncContacts(final HashMap<String, ContactUtils.Person> contacts) {

       return Observable.create(new Observable.OnSubscribe<ContactProgress>() {
           @Override
           public void call(Subscriber<? super ContactProgress> subscriber) {
               String insertSql = getInsertSql();
               String updateSql = getUpdateSql();
               String countSql = getCountSql();
               String deleteSql = getDeleteSql();
               String insertPhoneSql = PhoneSql.insertSql();
               String insertEmailSql = EmailSql.insertSql();
               String insertImSql = ImSql.insertSql();
               String insertAddressSql = AddressSql.insertSql();
               String deletePhoneSql = PhoneSql.deleteByContactSql();
               String deleteEmailSql = EmailSql.deleteByContactSql();
               String deleteImSql = ImSql.deleteByContactSql();
               String deleteAddressSql = AddressSql.deleteByContactSql();

               // All changes commit together only if the loop and the pruning both finish.
               database.beginTransactionNonExclusive();
               try {

                   SQLiteStatement insertStmt = database.compileStatement(insertSql);
                   SQLiteStatement updateStmt = database.compileStatement(updateSql);
                   SQLiteStatement countStmt = database.compileStatement(countSql);
                   SQLiteStatement insertPhoneStmt = database.compileStatement(insertPhoneSql);
                   SQLiteStatement insertEmailStmt = database.compileStatement(insertEmailSql);
                   SQLiteStatement insertImStmt = database.compileStatement(insertImSql);
                   SQLiteStatement insertAddressStmt = database.compileStatement(insertAddressSql);
                   SQLiteStatement deletePhoneStmt = database.compileStatement(deletePhoneSql);
                   SQLiteStatement deleteEmailStmt = database.compileStatement(deleteEmailSql);
                   SQLiteStatement deleteImStmt = database.compileStatement(deleteImSql);
                   SQLiteStatement deleteAddressStmt = database.compileStatement(deleteAddressSql);

                   int SIZE = contacts.entrySet().size();
                   int numProcessed = 0;
                   for (Map.Entry<String, ContactUtils.Person> contactEntry : contacts.entrySet()) {

                       numProcessed++;
                       bindId(countStmt, contactEntry.getValue());

                       if (countStmt.simpleQueryForLong() == 0) {
                           bindInsert(insertStmt, contactEntry.getValue());
                           if (insertStmt.executeInsert() > 0) {
                               Log.e(TAG, "Insert: " + contactEntry.getValue().displayName);
                               // Emitted straight from inside the transaction, before the commit;
                               // numProcessed is 1-based, out of SIZE entries.
                               subscriber.onNext(new ContactProgress(contactEntry.getValue().displayName, numProcessed, SIZE));
                           }

                       } else {
                           bindUpdate(updateStmt, contactEntry.getValue());
                           if (updateStmt.executeUpdateDelete() > 0) {
                               PhoneSql.deleteByContact(deletePhoneStmt, contactEntry.getKey());
                               EmailSql.deleteByContact(deleteEmailStmt, contactEntry.getKey());
                               ImSql.deleteByContact(deleteImStmt, contactEntry.getKey());
                               AddressSql.deleteByContact(deleteAddressStmt, contactEntry.getKey());
                               Log.e(TAG, "Update: " + contactEntry.getValue().displayName);
                               // Emitted only when the update matched a row, so unchanged contacts
                               // produce no progress item.
                               subscriber.onNext(new ContactProgress(contactEntry.getValue().displayName, numProcessed, SIZE));
                           }
                       }

                       // Child rows are inserted for every entry, whichever branch was taken.
                       PhoneSql.insertPhones(insertPhoneStmt, contactEntry.getValue());
                       EmailSql.insertEmails(insertEmailStmt, contactEntry.getValue());
                       ImSql.insertIms(insertImStmt, contactEntry.getValue());
                       AddressSql.insertAddresses(insertAddressStmt, contactEntry.getValue());
                   }

                   // Deletions are logged but not reported to the subscriber.
                   SQLiteStatement deleteStmt = database.compileStatement(deleteSql);
                   ArrayList<String> contactIdsFromDB = queryContactIds();
                   for (String contactId : contactIdsFromDB) {
                       if (!contacts.containsKey(contactId)) {
                           PhoneSql.deleteByContact(deletePhoneStmt, contactId);
                           EmailSql.deleteByContact(deleteEmailStmt, contactId);
                           ImSql.deleteByContact(deleteImStmt, contactId);
                           AddressSql.deleteByContact(deleteAddressStmt, contactId);
                           deleteById(deleteStmt, contactId);
                           Log.e(TAG, "Deleted From Db: " + contactId);
                           deleteStmt.executeUpdateDelete();
                       }
                   }

                   database.setTransactionSuccessful();
               } catch (Exception e) {
                   e.printStackTrace();
                   subscriber.onError(e);
               } finally {
                   // Runs on both success and failure paths, so onCompleted is called after
                   // onError as well.
                   database.endTransaction();
                   closeDatabase();
                   subscriber.onCompleted();
               }
           }
       });
    }

    /**
     * Runs on the caller's thread. Child tables are emptied before Contact. An exception is
     * printed and swallowed: the transaction rolls back and the caller is not told.
     */
    public void clearAll() {
        String deletePhoneSql = PhoneSql.deleteAllSql();
        String deleteEmailSql = EmailSql.deleteAllSql();
        String deleteImSql = ImSql.deleteAllSql();
        String deleteAddressSql = AddressSql.deleteAllSql();
        String deleteSql = getDeleteAllSql();

        database.beginTransactionNonExclusive();
        try {
            SQLiteStatement deletePhoneStmt = database.compileStatement(deletePhoneSql);
            SQLiteStatement deleteEmailStmt = database.compileStatement(deleteEmailSql);
            SQLiteStatement deleteImStmt = database.compileStatement(deleteImSql);
            SQLiteStatement deleteAddressStmt = database.compileStatement(deleteAddressSql);
            SQLiteStatement deleteStmt = database.compileStatement(deleteSql);
            deletePhoneStmt.executeUpdateDelete();
            deleteEmailStmt.executeUpdateDelete();
            deleteImStmt.executeUpdateDelete();
            deleteAddressStmt.executeUpdateDelete();
            deleteStmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            closeDatabase();
        }
    }
}
