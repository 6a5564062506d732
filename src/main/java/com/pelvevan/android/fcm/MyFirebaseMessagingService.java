/*
 * Reacts to incoming push messages whose "data" entry is a JSON string carrying request_type,
 * from_user_id and, for some types, request_id. onMessageReceived runs three independent passes
 * over that string, and each parses it afresh: an optional system notification, a type-specific
 * action, and an in-app local broadcast. The actions chain Retrofit calls whose callbacks hand off
 * to contact services. Type 2 goes from request details to a sender search to a contact insert or
 * update, then a status update and a sync; types 3 and 6 first look a user up. Several steps read
 * the login response JSON stored in PrefsManager.
 */
package com.pelvevan.android.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pelvevan.android.R;
import com.pelvevan.android.activity.HomeActivity;
import com.pelvevan.android.api.ApiServices;
import com.pelvevan.android.api.requestmodel.RequestIdRequest;
import com.pelvevan.android.api.requestmodel.RequestStatusRequest;
import com.pelvevan.android.api.requestmodel.SearchUserDetailRequest;
import com.pelvevan.android.api.requestmodel.UserIdRequest;
import com.pelvevan.android.api.responsemodel.LoginResponse;
import com.pelvevan.android.api.responsemodel.RequestDetailsResponse;
import com.pelvevan.android.api.responsemodel.SearchUserDetailsWithDetailsResponse;
import com.pelvevan.android.api.responsemodel.SearchUserDetailsWithoutDetailsResponse;
import com.pelvevan.android.api.responsemodel.UserDetailsResponse;
import com.pelvevan.android.service.ContactSyncService;
import com.pelvevan.android.service.DeleteContactService;
import com.pelvevan.android.service.InsertUpdateContactService;
import com.pelvevan.android.service.UpdateContactService;
import com.pelvevan.android.util.ContactUtils;
import com.pelvevan.android.util.NetworkUtils;
import com.pelvevan.android.util.PrefsManager;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * "alert" is the notification text and "data" is the JSON string. The passes run in this order
     * and each catches its own JSONException, so data that one pass cannot parse can still drive
     * the others. For example, data without request_id still shows a notification and still
     * broadcasts, while dispatchRequestAction does nothing.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Log the data payload.
        for(Map.Entry<String, String> map:remoteMessage.getData().entrySet()){
            Log.d("MyFirebaseMsgService", "key, " + map.getKey() + " value " + map.getValue());
        }

        // Show message to user if logged in and the request type is not delete
        showNotificationIfLoggedIn(remoteMessage.getData().get("alert"), remoteMessage.getData().get("data"));

        // perform the appropriate action depending on the request type
        dispatchData(remoteMessage.getData().get("data"));

        // notify broadcast receivers with appropriate action, invites log / friend request list
        broadcastRequestNotice(remoteMessage.getData().get("data"));
    }

    /**
     * Shows a notification only when a stored login response exists, its data is present, its
     * notification setting is "1" and request_type is anything but "4". Example: with the setting
     * on, type "2" shows a notification, while type "4" shows none even though the contact
     * deletion for it still runs.
     */
    private void showNotificationIfLoggedIn(String alert, String data) {
        // The same "LoginResponse" entry is read again by dispatchRequestAction and getLoginToken;
        // each parses it anew, so a change to the stored value is seen by the next message.
        String loginResponseString = PrefsManager.getInstance(this)
                .getString("LoginResponse");

        Gson gson = new Gson();
        // Gson returns null when no login response has been stored, so the null checks below also
        // cover that case.
        LoginResponse response = gson.fromJson(loginResponseString, LoginResponse.class);
        if (response != null && response.getData() != null && response.getData().getIsNotificationOn().equals("1")) {

            try {
                JSONObject jsonObject = new JSONObject(data);
                if (!jsonObject.getString("request_type").equals("4")) {
                    showNotification(alert, data);
                }
            } catch (JSONException e) {
                // Data without request_type ends here, and no notification is shown even with
                // notifications switched on.
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs both switch passes over the same data: dispatchRequestAction handles types 2, 4, 5 and
     * 6, and handleRequestType handles type 3. They parse separately, so type 3 still works when
     * request_id is missing, even though that makes dispatchRequestAction throw before reaching
     * its switch.
     */
    private void dispatchData(String data) {
        dispatchRequestAction(data);
        handleRequestType(data);
    }

    private void handleRequestType(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            String requestType = jsonObject.getString("request_type");
            // from_user_id must be present for every type here, even though only type 3 uses it;
            // without it, getString throws and nothing in this method runs.
            String fromUserId = jsonObject.getString("from_user_id");

            switch (requestType) {
                case "3":
                    // Type 3: look up the sender and, if they already exist as a local contact,
                    // start a contact sync.
                    fetchFriendIfConnected(fromUserId);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void fetchFriendIfConnected(String fromUserId) {
        // With no network available the lookup is skipped, and this message leads to no contact
        // change.
        if (NetworkUtils.isNetworkAvailable(this)) {
            fetchUserDetail(fromUserId);
        }
    }

    /**
     * Asks the server for the user's details. Only a successful HTTP response whose JSON status
     * field is "1" is parsed and passed on; any other response or a failure ends the chain without
     * further action.
     */
    private void fetchUserDetail(String userId) {
        Call<JsonObject> getDetailsResponseObject = ApiServices.createGetDetailService().getDetail(new UserIdRequest(userId));
        getDetailsResponseObject.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    if (response.body().get("status").getAsString().equals("1")) {
                        Gson gson = new Gson();
                        // The JsonObject is turned back into a string so Gson can map it onto the
                        // typed response.
                        UserDetailsResponse userDetailsResponse = gson.fromJson(response.body().toString(), UserDetailsResponse.class);
                        syncContactsFor(userDetailsResponse);
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
            }
        });
    }

    /**
     * Runs the contact lookup off the main thread in an AsyncTask, matching on username, phones
     * and emails. A sync starts only when the match has a non-empty rawContactId; a user who is
     * not yet a local contact leads to no change.
     */
    private void syncContactsFor(final UserDetailsResponse userDetails) {

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                if (!TextUtils.isEmpty(ContactUtils.findExistingContact(MyFirebaseMessagingService.this,
                        userDetails.getData().getUsername(), userDetails.getData().getPhones(),
                        userDetails.getData().getEmails()).rawContactId)) {
                    requestContactSync();
                }
                return null;
            }
        }.execute();
    }


    /**
     * request_type, from_user_id and request_id must all be present; if any one is missing,
     * getString throws and no case runs, including the delete for type 4.
     */
    private void dispatchRequestAction(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            String requestType = jsonObject.getString("request_type");
            String fromUserId = jsonObject.getString("from_user_id");
            String requestId = jsonObject.getString("request_id");

            switch (requestType) {
                case "2":
                    String loginResponseString = PrefsManager.getInstance(this)
                            .getString("LoginResponse");

                    Gson gson = new Gson();
                    LoginResponse response = gson.fromJson(loginResponseString, LoginResponse.class);
                    // Type 2 acts on the accepted request only when the stored login response has
                    // auto update set to "1"; otherwise nothing happens for this type here.
                    if (response != null && response.getData() != null && response.getData().getIsAutoUpdateOn().equals("1")) {
                        onRequestAccepted(requestId);
                    }
                    break;

                case "4":
                    // Type 4 removes the sender's contact, identified by from_user_id.
                    deleteContact(fromUserId);
                    break;

                case "5":
                    requestContactSync();
                    break;

                case "6":
                    // Type 6 fetches the sender's profile and inserts them as a contact.
                    handleFriendRequestEvent(fromUserId);
                    break;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The ACTION_CONTACT_UPDATE local broadcast is sent as soon as ContactSyncService.startAction
     * returns, not when a sync has finished.
     */
    private void requestContactSync() {
        Log.e("MyFirebaseMsgService", "Start Sync after notification and notify");
        ContactSyncService.startAction(MyFirebaseMessagingService.this, "action_sync_contact");
        LocalBroadcastManager.getInstance(MyFirebaseMessagingService.this)
                .sendBroadcast(new Intent("com.pelvevan.android.ACTION_CONTACT_UPDATE"));
    }

    private void deleteContact(String fromUserId) {
        DeleteContactService.startDelete(this, fromUserId);
    }

    /**
     * Start of the type 2 chain: fetchRequestDetails, then searchSenderDetails, then
     * handleAcceptedRequest.
     */
    private void onRequestAccepted(String requestId) {
        fetchRequestDetails(requestId);
    }

    /**
     * Loads the request by its id. As with the other calls here, only an HTTP success with status
     * "1" continues the chain.
     */
    private void fetchRequestDetails(String requestId) {
        Call<JsonObject> callRequestDetails = ApiServices.createRequestDetailsService().requestDetails(new RequestIdRequest(requestId));
        callRequestDetails.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    if (response.body().get("status").getAsString().equals("1")) {
                        RequestDetailsResponse requestDetails = new Gson().fromJson(response.body().toString(), RequestDetailsResponse.class);
                        searchSenderDetails(requestDetails);
                    }
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
            }
        });
    }

    /**
     * Searches for the request's sender, passing the sender id from the request details and the
     * user id returned by getLoginToken. The response's data.is_sender picks the model: "0" is
     * parsed as SearchUserDetailsWithoutDetailsResponse and any other value as
     * SearchUserDetailsWithDetailsResponse; either one goes to handleAcceptedRequest together with
     * the request details.
     */
    private void searchSenderDetails(final RequestDetailsResponse requestDetails) {

        SearchUserDetailRequest searchUserDetailRequest = new SearchUserDetailRequest("", requestDetails.getData().getFromUserId(),
                getLoginToken(), "");
        Call<JsonObject> searchUserDetailsResponseCall = ApiServices.createSearchUserDetailsService().searchUserDetails(searchUserDetailRequest);
        searchUserDetailsResponseCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    Log.i("MyFirebaseMsgService", response.body().toString());

                    if (response.body().get("status").getAsString().equals("1")) {

                        String isSender = response.body().getAsJsonObject("data").get("is_sender").getAsString();

                        if (isSender.equals("0")) {
                            SearchUserDetailsWithoutDetailsResponse searchUserDetailsWithoutDetailsResponse = new Gson().
                                    fromJson(response.body().toString(), SearchUserDetailsWithoutDetailsResponse.class);
                            handleAcceptedRequest(searchUserDetailsWithoutDetailsResponse, requestDetails);

                        } else {
                            SearchUserDetailsWithDetailsResponse searchUserDetailsWithDetailsResponse = new Gson().
                                    fromJson(response.body().toString(), SearchUserDetailsWithDetailsResponse.class);

                            handleAcceptedRequest(searchUserDetailsWithDetailsResponse, requestDetails);

                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
            }
        });
    }

    /**
     * Type 6 chain: if the network is available, search for the sender and insert them as a
     * contact.
     */
    private void handleFriendRequestEvent(String searchedUserId) {
        fetchSearchedUserIfOnline(searchedUserId);
    }

    private void fetchSearchedUserIfOnline(String searchedUserId) {
        if (NetworkUtils.isNetworkAvailable(this)) {
            searchAndSaveUser(searchedUserId);
        }
    }

    /**
     * Uses the same search and is_sender split as searchSenderDetails, but hands the result to
     * insertContact with exactly one argument non-null. Example: is_sender "0" calls
     * insertContact(null, withoutDetails), so the contact is created with empty phone, email and
     * address lists.
     */
    private void searchAndSaveUser(String searchedUserId) {

        SearchUserDetailRequest searchUserDetailRequest = new SearchUserDetailRequest("",
                searchedUserId, getLoginToken(), "");
        Call<JsonObject> searchUserDetailsResponseCall = ApiServices.createSearchUserDetailsService().searchUserDetails(searchUserDetailRequest);
        searchUserDetailsResponseCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    Log.i("MyFirebaseMsgService", response.body().toString());
                    if (response.body().get("status").getAsString().equals("1")) {
                        String isSender = response.body().getAsJsonObject("data").get("is_sender").getAsString();

                        if (isSender.equals("0")) {
                            SearchUserDetailsWithoutDetailsResponse searchUserDetailsWithoutDetailsResponse = new Gson().
                                    fromJson(response.body().toString(), SearchUserDetailsWithoutDetailsResponse.class);
                            insertContact(null, searchUserDetailsWithoutDetailsResponse);

                        } else {
                            SearchUserDetailsWithDetailsResponse searchUserDetailsWithDetailsResponse = new Gson().
                                    fromJson(response.body().toString(), SearchUserDetailsWithDetailsResponse.class);
                            insertContact(searchUserDetailsWithDetailsResponse, null);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
            }
        });
    }

    /**
     * Returns the user id from the stored login response, or "" when none is stored or it has no
     * data; that value is placed in both search requests.
     */
    private String getLoginToken() {
        String loginResponseString = PrefsManager.getInstance(this)
                .getString("LoginResponse");

        Gson gson = new Gson();
        LoginResponse response = gson.fromJson(loginResponseString, LoginResponse.class);
        if (response != null && response.getData() != null) {
            return response.getData().getUserId();
        } else {
            return "";
        }
    }

    /**
     * Expects exactly one argument to be non-null; the branch is chosen by whether
     * searchedUserWithoutDetails is null. The service is started from an AsyncTask background
     * thread.
     */
    private void insertContact(final SearchUserDetailsWithDetailsResponse searchedUserWithDetails,
                               final SearchUserDetailsWithoutDetailsResponse searchedUserWithoutDetails) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                if (searchedUserWithoutDetails == null) {
                    // With details, phones, emails and addresses are each copied into a new
                    // ArrayList before being handed to the service.
                    InsertUpdateContactService.startInsertUpdate(MyFirebaseMessagingService.this, searchedUserWithDetails.getData().getProfileImage(),
                            searchedUserWithDetails.getData().getFirstName(),
                            searchedUserWithDetails.getData().getLastName(),
                            searchedUserWithDetails.getData().getUsername(),
                            new ArrayList<>(searchedUserWithDetails.getData().getPhones()),
                            new ArrayList<>(searchedUserWithDetails.getData().getEmails()),
                            new ArrayList<>(searchedUserWithDetails.getData().getAddresses()));
                } else {
                    // Without details, only the image, names and username are known, so empty
                    // lists are passed.
                    InsertUpdateContactService.startInsertUpdate(MyFirebaseMessagingService.this,
                            searchedUserWithoutDetails.getData().getProfileImage(),
                            searchedUserWithoutDetails.getData().getFirstName(),
                            searchedUserWithoutDetails.getData().getLastName(),
                            searchedUserWithoutDetails.getData().getUsername(),
                            new ArrayList<>(),
                            new ArrayList<>(),
                            new ArrayList<>());
                }
                return null;
            }
        }.execute();
    }

    /**
     * Maps request types to local broadcast actions: "2" to the request log action, and "5" and
     * "6" both to the friend request action; other types send nothing. The raw data string goes
     * along as an extra so receivers can parse it themselves.
     */
    private void broadcastRequestNotice(String data) {
        Intent notification = null;
        try {
            JSONObject jsonObject = new JSONObject(data);
            String requestType = jsonObject.getString("request_type");
            switch (requestType) {
                case "2":
                    notification = new Intent("action_request_log_notification");
                    break;

                case "6":
                    notification = new Intent("action_friend_request_notification");
                    break;

                case "5":
                    notification = new Intent("action_friend_request_notification");
                    break;
            }

            if (notification != null) {
                notification.putExtra("extra_notification_broadcast_data", data);
                LocalBroadcastManager.getInstance(MyFirebaseMessagingService.this).sendBroadcast(notification);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * If the data cannot be parsed, RequestType and FromId both stay "" and the notification is
     * still shown.
     */
    private void showNotification(String message, String data) {
        /* Show notification that opens HomeActivity with the request type and sender id */
        String requestType = "", fromUserId = "";
        try {
            JSONObject jsonObject = new JSONObject(data);
            requestType = jsonObject.getString("request_type");
            fromUserId = jsonObject.getString("from_user_id");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(this, HomeActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("RequestType", requestType);
        bundle.putString("FromId", fromUserId);
        intent.putExtras(bundle);
        // CLEAR_TASK together with NEW_TASK starts HomeActivity in a fresh task, clearing the
        // activities the app's task held before.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_ONE_SHOT lets the pending intent be used only once; FLAG_UPDATE_CURRENT gives a pending
        // intent still waiting under this request code the latest message's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat
                .Builder(this)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(ContextCompat.getColor(this, R.color.colorAccent))
                .setWhen(System.currentTimeMillis())
                .setContentTitle(this.getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // With the fixed ID 0, each new notification replaces the one already shown instead of
        // adding another.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Receives one of the two search response types as Object and branches with instanceof;
     * callers always pass one of them, so exactly one block runs. In either block, a sender not
     * found locally (empty contactId) is inserted from the search data, while an existing contact
     * is updated from the request's from-user object serialized to JSON.
     */
    private void handleAcceptedRequest(Object serializableData, RequestDetailsResponse requestDetails) {

        RequestDetailsResponse.FromUser fromUser = requestDetails.getData().getFromUser();

        if (serializableData instanceof SearchUserDetailsWithoutDetailsResponse) {
            SearchUserDetailsWithoutDetailsResponse searchedUserWithoutEmailDetails =
                    (SearchUserDetailsWithoutDetailsResponse) serializableData;

            // Without details, only the username is available to match on, so the phone and email
            // lists passed in are empty.
            if (TextUtils.isEmpty(ContactUtils.findExistingContact(this, searchedUserWithoutEmailDetails.getData().getUsername(),
                    new ArrayList<LoginResponse.Phone>(), new ArrayList<LoginResponse.Email>()).contactId)) {
                InsertUpdateContactService.startInsertUpdate(this, searchedUserWithoutEmailDetails.getData().getProfileImage(),
                        searchedUserWithoutEmailDetails.getData().getFirstName(),
                        searchedUserWithoutEmailDetails.getData().getLastName(),
                        searchedUserWithoutEmailDetails.getData().getUsername(),
                        new ArrayList<>(),
                        new ArrayList<>(),
                        new ArrayList<>());
            } else {
                UpdateContactService.startUpdate(this, new Gson().toJson(fromUser));
            }
        }

        if (serializableData instanceof SearchUserDetailsWithDetailsResponse) {

            /* If the sender is already in the contact list update the contact, else insert it */

            SearchUserDetailsWithDetailsResponse searchedUserWithEmailDetails =
                    (SearchUserDetailsWithDetailsResponse) serializableData;

            ArrayList<LoginResponse.Phone> phoneList = new ArrayList<>
                    (searchedUserWithEmailDetails.getData().getPhones());
            ArrayList<LoginResponse.Email> emailList = new ArrayList<>
                    (searchedUserWithEmailDetails.getData().getEmails());

            // With details, the lookup matches on username, phones and emails, so a contact stored
            // under a different username can still be found by a shared phone number or email.
            if (TextUtils.isEmpty(ContactUtils.findExistingContact(this,
                    searchedUserWithEmailDetails.getData().getUsername(),
                    phoneList, emailList).contactId)) {
                InsertUpdateContactService.startInsertUpdate(this, searchedUserWithEmailDetails.getData().getProfileImage(),
                        searchedUserWithEmailDetails.getData().getFirstName(),
                        searchedUserWithEmailDetails.getData().getLastName(),
                        searchedUserWithEmailDetails.getData().getUsername(),
                        new ArrayList<>(searchedUserWithEmailDetails.getData().getPhones()),
                        new ArrayList<>(searchedUserWithEmailDetails.getData().getEmails()),
                        new ArrayList<>(searchedUserWithEmailDetails.getData().getAddresses()));

            } else {
                UpdateContactService.startUpdate(this, new Gson().toJson(fromUser));
            }
        }

        // Runs after either branch, whatever the insert or update did, and is followed by a
        // contact sync.
        markRequestRead(requestDetails);

        requestContactSync();
    }

    /**
     * Posts a status update for the request id with the fixed values "1" and "0". The outcome is
     * not checked, because both callbacks do nothing.
     */
    private void markRequestRead(RequestDetailsResponse requestDetails) {
        Call<JsonObject> updateResponseCall = ApiServices.createUpdateService().update(
                new RequestStatusRequest(requestDetails.getData().getRequestId(), "1", "0"));

        updateResponseCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if(response.isSuccessful()){
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // update service failed
            }
        });
    }
}
