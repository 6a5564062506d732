/*
 * Restores the phone's contacts from a vCard file kept on a server. A start request downloads the
 * file with Retrofit and writes it under external storage. An AsyncTask then deletes the existing
 * contacts in batches, and ez-vcard parses the file so two chained RxJava map stages can insert
 * raw contacts and then their data rows on the io scheduler. Progress appears in one foreground
 * notification that is replaced in place, and local broadcasts signal start, completion and error.
 * A preference flag is set true when work begins and cleared by finishService, which the failure
 * and completion branches call. Deletion has to finish before insertion starts, and data rows need
 * the raw contact IDs that the first insert stage returns.
 */
package com.pelvevan.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.pelvevan.android.R;
import com.pelvevan.android.activity.HomeActivity;
import com.pelvevan.android.api.ApiServices;
import com.pelvevan.android.api.responsemodel.LoginResponse;
import com.pelvevan.android.api.responsemodel.VcfFileListResponse;
import com.pelvevan.android.base.BaseApplication;
import com.pelvevan.android.util.NetworkUtils;
import com.pelvevan.android.util.PrefsManager;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.property.Address;
import ezvcard.property.Email;
import ezvcard.property.Impp;
import ezvcard.property.Photo;
import ezvcard.property.Telephone;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Started service that runs one restore per ACTION_RESTORE_CONTACT request. No binding is offered,
 * so callers drive it only through startRestore and stopRestore.
 */
public class RestoreContactService extends Service {
    /**
     * The tag takes its text from ContactBackupService, so log lines from this class appear under
     * that class's simple name.
     */
    public static final String TAG = ContactBackupService.class.getSimpleName();
    public static final String ACTION_RESTORE_CONTACT = "ACTION_RESTORE_CONTACT";
    public static final String ACTION_RESTORE_SERVICE_START = "ACTION_RESTORE_SERVICE_START";
    public static final String ACTION_RESTORE_SERVICE_COMPLETED = "ACTION_RESTORE_SERVICE_COMPLETED";
    public static final String ACTION_RESTORE_SERVICE_ERROR = "ACTION_RESTORE_SERVICE_ERROR";

    /**
     * Shared by notify, startForeground and cancel, so each progress message replaces the one
     * before and finishService removes exactly that notification.
     */
    private static final int NOTIFICATION_ID = 5678;
    /**
     * Intent extra key that carries the parcelable VCF descriptor from startRestore to
     * onStartCommand.
     */
    private static final String EXTRA_VCF_FILE_DATA = "EXTRA_VCF_FILE_DATA";
    private int insertedCount = 0;

    /**
     * Builds an explicit intent with the given action and starts the service only when a
     * descriptor is supplied; with a null descriptor nothing is started. onStartCommand acts only
     * when the action is ACTION_RESTORE_CONTACT.
     */
    public static void startRestore(Context context, String action, VcfFileListResponse.Datum vcfFileData) {
        Intent intent = new Intent();
        intent.setClass(context, RestoreContactService.class);
        intent.setAction(action);
        if (vcfFileData != null) {
            intent.putExtra(EXTRA_VCF_FILE_DATA, vcfFileData);
            context.startService(intent);
        }
    }

