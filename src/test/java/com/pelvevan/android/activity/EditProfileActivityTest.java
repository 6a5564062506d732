package com.pelvevan.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pelvevan.android.R;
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
        JsonObject send = new JsonObject();
        send.addProperty("from_user_id", Backend.userId(ana));
        send.addProperty("to_user_id", Backend.userId(ben));
        send.addProperty("user_group_id", ana.getAsJsonObject("data").get("default_group_id").getAsString());
        backend.post("send_friend_request", Backend.token(ana), send);
        JsonObject accept = new JsonObject();
        accept.addProperty("from_user_id", Backend.userId(ben));
        accept.addProperty("to_user_id", Backend.userId(ana));
        accept.addProperty("user_group_id", ben.getAsJsonObject("data").get("default_group_id").getAsString());
        assertEquals("1", backend.post("accept_friend_request", Backend.token(ben), accept).get("status").getAsString());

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
        ((EditText) otp.getView().findViewById(R.id.edtOptCode)).setText(PrefsManager.getInstance(app).getString2("OTP"));
        ShadowLooper.idleMainLooper();
        assertTrue(!otp.isAdded());

        shadowOf(activity).clickMenuItem(R.id.menu_item_done);
        Await.until(activity::isFinishing, 5000);

        String stored = PrefsManager.getInstance(app).getString2("LoginResponse");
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
}
