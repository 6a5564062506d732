package com.pelvevan.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.pelvevan.android.R;
import com.pelvevan.android.api.responsemodel.RequestDetailsResponse;
import com.pelvevan.android.service.ChangeRequestServicesTest.Scenario;
import com.pelvevan.android.service.RevertContactService;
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
import org.robolectric.shadows.ShadowDialog;

/** A change request opened from the list: its values, the row actions, and Update / Revert into the device contact. */
@RunWith(RobolectricTestRunner.class)
public class ChangeDetailsActivityTest {
    private Application app;
    private Backend backend;
    private FakeContactsProvider provider;
    private Scenario s;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.installProviders();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        provider = FakeContactsProvider.register();
        backend = Backend.start();
        s = Scenario.make(backend, app.getContentResolver());
        Backend.signIn(app, s.bo);
    }

    @After
    public void tearDown() {
        backend.stop();
        provider.shutdown();
    }

    private ChangeDetailsActivity open(String isUpdated) throws Exception {
        ChangeDetailsActivity activity = Robolectric.buildActivity(ChangeDetailsActivity.class,
                ChangeDetailsActivity.createIntent(app, s.requestId, isUpdated)).setup().get();
        LinearLayout rows = activity.findViewById(R.id.ll_change_details);
        Await.until(() -> rows.getChildCount() > 0, 5000);
        return activity;
    }

    private static View row(ChangeDetailsActivity activity, String content) {
        LinearLayout rows = activity.findViewById(R.id.ll_change_details);
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            String text = ((TextView) rows.getChildAt(i).findViewById(R.id.tv_list_item_profile_content)).getText().toString();
            if (text.contains(content)) {
                return rows.getChildAt(i);
            }
            all.append(text).append(" | ");
        }
        throw new AssertionError("no row with " + content + " in " + all);
    }

    private void resolvable(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = intent.getPackage() != null ? intent.getPackage() : "some.app";
        info.activityInfo.name = "some.app.Handler";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** Runs the next started service of that class on its "FromUser" extra. */
    private void runStarted(Class<?> service) throws Exception {
        Intent started = Await.startedService(service, 5000);
        assertNotNull(service.getSimpleName() + " is started", started);
        RequestDetailsResponse.FromUser fromUser = new Gson().fromJson(started.getStringExtra("FromUser"),
                RequestDetailsResponse.FromUser.class);
        if (service == UpdateContactService.class) {
            Robolectric.buildIntentService(UpdateContactService.class, started).create().get().updateContacts(app, fromUser);
        } else {
            Robolectric.buildIntentService(RevertContactService.class, started).create().get().revertUser(app, fromUser);
        }
    }

    @Test
    public void showsTheNewValuesWithTheirActionsAndUpdateAppliesTheRequest() throws Exception {
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+12025550199"));
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        resolvable(dial);
        resolvable(mail);
        ChangeDetailsActivity activity = open("0");
        assertEquals("Ana Friend", ((TextView) activity.findViewById(R.id.tv_change_details_full_name)).getText().toString());
        assertEquals("Update", ((Button) activity.findViewById(R.id.btn_change_details)).getText().toString());

        row(activity, "2025550199").performClick();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Intent dialed = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dialed.getAction());
        assertEquals("tel:+12025550199", dialed.getDataString());
        row(activity, "ana.new@example.org").performClick();
        Intent mailed = shadowOf(activity).getNextStartedActivity();
        assertEquals("ana.new@example.org", mailed.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        View address = row(activity, "Shelbyville");
        String shown = ((TextView) address.findViewById(R.id.tv_list_item_profile_content)).getText().toString();
        resolvable(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(shown))).setPackage("com.google.android.apps.maps"));
        address.performClick();
        assertEquals("geo:0,0?q=" + Uri.encode(shown), shadowOf(activity).getNextStartedActivity().getDataString());

        activity.findViewById(R.id.btn_change_details).performClick();
        runStarted(UpdateContactService.class);
        String contact = Scenario.deviceContact(app.getContentResolver());
        assertTrue(contact, contact.contains("phone_v2=+1 2025550199"));
        assertTrue(contact, contact.contains("postal-address_v2=Shelbyville"));
        assertEquals("1", Await.until(() -> "1".equals(s.isUpdated(backend)) ? "1" : null, 5000));
        assertTrue(Await.until(activity::isFinishing, 5000));
    }

    @Test
    public void anAppliedRequestShowsTheOldValuesAndRevertPutsThemBack() throws Exception {
        ChangeDetailsActivity update = open("0");
        update.findViewById(R.id.btn_change_details).performClick();
        runStarted(UpdateContactService.class);
        Await.until(update::isFinishing, 5000);

        ChangeDetailsActivity activity = open("1");
        assertEquals("Revert", ((Button) activity.findViewById(R.id.btn_change_details)).getText().toString());
        row(activity, "2025550103");
        row(activity, "2025550101");
        row(activity, "anafriend@example.org");
        row(activity, "Springfield");
        activity.findViewById(R.id.btn_change_details).performClick();
        runStarted(RevertContactService.class);
        String contact = Scenario.deviceContact(app.getContentResolver());
        assertTrue(contact, contact.contains("phone_v2=+1 2025550101"));
        assertTrue(contact, contact.contains("email_v2=anafriend@example.org"));
        assertFalse(contact, contact.contains("Shelbyville"));
        assertEquals("0", Await.until(() -> "0".equals(s.isUpdated(backend)) ? "0" : null, 5000));
    }
}
