/*
 * Drives the home screen under Robolectric against a local test backend, with one user registered
 * and signed in before each test and the backend stopped after it. Every test builds the activity
 * through start, which also drains the main looper so that tab and fragment changes made in posted
 * work are done before anything is read. The tests check the opening tab and the fragment behind
 * each tab, how notification extras route to another screen or stay home, the power-save fetch
 * that starts the contact insert service, and the order of permission requests and what the
 * storage grant starts.
 */
package com.pelvevan.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;

import com.google.gson.JsonObject;
import com.pelvevan.android.R;
import com.pelvevan.android.fragment.ContactsFragment;
import com.pelvevan.android.fragment.HomeFragment;
import com.pelvevan.android.fragment.SearchFragment;
import com.pelvevan.android.fragment.SettingsFragment;
import com.pelvevan.android.fragment.ViaFragment;
import com.pelvevan.android.service.ContactBackupService;
import com.pelvevan.android.service.InsertUpdateContactService;
import com.pelvevan.android.testing.Await;
import com.pelvevan.android.testing.Backend;
import com.pelvevan.android.testing.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The home screen: its tabs, the notification extras and the pending-requests fetch, signed in. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private Application app;
    private Backend backend;
    /**
     * Registration reply of the signed-in user; tests pass it to befriend and defaultGroup to
     * build relations on the backend.
     */
    private JsonObject me;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.installProviders();
        backend = Backend.start();
        me = backend.register("anawolf", "Ana", "Wolf", "2025550123", "secret12");
        // Signing in with the reply makes every activity built in a test start as this user.
        Backend.signIn(app, me);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private HomeActivity start(Intent intent) {
        // setup() runs create, start, resume and visible, and the idle that follows runs whatever
        // those callbacks posted, so tabs and fragments exist on return.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return home;
    }

    private Fragment shown(HomeActivity home) {
        // Reads whichever fragment occupies the content container, so it shows the latest
        // transaction only after the looper has been idled.
        return home.getSupportFragmentManager().findFragmentById(R.id.content_main);
    }

    @Test
    public void opensOnTheViaTabAndEachTabShowsItsFragment() {
        HomeActivity home = start(HomeActivity.getStartIntent(app));
        TabLayout tabs = home.findViewById(R.id.tl_home_main);
        // Position 2 is the third tab, which the expected array below maps to ViaFragment.
        assertEquals(2, tabs.getSelectedTabPosition());
        assertTrue(shown(home) instanceof ViaFragment);

        Class<?>[] expected = {HomeFragment.class, ContactsFragment.class, ViaFragment.class,
                SearchFragment.class, SettingsFragment.class};
        // Visits 0, 1, 3 and 4, then returns to 2, so the starting tab is also checked after being
        // left; selecting the already selected tab first would not be a change of tab.
        for (int i : new int[]{0, 1, 3, 4, 2}) {
            tabs.getTabAt(i).select();
            // Idling commits the fragment transaction started by the selection before shown reads
            // the container.
            ShadowLooper.idleMainLooper();
            assertEquals(expected[i], shown(home).getClass());
        }
    }

    @Test
    public void notificationExtrasOpenTheSendersDetailsOrTheHomeTab() {
        // Both request types must start the details screen for the sender, passing FromId on as
        // UserId; each pass builds a fresh activity.
        for (String type : new String[]{"5", "6"}) {
            Intent intent = HomeActivity.getStartIntent(app).putExtra("RequestType", type).putExtra("FromId", "42");
            HomeActivity home = start(intent);
            // getNextStartedActivity removes the intent it returns, so each pass sees only its own
            // start.
            Intent next = shadowOf(home).getNextStartedActivity();
            assertEquals(SearchUserDetailsActivity.class.getName(), next.getComponent().getClassName());
            assertEquals("42", next.getStringExtra("UserId"));
        }
        // Type "2" with the same sender id opens no other screen and leaves the user on tab 0 with
        // HomeFragment shown.
        HomeActivity home = start(HomeActivity.getStartIntent(app).putExtra("RequestType", "2").putExtra("FromId", "42"));
        assertEquals(0, ((TabLayout) home.findViewById(R.id.tl_home_main)).getSelectedTabPosition());
        assertTrue(shown(home) instanceof HomeFragment);
    }

    @Test
    public void inPowerSaveModeTheQueuedAcceptanceIsFetchedAndTheSenderSaved() throws Exception {
        // Bo accepts Ana's request: the server queues a "6" item for Ana.
        JsonObject bo = backend.register("bochan", "Bo", "Chan", "2025550188", "secret12");
        // Each side uses its default group, so the backend ends with the two as friends.
        backend.befriend(me, Backend.defaultGroup(me), bo, Backend.defaultGroup(bo));

        // The flag is set before the activity starts so it is already on when the activity is
        // created.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);
        HomeActivity home = start(HomeActivity.getStartIntent(app));
        // Waits up to five seconds for the service start; its extras carry the accepting user's
        // first name taken from the fetched item.
        Intent insert = Await.startedService(InsertUpdateContactService.class, 5000);
        assertNotNull(insert);
        assertEquals("Bo", insert.getStringExtra("FirstName"));
    }

    @Test
    public void storageIsAskedFirstAndItsGrantStartsTheBackupThenContactsAreAsked() throws Exception {
        HomeActivity home = start(HomeActivity.getStartIntent(app));
        // The first permission request after start carries request code 111.
        assertEquals(111, shadowOf(home).getLastRequestedPermission().requestCode);

        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(app).grantPermissions(storage);
        // Robolectric answers no permission dialog, so the result is delivered by hand; the grant
        // on the shadow comes first so checks made inside the handler see the permissions held.
        home.onRequestPermissionsResult(111, storage, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertNotNull(Await.startedService(ContactBackupService.class, 5000));
        // Once the backup service is started, the latest request carries code 120, the contacts
        // request the test name refers to.
        assertEquals(120, shadowOf(home).getLastRequestedPermission().requestCode);
    }
}
