/*
 * Robolectric tests of the Contacts tab in HomeActivity. In setUp, three device contacts are
 * written to FakeContactsProvider and imported into the app database through ContactLoader and
 * ContactStore before any activity opens. openContactsTab shows the tab. rows turns the adapter's
 * items into one text line, and awaitRows polls that line because the list fills asynchronously.
 * row forces a measure and layout pass so a view holder exists for a given adapter position. The
 * tests cover the header list, search, deleting through the confirm sheet, device edits reaching
 * the list through ContactChangeObserverService and ContactSyncService, and the friends sub-tab.
 */
package com.pelvevan.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pelvevan.android.R;
import com.pelvevan.android.activity.HomeActivity;
import com.pelvevan.android.activity.SearchUserDetailsActivity;
import com.pelvevan.android.bottomsheetdialogfragment.DeleteContactBottomSheetDialogFragment;
import com.pelvevan.android.service.ContactChangeObserverService;
import com.pelvevan.android.service.ContactSyncService;
import com.pelvevan.android.base.MultiTypeAdapter;
import com.pelvevan.android.contact.ContactStore;
import com.pelvevan.android.model.TextItem;
import com.pelvevan.android.phonebook.ContactLoader;
import com.pelvevan.android.testing.Await;
import com.pelvevan.android.testing.Backend;
import com.pelvevan.android.testing.FakeContactsProvider;
import com.pelvevan.android.testing.Host;
import com.pelvevan.android.util.ContactUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

/** The Contacts tab: device contacts from the app database, the friends tab, search and delete. */
@RunWith(RobolectricTestRunner.class)
public class ContactsFragmentTest {
    private Application app;
    private Backend backend;
    private FakeContactsProvider provider;
    private JsonObject me;
    private JsonObject bea;
    /**
     * Raw contact ids from addContact, reused as selection arguments and as ContactStore keys.
     */
    private long beaContact;
    private long cyContact;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.installProviders();
        backend = Backend.start();
        me = backend.register("anawolf", "Ana", "Wolf", "2025550123", "secret12");
        bea = backend.register("bealong", "Bea", "Long", "2025550177", "secret12");
        Backend.signIn(app, me);
        // The permissions are granted before FakeContactsProvider is registered and contacts are
        // added.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        provider = FakeContactsProvider.register();

