/*
 * Covers the screen showing another user, built against a test backend and a fake contacts
 * provider, with two users registered and the first signed in before each test. Helpers create
 * relations directly on the backend, and lookUp reads what one user sees of another, so each test
 * checks both the screen's tabs and text and the server state its actions leave. The tab row fills
 * only after the details reply, so open waits for a tab; the looper is idled after each selection
 * or click so posted sheets exist. Later tests run contact services by hand and query the provider
 * for device contacts.
 */
package com.pelvevan.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.pelvevan.android.testing.Backend.defaultGroup;
import static com.pelvevan.android.testing.Screens.sheet;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pelvevan.android.R;
import com.pelvevan.android.testing.Await;
import com.pelvevan.android.testing.Backend;
import com.pelvevan.android.testing.FakeContactsProvider;
import com.pelvevan.android.testing.Host;
import com.pelvevan.android.testing.Screens;
import com.pelvevan.android.util.ContactUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/** Another user's screen: the relation from the server, friend requests sent from it, unfriending. */
@RunWith(RobolectricTestRunner.class)
public class SearchUserDetailsActivityTest {
    private Application app;
    private Backend backend;
    private FakeContactsProvider provider;
    /**
     * ana is the signed-in user; bo is a second account with its own password; both hold register
     * replies.
     */
    private JsonObject ana;
    private JsonObject bo;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.installProviders();
        // Contact permissions are granted before the fake provider is registered, for the tests
        // that write or read device contacts.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        provider = FakeContactsProvider.register();
        backend = Backend.start();
        ana = backend.register("anawolf", "Ana", "Wolf", "2025550123", "secret12");
        bo = backend.register("bochan", "Bo", "Chan", "2025550188", "secret34");
        Backend.signIn(app, ana);
    }

    @After
    public void tearDown() {
        backend.stop();
        provider.shutdown();
    }

    /** from sends a request to to with its default group, and to accepts with its own. */
    private void befriend(JsonObject from, JsonObject to) throws Exception {
        backend.befriend(from, defaultGroup(from), to, defaultGroup(to));
    }

    private JsonArray friendRequestsOf(JsonObject user) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("user_id", Backend.userId(user));
        // my_friend_request, posted as the given user with that user's id, returns under "data"
        // the requests that user has received.
        return backend.post("my_friend_request", Backend.token(user), body).getAsJsonArray("data");
    }

    private SearchUserDetailsActivity open(Intent intent) throws Exception {
        // The tab row is filled from the details reply, so the helper returns once at least one
        // tab exists.
        SearchUserDetailsActivity activity = Robolectric.buildActivity(SearchUserDetailsActivity.class, intent).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tl_search_user_details);
        Await.until(() -> tabs.getTabCount() > 0, 5000);
        return activity;
    }

    private static List<String> tabTitles(Activity activity) {
        TabLayout tabs = activity.findViewById(R.id.tl_search_user_details);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(tabs.getTabAt(i).getText().toString());
        }
        return titles;
    }

    private static void selectTab(Activity activity, String title) {
        TabLayout tabs = activity.findViewById(R.id.tl_search_user_details);
        // Tabs are found by title because their order depends on the relation; a title that is
        // missing gives index -1, getTabAt returns null and the select throws.
        tabs.getTabAt(tabTitles(activity).indexOf(title)).select();
        // Idling runs the work the selection posted, such as a started screen or a shown sheet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean shows(Activity activity, String text) {
        // Screens.shows searches the given view tree for the text, here the whole window.
        return Screens.shows(activity.getWindow().getDecorView(), text);
    }

    @Test
    public void friendByIdAndStrangerByRefCodeGetTheirTabsAndWhatIsShared() throws Exception {
        befriend(bo, ana);
        // A friend opened by user id gets the three friend tabs, and the friend's shared phone
        // shows in its formatted form, "2025550188" as "555-0188".
        SearchUserDetailsActivity friend = open(SearchUserDetailsActivity.createIntent(app, Backend.userId(bo), false));
        assertEquals(List.of("Custom", "Change Group", "Remove"), tabTitles(friend));
        assertTrue(Await.until(() -> shows(friend, "Bo Chan") && shows(friend, "555-0188"), 5000));

        JsonObject cy = backend.register("cyreed", "Cy", "Reed", "2025550199", "secret56");
        String ref = cy.getAsJsonObject("data").get("ref_code").getAsString();
        // A stranger is opened through the referral-code overload of createIntent, with no user
        // id.
        SearchUserDetailsActivity stranger = open(SearchUserDetailsActivity.createIntent(app, ref));
        assertEquals(List.of("Add", "Custom", "Add to Group"), tabTitles(stranger));
        assertTrue(Await.until(() -> shows(stranger, "Cy Reed"), 5000));
        // Nothing is shared with a stranger, so the phone must not appear even though the name
        // does.
        assertFalse(shows(stranger, "555-0199"));
    }

    @Test
    public void addTabSendsTheRequestAndTheOtherSeesItPending() throws Exception {
        SearchUserDetailsActivity activity = open(SearchUserDetailsActivity.createIntent(app, Backend.userId(bo), false));
        // Selecting Add sends the request immediately and finishes the screen, with no chooser in
        // between.
        selectTab(activity, "Add");

        assertTrue(Await.until(activity::isFinishing, 5000));
        JsonArray received = friendRequestsOf(bo);
        // bo has exactly one received request, from ana, whose is_sender reads "2" on bo's side,
        // while bo's view of ana through lookUp reads "1".
        assertEquals(1, received.size());
        assertEquals(Backend.userId(ana), received.get(0).getAsJsonObject().get("from_user_id").getAsString());
        assertEquals("2", received.get(0).getAsJsonObject().get("is_sender").getAsString());
        assertEquals("1", backend.lookUp(bo, ana).get("is_sender").getAsString());
    }

    @Test
    public void addToGroupAndCustomSendTheChosenShare() throws Exception {
        SearchUserDetailsActivity activity = open(SearchUserDetailsActivity.createIntent(app, Backend.userId(bo), false));
        selectTab(activity, "Add to Group");
        // Add to Group starts the group chooser for a result; chooseFirstGroup builds the chooser
        // from that intent and picks the first group, which must end with RESULT_OK.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ChooseGroupActivity.class.getName(), chooser.intent.getComponent().getClassName());
        ChooseGroupActivity groups = Screens.chooseFirstGroup(chooser.intent);
        assertEquals(Activity.RESULT_OK, shadowOf(groups).getResultCode());
        // Bo sees Ana's default group: her phone.
        assertTrue(backend.lookUp(bo, ana).toString().contains("2025550123"));

        // Then a custom selection: nothing but her email, to Cy.
        JsonObject cy = backend.register("cyreed", "Cy", "Reed", "2025550199", "secret56");
        SearchUserDetailsActivity toCy = open(SearchUserDetailsActivity.createIntent(app, Backend.userId(cy), false));
        selectTab(toCy, "Custom");
        // Custom opens a picker for a result; shareOnly keeps just the given value, so cy's view
        // holds request type "2", the email and not the phone.
        Screens.shareOnly(shadowOf(toCy).getNextStartedActivityForResult().intent, "anawolf@example.org");
        JsonObject cySees = backend.lookUp(cy, ana);
        assertEquals("2", cySees.get("request_type").getAsString());
        assertTrue(cySees.toString().contains("anawolf@example.org"));
        assertFalse(cySees.toString().contains("2025550123"));
    }

    private static void click(View sheet, int id) {
        sheet.findViewById(id).performClick();
        // Idling after each click lets the next sheet or result be posted before the caller looks
        // for it.
        shadowOf(Looper.getMainLooper()).idle();
    }


    /**
     * Counts data rows of the IM item type whose DATA1 equals the username; try-with-resources
     * closes the cursor, skips a null one, and a null cursor counts as zero.
     */
    private int viaRows(String username) {
        try (android.database.Cursor c = app.getContentResolver().query(android.provider.ContactsContract.Data.CONTENT_URI, null,
                android.provider.ContactsContract.Data.MIMETYPE + " = ? AND " + android.provider.ContactsContract.Data.DATA1 + " = ?",
                new String[]{android.provider.ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE, username}, null)) {
            return c == null ? 0 : c.getCount();
        }
    }

    @Test
    public void changeGroupSharesTheTappedGroupInsteadOfThePreselectedOne() throws Exception {
        befriend(bo, ana);
        JsonObject mail = new JsonObject();
        mail.addProperty("user_id", Backend.userId(ana));
        mail.addProperty("group_name", "Mail");
        // The group holds only ana's first email item, named by its more_id, so sharing it exposes
        // the email and not the phone.
        mail.addProperty("group_ids", ana.getAsJsonObject("data").getAsJsonArray("email").get(0).getAsJsonObject().get("more_id").getAsString());
        // A status of "1" from create_group is required before the screen is opened, so the new
        // group is listed.
        assertEquals("1", backend.post("create_group", Backend.token(ana), mail).get("status").getAsString());

        SearchUserDetailsActivity friend = open(SearchUserDetailsActivity.createIntent(app, Backend.userId(bo), false));
        selectTab(friend, "Change Group");
        ChooseGroupActivity groups = Robolectric.buildActivity(ChooseGroupActivity.class,
                shadowOf(friend).getNextStartedActivityForResult().intent).setup().get();
        RecyclerView list = groups.findViewById(R.id.rv_groups);
        // Waits for more than one row: the default group and the new one.
        Await.until(() -> list.getChildCount() > 1, 5000);
        // The current (default) group comes preselected; a tap on the other row selects that one.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Screens.shows(list.getChildAt(i), "Mail")) {
                list.getChildAt(i).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The confirm button sends the change and finishes the chooser.
        groups.findViewById(R.id.btn_groups).performClick();
        assertTrue(Await.until(groups::isFinishing, 5000));
        String boSees = backend.lookUp(bo, ana).toString();
        assertTrue(boSees, boSees.contains("anawolf@example.org"));
        // bo now sees the email of the tapped group and no longer the phone of the default one.
        assertFalse(boSees, boSees.contains("2025550123"));
    }

    @Test
    public void removeUnfriendsAndRemoveContactAlsoDeletesTheDeviceContact() throws Exception {
        befriend(bo, ana);
        SearchUserDetailsActivity activity = open(SearchUserDetailsActivity.createIntent(app, Backend.userId(bo), false));
        // The options sheet's "Remove friend" names the friend from the details reply; "No" keeps him.
        shadowOf(activity).clickMenuItem(R.id.menu_options);
        // The options sheet's delete entry opens a confirmation sheet whose text is checked with
        // bo's username.
        click(sheet(activity.getSupportFragmentManager(), "ContactDetailOptionsDialogFragment"), R.id.btnDeleteRequest);
        View confirm = sheet(activity.getSupportFragmentManager(), "ConfirmBottomSheetDialogFragment");
        assertEquals("Are you sure you want to remove bochan as a friend?", ((TextView) confirm
                .findViewById(R.id.tv_bottomsheet_dialog_fragment_confirm_description)).getText().toString());
        // Answering No closes the confirmation without unfriending, so the Remove tab still works
        // on the friendship afterwards.
        click(confirm, R.id.btn_bottomsheet_dialog_fragment_confirm_no);
        selectTab(activity, "Remove");
        click(sheet(activity.getSupportFragmentManager(), "DeleteBottomSheetDialogFragment"), R.id.btn_bottomsheet_dialog_fragment_delete_request);
        // Yes removes the friend: the screen finishes, ana's view of bo reads request type "0",
        // and the result intent returns bo's user id.
        click(sheet(activity.getSupportFragmentManager(), "ConfirmBottomSheetDialogFragment"), R.id.btn_bottomsheet_dialog_fragment_confirm_yes);
        assertTrue(Await.until(activity::isFinishing, 5000));
        assertEquals("0", backend.lookUp(ana, bo).get("request_type").getAsString());
        assertEquals(Backend.userId(bo), shadowOf(activity).getResultIntent().getStringExtra("user_id"));

        // Friends again, with Bo on the device as the app writes a friend; then "remove contact".
        befriend(bo, ana);
        // Records an insert/update start with an empty first argument and empty lists; like every
        // service start here it is then run by hand.
        com.pelvevan.android.service.InsertUpdateContactService.startInsertUpdate(app, "", "Bo", "Chan", "bochan",
                new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        Robolectric.buildIntentService(com.pelvevan.android.service.InsertUpdateContactService.class,
                Await.startedService(com.pelvevan.android.service.InsertUpdateContactService.class, 5000)).create().startCommand(0, 1);
        // No device contact matched, so the data goes on to CreateContactService.
        Intent create = Await.startedService(com.pelvevan.android.service.CreateContactService.class, 5000);
        // Run on a worker thread as on a device: Glide's photo load refuses the main thread.
        com.pelvevan.android.service.CreateContactService creator = Robolectric.buildIntentService(com.pelvevan.android.service.CreateContactService.class, create).create().get();
        // ReflectionHelpers reaches the protected onHandleIntent directly; the provider is then
        // polled until exactly one matching row for bo appears.
        new Thread(() -> org.robolectric.util.ReflectionHelpers.callInstanceMethod(creator, "onHandleIntent",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(Intent.class, create))).start();
        assertTrue(Await.until(() -> viaRows("bochan") == 1, 5000));

        SearchUserDetailsActivity again = open(SearchUserDetailsActivity.createIntent(app, Backend.userId(bo), false));
        selectTab(again, "Remove");
        // Remove contact adds a confirmation sheet; its Yes starts DeleteContactService, which the
        // test runs by hand with start id 2.
        click(sheet(again.getSupportFragmentManager(), "DeleteBottomSheetDialogFragment"), R.id.btnRemoveContact);
        click(sheet(again.getSupportFragmentManager(), "DeleteContactBottomSheetDialogFragment"), R.id.btn_bottomsheet_dialog_fragment_confirm_yes);
        Intent delete = Await.startedService(com.pelvevan.android.service.DeleteContactService.class, 5000);
        Robolectric.buildIntentService(com.pelvevan.android.service.DeleteContactService.class, delete).create().startCommand(0, 2);
        assertTrue(Await.until(again::isFinishing, 5000));
        assertEquals("0", backend.lookUp(ana, bo).get("request_type").getAsString());
        // Both effects are checked: the server shows no relation and the device row for bo is
        // gone.
        assertTrue(Await.until(() -> viaRows("bochan") == 0, 5000));
    }

    private void share(JsonObject from, JsonObject to, String group, String... moreIds) throws Exception {
        JsonObject send = new JsonObject();
        send.addProperty("from_user_id", Backend.userId(from));
        send.addProperty("to_user_id", Backend.userId(to));
        // A group id sends a group share; a null group sends the given item ids as permission_id
        // instead, so share(ana, cy, null, id) sends a one-element array.
        if (group != null) {
            send.addProperty("user_group_id", group);
        } else {
            JsonArray ids = new JsonArray();
            for (String id : moreIds) {
                ids.add(id);
            }
            send.add("permission_id", ids);
        }
        // Every share must get status "1" from send_friend_request.
        assertEquals("1", backend.post("send_friend_request", Backend.token(from), send).get("status").getAsString());
    }

    private SearchUserDetailsActivity openAs(JsonObject viewer, JsonObject other) throws Exception {
        // Switches the stored session to viewer before opening, so one test can view as several
        // users in turn.
        Backend.signIn(app, viewer);
        SearchUserDetailsActivity activity = open(SearchUserDetailsActivity.createIntent(app, Backend.userId(other), false));
        // Every caller passes ana as other, so this waits for her name to be drawn.
        Await.until(() -> shows(activity, "Ana Wolf"), 5000);
        return activity;
    }

    @Test
    public void anUnrelatedUserSeesNoneOfWhatAGroupOrACustomSelectionShares() throws Exception {
        JsonObject cy = backend.register("cyreed", "Cy", "Reed", "2025550199", "secret56");
        JsonObject dee = backend.register("deenash", "Dee", "Nash", "2025550177", "secret78");
        String anaEmailId = ana.getAsJsonObject("data").getAsJsonArray("email").get(0).getAsJsonObject().get("more_id").getAsString();
        share(ana, bo, defaultGroup(ana));
        share(ana, cy, null, anaEmailId);

        SearchUserDetailsActivity byGroup = openAs(bo, ana);
        // A group share shows phone and email, a custom share only the email, and an unrelated
        // user gets the stranger tabs and neither value.
        assertTrue(Await.until(() -> shows(byGroup, "555-0123") && shows(byGroup, "anawolf@example.org"), 5000));
        SearchUserDetailsActivity byCustom = openAs(cy, ana);
        assertTrue(Await.until(() -> shows(byCustom, "anawolf@example.org"), 5000));
        assertFalse(shows(byCustom, "555-0123"));
        SearchUserDetailsActivity unrelated = openAs(dee, ana);
        assertEquals(List.of("Add", "Custom", "Add to Group"), tabTitles(unrelated));
        assertFalse(shows(unrelated, "555-0123"));
        assertFalse(shows(unrelated, "anawolf@example.org"));
    }

    @Test
    public void acceptingARequestAlreadyAcceptedElsewhereIsRefusedAndWritesNoContact() throws Exception {
        share(bo, ana, defaultGroup(bo));
        SearchUserDetailsActivity activity = open(SearchUserDetailsActivity.createIntent(app, Backend.userId(bo), false));
        // A pending request from bo gives the four tabs for answering it.
        assertEquals(List.of("Accept", "Custom", "Add to group", "Not Now"), tabTitles(activity));
        JsonObject accept = new JsonObject();
        accept.addProperty("from_user_id", Backend.userId(ana));
        accept.addProperty("to_user_id", Backend.userId(bo));
        accept.addProperty("user_group_id", defaultGroup(ana));
        // ana accepts directly on the backend, so the screen's pending state is already out of
        // date when Accept is tapped.
        assertEquals("1", backend.post("accept_friend_request", Backend.token(ana), accept).get("status").getAsString());

        selectTab(activity, "Accept");
        // The refused accept shows this message and leaves the screen open.
        assertTrue(Await.until(() -> shows(activity, "No pending friend request from this user"), 5000));
        assertFalse(activity.isFinishing());
        // Drains every recorded service start and checks none is the insert/update service, so no
        // device contact write was started by the refusal.
        Intent started = shadowOf(app).getNextStartedService();
        while (started != null) {
            assertFalse(started.getComponent() != null
                    && started.getComponent().getClassName().endsWith("InsertUpdateContactService"));
            started = shadowOf(app).getNextStartedService();
        }
    }

    @Test
    public void deviceOnlyContactIsInvitedSharedAsAVcardAndSentMyVcf() throws Exception {
        // Storage permissions are granted for the vcard file the share writes to the external
        // cache.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A device contact with Bo's number that the app has not tagged as a user yet.
        long id = FakeContactsProvider.addContact(app.getContentResolver(), "Bo Phone",
                new String[]{"+1 202 555 0188"}, new String[0]);
        // launch only records a start; the service is run by hand and the store is polled until it
        // holds the contact under its provider id.
        com.pelvevan.android.service.MyContactRetrieveService.launch(app);
        Robolectric.buildService(com.pelvevan.android.service.MyContactRetrieveService.class,
                Await.startedService(com.pelvevan.android.service.MyContactRetrieveService.class, 5000)).create().startCommand(0, 1);
        ContactUtils.Person person = Await.until(
                () -> com.pelvevan.android.contact.ContactStore.create(app).queryContact(String.valueOf(id)), 5000);

        // Opening with a Person found only on the device gives the single Invite tab.
        SearchUserDetailsActivity activity = open(SearchUserDetailsActivity.createIntent(app, person));
        assertEquals(List.of("Invite"), tabTitles(activity));
        assertTrue(shows(activity, "Bo Phone"));
        selectTab(activity, "Invite");
        assertEquals("Invitation sent", Await.until(org.robolectric.shadows.ShadowToast::getTextOfLatestToast, 5000));

        shadowOf(activity).clickMenuItem(R.id.menu_options);
        // The sheet is polled until its fragment and its view both exist.
        View options = Await.until(() -> {
            android.support.v4.app.Fragment f = activity.getSupportFragmentManager().findFragmentByTag("ContactDetailOptionsDialogFragment");
            return f == null ? null : f.getView();
        }, 5000);
        options.findViewById(R.id.btnShareThisContact).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Share this contact starts a chooser wrapping a send intent with a vcard type and a
        // content URI whose authority is the package name plus ".fileprovider".
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/x-vcard", send.getType());
        android.net.Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals(app.getPackageName() + ".fileprovider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("/ViaContact.vcf"));
        // Reads the written file from the external cache directory and checks its FN line and
        // number.
        String vcf = new String(java.nio.file.Files.readAllBytes(
                new java.io.File(activity.getExternalCacheDir(), "ViaContact.vcf").toPath()), "UTF-8");
        assertTrue(vcf, vcf.contains("FN:Bo Phone"));
        assertTrue(vcf, vcf.contains("202 555 0188"));

        shadowOf(activity).clickMenuItem(R.id.menu_options);
        shadowOf(Looper.getMainLooper()).idle();
        View again = Await.until(() -> {
            android.support.v4.app.Fragment f = activity.getSupportFragmentManager().findFragmentByTag("ContactDetailOptionsDialogFragment");
            // The isAdded check skips a fragment still found by tag but no longer added, so the
            // returned view belongs to the reopened sheet.
            return f == null || !f.isAdded() ? null : f.getView();
        }, 5000);
        again.findViewById(R.id.btnShareMyVCard).performClick();
        // The invitation's toast is still the latest one until the share's reply arrives.
        Await.until(() -> "Vcf shared successfully".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals("Vcf shared successfully", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // bo's my_background_request reply must contain ana's user id, showing on the server that
        // the shared vcf reached bo.
        JsonObject work = new JsonObject();
        work.addProperty("user_id", Backend.userId(bo));
        work.addProperty("is_auto_update_on", "0");
        assertTrue(backend.post("my_background_request", Backend.token(bo), work).toString().contains(Backend.userId(ana)));
    }
}
