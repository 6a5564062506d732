/*
 * Reads device contacts through the Android contacts provider, turns them into Person objects,
 * matches them against server records, and writes contact photos back. getAllContacts lists the
 * visible, named contacts as ContactInfo rows, and loadPerson then pulls one contact's phone,
 * email, IM, postal, organization and name rows into a Person. An IM row whose custom protocol
 * name is exactly "Via" marks a contact as linked: loadPerson copies its value into imHandle, and
 * matchLinkedContact, hasLinkedImAccount and both finder methods test for that label. Phone
 * numbers are compared after toNationalFormat reduces them with libphonenumber, using the shared
 * defaultRegion. Person and its inner Phone, Email, Address and Im classes are Parcelable.
 */
package com.pelvevan.android.util;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.pelvevan.android.api.responsemodel.LoginResponse;
import com.pelvevan.android.api.responsemodel.MoreValueListResponse;
import com.pelvevan.android.base.MultiTypeAdapter;
import com.pelvevan.android.model.ContactInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pub.devrel.easypermissions.EasyPermissions;

public class ContactUtils {
    /**
     * Log tag; setContactPhotoFromPath uses it when no raw contact is found for the given contact
     * id.
     */
    private static String TAG = "ContactUtils";

    // Default region for phone number parsing
    public static String defaultRegion = "+1";


    /**
     * Returns only the national significant number and drops the country code. For example "+1 555
     * 123 4567" and "15551234567" both reduce to "5551234567", so the two spellings compare equal
     * wherever this class matches phones.
     */
    public static String formatPhoneNumber(String phoneNumber) {
        return toNationalFormat(phoneNumber);
    }

