/*
 * Brings one remote user's details into the device contacts. A caller starts the service with
 * startInsertUpdate, and onHandleIntent unpacks the same extras and calls syncContact, which looks
 * the user up through findContact. With no match, it hands everything to CreateContactService.
 * With a match, it adds to that raw contact the phones, emails and postal addresses that don't
 * match stored rows, an IM row holding the uid, and the profile photo, then sends a local update
 * broadcast. The insert helpers are static and package-visible, each queries ContactsContract.Data
 * before inserting, and each closes its own cursor.
 */
package com.pelvevan.android.service;

import static com.pelvevan.android.util.StringUtils.emptyIfNull;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.pelvevan.android.api.responsemodel.LoginResponse;
import com.pelvevan.android.base.ContactLookupService;
import com.pelvevan.android.util.ContactUtils;
import com.pelvevan.android.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class InsertUpdateContactService extends ContactLookupService {
    public static final String TAG = InsertUpdateContactService.class.getSimpleName();

    public InsertUpdateContactService() {
        super(TAG);
    }

    /**
     * Packs the arguments into an intent with action InsertUpdateContact and starts this service.
     * The extra keys here must match those read in onHandleIntent, and the list elements travel as
     * Parcelables.
     */
    public static void startInsertUpdate(Context context, String profilePicture, String firstName, String lastName, String uid,
                                         ArrayList<LoginResponse.Phone> phones, ArrayList<LoginResponse.Email> emails,
                                         ArrayList<LoginResponse.Address> addresses) {
        Intent intent = new Intent(context, InsertUpdateContactService.class);
        intent.setAction("InsertUpdateContact");
        intent.putExtra("ProfilePic", profilePicture);
        intent.putExtra("FirstName", firstName);
        intent.putExtra("LastName", lastName);
        intent.putExtra("Username", uid);
        intent.putParcelableArrayListExtra("PhoneList", phones);
        intent.putParcelableArrayListExtra("EmailList", emails);
        intent.putParcelableArrayListExtra("AddressList", addresses);
        context.startService(intent);
    }

    /**
     * Runs the whole sync for one user. Phones, emails and addresses must be non-null, because the
     * create branch copies them and the update branch iterates them. An empty contactId from the
     * lookup selects creation; otherwise rawContactId is the row that all new data and the photo
     * attach to.
     */
    public void syncContact(Context context, String profilePicture, String firstName, String lastName, String uid,
                            List<LoginResponse.Phone> phones, List<LoginResponse.Email> emails, List<LoginResponse.Address> addresses) {
        ContactUtils.ContactRef ref = findContact(context, uid, phones, emails);

        if (ref.contactId.equals("")) {
            CreateContactService.startCreateContact(context, profilePicture, uid, firstName, lastName,
                    new ArrayList<>(phones), new ArrayList<>(emails),
                    new ArrayList<>(addresses));
        } else {
            // Each helper first reads the raw contact's existing rows of its own mimetype, so
            // values that match a stored row are not inserted again when the sync reruns.
            insertPhones(context, ref.rawContactId, phones);
            insertEmails(context, ref.rawContactId, emails);
            insertAddresses(context, ref.rawContactId, addresses);
            insertImRecord(context, ref.rawContactId, uid);
            setProfilePicture(context, ref, profilePicture);
        }

        // Sent in both branches, so listeners are notified whether the contact was updated here or
        // handed off for creation.
        sendUpdateBroadcast();

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, or an intent with any other action, is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if ("InsertUpdateContact".equals(action)) {
                // These keys are the ones written by startInsertUpdate; a rename on one side
                // breaks delivery silently.
                String profilePicture = intent.getStringExtra("ProfilePic");
                String firstName = intent.getStringExtra("FirstName");
                String lastName = intent.getStringExtra("LastName");
                String uid = intent.getStringExtra("Username");
                List<LoginResponse.Phone> phones = intent.getParcelableArrayListExtra("PhoneList");
                List<LoginResponse.Email> emails = intent.getParcelableArrayListExtra("EmailList");
                List<LoginResponse.Address> addresses = intent.getParcelableArrayListExtra("AddressList");
                syncContact(this, profilePicture, firstName, lastName, uid, phones, emails, addresses);
            }
        }
    }

    /**
     * Downloads the image at url through Glide, re-encodes it as JPEG at quality 80, and stores
     * the bytes as the photo of ref.rawContactId. The get() call blocks the calling thread until
     * loading and encoding finish. If the load is interrupted or fails, the stack trace is printed
     * and the photo is left unchanged.
     */
    static void setProfilePicture(Context context, ContactUtils.ContactRef ref, String url) {
        try {
            byte[] bitmapBytes = (byte[]) Glide.with(context.getApplicationContext())
                    .load(url)
                    .asBitmap()
                    .toBytes(Bitmap.CompressFormat.JPEG, 80)
                    .into(Integer.MIN_VALUE, Integer.MIN_VALUE).get();
            ContactUtils.setContactPhotoBytes(context, ref.rawContactId, bitmapBytes);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }

    /**
     * Delivered only to receivers registered in this process through LocalBroadcastManager.
     */
    private void sendUpdateBroadcast() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.pelvevan.android.ACTION_CONTACT_UPDATE"));
    }

    /**
     * Adds phone rows to the raw contact. If the query returns null or no phone rows exist yet,
     * every given phone is inserted. Otherwise a phone is kept only if no stored number, after
     * ContactUtils.formatPhoneNumber, equals its getMoreValue().
     */
    static void insertPhones(Context context, String rawContactID, List<LoginResponse.Phone> phones) {
        Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{"data1"}, "mimetype = 'vnd.android.cursor.item/phone_v2' AND raw_contact_id=?", new String[]{rawContactID}, null);
        if (cursor == null || cursor.getCount() <= 0) {
            for (LoginResponse.Phone phone : phones) {
                ContentValues values = new ContentValues();
                values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactID);
                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                // The stored number joins the country code and the value with a space. TYPE 0 is
                // Phone.TYPE_CUSTOM, so LABEL supplies the type shown to the user.
                values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone.getCountryCode() + " " + phone.getMoreValue());
                values.put(ContactsContract.CommonDataKinds.Phone.TYPE, 0);
                values.put(ContactsContract.CommonDataKinds.Phone.LABEL, phone.getLabel());
                context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
            }
        } else {
            // Phones with no matching stored number collect here and are inserted only after every
            // input has been compared.
            ArrayList<LoginResponse.Phone> finalPhone = new ArrayList<>();
            for (LoginResponse.Phone phone : phones) {
                boolean finding = false;
                // Scans all stored numbers for each input phone. For n inputs and m rows, this
                // makes up to n×m comparisons.
                while (cursor.moveToNext()) {
                    String formattedContact = ContactUtils.formatPhoneNumber(cursor.getString(0));
                    if (formattedContact.equals(phone.getMoreValue())) {
                        finding = true;
                        break;
                    }
                }
                if (!finding) {
                    finalPhone.add(phone);
                }
                // Rewinds to before the first row so the next phone scans from the start. Without
                // this, the cursor stays exhausted after a miss and every later phone would count
                // as missing. Example: with stored [A] and inputs A then B, A is found and
                // skipped, B scans the one row and misses, and only B is inserted.
                cursor.moveToPosition(-1);
            }
            for (LoginResponse.Phone phone : finalPhone) {
                ContentValues values = new ContentValues();
                values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactID);
                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone.getCountryCode() + " " + phone.getMoreValue());
                values.put(ContactsContract.CommonDataKinds.Phone.TYPE, 0);
                values.put(ContactsContract.CommonDataKinds.Phone.LABEL, phone.getLabel());
                context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    static void insertEmails(Context context, String rawContactID, List<LoginResponse.Email> emails) {
        // Only data1, the address column, is read, because it is the sole value compared below.
        Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{"data1"}, "raw_contact_id = ? AND mimetype = 'vnd.android.cursor.item/email_v2'", new String[]{rawContactID}, null);
        // This follows the same pattern as insertPhones. The stored address is compared with
        // getMoreValue() exactly, with no formatting and no case folding.
        if (cursor == null || cursor.getCount() <= 0) {
            for (LoginResponse.Email email : emails) {
                ContentValues values = new ContentValues();
                values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactID);
                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
                values.put(ContactsContract.CommonDataKinds.Email.DATA, email.getMoreValue());
                // TYPE 0 is Email.TYPE_CUSTOM, so the label is what the contacts app shows as the
                // type.
                values.put(ContactsContract.CommonDataKinds.Email.TYPE, 0);
                values.put(ContactsContract.CommonDataKinds.Email.LABEL, email.getLabel());
                context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
            }
        } else {
            ArrayList<LoginResponse.Email> finalEmails = new ArrayList<>();
            for (LoginResponse.Email email : emails) {
                boolean finding = false;
                while (cursor.moveToNext()) {
                    if (cursor.getString(0).equals(email.getMoreValue())) {
                        finding = true;
                        break;
                    }
                }
                if (!finding) {
                    finalEmails.add(email);
                }
                cursor.moveToPosition(-1);
            }
            for (LoginResponse.Email email : finalEmails) {
                ContentValues values = new ContentValues();
                values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactID);
                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
                values.put(ContactsContract.CommonDataKinds.Email.DATA, email.getMoreValue());
                values.put(ContactsContract.CommonDataKinds.Email.TYPE, 0);
                values.put(ContactsContract.CommonDataKinds.Email.LABEL, email.getLabel());
                context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
            }
        }
        if (cursor != null) {
            cursor.close();
        }

    }

    /**
     * Applies the same pattern to postal addresses. A stored row matches when its street, city,
     * region and country equal the input's street lines, city, state and country. Both sides are
     * concatenated in that order, passed through StringUtils.sanitize, and compared ignoring case.
     */
    static void insertAddresses(Context context, String rawContactID, List<LoginResponse.Address> addresses) {

        Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{
                        ContactsContract.CommonDataKinds.StructuredPostal.STREET,
                        ContactsContract.CommonDataKinds.StructuredPostal.CITY,
                        ContactsContract.CommonDataKinds.StructuredPostal.REGION,
                        ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY},
                ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID + " = ? AND " +
                        ContactsContract.Data.MIMETYPE + " = '" +
                        ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE +
                        "'",
                new String[]{rawContactID},
                null);
        if (cursor == null || cursor.getCount() <= 0) {
            for (LoginResponse.Address address : addresses) {
                ContentValues values = new ContentValues();
                values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactID);
                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
                // The two street lines are stored joined by a space. The comparison below
                // concatenates them without one before sanitizing.
                values.put(ContactsContract.CommonDataKinds.StructuredPostal.STREET, address.getStreetOne() + " " + address.getStreetTwo());
                values.put(ContactsContract.CommonDataKinds.StructuredPostal.CITY, address.getCity());
                values.put(ContactsContract.CommonDataKinds.StructuredPostal.REGION, address.getState());
                values.put(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, address.getCountry());
                values.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, 0);
                values.put(ContactsContract.CommonDataKinds.StructuredPostal.LABEL, address.getLabel());
                context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
            }
        } else {
            ArrayList<LoginResponse.Address> finalAddress = new ArrayList<>();
            for (LoginResponse.Address address : addresses) {
                boolean finding = false;
                while (cursor.moveToNext()) {
                    // Null columns become empty strings so that concatenation never inserts the
                    // text "null" for an absent field.
                    String street = emptyIfNull(cursor.getString(0));
                    String city = emptyIfNull(cursor.getString(1));
                    String state = emptyIfNull(cursor.getString(2));
                    String country = emptyIfNull(cursor.getString(3));
                    street = StringUtils.sanitize(street + city + state + country);
                    String streetAll = StringUtils.sanitize(address.getStreetOne() + address.getStreetTwo()
                            + address.getCity() + address.getState() + address.getCountry());
                    if (street.equalsIgnoreCase(streetAll)) {
                        finding = true;
                        break;
                    }
                }
                if (!finding) {
                    finalAddress.add(address);
                }
                // Rewinds for the next address, for the same reason as in insertPhones.
                cursor.moveToPosition(-1);
            }
            for (LoginResponse.Address address : finalAddress) {
                ContentValues values = new ContentValues();
                values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactID);
                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
                values.put(ContactsContract.CommonDataKinds.StructuredPostal.STREET, address.getStreetOne() + " " + address.getStreetTwo());
                values.put(ContactsContract.CommonDataKinds.StructuredPostal.CITY, address.getCity());
                values.put(ContactsContract.CommonDataKinds.StructuredPostal.REGION, address.getState());
                values.put(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, address.getCountry());
                values.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, 0);
                values.put(ContactsContract.CommonDataKinds.StructuredPostal.LABEL, address.getLabel());
                context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    // Adds an IM row with the custom "Via" protocol unless one already exists for this user
    static void insertImRecord(Context context, String rawContactID, String uid) {
        // The same name serves as the match key in data6 and as the CUSTOM_PROTOCOL value written
        // below, so the existence check and the insert stay consistent.
        String protocol = "Via";
        // A null projection returns all columns; only the row count is used.
        Cursor cursor =
                context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                        null,
                        "raw_contact_id =? AND mimetype = 'vnd.android.cursor.item/im' AND data6 = ? AND data1 = ? ",
                        new String[]{rawContactID, protocol, uid},
                        null);
        // Inserts only when no IM row has this raw contact, protocol name and uid together, so
        // repeated syncs add at most one such row.
        if (cursor == null || cursor.getCount() <= 0) {
            ContentValues values = new ContentValues();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactID);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);
            // PROTOCOL_CUSTOM makes the contacts provider use CUSTOM_PROTOCOL as the service name.
            values.put(ContactsContract.CommonDataKinds.Im.PROTOCOL, ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM);
            values.put(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL, protocol);
            values.put(ContactsContract.CommonDataKinds.Im.DATA, uid);
            context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
        }
        if (cursor != null) {
            cursor.close();
        }
    }
}