        // Al has a phone and an email, Bea a phone and a Via handle, and Cy only an email. These
        // cover the number and badge cases checked at 378–381.
        FakeContactsProvider.addContact(app.getContentResolver(), "Al Roy",
                new String[]{"+1 202 555 0100"}, new String[]{"al@example.org"});
        beaContact = FakeContactsProvider.addContact(app.getContentResolver(), "Bea Long",
                new String[]{"2025550177"}, new String[0]);
        // Bea is a Via user: her contact carries the Via IM row with her username.
        FakeContactsProvider.addViaHandle(app.getContentResolver(), beaContact, "bealong");
        cyContact = FakeContactsProvider.addContact(app.getContentResolver(), "Cy Dee",
                new String[0], new String[]{"cy@example.org"});
        // The first import has filled the app database, as ContactDatabaseSyncActivity does.
        ContactLoader.loadContacts(app).flatMap(map -> ContactStore.create(app).syncContacts(map))
                .toBlocking().lastOrDefault(null);
    }

    @After
    public void tearDown() {
        provider.shutdown();
        backend.stop();
    }

    private HomeActivity openContactsTab() {
        // setup() takes the activity through create, start and resume. Tab 1 of the main tabs is
        // Contacts, and idling the main looper runs the posted fragment work.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, HomeActivity.getStartIntent(app)).setup().get();
        ((TabLayout) home.findViewById(R.id.tl_home_main)).getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        return home;
    }

    private static MultiTypeAdapter<MultiTypeAdapter.Typed, ?> adapter(HomeActivity home) {
        // An unchecked cast: a different adapter type throws ClassCastException here.
        return (MultiTypeAdapter<MultiTypeAdapter.Typed, ?>) ((RecyclerView) home.findViewById(R.id.rv_contacts)).getAdapter();
    }

    /** The rows as text: headers as "[A]", contacts by name. */
    private static String rows(HomeActivity home) {
        StringBuilder out = new StringBuilder();
        // Iterates over a copy of getItems(). Any item that is not a TextItem is cast to
        // ContactUtils.Person, so another item type would throw. Headers and names make a line
        // such as "[A] Al Roy [B] Bea Long [C] Cy Dee", and an empty list gives "".
        for (MultiTypeAdapter.Typed item : new ArrayList<>(adapter(home).getItems())) {
            out.append(item instanceof TextItem ? "[" + ((TextItem) item).getText() + "]"
                    : ((ContactUtils.Person) item).displayName).append(' ');
        }
        return out.toString().trim();
    }

    private static String awaitRows(HomeActivity home, String expected) throws Exception {
        // Await.until yields expected once the rows match, or null after 5000 ms. The assertion
        // then shows the current rows as the actual value.
        String seen = Await.until(() -> expected.equals(rows(home)) ? expected : null, 5000);
        assertEquals(expected, seen == null ? rows(home) : seen);
        return seen;
    }

    private static View row(HomeActivity home, int position) {
        RecyclerView list = home.findViewById(R.id.rv_contacts);
        // Without an exact 1080×4000 measure and layout, the RecyclerView binds no holders.
        // findViewHolderForAdapterPosition then returns null and itemView throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void listsDeviceContactsUnderLetterHeadersWithTheViaBadgeAndFormattedNumbers() throws Exception {
        HomeActivity home = openContactsTab();

        awaitRows(home, "[A] Al Roy [B] Bea Long [C] Cy Dee");
        // Positions count headers: [A]=0, Al=1, [B]=2, Bea=3, [C]=4, Cy=5.
        assertEquals("B", adapter(home).getSectionName(3));
        View al = row(home, 1);
        assertEquals("Al Roy", ((TextView) al.findViewById(R.id.tv_list_item_contacts_full_name)).getText().toString());
        // The stored "+1 202 555 0100" is shown as "+1 202-555-0100".
        assertEquals("+1 202-555-0100", ((TextView) al.findViewById(R.id.tv_list_item_contacts_number)).getText().toString());
        // Al has no Via IM row, so his badge is hidden but still takes space. Bea, at position 3,
        // has one.
        assertEquals(View.INVISIBLE, al.findViewById(R.id.iv_list_item_contacts_is_via).getVisibility());
        assertEquals(View.VISIBLE, row(home, 3).findViewById(R.id.iv_list_item_contacts_is_via).getVisibility());
        // Cy has no phone, so the number column shows his email.
        assertEquals("cy@example.org", ((TextView) row(home, 5).findViewById(R.id.tv_list_item_contacts_number)).getText().toString());
    }

    @Test
    public void searchMatchesByNameByPhoneAndByEmail() throws Exception {
        HomeActivity home = openContactsTab();
        awaitRows(home, "[A] Al Roy [B] Bea Long [C] Cy Dee");
        SearchView search = home.findViewById(R.id.sv_contacts);

        search.setQuery("bea", false);
        awaitRows(home, "[B] Bea Long");
        // "0100" matches only the digits of Al's phone.
        search.setQuery("0100", false);
        awaitRows(home, "[A] Al Roy");
        search.setQuery("cy@", false);
        awaitRows(home, "[C] Cy Dee");
        // Al has a phone too: his email is searched all the same.
        search.setQuery("al@", false);
        awaitRows(home, "[A] Al Roy");
        // Clearing the query brings back the full list.
        search.setQuery("", false);
        awaitRows(home, "[A] Al Roy [B] Bea Long [C] Cy Dee");
    }

    @Test
    public void deleteAfterTheConfirmSheetRemovesTheContactEverywhere() throws Exception {
        HomeActivity home = openContactsTab();
        awaitRows(home, "[A] Al Roy [B] Bea Long [C] Cy Dee");

        // Position 1 is Al, under the [A] header.
        row(home, 1).findViewById(R.id.tvActionDelete).performClick();
        ShadowLooper.idleMainLooper();
        // The sheet is found in the activity's fragment manager; get() throws if it was not shown.
        DeleteContactBottomSheetDialogFragment sheet = (DeleteContactBottomSheetDialogFragment)
                home.getSupportFragmentManager().getFragments().stream()
                        .filter(f -> f instanceof DeleteContactBottomSheetDialogFragment).findFirst().get();
        sheet.getDialog().findViewById(R.id.btn_bottomsheet_dialog_fragment_confirm_yes).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(rows(home), !rows(home).contains("Al Roy") && rows(home).contains("Bea Long"));
        Cursor left = app.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);
        // The device provider is left with Bea and Cy.
        assertEquals(2, left.getCount());
        left.close();
        assertNull(ContactStore.create(app).queryContact("1"));

        // Neither a search nor a cleared search brings the deleted contact back.
        SearchView search = home.findViewById(R.id.sv_contacts);
        search.setQuery("roy", false);
        // A search for the deleted name gives an empty list.
        awaitRows(home, "");
        search.setQuery("", false);
        awaitRows(home, "[B] Bea Long [C] Cy Dee");
    }

    @Test
    public void contactsRenamedOrDeletedOnTheDeviceReachTheList() throws Exception {
        HomeActivity home = openContactsTab();
        awaitRows(home, "[A] Al Roy [B] Bea Long [C] Cy Dee");
        Intent observer = null;
        // Drains every recorded started service and keeps the last ContactChangeObserverService
        // intent. If none was started, observer stays null.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (next.getComponent().getClassName().equals(ContactChangeObserverService.class.getName())) {
                observer = next;
            }
        }
        // Runs the observer service so its onStartCommand executes before the device data changes.
        Robolectric.buildService(ContactChangeObserverService.class, observer).create().startCommand(0, 1);

        // The device's provider notifies its observers after a change.
        ContentValues renamed = new ContentValues();
        renamed.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, "Cy Deering");
        // The rename targets only Cy's StructuredName data row.
        app.getContentResolver().update(ContactsContract.Data.CONTENT_URI, renamed,
                ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[]{String.valueOf(cyContact), ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE});
        app.getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI,
                ContactsContract.RawContacts.CONTACT_ID + " = ?", new String[]{String.valueOf(beaContact)});
        // The change is announced by hand on the Contacts URI.
        app.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        ShadowLooper.idleMainLooper();
        Intent sync = Await.startedService(ContactSyncService.class, 5000);
        assertEquals(ContactSyncService.class.getName(), sync.getComponent().getClassName());
        // The started sync is only recorded, so it is run here.
        Robolectric.buildIntentService(ContactSyncService.class, sync).create().startCommand(0, 1);

        // Deleting Bea also removes the empty [B] header.
        awaitRows(home, "[A] Al Roy [C] Cy Deering");
        assertNull(ContactStore.create(app).queryContact(String.valueOf(beaContact)));
        assertEquals("Cy Deering", ContactStore.create(app).queryContact(String.valueOf(cyContact)).displayName);
    }

    @Test
    public void friendsTabShowsFriendsMatchedWithTheirDeviceContactAndATapOpensTheDetails() throws Exception {
        // This two-argument befriend is the form the test uses to make Bea and Ana friends.
        backend.befriend(bea, me);

        HomeActivity home = openContactsTab();
        // The device list is awaited first so the friends tab opens on a loaded fragment.
        awaitRows(home, "[A] Al Roy [B] Bea Long [C] Cy Dee");
        ((TabLayout) home.findViewById(R.id.tl_contacts)).getTabAt(1).select();

        awaitRows(home, "[B] Bea Long");
        // Index 0 is the [B] header, so Bea is at index 1.
        ContactUtils.Person friend = (ContactUtils.Person) adapter(home).getItem(1);
        assertEquals(Backend.userId(bea), friend.userId);
        // The friend is linked to the raw contact id from setUp.
        assertEquals("matched with her device contact", String.valueOf(beaContact), friend.contactId);
        View row = row(home, 1);
        // On this tab the number is shown unformatted, unlike Al's on the device list.
        assertEquals("2025550177", ((TextView) row.findViewById(R.id.tv_list_item_contacts_number)).getText().toString());

        row.findViewById(R.id.ll_list_item_contacts).performClick();
        Intent details = shadowOf(home).getNextStartedActivity();
        assertEquals(SearchUserDetailsActivity.class.getName(), details.getComponent().getClassName());
    }
}
