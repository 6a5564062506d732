package com.pelvevan.android.service;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pelvevan.android.api.ApiServices;
import com.pelvevan.android.api.requestmodel.UserIdRequest;
import com.pelvevan.android.api.responsemodel.UserDetailsResponse;
import com.pelvevan.android.base.ContactLookupService;
import com.pelvevan.android.util.ContactUtils;

import java.io.IOException;

import retrofit2.Response;

/**
 * Deletes from the device the contact of one user of the app. Callers give the user id, while
 * the contact carries the user's username in its "Via" IM row, so the username is fetched first.
 */
public class DeleteContactService extends ContactLookupService {

    public static final String TAG = DeleteContactService.class.getSimpleName();

    public DeleteContactService() {
        super("DeleteContactService");
    }

    public static void startDelete(Context context, String userId) {
        Intent intent = new Intent(context, DeleteContactService.class);
        intent.setAction("DeleteContact");
        intent.putExtra("UserId", userId);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && "DeleteContact".equals(intent.getAction())) {
            try {
                // A blocking execute is used because onHandleIntent already runs off the main thread.
                Response<JsonObject> result = ApiServices.createGetDetailService()
                        .getDetail(new UserIdRequest(intent.getStringExtra("UserId"))).execute();
                if (result.isSuccessful() && result.body().get("status").getAsString().equals("1")) {
                    UserDetailsResponse userDetails = new Gson().fromJson(result.body().toString(), UserDetailsResponse.class);
                    deleteContact(userDetails.getData().getUsername());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes the raw contact that holds this username in its "Via" IM row, when there is one.
     */
    private void deleteContact(String username) {
        ContactUtils.ContactRef contactRef = getContactByUsername(this, username);
        if (TextUtils.isEmpty(contactRef.rawContactId)) {
            return;
        }
        getContentResolver().delete(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI,
                Long.parseLong(contactRef.rawContactId)), null, null);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.pelvevan.android.ACTION_CONTACT_UPDATE"));
    }
}
