/*
 * Tests the device-token lifecycle kept in PrefsManager under "FirebaseCloudMessagingToken". A
 * token is expected to be stored before any test acts. deleteTokenAndNotify and
 * SignInActivity.logoutWithCleanup each trigger a token event. deliverTokenEvent then awaits the
 * service start for that event and runs it on MyFirebaseInstanceIDService. The order matters: the
 * call must come first, then the event is delivered, and only then are the stored values checked.
 */
package com.pelvevan.android.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.pelvevan.android.activity.SignInActivity;
import com.pelvevan.android.testing.Await;
import com.pelvevan.android.testing.Host;
import com.pelvevan.android.util.PrefsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;

/** The device token: made by the push service at the app's start, stored by the app's id service, renewed on sign-out. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseTokenManagerTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.installProviders();
    }

    /** Runs the token event the stand-in raises, on the service the manifest names for it. */
    private void deliverTokenEvent() throws Exception {
        // Waits up to 5000 ms for a start of the id service; a null result fails with the message
        // below.
        Intent event = Await.startedService(MyFirebaseInstanceIDService.class, 5000);
        assertNotNull("a token event is raised", event);
        // Checks that the manifest resolves the intent to this service, so a missing or wrong
        // service entry fails the test.
        assertEquals(MyFirebaseInstanceIDService.class.getName(),
                app.getPackageManager().resolveService(event, 0).serviceInfo.name);
        // Runs the service's start with flags 0 and start id 1 on the captured intent, which is
        // what lets it store the new token.
        Robolectric.buildService(MyFirebaseInstanceIDService.class, event).create().startCommand(0, 1);
    }

    private String storedToken() {
        return PrefsManager.getInstance(app).getString("FirebaseCloudMessagingToken");
    }

    @Test
    public void deleteTokenAndNotifyClearsTheStoredDataAndStoresANewToken() throws Exception {
        String first = storedToken();
        assertFalse(first.isEmpty());
        // Seeds a login response so the test can observe deleteTokenAndNotify clearing it.
        PrefsManager.getInstance(app).putString("LoginResponse", "{\"data\":{}}");

        AtomicBoolean called = new AtomicBoolean();
        FirebaseTokenManager.deleteTokenAndNotify(app, () -> called.set(true));
        deliverTokenEvent();

        // The callback runs only after the flow completes, so it is awaited before the stored
        // values are read.
        assertTrue(Await.until(called::get, 5000));
        assertTrue(PrefsManager.getInstance(app).getString("LoginResponse").isEmpty());
        assertFalse(storedToken().isEmpty());
        // The stored token must be a new value, not the one recorded at the start of the test.
        assertNotEquals(first, storedToken());
    }

    @Test
    public void signingOutLeavesADeviceTokenForTheNextSignIn() throws Exception {
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();

        activity.logoutWithCleanup();
        deliverTokenEvent();

        assertFalse("the sign-in screen has a token to send", storedToken().isEmpty());
    }
}
