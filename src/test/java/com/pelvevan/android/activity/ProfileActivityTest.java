/*
 * Tests the own-profile screen with a test backend started for each test and accounts registered
 * inside the tests. The first test stores a locally altered copy of the login reply, opens the
 * screen, and waits until the server's profile replaces it on screen and in stored preferences; it
 * then checks the detail rows and that tapping the phone row and choosing the first dialog entry
 * starts a dial intent. The second test edits the profile on the server to hold only a company and
 * checks that the title line shows it alone.
 */
package com.pelvevan.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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
import org.robolectric.shadows.ShadowDialog;

/** Job: view the own profile, refreshed from the backend replacement; a tapped phone starts the dialer. */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {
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

    @Test
    public void showsTheProfileRefreshedFromTheServerAndDialsATappedPhone() throws Exception {
        JsonObject account = backend.register("anawolf", "Ana", "Wolf", "2025550123", "secret12");
        // A stale copy is stored: the screen must draw the server's profile once it is fetched.
        JsonObject stale = new JsonParser().parse(account.toString()).getAsJsonObject();
        stale.getAsJsonObject("data").addProperty("first_name", "Old");
        stale.getAsJsonObject("data").addProperty("job_title", "Engineer");
        stale.getAsJsonObject("data").addProperty("company", "Acme");
        // The altered copy is what the screen reads at first; the server profile has neither a job
        // title nor a company.
        Backend.signIn(app, stale);

        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class,
                ProfileActivity.createIntent(app)).setup().get();
        TextView name = activity.findViewById(R.id.tv_profile_full_name);
        // Polls until the fetched name replaces the altered first name; the lines below check the
        // rest of the refreshed state.
        Await.until(() -> name.getText().toString().equals("Ana Wolf"), 5000);
        // An empty title line shows the altered job title and company were dropped along with the
        // old name.
        assertEquals("", ((TextView) activity.findViewById(R.id.tv_search_user_company_job_title)).getText().toString());
        assertTrue(PrefsManager.getInstance(app).getString("LoginResponse").contains("\"first_name\":\"Ana\""));
        // The refreshed reply stored in preferences still carries the account's token.
        assertTrue(PrefsManager.getInstance(app).getString("LoginResponse").contains(Backend.token(account)));

        ViewGroup rows = activity.findViewById(R.id.ll_profile_details);
        assertEquals(2, rows.getChildCount());
        // Two rows, phone then email; the phone is shown as "+1 " followed by the registered
        // number.
        assertEquals("+1 2025550123", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_list_item_profile_content)).getText().toString());
        assertEquals("anawolf@example.org", ((TextView) rows.getChildAt(1).findViewById(R.id.tv_list_item_profile_content)).getText().toString());

        // Registers an activity handling ACTION_DIAL on tel URIs in the default category, so the
        // dial intent resolves in the test package manager.
        ComponentName dialer = new ComponentName("com.example.dialer", "Dialer");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(dialer);
        IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
        dial.addCategory(Intent.CATEGORY_DEFAULT);
        dial.addDataScheme("tel");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(dialer, dial);

        rows.getChildAt(0).performClick();
        // The tap opens a choice dialog whose first entry is the one that dials.
        Dialog choice = ShadowDialog.getLatestDialog();
        assertNotNull(choice);
        ((AlertDialog) choice).getListView().performItemClick(null, 0, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, started.getAction());
        // The space is dropped from the shown number: "+1 2025550123" becomes "tel:+12025550123".
        assertEquals("tel:+12025550123", started.getDataString());
    }

    @Test
    public void aCompanyWithoutAJobTitleShowsTheCompanyAlone() throws Exception {
        JsonObject account = backend.register("anawolf", "Ana", "Wolf", "2025550123", "secret12");
        JsonObject profile = new JsonObject();
        profile.addProperty("user_id", Backend.userId(account));
        profile.addProperty("company", "Acme");
        // edit_profile takes the fields as a JSON string in the params part; only user_id and
        // company are sent, so no job title exists.
        backend.postParts("edit_profile", Backend.token(account), java.util.Collections.singletonMap("params", profile.toString()));
        // Signing in with the original reply means the company can only arrive through the
        // screen's refresh.
        Backend.signIn(app, account);

        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class,
                ProfileActivity.createIntent(app)).setup().get();
        TextView title = activity.findViewById(R.id.tv_search_user_company_job_title);
        // Waits until the refreshed reply stored in preferences contains the company, then idles
        // the main looper so work posted from the main thread has run before the title is read.
        Await.until(() -> PrefsManager.getInstance(app).getString("LoginResponse").contains("Acme"), 5000);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Acme", title.getText().toString());
    }
}
