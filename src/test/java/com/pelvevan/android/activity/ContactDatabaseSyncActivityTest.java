package com.pelvevan.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ProgressBar;

import com.pelvevan.android.R;
import com.pelvevan.android.contact.ContactStore;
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
import org.robolectric.android.controller.ActivityController;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

/** The first contact import after sign-in: device contacts into the app database, then home. */
@RunWith(RobolectricTestRunner.class)
public class ContactDatabaseSyncActivityTest {
    private Application app;
    private Backend backend;
    private FakeContactsProvider provider;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.installProviders();
        backend = Backend.start();
        Backend.signIn(app, backend.register("anawolf", "Ana", "Wolf", "2025550123", "secret12"));
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        provider = FakeContactsProvider.register();
    }

    @After
    public void tearDown() {
        provider.shutdown();
        backend.stop();
    }

    /** Waits for the screen to open home, skipping the services it starts on the way. */
    private Intent awaitHome(ContactDatabaseSyncActivity activity) throws Exception {
        return Await.until(() -> {
            Intent next = shadowOf(activity).getNextStartedActivity();
            return next != null && HomeActivity.class.getName().equals(next.getComponent().getClassName()) ? next : null;
        }, 10000);
    }

    @Test
    public void importsTheDeviceContactsWithProgressThenOpensHome() throws Exception {
        long ana = FakeContactsProvider.addContact(app.getContentResolver(), "Ana Lee",
                new String[]{"+1 202 555 0100"}, new String[]{"ana@example.org"});
        FakeContactsProvider.addContact(app.getContentResolver(), "Bo Chan",
                new String[]{"+44 20 7946 0000"}, new String[0]);

        ContactDatabaseSyncActivity activity = Robolectric.buildActivity(ContactDatabaseSyncActivity.class,
                ContactDatabaseSyncActivity.createIntent(app)).setup().get();

        assertNotNull("home opens after the import", awaitHome(activity));
        ProgressBar progress = activity.findViewById(R.id.pbProgress);
        assertEquals(2, progress.getMax());
        assertEquals(2, progress.getProgress());
        assertTrue(activity.isFinishing());
        assertTrue(PrefsManager.getInstance(app).getBoolean("is_first_after_login"));
        assertEquals("Ana Lee", ContactStore.create(app).queryContact(String.valueOf(ana)).displayName);
    }

    @Test
    public void withNoDeviceContactsItGoesStraightHome() throws Exception {
        ContactDatabaseSyncActivity activity = Robolectric.buildActivity(ContactDatabaseSyncActivity.class,
                ContactDatabaseSyncActivity.createIntent(app)).setup().get();

        assertNotNull(awaitHome(activity));
        assertTrue(activity.isFinishing());
        assertTrue(PrefsManager.getInstance(app).getBoolean("is_first_after_login"));
    }

    @Test
    public void aDenialThatMayBeAskedAgainClosesTheScreen() {
        String[] contacts = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
        shadowOf(app).denyPermissions(contacts);
        ContactDatabaseSyncActivity activity = Robolectric.buildActivity(ContactDatabaseSyncActivity.class,
                ContactDatabaseSyncActivity.createIntent(app)).setup().get();
        for (String permission : contacts) {
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        activity.onRequestPermissionsResult(120, contacts, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aScreenDestroyedDuringTheImportNeitherOpensHomeNorMarksTheImport() {
        FakeContactsProvider.addContact(app.getContentResolver(), "Ana Lee", new String[]{"+1 202 555 0100"}, new String[0]);
        TestScheduler io = new TestScheduler();
        RxJavaHooks.setOnIOScheduler(scheduler -> io);
        try {
            ActivityController<ContactDatabaseSyncActivity> screen = Robolectric.buildActivity(ContactDatabaseSyncActivity.class,
                    ContactDatabaseSyncActivity.createIntent(app)).setup();
            io.triggerActions();
            shadowOf(Looper.getMainLooper()).idle();
            screen.pause().stop().destroy();
            io.triggerActions();
            shadowOf(Looper.getMainLooper()).idle();

            assertNull(shadowOf(screen.get()).getNextStartedActivity());
            assertFalse(PrefsManager.getInstance(app).getBoolean("is_first_after_login"));
        } finally {
            RxJavaHooks.setOnIOScheduler(null);
        }
    }
}
