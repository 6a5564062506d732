/*
 * Runs a foreground contact backup. It reads every device contact, converts each one to a vCard on
 * an IO thread, and collects the cards on the main thread while updating a progress notification.
 * The cards are written to one vCard 3.0 file in app storage, and that file is uploaded with the
 * user id from the stored login. Broadcasts announce start, completion and errors, and a
 * preference flag records whether a backup is running. finishService is the common exit: it clears
 * the flag, removes the notification and stops the service.
 */
package com.pelvevan.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pelvevan.android.R;
import com.pelvevan.android.api.ApiServices;
import com.pelvevan.android.api.responsemodel.LoginResponse;
import com.pelvevan.android.api.responsemodel.StatusMessageResponse;
import com.pelvevan.android.api.services.ContactImportExportService;
import com.pelvevan.android.model.ContactInfo;
import com.pelvevan.android.util.ContactUtils;
import com.pelvevan.android.util.ContactUtils.Person;
import com.pelvevan.android.util.NetworkUtils;
import com.pelvevan.android.util.PrefsManager;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.parameter.ImageType;
import ezvcard.property.Address;
import ezvcard.property.Email;
import ezvcard.property.Impp;
import ezvcard.property.Photo;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class ContactBackupService extends Service {
    public final static String tag = ContactBackupService.class.getSimpleName();
    /**
     * Number of cards collected so far. It is reset at the start of each backup and changed only
     * on the main thread, in addCard.
     */
    private int processedCount = 0;

    /**
     * Kept so onDestroy can unsubscribe, which stops conversion if the service is stopped in the
     * middle of a backup.
     */
    private Subscription subscription;

    /**
     * Only the action "action_backup_contact" makes onStartCommand start work. Extras are copied
     * only when params is non-null.
     */
    public static void startAction(Context context, String action, Bundle params) {
        Intent intent = new Intent();
        intent.setClass(context, ContactBackupService.class);
        intent.setAction(action);
        if(params != null) {
            intent.putExtras(params);
        }
        context.startService(intent);
    }

    /**
     * stopService leads to onDestroy, which unsubscribes and clears the running flag.
     */
    public static void stop(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, ContactBackupService.class);
        context.stopService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the backup action starts work. A null intent, as a restart can deliver, clears the
        // flag and stops the service.
        if(intent != null && !TextUtils.isEmpty(intent.getAction())
                && intent.getAction().equals("action_backup_contact")) {
            // The notification is shown and the flag set before startBackup, so the service is
            // already in the foreground while contacts are read.
            showForegroundNotification();
            PrefsManager.getInstance(this).putBoolean("key_backup_service_is_running", true);
            startBackup();
        } else if (intent == null) {
            finishService();
        }
         return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Posts the notification with id 1234 and promotes the service to the foreground with it.
     * updateNotification reuses that id, so each update replaces this notification instead of
     * adding a new one.
     */
    public void showForegroundNotification() {

        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle("Via")
                .setContentText("Backing up contacts")
                .setSmallIcon(R.drawable.via_logo_white)
                .setAutoCancel(true)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                        R.drawable.via_logo))
                .setWhen(System.currentTimeMillis())
                .setOngoing(true)
                .build();
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(1234, notification);
        startForeground(1234, notification);
    }

    /**
     * Called once per card and at each later stage. Every call rebuilds the notification and calls
     * startForeground again with the same id.
     */
    public void updateNotification(String msg) {
        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle("Via")
                .setContentText(msg)
                .setSmallIcon(R.drawable.via_logo_white)
                .setAutoCancel(true)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                        R.drawable.via_logo))
                .setWhen(System.currentTimeMillis())
                .setOngoing(true)
                .build();
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(1234, notification);
        startForeground(1234, notification);
    }

    /**
     * Common exit for every outcome. stopSelf leads to onDestroy, which repeats the flag reset and
     * the cancellation, so both paths leave the same state.
     */
    private void finishService() {
        PrefsManager.getInstance(ContactBackupService.this)
                .putBoolean("key_backup_service_is_running", false);
        stopForeground(true);
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(1234);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unsubscribing stops further emissions, so no more cards or completion reach the observer
        // once the service is destroyed.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        PrefsManager.getInstance(ContactBackupService.this)
                .putBoolean("key_backup_service_is_running", false);
        stopForeground(true);
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(1234);
    }

    /**
     * Binding is not supported; the service is driven only through start intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The local start broadcast goes out before contacts are read. Contacts are loaded in full on
     * the calling thread; only the per-contact conversion runs on Schedulers.io.
     */
    private void startBackup() {
        sendAction("action_backup_service_start");
        final ArrayList<ContactInfo> contacts = ContactUtils.getAllContacts(this);
        Log.e(tag, "Contact backup is started");
        System.currentTimeMillis();
        final ArrayList<VCard> vCards = new ArrayList<>();
        processedCount = 0;
        // Each contact is first expanded into a Person with its details, then mapped to a VCard,
        // one contact at a time in list order.
        Observable<VCard> async= Observable.from(contacts)
                .map(new Func1<ContactInfo, Person>() {
                    @Override
                    public Person call(ContactInfo contactInfo) {
                        return toPerson(contactInfo);
                    }

                    public Person toPerson(ContactInfo contact) {
                        return ContactUtils.loadPerson(ContactBackupService.this, contact);
                    }
                })
                .map(new Func1<Person, VCard>() {
                    @Override
                    public VCard call(Person person) {
                        return toVCard(person);
                    }

                    public VCard toVCard(Person person) {
                        VCard vcard = new VCard();
                        vcard.setFormattedName(person.displayName);

                        StructuredName structuredName = new StructuredName();
                        // Missing given or family names become empty strings, so every card
                        // carries a structured name.
                        structuredName.setGiven(TextUtils.isEmpty(person.givenName)?"":person.givenName);
                        structuredName.setFamily(TextUtils.isEmpty(person.familyName)?"":person.familyName);
                        vcard.setStructuredName(structuredName);

                        byte[] photoBytes = ContactUtils.getContactPhoto(ContactBackupService.this, person.contactId);
                        // A photo is attached only when getContactPhoto returns at least one byte,
                        // and the bytes are marked as JPEG.
                        if (photoBytes.length > 0) {
                            Photo photo = new Photo(photoBytes, ImageType.JPEG);
                            vcard.addPhoto(photo);
                        }
                        for (Person.Phone phone : person.phones) {
                            Telephone telephone = new Telephone(phone.number);
                            // Phone and email labels are lowercased; address and IM labels are
                            // kept exactly as stored.
                            telephone.addParameter("LABEL", phone.label.toLowerCase());
                            vcard.addTelephoneNumber(telephone);
                        }
                        for (Person.Email email : person.emails) {
                            Email email1 = new Email(email.value);
                            email1.addParameter("LABEL", email.label.toLowerCase());
                            vcard.addEmail(email1);
                        }
                        for (Person.Address address : person.addresses) {
                            Address address1 = new Address();
                            address1.setLabel(address.label);
                            address1.setStreetAddress(address.street);
                            address1.setLocality(address.city);
                            address1.setCountry(address.country);
                            address1.setRegion(address.region);
                            vcard.addAddress(address1);
                        }
                        for (Person.Im im : person.ims){
                            Impp impp = new Impp(im.value);
                            impp.addParameter("LABEL", im.label);
                            // Each IM gets its label and a fixed TYPE parameter of "data6".
                            impp.addParameter("TYPE","data6");
                            vcard.addImpp(impp);
                        }
                        return vcard;
                    }
                });

        // subscribeOn runs the mapping on the IO scheduler and observeOn delivers each card on the
        // main thread. As a result, vCards and processedCount are touched by one thread only.
        subscription = async.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<VCard>() {
                    @Override
                    public void onNext(VCard vCard) {
                        addCard(vCard);
                    }

                    @Override
                    public void onCompleted() {
                        try {
                            // The file goes to a subdirectory of the app's private files
                            // directory. The result of mkdir is ignored, so an existing directory
                            // is reused, and each backup overwrites the same contact.vcf.
                            File backupDir = new File(ContactBackupService.this.getFilesDir(), "Via");
                            backupDir.mkdir();
                            String path = backupDir.getPath() + File.separator + "contact.vcf";
                            FileOutputStream fout = new FileOutputStream(path);
                            try {
                                // Cards are written in arrival order as vCard 3.0. The finally
                                // block closes the stream even when writing throws, and the
                                // exception then reaches the catch below.
                                Ezvcard.write(vCards)
                                        .version(VCardVersion.V3_0)
                                        .prodId(false)
                                        .go(fout);
                            } finally {
                                fout.close();
                            }
                            if(!TextUtils.isEmpty(path)) {
                                updateNotification("Backup file created successfully");
                                Log.e(tag, "File " + path + " created successfully");
                                // The network is checked again before the upload. Without it the
                                // backup ends with a toast, and the written file stays on disk.
                                if(NetworkUtils.isNetworkAvailable(ContactBackupService.this)) {
                                    uploadBackupFile(path);
                                } else {
                                    Toast.makeText(ContactBackupService.this,
                                            "Contact backup has failed due to network error",
                                            Toast.LENGTH_SHORT).show();
                                    Log.e(tag, getString(R.string.default_no_internet_connection_message));
                                    finishService();
                                }
                            } else {
                                finishService();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // This error goes out through Context.sendBroadcast, while onError
                            // uses the local manager with the throwable as an extra. Listeners on
                            // each channel therefore see only one of the two error paths.
                            sendBroadcast(new Intent("ACTION_BACKUP_SERVICE_ERROR"));
                            finishService();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("ACTION_BACKUP_SERVICE_ERROR", e);
                        sendBroadcastAction("ACTION_BACKUP_SERVICE_ERROR", bundle);
                        finishService();
                    }

                    public void addCard(VCard vCard) {
                        vCards.add(vCard);
                        processedCount += 1;
                        // Progress uses integer division of the count times 100; for example, 3 of
                        // 8 contacts gives 300 / 8 = 37 percent. With no contacts, onNext is never
                        // called, so there is no division by zero, and onCompleted writes a file
                        // with no cards.
                        updateNotification("Backing up contacts "+(processedCount*100)/contacts.size()+"%");
                    }
                });


    }

    public void sendAction(String action) {
        sendBroadcastAction(action, null);
    }

    /**
     * These broadcasts go through LocalBroadcastManager, so only receivers in this app's process
     * get them. Bundle extras are added only when a bundle is given.
     */
    public void sendBroadcastAction(String action, Bundle bundle) {
        Intent intent = new Intent();
        intent.setAction(action);
        if(bundle != null) {
            intent.putExtras(bundle);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Without a stored user id the upload is skipped and the service ends. Otherwise the file and
     * the id are sent as multipart parts, the file under the field name vcfFile with a wildcard
     * media type.
     */
    private void uploadBackupFile(String filePath) {
        final String authToken = getAuthToken();
        if (TextUtils.isEmpty(authToken)) {
            finishService();
        } else {
            File file = new File(filePath);
            ContactImportExportService service = ApiServices.createContactImportExportService();
            RequestBody authTokenPart = RequestBody.create(MediaType.parse("multipart/form-data"), authToken);
            MultipartBody.Part filePart = null;
            if (file != null) {
                RequestBody fbody = RequestBody.create(MediaType.parse("*/*"), file);
                filePart = MultipartBody.Part.createFormData("vcfFile", file.getName(), fbody);
            }
            // The notification changes to the upload stage before the call is enqueued; the result
            // arrives later in the callback.
            updateNotification("Uploading backup file on server");
            Call<JsonObject> uploadContactCall = service.uploadContact(filePart, authTokenPart);
            uploadContactCall.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    // The completed broadcast is sent for every HTTP response, before its status
                    // is checked, and through Context.sendBroadcast, not the local manager.
                    sendBroadcast(new Intent("action_backup_service_completed"));
                    if(response != null && response.isSuccessful()) {
                        StatusMessageResponse statusResultResponse = new Gson().fromJson(response.body(), StatusMessageResponse.class);
                        // Only status "1" counts as success, and then markBackupDone ends the
                        // service. Any other result ends it directly.
                        if (statusResultResponse != null && statusResultResponse.getStatus().equals("1")) {
                            Log.e(tag, statusResultResponse.getMessage());
                            Toast.makeText(ContactBackupService.this, "Contact backup successfully", Toast.LENGTH_SHORT).show();
                            updateNotification("Uploading backup file on server successfully");
                            markBackupDone();
                        } else {
                            finishService();
                        }
                    } else {
                        finishService();
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    if(t != null) {
                        Log.e(tag, "Error: "+t.getMessage());
                    }
                    // A transport failure ends the service without a toast; the error is logged
                    // only when a throwable is present.
                    finishService();
                }
            });
        }
    }

    /**
     * Same lookup as in the request service: the user id from the stored login JSON, or an empty
     * string when nothing is stored or it has no data.
     */
    private String getAuthToken() {
    	Gson gson = new Gson();
    	String contact = PrefsManager.getInstance(this).getString("LoginResponse");
        LoginResponse loginResponse = gson.fromJson(contact, LoginResponse.class);
    	if (loginResponse != null && loginResponse.getData() != null) {
    		return loginResponse.getData().getUserId();
    	} else return "";
    }

    /**
     * Rewrites the stored login JSON with backup status "1", so later readers of that preference
     * see the backup as done. finishService runs whether or not a login was stored.
     */
    public void markBackupDone() {
        Gson gson = new Gson();
        String contact = PrefsManager.getInstance(this).getString("LoginResponse");
        LoginResponse loginResponse = gson.fromJson(contact, LoginResponse.class);
        if (loginResponse != null && loginResponse.getData() != null) {
            loginResponse.getData().setBackupStatus("1");
            PrefsManager.getInstance(this).putString("LoginResponse", new Gson().toJson(loginResponse));
        }
        finishService();
    }
}
