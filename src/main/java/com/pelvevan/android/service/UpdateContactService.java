/*
 * Applies profile changes from a JSON payload to the device's contact for one user, through the
 * Android contacts provider. `startUpdate` sends the payload in an intent, and `onHandleIntent`
 * parses it into a `FromUser`. `updateContacts` then runs each non-empty batch in a fixed order:
 * removals first, then edits, then additions. Each batch method looks up the contact's raw contact
 * id by username and reads the matching data rows with a cursor. It matches the requested values
 * against those rows, then deletes, updates or inserts rows in the provider's Data table by row
 * `_ID` or raw contact id.
 */
package com.pelvevan.android.service;

import static com.pelvevan.android.util.StringUtils.emptyIfNull;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.pelvevan.android.api.responsemodel.RequestDetailsResponse;
import com.pelvevan.android.api.responsemodel.RequestDetailsResponse.EmailChanged;
import com.pelvevan.android.api.responsemodel.RequestDetailsResponse.FromUser;
import com.pelvevan.android.api.responsemodel.RequestDetailsResponse.PhoneChanged;
import com.pelvevan.android.api.responsemodel.RequestDetailsResponse.RemoveValue;
import com.pelvevan.android.base.ContactLookupService;
import com.pelvevan.android.util.ContactUtils;
import com.pelvevan.android.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Service to handle any operation involved with the contact column .
 */
public class UpdateContactService extends ContactLookupService {

    public static final String TAG = UpdateContactService.class.getSimpleName();

    public UpdateContactService() {
        super("UpdateContactService");
    }

    /**
     * Queues a contact update for the service. The action "UpdateContact" and the extra key
     * "FromUser" must match the strings that `onHandleIntent` checks, or the intent is ignored.
     */
    public static void startUpdate(Context context, String userData) {
        Intent intent = new Intent(context, UpdateContactService.class);
        intent.setAction("UpdateContact");
        intent.putExtra("FromUser", userData);
        context.startService(intent);
    }

