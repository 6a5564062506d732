/*
 * Opens HomeActivity on tab index 4 for one signed-in user on a started test backend and checks
 * the settings screen. One test reads the profile header, turns the notification switch off and
 * checks that both the login response stored in PrefsManager and the server's get_detail reply say
 * "0", then clicks each row and checks which activity it starts. Another removes the network and
 * expects the switch to turn back on with the stored flag left at "1". The last confirms the
 * logout sheet, checks the sign-in intent, the cleared storage and the finishing home activity,
 * then signs the same user in again.
 */
package com.pelvevan.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvevan.android.R;
import com.pelvevan.android.activity.FeedBackActivity;
import com.pelvevan.android.activity.GroupsActivity;
import com.pelvevan.android.activity.HomeActivity;
import com.pelvevan.android.activity.ProfileActivity;
import com.pelvevan.android.activity.SignInActivity;
import com.pelvevan.android.activity.SubSettingActivity;
import com.pelvevan.android.activity.ViaCodeActivity;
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
import org.robolectric.shadows.ShadowLooper;

/** The Settings tab: the profile header, the notification switch, the rows and logging out. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    private Application app;
    private Backend backend;
    /**
     * Register reply of the signed-in user; its id and token are reused to ask the server
     * directly.
     */
    private JsonObject me;
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.installProviders();
        backend = Backend.start();
        me = backend.register("anawolf", "Ana", "Wolf", "2025550123", "secret12");
        Backend.signIn(app, me);
        home = Robolectric.buildActivity(HomeActivity.class, HomeActivity.getStartIntent(app)).setup().get();
        ((TabLayout) home.findViewById(R.id.tl_home_main)).getTabAt(4).select();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private String storedFlag() {
        // Parses the login response JSON kept under LoginResponse and reads
        // data.is_notification_on, so it reports what the app stored locally, not what the server
        // holds.
        return new JsonParser().parse(PrefsManager.getInstance(app).getString("LoginResponse")).getAsJsonObject()
                .getAsJsonObject("data").get("is_notification_on").getAsString();
    }

    /**
     * Clicks a row, drains the main looper and returns the class name of the started activity; it
     * throws NullPointerException if the click started nothing.
     */
    private String opened(int row) {
        home.findViewById(row).performClick();
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(home).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    @Test
    public void showsTheProfileStoresTheSwitchOnTheServerAndOpensEachRow() throws Exception {
        assertEquals("Ana Wolf", text(R.id.tv_settings_full_name));
        assertEquals("anawolf@example.org", text(R.id.tv_settings_email));
        // endsWith rather than equals leaves room for whatever the view shows before the number.
        assertTrue(text(R.id.tv_settings_phone_number).endsWith("2025550123"));
        CompoundButton notifications = home.findViewById(R.id.sw_settings_notification);
        // Starts checked, matching the stored flag of "1" that the offline test expects to stay.
        assertTrue(notifications.isChecked());

        notifications.setChecked(false);
        // The local copy turning "0" waits out the request; the server is then asked itself, so a
        // change made only locally would fail.
        assertNotNull(Await.until(() -> "0".equals(storedFlag()) ? true : null, 5000));
        JsonObject ask = new JsonObject();
        ask.addProperty("user_id", Backend.userId(me));
        assertEquals("0", backend.post("get_detail", Backend.token(me), ask)
                .getAsJsonObject("data").get("is_notification_on").getAsString());

        assertEquals(ProfileActivity.class.getName(), opened(R.id.tv_settings_profile));
        assertEquals(GroupsActivity.class.getName(), opened(R.id.tv_settings_groups));
        // Both rows lead to SubSettingActivity, so only the target class is checked, not which
        // sub-screen opens.
        assertEquals(SubSettingActivity.class.getName(), opened(R.id.tv_manage_contacts));
        assertEquals(SubSettingActivity.class.getName(), opened(R.id.tv_about_and_help));
        assertEquals(FeedBackActivity.class.getName(), opened(R.id.tv_settings_feedback));
        // Done by hand rather than with opened() because the intent is then used to build
        // ViaCodeActivity and check the name it shows.
        home.findViewById(R.id.tv_via_code).performClick();
        ShadowLooper.idleMainLooper();
        Intent via = shadowOf(home).getNextStartedActivity();
        assertEquals(ViaCodeActivity.class.getName(), via.getComponent().getClassName());
        ViaCodeActivity code = Robolectric.buildActivity(ViaCodeActivity.class, via).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Ana Wolf", ((TextView) code.findViewById(R.id.tv_via_name)).getText().toString());
    }

    @Test
    public void offlineTheSwitchTurnsBackAndNothingIsStored() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline, so toggling the switch must not
        // reach the server.
        shadowOf(cm).setActiveNetworkInfo(null);
        CompoundButton notifications = home.findViewById(R.id.sw_settings_notification);
        notifications.setChecked(false);
        ShadowLooper.idleMainLooper();
        // Set to false yet still checked: the switch is turned back when there is no connection.
        assertTrue(notifications.isChecked());
        assertEquals("1", storedFlag());
    }

    @Test
    public void confirmingTheLogoutSheetForgetsTheUserAndReturnsToSignInForTheNextOne() throws Exception {
        // Await.until retries findViewById until the logout row exists, then clicks it.
        Await.until(() -> home.<android.view.View>findViewById(R.id.tv_settings_logout), 2000).performClick();

        // The sheet is looked up by a tag equal to its simple class name; any other tag would make
        // this wait end with null.
        DialogFragment sheet = Await.until(() -> (DialogFragment) home.getSupportFragmentManager()
                .findFragmentByTag(LogoutBottomSheetDialogFragment.class.getSimpleName()), 2000);
        assertNotNull(sheet);
        sheet.getDialog().findViewById(R.id.btn_bottomsheet_dialog_fragment_confirm_yes).performClick();

        Intent next = Await.until(() -> shadowOf(home).getNextStartedActivity(), 2000);
        assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK drops the existing task so the home screen is not left behind
        // the sign-in screen, and isFinishing confirms home is closing.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(home.isFinishing());
        // The stored login response must become empty; the wait allows the clearing to finish
        // after the click.
        assertTrue(Await.until(() -> PrefsManager.getInstance(app).getString("LoginResponse").isEmpty(), 5000));

        // The same user can sign in again: the push service hands the app a device token anew.
        Intent refresh = Await.startedService(MyFirebaseInstanceIDService.class, 5000);
        // Robolectric records service starts without running them, so the service is created and
        // started by hand before signing in.
        assertNotNull(refresh);
        Robolectric.buildService(MyFirebaseInstanceIDService.class, refresh).create().startCommand(0, 1);
        // The sign-in screen is built from the very intent the logout started, so it gets whatever
        // extras and flags the logout set.
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, next).setup().get();
        ((EditText) signIn.findViewById(R.id.et_sign_in_username_or_email)).setText("anawolf");
        ((EditText) signIn.findViewById(R.id.et_sign_in_password)).setText("secret12");
        signIn.findViewById(R.id.btn_sign_in_sign_in).performClick();
        // A stored login response naming the username again shows that the second sign-in reached
        // the server and succeeded.
        assertTrue(Await.until(() -> PrefsManager.getInstance(app).getString("LoginResponse").contains("anawolf"), 5000));
    }

}
