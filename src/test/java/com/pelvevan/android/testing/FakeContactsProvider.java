/*
 * Emulates the device contacts provider on an in-memory SQLite database, so the app's
 * ContentResolver calls behave as they would on a phone. Query, update and delete first pass the
 * URI through MATCHER and where(), which picks a table or view and puts the URI's id, lookup key
 * or MIME type ahead of the caller's selection. Update and delete turn view-based selections into
 * subqueries on the base tables. Insert adds either a raw contact that becomes its own contact or
 * a data row, whose name columns fixName completes. Triggers bump the owning raw contact's version
 * and timestamp on every data change. onCreate must run before any other call, because every
 * method uses mDb.
 */
package com.pelvevan.android.testing;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import org.robolectric.Robolectric;

import java.util.ArrayList;

/**
 * Test helper: a small working contacts provider (authority com.android.contacts) for Robolectric,
 * which has none. An in-memory SQLite database holds raw_contacts and data tables; each raw contact
 * is its own contact (contact _id = raw contact _id, lookup key = that id as text). Views expose
 * the ContactsContract column names, and query() hands projection, selection, arguments and sort
 * order straight to SQLite, so the app's own selections run as on a device.
 *
 * Served: Contacts.CONTENT_URI, contacts/#, contacts/lookup/KEY(/#) (query, delete with the
 * contact's raw contacts and data), contacts/#/photo (query; openContactPhotoInputStream reads the
 * Photo row's data15 through it, display_photo is not served), RawContacts.CONTENT_URI (+/#),
 * Data.CONTENT_URI (+/#), Phone/Email/StructuredPostal.CONTENT_URI (data of one MIME type).
 * applyBatch runs in one transaction. Register with {@link #register()} or
 * Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY).
 */
public class FakeContactsProvider extends ContentProvider {

    /**
     * Codes returned by MATCHER and switched on in insert() and where(). They must differ from
     * each other and from UriMatcher.NO_MATCH (-1).
     */
    private static final int CONTACTS = 1;
    private static final int CONTACTS_ID = 2;
    private static final int CONTACTS_LOOKUP = 3;
    private static final int CONTACTS_LOOKUP_ID = 4;
    private static final int CONTACTS_PHOTO = 5;
    private static final int RAW_CONTACTS = 6;
    private static final int RAW_CONTACTS_ID = 7;
    private static final int DATA = 8;
    private static final int DATA_ID = 9;
    private static final int PHONES = 10;
    private static final int EMAILS = 11;
    private static final int POSTALS = 12;

