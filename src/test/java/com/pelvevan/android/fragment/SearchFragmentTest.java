/*
 * Drives the search tab of a real HomeActivity against a started test backend. setUp registers two
 * users, signs in the first, selects tab index 3 and keeps the SearchView and RecyclerView; each
 * test then types a query and watches the adapter's item count. The first test checks that the
 * second user's username lists one row with their full name, and that clicking the row starts
 * SearchUserDetailsActivity with that user's id. The second checks that a two-character query
 * leaves the list as it was, while an empty query empties it at once.
 */
package com.pelvevan.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pelvevan.android.R;
import com.pelvevan.android.activity.HomeActivity;
import com.pelvevan.android.activity.SearchUserDetailsActivity;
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

/** The Search tab: users found on the server as the query is typed. */
@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {
    private Application app;
    private Backend backend;
    /**
     * Register reply of the user to be found, kept so the details intent's UserId can be compared
     * with Backend.userId(bo).
     */
    private JsonObject bo;
    private HomeActivity home;
    private SearchView query;
    private RecyclerView results;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.installProviders();
        backend = Backend.start();
        // Only the first user is signed in; the second exists to be found by the search.
        Backend.signIn(app, backend.register("anawolf", "Ana", "Wolf", "2025550123", "secret12"));
        bo = backend.register("bochan", "Bo", "Chan", "2025550188", "secret12");

        home = Robolectric.buildActivity(HomeActivity.class, HomeActivity.getStartIntent(app)).setup().get();
        ((TabLayout) home.findViewById(R.id.tl_home_main)).getTabAt(3).select();
        // Runs the work posted by the tab switch so the search fragment's views exist before the
        // lookups below.
        ShadowLooper.idleMainLooper();
        query = home.findViewById(R.id.sv_search);
        results = home.findViewById(R.id.rv_search);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private int shown() {
        // Counts zero while no adapter is attached, so it can be called before the first result
        // arrives.
        return results.getAdapter() == null ? 0 : results.getAdapter().getItemCount();
    }

    private void awaitListed() throws Exception {
        // The lambda gives null rather than false while the count is not exactly one, so
        // Await.until keeps waiting; a null after 5000 ms fails the assertion.
        assertNotNull(Await.until(() -> shown() == 1 ? true : null, 5000));
    }

    @Test
    public void aQueryListsTheMatchingUserAndATapOpensTheirDetails() throws Exception {
        query.setQuery("bochan", false);
        awaitListed();
        // An explicit measure and layout at 480x800 makes the RecyclerView bind its rows, so
        // getChildAt(0) returns the first row's view.
        results.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        results.layout(0, 0, 480, 800);
        View row = results.getChildAt(0);
        assertEquals("Bo Chan", ((TextView) row.findViewById(R.id.tv_list_item_search_full_name)).getText().toString());

        row.findViewById(R.id.ll_list_item_search).performClick();
        ShadowLooper.idleMainLooper();
        // Takes the intent the click started from the shadow's queue of started activities.
        Intent details = shadowOf(home).getNextStartedActivity();
        assertEquals(SearchUserDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(Backend.userId(bo), details.getStringExtra("UserId"));
    }

    @Test
    public void underThreeCharactersTheListStaysAndAnEmptyQueryClearsIt() throws Exception {
        query.setQuery("bochan", false);
        awaitListed();
        // "zz" matches nobody: were it sent, the list would be cleared.
        query.setQuery("zz", false);
        // The sleep and looper drain give a request, had one been sent, time to come back and
        // change the list, so the unchanged count of one shows none was sent.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertEquals(1, shown());
        // No wait follows, so the empty query must clear the list before setQuery returns.
        query.setQuery("", false);
        assertEquals(0, shown());
    }
}
