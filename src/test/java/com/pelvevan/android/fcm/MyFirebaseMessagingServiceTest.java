/*
 * Robolectric tests that hand MyFirebaseMessagingService one MESSAGING_EVENT intent per
 * request_type code and check what follows: the notification it posts, the services it starts and
 * the local broadcasts it sends. Each test starts its own Backend with Ana signed in and Bo as the
 * sender. setUp registers a LocalBroadcastManager receiver that records action names into
 * broadcasts, which the tests read together with the shadow NotificationManager and
 * Await.startedService. The order in setUp matters: providers are installed and the contacts
 * permissions granted before FakeContactsProvider is registered, and the backend is started before
 * the two users are registered and Ana signs in. tearDown stops the backend and shuts the provider
 * after every test.
 */
package com.pelvevan.android.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pelvevan.android.activity.HomeActivity;
import com.pelvevan.android.service.ContactSyncService;
import com.pelvevan.android.service.DeleteContactService;
import com.pelvevan.android.service.InsertUpdateContactService;
import com.pelvevan.android.service.UpdateContactService;
import com.pelvevan.android.testing.Await;
import com.pelvevan.android.testing.Backend;
import com.pelvevan.android.testing.FakeContactsProvider;
import com.pelvevan.android.testing.Host;
import com.pelvevan.android.util.PrefsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Push messages as the stand-in delivers them to the app's messaging service, each naming a real
 * request and sender on the backend replacement. Ana is signed in on the device, Bo sends.
 */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    private Application app;
    private Backend backend;
    private FakeContactsProvider provider;
    /**
     * Backend user records; Backend.userId, Backend.token and Backend.defaultGroup read the id,
     * token and group from them.
     */
    private JsonObject ana;
    private JsonObject bo;
    /**
     * Action names in the order they arrive. JUnit 4 makes a new test instance for each test, so
     * the list starts empty in every test.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.installProviders();
        // Both contacts permissions are granted, so contact reads and writes by the code under
        // test find them granted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        provider = FakeContactsProvider.register();
        backend = Backend.start();
        ana = backend.register("anawolf", "Ana", "Wolf", "2025550123", "secret12");
        bo = backend.register("bostone", "Bo", "Stone", "2025550177", "secret12");
        Backend.signIn(app, ana);
        // Only these three actions are recorded; any other local broadcast is ignored.
        IntentFilter filter = new IntentFilter("action_request_log_notification");
        filter.addAction("action_friend_request_notification");
        filter.addAction("com.pelvevan.android.ACTION_CONTACT_UPDATE");
        // A receiver registered on LocalBroadcastManager only gets broadcasts sent through that
        // manager, not ones sent with Context.sendBroadcast.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        backend.stop();
        provider.shutdown();
    }

    /** Delivers a message as the stand-in does: the manifest's service for MESSAGING_EVENT, data as string extras. */
    private void deliver(String type, String fromUserId, String requestId) throws Exception {
        JsonObject data = new JsonObject();
        data.addProperty("request_type", type);
        data.addProperty("from_user_id", fromUserId);
        // A null requestId leaves the key out of the payload; any other value, empty included, is
        // sent as given.
        if (requestId != null) {
            data.addProperty("request_id", requestId);
        }
        // Setting the package limits resolution to this app. Both "alert" and "data" go as string
        // extras, with data carrying the JSON object serialized.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName())
                .putExtra("alert", "Bo Stone: " + type).putExtra("data", data.toString());
        // Fails here, before the service runs, if the manifest no longer maps MESSAGING_EVENT to
        // MyFirebaseMessagingService.
        assertEquals(MyFirebaseMessagingService.class.getName(),
                app.getPackageManager().resolveService(event, 0).serviceInfo.name);
        // create() then startCommand(flags 0, startId 1) runs the service's onStartCommand with
        // the event intent.
        Robolectric.buildService(MyFirebaseMessagingService.class, event).create().startCommand(0, 1);
    }


    /** The single notification shown, checked to open HomeActivity with the message's type and sender. */
    private void assertNotificationOpensHome(String type, String fromUserId) {
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // Exactly one notification is required, so a second delivery must replace the first rather
        // than add to it.
        assertEquals(1, shown.size());
        // getSavedIntent unwraps the PendingIntent to the Intent it would launch.
        Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(type, open.getStringExtra("RequestType"));
        assertEquals(fromUserId, open.getStringExtra("FromId"));
    }

    private int notificationCount() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().size();
    }

    private void befriend(JsonObject sender, JsonObject receiver) throws Exception {
        // Each side uses its own default group.
        backend.befriend(sender, Backend.defaultGroup(sender), receiver, Backend.defaultGroup(receiver));
    }

    /** Bo, already Ana's friend, stops sharing his email with her: the server stores a change request for Ana. */
    private String boChangesWhatAnaSees() throws Exception {
        // update_friend acts on an existing friendship, so Bo and Ana are made friends first.
        befriend(bo, ana);
        JsonObject update = new JsonObject();
        update.addProperty("from_user_id", Backend.userId(bo));
        update.addProperty("to_user_id", Backend.userId(ana));
        JsonArray keep = new JsonArray();
        // The permission list holds only the more_id of Bo's first phone entry.
        keep.add(bo.getAsJsonObject("data").getAsJsonArray("phone").get(0).getAsJsonObject().get("more_id"));
        update.add("permission_id", keep);
        // A status of "1" means the backend accepted the update; without it no change request
        // would exist to return.
        assertEquals("1", backend.post("update_friend", Backend.token(bo), update).get("status").getAsString());
        return changeRequest().get("request_id").getAsString();
    }

    private JsonObject changeRequest() throws Exception {
        JsonObject list = new JsonObject();
        list.addProperty("user_id", Backend.userId(ana));
        list.addProperty("is_updated", "1");
        // Returns the first entry of the reply's data array, and throws when the array is empty.
        // The test at 161 polls this reply for is_updated.
        return backend.post("my_change_request", Backend.token(ana), list).getAsJsonArray("data").get(0).getAsJsonObject();
    }

    /** A device contact linked to a Via user by its "Via" IM row, as the app writes them. */
    private long addViaContact(String name, String username) {
        // The raw contact has no phones or emails. The IM row added next holds the username that
        // ties it to the backend user.
        long raw = FakeContactsProvider.addContact(app.getContentResolver(), name, new String[0], new String[0]);
        FakeContactsProvider.addViaHandle(app.getContentResolver(), raw, username);
        return raw;
    }

    @Test
    public void changeRequestUpdatesTheSendersContactMarksTheRequestAndReloadsTheLogs() throws Exception {
        String requestId = boChangesWhatAnaSees();
        // The device contact is added after the change request exists, so the message finds Bo as
        // a linked contact.
        addViaContact("Bo Stone", "bostone");

        deliver("2", Backend.userId(bo), requestId);

        assertNotificationOpensHome("2", Backend.userId(bo));
        Intent update = Await.startedService(UpdateContactService.class, 5000);
        assertNotNull("the linked contact is updated from the request", update);
        // The FromUser extra is a JSON string, and Bo's username must appear in it.
        assertTrue(update.getStringExtra("FromUser").contains("bostone"));
        assertNotNull(Await.startedService(ContactSyncService.class, 5000));
        assertTrue(broadcasts.contains("action_request_log_notification"));
        assertTrue(broadcasts.contains("com.pelvevan.android.ACTION_CONTACT_UPDATE"));
        // Polls the backend for up to 5000 ms until the request's is_updated turns "1".
        assertTrue("the request is marked applied",
                Await.until(() -> "1".equals(changeRequest().get("is_updated").getAsString()), 5000));
    }

    @Test
    public void profileChangeOfAFriendSyncsWhenTheSenderIsADeviceContact() throws Exception {
        // Bo has a device contact here, which is the case the test name calls for.
        addViaContact("Bo Stone", "bostone");

        // Type "3" carries no request id: its handler runs apart from the ones that need it.
        deliver("3", Backend.userId(bo), null);

        assertNotificationOpensHome("3", Backend.userId(bo));
        assertNotNull(Await.startedService(ContactSyncService.class, 5000));
        // Polled rather than checked once, so a broadcast sent after the sync service starts still
        // counts.
        assertTrue(Await.until(() -> broadcasts.contains("com.pelvevan.android.ACTION_CONTACT_UPDATE"), 5000));
    }

    @Test
    public void removalDeletesTheSendersContactWithoutANotification() throws Exception {
        long raw = addViaContact("Bo Stone", "bostone");

        // Type "4" is a removal. The empty request id is still sent under request_id.
        deliver("4", Backend.userId(bo), "");

        assertEquals(0, notificationCount());
        Intent delete = Await.startedService(DeleteContactService.class, 5000);
        // The delete intent names the sender by his backend id, not by the device contact id.
        assertEquals(Backend.userId(bo), delete.getStringExtra("UserId"));
        // Robolectric only records started services, so the test runs DeleteContactService itself.
        Robolectric.buildIntentService(DeleteContactService.class, delete).create().startCommand(0, 1);
        assertTrue(Await.until(() -> broadcasts.contains("com.pelvevan.android.ACTION_CONTACT_UPDATE"), 5000));
        android.database.Cursor c = app.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                null, ContactsContract.RawContacts._ID + " = ?", new String[]{String.valueOf(raw)}, null);
        // No raw contact is left with the id that addViaContact returned.
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void syncMessageSyncsAndReloadsTheFriendRequests() throws Exception {
        deliver("5", Backend.userId(bo), "");

        assertNotificationOpensHome("5", Backend.userId(bo));
        assertNotNull(Await.startedService(ContactSyncService.class, 5000));
        assertTrue(broadcasts.contains("com.pelvevan.android.ACTION_CONTACT_UPDATE"));
        assertTrue(broadcasts.contains("action_friend_request_notification"));
    }

    @Test
    public void acceptedRequestInsertsTheAccepterAsAContact() throws Exception {
        // Ana is passed as the sender here, the reverse of boChangesWhatAnaSees.
        befriend(ana, bo);

        deliver("6", Backend.userId(bo), "");

        assertNotificationOpensHome("6", Backend.userId(bo));
        assertTrue(broadcasts.contains("action_friend_request_notification"));
        Intent insert = Await.startedService(InsertUpdateContactService.class, 5000);
        assertNotNull("the accepter is written to the device contacts", insert);
        // The insert intent carries the accepter's first name and username from the backend
        // record.
        assertEquals("Bo", insert.getStringExtra("FirstName"));
        assertEquals("bostone", insert.getStringExtra("Username"));
    }

    @Test
    public void noNotificationWhenTheUserTurnedThemOffOrIsSignedOut() throws Exception {
        // The flag is changed on the local record and then stored again by signing in a second
        // time.
        ana.getAsJsonObject("data").addProperty("is_notification_on", "0");
        Backend.signIn(app, ana);
        deliver("5", Backend.userId(bo), "");
        assertEquals(0, notificationCount());
        // The notification is suppressed, but the sync service is still started.
        assertNotNull("the action still runs", Await.startedService(ContactSyncService.class, 5000));

        // Signed out: nothing stored, a change request message is dropped without a crash.
        String requestId = boChangesWhatAnaSees();
        // Clearing PrefsManager drops the stored session, so Ana is signed out.
        PrefsManager.getInstance(app).clear();
        deliver("2", Backend.userId(bo), requestId);
        // The first half posted no notification either, so this count covers the change-request
        // message alone.
        assertEquals(0, notificationCount());
    }

    @Test
    public void messageWithoutARequestIdStillNotifiesAndReloadsTheHomeLists() throws Exception {
        deliver("5", Backend.userId(bo), null);

        assertNotificationOpensHome("5", Backend.userId(bo));
        assertTrue(broadcasts.contains("action_friend_request_notification"));

        // A later message, the first not yet opened: its notification opens the later message.
        deliver("3", Backend.userId(bo), null);
        assertNotificationOpensHome("3", Backend.userId(bo));
    }
}
