/*
 * Each test builds, on the test backend, two friends and a device contact holding one of them,
 * then edits that friend's shared details so the backend keeps one change request for the device
 * owner. The first test passes that request's from_user to UpdateContactService and
 * RevertContactService and compares the fake contacts provider's rows after each run. The second
 * signs in the owner, opens HomeActivity and follows the chain from BackgroundRequestService to
 * UpdateContactService, checking that the request ends up marked updated and is not applied twice.
 * The third turns on power-save mode and expects HomeActivity itself to start
 * InsertUpdateContactService for the friend who accepted.
 */
package com.pelvevan.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.PowerManager;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelvevan.android.activity.HomeActivity;
import com.pelvevan.android.api.responsemodel.LoginResponse;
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

import java.util.ArrayList;
import java.util.Collections;

/** Change requests applied to and reverted from the device contact, and the background processing of pending ones. */
@RunWith(RobolectricTestRunner.class)
public class ChangeRequestServicesTest {
    private Application app;
    private Backend backend;
    /**
     * Fake contacts provider registered in setUp; tearDown shuts it down after each test.
     */
    private FakeContactsProvider provider;
    private Scenario s;

    /**
     * Two friends on the backend replacement: Ana shares two phones, her email and an address with Bo
     * (Bo shares his phone back),
     * Bo's device holds Ana as InsertUpdateContactService writes her, then Ana changes her first phone
     * and her email, removes her second phone and moves her address (old address out, new one in).
     */
    public static final class Scenario {
        /**
         * Register replies of the two users, holding their ids, tokens and profile lists.
         */
        public JsonObject ana;
        public JsonObject bo;
        /**
         * Id of the one change request in bo's list after the second edit.
         */
        public String requestId;

