package com.pelvevan.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.pelvevan.android.R;
import com.pelvevan.android.activity.HomeActivity;
import com.pelvevan.android.activity.SignInActivity;
import com.pelvevan.android.bottomsheetdialogfragment.LogoutBottomSheetDialogFragment;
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

/** Logging out from the settings tab. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    private Application app;
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.installProviders();
        // PrefsManager keeps one instance for the JVM: empty it, as a fresh install would be.
        PrefsManager.getInstance(app).clear2();
        backend = Backend.start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void confirmingTheLogoutSheetForgetsTheUserAndReturnsToSignInForTheNextOne() throws Exception {
        Backend.signIn(app, backend.register("anawolf", "Ana", "Wolf", "2025550123", "secret12"));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((TabLayout) home.findViewById(R.id.tl_home_main)).getTabAt(4).select();
        Await.until(() -> home.<android.view.View>findViewById(R.id.tv_settings_logout), 2000).performClick();

        DialogFragment sheet = Await.until(() -> (DialogFragment) home.getSupportFragmentManager()
                .findFragmentByTag(LogoutBottomSheetDialogFragment.class.getSimpleName()), 2000);
        assertNotNull(sheet);
        sheet.getDialog().findViewById(R.id.btn_bottomsheet_dialog_fragment_confirm_yes).performClick();

        Intent next = Await.until(() -> shadowOf(home).getNextStartedActivity(), 2000);
        assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(home.isFinishing());
        assertTrue(Await.until(() -> PrefsManager.getInstance(app).getString2("LoginResponse").isEmpty(), 5000));

        // The same user can sign in again: the push service hands the app a device token anew.
        Intent refresh = Await.until(() -> nextStarted(MyFirebaseInstanceIDService.class), 5000);
        assertNotNull(refresh);
        Robolectric.buildService(MyFirebaseInstanceIDService.class, refresh).create().startCommand(0, 1);
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, next).setup().get();
        ((EditText) signIn.findViewById(R.id.et_sign_in_username_or_email)).setText("anawolf");
        ((EditText) signIn.findViewById(R.id.et_sign_in_password)).setText("secret12");
        signIn.findViewById(R.id.btn_sign_in_sign_in).performClick();
        assertTrue(Await.until(() -> PrefsManager.getInstance(app).getString2("LoginResponse").contains("anawolf"), 5000));
    }

    /** The next started service that resolves to the given one (HomeActivity starts others too). */
    private Intent nextStarted(Class<?> service) {
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            android.content.pm.ResolveInfo info = app.getPackageManager().resolveService(i, 0);
            if (info != null && service.getName().equals(info.serviceInfo.name)) {
                return i;
            }
        }
        return null;
    }
}
