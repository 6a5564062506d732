/*
 * Checks the invite screen against a fake contacts provider holding three device contacts, one
 * tagged with a handle, and a test backend with a signed-in user. setUp loads the contacts and
 * syncs them into the app's store, blocking until that chain finishes, so the activity finds them
 * when built. rows flattens the adapter into bracketed section headers and display names, and row
 * lays the list out at a fixed size so a view holder exists for a position. The test reads the
 * list, filters it by a query, ticks a row and presses invite.
 */
package com.pelvevan.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.CheckBox;

import com.pelvevan.android.R;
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
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** Invite (from the Contacts menu): device contacts with the Via users marked, search, select, invite. */
@RunWith(RobolectricTestRunner.class)
public class InviteUserActivityTest {
    private Application app;
    private Backend backend;
    /**
     * Registered in setUp and shut down in tearDown, along with the backend.
     */
    private FakeContactsProvider provider;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.installProviders();
        backend = Backend.start();
        Backend.signIn(app, backend.register("anawolf", "Ana", "Wolf", "2025550123", "secret12"));
        // Contact permissions are granted before the provider is registered and read, so the
        // loader is not refused.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        provider = FakeContactsProvider.register();
        FakeContactsProvider.addContact(app.getContentResolver(), "Al Roy",
                new String[]{"+1 202 555 0100"}, new String[0]);
        long bea = FakeContactsProvider.addContact(app.getContentResolver(), "Bea Long",
                new String[]{"+1 202 555 0177"}, new String[0]);
        // Only the second contact gets a handle, so only its row is expected to show the marker.
        FakeContactsProvider.addViaHandle(app.getContentResolver(), bea, "bealong");
        FakeContactsProvider.addContact(app.getContentResolver(), "Cy Dee",
                new String[0], new String[]{"cy@example.org"});
        // flatMap hands the loaded map to syncContacts; toBlocking().lastOrDefault(null) waits for
        // completion and also returns on an empty stream, so setUp ends after the store is
        // written.
        ContactLoader.loadContacts(app).flatMap(map -> ContactStore.create(app).syncContacts(map))
                .toBlocking().lastOrDefault(null);
    }

    @After
    public void tearDown() {
        provider.shutdown();
        backend.stop();
    }

    private static String rows(InviteUserActivity activity) {
        RecyclerView list = activity.findViewById(R.id.rv_contacts);
        StringBuilder out = new StringBuilder();
        // Iterates a copy of the items; each is either a TextItem header written as "[X]" or a
        // Person written by display name, so three contacts under three letters give six
        // space-separated tokens.
        for (Object item : new ArrayList<>(((MultiTypeAdapter<?, ?>) list.getAdapter()).getItems())) {
            out.append(item instanceof TextItem ? "[" + ((TextItem) item).getText() + "]"
                    : ((ContactUtils.Person) item).displayName).append(' ');
        }
        return out.toString().trim();
    }

    private static View row(InviteUserActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.rv_contacts);
        // An unsized RecyclerView binds no rows, so the list is measured and laid out at 1080 by
        // 4000 pixels first; a position still outside that area would give a null holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void listsContactsWithViaUsersMarkedAndInvitesTheSelectedOnes() throws Exception {
        InviteUserActivity activity = Robolectric.buildActivity(InviteUserActivity.class,
                InviteUserActivity.createIntent(app)).setup().get();
        String all = "[A] Al Roy [B] Bea Long [C] Cy Dee";
        // Loading runs in the background, so the text is polled for up to five seconds until it
        // equals the expected order; the assertion compares the value Await.until returns.
        assertEquals(all, Await.until(() -> all.equals(rows(activity)) ? all : null, 5000));
        // Position 1 is the first contact, under the header at 0; position 3 is the tagged
        // contact, the one row expected to show the marker.
        assertEquals(View.INVISIBLE, row(activity, 1).findViewById(R.id.iv_list_item_contacts_is_via).getVisibility());
        assertEquals(View.VISIBLE, row(activity, 3).findViewById(R.id.iv_list_item_contacts_is_via).getVisibility());

        ((SearchView) activity.findViewById(R.id.sv_contacts)).setQuery("cy@", false);
        assertEquals("[C] Cy Dee", Await.until(() -> "[C] Cy Dee".equals(rows(activity)) ? "[C] Cy Dee" : null, 5000));
        CheckBox tick = row(activity, 1).findViewById(R.id.chkSelect);
        tick.performClick();
        ShadowLooper.idleMainLooper();
        ContactUtils.Person cy = (ContactUtils.Person) ((MultiTypeAdapter<?, ?>) ((RecyclerView) activity.findViewById(R.id.rv_contacts))
                .getAdapter()).getItem(1);
        // Ticking sets the item's visible flag, which is what the screen keeps as the selection.
        assertTrue(cy.visible);

        activity.findViewById(R.id.btnInvite).performClick();
        // The invite reply is awaited through its toast, after which the flags of the ticked items
        // are expected to be reset.
        assertEquals("Invitation sent", Await.until(ShadowToast::getTextOfLatestToast, 5000));
        assertFalse("the ticks are cleared", cy.visible);
    }
}
