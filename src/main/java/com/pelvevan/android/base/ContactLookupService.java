/*
 * IntentService with helpers for finding a device contact. findContact hands the username, phones
 * and emails to ContactUtils.findExistingContact. getContactByUsername queries the contacts Data
 * table for an IM row whose DATA6 is "Via" and whose DATA1 is the username, and returns the first
 * match's contact and raw contact ids.
 */
package com.pelvevan.android.base;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.pelvevan.android.api.responsemodel.LoginResponse;
import com.pelvevan.android.util.ContactUtils;

import java.util.List;

public class ContactLookupService extends IntentService {
    private static final Class TAG = ContactLookupService.class;

    public ContactLookupService(String name) {
        // The name goes to IntentService, which uses it for its worker thread.
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
    }

    protected ContactUtils.ContactRef findContact(Context context, String username, List<LoginResponse.Phone> phones, List<LoginResponse.Email> emails) {
        return ContactUtils.findExistingContact(context, username, phones, emails);
    }

    protected static ContactUtils.ContactRef getContactByUsername(Context context, String username) {
        // TAG is a Class, so the tag text is the class's toString followed by "#ISSUE".
        Log.e(TAG + "#ISSUE", "getContactByUsername = " + username);
        ContactUtils.ContactRef contactRef = null;
        Cursor cursor = null;
        Uri CONTENT_URI = ContactsContract.Data.CONTENT_URI;
        // The MIME type is built into the text, while the DATA6 and DATA1 values are bound to the
        // two ? placeholders from imWhereParams in order.
        String imWhere = ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE + "' AND "
                + ContactsContract.Data.DATA6 + " = ? AND " + ContactsContract.Data.DATA1 + " = ? ";
        String[] imWhereParams = new String[]{"Via", username};

        // A null projection returns every column, so CONTACT_ID and RAW_CONTACT_ID are present;
        // the query needs the READ_CONTACTS permission.
        cursor = context.getContentResolver().query(CONTENT_URI, null, imWhere, imWhereParams, null);
        if (cursor != null && cursor.getCount() > 0) {
            Log.e(TAG + "#ISSUE", "getContactByUsername = " + cursor.getCount());
            // Only the first matching row is used.
            cursor.moveToNext();
            String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
            String rawContactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));

            contactRef = new ContactUtils.ContactRef(contactId, rawContactId);
            Log.e(TAG + "#ISSUE", "getContactByUsername = " + contactRef.toString());
            cursor.close();

        } else {
            // A null cursor or zero rows both end here.
            if (cursor != null)
                cursor.close();
            // The result is never null: a miss gives a ContactRef with two empty strings.
            contactRef = new ContactUtils.ContactRef("", "");
        }
        return contactRef;
    }
}