    /**
     * Returns true if both READ_CONTACTS and WRITE_CONTACTS permissions are granted
     * otherwise returns false.
     */
    public static boolean hasContactsPermission(Context context) {
        // EasyPermissions.hasPermissions is true only when every listed permission is granted. A
        // device that granted read but not write therefore gets false, and getAllContacts then
        // returns an empty list.
        return EasyPermissions.hasPermissions(context, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS});
    }

    /**
     * Returns the visible contacts that have a non-empty display name, sorted by name ascending,
     * as ContactInfo rows holding id, name, lookup key and last-updated time. Without both
     * contacts permissions it returns an empty list instead of querying, so callers never receive
     * null.
     */
    public static ArrayList<ContactInfo> getAllContacts(Context context) {
        ArrayList<ContactInfo> allContacts;

        if (!ContactUtils.hasContactsPermission(context)) {
            allContacts = new ArrayList<>();
        } else {
            allContacts = new ArrayList<>();
            Uri contactUri = ContactsContract.Contacts.CONTENT_URI;

            String[] columns = {ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.Contacts.LOOKUP_KEY,
                    ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP};
            // The single placeholder binds IN_VISIBLE_GROUP to "1". The two name tests drop
            // contacts whose display name is null or empty, so every returned ContactInfo has a
            // name to sort by and show.
            String where = ContactsContract.Contacts.IN_VISIBLE_GROUP + " = ? " +
                    "AND " + ContactsContract.Contacts.DISPLAY_NAME + " IS NOT NULL " +
                    "AND " + ContactsContract.Contacts.DISPLAY_NAME + " != \"\"";
            String whereParams[] = {"1"};

            String sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " ASC";
            // query can return null, so both the read loop and the close below check for that
            // before touching the cursor.
            Cursor cursor = context.getContentResolver().query(contactUri, columns, where, whereParams, sortOrder);

            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    // Columns are looked up by name on every row, and all four are read as
                    // strings, including the timestamp, which ContactInfo receives as text.
                    String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    String contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    String lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                    String lastUpdated = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP));
                    allContacts.add(new ContactInfo(contactId, contactName, lookupKey, lastUpdated));
                }
            }

            // Runs whether or not any rows were read; an empty cursor skips the loop but still has
            // to be closed.
            if (cursor != null) cursor.close();
        }

        return allContacts;
    }

    /**
     * Fills contactId and displayName of the given person in place by finding data rows whose IM
     * value equals person.imHandle. Nothing is returned. If no row matches, both fields keep
     * whatever they held before; if several rows match, the row read last decides both values.
     */
    public static void loadContactByIm(Context context, Person person) {
        Uri uri = ContactsContract.Data.CONTENT_URI;
        String[] projection = new String[] {
                ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.StructuredName.LOOKUP_KEY,
                ContactsContract.CommonDataKinds.StructuredName.MIMETYPE
        };

        // The four placeholders are bound in order from whereValues: visible group "1", the empty
        // name to exclude, the IM MIME type, and the handle. Im.DATA is an IM row's handle column,
        // so only IM rows carrying exactly person.imHandle match.
        String whereClause =ContactsContract.CommonDataKinds.StructuredName.IN_VISIBLE_GROUP + " = ? AND " +
                 ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME + " IS NOT NULL AND " +
                 ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME + " != ? " +
                "AND (" + ContactsContract.CommonDataKinds.StructuredName.MIMETYPE + " = ? and " +
                ContactsContract.CommonDataKinds.Im.DATA + " = ?)";
        String[] whereValues = new String[4];
        whereValues[0] = "1";
        whereValues[1] = "";
        whereValues[2] = ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE ;
        whereValues[3] = person.imHandle;

        // Rows come ordered by contact id. Because the loop below overwrites on every row, the
        // last row in this order is the one left in person.
        String orderBy = ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID + " COLLATE NOCASE";
        Cursor cursor = context.getContentResolver().query(uri, projection, whereClause, whereValues, orderBy);

        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                // No break: each matching row overwrites contactId and displayName set by the
                // previous one.
                person.contactId = CursorUtils.getStringColumn(cursor, ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID);
                person.displayName = CursorUtils.getStringColumn(cursor, ContactsContract.Contacts.DISPLAY_NAME);
            }
        }

        if (cursor != null) cursor.close();
    }

    // Sets of contact ids, names and lookup keys
    public static class ContactIdSets {
        /**
         * HashSets, so adding the same id, name or key twice keeps one copy. The constructor
         * starts all three empty, so callers can add to them without null checks.
         */
        public Set<String> contactIds;
        public Set<String> names;
        public Set<String> lookupKeys;

        public ContactIdSets() {
            contactIds = new HashSet<>();
            names = new HashSet<>();
            lookupKeys = new HashSet<>();
        }
    }

    /**
     * Builds a Person seeded with the id, name and lookup key from contactInfo. It then adds one
     * entry per phone, email, IM and postal row of that contact. Organization rows overwrite the
     * company fields and StructuredName rows the name parts, so when there are several, the last
     * row read wins.
     */
    public static Person loadPerson(Context context, ContactInfo contactInfo) {
        // Only the contact-level fields come from contactInfo. Every other field keeps Person's
        // defaults, empty strings and empty lists with photo null, until the data rows below fill
        // it.
        Person person = new Person();
        person.contactId = contactInfo.getContactId();
        person.displayName = contactInfo.getDisplayName();
        person.lookupKey = contactInfo.getLookupKey();

        // Only the contact id is bound as a parameter; the six MIME types are written into the SQL
        // as quoted literals. Rows of any other kind, such as nickname, note or website rows, are
        // never read, so those Person fields stay "".
        String selection = ContactsContract.Data.CONTACT_ID + "=?" + " AND "
                                 + "("
                                 + ContactsContract.Data.MIMETYPE + "='"
                                 + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'" + " OR "
                                 + ContactsContract.Data.MIMETYPE + "='"
                                 + ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE + "'" + " OR "
                                 + ContactsContract.Data.MIMETYPE + "='"
                                 + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'" + " OR "
                                 + ContactsContract.Data.MIMETYPE + "='"
                                 + ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE + "'" + " OR "
                                 + ContactsContract.Data.MIMETYPE + "='"
                                 + ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "'" + " OR "
                                 + ContactsContract.Data.MIMETYPE + "='"
                                 + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'"
                                 + ")";
        String[] selectionArgs = new String[]{String.valueOf(contactInfo.getContactId())};

        // DATA1 to DATA10 are generic columns whose meaning depends on each row's MIME type; the
        // branches below read them accordingly. For example, DATA1 is the number on a phone row
        // and the address on an email row. DATA9 is not in this projection, so no branch can read
        // it.
        Cursor cursor = context.getContentResolver().query(
                ContactsContract.Data.CONTENT_URI,
                new String[]{
                        ContactsContract.Data._ID,
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.Data.DATA1,
                        ContactsContract.Data.DATA2,
                        ContactsContract.Data.DATA3,
                        ContactsContract.Data.DATA4,
                        ContactsContract.Data.DATA5,
                        ContactsContract.Data.DATA6,
                        ContactsContract.Data.DATA7,
                        ContactsContract.Data.DATA8,
                        ContactsContract.Data.DATA10},
                selection,
                selectionArgs,
                null);

        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                // The MIME type picks exactly one branch per row. Because the selection admits
                // only the six listed kinds, every row lands in one of them.
                String mimeType = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE));

                if (mimeType.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                    // Phone is a non-static inner class of Person and needs an enclosing instance,
                    // which a throwaway Person supplies. The new Phone is added to person's list,
                    // not to that temporary object.
                    Person.Phone phone = new Person().new Phone();
                    phone.number = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1));

                    // Phone.TYPE is the DATA2 column. A custom type takes its label verbatim from
                    // DATA3, any other stored type is mapped to an English label by
                    // phoneTypeLabel, and a null type leaves the label as "".
                    String phoneType = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

                    if (phoneType != null && phoneType.equals(String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM))) {
                        phone.label = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA3));
                    } else if (phoneType != null) {
                        phone.label = phoneTypeLabel(Integer.valueOf(phoneType));
                    }

                    // The provider's normalized number is preferred. When it is null, the number
                    // as typed on the device is used instead.
                    String normalizedNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER));

                    if (normalizedNumber == null) {
                        normalizedNumber = phone.number;
                    }

                    // toE164Format keeps only the parsed country code. For "+15551234567" this
                    // gives "1", which the prefix step below turns into "+1". An unparsable number
                    // gives "".
                    normalizedNumber = ContactUtils.toE164Format(normalizedNumber);

                    // The empty check keeps a failed parse stored as "" instead of turning it into
                    // a lone "+".
                    if (!normalizedNumber.equals("") && !normalizedNumber.contains("+")) {
                        normalizedNumber = "+" + normalizedNumber;
                    }

                    phone.normalizedNumber = normalizedNumber;

                    person.phones.add(phone);
                } else if (mimeType.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                    Person.Email email = new Person().new Email();

                    // For email rows DATA1 is the address and DATA2 the type. Custom types take
                    // DATA3 as the label, and other types go through emailTypeLabel, which returns
                    // "" for types it does not list.
                    email.value = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1));

                    String emailType = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA2));

                    if (emailType != null && emailType.equals(String.valueOf(ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM))) {
                        email.label = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA3));
                    } else if (emailType != null) {
                        email.label = emailTypeLabel(Integer.valueOf(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA2))));
                    }

                    person.emails.add(email);
                } else if (mimeType.equals(ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)) {
                    Person.Im im = new Person().new Im();
                    im.value = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1));

                    // For IM rows DATA5 holds the protocol number and DATA6 the custom protocol
                    // name. A custom protocol uses DATA6 as its label, which is where a "Via"
                    // entry carries its marker. A standard protocol is looked up by number in the
                    // platform's android.R.array.imProtocols string array.
                    String protocol = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA5));
                    if (protocol.equals(String.valueOf(ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM))) {
                        im.label = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA6));
                    } else {
                        int protocolIndex = Integer.parseInt(protocol);
                        if (protocolIndex != ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM) {
                            im.label = context.getResources().getStringArray(android.R.array.imProtocols)[protocolIndex];
                        } else {
                            im.label = "";
                        }
                    }

                    // Only an exact, case-sensitive "Via" label counts. Its value becomes
                    // person.imHandle, and if there are several such rows the last one read wins.
                    if (im.label.equals("Via"))
                        person.imHandle = im.value;

                    person.ims.add(im);
                } else if (mimeType.equals(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)) {
                    Person.Address address = new Person().new Address();
                    // Postal rows keep DATA4 as street, DATA7 as city, DATA8 as region and DATA10
                    // as country; the other postal columns are not copied. The label follows the
                    // same custom-or-mapped rule as phones and emails, using addressTypeLabel.
                    address.street = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA4));
                    address.city = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA7));
                    address.region = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA8));
                    address.country = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA10));

                    String addressType = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA2));

                    if (addressType != null && addressType.equals(String.valueOf(ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM))) {
                        address.label = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA3));
                    } else if (addressType != null) {
                        address.label = addressTypeLabel(Integer.valueOf(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA2))));
                    }

                    person.addresses.add(address);
                } else if (mimeType.equals(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)) {
                    // A Person holds a single set of organization fields, so each organization row
                    // overwrites the values from the previous one.
                    person.company = CursorUtils.getStringColumn(cursor, ContactsContract.CommonDataKinds.Organization.COMPANY);
                    person.department = CursorUtils.getStringColumn(cursor, ContactsContract.Data.DATA4);
                    person.jobTitle = CursorUtils.getStringColumn(cursor, ContactsContract.Data.DATA5);
                } else if (mimeType.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
                    // A name part the contact lacks is null in the provider and stays "" here.
                    String givenName = CursorUtils.getStringColumn(cursor, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
                    String middleName = CursorUtils.getStringColumn(cursor, ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME);
                    String familyName = CursorUtils.getStringColumn(cursor, ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);
                    person.givenName = givenName == null ? "" : givenName;
                    person.middleName = middleName == null ? "" : middleName;
                    person.familyName = familyName == null ? "" : familyName;
                }
            }
        }

        // The cursor is closed on every path, including when it held no rows. In that case the
        // Person returned carries only the three fields copied from contactInfo.
        if (cursor != null) cursor.close();

        return person;
    }

    /**
     * Decides whether a person corresponds to a server account. With no server list it falls back
     * to the local marker and returns true when any IM entry is labelled "Via", leaving userId
     * untouched. With a list, it collects the person's phones in national form, emails and IM
     * values. It then walks server items in order, and for each item the person's values in order;
     * the first hit sets person.userId from that item and returns true.
     */
    public static boolean matchLinkedContact(Person person, MoreValueListResponse moreValues) {
        if (moreValues == null) {
            for (Person.Im im : person.ims) {
                if (im.label.equals("Via")) {
                    return true;
                }
            }

            return false;
        }

        List<String> contactMoreValues = new ArrayList<>();

        for (Person.Phone phone : person.phones) {
            // Phones are reduced to national digits first, so "+1 555 123 4567" is compared as
            // "5551234567". Emails and IM values are added unchanged.
            contactMoreValues.add(ContactUtils.formatPhoneNumber(phone.number));
        }

        for (Person.Email email : person.emails) {
            contactMoreValues.add(email.value);
        }

        for (Person.Im im : person.ims) {
            contactMoreValues.add(im.value);
        }

        for (MoreValueListResponse.MoreValueItem idMoreValue : moreValues.getData()) {
            for (String moreValue : contactMoreValues) {
                // This is a substring test, not equality: a contact value "5551234567" contains a
                // server value "1234567" and matches it. An empty server value is contained in
                // every string, so it matches the first contact value available. A person with no
                // phones, emails or IMs never matches.
                if (moreValue.trim().contains(idMoreValue.getMoreValue())) {
                    person.userId = idMoreValue.getUserId();
                    return true;
                }
            }
        }

        // Reached when the list is empty or no contact value contains any server value; userId
        // stays as it was.
        return false;
    }

    /**
     * Returns the _ID of the first raw contact belonging to the given aggregate contact, or -1
     * when there is none. One contact can have several raw contacts, and with no sort order given,
     * the provider decides which one comes first.
     */
    public static long getRawContactId(Context context, String contactId) {
        String[] projection = new String[]{ContactsContract.RawContacts._ID};
        String selection = ContactsContract.RawContacts.CONTACT_ID + "=?";
        String[] selectionArgs = new String[]{String.valueOf(contactId)};
        Cursor c = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, projection, selection, selectionArgs, null);
        try {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        } finally {
            // The finally block closes the cursor on the early return as well as on the not-found
            // path.
            c.close();
        }
        return -1;
    }

    /**
     * Sets a contact's photo from an image file. It resolves the contact to its first raw contact,
     * passes the file to BitmapUtils.decodeSampledJpegBytes with 1000 and 1000, and writes the
     * resulting bytes into that raw contact's photo data row. An empty path, a missing raw contact
     * or empty bytes leave the contact unchanged. Any exception is printed and swallowed, so the
     * caller gets no failure signal.
     */
    public static void setContactPhotoFromPath(Context context, String contactId, String photoPath) {
        try {
            if (!TextUtils.isEmpty(photoPath)) {
                long rawContactId = ContactUtils.getRawContactId(context, contactId);
                if (rawContactId == -1) {
                    Log.e(TAG, "Row contact id not found");
                    return;
                }
                byte[] photoData = BitmapUtils.decodeSampledJpegBytes(photoPath, 1000, 1000);
                // rawContactId is a long returned by getRawContactId, so it is concatenated
                // straight into the SQL; the MIME type is a quoted literal. SQLite treats == the
                // same as =.
                String where =
                        ContactsContract.Data.RAW_CONTACT_ID + "=" + rawContactId + " AND " +
                        ContactsContract.Data.MIMETYPE + "=='" +
                        ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'";
                Cursor c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{ ContactsContract.Data._ID }, where, null, null);
                // -1 means the raw contact has no photo row yet. A found _ID switches the write
                // below from an insert to an update of that exact row.
                long updateRowId = -1;
                if (c.moveToFirst()) {
                    updateRowId = c.getLong(c.getColumnIndex(ContactsContract.Data._ID));
                }
                c.close();
                // Nothing is written when decoding produced no bytes, so any existing photo is
                // kept.
                if (photoData.length > 0) {
                    ContentValues values = new ContentValues();
                    values.put(ContactsContract.Data.RAW_CONTACT_ID, String.valueOf(rawContactId));
                    // IS_SUPER_PRIMARY set to 1 marks this photo row as the default for the whole
                    // aggregate contact, not only for this raw contact.
                    values.put(ContactsContract.Data.IS_SUPER_PRIMARY, 1);
                    values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
                    values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, photoData);

                    if (updateRowId < 0) {
                        context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
                    } else {
                        // The update is restricted to the row found above by _ID, so only one
                        // photo row is rewritten even if the raw contact somehow holds more.
                        context.getContentResolver().update(ContactsContract.Data.CONTENT_URI, values, ContactsContract.Data._ID + "=" + updateRowId, null);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Performs the same insert-or-update as setContactPhotoFromPath, but the caller supplies the
     * raw contact id and the photo bytes. The id is bound as a selection argument rather than
     * concatenated. Any exception is printed and swallowed.
     */
    public static void setContactPhotoBytes(Context context, String rawContactId, byte[] photoData) {
        try {
            String where =
                    ContactsContract.Data.RAW_CONTACT_ID + "=? AND " +
                            ContactsContract.Data.MIMETYPE + "=='" +
                            ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'";
            Cursor c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.Data._ID}, where, new String[]{rawContactId}, null);
            long updateRowId = -1;
            if (c.moveToFirst()) {
                updateRowId = c.getLong(c.getColumnIndex(ContactsContract.Data._ID));
            }
            c.close();
            // Empty bytes skip the write and leave an existing photo in place, as in
            // setContactPhotoFromPath.
            if (photoData.length > 0) {
                ContentValues values = new ContentValues();
                values.put(ContactsContract.Data.RAW_CONTACT_ID, String.valueOf(rawContactId));
                values.put(ContactsContract.Data.IS_SUPER_PRIMARY, 1);
                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
                values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, photoData);

                if (updateRowId < 0) {
                    context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
                } else {
                    context.getContentResolver().update(ContactsContract.Data.CONTENT_URI, values, ContactsContract.Data._ID + "=" + updateRowId, null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a ContactsContract phone type to a fixed English label. TYPE_CUSTOM and any unlisted
     * number return "", so the result is never null. loadPerson handles the custom case before
     * calling.
     */
    public static String phoneTypeLabel(int phoneType) {
        switch (phoneType) {
            case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
                return "Assistant";
            case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
                return "Callback";
            case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
                return "Car";
            case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
                return "Company Main";
            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                return "Fax Home";
            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                return "Fax Work";
            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                return "Home";
            case ContactsContract.CommonDataKinds.Phone.TYPE_ISDN:
                return "ISDN";
            case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                return "Other";
            case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
                return "Other Fax";
            case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
                return "Pager";
            case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
                return "Main";
            case ContactsContract.CommonDataKinds.Phone.TYPE_MMS:
                return "MMS";
            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                return "Mobile";
            case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO:
                return "Radio";
            case ContactsContract.CommonDataKinds.Phone.TYPE_TELEX:
                return "Telex";
            case ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD:
                return "TTY TDD";
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                return "Work Mobile";
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
                return "Work Pager";
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                return "Work";
            default:
                return "";
        }
    }

    /**
     * Only home, mobile, other and work get labels. TYPE_CUSTOM and every other value map to "".
     */
    public static String emailTypeLabel(int emailType) {
        switch (emailType) {
            case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
                return "Home";
            case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE:
                return "Mobile";
            case ContactsContract.CommonDataKinds.Email.TYPE_OTHER:
                return "Other";
            case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
                return "Work";
            default:
                return "";
        }
    }

    /**
     * Only home, other and work get labels; any other value, TYPE_CUSTOM included, maps to "".
     */
    public static String addressTypeLabel(int addressType) {
        switch (addressType) {
            case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME:
                return "Home";
            case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER:
                return "Other";
            case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK:
                return "Work";
            default:
                return "";
        }
    }

    /**
     * Returns the photo bytes for a contact id, asking the provider for the high-resolution photo
     * when one exists (the last argument, true). An empty id, a contact without a photo, or a read
     * error all produce an empty array rather than null.
     */
    public static byte[] getContactPhoto(Context context, String contactId) {
        byte[] photo;

        if (!TextUtils.isEmpty(contactId)) {
            InputStream photoStream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId)), true);

            if (photoStream != null) {
                try {
                    // The buffer is sized from available() and filled by a single read call. The
                    // finally block closes the stream on both the success path and the IOException
                    // path.
                    photo = new byte[photoStream.available()];
                    photoStream.read(photo);
                    return photo;
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        photoStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        photo = new byte[0];
        return photo;
    }

    /**
     * Parses the number and returns only its country calling code as a decimal string:
     * "+15551234567" and "15551234567" both give "1". Null or empty input returns "" without
     * parsing, and any parse failure also returns "". loadPerson relies on that "" to avoid
     * storing a lone "+".
     */
    public static String toE164Format(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber))
            return "";

        String e164Phone = "";

        try {
            StringBuilder phoneNumberBuilder = new StringBuilder();
            // The test uses the trimmed text, so a number that starts with spaces before its '+'
            // does not get a second '+'. A string made only of spaces passes the empty check but
            // fails at charAt(0), and the catch turns that into "" too.
            if (phoneNumber.trim().charAt(0) != '+')
                phoneNumberBuilder.append("+");
            phoneNumberBuilder.append(phoneNumber);
            e164Phone = String.valueOf(PhoneNumberUtil.getInstance().parse(phoneNumberBuilder.toString(), defaultRegion).getCountryCode());
        } catch (Exception ex) {
            // unparsable numbers yield an empty result
        }

        return e164Phone;
    }

    /**
     * Parses the number and returns its national significant number as plain digits, without the
     * country code or punctuation: "+1 (555) 123-4567" gives "5551234567". Null or empty input
     * gives "". Unparsable input comes back exactly as passed in, so results are not always
     * digit-only. Because the number is a long, any leading zero is dropped.
     */
    public static String toNationalFormat(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber))
            return "";

        String nationalPhone = phoneNumber;

        try {
            StringBuilder phoneNumberBuilder = new StringBuilder();
            // As in toE164Format, the '+' test uses trimmed text. An all-space string throws at
            // charAt(0) here and is returned unchanged by the catch.
            if (phoneNumber.trim().charAt(0) != '+')
                phoneNumberBuilder.append("+");
            phoneNumberBuilder.append(phoneNumber);
            nationalPhone = String.valueOf(PhoneNumberUtil.getInstance().parse(phoneNumberBuilder.toString(), defaultRegion).getNationalNumber());
        } catch (Exception ex) {
            // unparsable numbers are returned unchanged
        }

        return nationalPhone;
    }

    // Given a list of phoneNumbers returns the first that is default
    private static String firstPhoneNumber(List<LoginResponse.Phone> phoneNumbers) {
        // isDefault is compared against the string "1". The first flagged entry wins even when
        // later ones are also flagged, and a list with no flagged entry, or an empty list, yields
        // "". The value is returned as the server gave it, without formatting.
        for (LoginResponse.Phone phone : phoneNumbers) {
            if (phone.getIsDefault().equals("1")) {
                return phone.getMoreValue();
            }
        }
        return "";
    }

    // Given a list of emails returns the first that is default
    private static String firstEmailAddress(List<LoginResponse.Email> emails) {
        // Same rule as firstPhoneNumber: the first entry whose isDefault is "1" wins, otherwise
        // "".
        for (LoginResponse.Email email : emails) {
            if (email.getIsDefault().equals("1")) {
                return email.getMoreValue();
            }
        }
        return "";
    }


    // Returns a list of all formatted phone numbers from list of phone numbers
    private static ArrayList<String> toNormalizedPhones(List<LoginResponse.Phone> phoneNumbers) {
        // Each entry is country code followed by number, then reduced by formatPhoneNumber to
        // national digits. Whether the code is "1" or "+1", with value "5551234567" the parse sees
        // "+15551234567" and yields "5551234567". The country code guides parsing but is not part
        // of the result.
        ArrayList<String> normalizedPhones = new ArrayList<>();

        for (LoginResponse.Phone phone : phoneNumbers) {
            normalizedPhones.add(ContactUtils.formatPhoneNumber(phone.getCountryCode() + phone.getMoreValue()));
        }

        return normalizedPhones;
    }

    // Returns a list of email addresses from list of emails
    private static ArrayList<String> toEmailAddresses(List<LoginResponse.Email> emails) {
        // Addresses are copied unchanged, so the List.contains checks that use this list compare
        // them exactly and case-sensitively.
        ArrayList<String> emailAddresses = new ArrayList<>();

        for (LoginResponse.Email email : emails) {
            emailAddresses.add(email.getMoreValue());
        }

        return emailAddresses;
    }

    /**
     * Identifies a matched contact by aggregate id and raw contact id, both kept as strings. The
     * finder methods return an instance with both ids "" for "no usable match".
     */
    public static class ContactRef {
        public String contactId;
        public String rawContactId;
        public String lookupKey;

        public ContactRef(String contactId, String rawContactId) {
            // The constructor never sets lookupKey from an argument; it stays "" unless a caller
            // assigns it.
            this.lookupKey = "";
            this.contactId = contactId;
            this.rawContactId = rawContactId;
        }


        @Override
        public String toString() {
            return "ID{" +
                    "contactId='" + contactId + '\'' +
                    ", rawContactId='" + rawContactId + '\'' +
                    ", lookupKey='" + lookupKey + '\'' +
                    '}';
        }
    }


    // Method to find existing contact in address book
    public static ContactRef findExistingContact(Context context, String imHandle, List<LoginResponse.Phone> phones, List<LoginResponse.Email> emails) {
        // Try to find by IM handle
        Uri uri = ContactsContract.Data.CONTENT_URI;
        // Searches in five stages and returns the first hit. The stages are: an IM row labelled
        // "Via" with this handle; the first default phone; the first default email; any of the
        // given phones; any of the given emails. Only the first stage accepts a contact that
        // already has a "Via" IM entry. The later stages skip such contacts and keep scanning, and
        // when every stage misses, both ids come back "".
        String handleProjection[] = new String[] {
                ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID,
                ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID
        };

        // Im.DATA6 is the custom protocol name and Im.DATA1 the handle, so this finds the row
        // labelled "Via" for exactly this handle. The MIME type is inlined, while the label and
        // handle are bound as arguments.
        String handleWhereClause =ContactsContract.Data.MIMETYPE + " = '" +
                 ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE + "' " +
                 "AND " + ContactsContract.CommonDataKinds.Im.DATA6 + " = ? " +
                 "AND " + ContactsContract.CommonDataKinds.Im.DATA1 + " = ? ";
        String handleWhereValues[] = new String[] {
                "Via",
                imHandle
        };

        Cursor cursor = context.getContentResolver().query(
                uri,
                handleProjection,
                handleWhereClause,
                handleWhereValues,
                null);

        // Only the first matching row is used. If several contacts carry the same handle, the
        // provider's unsorted order decides which one is returned.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToNext();
            String contactId = cursor.getString(0);
            String rawContactId = cursor.getString(1);

            ContactRef id = new ContactRef(contactId, rawContactId);

            // Closed here because the return below skips the close that follows the if block.
            cursor.close();

            return id;
        }

        if (cursor != null) cursor.close();


        // Try to find by first default phone number
        String firstPhoneNumber = firstPhoneNumber(phones);

        String phoneProjection[] = new String[] {
                ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID,
                ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.NUMBER
        };

        // The SQL has no number filter. Every phone row on the device is read and compared in Java
        // after formatPhoneNumber, and each match costs one more query in hasLinkedImAccount.
        String phoneWhereClause = ContactsContract.Data.MIMETYPE + " = '" +
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'";

        Cursor phoneCursor = context.getContentResolver().query(
                uri,
                phoneProjection,
                phoneWhereClause,
                null,
                null);


        if (phoneCursor != null && phoneCursor.getCount() > 0) {
            while (phoneCursor.moveToNext()) {
                String phoneNumber = phoneCursor.getString(2);

                // A match means the device number, reduced to national digits, equals the default
                // server number exactly.
                if (ContactUtils.formatPhoneNumber(phoneNumber).equals(firstPhoneNumber)) {
                    String contactId = phoneCursor.getString(0);
                    String rawContactId = phoneCursor.getString(1);

                    ContactRef id = new ContactRef(contactId, rawContactId);

                    // only return contacts not yet linked by IM handle
                    if (!ContactUtils.hasLinkedImAccount(context, id.contactId)) {
                        // Closed here because this early return skips the close after the loop.
                        // The same pattern repeats in each later stage.
                        phoneCursor.close();
                        return id;
                    }
                }
            }
        }

        if (phoneCursor != null) phoneCursor.close();


        // Try to find by first default email address
        String firstEmailAddress = firstEmailAddress(emails);

        String emailProjection[] = new String[] {
                ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID,
                ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                ContactsContract.CommonDataKinds.Email.ADDRESS
        };

        String emailWhereClause = ContactsContract.Data.MIMETYPE + " = '" +
                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'";

        Cursor emailCursor = context.getContentResolver().query(
                uri,
                emailProjection,
                emailWhereClause,
                null,
                null);


        if (emailCursor != null && emailCursor.getCount() > 0) {
            while (emailCursor.moveToNext()) {
                String emailAddress = emailCursor.getString(2);

                // Exact, case-sensitive comparison. If no email was flagged default,
                // firstEmailAddress is "", and only rows whose stored address is empty can match
                // it.
                if (emailAddress.equals(firstEmailAddress)) {
                    String contactId = emailCursor.getString(0);
                    String rawContactId = emailCursor.getString(1);

                    ContactRef id = new ContactRef(contactId, rawContactId);

                    // only return contacts not yet linked by IM handle
                    if (!ContactUtils.hasLinkedImAccount(context, id.contactId)) {
                        emailCursor.close();
                        return id;
                    }
                }
            }
        }

        if (emailCursor != null) emailCursor.close();


        // Try to find any phone number
        ArrayList<String> normalizedPhones = toNormalizedPhones(phones);

        // The last two stages widen the search from the single default entry to every phone and
        // email the server sent, with the same rule of skipping already-linked contacts.
        String allPhoneProjection[] = new String[] {
                ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID,
                ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.NUMBER
        };

        String allPhoneWhereClause = ContactsContract.Data.MIMETYPE + " = '" +
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'";

        Cursor allPhoneCursor = context.getContentResolver().query(
                uri,
                allPhoneProjection,
                allPhoneWhereClause,
                null,
                null);


        if (allPhoneCursor != null && allPhoneCursor.getCount() > 0) {
            while (allPhoneCursor.moveToNext()) {
                String phoneNumber = allPhoneCursor.getString(2);

                // List.contains uses equals, so a device number matches when its national digits
                // equal any of the normalized server numbers.
                if (normalizedPhones.contains(ContactUtils.formatPhoneNumber(phoneNumber))) {
                    String contactId = allPhoneCursor.getString(0);
                    String rawContactId = allPhoneCursor.getString(1);

                    ContactRef id = new ContactRef(contactId, rawContactId);

                    // only return contacts not yet linked by IM handle
                    if (!ContactUtils.hasLinkedImAccount(context, id.contactId)) {
                        // Returns the first unlinked contact in the provider's row order. A linked
                        // contact with the same number is passed over, and the scan continues.
                        allPhoneCursor.close();
                        return id;
                    }
                }
            }
        }

        if (allPhoneCursor != null) allPhoneCursor.close();


        // Try to find any email address
        ArrayList<String> emailAddresses = toEmailAddresses(emails);

        String allEmailProjection[] = new String[] {
                ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID,
                ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                ContactsContract.CommonDataKinds.Email.ADDRESS
        };

        String allEmailWhereClause = ContactsContract.Data.MIMETYPE + " = '" +
                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'";

        Cursor allEmailCursor = context.getContentResolver().query(
                uri,
                allEmailProjection,
                allEmailWhereClause,
                null,
                null);


        if (allEmailCursor != null && allEmailCursor.getCount() > 0) {
            while (allEmailCursor.moveToNext()) {
                String emailAddress = allEmailCursor.getString(2);

                // Any provider address equal, case-sensitively, to one of the server addresses
                // counts as a match.
                if (emailAddresses.contains(emailAddress)) {
                    String contactId = allEmailCursor.getString(0);
                    String rawContactId = allEmailCursor.getString(1);

                    ContactRef id = new ContactRef(contactId, rawContactId);

                    // only return contacts not yet linked by IM handle
                    if (!ContactUtils.hasLinkedImAccount(context, id.contactId)) {
                        allEmailCursor.close();
                        return id;
                    }
                }
            }
        }

        if (allEmailCursor != null) allEmailCursor.close();


        // If not found return empty ids
        return new ContactRef("", "");
    }


    // Checks if given contact Id has an IM entry with the "Via" protocol label
    public static boolean hasLinkedImAccount(Context context, String contactId) {
        // Returns true when the contact has at least one IM row whose custom protocol name is
        // exactly "Via", whatever handle that row holds. Only the row count is used, so the
        // projection holds a single column. An empty contactId matches no rows and gives false.
        Uri uri = ContactsContract.Data.CONTENT_URI;
        String projection[] = new String[] {
                ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID
        };

        // The contact id and the label are bound as arguments; only the MIME type is written into
        // the SQL.
        String whereClause =ContactsContract.Data.MIMETYPE + " = '" +
                 ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE + "' " +
                 "AND " + ContactsContract.CommonDataKinds.Im.DATA6 + " = ? " +
                 "AND " + ContactsContract.CommonDataKinds.Im.CONTACT_ID + " = ? ";
        String whereValues[] = new String[] {
                "Via",
                contactId
        };

        Cursor cursor = context.getContentResolver().query(
                uri,
                projection,
                whereClause,
                whereValues,
                null);


        // Any count above zero means linked, whether the contact has one "Via" row or several.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.close();
            return true;
        }

        if (cursor != null) cursor.close();

        return false;
    }


    // Finds a contact by any phone or email; returns empty ids if the IM handle is already present
    public static ContactRef findContactOrEmpty(Context context, String imHandle, List<LoginResponse.Phone> phones, List<LoginResponse.Email> emails) {
        // Try to find by IM handle
        Uri uri = ContactsContract.Data.CONTENT_URI;
        // Unlike findExistingContact, a hit in this first stage means the handle is already on the
        // device and yields empty ids rather than that contact, and there are no default-entry
        // stages. An empty result therefore means either "already present" or "nothing matched",
        // and the return value alone does not tell these apart.
        String projection[] = new String[] {
                ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID,
                ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID
        };

        String whereClause =ContactsContract.Data.MIMETYPE + " = '" +
                 ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE + "' " +
                 "AND " + ContactsContract.CommonDataKinds.Im.DATA6 + " = ? " +
                 "AND " + ContactsContract.CommonDataKinds.Im.DATA1 + " = ? ";
        String whereValues[] = new String[] {
                "Via",
                imHandle
        };

        Cursor cursor = context.getContentResolver().query(
                uri,
                projection,
                whereClause,
                whereValues,
                null);


        if (cursor != null && cursor.getCount() > 0) {
            // This only positions the cursor; no column is read, because the result is the empty
            // ContactRef either way.
            cursor.moveToNext();
            ContactRef id = new ContactRef("", "");
            cursor.close();

            return id;
        }

        if (cursor != null) cursor.close();


        // Try to find any phone number
        ArrayList<String> normalizedPhones = toNormalizedPhones(phones);

        String allPhoneProjection[] = new String[] {
                ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID,
                ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.NUMBER
        };

        String allPhoneWhereClause = ContactsContract.Data.MIMETYPE + " = '" +
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'";

        Cursor allPhoneCursor = context.getContentResolver().query(
                uri,
                allPhoneProjection,
                allPhoneWhereClause,
                null,
                null);


        if (allPhoneCursor != null && allPhoneCursor.getCount() > 0) {
            while (allPhoneCursor.moveToNext()) {
                String phoneNumber = allPhoneCursor.getString(2);

                // Same rule as in findExistingContact: national digits of the device number must
                // equal one of the normalized server numbers, and contacts that already have a
                // "Via" IM entry are skipped.
                if (normalizedPhones.contains(ContactUtils.formatPhoneNumber(phoneNumber))) {
                    String contactId = allPhoneCursor.getString(0);
                    String rawContactId = allPhoneCursor.getString(1);

                    ContactRef id = new ContactRef(contactId, rawContactId);

                    // only return contacts not yet linked by IM handle
                    if (!ContactUtils.hasLinkedImAccount(context, id.contactId)) {
                        allPhoneCursor.close();
                        return id;
                    }
                }
            }
        }

        if (allPhoneCursor != null) allPhoneCursor.close();


        // Try to find any email address
        ArrayList<String> emailAddresses = toEmailAddresses(emails);

        String allEmailProjection[] = new String[] {
                ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID,
                ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                ContactsContract.CommonDataKinds.Email.ADDRESS
        };

        String allEmailWhereClause = ContactsContract.Data.MIMETYPE + " = '" +
                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'";

        Cursor allEmailCursor = context.getContentResolver().query(
                uri,
                allEmailProjection,
                allEmailWhereClause,
                null,
                null);


        if (allEmailCursor != null && allEmailCursor.getCount() > 0) {
            while (allEmailCursor.moveToNext()) {
                String emailAddress = allEmailCursor.getString(2);

                if (emailAddresses.contains(emailAddress)) {
                    String contactId = allEmailCursor.getString(0);
                    String rawContactId = allEmailCursor.getString(1);

                    ContactRef id = new ContactRef(contactId, rawContactId);

                    // only return contacts not yet linked by IM handle
                    if (!ContactUtils.hasLinkedImAccount(context, id.contactId)) {
                        allEmailCursor.close();
                        return id;
                    }
                }
            }
        }

        if (allEmailCursor != null) allEmailCursor.close();


        // If not found return empty ids
        return new ContactRef("", "");
    }

    /**
     * A contact as the app carries it: provider data filled by loadPerson, a server user id set by
     * matchLinkedContact, and the friend fields. Both constructors start every String as "", every
     * list as an empty ArrayList and photo as null, so a freshly built Person needs no null checks
     * on those. After unparceling, fields that were null when written come back null.
     */
    public static class Person implements Parcelable, MultiTypeAdapter.Typed {
        /**
         * Server user id. It is "" until matchLinkedContact finds a matching server record and
         * copies that record's id here.
         */
        public String userId;
        /**
         * Value of the contact's "Via" IM entry when loadPerson finds one. loadContactByIm works
         * the other way round, using this handle to find the contact.
         */
        public String imHandle;
        public String contactId;
        public String displayName;
        public String givenName;
        public String middleName;
        public String familyName;
        /**
         * loadPerson does not load the photo; it stays null unless a caller assigns it or
         * mergeFrom brings one in.
         */
        public byte[] photo;
        public String lookupKey;

        public List<Phone> phones;
        public List<Email> emails;
        public List<Address> addresses;
        public List<Im> ims;

        /**
         * Both flags default to false. mergeFrom always overwrites them with the receiver's
         * values.
         */
        public boolean starred;
        public boolean visible;

        public String company;
        public String department;
        public String jobTitle;
        /**
         * loadPerson's query skips the row kinds these would come from, so they hold values only
         * when assigned by callers or brought in by mergeFrom.
         */
        public String nickname;
        public String phoneticName;
        public String note;
        public String website;

        // Filled from a friend's server record on the friends list; not parcelled.
        public String phoneNumber;
        public String email;
        public String status;
        public String profilePicUrl;


        public Person() {
            this.userId = "";
            this.imHandle = "";
            this.contactId = "";
            this.displayName = "";
            this.givenName = "";
            this.middleName = "";
            this.familyName = "";
            this.photo = null;
            this.lookupKey = "";

            this.phones = new ArrayList<>();
            this.emails = new ArrayList<>();
            this.addresses = new ArrayList<>();
            this.ims = new ArrayList<>();

            this.starred = false;
            this.visible = false;

            this.company = "";
            this.department = "";
            this.jobTitle = "";
            this.nickname = "";
            this.phoneticName = "";
            this.note = "";
            this.website = "";

            this.phoneNumber = "";
            this.email = "";
            this.status = "";
            this.profilePicUrl = "";
        }

        /**
         * Starts from the same defaults as the no-argument constructor, then overwrites everything
         * the parcel holds. Only phoneNumber, email, status and profilePicUrl keep their ""
         * defaults.
         */
        protected Person(Parcel in) {
            this.userId = "";
            this.imHandle = "";
            this.contactId = "";
            this.displayName = "";
            this.givenName = "";
            this.middleName = "";
            this.familyName = "";
            this.photo = null;
            this.lookupKey = "";

            this.phones = new ArrayList<>();
            this.emails = new ArrayList<>();
            this.addresses = new ArrayList<>();
            this.ims = new ArrayList<>();

            this.starred = false;
            this.visible = false;

            this.company = "";
            this.department = "";
            this.jobTitle = "";
            this.nickname = "";
            this.phoneticName = "";
            this.note = "";
            this.website = "";

            this.phoneNumber = "";
            this.email = "";
            this.status = "";
            this.profilePicUrl = "";

            // Read order must match writeToParcel exactly: nine fields ending in lookupKey, the
            // four typed lists, the two flag bytes, then seven strings ending in website. A new
            // field has to be added at the same position in both methods, or every later field
            // reads the wrong data.
            this.userId = in.readString();
            this.imHandle = in.readString();
            this.contactId = in.readString();
            this.givenName = in.readString();
            this.middleName = in.readString();
            this.familyName = in.readString();
            this.displayName = in.readString();
            this.photo = in.createByteArray();
            this.lookupKey = in.readString();

            // The element classes expose an instance creator field instead of a static CREATOR, so
            // a throwaway element is built only to reach its parcelCreator. These lists replace
            // the empty defaults set above.
            this.phones = in.createTypedArrayList(new Phone().parcelCreator);
            this.emails = in.createTypedArrayList(new Email().parcelCreator);
            this.addresses = in.createTypedArrayList(new Address().parcelCreator);
            this.ims = in.createTypedArrayList(new Im().parcelCreator);

            // Each boolean travels as one byte, and any non-zero byte reads back as true.
            this.starred = in.readByte() != 0x00;
            this.visible = in.readByte() != 0x00;

            this.company = in.readString();
            this.department = in.readString();
            this.jobTitle = in.readString();
            this.nickname = in.readString();
            this.phoneticName = in.readString();
            this.note = in.readString();
            this.website = in.readString();
        }

        @Override
        public int getViewType() {
            return 1;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // This write order defines the parcel layout that Person(Parcel) reads back, and the
            // friend fields are not part of it.
            dest.writeString(this.userId);
            dest.writeString(this.imHandle);
            dest.writeString(this.contactId);
            dest.writeString(this.givenName);
            dest.writeString(this.middleName);
            dest.writeString(this.familyName);
            dest.writeString(this.displayName);
            // writeByteArray accepts null, and createByteArray then returns null, so a Person
            // without a photo round-trips with photo still null.
            dest.writeByteArray(this.photo);
            dest.writeString(this.lookupKey);

            dest.writeTypedList(this.phones);
            dest.writeTypedList(this.emails);
            dest.writeTypedList(this.addresses);
            dest.writeTypedList(this.ims);

            dest.writeByte((byte) (this.starred ? 0x01 : 0x00));
            dest.writeByte((byte) (this.visible ? 0x01 : 0x00));

            dest.writeString(this.company);
            dest.writeString(this.department);
            dest.writeString(this.jobTitle);
            dest.writeString(this.nickname);
            dest.writeString(this.phoneticName);
            dest.writeString(this.note);
            dest.writeString(this.website);
        }

        /**
         * The creator Android uses to rebuild a Person from a parcel: createFromParcel delegates
         * to the Parcel constructor, and newArray allocates an array of the given size with null
         * entries.
         */
        public static final Parcelable.Creator<Person> CREATOR = new Parcelable.Creator<Person>() {
            @Override
            public Person createFromParcel(Parcel source) {
                return fromParcel(source);
            }

            @Override
            public Person[] newArray(int size) {
                return newPersonArray(size);
            }

            public Person fromParcel(Parcel parcel) {
                return new Person(parcel);
            }

            public Person[] newPersonArray(int size) {
                return new Person[size];
            }
        };

        /**
         * Fills this person's blank fields from receiver and returns this, so calls can be
         * chained. A String counts as blank when null or "", so this.company "" with
         * receiver.company "X" becomes "X", while "Y" stays "Y". A photo or list counts as blank
         * when null or empty and is then shared with receiver by reference, so later edits to the
         * list show in both persons. The friend fields are not merged.
         */
        public Person mergeFrom(Person receiver) {
            if (TextUtils.isEmpty(this.userId))
                this.userId = receiver.userId;

            if (TextUtils.isEmpty(this.imHandle))
                this.imHandle = receiver.imHandle;

            if (TextUtils.isEmpty(this.contactId))
                this.contactId = receiver.contactId;

            if (TextUtils.isEmpty(this.givenName))
                this.givenName = receiver.givenName;

            if (TextUtils.isEmpty(this.middleName))
                this.middleName = receiver.middleName;

            if (TextUtils.isEmpty(this.familyName))
                this.familyName = receiver.familyName;

            if (TextUtils.isEmpty(this.displayName))
                this.displayName = receiver.displayName;

            if (TextUtils.isEmpty(this.lookupKey))
                this.lookupKey = receiver.lookupKey;

            if (TextUtils.isEmpty(this.company))
                this.company = receiver.company;

            if (TextUtils.isEmpty(this.department))
                this.department = receiver.department;

            if (TextUtils.isEmpty(this.jobTitle))
                this.jobTitle = receiver.jobTitle;

            if (TextUtils.isEmpty(this.nickname))
                this.nickname = receiver.nickname;

            if (TextUtils.isEmpty(this.phoneticName))
                this.phoneticName = receiver.phoneticName;

            if (TextUtils.isEmpty(this.note))
                this.note = receiver.note;

            if ((this.photo == null || this.photo.length == 0) && receiver.photo != null)
                this.photo = receiver.photo;

            if ((this.phones == null || this.phones.size() == 0) && receiver.phones != null)
                this.phones = receiver.phones;

            if ((this.emails == null || this.emails.size() == 0) && receiver.emails != null)
                this.emails = receiver.emails;

            if ((this.addresses == null || this.addresses.size() == 0) && receiver.addresses != null)
                this.addresses = receiver.addresses;

            if ((this.ims == null || this.ims.size() == 0) && receiver.ims != null)
                this.ims = receiver.ims;

            // Unlike every other field, these two are overwritten unconditionally, so a true flag
            // on this becomes false when receiver holds false.
            this.starred = receiver.starred;
            this.visible = receiver.visible;

            if (TextUtils.isEmpty(this.website))
                this.website = receiver.website;

            return this;
        }

        /**
         * One phone entry: the number as stored on the device, a label from its type or custom
         * label, and normalizedNumber as built by loadPerson, a "+" followed by the country code.
         * As a non-static inner class it can only be created through a Person instance.
         */
        public class Phone implements Parcelable {
            public String number;
            public String label;
            public String normalizedNumber;

            public Phone() {
                this.number = "";
                this.label = "";
                this.normalizedNumber = "";
            }

            /**
             * Read order must match writeToParcel: number, label, normalizedNumber.
             */
            protected Phone(Parcel in) {
                this.number = in.readString();
                this.label = in.readString();
                this.normalizedNumber = in.readString();
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(this.number);
                dest.writeString(this.label);
                dest.writeString(this.normalizedNumber);
            }

            /**
             * This creator is an instance field, so it is reached through an existing Phone, as
             * Person(Parcel) does with a throwaway one. Parcel.createTypedArrayList only needs a
             * Creator object, not a static CREATOR.
             */
            public final Parcelable.Creator<Phone> parcelCreator = new Parcelable.Creator<Phone>() {
                @Override
                public Phone createFromParcel(Parcel source) {
                    return fromParcel(source);
                }

                @Override
                public Phone[] newArray(int size) {
                    return newPhoneArray(size);
                }

                public Phone fromParcel(Parcel parcel) {
                    return new Phone(parcel);
                }

                public Phone[] newPhoneArray(int size) {
                    return new Phone[size];
                }
            };

            /**
             * Two phones are equal when number, normalizedNumber and label all match, with null
             * equal only to null. hashCode combines the same three fields, so equal phones also
             * hash alike in sets and maps.
             */
            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (!(o instanceof Phone)) return false;

                Phone phone = (Phone)o;

                if (number != null ? !number.equals(phone.number) : phone.number != null) return false;
                if (normalizedNumber != null ? !normalizedNumber.equals(phone.normalizedNumber) : phone.normalizedNumber != null) return false;

                return label != null ? label.equals(phone.label) : phone.label == null;
            }

            @Override
            public int hashCode() {
                // Standard 31-multiplier combine in which a null field contributes 0, so a Phone
                // with all three fields null hashes to 0.
                int result = number != null ? number.hashCode() : 0;
                result = 31 * result + (label != null ? label.hashCode() : 0);
                result = 31 * result + (normalizedNumber != null ? normalizedNumber.hashCode() : 0);
                return result;
            }
        }

        /**
         * An email address with its label. Equality and hashing use both fields, so the same
         * address under two labels counts as two distinct entries.
         */
        public class Email implements Parcelable {
            public String value;
            public String label;

            public Email() {
                this.value = "";
                this.label = "";
            }

            /**
             * Read order must match writeToParcel: value, then label.
             */
            protected Email(Parcel in) {
                this.value = in.readString();
                this.label = in.readString();
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(this.value);
                dest.writeString(this.label);
            }

            public final Parcelable.Creator<Email> parcelCreator = new Parcelable.Creator<Email>() {
                @Override
                public Email createFromParcel(Parcel source) {
                    return fromParcel(source);
                }

                @Override
                public Email[] newArray(int size) {
                    return newEmailArray(size);
                }

                public Email fromParcel(Parcel parcel) {
                    return new Email(parcel);
                }

                public Email[] newEmailArray(int size) {
                    return new Email[size];
                }
            };

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (!(o instanceof Email)) return false;

                Email email = (Email)o;

                if (value != null ? !value.equals(email.value) : email.value != null) return false;
                return label != null ? label.equals(email.label) : email.label == null;
            }

            @Override
            public int hashCode() {
                int result = value != null ? value.hashCode() : 0;
                result = 31 * result + (label != null ? label.hashCode() : 0);
                return result;
            }

            @Override
            public String toString() {
                return "Email{" +
                        "value='" + value + '\'' +
                        ", label='" + label + '\'' +
                        '}';
            }
        }

        /**
         * A postal address reduced to street, city, region and country plus a label; loadPerson
         * copies no other postal parts.
         */
        public class Address implements Parcelable {
            public String street;
            public String city;
            public String region;
            public String country;
            public String label;

            public Address() {
                this.street = "";
                this.city = "";
                this.region = "";
                this.country = "";
                this.label = "";
            }

            protected Address(Parcel in) {
                this.street = in.readString();
                this.city = in.readString();
                this.region = in.readString();
                this.country = in.readString();
                this.label = in.readString();
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(this.street);
                dest.writeString(this.city);
                dest.writeString(this.region);
                dest.writeString(this.country);
                dest.writeString(this.label);
            }

            public final Parcelable.Creator<Address> parcelCreator = new Parcelable.Creator<Address>() {
                @Override
                public Address createFromParcel(Parcel source) {
                    return fromParcel(source);
                }

                @Override
                public Address[] newArray(int size) {
                    return newAddressArray(size);
                }

                public Address fromParcel(Parcel parcel) {
                    return new Address(parcel);
                }

                public Address[] newAddressArray(int size) {
                    return new Address[size];
                }
            };

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (!(o instanceof Address)) return false;

                Address address = (Address)o;

                if (street != null ? !street.equals(address.street) : address.street != null) return false;
                if (city != null ? !city.equals(address.city) : address.city != null) return false;
                if (region != null ? !region.equals(address.region) : address.region != null) return false;
                if (country != null ? !country.equals(address.country) : address.country != null) return false;
                return label != null ? label.equals(address.label) : address.label == null;
            }

            /**
             * The lower-casing and the removal of spaces, newlines, commas, hyphens and slashes
             * apply to country alone, because those calls bind to this.country before the
             * concatenation. For example, label "Home", region "CA", street "1 Main St", city
             * "Town" and country "United States" give "HomeCA1 Main StTownunitedstates", which
             * StringUtils.hash turns into the key.
             */
            public String toDedupKey() {
                return String.valueOf(StringUtils.hash(this.label + this.region + this.street + this.city + this.country.toLowerCase().replace(" ", "").replace("\n", "").replace(",", "").replace("-", "").replace("/", "")));
            }

            /**
             * Uses the same five fields as equals, so equal addresses produce equal hashes.
             */
            @Override
            public int hashCode() {
                int result = street != null ? street.hashCode() : 0;
                result = 31 * result + (city != null ? city.hashCode() : 0);
                result = 31 * result + (region != null ? region.hashCode() : 0);
                result = 31 * result + (country != null ? country.hashCode() : 0);
                result = 31 * result + (label != null ? label.hashCode() : 0);
                return result;
            }

            @Override
            public String toString() {
                return "Address{" +
                        "street='" + street + '\'' +
                        ", city='" + city + '\'' +
                        ", region='" + region + '\'' +
                        ", country='" + country + '\'' +
                        ", label='" + label + '\'' +
                        '}';
            }
        }

        /**
         * One IM entry: value is the handle, and label is either the custom protocol name or the
         * platform's protocol name. A label of exactly "Via" is what marks a linked account
         * throughout ContactUtils.
         */
        public class Im implements Parcelable {
            public String value;
            public String label;

            public Im() {
                this.value = "";
                this.label = "";
            }

            protected Im(Parcel in) {
                this.value = in.readString();
                this.label = in.readString();
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(this.value);
                dest.writeString(this.label);
            }

            /**
             * Instance creator as in Phone; Person(Parcel) reaches it through a throwaway Im.
             */
            public final Parcelable.Creator<Im> parcelCreator = new Parcelable.Creator<Im>() {
                @Override
                public Im createFromParcel(Parcel source) {
                    return fromParcel(source);
                }

                @Override
                public Im[] newArray(int size) {
                    return newImArray(size);
                }

                public Im fromParcel(Parcel parcel) {
                    return new Im(parcel);
                }

                public Im[] newImArray(int size) {
                    return new Im[size];
                }
            };

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (!(o instanceof Im)) return false;

                Im im = (Im)o;

                // Equal when value and label both match, null equal only to null. A handle under
                // "Via" and the same handle under another label are therefore different entries.
                if (value != null ? !value.equals(im.value) : im.value != null) return false;
                return label != null ? label.equals(im.label) : im.label == null;
            }

            @Override
            public int hashCode() {
                int result = value != null ? value.hashCode() : 0;
                result = 31 * result + (label != null ? label.hashCode() : 0);
                return result;
            }

            @Override
            public String toString() {
                return "Im{" +
                        "value='" + value + '\'' +
                        ", label='" + label + '\'' +
                        '}';
            }
        }
    }
}
