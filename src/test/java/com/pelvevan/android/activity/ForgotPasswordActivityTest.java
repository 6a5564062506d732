package com.pelvevan.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.pelvevan.android.R;
import com.pelvevan.android.testing.Await;
import com.pelvevan.android.testing.Backend;
import com.pelvevan.android.testing.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Forgot password and forgot digital id, opened from the sign-in screen. */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordActivityTest {
    /**
     * Started and stopped around every test; setUp also gives it the one registered account.
     */
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        Host.installProviders();
        backend = Backend.start();
        backend.register("anawolf", "Ana", "Wolf", "2025550123", "secret12");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Builds a new SignInActivity on every call, so getNextStartedActivity returns the intent from
     * this click and not one recorded earlier; the intent is what tells the screen which mode to
     * use.
     */
    private ForgotPasswordActivity open(int link) {
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        signIn.findViewById(link).performClick();
        Intent intent = shadowOf(signIn).getNextStartedActivity();
        return Robolectric.buildActivity(ForgotPasswordActivity.class, intent).setup().get();
    }

    /**
     * Fills in the email and taps send without idling; callers wait or idle before asserting.
     */
    private static void send(ForgotPasswordActivity activity, String email) {
        ((EditText) activity.findViewById(R.id.et_forgot_password_email_id)).setText(email);
        activity.findViewById(R.id.btn_forgot_password_send_recovery_email).performClick();
    }

    @Test
    public void bothModesSendTheirMailAndClose() throws Exception {
        ForgotPasswordActivity password = open(R.id.tv_sign_in_forgot_password);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.title_activity_forgot_password),
                password.getSupportActionBar().getTitle().toString());
        send(password, "anawolf@example.org");
        assertTrue(Await.until(password::isFinishing, 5000));
        assertEquals("Password reset instructions have been sent to anawolf@example.org", ShadowToast.getTextOfLatestToast());

        ForgotPasswordActivity digitalId = open(R.id.tv_sign_in_forgot_digital_id);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.title_activity_forgot_digital_id),
                digitalId.getSupportActionBar().getTitle().toString());
        // Sent in upper case, yet the request succeeds, so the account lookup ignores case; the
        // toast repeats the address exactly as typed.
        send(digitalId, "ANAWOLF@example.org");
        assertTrue(Await.until(digitalId::isFinishing, 5000));
        assertEquals("Your digital id has been sent to ANAWOLF@example.org", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anInvalidOrUnknownEmailKeepsTheScreenOpen() throws Exception {
        ForgotPasswordActivity activity = open(R.id.tv_sign_in_forgot_password);
        send(activity, "anawolf@");
        // Runs pending main-thread work so that the field error set by validation can be read.
        ShadowLooper.idleMainLooper();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.validation_please_enter_valid_email),
                ((EditText) activity.findViewById(R.id.et_forgot_password_email_id)).getError().toString());

        // Advances the main looper's clock by one second and runs any delayed tasks that fall due,
        // before the second send.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        send(activity, "nobody@example.org");
        View screen = activity.getWindow().getDecorView();
        // The unknown-email message is searched for in the window's view tree through
        // SignInActivityTest.shows rather than read from a toast, and it is polled because it
        // arrives after the server replies.
        assertTrue(Await.until(() -> SignInActivityTest.shows(screen, "No account with this email"), 5000));
        // A failed lookup must not close the screen.
        assertFalse(activity.isFinishing());
    }
}
