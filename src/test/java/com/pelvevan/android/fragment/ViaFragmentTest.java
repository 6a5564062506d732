/*
 * Checks the Via tab of HomeActivity for one signed-in user on a test backend, without selecting a
 * tab. One test expects the name and username shown, runs the recorded ViaCodeGenerationService
 * start by hand, waits for the code image and checks that the share menu item sends a JPEG from a
 * non-empty ViaCode.jpg through the app's file provider. The other registers a fake gallery,
 * returns a blank PNG as the picked image and expects the "Invalid via code" toast. setUp grants
 * the storage permissions that both image paths use.
 */
package com.pelvevan.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v7.widget.AppCompatImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pelvevan.android.R;
import com.pelvevan.android.activity.HomeActivity;
import com.pelvevan.android.service.ViaCodeGenerationService;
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

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** The Via tab: the user's own code drawn, shown and shared, and a gallery image to scan. */
@RunWith(RobolectricTestRunner.class)
public class ViaFragmentTest {
    private Application app;
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.installProviders();
        backend = Backend.start();
        // Only this user is registered; the Via tab needs no second account.
        JsonObject me = backend.register("anawolf", "Ana", "Wolf", "2025550123", "secret12");
        Backend.signIn(app, me);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Builds a fresh HomeActivity on each call and drains the main looper so views filled by
     * posted work are ready; each test calls it only after its own preparation, such as adding the
     * gallery.
     */
    private HomeActivity home() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, HomeActivity.getStartIntent(app)).setup().get();
        ShadowLooper.idleMainLooper();
        return home;
    }

    @Test
    public void theOwnCodeIsDrawnShownAndSharedAsAnImage() throws Exception {
        HomeActivity home = home();
        assertEquals("Ana Wolf", ((TextView) home.findViewById(R.id.tv_via_name)).getText().toString());
        assertEquals("anawolf", ((TextView) home.findViewById(R.id.tv_via_username)).getText().toString());

        // The start is only recorded, so the test builds the service and runs its start command
        // itself; until then no code image can appear.
        Intent generate = Await.startedService(ViaCodeGenerationService.class, 5000);
        Robolectric.buildService(ViaCodeGenerationService.class, generate).create().startCommand(0, 1);
        AppCompatImageView code = home.findViewById(R.id.iv_via);
        // Waits up to 10000 ms, since getDrawable stays null until the generated code reaches the
        // view.
        assertNotNull("the stored code is shown", Await.until(code::getDrawable, 10000));

        shadowOf(home).clickMenuItem(R.id.menu_item_share);
        // The share action wraps its ACTION_SEND intent in a chooser, so the real intent is read
        // from EXTRA_INTENT.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image goes out as a content URI on the package name plus ".fileprovider" authority,
        // not as a file URI.
        assertEquals(app.getPackageName() + ".fileprovider", image.getAuthority());
        // The shared file is ViaCode.jpg in the external cache directory and must not be empty.
        assertTrue(new File(app.getExternalCacheDir(), "ViaCode.jpg").length() > 0);
    }

    @Test
    public void aGalleryImageWithoutACodeShowsInvalidViaCode() throws Exception {
        // A gallery app to pick from.
        ComponentName gallery = new ComponentName("org.example.gallery", "org.example.gallery.Pick");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(gallery);
        IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(gallery, filter);
        File blank = new File(app.getCacheDir(), "blank.png");
        // A 64x64 all-black PNG is a real, decodable image that holds no code, so decoding it must
        // fail.
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", blank);

        HomeActivity home = home();
        home.findViewById(R.id.btn_via_share).performClick();
        ShadowLooper.idleMainLooper();
        // The scan sheet is found by a literal tag; a null means the button did not show it, and
        // the cast fails for anything but a support DialogFragment.
        android.support.v4.app.DialogFragment sheet = (android.support.v4.app.DialogFragment) home.getSupportFragmentManager()
                .findFragmentByTag("ViaCodeScanBottomSheetDialogFragment");
        sheet.getDialog().findViewById(R.id.btn_bottomsheet_dialog_fragment_gallery).performClick();
        ShadowLooper.idleMainLooper();

        Intent pick = shadowOf(home).getNextStartedActivity();
        // The gallery button starts a chooser rather than the gallery itself.
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
        // Hands the blank image's file URI back to the activity as the chooser's RESULT_OK data,
        // as if the user had picked it.
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(blank)));
        // Waits up to 10000 ms for the latest toast to read "Invalid via code"; the lambda returns
        // null until then.
        assertNotNull(Await.until(() -> "Invalid via code".equals(ShadowToast.getTextOfLatestToast()) ? true : null, 10000));
    }
}
