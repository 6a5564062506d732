package com.pelvevan.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pelvevan.android.R;
import com.pelvevan.android.api.responsemodel.LoginResponse;
import com.pelvevan.android.dialogfragment.OTPDialogFragmentEdit;
import com.pelvevan.android.service.ViaCodeGenerationService;
import com.pelvevan.android.testing.Await;
import com.pelvevan.android.testing.Backend;
import com.pelvevan.android.testing.Host;
import com.pelvevan.android.util.PrefsManager;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Job: edit the own profile; a changed phone is verified by OTP, Done sends it, friends get a change request. */
@RunWith(RobolectricTestRunner.class)
public class EditProfileActivityTest {
    private Application app;
    private Backend backend;
    private JsonObject ana;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.installProviders();
        backend = Backend.start();
        ana = backend.register("anawolf", "Ana", "Wolf", "2025550123", "secret12");
        Backend.signIn(app, ana);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private EditProfileActivity open() {
        return Robolectric.buildActivity(EditProfileActivity.class, EditProfileActivity.createIntent(app)).setup().get();
    }

    private static void type(android.view.View row, int id, String text) {
        ((EditText) row.findViewById(id)).setText(text);
    }

    private static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void editedProfileWithAVerifiedPhoneIsSavedAndFriendsGetAChangeRequest() throws Exception {
        JsonObject ben = backend.register("benhart", "Ben", "Hart", "2025550188", "secret12");
        backend.befriend(ana, Backend.defaultGroup(ana), ben, Backend.defaultGroup(ben));

        EditProfileActivity activity = open();
        ((EditText) activity.findViewById(R.id.et_edit_profile_job_title)).setText("Engineer");
        ((EditText) activity.findViewById(R.id.et_edit_profile_company)).setText("Acme");

        activity.findViewById(R.id.btn_edit_profile_add_new_address).performClick();
        android.view.View address = ((ViewGroup) activity.findViewById(R.id.ll_edit_profile_address)).getChildAt(0);
        type(address, R.id.et_list_item_edit_profile_street_1, "12 Main St");
        type(address, R.id.et_list_item_edit_profile_street_2, "Suite 4");
        type(address, R.id.et_list_item_edit_profile_city, "Springfield");
        type(address, R.id.et_list_item_edit_profile_pin_code, "62701");
        type(address, R.id.et_list_item_edit_profile_state, "IL");
        type(address, R.id.et_list_item_edit_profile_country, "USA");

        // The default phone is changed and verified by the OTP the server issues.
        EditText phone = ((ViewGroup) activity.findViewById(R.id.ll_edit_profile_phone_number)).getChildAt(0)
                .findViewById(R.id.et_list_item_edit_profile_content);
        phone.setText("2025550199");
        phone.onEditorAction(EditorInfo.IME_ACTION_DONE);
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DialogFragment otp = Await.until(() -> (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(OTPDialogFragmentEdit.class.getSimpleName()), 5000);
        ShadowLooper.idleMainLooper();
        ((EditText) otp.getView().findViewById(R.id.edtOptCode)).setText(PrefsManager.getInstance(app).getString("OTP"));
        ShadowLooper.idleMainLooper();
        assertTrue(!otp.isAdded());

        shadowOf(activity).clickMenuItem(R.id.menu_item_done);
        Await.until(activity::isFinishing, 5000);

        String stored = PrefsManager.getInstance(app).getString("LoginResponse");
        assertTrue(stored, stored.contains("\"more_value\":\"2025550199\"") && stored.contains("\"job_title\":\"Engineer\"")
                && stored.contains("\"company\":\"Acme\"") && stored.contains("\"city\":\"Springfield\""));
        assertTrue(stored.contains(Backend.token(ana)));
        boolean drawn = false;
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            drawn |= service.getComponent() != null
                    && service.getComponent().getClassName().equals(ViaCodeGenerationService.class.getName());
        }
        assertTrue(drawn);

        JsonObject mine = new JsonObject();
        mine.addProperty("user_id", Backend.userId(ben));
        mine.addProperty("is_updated", "1");
        JsonArray changes = backend.post("my_change_request", Backend.token(ben), mine).getAsJsonArray("data");
        assertEquals(1, changes.size());
        JsonObject id = new JsonObject();
        id.addProperty("request_id", changes.get(0).getAsJsonObject().get("request_id").getAsString());
        JsonObject change = backend.post("request_details", Backend.token(ben), id).getAsJsonObject("data")
                .getAsJsonObject("from_user").getAsJsonArray("changed_phone").get(0).getAsJsonObject();
        assertEquals("2025550123", change.get("old_value").getAsString());
        assertEquals("2025550199", change.get("new_value").getAsString());
    }

    @Test
    public void aCameraPhotoIsCroppedThroughTheFileProviderAndUploaded() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        handle(MediaStore.ACTION_IMAGE_CAPTURE, "Camera");
        handle("com.android.camera.action.CROP", "Crop");
        EditProfileActivity activity = open();

        activity.findViewById(R.id.iv_edit_profile).performClick();
        latestAlert().getListView().performItemClick(null, 0, 0);
        Intent camera = shadowOf(activity).getNextStartedActivity();
        Uri shot = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(app.getPackageName() + ".fileprovider", shot.getAuthority());
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);

        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals(shot, crop.getData());
        Intent cropped = new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, cropped);

        shadowOf(activity).clickMenuItem(R.id.menu_item_done);
        Await.until(activity::isFinishing, 5000);
        String image = new Gson().fromJson(PrefsManager.getInstance(app).getString("LoginResponse"), LoginResponse.class)
                .getData().getProfileImage();
        assertTrue(image, image.startsWith("http://127.0.0.1:") && image.endsWith(".jpg"));
    }

    private void handle(String action, String name) {
        ComponentName app = new ComponentName("com.example." + name.toLowerCase(), name);
        shadowOf(this.app.getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (action.contains("CROP")) {
            try {
                filter.addDataType("image/*");
            } catch (IntentFilter.MalformedMimeTypeException e) {
                throw new IllegalStateException(e);
            }
            filter.addDataScheme("content");
        }
        shadowOf(this.app.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    @Test
    public void doneKeepsTheScreenWhileAFieldFailsTheChecks() {
        EditProfileActivity activity = open();
        EditText first = activity.findViewById(R.id.et_edit_profile_first_name);
        EditText phone = ((ViewGroup) activity.findViewById(R.id.ll_edit_profile_phone_number)).getChildAt(0)
                .findViewById(R.id.et_list_item_edit_profile_content);
        EditText email = ((ViewGroup) activity.findViewById(R.id.ll_edit_profile_email)).getChildAt(0)
                .findViewById(R.id.et_list_item_edit_profile_content);

        first.setText("");
        assertRefused(activity, R.string.validation_please_fill_all_the_field);
        first.setText("Ana");

        phone.setText("");
        assertRefused(activity, R.string.validation_please_enter_valid_contact_number);

        phone.setText("2025550123");
        email.setText("ana@");
        assertRefused(activity, R.string.validation_please_enter_valid_email);
        email.setText("ana@example.net");

        // A changed phone must pass the OTP check before the profile is sent.
        phone.setText("2025550177");
        shadowOf(activity).clickMenuItem(R.id.menu_item_done);
        assertEquals("Please verify your contact number", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    private void assertRefused(EditProfileActivity activity, int message) {
        shadowOf(activity).clickMenuItem(R.id.menu_item_done);
        assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
