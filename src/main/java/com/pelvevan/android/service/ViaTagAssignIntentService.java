/*
 * Tags the device contacts of the logged-in user's friends with a custom IM data row, as a
 * background service that takes one intent at a time. start sends an intent with the private
 * action, and onHandleIntent runs assignViaTags on the worker thread. assignViaTags checks the
 * network, reads the user id from the stored login JSON and fetches the friend list synchronously.
 * A reply with status "1" and data is cached in ContactPhotoCache and handed to processFriends,
 * which matches each friend to a device contact and calls addViaImTag on a match. addViaImTag
 * inserts only when an identical IM row is not already there, so repeated runs add no duplicate
 * rows.
 */
package com.pelvevan.android.service;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pelvevan.android.api.ApiServices;
import com.pelvevan.android.api.requestmodel.UserIdPayload;
import com.pelvevan.android.api.responsemodel.LoginResponse;
import com.pelvevan.android.api.responsemodel.MyFriendsResponse;
import com.pelvevan.android.cache.ContactPhotoCache;
import com.pelvevan.android.util.ContactUtils;
import com.pelvevan.android.util.NetworkUtils;
import com.pelvevan.android.util.PrefsManager;

import java.io.IOException;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * An {@link IntentService} that tags the device contacts of the user's Via friends
 * with a Via IM entry.
 */
public class ViaTagAssignIntentService extends IntentService {

    /**
     * onHandleIntent compares against this value, so intents carrying any other action are
     * ignored.
     */
    private static final String ACTION_ASSIGN_VIA_TAG_IN_CONTACTS = "com.pelvevan.android.service.action.START";

    private static final String TAG = ViaTagAssignIntentService.class.getSimpleName();

    /**
     * The system creates an IntentService through a public no-argument constructor; the name
     * passed to super names its worker thread.
     */
    public ViaTagAssignIntentService() {
        super(TAG);

    }

    /**
     * Starts this service to assign Via tags to the contacts. If the service is
     * already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, ViaTagAssignIntentService.class);
        intent.setAction(ACTION_ASSIGN_VIA_TAG_IN_CONTACTS);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent() called with: " + "intent = [" + intent + "]");
        // A null intent or an unknown action ends the run without doing anything.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_ASSIGN_VIA_TAG_IN_CONTACTS.equals(action)) {
                assignViaTags();
            }
        }
    }

    /**
     * Parses the JSON saved under "LoginResponse" into a LoginResponse and returns its user id. If
     * nothing is saved, or the data or user id is missing or empty, it returns "", and
     * assignViaTags treats that as not logged in.
     */
    public String getLoggedInUserId() {
        String userId = "";
        Gson gson = new Gson();
        LoginResponse myResponse = gson.fromJson(PrefsManager.getInstance(this).getString("LoginResponse"), LoginResponse.class);
        if (myResponse != null && myResponse.getData() != null && !TextUtils.isEmpty(myResponse.getData().getUserId())) {
            userId = myResponse.getData().getUserId();
        }
        return userId;
    }

