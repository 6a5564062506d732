/*
 * Drives SignInActivity through Facebook sign-in under Robolectric, with Backend serving the app's
 * server calls. Clicking the Facebook button yields the intent that starts FacebookActivity.
 * finishLogin then feeds a token result back to the activity, picks up the Graph "me" request that
 * ShadowGraphRequest kept instead of sending, and answers it with a profile through answer().
 * setUp resets shared statics through Host, starts a fresh Backend and clears the kept requests;
 * tearDown stops the Backend. finishLogin needs the login intent from the click, since the result
 * is built from the request inside it.
 */
package com.pelvevan.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.google.gson.JsonObject;
import com.pelvevan.android.R;
import com.pelvevan.android.testing.Await;
import com.pelvevan.android.testing.Backend;
import com.pelvevan.android.testing.Host;
import com.pelvevan.android.testing.ShadowGraphRequest;
import com.pelvevan.android.util.PrefsManager;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.Arrays;

/**
 * Sign-in with Facebook. Facebook's servers can't be reached: the SDK's login activity is where the app hands
 * off; after it, the Graph profile request is answered here as the SDK would answer it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGraphRequest.class, instrumentedPackages = "com.facebook")
public class FacebookSignInTest {
    private Application app;
    private Backend backend;


    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.installProviders();
        backend = Backend.start();
        // sent is static and outlives each test, so it is cleared here to hold only this test's
        // requests.
        ShadowGraphRequest.sent.clear();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private static void answer(GraphRequest request, JSONObject body) throws Exception {
        // GraphResponse's constructor isn't public, so it is fetched by its parameter types and
        // opened with setAccessible.
        Constructor<GraphResponse> c = GraphResponse.class.getDeclaredConstructor(
                GraphRequest.class, HttpURLConnection.class, String.class, JSONObject.class);
        c.setAccessible(true);
        // The callback runs at once on the test thread, with no connection and with the body given
        // both as text and as parsed JSON.
        request.getCallback().onCompleted(c.newInstance(request, null, body.toString(), body));
    }

    /** What FacebookActivity hands back when its login succeeds with this token. */
    static Intent loginResult(Intent login, AccessToken token) throws Exception {
        // The SDK's login request lives in a bundle inside the hand-off intent; the result must be
        // built from that same request.
        Parcelable request = login.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // createTokenResult isn't public and is looked up by the request's runtime class, which
        // must match its declared parameter type.
        Method create = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        create.setAccessible(true);
        return new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) create.invoke(null, request, token));
    }

    /** The SDK's login ends with a token; the app's Graph profile request is answered with this profile. */
    private void finishLogin(SignInActivity activity, Intent login, JSONObject profile) throws Exception {
        // The token's user id is taken from the profile's id, so for the profile {"id":"100"} the
        // token belongs to user "100".
        AccessToken token = new AccessToken("fb-token", "0", profile.getString("id"),
                Arrays.asList("public_profile", "email"), null, null, null, null);
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, loginResult(login, token));
        // The newest kept request is the one the token result just set off.
        GraphRequest me = ShadowGraphRequest.sent.get(ShadowGraphRequest.sent.size() - 1);
        assertEquals("me", me.getGraphPath());
        answer(me, profile);
    }

    @Test
    public void facebookSignInSignsAKnownUserInAndSignsANewOneUpWithAPhoneAndOtp() throws Exception {
        backend.register("anawolf", "Ana", "Wolf", "2025550123", "secret12");
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();

        // The SDK's login starts: the hand-off.
        activity.findViewById(R.id.btn_facebook_sign_in).performClick();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), login.getComponent().getClassName());

        // Known email: signed in.
        finishLogin(activity, login, new JSONObject().put("id", "100").put("email", "anawolf@example.org"));
        // Await.until idles the main looper and polls every 20 ms, for up to 5000 ms, until an
        // activity is started.
        Intent next = Await.until(() -> shadowOf(activity).getNextStartedActivity(), 5000);
        assertEquals(ContactDatabaseSyncActivity.class.getName(), next.getComponent().getClassName());
        // The sign-in is recorded in the app's preferences as a social login.
        assertTrue(PrefsManager.getInstance(app).getBoolean("login_type_social"));

        // Unknown email: the sign-up screen asks for the phone.
        finishLogin(activity, login, new JSONObject().put("id", "200").put("email", "bo@example.org")
                .put("first_name", "Bo").put("last_name", "Lind"));
        Intent signUp = Await.until(() -> shadowOf(activity).getNextStartedActivity(), 5000);
        assertEquals(FacebookSignUpActivity.class.getName(), signUp.getComponent().getClassName());

        // The intent the sign-in screen started is passed in, so the form gets whatever extras the
        // profile produced.
        FacebookSignUpActivity form = Robolectric.buildActivity(FacebookSignUpActivity.class, signUp).setup().get();
        ((EditText) form.findViewById(R.id.et_sign_up_country_code)).setText("+1");
        ((EditText) form.findViewById(R.id.et_sign_up_phone)).setText("2025550199");
        form.findViewById(R.id.btn_facebook_sign_in_done).performClick();
        DialogFragment otp = Await.until(() -> (DialogFragment) form.getSupportFragmentManager()
                .findFragmentByTag("OTPDialogFragmentEdit"), 5000);
        // Idling lets the shown dialog finish layout before its views are read.
        shadowOf(Looper.getMainLooper()).idle();
        EditText code = otp.getDialog().findViewById(R.id.edtOptCode);
        // The code the app generated is read back from its preferences.
        String sent = PrefsManager.getInstance(app).getString("OTP");
        // A wrong code is refused: nothing is registered and the field is emptied.
        code.setText(sent.equals("0000") ? "1111" : "0000");
        otp.getDialog().findViewById(R.id.btnOtpVerify).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", code.getText().toString());
        // After the refusal the dialog stays open, so the right code can be tried in the same
        // dialog.
        assertTrue(otp.getDialog().isShowing());
        code.setText(sent);
        otp.getDialog().findViewById(R.id.btnOtpVerify).performClick();

        Intent done = Await.until(() -> shadowOf(form).getNextStartedActivity(), 5000);
        assertEquals(ContactDatabaseSyncActivity.class.getName(), done.getComponent().getClassName());
        JsonObject check = new JsonObject();
        check.addProperty("email", "bo@example.org");
        // Once the new account is registered, social_login_check on its email is expected to
        // return status "1".
        assertEquals("1", backend.post("social_login_check", null, check).get("status").getAsString());
    }
}
