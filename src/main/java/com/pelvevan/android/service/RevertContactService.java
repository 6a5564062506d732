/*
 * Undoes recorded edits to one person's entry in the device contacts provider. A caller passes the
 * JSON of a RequestDetailsResponse.FromUser to startRevert. onHandleIntent checks the action,
 * rebuilds the object with Gson and gives it to revertUser, which runs the per-kind revert methods
 * in a fixed order. Each of those methods finds the contact through getContactByUsername and reads
 * one MIME type of that raw contact's Data rows through the ContentResolver. It then matches those
 * rows against the recorded values and inserts, updates or deletes rows, opening and closing its
 * own cursor with no state kept between calls.
 */
package com.pelvevan.android.service;

import static com.pelvevan.android.util.StringUtils.emptyIfNull;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.pelvevan.android.api.responsemodel.RequestDetailsResponse;
import com.pelvevan.android.base.ContactLookupService;
import com.pelvevan.android.util.ContactUtils;
import com.pelvevan.android.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * getContactByUsername, which every revert method uses, is not defined here and comes from the
 * ContactLookupService superclass chain.
 */
public class RevertContactService extends ContactLookupService {
    private static final String TAG = RestoreContactService.class.getSimpleName();

    /**
     * Android creates services through a public no-argument constructor, so this one must stay; it
     * only passes a name string to the superclass.
     */
    public RevertContactService() {
        super("RevertContactService");
    }

    /**
     * The action string and the extra key set here must match the ones onHandleIntent checks, or
     * the intent is silently ignored; the JSON is passed on unparsed.
     */
    public static void startRevert(Context context, String fromUserJson) {
        Intent intent = new Intent(context, RevertContactService.class);
        intent.setAction("RevertContact");
        intent.putExtra("FromUser", fromUserJson);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, or an intent with any other action, does nothing.
        if (intent != null) {
            String action = intent.getAction();
            if ("RevertContact".equals(action)) {
                String fromUser = intent.getStringExtra("FromUser");
                // The extra carries the object as JSON text, so it is rebuilt here with Gson
                // before any contact work starts.
                RequestDetailsResponse.FromUser fromUserObj =
                        new Gson().fromJson(fromUser, RequestDetailsResponse.FromUser.class);
                // The service itself is passed as the Context used for every ContentResolver call
                // below.
                revertUser(this, fromUserObj);
            }
        }
    }

    // Undoes every recorded change: removed entries are re-inserted, changed ones restored, added ones deleted.
    public void revertUser(final Context context, final RequestDetailsResponse.FromUser fromUserObj) {
        // Each recorded list must be non-null because size() is called on it directly; an empty
        // list skips that step and its provider query.
        if (fromUserObj.getOldPhones().size() > 0) {
            revertRemovedPhones(context, fromUserObj.getUsername(), fromUserObj.getOldPhones());
        }
        if (fromUserObj.getOldEmails().size() > 0) {
            revertRemovedEmails(context, fromUserObj.getUsername(), fromUserObj.getOldEmails());
        }
        if (fromUserObj.getOldAddresses().size() > 0) {
            revertRemovedAddresses(context, fromUserObj.getUsername(), fromUserObj.getOldAddresses());
        }
        // Changed values are restored only after removed ones are re-inserted, and every step
        // repeats the contact lookup and runs a fresh query, so each step sees the rows written by
        // earlier ones.
        if (fromUserObj.getPhonesChanged().size() > 0) {
            revertChangedPhones(context, fromUserObj.getUsername(), fromUserObj.getPhonesChanged());
        }
        if (fromUserObj.getEmailsChanged().size() > 0) {
            revertChangedEmails(context, fromUserObj.getUsername(), fromUserObj.getEmailsChanged());
        }
        // Deleting added values comes last, so it matches against rows that already hold the
        // re-inserted and restored values.
        if (fromUserObj.getPhones().size() > 0) {
            revertAddedPhones(context, fromUserObj.getUsername(), fromUserObj.getPhones());
        }
        if (fromUserObj.getEmails().size() > 0) {
            revertAddedEmails(context, fromUserObj.getUsername(), fromUserObj.getEmails());
        }
        if (fromUserObj.getAddresses().size() > 0) {
            revertAddedAddresses(context, fromUserObj.getUsername(), fromUserObj.getAddresses());
        }
    }

