package com.pelvevan.android.service;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;

import com.pelvevan.android.api.responsemodel.LoginResponse;
import com.pelvevan.android.util.ContactUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates a new device contact for one user: name, phones, emails, addresses, the "Via" IM row and
 * the profile photo. InsertUpdateContactService hands a user here when no existing contact
 * matches.
 */
public class CreateContactService extends IntentService {
    public static final String TAG = CreateContactService.class.getSimpleName();

    public CreateContactService() {
        super(TAG);
    }

    /**
     * The extra keys must match the ones read in onHandleIntent.
     */
    public static void startCreateContact(Context context, String profilePicture, String uid, String firstName, String lastName,
                                          ArrayList<LoginResponse.Phone> phones, ArrayList<LoginResponse.Email> emails,
                                          ArrayList<LoginResponse.Address> addresses) {
        Intent intent = new Intent(context, CreateContactService.class);
        intent.setAction("CreateContact");
        intent.putExtra("ProfilePic", profilePicture);
        intent.putExtra("Username", uid);
        intent.putExtra("FirstName", firstName);
        intent.putExtra("LastName", lastName);
        intent.putParcelableArrayListExtra("PhoneList", phones);
        intent.putParcelableArrayListExtra("EmailList", emails);
        intent.putParcelableArrayListExtra("AddressList", addresses);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or any other action does nothing. Missing extras arrive as null.
        if (intent != null) {
            final String action = intent.getAction();
            if ("CreateContact".equals(action)) {
                String profilePicture = intent.getStringExtra("ProfilePic");
                String uid = intent.getStringExtra("Username");
                String firstName = intent.getStringExtra("FirstName");
                String lastName = intent.getStringExtra("LastName");
                List<LoginResponse.Phone> phones = intent.getParcelableArrayListExtra("PhoneList");
                List<LoginResponse.Email> emails = intent.getParcelableArrayListExtra("EmailList");
                List<LoginResponse.Address> addresses = intent.getParcelableArrayListExtra("AddressList");
                createContact(this, profilePicture, uid, firstName, lastName, phones, emails, addresses);
            }
        }
    }

    /**
     * Inserts a local raw contact (empty account name and type, as RestoreContactService does)
     * with its name row, then adds the phones, emails, addresses, IM row and photo through the
     * same helpers InsertUpdateContactService uses for an existing contact.
     */
    public void createContact(Context context, String profilePicture, String uid, String firstName, String lastName,
                              List<LoginResponse.Phone> phones, List<LoginResponse.Email> emails, List<LoginResponse.Address> addresses) {
        ContentValues rawContactValues = new ContentValues();
        rawContactValues.put(ContactsContract.RawContacts.ACCOUNT_NAME, "");
        rawContactValues.put(ContactsContract.RawContacts.ACCOUNT_TYPE, "");
        Uri rawContactUri = context.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, rawContactValues);
        String rawContactId = String.valueOf(ContentUris.parseId(rawContactUri));

        ContentValues nameValues = new ContentValues();
        nameValues.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        nameValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        nameValues.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, firstName);
        nameValues.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, lastName);
        context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, nameValues);

        InsertUpdateContactService.insertPhones(context, rawContactId, phones);
        InsertUpdateContactService.insertEmails(context, rawContactId, emails);
        InsertUpdateContactService.insertAddresses(context, rawContactId, addresses);
        InsertUpdateContactService.insertImRecord(context, rawContactId, uid);
        // The photo is written by raw contact id only, so the aggregate id is left empty.
        InsertUpdateContactService.setProfilePicture(context, new ContactUtils.ContactRef("", rawContactId), profilePicture);
    }
}
