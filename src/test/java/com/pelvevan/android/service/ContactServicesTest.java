/*
 * Robolectric tests for the contact services that have no screen: copying to the app database,
 * generating a Via code, inserting or merging a Via user, deleting by user id, and tagging
 * friends. Each test calls a service's static starter, takes the started intent with
 * Await.startedService, then builds and runs the service by hand. Results are polled from
 * ContactStore, from PrefsManager or from the contacts Data table through dataRows. The two insert
 * tests call onHandleIntent on their own thread so the main looper stays free for the photo load.
 * A backend is started only inside the tests that need an account, and stopped in finally.
 */
package com.pelvevan.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.pelvevan.android.api.responsemodel.LoginResponse;
import com.pelvevan.android.contact.ContactStore;
import com.google.gson.JsonObject;
import com.pelvevan.android.testing.Await;
import com.pelvevan.android.testing.Backend;
import com.pelvevan.android.testing.FakeContactsProvider;
import com.pelvevan.android.testing.Host;
import com.pelvevan.android.util.ContactUtils;
import com.pelvevan.android.util.PrefsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The contact jobs that run without a screen: copy to the app database, Via code, write a Via user. */
@RunWith(RobolectricTestRunner.class)
public class ContactServicesTest {
    private Application app;
    private FakeContactsProvider provider;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.installProviders();
        // Only contact permissions are granted here, because none of these services writes a
        // backup file.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        provider = FakeContactsProvider.register();
    }

    @After
    public void tearDown() {
        provider.shutdown();
    }

    @Test
    public void retrieveServiceCopiesDeviceContactsIntoTheAppDatabase() throws Exception {
        long ana = FakeContactsProvider.addContact(app.getContentResolver(), "Ana Lee",
                new String[]{"+1 202 555 0100"}, new String[]{"ana@example.org"});
        long bo = FakeContactsProvider.addContact(app.getContentResolver(), "Bo Chan",
                new String[]{"+44 20 7946 0000"}, new String[0]);

        // launch only queues the start; the next two lines fetch that intent and run the service.
        MyContactRetrieveService.launch(app);
        Intent started = Await.startedService(MyContactRetrieveService.class, 5000);
        Robolectric.buildService(MyContactRetrieveService.class, started).create().startCommand(0, 1);

        // Each store closes the shared database after a query, so every poll opens a new one.
        ContactUtils.Person boCopy = Await.until(() -> ContactStore.create(app).queryContact(String.valueOf(bo)), 5000);
        // Each contact is polled on its own, keyed by its device contact id as a string, so
        // neither wait depends on the other copy being done.
        ContactUtils.Person anaCopy = Await.until(() -> ContactStore.create(app).queryContact(String.valueOf(ana)), 5000);
        assertNotNull(anaCopy);
        assertNotNull(boCopy);
        assertEquals("Ana Lee", anaCopy.displayName);
        // One phone and one email, as given to addContact for Ana.
        assertEquals(1, anaCopy.phones.size());
        assertEquals(1, anaCopy.emails.size());
        assertEquals("Bo Chan", boCopy.displayName);
    }

    @Test
    public void viaCodeIsDrawnFromTheStoredUserAndStored() throws Exception {
        // The only user data in this test: a login response with names and ref_code and an empty
        // email list.
        PrefsManager.getInstance(app).putString("LoginResponse",
                "{\"data\":{\"first_name\":\"Ana\",\"last_name\":\"Lee\",\"ref_code\":\"REF123\",\"email\":[]}}");

        // The action string selects code generation; the third argument is null here.
        ViaCodeGenerationService.startAction(app, "GenerateViaCode", null);
        Intent started = Await.startedService(ViaCodeGenerationService.class, 5000);
        Robolectric.buildService(ViaCodeGenerationService.class, started).create().startCommand(0, 1);

        // An empty stored value means no code yet and is mapped to null so Await keeps polling,
        // for up to 60 seconds.
        String code = Await.until(() -> PrefsManager.getInstance(app).getString("user_qr_code").isEmpty()
                ? null : PrefsManager.getInstance(app).getString("user_qr_code"), 60000);
        assertNotNull("the Via code image is stored", code);
    }

    @Test
    public void insertUpdateWritesANewViaUserIntoTheDeviceContacts() throws Exception {
        // Phone and email of a Via user that matches no device contact yet.
        LoginResponse.Phone phone = new LoginResponse.Phone();
        phone.setCountryCode("+1");
        phone.setMoreValue("2025550111");
        phone.setLabel("mobile");
        LoginResponse.Email email = new LoginResponse.Email();
        email.setMoreValue("cy@example.org");
        email.setLabel("work");
        ArrayList<LoginResponse.Phone> phones = new ArrayList<>();
        phones.add(phone);
        ArrayList<LoginResponse.Email> emails = new ArrayList<>();
        emails.add(email);

        // The handle "cydee" is what later marks the contact's IM row; the address list is empty.
        InsertUpdateContactService.startInsertUpdate(app, "", "Cy", "Dee", "cydee", phones, emails,
                new ArrayList<LoginResponse.Address>());
        Intent insert = Await.startedService(InsertUpdateContactService.class, 5000);
        Robolectric.buildIntentService(InsertUpdateContactService.class, insert).create().startCommand(0, 1);
        // No device contact matched, so the data is handed to CreateContactService.
        Intent create = Await.until(() -> shadowOf(app).getNextStartedService(), 5000);
        // Since no device contact matched, the next started service must be CreateContactService.
        assertEquals(CreateContactService.class.getName(), create.getComponent().getClassName());
        // onHandleIntent runs on the service's worker thread, as on a device: Glide's photo load
        // refuses the main thread and delivers to it, so the main looper keeps running below.
        CreateContactService creator = Robolectric.buildIntentService(CreateContactService.class, create).create().get();
        // The worker calls onHandleIntent directly, so the main looper stays free for Await and
        // for the photo delivery.
        Thread worker = new Thread(() -> creator.onHandleIntent(create));
        worker.start();

        ContactUtils.ContactRef ref = Await.until(() -> {
            // findExistingContact is polled with the same handle, phones and emails that were
            // inserted; an empty contactId means no match yet.
            ContactUtils.ContactRef found = ContactUtils.findExistingContact(app, "cydee", phones, emails);
            // The phones and emails can match before the IM row is written: wait for all of it.
            return found.contactId.isEmpty() || !dataRows(app, Long.parseLong(found.contactId)).contains(VIA_IM + "cydee")
                    ? null : found;
        }, 5000);
        assertNotNull("the Via user is found by its IM handle", ref);
        // All rows of the contact, each read as "mimetype=data1", so the checks below can look for
        // substrings.
        Cursor c = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1},
                ContactsContract.Data.CONTACT_ID + " = ?", new String[]{ref.contactId}, null);
        StringBuilder rows = new StringBuilder();
        while (c.moveToNext()) {
            rows.append(c.getString(0)).append('=').append(c.getString(1)).append('\n');
        }
        c.close();
        String all = rows.toString();
        assertTrue(all, all.contains(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "=Cy Dee"));
        // Only the digits are checked, so this passes whatever prefix or spacing the stored phone
        // row has.
        assertTrue(all, all.contains("2025550111"));
        assertTrue(all, all.contains("=cy@example.org"));
        assertTrue(all, all.contains(ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE + "=cydee"));
        // The photo load ends the work: it is delivered on the main looper, which runs only here.
        assertTrue(Await.until(() -> !worker.isAlive(), 5000));
    }

    /**
     * Lists a contact's data rows as "mimetype=data1" lines; an empty string means the contact has
     * no rows left.
     */
    private static String dataRows(Application app, long contactId) {
        Cursor c = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1},
                ContactsContract.Data.CONTACT_ID + " = ?", new String[]{String.valueOf(contactId)}, null);
        StringBuilder rows = new StringBuilder();
        while (c.moveToNext()) {
            rows.append(c.getString(0)).append('=').append(c.getString(1)).append('\n');
        }
        c.close();
        return rows.toString();
    }

    /**
     * Prefix that matches an IM row in dataRows output, so VIA_IM + handle finds the row whose
     * DATA1 is that handle.
     */
    private static final String VIA_IM = ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE + "=";

    @Test
    public void insertUpdateMergesAViaUserIntoTheMatchingDeviceContactInsteadOfCreating() throws Exception {
        // The existing device contact has the same phone, only formatted with spaces, which the
        // merge has to recognise.
        long cy = FakeContactsProvider.addContact(app.getContentResolver(), "Cy Dee",
                new String[]{"+1 202 555 0111"}, new String[0]);
        LoginResponse.Phone phone = new LoginResponse.Phone();
        phone.setCountryCode("+1");
        phone.setMoreValue("2025550111");
        phone.setLabel("mobile");
        // Unlike the create test, the phone and email are marked as default here.
        phone.setIsDefault("1");
        LoginResponse.Email email = new LoginResponse.Email();
        email.setMoreValue("cy@example.org");
        email.setLabel("work");
        email.setIsDefault("1");
        ArrayList<LoginResponse.Phone> phones = new ArrayList<>();
        phones.add(phone);
        ArrayList<LoginResponse.Email> emails = new ArrayList<>();
        emails.add(email);

        InsertUpdateContactService.startInsertUpdate(app, "", "Cy", "Dee", "cydee", phones, emails,
                new ArrayList<LoginResponse.Address>());
        Intent insert = Await.startedService(InsertUpdateContactService.class, 5000);
        InsertUpdateContactService merger = Robolectric.buildIntentService(InsertUpdateContactService.class, insert).create().get();
        // Same threading as the create test: onHandleIntent runs off the main thread while the
        // test polls.
        Thread worker = new Thread(() -> merger.onHandleIntent(insert));
        worker.start();

        // The IM row has to appear on the existing contact cy, not on a new one.
        String rows = Await.until(() -> dataRows(app, cy).contains(VIA_IM + "cydee") ? dataRows(app, cy) : null, 5000);
        assertNotNull(dataRows(app, cy), rows);
        assertTrue(rows, rows.contains("=cy@example.org"));
        // With limit -1 the split keeps empty pieces, so pieces minus one counts occurrences of
        // either phone form; a single "+1 202 555 0111" row gives 2 pieces, so 1.
        assertEquals("the phone is not added twice", 1, rows.split("2025550111|202 555 0111", -1).length - 1);
        // No further service was started, so the data was merged and not handed to
        // CreateContactService.
        assertEquals(null, shadowOf(app).getNextStartedService());
        assertTrue(Await.until(() -> !worker.isAlive(), 5000));
    }

    @Test
    public void deleteByUserIdRemovesTheDeviceContactTaggedWithThatUsersHandle() throws Exception {
        Backend backend = Backend.start();
        try {
            // The signed-in user is a different account from the one being deleted.
            Backend.signIn(app, backend.register("anawolf", "Ana", "Wolf", "2025550123", "secret12"));
            JsonObject bea = backend.register("bealong", "Bea", "Long", "2025550177", "secret12");
            long beaContact = FakeContactsProvider.addContact(app.getContentResolver(), "Bea Long",
                    new String[]{"+1 202 555 0177"}, new String[0]);
            // Bea's device contact is tagged with her handle so the delete can find it.
            InsertUpdateContactService.insertImRecord(app, String.valueOf(beaContact), "bealong");
            long other = FakeContactsProvider.addContact(app.getContentResolver(), "Al Roy",
                    new String[]{"+1 202 555 0100"}, new String[0]);

            DeleteContactService.startDelete(app, Backend.userId(bea));
            Intent delete = Await.startedService(DeleteContactService.class, 5000);
            Robolectric.buildIntentService(DeleteContactService.class, delete).create().startCommand(0, 1);

            // Checked without waiting, so the deletion has to be finished when startCommand
            // returns; Al Roy's rows must survive.
            assertEquals("", dataRows(app, beaContact));
            assertTrue(dataRows(app, other).contains("Al Roy"));
        } finally {
            backend.stop();
        }
    }

    @Test
    public void tagAssignMarksFriendsDeviceContactsWithTheViaImRow() throws Exception {
        Backend backend = Backend.start();
        try {
            JsonObject me = backend.register("anawolf", "Ana", "Wolf", "2025550123", "secret12");
            JsonObject bea = backend.register("bealong", "Bea", "Long", "2025550177", "secret12");
            Backend.signIn(app, me);
            // Links the two accounts as friends on the backend, so tagging has a friend to match.
            backend.befriend(bea, me);
            long beaContact = FakeContactsProvider.addContact(app.getContentResolver(), "Bea Long",
                    new String[]{"+1 202 555 0177"}, new String[0]);
            long stranger = FakeContactsProvider.addContact(app.getContentResolver(), "Al Roy",
                    new String[]{"+1 202 555 0100"}, new String[0]);

            ViaTagAssignIntentService.start(app);
            Intent tag = Await.startedService(ViaTagAssignIntentService.class, 5000);
            Robolectric.buildIntentService(ViaTagAssignIntentService.class, tag).create().startCommand(0, 1);

            // Bea's contact gets an IM row with her handle; Await returns "" once it is there and
            // null while it is not.
            assertNotNull(Await.until(() -> dataRows(app, beaContact).contains(VIA_IM + "bealong") ? "" : null, 5000));
            // The stranger, who has no account, gets no IM row of any handle.
            assertTrue(!dataRows(app, stranger).contains(VIA_IM));
        } finally {
            backend.stop();
        }
    }
}
