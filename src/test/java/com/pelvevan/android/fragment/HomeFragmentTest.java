/*
 * Robolectric tests of the friend-requests list on the Home tab. In setUp, three users are
 * registered, Bo and Cy send requests to Ana, and Ana signs in, so the list loaded by openHome
 * holds two rows. Tests tap a row's left side to open HomeBottomSheetDialogFragment, which is
 * found in HomeFragment's child manager, or its right side to open
 * ConfirmBottomSheetDialogFragment, found in the activity's manager. They read the resulting state
 * through backend.lookUp, and IntentServices the app starts are run by hand.
 */
package com.pelvevan.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.pelvevan.android.testing.Screens.sheet;
import static com.pelvevan.android.testing.Screens.shows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pelvevan.android.R;
import com.pelvevan.android.activity.HomeActivity;
import com.pelvevan.android.service.CreateContactService;
import com.pelvevan.android.service.InsertUpdateContactService;
import com.pelvevan.android.testing.Await;
import com.pelvevan.android.testing.Backend;
import com.pelvevan.android.testing.FakeContactsProvider;
import com.pelvevan.android.testing.Host;
import com.pelvevan.android.testing.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The friend-requests tab of the Home screen: accept through the sheet, decline, filter. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    private Application app;
    private Backend backend;
    private FakeContactsProvider provider;
    private JsonObject ana;
    private JsonObject bo;
    private JsonObject cy;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.installProviders();
        // The external storage permissions are granted as well, alongside the contacts ones.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        provider = FakeContactsProvider.register();
        backend = Backend.start();
        ana = backend.register("anawolf", "Ana", "Wolf", "2025550123", "secret12");
        bo = backend.register("bochan", "Bo", "Chan", "2025550188", "secret34");
        cy = backend.register("cyreed", "Cy", "Reed", "2025550199", "secret56");
        // The requests exist before sign-in, so the first fetch on opening Home already holds
        // both.
        sendRequest(bo, ana);
        sendRequest(cy, ana);
        Backend.signIn(app, ana);
    }

    @After
    public void tearDown() {
        backend.stop();
        provider.shutdown();
    }

    private void sendRequest(JsonObject from, JsonObject to) throws Exception {
        JsonObject send = new JsonObject();
        send.addProperty("from_user_id", Backend.userId(from));
        send.addProperty("to_user_id", Backend.userId(to));
        // The request uses the sender's default group. A status other than "1" fails setUp.
        send.addProperty("user_group_id", Backend.defaultGroup(from));
        assertEquals("1", backend.post("send_friend_request", Backend.token(from), send).get("status").getAsString());
    }

    /** Opens the app's Home screen on its Home tab and waits for the two received requests. */
    private HomeActivity openHome() throws Exception {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, HomeActivity.getStartIntent(app)).setup().get();
        ((TabLayout) activity.findViewById(R.id.tl_home_main)).getTabAt(0).select();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = Await.until(() -> activity.findViewById(R.id.rv_home), 5000);
        // The boolean result is ignored; after a timeout the tests go on, and row lookups may
        // return null.
        Await.until(() -> list.getChildCount() == 2, 5000);
        return activity;
    }

    private static HomeFragment homeFragment(HomeActivity activity) {
        // Returns the first HomeFragment attached to the activity, or null.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof HomeFragment) {
                return (HomeFragment) f;
            }
        }
        return null;
    }

    private static View row(HomeActivity activity, String name) {
        // Searches only the children currently laid out; returns null when none shows the name.
        RecyclerView list = activity.findViewById(R.id.rv_home);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The sheet's action buttons are made from the lookup reply; clicks the one with this title. */
    private static void clickAction(View sheet, String title) throws Exception {
        ViewGroup actions = sheet.findViewById(R.id.ll_bottomsheet_dialog_fragment);
        // Polls up to 5000 ms until a child with this exact text exists. Every child is cast to
        // TextView.
        View button = Await.until(() -> {
            for (int i = 0; i < actions.getChildCount(); i++) {
                if (((TextView) actions.getChildAt(i)).getText().toString().equals(title)) {
                    return actions.getChildAt(i);
                }
            }
            return null;
        }, 5000);
        button.performClick();
        // Idling the looper runs the work the click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }


    private String deviceRowsOf(String username) {
        // First finds the contacts with a Data row whose DATA1 equals the username, then lists
        // every DATA1 value of each such contact, one per line. No match gives "", and a contact
        // matched twice is listed twice.
        Cursor im = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data.CONTACT_ID}, ContactsContract.Data.DATA1 + " = ?",
                new String[]{username}, null);
        StringBuilder rows = new StringBuilder();
        while (im.moveToNext()) {
            Cursor c = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                    new String[]{ContactsContract.Data.DATA1}, ContactsContract.Data.CONTACT_ID + " = ?",
                    new String[]{im.getString(0)}, null);
            while (c.moveToNext()) {
                rows.append(c.getString(0)).append('\n');
            }
            c.close();
        }
        im.close();
        return rows.toString();
    }

    @Test
    public void acceptThroughTheSheetMakesFriendsAndWritesTheFriendIntoTheDeviceContacts() throws Exception {
        HomeActivity activity = openHome();
        HomeFragment home = homeFragment(activity);
        // rlLeftSide opens the action sheet, not the confirm sheet.
        row(activity, "Bo Chan").findViewById(R.id.rlLeftSide).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        clickAction(sheet(home.getChildFragmentManager(), "HomeBottomSheetDialogFragment"), "Accept");

        // Polls until the backend reports request_type "3" for the pair.
        assertTrue(Await.until(() -> "3".equals(backend.lookUp(ana, bo).get("request_type").getAsString()), 5000));
        // Running the insert service is what starts CreateContactService, which is awaited next.
        Robolectric.buildIntentService(InsertUpdateContactService.class, Await.startedService(InsertUpdateContactService.class, 5000))
                .create().startCommand(0, 1);
        Intent create = Await.startedService(CreateContactService.class, 5000);
        // Run on a worker thread as on a device: Glide's photo load refuses the main thread.
        CreateContactService creator = Robolectric.buildIntentService(CreateContactService.class, create).create().get();
        // onHandleIntent is protected, so it is called by reflection. The thread is not joined, so
        // the result is polled.
        new Thread(() -> org.robolectric.util.ReflectionHelpers.callInstanceMethod(creator, "onHandleIntent",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(Intent.class, create))).start();
        String rows = Await.until(() -> deviceRowsOf("bochan").isEmpty() ? null : deviceRowsOf("bochan"), 5000);
        assertNotNull(rows);
        assertTrue(rows, rows.contains("Bo Chan"));
        assertTrue(rows, rows.contains("2025550188"));
        // The list is reloaded: only Cy's request is left.
        assertTrue(Await.until(() -> row(activity, "Bo Chan") == null && row(activity, "Cy Reed") != null, 5000));
    }

    @Test
    public void filterNarrowsTheListAndDeclineThroughTheConfirmSheetDropsTheRequest() throws Exception {
        HomeActivity activity = openHome();
        SearchView search = activity.findViewById(R.id.sv_home);
        // "cy" matches only Cy Reed's row.
        search.setQuery("cy", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Await.until(() -> row(activity, "Bo Chan") == null && row(activity, "Cy Reed") != null, 5000));
        search.setQuery("", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Await.until(() -> row(activity, "Bo Chan") != null, 5000));

        row(activity, "Bo Chan").findViewById(R.id.rlRightSide).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The confirm sheet sits in the activity's fragment manager, unlike the action sheet.
        View confirm = sheet(activity.getSupportFragmentManager(), "ConfirmBottomSheetDialogFragment");
        confirm.findViewById(R.id.btn_bottomsheet_dialog_fragment_confirm_yes).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(Await.until(() -> row(activity, "Bo Chan") == null, 5000));
        // The declined pair reads "0", while Cy's untouched request stays at "2".
        assertEquals("0", backend.lookUp(ana, bo).get("request_type").getAsString());
        assertEquals("2", backend.lookUp(ana, cy).get("request_type").getAsString());
    }

    @Test
    public void decliningARequestThatIsGoneShowsTheRefusalAndKeepsTheRow() throws Exception {
        HomeActivity activity = openHome();
        JsonObject withdraw = new JsonObject();
        withdraw.addProperty("from_user_id", Backend.userId(bo));
        withdraw.addProperty("to_user_id", Backend.userId(ana));
        // Bo withdraws after the list is loaded, so Ana's row is still shown when she declines.
        withdraw.addProperty("delete_contact", "0");
        assertEquals("1", backend.post("delete_friend_request", Backend.token(bo), withdraw).get("status").getAsString());

        row(activity, "Bo Chan").findViewById(R.id.rlRightSide).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        sheet(activity.getSupportFragmentManager(), "ConfirmBottomSheetDialogFragment")
                .findViewById(R.id.btn_bottomsheet_dialog_fragment_confirm_yes).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(Await.until(() -> shows(activity.getWindow().getDecorView(),
                "No friend request or friendship with this user"), 5000));
        // A refused decline leaves the row in place.
        assertNotNull(row(activity, "Bo Chan"));
    }

    private Intent sheetAction(HomeActivity activity, String name, String title) throws Exception {
        row(activity, name).findViewById(R.id.rlLeftSide).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        clickAction(sheet(homeFragment(activity).getChildFragmentManager(), "HomeBottomSheetDialogFragment"), title);
        // getNextStartedActivity returns null until the sheet starts an activity, so the call is
        // polled.
        return Await.until(() -> shadowOf(activity).getNextStartedActivity(), 5000);
    }

    @Test
    public void sheetAddToGroupAndCustomAcceptWithTheChosenShareAndWriteTheContact() throws Exception {
        HomeActivity activity = openHome();
        Intent toGroups = sheetAction(activity, "Bo Chan", "Add to group");
        // Screens.chooseFirstGroup drives the group screen that the intent opens.
        Screens.chooseFirstGroup(toGroups);
        assertEquals("3", backend.lookUp(ana, bo).get("request_type").getAsString());
        // After the accept, Bo sees Ana's phone number.
        assertTrue(backend.lookUp(bo, ana).toString().contains("2025550123"));
        assertEquals("bochan", Await.startedService(InsertUpdateContactService.class, 5000).getStringExtra("Username"));

        Intent toCustom = sheetAction(activity, "Cy Reed", "Custom");
        // Only the email is shared with Cy, so his view holds the email and not the phone.
        Screens.shareOnly(toCustom, "anawolf@example.org");
        JsonObject cySees = backend.lookUp(cy, ana);
        assertEquals("3", cySees.get("request_type").getAsString());
        assertTrue(cySees.toString().contains("anawolf@example.org"));
        assertFalse(cySees.toString().contains("2025550123"));
        assertEquals("cyreed", Await.startedService(InsertUpdateContactService.class, 5000).getStringExtra("Username"));
    }
}
