/*
 * Fetches pending requests from the server and acts on each one by its type. For one type it looks
 * up the sending user and writes that user into the device contacts. For another it loads the
 * request details, looks up the sender with a blocking call inside an AsyncTask, inserts or
 * updates the contact, and then reports a status back to the server. The first request and most
 * follow-ups are Retrofit enqueue calls, so their callbacks run after onHandleIntent has returned.
 * The auto-update request and the user lookups carry the user id from the stored login JSON.
 */
package com.pelvevan.android.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pelvevan.android.api.ApiServices;
import com.pelvevan.android.api.ErrorBodyParser;
import com.pelvevan.android.api.requestmodel.AutoUpdateRequest;
import com.pelvevan.android.api.requestmodel.RequestIdRequest;
import com.pelvevan.android.api.requestmodel.RequestStatusRequest;
import com.pelvevan.android.api.requestmodel.SearchUserDetailRequest;
import com.pelvevan.android.api.responsemodel.ErrorDescriptionResponse;
import com.pelvevan.android.api.responsemodel.StatusMessageResponse;
import com.pelvevan.android.api.responsemodel.LoginResponse;
import com.pelvevan.android.api.responsemodel.RequestDetailsResponse;
import com.pelvevan.android.api.responsemodel.RequestListResponse;
import com.pelvevan.android.api.responsemodel.SearchUserDetailsWithDetailsResponse;
import com.pelvevan.android.api.responsemodel.SearchUserDetailsWithoutDetailsResponse;
import com.pelvevan.android.util.ContactUtils;
import com.pelvevan.android.util.NetworkUtils;
import com.pelvevan.android.util.PrefsManager;

import java.io.IOException;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * As an IntentService, each start intent is handled in turn on one background thread. The handler
 * only starts the first asynchronous request and returns; all later work happens in the callbacks
 * and tasks it sets off.
 */
public class BackgroundRequestService extends IntentService {

    private static final String logTag = BackgroundRequestService.class.getSimpleName();
    /**
     * Holds the most recently started contact-saving task. Each call to saveUserContacts replaces
     * it with a new one.
     */
    private AsyncTask contactSyncTask;

    public BackgroundRequestService() {
        super(BackgroundRequestService.class.getSimpleName());
    }

    /**
     * The flag travels as a string extra under data_is_auto_update_on and is passed unchanged into
     * the AutoUpdateRequest.
     */
    public static void startWithData(Context ctx, String isAutoUpdateOn) {
        Intent intent = new Intent();
        intent.setClass(ctx, BackgroundRequestService.class);
        intent.putExtra("data_is_auto_update_on", isAutoUpdateOn);
        ctx.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without a network the intent is dropped, not retried; nothing is queued for a later
        // attempt.
        if (NetworkUtils.isNetworkAvailable(BackgroundRequestService.this)) {
            sendBackgroundRequest(intent.getStringExtra("data_is_auto_update_on"));
        }
    }

    /**
     * The token is the user id from the LoginResponse JSON kept in preferences. When nothing is
     * stored, Gson yields null; when the parsed object has no data, an empty string is returned
     * and sent as the token.
     */
    public String getAuthToken() {
        Gson gson = new Gson();
        String contact = PrefsManager.getInstance(this).getString("LoginResponse");
        LoginResponse loginResponse = gson.fromJson(contact, LoginResponse.class);
        if (loginResponse != null && loginResponse.getData() != null) {
            return loginResponse.getData().getUserId();
        } else return "";
    }

