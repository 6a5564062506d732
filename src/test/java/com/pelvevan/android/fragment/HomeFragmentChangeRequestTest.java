/*
 * A Robolectric test of the change-request sub-tab on the Home screen. Scenario.make from
 * ChangeRequestServicesTest sets up the backend users, a pending change request and a device
 * contact, and the test signs in as s.bo. It opens main tab 0 and sub-tab 1, polls for the first
 * row and taps its right action. It then calls UpdateContactService.updateContacts directly with
 * the FromUser extra parsed by Gson. Finally it checks the device contact and the backend flag,
 * and polls until the refetched row offers Revert.
 */
package com.pelvevan.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pelvevan.android.R;
import com.pelvevan.android.activity.HomeActivity;
import com.pelvevan.android.service.ChangeRequestServicesTest.Scenario;
import com.pelvevan.android.service.UpdateContactService;
import com.pelvevan.android.testing.Await;
import com.pelvevan.android.testing.Backend;
import com.pelvevan.android.testing.FakeContactsProvider;
import com.pelvevan.android.testing.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The change-request tab of Home: a friend's edit is listed, and its swipe action applies it to the device contact. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentChangeRequestTest {
    private Application app;
    private Backend backend;
    private FakeContactsProvider provider;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.installProviders();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        provider = FakeContactsProvider.register();
        backend = Backend.start();
    }

    @After
    public void tearDown() {
        backend.stop();
        provider.shutdown();
    }

    private static View changeRow(HomeActivity home) {
        RecyclerView list = home.findViewById(R.id.rv_home);
        // Returns null while the list has no children, so Await.until keeps polling.
        return list.getChildCount() == 0 ? null : list.getChildAt(0);
    }

    @Test
    public void swipeUpdateAppliesTheListedRequestAndMarksIt() throws Exception {
        Scenario s = Scenario.make(backend, app.getContentResolver());
        Backend.signIn(app, s.bo);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, HomeActivity.getStartIntent(app)).setup().get();
        ((TabLayout) home.findViewById(R.id.tl_home_main)).getTabAt(0).select();
        shadowOf(Looper.getMainLooper()).idle();
        TabLayout tabs = home.findViewById(R.id.tl_home);
        // Confirms that tab 1 is the change-request tab before selecting it.
        assertEquals(home.getString(R.string.R_string_change_request), tabs.getTabAt(1).getText().toString());
        tabs.getTabAt(1).select();

        View row = Await.until(() -> changeRow(home), 5000);
        assertNotNull("the change request is listed", row);
        assertEquals("Ana Friend", ((TextView) row.findViewById(R.id.tv_list_item_friend_requests_name)).getText().toString());
        assertEquals("Ana Friend updated contact details",
                ((TextView) row.findViewById(R.id.tv_list_item_friend_requests_label)).getText().toString());
        assertEquals("Update", ((TextView) row.findViewById(R.id.tvActionRight)).getText().toString());

        // rlRightSide holds the right action, labelled "Update".
        row.findViewById(R.id.rlRightSide).performClick();
        Intent update = Await.startedService(UpdateContactService.class, 5000);
        assertNotNull("the change goes to the device contact", update);
        // Calls updateContacts directly with the parsed FromUser, which bypasses onHandleIntent.
        Robolectric.buildIntentService(UpdateContactService.class, update).create().get().updateContacts(app,
                new com.google.gson.Gson().fromJson(update.getStringExtra("FromUser"),
                        com.pelvevan.android.api.responsemodel.RequestDetailsResponse.FromUser.class));
        String contact = Scenario.deviceContact(app.getContentResolver());
        // The device contact dump must now hold the phone row from the change.
        assertTrue(contact, contact.contains("phone_v2=+1 2025550199"));
        // Polls up to 5000 ms for the backend to mark the request applied.
        assertEquals("1", Await.until(() -> "1".equals(s.isUpdated(backend)) ? "1" : null, 5000));
        // The list is fetched again and the row now offers the revert.
        assertEquals("Revert", Await.until(() -> {
            View again = changeRow(home);
            String action = again == null ? null : ((TextView) again.findViewById(R.id.tvActionRight)).getText().toString();
            return "Revert".equals(action) ? action : null;
        }, 5000));
    }
}