    /**
     * A root of NO_MATCH means an unmatched URI falls through to the default branches, and those
     * throw IllegalArgumentException.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String a = ContactsContract.AUTHORITY;
        MATCHER.addURI(a, "contacts", CONTACTS);
        MATCHER.addURI(a, "contacts/#", CONTACTS_ID);
        MATCHER.addURI(a, "contacts/#/photo", CONTACTS_PHOTO);
        // "lookup" is not numeric, so contacts/lookup/... can never match contacts/#, and the
        // order of these addURI calls does not matter.
        MATCHER.addURI(a, "contacts/lookup/*", CONTACTS_LOOKUP);
        MATCHER.addURI(a, "contacts/lookup/*/#", CONTACTS_LOOKUP_ID);
        MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(a, "raw_contacts/#", RAW_CONTACTS_ID);
        MATCHER.addURI(a, "data", DATA);
        MATCHER.addURI(a, "data/#", DATA_ID);
        // "phones", "emails" and "postals" are not numeric, so these paths cannot be taken as
        // data/# ids.
        MATCHER.addURI(a, "data/phones", PHONES);
        MATCHER.addURI(a, "data/emails", EMAILS);
        MATCHER.addURI(a, "data/postals", POSTALS);
    }

    // Milliseconds, and always later than the row's last value, so every change shows.
    private static final String NOW = "MAX(contact_last_updated_timestamp + 1, "
            + "CAST((julianday('now') - 2440587.5) * 86400000 AS INTEGER))";
    /**
     * The statement ends in "IN " so each trigger appends its own parenthesised id list. In NOW,
     * julianday('now') - 2440587.5 is the number of days since the Unix epoch, and multiplying by
     * 86400000 turns it into milliseconds.
     */
    private static final String TOUCH = "UPDATE raw_contacts SET version = version + 1, "
            + "contact_last_updated_timestamp = " + NOW + " WHERE _id IN ";

    /**
     * Created in onCreate. It lives only in memory, so each provider instance starts empty and its
     * rows are gone once it is closed.
     */
    private SQLiteDatabase mDb;

    /** Registers a fresh, empty provider for the current test. */
    public static FakeContactsProvider register() {
        // Each call builds a new instance with a new empty database and returns it, so the test
        // can later call shutdown() on it.
        return Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
    }

    /**
     * Adds a contact as a device app would: one raw contact with a StructuredName row, mobile
     * phone rows and home email rows. Returns the contact id (= raw contact id).
     */
    public static long addContact(ContentResolver resolver, String displayName, String[] phones, String[] emails) {
        // Empty values are accepted because insert() passes account_name as the null-column hack.
        // The returned id also serves as the contact id, since insert sets contact_id = _id.
        long id = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, new ContentValues()));
        ContentValues name = new ContentValues();
        name.put(Data.RAW_CONTACT_ID, id);
        name.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        name.put(StructuredName.DISPLAY_NAME, displayName);
        // This row passes through fixName, so "Ann Lee" also gets given name "Ann" and family name
        // "Lee". Each data insert fires data_inserted and bumps the raw contact's version.
        resolver.insert(Data.CONTENT_URI, name);
        // phones and emails must not be null, because the for-each loop would throw. An empty
        // array adds no rows.
        for (String number : phones) {
            ContentValues phone = new ContentValues();
            phone.put(Data.RAW_CONTACT_ID, id);
            phone.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            phone.put(Phone.NUMBER, number);
            phone.put(Phone.TYPE, Phone.TYPE_MOBILE);
            resolver.insert(Data.CONTENT_URI, phone);
        }
        for (String address : emails) {
            ContentValues email = new ContentValues();
            email.put(Data.RAW_CONTACT_ID, id);
            email.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
            email.put(Email.ADDRESS, address);
            email.put(Email.TYPE, Email.TYPE_HOME);
            resolver.insert(Data.CONTENT_URI, email);
        }
        return id;
    }

    /** Adds the Via IM row (custom protocol "Via", the user's username) that the app finds its users' contacts by. */
    public static void addViaHandle(ContentResolver resolver, long rawContactId, String username) {
        // rawContactId is not checked. A row for an unknown id is stored, but the joins in
        // view_data hide it from every query.
        ContentValues im = new ContentValues();
        im.put(Data.RAW_CONTACT_ID, rawContactId);
        im.put(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE);
        im.put(Im.PROTOCOL, Im.PROTOCOL_CUSTOM);
        im.put(Im.CUSTOM_PROTOCOL, "Via");
        im.put(Im.DATA, username);
        resolver.insert(Data.CONTENT_URI, im);
    }

    /**
     * The schema is built anew for each instance, so data never carries over between providers.
     */
    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        // AUTOINCREMENT keeps ids from being reused after a delete. Because the lookup key is the
        // id as text, a stale key therefore cannot point at a newer contact.
        mDb.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, "
                + "deleted INTEGER NOT NULL DEFAULT 0, account_type TEXT, account_name TEXT, "
                + "aggregation_mode INTEGER NOT NULL DEFAULT 0, starred INTEGER NOT NULL DEFAULT 0, "
                + "version INTEGER NOT NULL DEFAULT 1, contact_last_updated_timestamp INTEGER NOT NULL DEFAULT 0)");
        // data1 to data15 get TEXT affinity, so numbers put into them, such as Phone.TYPE, are
        // stored as text. Blobs, such as a photo in data15, stay blobs.
        StringBuilder dataColumns = new StringBuilder();
        for (int i = 1; i <= 15; i++) {
            dataColumns.append(", data").append(i).append(" TEXT");
        }
        mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, "
                + "mimetype TEXT NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0, "
                + "is_super_primary INTEGER NOT NULL DEFAULT 0, data_version INTEGER NOT NULL DEFAULT 0"
                + dataColumns + ")");
        // Display name as a device picks it: structured name, nickname, organization, phone, email.
        mDb.execSQL("CREATE VIEW view_contacts AS SELECT rc._id AS _id, CAST(rc._id AS TEXT) AS lookup, "
                + "(SELECT data1 FROM data WHERE raw_contact_id = rc._id AND data1 != '' AND mimetype IN ("
                + "'" + StructuredName.CONTENT_ITEM_TYPE + "', '" + ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE
                + "', '" + ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
                + "', '" + Phone.CONTENT_ITEM_TYPE + "', '" + Email.CONTENT_ITEM_TYPE + "') "
                + "ORDER BY CASE mimetype WHEN '" + StructuredName.CONTENT_ITEM_TYPE + "' THEN 0 "
                + "WHEN '" + ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE + "' THEN 1 "
                + "WHEN '" + ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "' THEN 2 "
                + "WHEN '" + Phone.CONTENT_ITEM_TYPE + "' THEN 3 ELSE 4 END, _id LIMIT 1) AS display_name, "
                + "CAST((SELECT _id FROM data WHERE raw_contact_id = rc._id AND mimetype = '"
                + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "' AND data15 IS NOT NULL "
                + "ORDER BY is_super_primary DESC, _id LIMIT 1) AS INTEGER) AS photo_id, "
                + "CAST(EXISTS (SELECT 1 FROM data WHERE raw_contact_id = rc._id AND mimetype = '"
                + Phone.CONTENT_ITEM_TYPE + "') AS INTEGER) AS has_phone_number, "
                + "rc.starred AS starred, CAST(1 AS INTEGER) AS in_visible_group, "
                + "CAST(0 AS INTEGER) AS times_contacted, CAST(0 AS INTEGER) AS last_time_contacted, "
                + "rc.contact_last_updated_timestamp AS contact_last_updated_timestamp "
                + "FROM raw_contacts rc WHERE rc.deleted = 0");
        // d.* comes first so _id is the data row's own id. The join through view_contacts drops
        // rows whose raw contact is flagged deleted, or is missing, from Data queries and from
        // update or delete through this view.
        mDb.execSQL("CREATE VIEW view_data AS SELECT d.*, rc.contact_id AS contact_id, "
                + "rc.account_type AS account_type, rc.account_name AS account_name, c.lookup AS lookup, "
                + "c.display_name AS display_name, c.photo_id AS photo_id, c.has_phone_number AS has_phone_number, "
                + "c.starred AS starred, c.in_visible_group AS in_visible_group, "
                + "c.times_contacted AS times_contacted, c.last_time_contacted AS last_time_contacted, "
                + "c.contact_last_updated_timestamp AS contact_last_updated_timestamp "
                + "FROM data d JOIN raw_contacts rc ON rc._id = d.raw_contact_id JOIN view_contacts c ON c._id = rc.contact_id");
        // A change to a data row is a change to its raw contact, as on a device.
        mDb.execSQL("CREATE TRIGGER data_inserted AFTER INSERT ON data BEGIN " + TOUCH + "(NEW.raw_contact_id); END");
        // Both the old and the new raw contact are listed, so moving a row to another raw contact
        // touches both. When the two ids are equal, IN (x, x) touches that raw contact once.
        mDb.execSQL("CREATE TRIGGER data_updated AFTER UPDATE ON data BEGIN " + TOUCH + "(OLD.raw_contact_id, NEW.raw_contact_id); END");
        // This also fires for the data rows that delete() removes just before their raw contacts.
        mDb.execSQL("CREATE TRIGGER data_deleted AFTER DELETE ON data BEGIN " + TOUCH + "(OLD.raw_contact_id); END");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Example: a query on contacts/5 with projection {display_name} and no selection becomes
        // view_contacts, "_id = ?", {"5"}. A null projection returns every column of the view.
        Where where = where(uri, selection, selectionArgs);
        return mDb.query(where.table, projection, where.selection, where.args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only the raw_contacts and data base URIs accept inserts. Contacts, id and typed-data
        // URIs throw.
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS: {
                // insertOrThrow raises SQLException on a constraint failure instead of returning
                // -1.
                long id = mDb.insertOrThrow("raw_contacts", "account_name", values);
                // The id is known only after the insert, hence a second statement. NOW starts from
                // the default timestamp of 0, so it yields the wall-clock time in milliseconds.
                mDb.execSQL("UPDATE raw_contacts SET contact_id = _id, contact_last_updated_timestamp = " + NOW
                        + " WHERE _id = ?", new Object[]{id});
                return ContentUris.withAppendedId(RawContacts.CONTENT_URI, id);
            }
            case DATA: {
                // The copy keeps fixName from changing the caller's ContentValues.
                ContentValues row = new ContentValues(values);
                if (StructuredName.CONTENT_ITEM_TYPE.equals(row.getAsString(Data.MIMETYPE))) {
                    fixName(row);
                }
                // Values missing raw_contact_id or mimetype break a NOT NULL constraint, so this
                // throws.
                return ContentUris.withAppendedId(Data.CONTENT_URI, mDb.insertOrThrow("data", null, row));
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Contacts URIs map to view_contacts and are rejected here, because neither branch below
        // accepts that table.
        Where where = where(uri, selection, selectionArgs);
        // This updates raw_contacts directly and fires no trigger, so version changes only if the
        // values set it.
        if (where.table.equals("raw_contacts")) {
            return mDb.update("raw_contacts", values, where.selection, where.args);
        }
        if (where.table.equals("view_data")) {
            // SQLite views cannot be updated, so the filter runs on view_data, where joined
            // columns such as contact_id may be named, and the change goes to the data rows with
            // those ids. Example: a phones URI with "contact_id = ?" and {"3"} becomes data rows
            // _id IN (SELECT _id FROM view_data WHERE mimetype = ? AND (contact_id = ?)), with the
            // phone MIME type and "3" as arguments.
            return mDb.update("data", values, "_id IN (SELECT _id FROM view_data WHERE " + where.selection + ")", where.args);
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Where where = where(uri, selection, selectionArgs);
        String rawWhere;
        if (where.table.equals("view_data")) {
            // Data URIs remove only data rows. Their raw contacts stay and are touched by
            // data_deleted.
            return mDb.delete("data", "_id IN (SELECT _id FROM view_data WHERE " + where.selection + ")", where.args);
        } else if (where.table.equals("view_contacts")) {
            // The selection is evaluated on view_contacts and then mapped to raw contacts by
            // contact_id.
            rawWhere = "contact_id IN (SELECT _id FROM view_contacts WHERE " + where.selection + ")";
        } else if (where.table.equals("raw_contacts")) {
            rawWhere = where.selection;
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Local raw contacts are removed outright with their data, with or without CALLER_IS_SYNCADAPTER.
        mDb.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE " + rawWhere + ")", where.args);
        // Both statements reuse the same args, since rawWhere keeps the placeholders in the same
        // order. The returned count is of raw contacts, not data rows.
        return mDb.delete("raw_contacts", rawWhere, where.args);
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        // super.applyBatch runs each operation through this provider's insert, update and delete
        // and resolves back-references. If any operation throws, setTransactionSuccessful is
        // skipped, endTransaction rolls all of them back, and the exception propagates.
        mDb.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            mDb.setTransactionSuccessful();
            return results;
        } finally {
            mDb.endTransaction();
        }
    }

    /** Closes the database; a test may call it in @After (Robolectric never does). */
    @Override
    public void shutdown() {
        // After this call every other method fails, because mDb is closed.
        mDb.close();
    }

    @Override
    public String getType(Uri uri) {
        // Every URI reports a null type.
        return null;
    }

    /** The table or view a URI reads, and the selection narrowed by the URI's id, key or type. */
    private static Where where(Uri uri, String selection, String[] selectionArgs) {
        // Query, update and delete all pass through here, so they accept and reject the same URIs.
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                return new Where("view_contacts", null, null, selection, selectionArgs);
            case CONTACTS_ID:
                return new Where("view_contacts", "_id = ?", uri.getPathSegments().get(1), selection, selectionArgs);
            case CONTACTS_LOOKUP:
            case CONTACTS_LOOKUP_ID:
                // For contacts/lookup/7/9 only the key "7" at get(2) is used and the trailing id
                // is ignored. A key matches only the text of a contact's id.
                return new Where("view_contacts", "lookup = ?", uri.getPathSegments().get(2), selection, selectionArgs);
            case CONTACTS_PHOTO:
                // Selects the data row that is the contact's photo_id. A contact without a photo
                // has a NULL photo_id, and since "= NULL" matches nothing, the cursor is empty.
                return new Where("view_data", "_id = (SELECT photo_id FROM view_contacts WHERE _id = ?)",
                        uri.getPathSegments().get(1), selection, selectionArgs);
            case RAW_CONTACTS:
                return new Where("raw_contacts", null, null, selection, selectionArgs);
            case RAW_CONTACTS_ID:
                return new Where("raw_contacts", "_id = ?", uri.getPathSegments().get(1), selection, selectionArgs);
            case DATA:
                return new Where("view_data", null, null, selection, selectionArgs);
            case DATA_ID:
                return new Where("view_data", "_id = ?", uri.getPathSegments().get(1), selection, selectionArgs);
            case PHONES:
                // The MIME type is bound as an argument, so it needs no quoting inside the SQL.
                return new Where("view_data", "mimetype = ?", Phone.CONTENT_ITEM_TYPE, selection, selectionArgs);
            case EMAILS:
                return new Where("view_data", "mimetype = ?", Email.CONTENT_ITEM_TYPE, selection, selectionArgs);
            case POSTALS:
                return new Where("view_data", "mimetype = ?",
                        ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, selection, selectionArgs);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Fills the name columns a device derives: DISPLAY_NAME from the given, middle and family names,
     * or those from DISPLAY_NAME (first word given, last word family, the rest middle).
     */
    private static void fixName(ContentValues row) {
        String given = row.getAsString(StructuredName.GIVEN_NAME);
        String middle = row.getAsString(StructuredName.MIDDLE_NAME);
        String family = row.getAsString(StructuredName.FAMILY_NAME);
        String display = row.getAsString(StructuredName.DISPLAY_NAME);
        // When both a display name and parts are given, or neither, the row is left as it is.
        boolean noParts = TextUtils.isEmpty(given) && TextUtils.isEmpty(middle) && TextUtils.isEmpty(family);
        if (TextUtils.isEmpty(display) && !noParts) {
            ArrayList<String> parts = new ArrayList<>();
            for (String part : new String[]{given, middle, family}) {
                if (!TextUtils.isEmpty(part)) {
                    parts.add(part.trim());
                }
            }
            // Example: given " Ann ", no middle name, family "Lee" gives "Ann Lee", because each
            // part is trimmed and empty parts are skipped.
            row.put(StructuredName.DISPLAY_NAME, TextUtils.join(" ", parts));
        } else if (!TextUtils.isEmpty(display) && noParts) {
            // Example: "Mary Ann Lee" gives given "Mary", family "Lee" and middle "Ann". A display
            // name of only spaces gives an empty given name and nothing else.
            String[] words = display.trim().split("\\s+");
            row.put(StructuredName.GIVEN_NAME, words[0]);
            if (words.length > 1) {
                row.put(StructuredName.FAMILY_NAME, words[words.length - 1]);
            }
            if (words.length > 2) {
                // The middle name is cut from the trimmed text, not rebuilt from words, so inner
                // spacing is kept. For "Mary Ann Jo Lee" the cut is " Ann Jo ", which trims to
                // "Ann Jo".
                row.put(StructuredName.MIDDLE_NAME, display.trim().substring(words[0].length(),
                        display.trim().length() - words[words.length - 1].length()).trim());
            }
        }
    }

    /**
     * Holds the result of where(): the table or view to use, the full selection and its arguments
     * in placeholder order.
     */
    private static class Where {
        final String table;
        final String selection;
        final String[] args;

        /** uriClause (with its one argument uriArg) is ANDed before the caller's selection. */
        Where(String table, String uriClause, String uriArg, String selection, String[] selectionArgs) {
            this.table = table;
            if (uriClause == null) {
                // The always-true "1" keeps SQL built as "WHERE " + selection valid when the
                // caller gave no selection, so a delete on the contacts URI with none removes
                // every contact. args may stay null.
                this.selection = TextUtils.isEmpty(selection) ? "1" : selection;
                this.args = selectionArgs;
            } else {
                // The parentheses keep a caller's OR inside its own clause: "a OR b" becomes "_id
                // = ? AND (a OR b)".
                this.selection = TextUtils.isEmpty(selection) ? uriClause : uriClause + " AND (" + selection + ")";
                int extra = selectionArgs == null ? 0 : selectionArgs.length;
                // uriArg goes first because its placeholder comes first. Example: caller args
                // {"x"} with id "7" become {"7", "x"}.
                this.args = new String[1 + extra];
                this.args[0] = uriArg;
                for (int i = 0; i < extra; i++) {
                    this.args[1 + i] = selectionArgs[i];
                }
            }
        }
    }
}
