/*
 * Exercises the sign-in screen under Robolectric against a Backend started before each test and
 * stopped after it. Each test opens the screen through the launcher intent that the package
 * manager reports, acts on the views, and then checks three things: the activity started next, the
 * "LoginResponse" value in PrefsManager, and the text on screen. The backend's answers drive the
 * outcome: a registered user moves on to ContactDatabaseSyncActivity, and a rejected password
 * leaves the form in place. The link test also opens the started WebviewActivity and fetches its
 * URL to confirm that the backend serves the page.
 */
package com.pelvevan.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pelvevan.android.R;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

/** The start: the launcher from the manifest, and signing in against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {
    private Application app;
    private Backend backend;

    /**
     * Each test gets a fresh Backend, so accounts registered in one test do not carry into the
     * next.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.installProviders();
        backend = Backend.start();
    }

    /**
     * Stops the backend that setUp started, so no server outlives its test.
     */
    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Uses the launcher intent instead of a bare activity class, so a manifest that pointed the
     * launcher elsewhere would fail the assertion before any test body runs.
     */
    private SignInActivity launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SignInActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(SignInActivity.class, launch).setup().get();
    }

    @Test
    public void launcherShowsTheSignInForm() {
        SignInActivity activity = launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.et_sign_in_username_or_email).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.et_sign_in_password).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_sign_in_sign_in).getVisibility());
    }

    @Test
    public void signingInOnTheFirstTapOfAFreshStartOpensTheFirstContactImport() throws Exception {
        // No token is handed in: the push service's start stored one before anyone could type.
        JsonObject account = backend.register("anawolf", "Ana", "Wolf", "2025550123", "secret12");
        SignInActivity activity = launch();
        ((EditText) activity.findViewById(R.id.et_sign_in_username_or_email)).setText("anawolf");
        ((EditText) activity.findViewById(R.id.et_sign_in_password)).setText("secret12");
        activity.findViewById(R.id.btn_sign_in_sign_in).performClick();

        // Sign-in completes asynchronously, so the next started activity is awaited through
        // Await.until with a 5000 ms bound rather than read once.
        Intent next = Await.until(() -> shadowOf(activity).getNextStartedActivity(), 5000);
        assertNotNull(next);
        assertEquals(ContactDatabaseSyncActivity.class.getName(), next.getComponent().getClassName());
        // Proves the saved login response belongs to the registered account by looking for the id
        // that Backend.userId extracts from the registration reply.
        assertTrue(PrefsManager.getInstance(app).getString("LoginResponse").contains(Backend.userId(account)));
    }

    /** True when a text view showing the text is on the screen (a snackbar's, for instance). */
    static boolean shows(View view, String text) {
        // Searches the view tree depth first and stops at the first TextView whose whole text
        // matches; a partial match does not count.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        // Only ViewGroups are descended into; a leaf view that is not a TextView ends its branch
        // with false.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndStoresNothing() throws Exception {
        backend.register("anawolf", "Ana", "Wolf", "2025550123", "secret12");

        SignInActivity activity = launch();
        ((EditText) activity.findViewById(R.id.et_sign_in_username_or_email)).setText("anawolf@example.org");
        ((EditText) activity.findViewById(R.id.et_sign_in_password)).setText("wrong-one");
        activity.findViewById(R.id.btn_sign_in_sign_in).performClick();

        // The decor view is searched instead of the content view because a snackbar's text is
        // added outside the layout's own views.
        View screen = activity.getWindow().getDecorView();
        assertTrue(Await.until(() -> shows(screen, "Invalid username/email or password"), 5000));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // An empty string for the key means no login response was written for the failed attempt.
        assertEquals("", PrefsManager.getInstance(app).getString("LoginResponse"));
    }

    @Test
    public void theTermsAndPrivacyLinksOpenTheServersPages() throws Exception {
        SignInActivity activity = launch();
        // The arrays line up by index: the terms link must open "app/pages/2" and the privacy link
        // "app/pages/4".
        int[] links = {R.id.tv_sign_in_terms_and_conditions, R.id.tv_sign_in_privacy_policy};
        String[] pages = {"app/pages/2", "app/pages/4"};
        for (int i = 0; i < links.length; i++) {
            activity.findViewById(links[i]).performClick();
            Intent web = shadowOf(activity).getNextStartedActivity();
            assertEquals(WebviewActivity.class.getName(), web.getComponent().getClassName());
            WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, web).setup().get();
            String url = ((ShadowWebView) Shadow.extract(page.findViewById(R.id.webView))).getLastLoadedUrl();
            // The expected URL is the "api.root" system property followed by the page path, so the
            // screen must build it from the same root the backend answers on.
            assertEquals(System.getProperty("api.root") + pages[i], url);
            // A 200 from a real connection shows that the loaded URL is served, not just well
            // formed.
            assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
            // ButterKnife lets one click through per frame.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
    }
}