        /**
         * The order is required: the friend request must follow the first edit, because its
         * permission_id lists the more_ids that edit returns, and the request list is read only
         * after the second edit.
         */
        public static Scenario make(Backend backend, ContentResolver resolver) throws Exception {
            Scenario s = new Scenario();
            s.ana = backend.register("anafriend", "Ana", "Friend", "2025550101", "secret12");
            s.bo = backend.register("bouser", "Bo", "User", "2025550202", "secret12");
            String ana = Backend.userId(s.ana);
            String bo = Backend.userId(s.bo);
            // The first edit sends a second phone and an address with empty more_ids; its data
            // lists all phones, emails and addresses, each with a server-assigned more_id,
            // including those from registration.
            JsonObject added = s.editAna(backend, "[{\"more_id\":\"\",\"label\":\"Work\",\"country_code\":\"+1\","
                    + "\"more_value\":\"2025550103\",\"is_default\":\"0\"}]", "[]",
                    "[" + address("", "Springfield") + "]", "[]").getAsJsonObject("data");
            JsonArray ids = new JsonArray();
            // Every phone, email and address id in that reply is shared, i.e. both phones, the
            // email and the address.
            for (String list : new String[]{"phone", "email", "address"}) {
                for (JsonElement entry : added.getAsJsonArray(list)) {
                    ids.add(entry.getAsJsonObject().get("more_id"));
                }
            }
            JsonObject send = new JsonObject();
            send.addProperty("from_user_id", ana);
            send.addProperty("to_user_id", bo);
            send.add("permission_id", ids);
            // Status "1" is taken as success; anything else fails the setup at once.
            assertEquals("1", backend.post("send_friend_request", Backend.token(s.ana), send).get("status").getAsString());
            JsonObject accept = new JsonObject();
            accept.addProperty("from_user_id", bo);
            accept.addProperty("to_user_id", ana);
            JsonArray boPhone = new JsonArray();
            // The friend shares only his first phone back; the power-save test expects exactly
            // that one phone.
            boPhone.add(s.bo.getAsJsonObject("data").getAsJsonArray("phone").get(0).getAsJsonObject().get("more_id"));
            accept.add("permission_id", boPhone);
            assertEquals("1", backend.post("accept_friend_request", Backend.token(s.bo), accept).get("status").getAsString());

            // The device contact holds the values from before the second edit: both phones with
            // the +1 prefix and the original email.
            long raw = FakeContactsProvider.addContact(resolver, "Ana Friend",
                    new String[]{"+1 2025550101", "+1 2025550103"}, new String[]{"anafriend@example.org"});
            // Marks the raw contact with the username anafriend.
            FakeContactsProvider.addViaHandle(resolver, raw, "anafriend");
            ContentValues postal = new ContentValues();
            postal.put(Data.RAW_CONTACT_ID, raw);
            postal.put(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
            postal.put(StructuredPostal.STREET, "1 Elm St ");
            postal.put(StructuredPostal.CITY, "Springfield");
            postal.put(StructuredPostal.REGION, "IL");
            postal.put(StructuredPostal.COUNTRY, "US");
            resolver.insert(Data.CONTENT_URI, postal);

            String phone1 = null;
            String phone2 = null;
            // Splits the two phones by value: the one equal to the registration number becomes
            // phone1, the other phone2.
            for (JsonElement e : added.getAsJsonArray("phone")) {
                JsonObject p = e.getAsJsonObject();
                if ("2025550101".equals(p.get("more_value").getAsString())) {
                    phone1 = p.get("more_id").getAsString();
                } else {
                    phone2 = p.get("more_id").getAsString();
                }
            }
            String email = added.getAsJsonArray("email").get(0).getAsJsonObject().get("more_id").getAsString();
            String addressId = added.getAsJsonArray("address").get(0).getAsJsonObject().get("more_id").getAsString();
            // The second edit reuses those ids: phone1 gets a new number, the email a new value,
            // the address moves to Shelbyville under the same more_id, and phone2 goes in
            // delete_value.
            s.editAna(backend, "[{\"more_id\":\"" + phone1 + "\",\"label\":\"Mobile\",\"country_code\":\"+1\","
                            + "\"more_value\":\"2025550199\",\"is_default\":\"1\"}]",
                    "[{\"more_id\":\"" + email + "\",\"label\":\"Home\",\"more_value\":\"ana.new@example.org\",\"is_default\":\"1\"}]",
                    "[" + address(addressId, "Shelbyville") + "]", "[\"" + phone2 + "\"]");

            JsonObject list = new JsonObject();
            list.addProperty("user_id", bo);
            list.addProperty("is_updated", "1");
            // Same body as isUpdated uses; exactly one request must come back, or the setup fails.
            JsonArray requests = backend.post("my_change_request", Backend.token(s.bo), list).getAsJsonArray("data");
            assertEquals(1, requests.size());
            s.requestId = requests.get(0).getAsJsonObject().get("request_id").getAsString();
            return s;
        }

        /**
         * Builds one address object as JSON text; the first edit passes an empty moreId for the
         * new address, the second passes the existing id.
         */
        private static String address(String moreId, String city) {
            return "{\"more_id\":\"" + moreId + "\",\"label\":\"Home\",\"street_one\":\"1 Elm St\",\"street_two\":\"\","
                    + "\"city\":\"" + city + "\",\"pincode\":\"62701\",\"state\":\"IL\",\"country\":\"US\"}";
        }

        /**
         * Posts edit_profile as a multipart form with a single params field; phones, emails,
         * addresses and deleted must already be JSON array text. The assertion's message is the
         * whole reply.
         */
        private JsonObject editAna(Backend backend, String phones, String emails, String addresses, String deleted) throws Exception {
            String params = "{\"user_id\":\"" + Backend.userId(ana) + "\",\"phone\":" + phones + ",\"email\":" + emails
                    + ",\"address\":" + addresses + ",\"delete_value\":" + deleted + "}";
            JsonObject reply = backend.postParts("edit_profile", Backend.token(ana), Collections.singletonMap("params", params));
            assertEquals(reply.toString(), "1", reply.get("status").getAsString());
            return reply;
        }

        /** The request as the replacement holds it now, asked by Bo. */
        public JsonObject details(Backend backend) throws Exception {
            JsonObject body = new JsonObject();
            body.addProperty("request_id", requestId);
            return backend.post("request_details", Backend.token(bo), body);
        }

        /** is_updated of the request in Bo's list on the replacement. */
        public String isUpdated(Backend backend) throws Exception {
            JsonObject list = new JsonObject();
            list.addProperty("user_id", Backend.userId(bo));
            list.addProperty("is_updated", "1");
            return backend.post("my_change_request", Backend.token(bo), list).getAsJsonArray("data")
                    .get(0).getAsJsonObject().get("is_updated").getAsString();
        }

        /** Ana's device contact as "mimetype-tail=data1" lines, e.g. "phone_v2=+1 2025550101". */
        public static String deviceContact(ContentResolver resolver) {
            // Reads every Data row in the provider, not just one contact's, sorted by _ID so the
            // output is stable between calls.
            Cursor c = resolver.query(Data.CONTENT_URI, new String[]{Data.MIMETYPE, Data.DATA1, StructuredPostal.CITY},
                    null, null, Data._ID);
            StringBuilder rows = new StringBuilder();
            while (c.moveToNext()) {
                // Keeps the text after the last slash of the MIME type, so a phone row's type
                // reads phone_v2.
                String type = c.getString(0).substring(c.getString(0).lastIndexOf('/') + 1);
                // Postal rows print the CITY column instead of DATA1, so an address shows as
                // postal-address_v2=Springfield.
                rows.append(type).append('=').append(type.startsWith("postal") ? c.getString(2) : c.getString(1)).append('\n');
            }
            c.close();
            return rows.toString();
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Contact permissions are granted before anything touches the provider.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        provider = FakeContactsProvider.register();
        backend = Backend.start();
        // Scenario.make writes the device contact through the resolver, so the fake provider must
        // already be registered.
        s = Scenario.make(backend, app.getContentResolver());
    }

    @After
    public void tearDown() {
        backend.stop();
        provider.shutdown();
    }

    @Test
    public void updateChangesAddsAndRemovesValuesAndRevertRestoresThem() throws Exception {
        String before = Scenario.deviceContact(app.getContentResolver());
        // from_user of the request details, as JSON text, is the payload both services are started
        // with.
        String fromUser = s.details(backend).getAsJsonObject("data").getAsJsonObject("from_user").toString();

        UpdateContactService.startUpdate(app, fromUser);
        // startUpdate only sends a start intent; the test fetches it and calls onHandleIntent
        // directly so the work finishes on this thread before the checks.
        Intent update = Await.startedService(UpdateContactService.class, 5000);
        Robolectric.buildIntentService(UpdateContactService.class, update).create().get().onHandleIntent(update);
        String updated = Scenario.deviceContact(app.getContentResolver());
        assertTrue(updated, updated.contains("phone_v2=+1 2025550199"));
        // Both old numbers are gone: phone1 was changed and phone2 deleted.
        assertFalse(updated, updated.contains("2025550101"));
        assertFalse(updated, updated.contains("2025550103"));
        assertTrue(updated, updated.contains("email_v2=ana.new@example.org"));
        assertFalse(updated, updated.contains("anafriend@example.org"));
        assertTrue(updated, updated.contains("postal-address_v2=Shelbyville"));
        assertFalse(updated, updated.contains("Springfield"));

        RevertContactService.startRevert(app, fromUser);
        Intent revert = Await.startedService(RevertContactService.class, 5000);
        Robolectric.buildIntentService(RevertContactService.class, revert).create().get().onHandleIntent(revert);
        String reverted = Scenario.deviceContact(app.getContentResolver());
        assertTrue(reverted, reverted.contains("2025550101"));
        assertTrue("the removed phone comes back with its country code", reverted.contains("phone_v2=+1 2025550103"));
        assertTrue(reverted, reverted.contains("email_v2=anafriend@example.org"));
        assertTrue(reverted, reverted.contains("postal-address_v2=Springfield"));
        assertFalse(reverted, reverted.contains("2025550199"));
        assertFalse(reverted, reverted.contains("ana.new@example.org"));
        assertFalse(reverted, reverted.contains("Shelbyville"));
        // Equal row counts show that the revert put back just what the update took away, with no
        // extra rows.
        assertEquals(before.split("\n").length, reverted.split("\n").length);

        // Updating again removes the restored phone again.
        UpdateContactService.startUpdate(app, fromUser);
        Intent again = Await.startedService(UpdateContactService.class, 5000);
        Robolectric.buildIntentService(UpdateContactService.class, again).create().get().onHandleIntent(again);
        assertFalse(Scenario.deviceContact(app.getContentResolver()).contains("2025550103"));
    }


    @Test
    public void homeStartsTheBackgroundServiceWhichAppliesAPendingRequestOnce() throws Exception {
        // Only the two tests that open HomeActivity install the host providers.
        Host.installProviders();
        // Signed in as the device owner who received the change request.
        Backend.signIn(app, s.bo);
        Robolectric.buildActivity(HomeActivity.class, HomeActivity.getStartIntent(app)).setup();
        Intent background = Await.startedService(BackgroundRequestService.class, 5000);
        assertNotNull("Home starts the background service", background);
        // Runs the recorded start of BackgroundRequestService with start id 1.
        Robolectric.buildIntentService(BackgroundRequestService.class, background).create().startCommand(0, 1);

        Intent update = Await.startedService(UpdateContactService.class, 5000);
        assertNotNull("the pending request is applied", update);
        Robolectric.buildIntentService(UpdateContactService.class, update).create().get().onHandleIntent(update);
        String contact = Scenario.deviceContact(app.getContentResolver());
        assertTrue(contact, contact.contains("phone_v2=+1 2025550199"));
        // Retries isUpdated until the server reports "1"; a null after 5000 ms fails the
        // assertEquals.
        assertEquals("1", Await.until(() -> "1".equals(s.isUpdated(backend)) ? "1" : null, 5000));

        // Already applied: the next run finds nothing to do.
        Robolectric.buildIntentService(BackgroundRequestService.class, background).create().startCommand(0, 1);
        // A null after 5000 ms means the second run started no UpdateContactService.
        assertNull(Await.startedService(UpdateContactService.class, 5000));
    }

    @Test
    public void inPowerSaveModeHomeFetchesThePendingWorkItselfAndAddsTheFriendWithTheSharedDetails() throws Exception {
        Host.installProviders();
        // Signed in as the sender, whose friend request bo accepted.
        Backend.signIn(app, s.ana);
        // Power-save mode is the condition under which HomeActivity does the fetching itself.
        shadowOf(app.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        Robolectric.buildActivity(HomeActivity.class, HomeActivity.getStartIntent(app)).setup();

        // Bo accepted Ana's request, so Ana's device is to add Bo, with the phone he shares.
        Intent insert = Await.startedService(InsertUpdateContactService.class, 5000);
        assertNotNull(insert);
        assertEquals("bouser", insert.getStringExtra("Username"));
        // Exactly one phone: the one bo shared back, not every phone on his profile.
        ArrayList<LoginResponse.Phone> phones = insert.getParcelableArrayListExtra("PhoneList");
        assertEquals(1, phones.size());
        assertEquals("2025550202", phones.get(0).getMoreValue());
    }
}