    /**
     * Stops the service directly. The preference flag and notification cleanup in finishService
     * are not run by this path.
     */
    public static void stopRestore(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, RestoreContactService.class);
        context.stopService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Entry point for each start request. It launches the download, which then chains
     * asynchronously into file save, contact deletion and vCard import.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only ACTION_RESTORE_CONTACT triggers work. A null intent, which a sticky restart
        // delivers, clears the flag and stops the service; any other action falls through
        // without touching the flag or the notification.
        if (intent != null && !TextUtils.isEmpty(intent.getAction()) && intent.getAction().equals(ACTION_RESTORE_CONTACT)) {
            // Paired with onPreInit in onDestroy, so the application hooks bracket the life of the
            // service.
            if (getApplication() instanceof BaseApplication) {
                ((BaseApplication) getApplication()).onPostInit();
            }
            // Calling this before any slow work puts the service in the foreground with the shared
            // notification ID.
            showNotification("Start contact restoring");
            VcfFileListResponse.Datum vcfFileData = intent.getParcelableExtra(EXTRA_VCF_FILE_DATA);
            // Other components can read this flag to tell that a restore is in progress;
            // finishService sets it back to false.
            PrefsManager.getInstance(this).putBoolean("KEY_RESTORE_SERVICE_IS_RUNNING", true);
            // download VCF file to mobile storage
            downloadContactsFile(vcfFileData);
        } else if (intent == null) {
            finishService();
        }
        // Returns Service's default start mode, which is why the system can restart the service
        // with a null intent as handled above.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Rebuilds the whole notification each time with only the text changed. Because the ID never
     * changes, both notify and startForeground update the same entry instead of stacking new ones.
     * Tapping it opens HomeActivity.
     */
    public void showNotification(String message) {
        Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle("Via")
                .setContentText(message)
                .setSmallIcon(R.drawable.via_logo_white)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.via_logo))
                .setWhen(System.currentTimeMillis())
                .setOngoing(true)
                .build();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, notification);
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * Shared teardown used by every error branch and by Rx completion: it clears the running flag,
     * leaves the foreground and removes the notification, then stops the service.
     */
    private void finishService() {
        PrefsManager.getInstance(this).putBoolean("KEY_RESTORE_SERVICE_IS_RUNNING", false);
        stopForeground(true);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
        stopSelf();
    }

    public void sendBroadcastAction(String action) {
        sendBroadcast(action, null);
    }

    /**
     * Sends through LocalBroadcastManager, so only receivers registered in this app's process get
     * the start, completed and error actions.
     */
    public void sendBroadcast(String action, Bundle args) {
        Intent intent = new Intent();
        intent.setAction(action);
        if (args != null)
            intent.putExtras(args);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Reads the LoginResponse JSON stored in preferences and returns its user ID for use as the
     * request token. It returns an empty string when nothing is stored or the data block is
     * missing, and downloadContactsFile treats that as a reason to stop.
     */
    public String getAuthToken() {
        LoginResponse response = new Gson().fromJson(PrefsManager.getInstance(this).getString("LoginResponse"), LoginResponse.class);
        return (response != null && response.getData() != null) ? response.getData().getUserId() : "";
    }

    /**
     * Runs three guards in order (network available, descriptor present, token present) and each
     * ends the service on failure. Only after all three pass is the start broadcast sent and the
     * request queued.
     */
    private void downloadContactsFile(VcfFileListResponse.Datum vcfFileData) {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            // manually finish the service after a connectivity error
            finishService();
            Toast.makeText(this, "Contact restore has failed due to network error", Toast.LENGTH_SHORT).show();

            return;
        }
        // Also covers startRestore being bypassed with an intent that carries no extra, since
        // getParcelableExtra then returns null.
        if (vcfFileData == null) {
            finishService();
            return;
        }
        String mAuthToken = getAuthToken();
        if (TextUtils.isEmpty(mAuthToken)) {
            finishService();
            return;
        }
        // Sent only after the guards pass, so listeners never see a start broadcast for a request
        // that was rejected before any network call.
        sendBroadcastAction(ACTION_RESTORE_SERVICE_START);

        // Using Retrofit to make a service call
        RequestBody auth_token = RequestBody.create(MediaType.parse("multipart/form-data"), mAuthToken);
        // Token and VCF ID go as multipart form parts, both plain strings wrapped in RequestBody.
        RequestBody vcf_id = RequestBody.create(MediaType.parse("multipart/form-data"), vcfFileData.getVcfId());
        Call<ResponseBody> call = ApiServices.createContactImportExportService().exportContact(auth_token, vcf_id);
        showNotification("Fetching contacts file from server");
        // Runs asynchronously. With Retrofit on Android the callbacks arrive on the main thread,
        // which lets them show Toasts directly.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // A successful HTTP status hands the body to saveResponseToFile, and that method
                // also starts the deletion step. Any non-2xx status ends the service without
                // touching contacts.
                if (response.isSuccessful()) {
                    // writes the response to a local file
                    boolean writtenToDisk = saveResponseToFile(vcfFileData.getFileName(), response.body());
                    Log.d(TAG, "File download was a success? " + writtenToDisk);
                    // When writing succeeds, the service stays alive and the later stages are
                    // responsible for ending it.
                    if (!writtenToDisk)
                        finishService();

                } else {
                    finishService();
                }
            }

            // Called on transport failures such as timeouts or no route. HTTP error codes go to
            // onResponse instead.
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (t != null)
                    t.printStackTrace();

                // manually finish the service after a connectivity error
                Toast.makeText(RestoreContactService.this, "Contact restore has failed due to network error", Toast.LENGTH_SHORT).show();
                finishService();
            }
        });

    }

    /**
     * @param fileName       file name to store
     * @param responseFormat raw format response that contains the vcf file contents
     * @return true if the save was successful
     */
    private boolean saveResponseToFile(String fileName, ResponseBody responseFormat) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            // The target folder sits at the root of external storage. mkdir's result is not
            // checked, so an existing folder simply gets reused.
            File newDir = new File(Environment.getExternalStorageDirectory().toString() + File.separator + "Via");
            newDir.mkdir();
            String filePath = newDir.getPath() + File.separator + fileName;
            File newfile = new File(filePath);
            // Rejects file names that resolve outside the folder. For example, "../x.vcf" has a
            // canonical path without the folder prefix, so false is returned before anything is
            // written.
            if (!newfile.getCanonicalPath().startsWith(newDir.getCanonicalPath() + File.separator)) {
                return false;
            }

            // Streams the body in 4096-byte chunks rather than loading it all into memory.
            byte[] fileData = new byte[4096];
            // contentLength may be -1 when the server sends no length; the value feeds only the
            // progress log.
            long fileSizeInBytes = responseFormat.contentLength();
            long fileSizeDownloaded = 0;

            inputStream = responseFormat.byteStream();
            outputStream = new FileOutputStream(newfile);

            while (true) {
                int bytesRead = inputStream.read(fileData);
                if (bytesRead == -1) {
                    break;
                }
                outputStream.write(fileData, 0, bytesRead);
                fileSizeDownloaded += bytesRead;
                Log.d(TAG, "file download: " + fileSizeDownloaded + " of " + fileSizeInBytes);
            }

            // Flushing here pushes the buffered bytes to the file before its path is passed on for
            // parsing.
            outputStream.flush();
            Log.d(TAG, "file created at: " + filePath);
            // Starts the delete-then-import chain. execute returns right away, so the streams
            // below are closed while the AsyncTask is still running.
            deleteAllContacts(newfile.getPath());
            // release resources
            inputStream.close();
            outputStream.close();

            return true;

        } catch (IOException e) {
            // On an IOException both streams are closed, ignoring further errors, and false tells
            // the caller to finish the service.
            closeQuietly(outputStream);
            closeQuietly(inputStream);
            return false;
        }
    }

    /**
     * Swallows close failures so one stream failing to close cannot stop the other from being
     * closed.
     */
    private void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Erases every contact the provider returns, then imports the saved file. The import runs from
     * onPostExecute, which guarantees it starts only after all delete batches have been applied.
     */
    private void deleteAllContacts(final String filePath) {

        if (TextUtils.isEmpty(filePath)) {
            finishService();
            return;

        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                Log.e(TAG, "Start delete");
            }

            @Override
            protected Void doInBackground(Void... voids) {

                ContentResolver resolver = getContentResolver();
                // Projects only the ID and lookup key. The lookup key is used because it
                // identifies the contact even if aggregation changes its row ID.
                final Cursor c = resolver.query(ContactsContract.Contacts.CONTENT_URI,
                        new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY}, null, null, null);

                Log.e(TAG, "Contact delete running");
                ArrayList<ContentProviderOperation> ops = new ArrayList<>();

                if (c != null) {
                    Log.e(TAG, "Total Contact Delete: " + c.getCount());
                    while (c.moveToNext()) {
                        String lookupKey = c.getString(c.getColumnIndex(
                                ContactsContract.Contacts.LOOKUP_KEY));
                        // Passing CALLER_IS_SYNCADAPTER=true makes the provider remove the rows
                        // outright instead of only flagging them as deleted for a later sync.
                        ops.add(ContentProviderOperation.newDelete(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey).buildUpon()
                                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                                .build()).build());
                    }

                    if (ops.size() > 0) {

                        // Splits the deletes into batches of 200. Example: 450 operations give
                        // remainder 50, the loop applies ranges 0–200 and 200–400, and the final
                        // call applies 400–450. When the count is an exact multiple, such as 400,
                        // the final call gets an empty sublist.
                        int count = ops.size();
                        int step = 200;
                        int remainder = count % step;
                        int processedCount = 0;

                        // delete in batches of 200 operations, then the remainder
                        for (int y = 0; y < count - remainder; y += step) {
                            applyBatch(resolver, new ArrayList<ContentProviderOperation>(ops.subList(processedCount, processedCount + step)));
                            // Progress is worked out before processedCount grows, so it shows the
                            // share already finished before this batch. For 450 operations the
                            // loop shows 0% and 44%.
                            int progress = ((processedCount * 100) / ops.size());

                            showNotification("Removing contacts " + progress + "%");
                            processedCount += step;

                        }

                        // Applies the leftover operations. The progress after it uses
                        // processedCount from before this batch, so for 450 operations it reads
                        // 400*100/450 = 88%.
                        applyBatch(resolver, new ArrayList<ContentProviderOperation>(ops.subList(processedCount, processedCount + remainder)));
                        int progress = ((processedCount * 100) / ops.size());

                        showNotification("Removing contacts " + progress + "%");

                    }
                    // The cursor is closed only inside the non-null branch because a null query
                    // result has nothing to release.
                    c.close();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                Log.e(TAG, "Complete delete");
                // Runs on the main thread once doInBackground returns. It continues even if some
                // delete batches failed, because applyBatch only logs those errors.
                importVcfFile(filePath);
            }
        }.execute();
    }


    /**
     * Used for deletes, where results are not needed. A failed batch is logged and skipped, so the
     * batches after it still run.
     */
    private void applyBatch(ContentResolver resolver, ArrayList<ContentProviderOperation> ops) {
        try {
            resolver.applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (RemoteException | OperationApplicationException e) {
            e.printStackTrace();
        }

    }

    /**
     * Like applyBatch but returns the provider results. On failure it returns a zero-length array,
     * which callers test for to tell a failed batch apart from a real one.
     */
    private ContentProviderResult[] applyBatchForResults(ContentResolver resolver, ArrayList<ContentProviderOperation> ops) {
        ContentProviderResult[] results;
        try {
            results = resolver.applyBatch(ContactsContract.AUTHORITY, ops);
            return results;
        } catch (RemoteException | OperationApplicationException e) {
            e.printStackTrace();
            results = new ContentProviderResult[]{};
            return results;
        }

    }

    /**
     * Parses the saved file on the calling thread, which is the main thread here. It then builds a
     * cold Observable whose two map stages run on Schedulers.io and whose outcome is delivered on
     * the main thread.
     */
    private void importVcfFile(final String filePath) {

        Log.e(TAG, "Start insert");
        ArrayList<VCard> vcardList;
        try {
            // A read failure ends the service before any insert. Contacts deleted in the previous
            // step stay deleted.
            vcardList = new ArrayList<>(Ezvcard.parse(new File(filePath)).all());
        } catch (IOException e) {
            e.printStackTrace();
            finishService();
            return;
        }
        insertedCount = 0;
        final int totalCount = vcardList.size();
        Log.e(TAG, "exportContactToMobile totalCount: " + totalCount);

        // just emits the whole list as one item, so each map runs exactly once. Any exception
        // thrown in either map reaches onError.
        Observable.just(vcardList)
                .map(new Func1<ArrayList<VCard>, ArrayList<ContactRecord>>() {

                    @Override
                    public ArrayList<ContactRecord> call(ArrayList<VCard> contactList) {
                        return parseVcardsToRecords(contactList);
                    }

                    // Inserts one empty raw contact per vCard, with aggregation disabled and empty
                    // account fields. It then pairs each new row ID with its vCard by position.
                    public ArrayList<ContactRecord> parseVcardsToRecords(ArrayList<VCard> contactList) {
                        ArrayList<ContentProviderResult> result = new ArrayList<>();
                        if (contactList != null) {
                            ContentResolver resolver = getContentResolver();
                            ArrayList<ContentProviderOperation> operationList = new ArrayList<>();

                            // one raw contact per vCard
                            for (VCard contact : contactList) {
                                // One insert per vCard, in list order. The order matters because
                                // the result at index i is later matched to contactList.get(i).
                                operationList.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                                        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, "")
                                        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, "")
                                        .withValue(ContactsContract.RawContacts.AGGREGATION_MODE, ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED).build());


                            }
                            if (operationList.size() > 0) {
                                int count = operationList.size();
                                int step = 200;
                                int remainder = count % step;
                                int processedCount = 0;

                                for (int y = 0; y < count - remainder; y += step) {
                                    ContentProviderResult[] batch = applyBatchForResults(resolver, new ArrayList<ContentProviderOperation>(operationList.subList(processedCount, processedCount + step)));
                                    // If a batch fails, 200 null entries are added in its place so
                                    // later results keep their positions. For example, if the
                                    // first batch of 450 fails, results 0–199 are null and results
                                    // 200–449 still line up with cards 200–449.
                                    result.addAll(Arrays.asList(batch.length > 0 ? batch : new ContentProviderResult[step]));
                                    processedCount += step;
                                }
                                // Leftover batch; on failure it is padded with remainder nulls.
                                // When remainder is 0 the sublist is empty and no padding is
                                // added.
                                ContentProviderResult[] lastBatch = applyBatchForResults(resolver, new ArrayList<ContentProviderOperation>(operationList.subList(processedCount, processedCount + remainder)));
                                result.addAll(Arrays.asList(lastBatch.length > 0 ? lastBatch : new ContentProviderResult[remainder]));
                            }
                        }
                        ArrayList<ContactRecord> contactRecords = new ArrayList<>();
                        // The check on result.size() comes first because result is empty whenever
                        // contactList is null. Short-circuiting therefore keeps contactList.size()
                        // from being called on null.
                        if (result.size() > 0 && contactList.size() > 0) {
                            for (int i = 0; i < result.size(); i++) {
                                if (result.get(i) != null && result.get(i).uri != null) {
                                    // parseId reads the trailing numeric segment of the inserted
                                    // row's URI, which is the raw contact ID. Null entries from
                                    // failed batches are skipped, so those cards get no data rows.
                                    long rowContactId = ContentUris.parseId(result.get(i).uri);

                                    //  map raw contact id with the contact
                                    contactRecords.add(new ContactRecord(rowContactId, contactList.get(i)));
                                }
                            }
                        }
                        return contactRecords;
                    }
                })
                .map(new Func1<ArrayList<ContactRecord>, ArrayList<ContentProviderResult>>() {
                    @Override
                    public ArrayList<ContentProviderResult> call(ArrayList<ContactRecord> contactList) {
                        return insertContactData(contactList);
                    }

                    // Builds every data row (name, phones, emails, postal addresses, IMs, photos)
                    // for all records into one list and applies it in batches of 200. It returns
                    // the combined provider results, which the subscriber does not use.
                    public ArrayList<ContentProviderResult> insertContactData(ArrayList<ContactRecord> contactList) {
                        Log.e(TAG, "exportContactToMobile create raw contact: " + totalCount);
                        ArrayList<ContentProviderResult> result = new ArrayList<>();
                        if (contactList != null) {
                            ContentResolver resolver = getContentResolver();
                            ArrayList<ContentProviderOperation> operationList = new ArrayList<>();
                            for (ContactRecord record : contactList) {
                                long rawContact = record.getId();
                                VCard contact = record.getCard();
                                // Missing name parts become empty strings instead of nulls, so the
                                // provider always gets a value for each column.
                                String des = "";
                                String familyName = "";
                                String displayedName = "";
                                if (contact.getStructuredName() != null) {
                                    des = TextUtils.isEmpty(contact.getStructuredName().getGiven()) ? "" : contact.getStructuredName().getGiven();
                                    familyName = TextUtils.isEmpty(contact.getStructuredName().getFamily()) ? "" : contact.getStructuredName().getFamily();
                                }
                                if (contact.getFormattedName() != null) {
                                    displayedName = TextUtils.isEmpty(contact.getFormattedName().getValue()) ? "" : contact.getFormattedName().getValue();
                                }
                                // Used when the vCard has no formatted name. For example, given
                                // "Ann" and family "Lee" give "Ann Lee"; an empty given name gives
                                // just "Lee"; both empty give "".
                                if (TextUtils.isEmpty(displayedName)) {
                                    displayedName = TextUtils.isEmpty(des) ? familyName : des + " " + familyName;
                                }
                                // Every vCard gets a structured-name row, even when all three name
                                // values are empty.
                                operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                        .withValue(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContact)
                                        .withValue(ContactsContract.CommonDataKinds.StructuredName.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                                        .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, des)
                                        .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, familyName)
                                        .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, displayedName).build());
                                if (contact.getTelephoneNumbers() != null) {
                                    for (Telephone telephone : contact.getTelephoneNumbers()) {
                                        if (telephone != null) {
                                            String number = TextUtils.isEmpty(telephone.getText()) ? "" : telephone.getText();
                                            // The vCard's LABEL parameter is stored as the custom
                                            // label, and the type is always TYPE_CUSTOM, so the
                                            // original phone type is not mapped to Android's
                                            // built-in types. Emails and addresses below follow
                                            // the same pattern.
                                            String type = TextUtils.isEmpty(telephone.getParameter("LABEL")) ? "" : telephone.getParameter("LABEL");
                                            operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                                    .withValue(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContact)
                                                    .withValue(ContactsContract.CommonDataKinds.Phone.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
                                                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
                                                    .withValue(ContactsContract.CommonDataKinds.Phone.LABEL, type).build());
                                        }
                                    }
                                }
                                if (contact.getEmails() != null) {
                                    for (Email email : contact.getEmails()) {
                                        if (email != null) {
                                            String mailId = TextUtils.isEmpty(email.getValue()) ? "" : email.getValue();
                                            String mailType = TextUtils.isEmpty(email.getParameter("LABEL")) ? "" : email.getParameter("LABEL");
                                            operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                                    .withValue(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, rawContact)
                                                    .withValue(ContactsContract.CommonDataKinds.Email.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                                                    .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, mailId)
                                                    .withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM)
                                                    .withValue(ContactsContract.CommonDataKinds.Email.LABEL, mailType).build());
                                        }
                                    }
                                }
                                if (contact.getAddresses() != null) {
                                    for (Address address : contact.getAddresses()) {
                                        if (address != null) {
                                            String country = TextUtils.isEmpty(address.getCountry()) ? "" : address.getCountry();
                                            String street = TextUtils.isEmpty(address.getStreetAddress()) ? "" : address.getStreetAddress();
                                            String city = TextUtils.isEmpty(address.getLocality()) ? "" : address.getLocality();
                                            String state = TextUtils.isEmpty(address.getRegion()) ? "" : address.getRegion();
                                            String type = TextUtils.isEmpty(address.getLabel()) ? "" : address.getLabel();
                                            operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, rawContact)
                                                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                                                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, street)
                                                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, city)
                                                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, state)
                                                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, country)
                                                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM)
                                                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.LABEL, type).build());
                                        }
                                    }
                                }
                                if (contact.getImpps() != null) {
                                    for (Impp impp : contact.getImpps()) {
                                        if (impp != null) {
                                            String chatId = impp.getUri() == null || TextUtils.isEmpty(impp.getUri().toString()) ? "" : impp.getUri().toString();
                                            String mailType = TextUtils.isEmpty(impp.getParameter("LABEL")) ? "" : impp.getParameter("LABEL");
                                            // The IM address is taken from the Impp URI string.
                                            // PROTOCOL -1 is the value of Im.PROTOCOL_CUSTOM, so
                                            // the provider reads the protocol name from
                                            // CUSTOM_PROTOCOL, which holds the LABEL parameter.
                                            operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                                    .withValue(ContactsContract.CommonDataKinds.Im.RAW_CONTACT_ID, rawContact)
                                                    .withValue(ContactsContract.CommonDataKinds.Im.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
                                                    .withValue(ContactsContract.CommonDataKinds.Im.DATA, chatId)
                                                    .withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL, -1)
                                                    .withValue(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL, mailType).build());
                                        }
                                    }
                                }
                                if (contact.getPhotos() != null) {
                                    for (Photo photo : contact.getPhotos()) {
                                        if (photo != null && photo.getData() != null && photo.getData().length > 0) {
                                            // Only photos with inline bytes are inserted, so a
                                            // photo given only as a URL is skipped. Each photo
                                            // inserted is marked super-primary.
                                            operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                                    .withValue(ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID, rawContact)
                                                    .withValue(ContactsContract.CommonDataKinds.Photo.IS_SUPER_PRIMARY, 1)
                                                    .withValue(ContactsContract.CommonDataKinds.Photo.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                                                    .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, photo.getData()).build());
                                        }
                                    }
                                }
                            }
                            // Same 200-step batching and progress arithmetic as the delete step.
                            // Results are added without padding because nothing here needs
                            // positional matching.
                            if (operationList.size() > 0) {
                                int count = operationList.size();
                                int step = 200;
                                int remainder = count % step;
                                int processedCount = 0;

                                for (int y = 0; y < count - remainder; y += step) {
                                    result.addAll(Arrays.asList(applyBatchForResults(resolver, new ArrayList<ContentProviderOperation>(operationList.subList(processedCount, processedCount + step)))));
                                    int progress = ((processedCount * 100) / operationList.size());
                                    showNotification("Restoring contacts " + progress + "%");
                                    processedCount += step;


                                }
                                result.addAll(Arrays.asList(applyBatchForResults(resolver, new ArrayList<ContentProviderOperation>(operationList.subList(processedCount, processedCount + remainder)))));
                                int progress = ((processedCount * 100) / operationList.size());
                                showNotification("Restoring contacts " + progress + "%");
                            }
                        }
                        return result;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ArrayList<ContentProviderResult>>() {
                    // Follows the single onNext, so it fires once per import after both maps have
                    // finished. It signals completion and then tears the service down.
                    @Override
                    public void onCompleted() {
                        Log.e(TAG, "Complete insert");
                        sendBroadcastAction(ACTION_RESTORE_SERVICE_COMPLETED);
                        finishService();
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        sendBroadcastAction(ACTION_RESTORE_SERVICE_ERROR);
                        finishService();
                    }

                    // Left empty because completion is signalled from onCompleted instead.
                    @Override
                    public void onNext(ArrayList<ContentProviderResult> results) {
                    }
                });

    }

    /**
     * Pairs a newly inserted raw contact ID with the vCard it came from. This passes the stage-one
     * IDs to the stage that inserts data rows.
     */
    class ContactRecord {
        long id;
        VCard card;

        ContactRecord(long id, VCard card) {
            this.id = id;
            this.card = card;
        }

        long getId() {
            return id;
        }

        VCard getCard() {
            return card;
        }
    }

    /**
     * Calls onPreInit to reverse the onPostInit call made when a restore starts. This runs however
     * the service stops, including through stopRestore.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getApplication() instanceof BaseApplication) {
            ((BaseApplication) getApplication()).onPreInit();
        }
    }

}
