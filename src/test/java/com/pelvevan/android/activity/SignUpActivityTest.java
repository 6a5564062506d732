/*
 * Drives the account-creation flow under Robolectric against a Backend started fresh for each
 * test. The open helper reaches SignUpActivity the way a user does, through the sign-in screen's
 * create-account link. Then fill types a complete form and submit presses the button and waits for
 * the OTP dialog. Tests then type into the dialog's code field and check the next activity, the
 * toasts and the PrefsManager values. The OTP the app stores under "OTP" is the code that
 * succeeds, and any other code leaves the backend without the account.
 */
package com.pelvevan.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.pelvevan.android.R;
import com.pelvevan.android.dialogfragment.OTPDialogFragment;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Creating an account: the form, the OTP dialog and the registration against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class SignUpActivityTest {
    private Application app;
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.installProviders();
        backend = Backend.start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Asserts the link's intent targets SignUpActivity and then builds the activity from that same
     * intent, so any extras it carries reach the form.
     */
    private SignUpActivity open() {
        // A new user reaches the form from the launcher's "create account" link.
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        signIn.findViewById(R.id.tv_sign_in_create_new_account).performClick();
        Intent intent = shadowOf(signIn).getNextStartedActivity();
        assertEquals(SignUpActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SignUpActivity.class, intent).setup().get();
    }

    private static void type(SignUpActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Fills every field with matching email and password confirmations, so a test changes only the
     * username or email to trigger a specific check.
     */
    private static void fill(SignUpActivity a, String username, String email) {
        type(a, R.id.et_sign_up_first_name, "Bea");
        type(a, R.id.et_sign_up_last_name, "Stone");
        type(a, R.id.et_sign_up_username, username);
        type(a, R.id.et_sign_up_email, email);
        type(a, R.id.et_sign_up_confirm_email, email);
        type(a, R.id.et_sign_up_phone, "2025550177");
        type(a, R.id.et_sign_up_password, "secret12");
        type(a, R.id.et_sign_up_re_enter_password, "secret12");
    }

    /**
     * The OTP dialog is looked up by the tag equal to its simple class name; the wait is bounded
     * at 5000 ms through Await.until.
     */
    private static OTPDialogFragment submit(SignUpActivity a) throws Exception {
        a.findViewById(R.id.btn_sign_up).performClick();
        return Await.until(() -> (OTPDialogFragment) a.getSupportFragmentManager()
                .findFragmentByTag(OTPDialogFragment.class.getSimpleName()), 5000);
    }

    /**
     * The code field belongs to the dialog's own window, so it has to be found there rather than
     * through the activity.
     */
    private static EditText code(DialogFragment dialog) {
        return dialog.getDialog().findViewById(R.id.edtOptCode);
    }

    @Test
    public void theOtpFromTheServerCreatesTheAccountAndOpensTheFirstContactImport() throws Exception {
        SignUpActivity activity = open();
        fill(activity, "beastone", "bea@example.org");
        OTPDialogFragment dialog = submit(activity);

        // The four digits complete the code, so typing them verifies it.
        code(dialog).setText(PrefsManager.getInstance(app).getString("OTP"));

        // Verification runs asynchronously once the code is complete, so the next activity is
        // awaited.
        Intent next = Await.until(() -> shadowOf(activity).getNextStartedActivity(), 5000);
        assertEquals(ContactDatabaseSyncActivity.class.getName(), next.getComponent().getClassName());
        // Matches the exact JSON fragment for the username, so the saved response must be the one
        // for the account just created.
        assertTrue(PrefsManager.getInstance(app).getString("LoginResponse").contains("\"username\":\"beastone\""));
        // A password account is not a social one (the profile screen locks the email of those).
        assertFalse(PrefsManager.getInstance(app).getBoolean("login_type_social"));
        // The sign-up screen finishes itself, so going back does not return to the filled form.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aWrongOtpIsRefusedAndNoAccountIsMade() throws Exception {
        SignUpActivity activity = open();
        fill(activity, "beastone", "bea@example.org");
        OTPDialogFragment dialog = submit(activity);
        String otp = PrefsManager.getInstance(app).getString("OTP");

        // Picks a four-digit code that cannot equal the stored OTP: if the OTP is "0000" it types
        // "1111", otherwise "0000".
        code(dialog).setText(otp.equals("0000") ? "1111" : "0000");
        // Runs the pending main-thread work so the refusal's toast and the field reset have
        // happened before the assertions.
        ShadowLooper.idleMainLooper();

        assertEquals(app.getString(R.string.str_message_please_enter_valid_otp_code), ShadowToast.getTextOfLatestToast());
        assertEquals("", code(dialog).getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        JsonObject login = new JsonObject();
        login.addProperty("email", "beastone");
        login.addProperty("password", "secret12");
        // Logs in directly with the filled username and password; status "0" is the answer this
        // test expects when no account was created.
        assertEquals("0", backend.post("login", null, login).get("status").getAsString());
    }

    @Test
    public void aTakenUsernameIsShownWhenTheFieldLosesFocus() throws Exception {
        backend.register("beastone", "Bea", "Stone", "2025550100", "secret12");
        SignUpActivity activity = open();
        EditText username = activity.findViewById(R.id.et_sign_up_username);
        // Typed in a different case from the registered "beastone", so the test expects the
        // taken-username check to ignore case.
        username.setText("BeaStone");
        username.requestFocus();
        // Moving focus to the email field is what makes the username field lose focus and run its
        // check.
        activity.findViewById(R.id.et_sign_up_email).requestFocus();

        assertTrue(Await.until(() -> "Username already taken".equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    @Test
    public void anInvalidEmailStopsTheForm() throws Exception {
        SignUpActivity activity = open();
        // "bea@example" must fail the form's email validation, so the click must stop before any
        // OTP request.
        fill(activity, "beastone", "bea@example");
        activity.findViewById(R.id.btn_sign_up).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(app.getString(R.string.validation_please_enter_valid_email), ShadowToast.getTextOfLatestToast());
        // No OTP dialog may exist, which shows the validation stopped the submit before the
        // backend was involved.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(OTPDialogFragment.class.getSimpleName()));
    }
}