    /**
     * Deletes the phone rows of the user's raw contact whose stored number, after
     * `ContactUtils.toNationalFormat`, equals a requested value. Matching rows are collected first
     * and deleted after the scan, so the cursor is never read while rows are being removed.
     */
    public void removePhones(Context context, String username, List<RemoveValue> toBeDeleted) {
        ContactUtils.ContactRef contactRef = getContactByUsername(context, username);
        // The lookup must yield both a contact id and a raw contact id; if either is empty the
        // method returns and nothing is touched.
        if (TextUtils.isEmpty(contactRef.contactId) || TextUtils.isEmpty(contactRef.rawContactId))
            return;
        String[] proj = {ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone._ID};
        String[] args = new String[]{contactRef.rawContactId};
        // Limits the query to phone rows of this one raw contact, so other accounts' raw contacts
        // linked to the same contact are left alone.
        String where = ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "' AND " + "raw_contact_id =? ";
        Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, proj, where, args, null);
        if (cursor != null && cursor.getCount() > 0) {
            ArrayList<String> removables = new ArrayList<>();
            // For each requested value, the cursor is scanned from the top and stops at the first
            // row that matches. So each request removes at most one row, even when the contact
            // holds the same number twice.
            for (RemoveValue phone : toBeDeleted) {
                while (cursor.moveToNext()) {
                    String nationalFormat = cursor.getString(0);
                    // Stored numbers are converted to national format before comparing, so the
                    // requested value must be in that same format to match.
                    String phNum = ContactUtils.toNationalFormat(nationalFormat);
                    if (phNum.equals(phone.getMoreValue())) {
                        removables.add(cursor.getString(1));
                        break;
                    }
                }
                // Rewinds to before the first row so the next requested value scans all rows
                // again.
                cursor.moveToPosition(-1);
            }

            // If two requests match the same row, its `_ID` is listed twice and a delete is issued
            // for it twice.
            for (String removablePhone : removables) {
                String deleteWhere = ContactsContract.Data._ID + " = ?";
                String[] deleteWhereParams = new String[]{removablePhone};
                context.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, deleteWhere, deleteWhereParams);
            }
        }
        // The cursor is closed on every path past the lookup, including when the query returned no
        // rows.
        if (cursor != null) cursor.close();
    }

    /**
     * Works the same way as `removePhones`, but for email rows. The stored address is compared
     * with the requested one exactly, with no normalising, so case and spacing must agree.
     */
    public void removeEmails(Context context, String username, List<RemoveValue> toBeDeleted) {
        ContactUtils.ContactRef contactRef = getContactByUsername(context, username);
        if (TextUtils.isEmpty(contactRef.contactId) || TextUtils.isEmpty(contactRef.rawContactId))
            return;
        String[] proj = {ContactsContract.CommonDataKinds.Email.DATA, ContactsContract.CommonDataKinds.Email._ID};
        String[] args = new String[]{contactRef.rawContactId};
        String where = ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "' AND " + "raw_contact_id =? ";
        Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, proj, where, args, null);
        if (cursor != null && cursor.getCount() > 0) {
            ArrayList<String> removables = new ArrayList<>();
            for (RemoveValue email : toBeDeleted) {
                while (cursor.moveToNext()) {
                    String nationalFormat = cursor.getString(0);
                    if (nationalFormat.equals(email.getMoreValue())) {
                        removables.add(cursor.getString(1));
                        break;
                    }
                }
                cursor.moveToPosition(-1);
            }

            for (String removablePhone : removables) {
                String deleteWhere = ContactsContract.Data._ID + " = ?";
                String[] deleteWhereParams = new String[]{removablePhone};
                context.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, deleteWhere, deleteWhereParams);
            }
        }
        if (cursor != null) cursor.close();
    }

    /**
     * Deletes postal address rows of the user's raw contact whose combined fields match a
     * requested address. The comparison ignores case and is applied after `StringUtils.sanitize`
     * on both sides.
     */
    public void removeAddresses(Context context, String username, List<RequestDetailsResponse.RemoveAddress> toBeDeleted) {
        ContactUtils.ContactRef contactRef = getContactByUsername(context, username);
        if (TextUtils.isEmpty(contactRef.contactId) || TextUtils.isEmpty(contactRef.rawContactId))
            return;
        String[] proj = {ContactsContract.CommonDataKinds.StructuredPostal._ID,
                ContactsContract.CommonDataKinds.StructuredPostal.STREET,
                ContactsContract.CommonDataKinds.StructuredPostal.CITY,
                ContactsContract.CommonDataKinds.StructuredPostal.REGION,
                ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY};
        String[] args = new String[]{contactRef.rawContactId};
        // Restricts the query to structured postal rows of this raw contact.
        String where = "raw_contact_id = ? AND mimetype = '" + ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE + "'";
        Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, proj, where, args, null);
        if (cursor != null && cursor.getCount() > 0) {
            ArrayList<String> removables = new ArrayList<>();
            for (RequestDetailsResponse.RemoveAddress address : toBeDeleted) {
                while (cursor.moveToNext()) {
                    // Columns 1 to 4 hold street, city, region and country in that order. Nulls
                    // become empty strings, so a missing field adds nothing to the joined text
                    // instead of the word "null".
                    String address1 = emptyIfNull(cursor.getString(1));
                    String address2 = emptyIfNull(cursor.getString(2));
                    String city = emptyIfNull(cursor.getString(3));
                    String state = emptyIfNull(cursor.getString(4));
                    String existingAddress = address1 + address2 + city + state;
                    existingAddress = StringUtils.sanitize(existingAddress);
                    // The requested address is joined from street one, street two, city, state and
                    // country. The street lines are concatenated with nothing between them, while
                    // `addAddresses` stores them in one street column joined by a space.
                    String removeAddress = address.getStreetOne() + address.getStreetTwo() + address.getCity() + address.getState() + address.getCountry();
                    removeAddress = StringUtils.sanitize(removeAddress);
                    // Only the first matching row per requested address is taken, the same as with
                    // phones.
                    if (existingAddress.equalsIgnoreCase(removeAddress)) {
                        removables.add(cursor.getString(0));
                        break;
                    }
                }
                cursor.moveToPosition(-1);
            }

            for (String removableAddress : removables) {
                String deleteWhere = ContactsContract.Data._ID + " = ?";
                String[] deleteWhereParams = new String[]{removableAddress};
                context.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, deleteWhere, deleteWhereParams);
            }
        }
        if (cursor != null) cursor.close();
    }

    /**
     * Rewrites phone rows whose stored number, after `ContactUtils.formatPhoneNumber`, equals a
     * change's old value. This normaliser differs from the `toNationalFormat` call used when
     * removing, so old values must follow this one's format.
     */
    public void updatePhones(Context context, String username, List<PhoneChanged> toBeUpdated) {
        ContactUtils.ContactRef contactRef = getContactByUsername(context, username);
        if (TextUtils.isEmpty(contactRef.contactId) || TextUtils.isEmpty(contactRef.rawContactId))
            return;
        String[] proj = {ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone._ID};
        String[] args = new String[]{contactRef.rawContactId};
        String where = ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "' AND " + "raw_contact_id =? ";
        Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, proj, where, args, null);
        if (cursor != null && cursor.getCount() > 0) {
            // Keyed by data row `_ID`. If two changes match the same row, the later change in the
            // list replaces the earlier one and only that one is written.
            Map<String, PhoneChanged> updates = new HashMap<>();
            for (PhoneChanged phone : toBeUpdated) {
                while (cursor.moveToNext()) {
                    String nationalFormat = cursor.getString(0);
                    String phNum = ContactUtils.formatPhoneNumber(nationalFormat);
                    if (phNum.equals(phone.getOldValue())) {
                        updates.put(cursor.getString(1), phone);
                        break;
                    }
                }
                cursor.moveToPosition(-1);
            }
            for (Map.Entry<String, PhoneChanged> update : updates.entrySet()) {
                String updateWhere = ContactsContract.Data._ID + " = ?";
                String updateWhereParams[] = new String[]{update.getKey()};
                ContentValues values = new ContentValues();
                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                // The new number is stored as the country code, a space, then the number. For
                // example, country code "+1" and number "5551234" give "+1 5551234".
                values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, update.getValue().getCountryCode() + " " + update.getValue().getNewValue());
                // Each updated number is marked as a custom type, so the change's label is what
                // the contacts app shows for it.
                values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM);
                values.put(ContactsContract.CommonDataKinds.Phone.LABEL, update.getValue().getLabel());
                context.getContentResolver().update(
                        ContactsContract.Data.CONTENT_URI,
                        values,
                        updateWhere,
                        updateWhereParams
                );
            }
        }
        if (cursor != null) cursor.close();
    }

    /**
     * Works the same way as `updatePhones`, but for email rows. The old value is matched exactly
     * against the stored address, and the new address replaces it with a custom type and the
     * change's label.
     */
    public void updateEmails(Context context, String username, List<EmailChanged> toBeUpdated) {
        ContactUtils.ContactRef contactRef = getContactByUsername(context, username);
        if (TextUtils.isEmpty(contactRef.contactId) || TextUtils.isEmpty(contactRef.rawContactId))
            return;
        String[] proj = {ContactsContract.CommonDataKinds.Email.DATA, ContactsContract.CommonDataKinds.Email._ID};
        String[] args = new String[]{contactRef.rawContactId};
        String where = ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "' AND " + "raw_contact_id =? ";
        Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, proj, where, args, null);
        if (cursor != null && cursor.getCount() > 0) {
            Map<String, EmailChanged> updates = new HashMap<>();
            for (EmailChanged email : toBeUpdated) {
                while (cursor.moveToNext()) {
                    String nationalFormat = cursor.getString(0);
                    if (nationalFormat.equals(email.getOldValue())) {
                        updates.put(cursor.getString(1), email);
                        break;
                    }
                }
                cursor.moveToPosition(-1);
            }
            for (Map.Entry<String, EmailChanged> update : updates.entrySet()) {
                String updateWhere = ContactsContract.Data._ID + " = ?";
                String updateWhereParams[] = new String[]{update.getKey()};
                ContentValues values = new ContentValues();
                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
                // Only the address text and type fields change; the row keeps its `_ID` and raw
                // contact id.
                values.put(ContactsContract.CommonDataKinds.Email.DATA, update.getValue().getNewValue());
                values.put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM);
                values.put(ContactsContract.CommonDataKinds.Email.LABEL, update.getValue().getLabel());
                context.getContentResolver().update(
                        ContactsContract.Data.CONTENT_URI,
                        values,
                        updateWhere,
                        updateWhereParams
                );
            }
        }
        if (cursor != null) cursor.close();
    }

    /**
     * Inserts phone rows into the user's raw contact for each requested number not already
     * present. Presence is judged with `ContactUtils.formatPhoneNumber` against the request's
     * value, so the check uses the number without its country code.
     */
    public void addPhones(Context context, String username, List<RequestDetailsResponse.Phone> toBeAdded) {
        ContactUtils.ContactRef contactRef = getContactByUsername(context, username);
        if (TextUtils.isEmpty(contactRef.contactId) || TextUtils.isEmpty(contactRef.rawContactId))
            return;
        String[] proj = {ContactsContract.CommonDataKinds.Phone.NUMBER};
        String[] args = new String[]{contactRef.rawContactId};
        String where = ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "' AND " + ContactsContract.Data.RAW_CONTACT_ID + "=?";
        Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, proj, where, args, null);
        // When the contact already has phone rows, requests are filtered against them first.
        // Duplicates inside the request list itself are not filtered and are all inserted.
        if (cursor != null && cursor.getCount() > 0) {
            ArrayList<RequestDetailsResponse.Phone> finalPhoneList = new ArrayList<>();
            for (RequestDetailsResponse.Phone phone : toBeAdded) {
                boolean alreadyExists = false;
                // Any single stored row that matches marks the request as present; the scan then
                // stops.
                while (cursor.moveToNext()) {
                    String nationalFormat = cursor.getString(0);
                    String phNum = ContactUtils.formatPhoneNumber(nationalFormat);
                    if (phNum.equals(phone.getMoreValue())) {
                        alreadyExists = true;
                        break;
                    }
                }
                // The cursor is rewound after each request, so every request is checked against
                // all stored rows.
                if (!alreadyExists) finalPhoneList.add(phone);
                cursor.moveToPosition(-1);
            }
            for (RequestDetailsResponse.Phone phone : finalPhoneList) {
                ContentValues values = new ContentValues();
                values.put(ContactsContract.Data.RAW_CONTACT_ID, contactRef.rawContactId);
                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                // Stored in the same "country code, space, number" form that `updatePhones`
                // writes.
                values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone.getCountryCode() + " " + phone.getMoreValue());
                values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM);
                values.put(ContactsContract.CommonDataKinds.Phone.LABEL, phone.getLabel());
                context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
            }
        } else {
            // With no existing phone rows, or a null cursor, every requested number is inserted
            // without any check.
            for (RequestDetailsResponse.Phone phone : toBeAdded) {
                ContentValues values = new ContentValues();
                values.put(ContactsContract.Data.RAW_CONTACT_ID, contactRef.rawContactId);
                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone.getCountryCode() + " " + phone.getMoreValue());
                values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM);
                values.put(ContactsContract.CommonDataKinds.Phone.LABEL, phone.getLabel());
                context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
            }
        }
        if (cursor != null) cursor.close();
    }

    /**
     * Inserts email rows into the user's raw contact for addresses it does not yet hold. The
     * comparison is exact and case-sensitive, so an address differing only in case is added again.
     */
    public void addEmails(Context context, String username, List<RequestDetailsResponse.Email> toBeAdded) {
        ContactUtils.ContactRef contactRef = getContactByUsername(context, username);
        if (TextUtils.isEmpty(contactRef.contactId) || TextUtils.isEmpty(contactRef.rawContactId))
            return;
        String[] proj = {ContactsContract.CommonDataKinds.Email.DATA};
        String[] args = new String[]{contactRef.rawContactId};
        String where = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND mimetype = '" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'";
        Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, proj, where, args, null);
        if (cursor != null && cursor.getCount() > 0) {
            ArrayList<RequestDetailsResponse.Email> emails = new ArrayList<>();
            for (RequestDetailsResponse.Email toBeAddedEmail : toBeAdded) {
                boolean alreadyExists = false;
                while (cursor.moveToNext()) {
                    String addressInDevice = cursor.getString(0);
                    if (addressInDevice.equals(toBeAddedEmail.getMoreValue())) {
                        alreadyExists = true;
                        break;
                    }
                }
                if (!alreadyExists) emails.add(toBeAddedEmail);
                cursor.moveToPosition(-1);
            }
            for (RequestDetailsResponse.Email email : emails) {
                ContentValues values = new ContentValues();
                values.put(ContactsContract.Data.RAW_CONTACT_ID, contactRef.rawContactId);
                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
                values.put(ContactsContract.CommonDataKinds.Email.DATA, email.getMoreValue());
                // `Phone.TYPE` and `Phone.LABEL` name the same shared type and label data columns
                // as their `Email` counterparts, so these values land in the email row's type and
                // label.
                values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM);
                values.put(ContactsContract.CommonDataKinds.Phone.LABEL, email.getLabel());
                context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
            }
        } else {
            // No existing email rows means every requested address is inserted unchecked.
            for (RequestDetailsResponse.Email email : toBeAdded) {
                ContentValues values = new ContentValues();
                values.put(ContactsContract.Data.RAW_CONTACT_ID, contactRef.rawContactId);
                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
                values.put(ContactsContract.CommonDataKinds.Email.DATA, email.getMoreValue());
                values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM);
                values.put(ContactsContract.CommonDataKinds.Phone.LABEL, email.getLabel());
                context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
            }
        }
        if (cursor != null) cursor.close();
    }

    /**
     * Inserts postal address rows for requested addresses not already on the raw contact. Presence
     * is decided by the same sanitised, case-insensitive comparison of joined fields that
     * `removeAddresses` uses.
     */
    public void addAddresses(Context context, String username, List<RequestDetailsResponse.Address> toBeAdded) {
        ContactUtils.ContactRef contactRef = getContactByUsername(context, username);
        if (TextUtils.isEmpty(contactRef.contactId) || TextUtils.isEmpty(contactRef.rawContactId))
            return;
        String[] proj = {ContactsContract.CommonDataKinds.StructuredPostal.STREET, ContactsContract.CommonDataKinds.StructuredPostal.CITY,
                ContactsContract.CommonDataKinds.StructuredPostal.REGION, ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY};
        String[] args = new String[]{contactRef.rawContactId};
        String where = "raw_contact_id = ? AND mimetype = '" + ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE + "'";
        Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, proj, where, args, null);
        if (cursor != null && cursor.getCount() > 0) {
            ArrayList<RequestDetailsResponse.Address> addressArrayList = new ArrayList<>();
            for (RequestDetailsResponse.Address address : toBeAdded) {
                boolean alreadyExists = false;
                while (cursor.moveToNext()) {
                    // Here the projection starts at street, so columns 0 to 3 are street, city,
                    // region and country. That is one lower than in `removeAddresses`, whose
                    // projection begins with `_ID`.
                    String address1 = emptyIfNull(cursor.getString(0));
                    String address2 = emptyIfNull(cursor.getString(1));
                    String city = emptyIfNull(cursor.getString(2));
                    String state = emptyIfNull(cursor.getString(3));
                    String existingAddress = address1 + address2 + city + state;
                    existingAddress = StringUtils.sanitize(existingAddress);
                    // Both sides list their fields in the same order, street first and country
                    // last, so that equal addresses produce equal strings.
                    String addAddress = address.getStreetOne() + address.getStreetTwo() + address.getCity() + address.getState() + address.getCountry();
                    addAddress = StringUtils.sanitize(addAddress);
                    if (existingAddress.equalsIgnoreCase(addAddress)) {
                        alreadyExists = true;
                        break;
                    }
                }
                if (!alreadyExists) addressArrayList.add(address);
                cursor.moveToPosition(-1);
            }
            for (RequestDetailsResponse.Address address : addressArrayList) {
                ContentValues values = new ContentValues();
                values.put(ContactsContract.Data.RAW_CONTACT_ID, contactRef.rawContactId);
                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
                // The two street lines go into the single street column, separated by a space.
                values.put(ContactsContract.CommonDataKinds.StructuredPostal.STREET, address.getStreetOne() + " " + address.getStreetTwo());
                values.put(ContactsContract.CommonDataKinds.StructuredPostal.CITY, address.getCity());
                values.put(ContactsContract.CommonDataKinds.StructuredPostal.REGION, address.getState());
                values.put(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, address.getCountry());
                values.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM);
                values.put(ContactsContract.CommonDataKinds.StructuredPostal.LABEL, address.getLabel());
                context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
            }
        } else {
            // No existing address rows means every requested address is inserted unchecked.
            for (RequestDetailsResponse.Address address : toBeAdded) {
                ContentValues values = new ContentValues();
                values.put(ContactsContract.Data.RAW_CONTACT_ID, contactRef.rawContactId);
                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
                values.put(ContactsContract.CommonDataKinds.StructuredPostal.STREET, address.getStreetOne() + " " + address.getStreetTwo());
                values.put(ContactsContract.CommonDataKinds.StructuredPostal.CITY, address.getCity());
                values.put(ContactsContract.CommonDataKinds.StructuredPostal.REGION, address.getState());
                values.put(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, address.getCountry());
                values.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM);
                values.put(ContactsContract.CommonDataKinds.StructuredPostal.LABEL, address.getLabel());
                context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
            }
        }
        if (cursor != null) cursor.close();
    }

    /**
     * Handles only the "UpdateContact" action; a null intent or any other action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("UpdateContact".equals(action)) {
                String response = intent.getStringExtra("FromUser");
                Gson gson = new Gson();
                // Gson builds the `FromUser` straight from the JSON extra that `startUpdate` put
                // into the intent.
                FromUser user = gson.fromJson(response, FromUser.class);
                updateContacts(this, user);
            }
        }
    }

    /**
     * Applies every non-empty batch for the user, and each batch does its own lookup of the
     * contact by username. The lists are read through `size()`, so each getter must return a list
     * rather than null.
     */
    public void updateContacts(Context context, FromUser user) {
        // Removals and edits run before additions. The duplicate checks in the add methods
        // therefore see the rows as they stand after removal and renaming, so a number just
        // changed to a value in the add list is not inserted a second time.
        if (user.getOldPhones().size() > 0) {
            removePhones(context, user.getUsername(), user.getOldPhones());
        }
        if (user.getOldEmails().size() > 0) {
            removeEmails(context, user.getUsername(), user.getOldEmails());
        }
        if (user.getOldAddresses().size() > 0) {
            removeAddresses(context, user.getUsername(), user.getOldAddresses());
        }
        if (user.getPhonesChanged().size() > 0) {
            updatePhones(context, user.getUsername(), user.getPhonesChanged());
        }
        if (user.getEmailsChanged().size() > 0) {
            updateEmails(context, user.getUsername(), user.getEmailsChanged());
        }
        // Additions run last, one kind at a time: phones, then emails, then addresses.
        if (user.getPhones().size() > 0) {
            addPhones(context, user.getUsername(), user.getPhones());
        }
        if (user.getEmails().size() > 0) {
            addEmails(context, user.getUsername(), user.getEmails());
        }
        if (user.getAddresses().size() > 0) {
            addAddresses(context, user.getUsername(), user.getAddresses());
        }
    }
}
