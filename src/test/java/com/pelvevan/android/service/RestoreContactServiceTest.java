/*
 * Robolectric tests that back device contacts up with the app's own backup service and then
 * restore that backup into a fake contacts provider. Setup signs in a freshly registered account
 * and registers a local-broadcast receiver that records the restore start, completed and error
 * actions in order. backUp runs ContactBackupService and waits both for the upload and for its
 * running flag to clear. restore starts RestoreContactService with that backup and waits on the
 * restore flag. rows and contactCount read the provider so the device contacts can be compared
 * before and after.
 */
package com.pelvevan.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pelvevan.android.api.responsemodel.VcfFileListResponse;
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

/** Restoring a server backup into the device contacts, signed in against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class RestoreContactServiceTest {
    private Application app;
    private Backend backend;
    private FakeContactsProvider provider;
    private JsonObject account;
    /**
     * Filled by the receiver in the order the broadcasts arrive; JUnit makes a new instance for
     * each test, so the list starts empty.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.installProviders();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        provider = FakeContactsProvider.register();
        backend = Backend.start();
        account = backend.register("anawolf", "Ana", "Wolf", "2025550123", "secret12");
        Backend.signIn(app, account);
        // All three restore actions share one filter, so broadcasts shows their exact order and
        // any error.
        IntentFilter filter = new IntentFilter(RestoreContactService.ACTION_RESTORE_SERVICE_START);
        filter.addAction(RestoreContactService.ACTION_RESTORE_SERVICE_COMPLETED);
        filter.addAction(RestoreContactService.ACTION_RESTORE_SERVICE_ERROR);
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

    /** Runs the app's backup of the device contacts and returns the newest backup on the server. */
    private VcfFileListResponse.Datum backUp() throws Exception {
        ContactBackupService.startAction(app, "action_backup_contact", null);
        // The started intent is fetched from the queue and the service is created and started
        // there.
        Robolectric.buildService(ContactBackupService.class, Await.startedService(ContactBackupService.class, 5000)).create().startCommand(0, 1);
        JsonObject body = new JsonObject();
        body.addProperty("auth_token", Backend.userId(account));
        JsonArray list = Await.until(() -> {
            JsonArray data = backend.post("vcf_file_list", Backend.token(account), body).getAsJsonArray("data");
            // An empty list maps to null, so the poll keeps going until the upload appears, for up
            // to 10 seconds.
            return data.size() > 0 ? data : null;
        }, 10000);
        // Waiting for the backup flag to clear keeps the backup service from still running when
        // the restore starts.
        Await.until(() -> !PrefsManager.getInstance(app).getBoolean("key_backup_service_is_running"), 5000);
        // Each test backs up once, so the list holds only the entry just uploaded.
        return new Gson().fromJson(list.get(0), VcfFileListResponse.Datum.class);
    }

    private void restore(VcfFileListResponse.Datum backup) throws Exception {
        RestoreContactService.startRestore(app, RestoreContactService.ACTION_RESTORE_CONTACT, backup);
        Robolectric.buildService(RestoreContactService.class, Await.startedService(RestoreContactService.class, 5000)).create().startCommand(0, 1);
        // The restore flag is set by the time startCommand returns, before any polling.
        assertTrue(PrefsManager.getInstance(app).getBoolean("KEY_RESTORE_SERVICE_IS_RUNNING"));
        assertTrue("the restore ends", Await.until(
                () -> !PrefsManager.getInstance(app).getBoolean("KEY_RESTORE_SERVICE_IS_RUNNING"), 15000));
    }

    /** Every data row of the device, as "mimetype-suffix|data1|data2|data3|...", sorted. */
    private List<String> rows(String... columns) {
        List<String> rows = new ArrayList<>();
        Cursor c = app.getContentResolver().query(Data.CONTENT_URI, columns, null, null, null);
        while (c.moveToNext()) {
            // The mimetype is cut after its last '/', so "vnd.android.cursor.item/phone_v2"
            // becomes "phone_v2".
            StringBuilder row = new StringBuilder(c.getString(0).substring(c.getString(0).lastIndexOf('/') + 1));
            for (int i = 1; i < columns.length; i++) {
                // Null columns print as "null", which the expected strings rely on.
                row.append('|').append(c.getString(i));
            }
            rows.add(row.toString());
        }
        c.close();
        // Sorting makes the comparison independent of the provider's row order.
        java.util.Collections.sort(rows);
        return rows;
    }

    private int contactCount() {
        Cursor c = app.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    @Test
    public void restoreReplacesTheDeviceContactsWithTheBackup() throws Exception {
        FakeContactsProvider.addContact(app.getContentResolver(), "Bo Chan", new String[]{"+44 20 7946 0000"}, new String[0]);
        VcfFileListResponse.Datum backup = backUp();
        // Cy Dee is added only after the backup, so a restore that replaces everything must remove
        // Cy.
        FakeContactsProvider.addContact(app.getContentResolver(), "Cy Dee", new String[]{"+1 202 555 0111"}, new String[0]);
        assertEquals(2, contactCount());

        restore(backup);

        // Bo alone is left, with just his name and phone rows.
        assertEquals(1, contactCount());
        assertEquals("[name|Bo Chan, phone_v2|+44 20 7946 0000]", rows(Data.MIMETYPE, Data.DATA1).toString());
        // Exactly start then completed, with no error broadcast.
        assertEquals("[" + RestoreContactService.ACTION_RESTORE_SERVICE_START + ", "
                + RestoreContactService.ACTION_RESTORE_SERVICE_COMPLETED + "]", broadcasts.toString());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("the progress notification is gone", 0, shadowOf(notifications).size());
    }

    @Test
    public void aRoundTripKeepsNamesPhonesEmailsAddressesAndImRows() throws Exception {
        long id = FakeContactsProvider.addContact(app.getContentResolver(), "Dana Ross",
                new String[]{"+1 202 555 0122", "+1 202 555 0133"}, new String[]{"dana@example.org"});
        ContentValues postal = new ContentValues();
        // The postal row is attached to the id addContact returned, next to the contact's name,
        // phone and email rows.
        postal.put(Data.RAW_CONTACT_ID, id);
        postal.put(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
        postal.put(StructuredPostal.STREET, "1 Main St");
        postal.put(StructuredPostal.CITY, "Springfield");
        postal.put(StructuredPostal.REGION, "IL");
        postal.put(StructuredPostal.COUNTRY, "USA");
        postal.put(StructuredPostal.TYPE, StructuredPostal.TYPE_HOME);
        app.getContentResolver().insert(Data.CONTENT_URI, postal);
        FakeContactsProvider.addViaHandle(app.getContentResolver(), id, "danaross");
        // DATA1 to DATA8 and DATA10 hold the type, label, street, city, region and country values
        // checked below.
        String[] columns = {Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA4, Data.DATA5,
                Data.DATA6, Data.DATA7, Data.DATA8, Data.DATA10};

        VcfFileListResponse.Datum backup = backUp();
        // Deleting every raw contact leaves only what the restore writes back.
        app.getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI, null, null);
        restore(backup);

        // Restored rows carry their type as a custom label: "mobile" and "home" as the backup
        // lowercased them, the address label as the backup wrote it.
        assertEquals("[email_v2|dana@example.org|0|home|null|null|null|null|null|null, "
                + "im|danaross|null|null|null|-1|Via|null|null|null, "
                + "name|Dana Ross|Dana|Ross|null|null|null|null|null|null, "
                + "phone_v2|+1 202 555 0122|0|mobile|null|null|null|null|null|null, "
                + "phone_v2|+1 202 555 0133|0|mobile|null|null|null|null|null|null, "
                + "postal-address_v2|null|0|Home|1 Main St|null|null|Springfield|IL|USA]", rows(columns).toString());
    }

    @Test
    public void anImWithAnEmptyHandleLeavesTheOtherRowsRestored() throws Exception {
        long id = FakeContactsProvider.addContact(app.getContentResolver(), "Eve Park", new String[]{"+1 202 555 0144"}, new String[0]);
        // The Via handle is an empty string, to check that such an IM row does not stop the others
        // from being restored.
        FakeContactsProvider.addViaHandle(app.getContentResolver(), id, "");

        VcfFileListResponse.Datum backup = backUp();
        app.getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI, null, null);
        restore(backup);

        // The IM row comes back with empty data, and the name and phone rows are restored beside
        // it.
        assertEquals("[im|, name|Eve Park, phone_v2|+1 202 555 0144]", rows(Data.MIMETYPE, Data.DATA1).toString());
    }
}
