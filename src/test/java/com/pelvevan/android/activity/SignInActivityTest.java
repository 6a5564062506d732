package com.pelvevan.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.pelvevan.android.R;
import com.pelvevan.android.fcm.FirebaseTokenManager;
import com.pelvevan.android.fcm.MyFirebaseInstanceIDService;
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

/** The start: the launcher from the manifest, and signing in against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {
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

    private SignInActivity launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SignInActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(SignInActivity.class, launch).setup().get();
    }

    /** Fills the device token as the push service would: the stand-in hands it to the app's service. */
    private void deliverDeviceToken() throws Exception {
        FirebaseTokenManager.refreshTokenAndNotify(null);
        Intent refresh = Await.until(() -> shadowOf(app).getNextStartedService(), 5000);
        // The push service's event is resolved through the manifest's intent filter.
        assertEquals(MyFirebaseInstanceIDService.class.getName(),
                app.getPackageManager().resolveService(refresh, 0).serviceInfo.name);
        Robolectric.buildService(MyFirebaseInstanceIDService.class, refresh).create().startCommand(0, 1);
    }

    @Test
    public void launcherShowsTheSignInForm() {
        SignInActivity activity = launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.et_sign_in_username_or_email).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.et_sign_in_password).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_sign_in_sign_in).getVisibility());
    }

    @Test
    public void signingInWithAnAccountMadeOnTheServerOpensTheFirstContactImport() throws Exception {
        JsonObject account = backend.register("anawolf", "Ana", "Wolf", "2025550123", "secret12");
        deliverDeviceToken();
        assertTrue(!PrefsManager.getInstance(app).getString2("FirebaseCloudMessagingToken").isEmpty());

        SignInActivity activity = launch();
        ((EditText) activity.findViewById(R.id.et_sign_in_username_or_email)).setText("anawolf");
        ((EditText) activity.findViewById(R.id.et_sign_in_password)).setText("secret12");
        activity.findViewById(R.id.btn_sign_in_sign_in).performClick();

        Intent next = Await.until(() -> shadowOf(activity).getNextStartedActivity(), 5000);
        assertNotNull(next);
        assertEquals(ContactDatabaseSyncActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(PrefsManager.getInstance(app).getString2("LoginResponse").contains(Backend.userId(account)));
    }
}