    /**
     * Builds the auto-update request from the flag and the user id, then enqueues it. The response
     * is handled on the callback thread, not inside onHandleIntent.
     */
    private void sendBackgroundRequest(String isAutoUpdateOn) {
        final AutoUpdateRequest autoUpdateRequest =
                new AutoUpdateRequest(isAutoUpdateOn, getAuthToken());
        ApiServices.createMyBackgroundRequestService().myBackgroundRequest(autoUpdateRequest).
                enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        // There are three outcomes. An HTTP success with status "1" parses the
                        // list and dispatches each item. An HTTP success with any other status
                        // logs the server message. An HTTP error status parses the error body and
                        // logs its description.
                        if (response.isSuccessful()) {
                            JsonObject result = response.body();
                            if (result.get("status").getAsString().equals("1")) {
                                Gson gson = new Gson();
                                // The call is declared to return a raw JsonObject, so the body is
                                // turned back into a string and parsed again into the typed model.
                                RequestListResponse requestListResponse =
                                        gson.fromJson(response.body().toString(), RequestListResponse.class);

                                handleRequestList(requestListResponse);

                            } else {
                                Gson gson = new Gson();
                                StatusMessageResponse resultMessageResponse =
                                        gson.fromJson(response.body().toString(), StatusMessageResponse.class);
                                Log.e(logTag, resultMessageResponse.getMessage());
                            }
                        } else {
                            ErrorDescriptionResponse errorDescriptionResponse =
                                    ErrorBodyParser.parseErrorResponse(response);
                            Log.e(logTag, errorDescriptionResponse.getErrorDescription());
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        // A failure is only logged, and only when it has a non-empty message; the
                        // request is not retried.
                        if (t != null && !TextUtils.isEmpty(t.getMessage())) {
                            Log.e(logTag, t.getMessage());
                        }
                    }
                });
    }

    /**
     * Items are dispatched in list order. Type "6" triggers a lookup of the sending user, type "2"
     * a detail fetch by request id, and any other type is skipped. Each dispatch starts its own
     * asynchronous call, so the responses can arrive in any order.
     */
    private void handleRequestList(RequestListResponse requestListResponse) {
        for (RequestListResponse.RequestItem requestItem : requestListResponse.getData()) {

            if (requestItem.getRequestType().equals("6")) {
                dispatchUserLookup(requestItem.getFromUserId());
            } else if (requestItem.getRequestType().equals("2")) {
                handleRequestDetail(requestItem.getRequestId());
            }
        }
    }

    private void dispatchUserLookup(String userId) {
        lookupUserIfOnline(userId);
    }

    /**
     * Looks up the user online when the network is available,
     * to store user details on device.
     *
     * @param userId user to look up
     */
    private void lookupUserIfOnline(String userId) {
        // The network is checked again here because this runs from a response callback, possibly
        // long after the check in onHandleIntent.
        if (NetworkUtils.isNetworkAvailable(BackgroundRequestService.this)) {
            searchUserDetails(userId);
        }
    }

    /**
     * Do online user lookup.
     *
     * @param userId user to look up
     */
    private void searchUserDetails(String userId) {
        // The target user id goes in the second field and the caller's token in the third; the
        // first and last fields are left empty.
        SearchUserDetailRequest searchUserDetailRequest =
                new SearchUserDetailRequest("", userId,
                        getAuthToken(), "");
        ApiServices.createSearchUserDetailsService().searchUserDetails(searchUserDetailRequest).
                enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        // Only a successful HTTP status with status "1" leads to a contact write.
                        // Any other response, and any failure below, ends the lookup without
                        // effect.
                        if (response.isSuccessful()) {
                            JsonObject result = response.body();
                            if (result.get("status").getAsString().equals("1")) {
                                Gson gson = new Gson();
                                // An is_sender of "0" is parsed as the response shape without contact
                                // details. Any other value is parsed as the shape with them.
                                if (result.getAsJsonObject("data").get("is_sender").getAsString().equals("0")) {
                                    // Exactly one argument to saveUserContacts is non-null, and
                                    // that choice selects the branch taken there.
                                    saveUserContacts(null, gson.fromJson(response.body().toString(), SearchUserDetailsWithoutDetailsResponse.class));
                                } else {
                                    saveUserContacts(gson.fromJson(response.body().toString(), SearchUserDetailsWithDetailsResponse.class), null);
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
     * It will insert or update user contact details in Android's contact list.
     *
     * @param withDetails    search result with contact details, or null
     * @param withoutDetails search result without contact details, or null
     */
    private void saveUserContacts(final SearchUserDetailsWithDetailsResponse withDetails,
                                  final SearchUserDetailsWithoutDetailsResponse withoutDetails) {
        // The task is created and started from the Retrofit callback. Its background step only
        // gathers the fields and starts InsertUpdateContactService, which does the actual contact
        // write.
        contactSyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... urls) {
                // Lists from the response are copied into new ArrayLists, and a missing list
                // becomes an empty one, so the service receives three non-null lists in this
                // branch.
                if (withDetails != null) {
                    InsertUpdateContactService.
                            startInsertUpdate(BackgroundRequestService.this,
                                    withDetails.getData().getProfileImage(),
                                    withDetails.getData().getFirstName(),
                                    withDetails.getData().getLastName(),
                                    withDetails.getData().getUsername(),
                                    withDetails.getData().getPhones() != null ?
                                            new ArrayList<>(withDetails.getData().getPhones()) :
                                            new ArrayList<LoginResponse.Phone>(),
                                    withDetails.getData().getEmails() != null ?
                                            new ArrayList<>(withDetails.getData().getEmails()) :
                                            new ArrayList<LoginResponse.Email>(),
                                    withDetails.getData().getAddresses() != null ?
                                            new ArrayList<>(withDetails.getData().getAddresses()) :
                                            new ArrayList<LoginResponse.Address>());

                } else if (withoutDetails != null) {
                    // Without details, only the name, username and profile image are known, so the
                    // three lists are passed empty.
                    InsertUpdateContactService.
                            startInsertUpdate(BackgroundRequestService.this,
                                    withoutDetails.getData().getProfileImage(),
                                    withoutDetails.getData().getFirstName(),
                                    withoutDetails.getData().getLastName(),
                                    withoutDetails.getData().getUsername(),
                                    new ArrayList<LoginResponse.Phone>(),
                                    new ArrayList<LoginResponse.Email>(),
                                    new ArrayList<LoginResponse.Address>());
                }
                return null;
            }

        };
        contactSyncTask.execute(new Void[0]);
    }

    /**
     * Only a request id is needed; the detail fetch goes through fetchRequestDetails.
     */
    private void handleRequestDetail(String requestId) {
        fetchRequestDetails(requestId);
    }

    private void fetchRequestDetails(String requestId) {
        // Only the request id is sent; no token is attached to this call.
        RequestIdRequest requestIdData = new RequestIdRequest(requestId);
        ApiServices.createRequestDetailsService().requestDetails(requestIdData).
                enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        if (response.isSuccessful()) {
                            JsonObject result = response.body();
                            // On status "1" the details go to RequestDetailsTask. Its sender
                            // lookup is a blocking call, so it runs on the task's background
                            // thread, not on the thread this callback runs on.
                            if (result.get("status").getAsString().equals("1")) {
                                Gson gson = new Gson();
                                final RequestDetailsResponse requestDetailsResponse =
                                        gson.fromJson(response.body().toString(), RequestDetailsResponse.class);
                                new RequestDetailsTask((requestDetailsResponse)).execute();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        if (t != null && !TextUtils.isEmpty(t.getMessage())) {
                            Log.e(logTag, t.getMessage());
                        }
                    }
                });
    }

    /**
     * Async task that looks up the request's sender and creates or updates
     * the contact in local android's contact list.
     */
    public class RequestDetailsTask extends AsyncTask<Void, Void, Void> {

        /**
         * The request details this task was built with; they are read again in onPostExecute to
         * report the status.
         */
        private RequestDetailsResponse response;
        /**
         * Set on the background thread and read in onPostExecute. AsyncTask runs onPostExecute
         * after doInBackground finishes, so the value written there is seen.
         */
        private boolean failed = false;

        public RequestDetailsTask(RequestDetailsResponse response) {
            this.response = response;

        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Looks up the request's sender by id, using the same request shape as
            // searchUserDetails.
            RequestDetailsResponse.FromUser fromUser =
                    response.getData().getFromUser();
            SearchUserDetailRequest searchUserDetailRequest =
                    new SearchUserDetailRequest("", fromUser.getUserId(),
                            getAuthToken(), "");
            Call<JsonObject> call = ApiServices.createSearchUserDetailsService().
                    searchUserDetails(searchUserDetailRequest);
            try {
                // call.execute blocks this background thread until the response arrives, unlike
                // the enqueue calls elsewhere in this class.
                Response<JsonObject> result = call.execute();
                if (result.isSuccessful()) {
                    Gson gson = new Gson();
                    // As in searchUserDetails, is_sender picks which model to parse into. Both
                    // paths pass the lookup result and the original request details to
                    // updateContactFromRequest.
                    if (result.body().get("status").getAsString().equals("1")) {
                        if (result.body().getAsJsonObject("data").get("is_sender").getAsString().equals("0")) {
                            SearchUserDetailsWithoutDetailsResponse searchUserDetailsResponse =
                                    gson.fromJson(result.body().toString(), SearchUserDetailsWithoutDetailsResponse.class);
                            updateContactFromRequest(searchUserDetailsResponse, response);
                        } else {
                            SearchUserDetailsWithDetailsResponse searchUserDetailsResponse =
                                    gson.fromJson(result.body().toString(), SearchUserDetailsWithDetailsResponse.class);
                            updateContactFromRequest(searchUserDetailsResponse, response);
                        }
                    } else {
                        // A server status other than "1" skips the contact write and, through
                        // onPostExecute, the status update.
                        failed = true;
                    }
                } else {
                    // An HTTP error status has the same effect as a non-"1" server status.
                    failed = true;
                }
            } catch (IOException e) {
                // A network error prints the stack trace and marks the task failed, so
                // onPostExecute leaves the request status unchanged.
                e.printStackTrace();
                failed = true;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the main thread after the lookup. The request status is updated only when
            // the lookup succeeded.
            if (failed) {
                return;
            }
            acceptRequestIfOnline(response);
        }
    }

    /**
     * Inserts the searched user as a new contact, or updates the existing
     * contact with the request's sender data.
     *
     * @param withDetails            search user details response, with or without details.
     * @param requestDetailsResponse to update contact.
     */
    private void updateContactFromRequest(Object withDetails,
                                          RequestDetailsResponse requestDetailsResponse) {

        // This JSON is always built from the request's sender, not from the lookup result. It is
        // what UpdateContactService receives when the contact already exists.
        String userDataJson = new Gson().toJson(requestDetailsResponse.getData().getFromUser());
        // The runtime type of the lookup result picks the branch; an object of neither type does
        // nothing.
        if (withDetails instanceof SearchUserDetailsWithoutDetailsResponse) {
            SearchUserDetailsWithoutDetailsResponse searchUserDetailsResponse =
                    (SearchUserDetailsWithoutDetailsResponse) withDetails;

            // A contact counts as existing when the lookup by username returns a non-empty contactId.
            boolean isContactExists =
                    !TextUtils.isEmpty(ContactUtils.
                            findExistingContact(this, searchUserDetailsResponse.getData().getUsername(),
                                    new ArrayList(),
                                    new ArrayList()).contactId);

            // An existing contact is updated from the request's sender JSON. Otherwise a new
            // contact is inserted from the lookup result, with empty phone, email and address
            // lists.
            if (isContactExists) {
                UpdateContactService.startUpdate(this, userDataJson);
            } else {
                InsertUpdateContactService.
                        startInsertUpdate(this, searchUserDetailsResponse.getData().getProfileImage(),
                                searchUserDetailsResponse.getData().getFirstName(),
                                searchUserDetailsResponse.getData().getLastName(),
                                searchUserDetailsResponse.getData().getUsername(),
                                new ArrayList<LoginResponse.Phone>(),
                                new ArrayList<LoginResponse.Email>(),
                                new ArrayList<LoginResponse.Address>());
            }
        }

        // This is the same existence check for the detailed result. Here a new contact also gets
        // the phones, emails and addresses from the lookup, copied, with null lists replaced by
        // empty ones.
        if (withDetails instanceof SearchUserDetailsWithDetailsResponse) {
            SearchUserDetailsWithDetailsResponse searchUserDetailsResponse =
                    (SearchUserDetailsWithDetailsResponse) withDetails;

            boolean isContactExists =
                    !TextUtils.isEmpty(ContactUtils.
                            findExistingContact(this, searchUserDetailsResponse.getData().getUsername(),
                                    new ArrayList(),
                                    new ArrayList()).contactId);

            if (isContactExists) {
                UpdateContactService.startUpdate(this, userDataJson);
            } else {
                InsertUpdateContactService.
                        startInsertUpdate(this, searchUserDetailsResponse.getData().getProfileImage(),
                                searchUserDetailsResponse.getData().getFirstName(),
                                searchUserDetailsResponse.getData().getLastName(),
                                searchUserDetailsResponse.getData().getUsername(),
                                searchUserDetailsResponse.getData().getPhones() != null ?
                                        new ArrayList<LoginResponse.Phone>(searchUserDetailsResponse.getData().getPhones()) :
                                        new ArrayList<LoginResponse.Phone>(),
                                searchUserDetailsResponse.getData().getEmails() != null ?
                                        new ArrayList<LoginResponse.Email>(searchUserDetailsResponse.getData().getEmails()) :
                                        new ArrayList<LoginResponse.Email>(),
                                searchUserDetailsResponse.getData().getAddresses() != null ?
                                        new ArrayList<LoginResponse.Address>(searchUserDetailsResponse.getData().getAddresses()) :
                                        new ArrayList<LoginResponse.Address>());
            }
        }
    }

    /**
     * Updates the request status on the server when the network is available.
     *
     * @param response request details response.
     */
    private void acceptRequestIfOnline(RequestDetailsResponse response) {
        // The network is checked again because this runs after the blocking lookup, possibly after
        // connectivity has changed; when offline, the status is not sent.
        if (NetworkUtils.isNetworkAvailable(BackgroundRequestService.this)) {
            updateRequestStatus(response);
        }
    }

    /**
     * Sends the request status update to the server.
     */
    private void updateRequestStatus(RequestDetailsResponse response) {
        // Sends the request id with the fixed values "1" and "0"; no token is included.
        RequestStatusRequest requestStatusRequest =
                new RequestStatusRequest(response.getData().getRequestId(), "1", "0");
        ApiServices.createUpdateService().update(requestStatusRequest).
                enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        if (response.isSuccessful()) {
                            // The raw body is logged at error level on every HTTP success.
                            Log.e(logTag, response.body().toString());
                            JsonObject result = response.body();
                            if (result.get("status").getAsString().equals("1")) {
                                Gson gson = new Gson();
                                StatusMessageResponse infoMessageResponse =
                                        gson.fromJson(response.body().toString(), StatusMessageResponse.class);
                            } else {
                                // Any status other than "1" logs the server's message.
                                Gson gson = new Gson();
                                StatusMessageResponse resultMessageResponse =
                                        gson.fromJson(response.body().toString(), StatusMessageResponse.class);
                                Log.e(logTag, resultMessageResponse.getMessage());
                            }
                        } else {
                            // An HTTP error status parses the error body and logs its description,
                            // as in sendBackgroundRequest.
                            ErrorDescriptionResponse errorDescriptionResponse =
                                    ErrorBodyParser.parseErrorResponse(response);
                            Log.e(logTag, errorDescriptionResponse.getErrorDescription());
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        if (t != null && !TextUtils.isEmpty(t.getMessage())) {
                            Log.e(logTag, t.getMessage());
                        }
                    }
                });
    }
}
