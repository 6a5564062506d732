/*
 * Tests the backup list and the start of a restore, with a fake contacts provider, contact and
 * storage permissions granted, and a signed-in user whose one device contact is backed up during
 * setUp. setUp starts the backup action, runs the recorded service intent by hand and polls the
 * stored login reply until its backup status reads "1". openBackupList walks from the
 * manage-contacts screen to the list activity and waits for a single row. running replaces the
 * running-services list so the paths where a restore is refused can be reached.
 */
package com.pelvevan.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pelvevan.android.R;
import com.pelvevan.android.api.responsemodel.LoginResponse;
import com.pelvevan.android.api.responsemodel.VcfFileListResponse;
import com.pelvevan.android.service.ContactBackupService;
import com.pelvevan.android.service.RestoreContactService;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

/** The backup list reached from manage contacts, and the tap that starts a restore. */
@RunWith(RobolectricTestRunner.class)
public class RestoreContactActivityTest {
    private Application app;
    private Backend backend;
    private FakeContactsProvider provider;
    /**
     * Registration reply of the signed-in user, used for the token and user id in backend calls.
     */
    private JsonObject account;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.installProviders();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        provider = FakeContactsProvider.register();
        backend = Backend.start();
        account = backend.register("anawolf", "Ana", "Wolf", "2025550123", "secret12");
        Backend.signIn(app, account);
        FakeContactsProvider.addContact(app.getContentResolver(), "Bo Chan", new String[]{"+44 20 7946 0000"}, new String[0]);
        // A backup made by the app itself.
        ContactBackupService.startAction(app, "action_backup_contact", null);
        Intent backup = Await.startedService(ContactBackupService.class, 5000);
        Robolectric.buildService(ContactBackupService.class, backup).create().startCommand(0, 1);
        // Polls the stored login reply, parsed with Gson into LoginResponse, for up to ten seconds
        // until its backup status reads "1".
        Await.until(() -> new Gson().fromJson(PrefsManager.getInstance(app).getString("LoginResponse"),
                LoginResponse.class).getData().getBackupStatus().equals("1"), 10000);
    }

    @After
    public void tearDown() {
        backend.stop();
        provider.shutdown();
    }

    /** Settings' manage contacts screen, its restore row, and the list it opens, filled. */
    private RecyclerView openBackupList() throws Exception {
        SubSettingActivity manage = Robolectric.buildActivity(SubSettingActivity.class,
                SubSettingActivity.createManageContactsIntent(app)).setup().get();
        // Tapping the second row starts the restore list; Robolectric only records that start, so
        // the intent is checked and then used to build the activity.
        manage.findViewById(R.id.tv_sub_setting_second).performClick();
        Intent list = shadowOf(manage).getNextStartedActivity();
        assertEquals(RestoreContactActivity.class.getName(), list.getComponent().getClassName());
        RestoreContactActivity restore = Robolectric.buildActivity(RestoreContactActivity.class, list).setup().get();
        RecyclerView files = restore.findViewById(R.id.rv_vcf_files);
        // The backup list arrives from the backend, so the row count is polled until the single
        // backup appears.
        Await.until(() -> files.getChildCount() == 1, 5000);
        assertNotNull(Await.until(() -> files.getChildCount() == 1, 5000));
        return files;
    }

    private void running(Class<?> service) {
        // Sets the running-services list to one entry for the given class; each call replaces the
        // previous list, so only the last class appears running.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, service);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
    }

    @Test
    public void manageContactsListsTheBackupWithItsDateAndATapStartsItsRestore() throws Exception {
        JsonObject body = new JsonObject();
        // The list request sends the user id under auth_token; the first entry of its reply is the
        // backup made in setUp.
        body.addProperty("auth_token", Backend.userId(account));
        JsonObject stored = backend.post("vcf_file_list", Backend.token(account), body).getAsJsonArray("data").get(0).getAsJsonObject();

        RecyclerView files = openBackupList();
        TextView name = files.getChildAt(0).findViewById(R.id.tvVcfFileName);
        TextView date = files.getChildAt(0).findViewById(R.id.tvVcfFileDate);
        assertEquals(stored.get("file_name").getAsString(), name.getText().toString());
        // vcf_date is taken as epoch milliseconds and formatted as dd/MM/yyyy hh:mm a with the
        // default locale and zone, the same text the row is expected to show.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy hh:mm a").format(new Date(stored.get("vcf_date").getAsLong())),
                date.getText().toString());

        // The download icon starts the restore service; the recorded intent carries the restore
        // action and the chosen list entry as a parcelable.
        files.getChildAt(0).findViewById(R.id.ivDownload).performClick();
        Intent started = Await.startedService(RestoreContactService.class, 5000);
        assertEquals(RestoreContactService.class.getName(), started.getComponent().getClassName());
        assertEquals(RestoreContactService.ACTION_RESTORE_CONTACT, started.getAction());
        VcfFileListResponse.Datum datum = started.getParcelableExtra("EXTRA_VCF_FILE_DATA");
        // The parcelable's id must match the list entry read straight from the backend, so the
        // tapped row's entry is passed on.
        assertEquals(stored.get("vcf_id").getAsString(), datum.getVcfId());
    }

    @Test
    public void aRestoreIsRefusedWhileABackupOrARestoreRuns() throws Exception {
        RecyclerView files = openBackupList();

        // With the backup service listed as running, the tap only toasts; the next call lists the
        // restore service instead and expects a different toast.
        running(ContactBackupService.class);
        files.getChildAt(0).findViewById(R.id.ivDownload).performClick();
        // Idling shows the toast posted from the click before its text is read.
        ShadowLooper.idleMainLooper();
        assertEquals("Contact backup is running Please try again after sometime", ShadowToast.getTextOfLatestToast());

        running(RestoreContactService.class);
        files.getChildAt(0).findViewById(R.id.ivDownload).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Contact restore is running", ShadowToast.getTextOfLatestToast());
        // No service start is expected to be pending after either refused tap.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
