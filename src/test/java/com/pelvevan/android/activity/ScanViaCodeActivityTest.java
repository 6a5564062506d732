/*
 * Follows the path from the home screen's Via tab through the scan bottom sheet to the scanner,
 * then hands decoded codes to the scanner directly. A test backend is started for each test; the
 * test registers two users, signs in the first and grants the camera. A code equal to the
 * signed-in user's own referral code must open the profile screen, while the other user's code
 * opens the details screen with that code in RefCode; that screen looks the code up on the server
 * and shows the user's name.
 */
package com.pelvevan.android.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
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

/** Scanning a Via code with the camera, reached from the Via tab's scan sheet. */
@RunWith(RobolectricTestRunner.class)
public class ScanViaCodeActivityTest {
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
     * Reads the referral code from a register reply; this is the text given to the scanner as
     * decoded.
     */
    private static String refCode(JsonObject loginReply) {
        return loginReply.getAsJsonObject("data").get("ref_code").getAsString();
    }

    @Test
    public void aScannedCodeOpensTheOwnProfileOrThatUsersDetails() throws Exception {
        JsonObject me = backend.register("anawolf", "Ana", "Wolf", "2025550123", "secret12");
        JsonObject bo = backend.register("bochan", "Bo", "Chan", "2025550188", "secret12");
        Backend.signIn(app, me);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, HomeActivity.getStartIntent(app)).setup().get();
        // Each idle after setup and after a click lets the tab, the sheet fragment and the next
        // screen exist before they are looked up.
        ShadowLooper.idleMainLooper();
        home.findViewById(R.id.btn_via_share).performClick();
        ShadowLooper.idleMainLooper();
        // The sheet is found by the tag it was shown with.
        DialogFragment sheet = (DialogFragment) home.getSupportFragmentManager()
                .findFragmentByTag("ViaCodeScanBottomSheetDialogFragment");
        sheet.getDialog().findViewById(R.id.btn_bottomsheet_dialog_fragment_camera).performClick();
        ShadowLooper.idleMainLooper();
        // Robolectric records the started activity without launching it, so the scanner is built
        // from the recorded intent.
        Intent scan = shadowOf(home).getNextStartedActivity();
        assertEquals(ScanViaCodeActivity.class.getName(), scan.getComponent().getClassName());

        ScanViaCodeActivity scanner = Robolectric.buildActivity(ScanViaCodeActivity.class, scan).setup().get();
        ShadowLooper.idleMainLooper();
        // As the ZXing scanner view hands over a decoded frame.
        scanner.handleResult(new Result(refCode(me), null, null, BarcodeFormat.QR_CODE));
        // The signed-in user's own code leads to the profile screen rather than the details
        // screen.
        assertEquals(ProfileActivity.class.getName(), shadowOf(scanner).getNextStartedActivity().getComponent().getClassName());
        scanner.handleResult(new Result(refCode(bo), null, null, BarcodeFormat.QR_CODE));
        // Each check pops the latest started intent, so this one belongs to the second scan.
        Intent details = shadowOf(scanner).getNextStartedActivity();
        assertEquals(SearchUserDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(refCode(bo), details.getStringExtra("RefCode"));
        // The details screen looks the scanned code up on the server.
        SearchUserDetailsActivity found = Robolectric.buildActivity(SearchUserDetailsActivity.class, details).setup().get();
        TextView name = found.findViewById(R.id.tv_search_user_details_full_name);
        // Polls the name until the lookup reply fills it, for up to five seconds.
        assertEquals("Bo Chan", Await.until(() -> "Bo Chan".equals(name.getText().toString()) ? "Bo Chan" : null, 5000));
    }
}