    /**
     * Re-inserts removed phone numbers on the contact whose Via IM handle matches the username. A number that
     * is already present is skipped so it is not stored twice.
     */
    public void revertRemovedPhones(final Context context, final String firstName, final List<RequestDetailsResponse.RemoveValue> removedPhones) {
        // One flag serves every removed entry; it is reset after each entry so it is false
        // whenever a scan starts.
        boolean isDuplicate = false;
        Cursor cursorPhone = null;
        // The firstName parameter receives the username from revertUser and is used only for this
        // lookup.
        final ContactUtils.ContactRef ref = getContactByUsername(context, firstName);

        // Without both ids the method does nothing, runs no query and opens no cursor.
        if (!TextUtils.isEmpty(ref.contactId) && !TextUtils.isEmpty(ref.rawContactId)) {
            // Only data1, the number column for phone rows, is read, so column index 0 below is
            // the stored number.
            cursorPhone = context.getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI,
                    new String[]{"data1"},
                    "mimetype = 'vnd.android.cursor.item/phone_v2' AND raw_contact_id=?",
                    new String[]{ref.rawContactId}, null);

            // A null cursor, or a contact with no phone rows, goes to the else branch, which
            // inserts every removed entry without checking.
            if (cursorPhone != null && cursorPhone.getCount() > 0) {

                // dupList collects the entries NOT found on the contact, i.e. the ones to insert.
                // The cursor is read once before any insert, so entries are checked only against
                // rows that already existed, not against each other; two equal entries are both
                // inserted.
                ArrayList<RequestDetailsResponse.RemoveValue> dupList = new ArrayList<>();
                for (RequestDetailsResponse.RemoveValue removePhone : removedPhones) {

                    // moveToNext runs before the flag test, so the scan ends either at the end of
                    // the rows or one step after the first match.
                    while (cursorPhone.moveToNext() && isDuplicate == false) {
                        final String phoneNo = cursorPhone.getString(0);

                        // The stored number goes through ContactUtils.formatPhoneNumber and must
                        // equal getMoreValue() exactly; the country code takes no part in the
                        // comparison, although it is written into the inserted number.
                        if (ContactUtils.formatPhoneNumber(phoneNo).equals(removePhone.getMoreValue())) {
                            // This is duplicate.
                            isDuplicate = true;
                        }
                    }
                    if (!isDuplicate)
                        dupList.add(removePhone);
                    // Reset so the result for this entry does not carry over to the next one.
                    isDuplicate = false;
                    // Rewinding to before the first row lets the next entry scan every row again;
                    // without it moveToNext would fail at once and every later entry would count
                    // as missing.
                    cursorPhone.moveToPosition(-1);
                }

                for (RequestDetailsResponse.RemoveValue removePhone : dupList) {
                    ContentValues raw = new ContentValues();
                    // Attach the row to the raw contact.
                    raw.put(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, ref.rawContactId);

                    // Restore the phone number.
                    raw.put(ContactsContract.CommonDataKinds.Phone.MIMETYPE,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                    // The number is stored as country code, a space, then the value: country code
                    // "44" and value "7700900123" give "44 7700900123".
                    raw.put(ContactsContract.CommonDataKinds.Phone.NUMBER,
                            removePhone.getCountryCode() + " " + removePhone.getMoreValue());
                    // With TYPE_CUSTOM the provider uses LABEL as the type's text, so the recorded
                    // label is what is shown.
                    raw.put(ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM);
                    raw.put(ContactsContract.CommonDataKinds.Phone.LABEL,
                            removePhone.getLabel());
                    // One provider insert per entry; nothing is batched, so a failure part way
                    // leaves the earlier inserts in place.
                    context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, raw);
                }

            } else {
                // Same insert as above, applied to the whole list because there were no rows to
                // compare against.
                for (RequestDetailsResponse.RemoveValue removePhone : removedPhones) {
                    ContentValues raw = new ContentValues();
                    // Attach the row to the raw contact.
                    raw.put(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, ref.rawContactId);

                    // Restore the phone number.
                    raw.put(ContactsContract.CommonDataKinds.Phone.MIMETYPE,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                    raw.put(ContactsContract.CommonDataKinds.Phone.NUMBER,
                            removePhone.getCountryCode() + " " + removePhone.getMoreValue());
                    raw.put(ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM);
                    raw.put(ContactsContract.CommonDataKinds.Phone.LABEL,
                            removePhone.getLabel());
                    context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, raw);
                }
            }
            // The cursor is closed only when the query returned one; the early-exit path never
            // opens a cursor.
            if (cursorPhone != null) {
                cursorPhone.close();
            }
        }
    }

    /**
     * Email counterpart of revertRemovedPhones, with the same duplicate scan and insert. It
     * compares the stored address (data1) to getMoreValue() directly, exactly and
     * case-sensitively, with no formatting and no country code.
     */
    public void revertRemovedEmails(final Context context, final String firstName, final List<RequestDetailsResponse.RemoveValue> removedEmails) {
        boolean isDuplicate = false;
        Cursor cursorEmail = null;
        final ContactUtils.ContactRef ref = getContactByUsername(context, firstName);

        if (!TextUtils.isEmpty(ref.contactId) && !TextUtils.isEmpty(ref.rawContactId)) {
            cursorEmail = context.getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI,
                    new String[]{"data1"},
                    "raw_contact_id = ? AND mimetype = 'vnd.android.cursor.item/email_v2'",
                    new String[]{ref.rawContactId}, null);

            if (cursorEmail != null && cursorEmail.getCount() > 0) {

                ArrayList<RequestDetailsResponse.RemoveValue> dupList = new ArrayList<>();
                for (RequestDetailsResponse.RemoveValue removeEmail : removedEmails) {

                    // As in the phone scan, the loop stops at the end of the rows or one step
                    // after the first exact match.
                    while (cursorEmail.moveToNext() && isDuplicate == false) {
                        if (cursorEmail.getString(0).equals(removeEmail.getMoreValue())) {
                            //This is duplicate
                            isDuplicate = true;
                        }
                    }
                    // Only entries whose address is absent from the contact are queued for insert.
                    if (!isDuplicate)
                        dupList.add(removeEmail);
                    isDuplicate = false;
                    // Rewind so the next removed email scans all rows from the start.
                    cursorEmail.moveToPosition(-1);
                }

                for (RequestDetailsResponse.RemoveValue removeEmail : dupList) {
                    ContentValues raw = new ContentValues();
                    // Attach the row to the raw contact.
                    raw.put(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, ref.rawContactId);

                    // Restore the email address.
                    raw.put(ContactsContract.CommonDataKinds.Email.MIMETYPE,
                            ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
                    // Email.DATA is the same data1 column that the duplicate check reads, so a
                    // restored address is found by later scans.
                    raw.put(ContactsContract.CommonDataKinds.Email.DATA,
                            removeEmail.getMoreValue());
                    raw.put(ContactsContract.CommonDataKinds.Email.TYPE,
                            ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM);
                    raw.put(ContactsContract.CommonDataKinds.Email.LABEL,
                            removeEmail.getLabel());
                    context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, raw);
                }
            } else {
                // No existing email rows, so every removed address is inserted unchecked.
                for (RequestDetailsResponse.RemoveValue removeEmail : removedEmails) {
                    ContentValues raw = new ContentValues();
                    // Attach the row to the raw contact.
                    raw.put(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, ref.rawContactId);

                    // Restore the email address.
                    raw.put(ContactsContract.CommonDataKinds.Email.MIMETYPE,
                            ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
                    raw.put(ContactsContract.CommonDataKinds.Email.DATA,
                            removeEmail.getMoreValue());
                    raw.put(ContactsContract.CommonDataKinds.Email.TYPE,
                            ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM);
                    raw.put(ContactsContract.CommonDataKinds.Email.LABEL,
                            removeEmail.getLabel());
                    context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, raw);
                }
            }
            if (cursorEmail != null) {
                cursorEmail.close();
            }
        }
    }

    /**
     * Re-inserts removed postal addresses, skipping any whose street, city, region and country
     * already appear on the contact once spaces and letter case are ignored.
     */
    public void revertRemovedAddresses(final Context context, final String firstName, final List<RequestDetailsResponse.RemoveAddress> removedAddresses) {
        boolean isDuplicate = false;
        Cursor cursorAddress = null;
        final ContactUtils.ContactRef ref = getContactByUsername(context, firstName);

        if (!TextUtils.isEmpty(ref.contactId) && !TextUtils.isEmpty(ref.rawContactId)) {
            // In StructuredPostal, data4, data7, data8 and data10 are STREET, CITY, REGION and
            // COUNTRY, so cursor indexes 0 to 3 map to those. Postcode, PO box and neighborhood
            // are not read, so addresses that differ only there count as duplicates.
            cursorAddress = context.getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI,
                    new String[]{"data4", "data7", "data8", "data10"},
                    "raw_contact_id = ? AND mimetype = 'vnd.android.cursor.item/postal-address_v2'",
                    new String[]{ref.rawContactId}, null);

            if (cursorAddress != null && cursorAddress.getCount() > 0) {

                ArrayList<RequestDetailsResponse.RemoveAddress> dupList = new ArrayList<>();
                for (RequestDetailsResponse.RemoveAddress removeAddress : removedAddresses) {

                    while (cursorAddress.moveToNext() && isDuplicate == false) {
                        // emptyIfNull keeps a missing column from adding any text to the joined
                        // string.
                        String addrLocal = emptyIfNull(cursorAddress.getString(0)) + emptyIfNull(cursorAddress.getString(1)) +
                                emptyIfNull(cursorAddress.getString(2)) + emptyIfNull(cursorAddress.getString(3));

                        String removedAddr = emptyIfNull(removeAddress.getStreetOne()) + emptyIfNull(removeAddress.getStreetTwo()) +
                                emptyIfNull(removeAddress.getCity()) + emptyIfNull(removeAddress.getState()) + emptyIfNull(removeAddress.getCountry());
                        // Spaces are stripped on both sides and case is ignored. Street one "12
                        // Main St", street two "Apt 4", city "Springfield", state "IL" and country
                        // "US" join and strip to "12MainStApt4SpringfieldILUS", which is also what
                        // a row restored below yields from its STREET "12 Main St Apt 4".
                        if (addrLocal.replace(" ", "").equalsIgnoreCase(removedAddr.replace(" ", ""))) {
                            //Duplicate
                            isDuplicate = true;
                        }
                    }
                    // dupList, despite its name, holds the addresses not found and therefore to be
                    // inserted.
                    if (!isDuplicate)
                        dupList.add(removeAddress);
                    isDuplicate = false;
                    // Rewind so the next removed address compares against every row.
                    cursorAddress.moveToPosition(-1);
                }
                for (RequestDetailsResponse.RemoveAddress removeAddress : dupList) {
                    ContentValues raw = new ContentValues();
                    // Attach the row to the raw contact.
                    raw.put(StructuredPostal.RAW_CONTACT_ID, ref.rawContactId);

                    // Restore the postal address.
                    raw.put(StructuredPostal.MIMETYPE,
                            StructuredPostal.CONTENT_ITEM_TYPE);
                    // Both street lines go into the single STREET column, joined by a space; if
                    // both are null the street is one space, which the comparison strips away.
                    raw.put(StructuredPostal.STREET,
                            emptyIfNull(removeAddress.getStreetOne()) + " " + emptyIfNull(removeAddress.getStreetTwo()));
                    // City, region and country are stored as given, so a null stays null rather
                    // than becoming an empty string.
                    raw.put(StructuredPostal.CITY,
                            removeAddress.getCity());
                    raw.put(StructuredPostal.REGION,
                            removeAddress.getState());
                    raw.put(StructuredPostal.COUNTRY,
                            removeAddress.getCountry());
                    // TYPE_CUSTOM is the shared BaseTypes constant, the same value
                    // StructuredPostal uses, so LABEL supplies the type's text.
                    raw.put(StructuredPostal.TYPE,
                            ContactsContract.CommonDataKinds.Event.TYPE_CUSTOM);
                    raw.put(StructuredPostal.LABEL,
                            removeAddress.getLabel());
                    context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, raw);
                }
            } else {
                // No existing address rows, so every removed address is inserted unchecked.
                for (RequestDetailsResponse.RemoveAddress removeAddress : removedAddresses) {
                    ContentValues raw = new ContentValues();
                    // Attach the row to the raw contact.
                    raw.put(StructuredPostal.RAW_CONTACT_ID, ref.rawContactId);

                    // Restore the postal address.
                    raw.put(StructuredPostal.MIMETYPE,
                            StructuredPostal.CONTENT_ITEM_TYPE);
                    raw.put(StructuredPostal.STREET,
                            emptyIfNull(removeAddress.getStreetOne()) + " " + emptyIfNull(removeAddress.getStreetTwo()));
                    raw.put(StructuredPostal.CITY,
                            removeAddress.getCity());
                    raw.put(StructuredPostal.REGION,
                            removeAddress.getState());
                    raw.put(StructuredPostal.COUNTRY,
                            removeAddress.getCountry());
                    raw.put(StructuredPostal.TYPE,
                            ContactsContract.CommonDataKinds.Event.TYPE_CUSTOM);
                    raw.put(StructuredPostal.LABEL,
                            removeAddress.getLabel());
                    context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, raw);
                }
            }
            // Closed only when the query returned a cursor.
            if (cursorAddress != null) {
                cursorAddress.close();
            }
        }
    }

    /**
     * Restores the old value from each change into the row that currently holds the new value.
     * Changes with no matching row are dropped.
     */
    public void revertChangedPhones(final Context context, final String firstName, final List<RequestDetailsResponse.PhoneChanged> changedPhones) {
        Cursor cursorPhone = null;
        final ContactUtils.ContactRef ref = getContactByUsername(context, firstName);

        if (!TextUtils.isEmpty(ref.contactId) && !TextUtils.isEmpty(ref.rawContactId)) {
            // _id is read as well so that a matched row can be updated by its own id.
            cursorPhone = context.getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI,
                    new String[]{"data1", "_id"},
                    "mimetype = 'vnd.android.cursor.item/phone_v2' AND raw_contact_id =? ",
                    new String[]{ref.rawContactId}, null);

            // With no phone rows nothing is updated, and every recorded change is dropped.
            if (cursorPhone != null && cursorPhone.getCount() > 0) {

                // The map is keyed by row id: if two changes match the same row, the later one in
                // the list replaces the earlier, and only one update is issued per row.
                final Map<String, RequestDetailsResponse.PhoneChanged> temp = new HashMap<>();
                for (RequestDetailsResponse.PhoneChanged changedPhone : changedPhones) {

                    while (cursorPhone.moveToNext()) {

                        // The stored number is formatted before comparing to the new value, as in
                        // the duplicate check.
                        if (ContactUtils.formatPhoneNumber(cursorPhone.getString(0)).equals(changedPhone.getNewValue())) {
                            // Only the first matching row takes the change; a number that appears
                            // twice on the contact gets one row restored.
                            temp.put(cursorPhone.getString(1), changedPhone);
                            break;
                        }
                    }
                    // The break leaves the cursor mid-way, so rewinding is needed before the next
                    // change is scanned.
                    cursorPhone.moveToPosition(-1);
                }

                // HashMap order is unspecified, but each update targets a different _id, so the
                // order does not change the result.
                for (Map.Entry<String, RequestDetailsResponse.PhoneChanged> entry : temp.entrySet()) {

                    final String id = entry.getKey();
                    final String whereClause = ContactsContract.CommonDataKinds.Phone._ID + " = ?";
                    final String[] whereArgs = new String[]{id};

                    ContentValues raw = new ContentValues();

                    raw.put(ContactsContract.CommonDataKinds.Phone.MIMETYPE,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                    // The new value is used only to find the row; the row gets country code, a
                    // space, and the old value, e.g. "44" and "7700900123" give "44 7700900123".
                    raw.put(ContactsContract.CommonDataKinds.Phone.NUMBER,
                            entry.getValue().getCountryCode() + " " + entry.getValue().getOldValue());
                    raw.put(ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM);
                    raw.put(ContactsContract.CommonDataKinds.Phone.LABEL,
                            entry.getValue().getLabel());

                    // RAW_CONTACT_ID is not in the values, so the row stays on its raw contact;
                    // the _id came from this raw contact's own query.
                    context.getContentResolver().update(ContactsContract.Data.CONTENT_URI, raw, whereClause, whereArgs);
                }
            }
            if (cursorPhone != null) {
                cursorPhone.close();
            }
        }
    }

    /**
     * Same flow as revertChangedPhones, applied to email rows, with an exact, case-sensitive match
     * on the new value.
     */
    public void revertChangedEmails(final Context context, final String firstName, final List<RequestDetailsResponse.EmailChanged> changedEmails) {
        Cursor cursorEmail = null;
        final ContactUtils.ContactRef ref = getContactByUsername(context, firstName);

        if (!TextUtils.isEmpty(ref.contactId) && !TextUtils.isEmpty(ref.rawContactId)) {
            // Reads the address and the row id of this raw contact's email rows.
            cursorEmail = context.getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI,
                    new String[]{"data1", "_id"},
                    "mimetype = 'vnd.android.cursor.item/email_v2' AND raw_contact_id =? ",
                    new String[]{ref.rawContactId}, null);

            if (cursorEmail != null && cursorEmail.getCount() > 0) {

                final Map<String, RequestDetailsResponse.EmailChanged> temp = new HashMap<>();
                for (RequestDetailsResponse.EmailChanged changedEmail : changedEmails) {

                    while (cursorEmail.moveToNext()) {

                        // A null stored address would make this call fail, so every email row is
                        // expected to carry data1.
                        if (cursorEmail.getString(0).equals(changedEmail.getNewValue())) {
                            temp.put(cursorEmail.getString(1), changedEmail);
                            break;
                        }
                    }
                    // Rewind after each change so the next one scans all email rows.
                    cursorEmail.moveToPosition(-1);
                }

                for (Map.Entry<String, RequestDetailsResponse.EmailChanged> entry : temp.entrySet()) {

                    final String id = entry.getKey();
                    final String whereClause = ContactsContract.CommonDataKinds.Email._ID + " = ?";
                    final String[] whereArgs = new String[]{id};

                    ContentValues raw = new ContentValues();

                    raw.put(ContactsContract.CommonDataKinds.Email.MIMETYPE,
                            ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
                    // Unlike phones, the old address is written back as is, with no country code.
                    raw.put(ContactsContract.CommonDataKinds.Email.ADDRESS, entry.getValue().getOldValue());
                    raw.put(ContactsContract.CommonDataKinds.Email.TYPE,
                            ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM);
                    raw.put(ContactsContract.CommonDataKinds.Email.LABEL,
                            entry.getValue().getLabel());

                    // Update by row id; rows that matched no change are left untouched.
                    context.getContentResolver().update(ContactsContract.Data.CONTENT_URI, raw, whereClause, whereArgs);
                }
            }
            if (cursorEmail != null) {
                cursorEmail.close();
            }
        }
    }

    /**
     * For each added phone, deletes the first row of the contact whose formatted number equals
     * getMoreValue(). Entries with no match are skipped, and nothing is deleted when the contact
     * has no phone rows.
     */
    public void revertAddedPhones(final Context context, final String firstName, final List<RequestDetailsResponse.Phone> addedPhones) {
        Cursor cursorPhone = null;
        final ContactUtils.ContactRef ref = getContactByUsername(context, firstName);

        if (!TextUtils.isEmpty(ref.contactId) && !TextUtils.isEmpty(ref.rawContactId)) {
            cursorPhone = context.getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI,
                    new String[]{"data1", "_id"},
                    "mimetype = 'vnd.android.cursor.item/phone_v2' AND raw_contact_id =? ",
                    new String[]{ref.rawContactId}, null);

            if (cursorPhone != null && cursorPhone.getCount() > 0) {

                // The list can hold the same _id twice when two added entries match one row; the
                // second delete then removes nothing.
                ArrayList<String> idList = new ArrayList<>();
                for (RequestDetailsResponse.Phone changedPhone : addedPhones) {

                    while (cursorPhone.moveToNext()) {
                        // Only the first matching row is taken per entry, so if the contact holds
                        // the number twice, one copy stays.
                        if (ContactUtils.formatPhoneNumber(cursorPhone.getString(0)).equals(changedPhone.getMoreValue())) {
                            idList.add(cursorPhone.getString(1));
                            break;
                        }
                    }
                    // Rewind so each added entry scans every row.
                    cursorPhone.moveToPosition(-1);
                }
                // Deletes run only after the scan is done, so the cursor is never read while its
                // rows are being removed.
                for (String id : idList) {
                    final String whereClause = ContactsContract.CommonDataKinds.Phone._ID + " = ?";
                    final String[] whereArgs = new String[]{id};

                    // Deleting by _id removes just that Data row, not the contact or raw contact.
                    context.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, whereClause, whereArgs);
                }
            }
            if (cursorPhone != null) {
                cursorPhone.close();
            }
        }
    }

    /**
     * Email counterpart of revertAddedPhones: deletes the first row whose stored address equals
     * getMoreValue() exactly and case-sensitively.
     */
    public void revertAddedEmails(final Context context, final String firstName, final List<RequestDetailsResponse.Email> addedEmails) {
        Cursor cursorEmail = null;
        final ContactUtils.ContactRef ref = getContactByUsername(context, firstName);

        if (!TextUtils.isEmpty(ref.contactId) && !TextUtils.isEmpty(ref.rawContactId)) {
            cursorEmail = context.getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI,
                    new String[]{"data1", "_id"},
                    "mimetype = 'vnd.android.cursor.item/email_v2' AND raw_contact_id =? ",
                    new String[]{ref.rawContactId}, null);

            if (cursorEmail != null && cursorEmail.getCount() > 0) {

                ArrayList<String> idList = new ArrayList<>();
                for (RequestDetailsResponse.Email changedEmail : addedEmails) {

                    while (cursorEmail.moveToNext()) {
                        // No formatting is applied, so addresses that differ only in case are not
                        // matched.
                        if (cursorEmail.getString(0).equals(changedEmail.getMoreValue())) {
                            idList.add(cursorEmail.getString(1));
                            break;
                        }
                    }
                    // Rewind before the next added address is scanned.
                    cursorEmail.moveToPosition(-1);
                }
                for (String id : idList) {
                    final String whereClause = ContactsContract.CommonDataKinds.Email._ID + " = ?";
                    final String[] whereArgs = new String[]{id};

                    // Each matched row is deleted by its own id.
                    context.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, whereClause, whereArgs);
                }
            }
            if (cursorEmail != null) {
                cursorEmail.close();
            }
        }
    }

    /**
     * Deletes, for each added address, the first postal row of the contact whose street, city,
     * region and country match it after StringUtils.sanitize and a case-insensitive compare.
     */
    public void revertAddedAddresses(final Context context, final String firstName, final List<RequestDetailsResponse.Address> addedAddresses) {
        Cursor cursorAddress = null;
        final ContactUtils.ContactRef ref = getContactByUsername(context, firstName);

        if (!TextUtils.isEmpty(ref.contactId) && !TextUtils.isEmpty(ref.rawContactId)) {
            // _id comes first here, so the address columns shift to indexes 1 to 4, and index 0 is
            // the row id used for the delete.
            cursorAddress = context.getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI,
                    new String[]{"_id", "data4", "data7", "data8", "data10"},
                    "raw_contact_id = ? AND mimetype = 'vnd.android.cursor.item/postal-address_v2'",
                    new String[]{ref.rawContactId}, null);

            if (cursorAddress != null && cursorAddress.getCount() > 0) {

                ArrayList<String> idList = new ArrayList<>();
                for (RequestDetailsResponse.Address changedAddress : addedAddresses) {

                    while (cursorAddress.moveToNext()) {
                        // Both sides pass through the same StringUtils.sanitize call, unlike
                        // revertRemovedAddresses, which only strips spaces; postcode is again not
                        // compared.
                        String addrLocal = StringUtils.sanitize(emptyIfNull(cursorAddress.getString(1)) + emptyIfNull(cursorAddress.getString(2)) +
                                emptyIfNull(cursorAddress.getString(3)) + emptyIfNull(cursorAddress.getString(4)));

                        // The two server street lines are joined with no separator, to be compared
                        // with the single stored STREET column.
                        String addrServer = StringUtils.sanitize(changedAddress.getStreetOne() + changedAddress.getStreetTwo() +
                                changedAddress.getCity() + changedAddress.getState() + changedAddress.getCountry());
                        if (addrLocal.equalsIgnoreCase(addrServer)) {
                            // Only the first matching row is taken per added address.
                            idList.add(cursorAddress.getString(0));
                            break;
                        }
                    }
                    // Rewind so the next added address compares against every row.
                    cursorAddress.moveToPosition(-1);
                }
                for (String id : idList) {
                    final String whereClause = StructuredPostal._ID + " = ?";
                    final String[] whereArgs = new String[]{id};

                    // Deleted by row id, only after the whole scan is done.
                    context.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, whereClause, whereArgs);
                }
            }
            if (cursorAddress != null) {
                cursorAddress.close();
            }
        }
    }
}
