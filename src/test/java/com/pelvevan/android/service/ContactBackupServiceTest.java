/*
 * Robolectric tests that run the contact backup the way the home screen starts it, against a fake
 * contacts provider and a backend that the test runs itself. Setup signs in a freshly registered
 * account; teardown stops the backend and the provider. openHome builds HomeActivity and searches
 * the started-service queue for a ContactBackupService intent, and runBackupFromHome creates that
 * service and starts it by hand. The tests then poll two things until the worker has finished: the
 * backend's vcf_file_list endpoint and the backup running flag in PrefsManager.
 */
package com.pelvevan.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.pelvevan.android.activity.HomeActivity;
import com.pelvevan.android.api.responsemodel.LoginResponse;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import ezvcard.Ezvcard;
import ezvcard.VCard;

/** Backing the device contacts up to the server, as the home screen starts it. */
@RunWith(RobolectricTestRunner.class)
public class ContactBackupServiceTest {
    private Application app;
    private Backend backend;
    private FakeContactsProvider provider;
    /**
     * Registered account JSON, used both for signing in and for the user id and token that
     * vcf_file_list needs.
     */
    private JsonObject account;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.installProviders();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        provider = FakeContactsProvider.register();
        backend = Backend.start();
        // The account must exist on the backend before signIn stores it, so these two steps keep
        // this order.
        account = backend.register("anawolf", "Ana", "Wolf", "2025550123", "secret12");
        Backend.signIn(app, account);
    }

    @After
    public void tearDown() {
        backend.stop();
        provider.shutdown();
    }

    /** Opens the home screen and returns the backup it starts, or null. */
    private Intent openHome() {
        Robolectric.buildActivity(HomeActivity.class, HomeActivity.getStartIntent(app)).setup();
        Intent backup = null;
        // Each getNextStartedService call takes one intent off the queue, so the loop stops at the
        // first backup intent or when the queue runs dry, and intents scanned here are gone for
        // later calls.
        for (Intent started = shadowOf(app).getNextStartedService(); started != null && backup == null;
                started = shadowOf(app).getNextStartedService()) {
            // Intents without a component are skipped rather than dereferenced, so an implicit
            // start cannot end the search with a NullPointerException.
            if (started.getComponent() != null
                    && ContactBackupService.class.getName().equals(started.getComponent().getClassName())) {
                backup = started;
            }
        }
        return backup;
    }

    /**
     * Opens the home screen and starts the backup service it starts. The main looper is not run
     * after the start, so the worker's progress can't replace the first notification before a test reads it.
     */
    private void runBackupFromHome() {
        Intent backup = openHome();
        assertNotNull("the home screen starts the backup", backup);
        // Only create() goes through the controller; flags 0 and start id 1 are passed to
        // onStartCommand directly.
        Robolectric.buildService(ContactBackupService.class, backup).create().get().onStartCommand(backup, 0, 1);
    }

    private JsonObject backups() throws Exception {
        JsonObject body = new JsonObject();
        // The auth_token field carries the user id, while the real token goes as a separate
        // argument to post.
        body.addProperty("auth_token", Backend.userId(account));
        return backend.post("vcf_file_list", Backend.token(account), body);
    }

    private boolean running() {
        // True while the backup is in progress; the tests treat false as the end of the backup.
        return PrefsManager.getInstance(app).getBoolean("key_backup_service_is_running");
    }

    @Test
    public void homeBacksEveryContactUpAsAVCardAndStoresTheBackupFlag() throws Exception {
        FakeContactsProvider.addContact(app.getContentResolver(), "Bo Chan",
                new String[]{"+44 20 7946 0000"}, new String[]{"bo@example.org"});
        FakeContactsProvider.addContact(app.getContentResolver(), "Cy Dee", new String[]{"+1 202 555 0111"}, new String[0]);

        runBackupFromHome();
        // The flag is already set when onStartCommand returns, before any polling.
        assertTrue(running());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        assertEquals("Backing up contacts", shadowOf(notifications).getNotification(1234)
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Await returns null if the condition is not met in time, so the single uploaded backup
        // must show up within 10 seconds.
        assertNotNull(Await.until(() -> backups().getAsJsonArray("data").size() == 1, 10000));
        // Waiting for the flag to clear lets the later checks on the file, the toast and the
        // stored login response see the finished state.
        Await.until(() -> !running(), 5000);

        // Cards come back in the order the contacts were added, so index 0 is Bo Chan.
        List<VCard> cards = Ezvcard.parse(new File(app.getFilesDir(), "Via/contact.vcf")).all();
        assertEquals(2, cards.size());
        assertEquals("Bo Chan", cards.get(0).getFormattedName().getValue());
        assertEquals("Bo", cards.get(0).getStructuredName().getGiven());
        assertEquals("Chan", cards.get(0).getStructuredName().getFamily());
        assertEquals("+44 20 7946 0000", cards.get(0).getTelephoneNumbers().get(0).getText());
        assertEquals("bo@example.org", cards.get(0).getEmails().get(0).getValue());
        assertEquals("Contact backup successfully", ShadowToast.getTextOfLatestToast());
        LoginResponse stored = new com.google.gson.Gson().fromJson(
                PrefsManager.getInstance(app).getString("LoginResponse"), LoginResponse.class);
        // A finished backup records "1" as the backup status inside the stored login response.
        assertEquals("1", stored.getData().getBackupStatus());
        assertEquals("the progress notification is gone", 0, shadowOf(notifications).size());
        // The second openHome sees that stored status and starts no backup service, so it returns
        // null.
        assertNull("with the backup flag stored, the home screen skips the backup", openHome());
    }

    @Test
    public void aBackupOfNoContactsStoresNothingAndEnds() throws Exception {
        // No contacts are added, yet the service still has to clear its running flag.
        runBackupFromHome();
        assertTrue(Await.until(() -> !running(), 10000));
        assertEquals(0, backups().getAsJsonArray("data").size());
        LoginResponse stored = new com.google.gson.Gson().fromJson(
                PrefsManager.getInstance(app).getString("LoginResponse"), LoginResponse.class);
        // With nothing uploaded, the stored backup status stays "0".
        assertEquals("0", stored.getData().getBackupStatus());
    }
}