    /**
     * Handle action assignViaTags in the provided background thread.
     */
    private void assignViaTags() {

        //Check if we have internet connection
        if (!NetworkUtils.isNetworkAvailable(this)) {
            // There is no retry; the service just ends, and a later start call runs the whole
            // check again.
            Log.d(TAG, "handleActionAssignViaTag: No internet");
            return;
        }
        //Get userid
        final String userId = getLoggedInUserId();
        if (TextUtils.isEmpty(userId)) {
            Log.d(TAG, "handleActionAssignViaTag: User id is empty");
            return;
        }

        //Make a network call to get all the via friends
        UserIdPayload body = new UserIdPayload(userId);
        // This only builds the request; it is sent by execute further down.
        Call<JsonObject> callResponse = ApiServices.createMyFriendsService()
                .myFriendsWithUserDetail(body);
        // The call runs synchronously on this worker thread, so onHandleIntent finishes only after
        // the response is handled and the contact work in processFriends has ended.
        Callback<JsonObject> callback = new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Three checks must all pass: HTTP success, a "status" field equal to "1", and
                // non-null data. Any other reply is dropped without a log.
                if (response.isSuccessful()) {
                    String status = response.body().get("status")
                            .getAsString();
                    if (status.equals("1")) {
                        Gson gson = new Gson();
                        // The JsonObject is turned back into a string and parsed again so the
                        // reply can be read as the typed MyFriendsResponse model.
                        MyFriendsResponse myFriendsResponse = gson.fromJson(response.body()
                                .toString(), MyFriendsResponse.class);
                        if (myFriendsResponse.getData() != null) {
                            // The cache is filled before tagging, so it holds the friend list even
                            // when processFriends ends in its error handler.
                            ContactPhotoCache.getInstance().setFriends(myFriendsResponse);
                            processFriends(myFriendsResponse);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (t != null)
                    t.printStackTrace();
            }
        };
        Response<JsonObject> response;
        try {
            // execute blocks until the reply arrives. IO and runtime errors go to onFailure, and
            // the return stops response from being used while unset.
            response = callResponse.execute();
        } catch (IOException | RuntimeException e) {
            callback.onFailure(callResponse, e);
            return;
        }
        callback.onResponse(callResponse, response);
    }

    /**
     * Build a person from a Via friend object/ Datum
     */
    public ContactUtils.Person buildPerson(MyFriendsResponse.Datum dataItem) {
        ContactUtils.Person person = new ContactUtils.Person();
        person.userId = dataItem.getUserId();
        person.displayName = dataItem.getFirstName() + " " + dataItem.getLastName();
        person.imHandle = dataItem.getUsername();
        person.starred = true;
        person.jobTitle = dataItem.getJobTitle();
        person.company = dataItem.getCompany();
        person.givenName = dataItem.getFirstName();
        person.familyName = dataItem.getLastName();
        person.profilePicUrl = dataItem.getProfileImage();
        return person;
    }

    /**
     * Assigns VIA type for these contacts.
     */
    private void processFriends(MyFriendsResponse myFriendsResponse) {
        // Contact provider queries and inserts run on the calling worker thread, so this returns
        // only after tagging ends; the result is then observed on the main thread.
        Observable.just(myFriendsResponse)
                .map(new Func1<MyFriendsResponse, MyFriendsResponse>() {
                    @Override
                    public MyFriendsResponse call(MyFriendsResponse response) {
                        ArrayList<ContactUtils.Person> persons = new ArrayList<ContactUtils.Person>();
                        for (MyFriendsResponse.Datum dataItem : response.getData()) {
                            //Build a person from each of the friends who have Via id.
                            final ContactUtils.Person person = buildPerson(dataItem);
                            // The phone and email lists are copied into new ArrayLists because
                            // findContactOrEmpty takes ArrayList arguments.
                            ArrayList<LoginResponse.Phone> phones = new ArrayList<>(dataItem.getPhones());
                            ArrayList<LoginResponse.Email> emails = new ArrayList<>(dataItem.getEmails());
                            // The lookup uses the friend's username, phones and emails. When no
                            // device contact matches, the returned ref has an empty contactId.
                            ContactUtils.ContactRef contactRef = ContactUtils.findContactOrEmpty(ViaTagAssignIntentService.this,
                                    dataItem.getUsername(), phones, emails);
                            //Add Via tag for the Data whose contactId is found.
                            if (!TextUtils.isEmpty(contactRef.contactId)) {
                                // The tag is written to the raw contact, the per-account row under
                                // the matched contact, with the username as the IM value.
                                addViaImTag(ViaTagAssignIntentService.this, contactRef.rawContactId, dataItem.getUsername());
                            }
                            persons.add(person);
                        }
                        // The response is passed through unchanged, so the subscriber receives the
                        // same object that came in.
                        return response;
                    }
                }).subscribeOn(Schedulers.immediate())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<MyFriendsResponse>() {
                    @Override
                    public void call(MyFriendsResponse friendsResponse) {
                        onFriends(friendsResponse);
                    }

                    private void onFriends(MyFriendsResponse friendsResponse) {
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        onError(e);
                    }

                    // Errors thrown inside the map step, such as a failing provider query or
                    // insert, arrive here and are logged.
                    private void onError(Throwable e) {
                        if (e != null)
                            Log.e(TAG, "processFriends: tagging failed", e);
                    }
                });
    }

    /**
     * Assigns VIA type for a previously registered via user.
     */
    private void addViaImTag(Context context, String rawContactId, String viaId) {
        Uri dataUri = ContactsContract.Data.CONTENT_URI;
        // The MIME type is written into the clause as a literal. Raw contact id, protocol label
        // and IM value are bound to the three ? marks.
        String whereClause = ContactsContract.Data.RAW_CONTACT_ID + " =? AND " + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE + "' AND "
                + ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL + " = ? AND " + ContactsContract.CommonDataKinds.Im.DATA + " = ? ";
        // The order must match the placeholders: raw contact id, then custom protocol, then IM
        // data.
        String[] whereParams = {rawContactId,
                "Via",
                viaId};

        Cursor imCursor = context.getContentResolver().query(dataUri,
                null,
                whereClause,
                whereParams,
                null);
        // A null cursor is treated as "no match", so the row is inserted then as well.
        if (imCursor == null || imCursor.getCount() <= 0) {
            ContentValues values = new ContentValues();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);
            // -1 is Im.PROTOCOL_CUSTOM, which makes the contacts provider read the label from
            // CUSTOM_PROTOCOL instead of a built-in protocol.
            values.put(ContactsContract.CommonDataKinds.Im.PROTOCOL, -1);
            values.put(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL, "Via");
            values.put(ContactsContract.CommonDataKinds.Im.DATA, viaId);
            context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
        }
        // The cursor is closed after the insert decision in both branches. When the query returned
        // null, there is nothing to close.
        if (imCursor != null) {
            imCursor.close();
        }
    }
}
