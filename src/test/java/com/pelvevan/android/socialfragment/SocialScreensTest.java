package com.pelvevan.android.socialfragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.os.Parcelable;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.google.gson.JsonObject;
import com.pelvevan.android.R;
import com.pelvevan.android.activity.HomeActivity;
import com.pelvevan.android.testing.Backend;
import com.pelvevan.android.testing.Host;
import com.pelvevan.android.util.PrefsManager;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.tweetui.TweetTimelineListAdapter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The social screens: linked accounts, the feed and compose. Facebook's and Twitter's servers can't be
 * reached: the app runs up to the SDK's hand-off, and its part after runs on a token, a Twitter session
 * and Graph replies given here as the SDKs would give them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SocialScreensTest.ShadowGraphRequest.class, instrumentedPackages = "com.facebook")
public class SocialScreensTest {
    private Application app;
    private Backend backend;

    /** Keeps each Graph request the app sends instead of sending it. */
    @Implements(GraphRequest.class)
    public static class ShadowGraphRequest {
        static final List<GraphRequest> sent = new ArrayList<>();
        @RealObject
        GraphRequest real;

        @Implementation
        protected GraphRequestAsyncTask executeAsync() {
            sent.add(real);
            return null;
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.installProviders();
        backend = Backend.start();
        ShadowGraphRequest.sent.clear();
        TwitterCore.getInstance().getSessionManager().clearActiveSession();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private static GraphRequest lastGraphRequest() {
        return ShadowGraphRequest.sent.get(ShadowGraphRequest.sent.size() - 1);
    }

    private static void answer(GraphRequest request, JSONObject body) throws Exception {
        Constructor<GraphResponse> c = GraphResponse.class.getDeclaredConstructor(
                GraphRequest.class, HttpURLConnection.class, String.class, JSONObject.class);
        c.setAccessible(true);
        request.getCallback().onCompleted(c.newInstance(request, null, body.toString(), body));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What FacebookActivity hands back when its login succeeds with this token. */
    private static Intent loginResult(Intent login, AccessToken token) throws Exception {
        Parcelable request = login.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        Method create = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        create.setAccessible(true);
        return new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) create.invoke(null, request, token));
    }

    private String storedAccounts() {
        return PrefsManager.getInstance(app).getString2("key_twitter_user_data");
    }

    @Test
    public void settingsOpensLinkedAccountsWhereFacebookAndTwitterAreLinkedAndUnlinked() throws Exception {
        Backend.signIn(app, backend.register("anawolf", "Ana", "Wolf", "2025550123", "secret12"));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((TabLayout) home.findViewById(R.id.tl_home_main)).getTabAt(4).select();
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.tv_settings_social_connections).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(SocialActivity.class.getName(), open.getComponent().getClassName());

        SocialActivity social = Robolectric.buildActivity(SocialActivity.class, open).setup().get();
        assertTrue(social.getSupportFragmentManager().findFragmentByTag("SocialConnectionFragment") != null);

        // Facebook: the SDK's login starts; it hands back a token; Graph's profile names the account.
        social.findViewById(R.id.ivSocialAccountAddFacebook).performClick();
        Intent login = shadowOf(social).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), login.getComponent().getClassName());
        AccessToken token = new AccessToken("fb-token", "0", "300",
                Arrays.asList("public_profile", "email"), null, null, null, null);
        shadowOf(social).receiveResult(login, Activity.RESULT_OK, loginResult(login, token));
        assertEquals("me", lastGraphRequest().getGraphPath());
        answer(lastGraphRequest(), new JSONObject().put("id", "300").put("name", "Ana Wolf"));
        assertTrue(storedAccounts().contains("\"userId\":\"300\""));
        assertTrue(storedAccounts().contains("\"token\":\"fb-token\""));
        assertEquals(1, ((RecyclerView) social.findViewById(R.id.rvFacebookUserList)).getAdapter().getItemCount());
        assertNull(AccessToken.getCurrentAccessToken());

        // Twitter: the stand-in is given a session; the app stores it and ends it.
        TwitterCore.getInstance().getSessionManager().setActiveSession(
                new TwitterSession(new TwitterAuthToken("tw-token", "tw-secret"), 42L, "anawolf"));
        social.findViewById(R.id.ivSocialAccountAddTwitter).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(storedAccounts().contains("\"tokenSecret\":\"tw-secret\""));
        RecyclerView twitterList = social.findViewById(R.id.rvTwitterUserList);
        assertEquals(1, twitterList.getAdapter().getItemCount());
        assertNull(TwitterCore.getInstance().getSessionManager().getActiveSession());

        // Unlink the Twitter account; the Facebook one stays.
        twitterList.measure(0, 0);
        twitterList.layout(0, 0, 1000, 1000);
        twitterList.getChildAt(0).findViewById(R.id.rlDeleteLayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(storedAccounts().contains("type_twitter"));
        assertTrue(storedAccounts().contains("type_facebook"));
        assertEquals(0, twitterList.getAdapter().getItemCount());
    }

    private static final String ACCOUNTS = "{\"account\":["
            + "{\"userId\":\"300\",\"userName\":\"Ana Wolf\",\"token\":\"fb-token\",\"tokenSecret\":\"\",\"imageUrl\":\"\",\"accountType\":\"type_facebook\"},"
            + "{\"userId\":\"42\",\"userName\":\"anawolf\",\"token\":\"tw-token\",\"tokenSecret\":\"tw-secret\",\"imageUrl\":\"\",\"accountType\":\"type_twitter\"}]}";

    private static JSONObject feed() throws Exception {
        return new JSONObject("{\"id\":\"300\",\"feed\":{\"data\":["
                + "{\"id\":\"300_1\",\"message\":\"Hello\",\"type\":\"status\",\"created_time\":\"2026-12-01T10:00:00+0000\","
                + "\"comments\":{\"data\":[{\"id\":\"c1\",\"message\":\"Nice\",\"created_time\":\"2026-12-01T11:00:00+0000\",\"from\":{\"id\":\"301\",\"name\":\"Bo Lind\"}}]}},"
                + "{\"id\":\"300_2\",\"description\":\"A clip\",\"type\":\"video\",\"link\":\"http://127.0.0.1/v.mp4\",\"created_time\":\"2026-12-02T10:00:00+0000\"}]}}");
    }

    private static void touch(RecyclerView list, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        list.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Drags the row at this position across (to the left when dx < 0) and lets the slide finish. */
    private static View swipe(RecyclerView list, int position, float dx) {
        View row = list.getChildAt(position);
        float y = row.getTop() + row.getHeight() / 2f;
        float x = list.getWidth() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        touch(list, MotionEvent.ACTION_MOVE, x + dx, y);
        touch(list, MotionEvent.ACTION_UP, x + dx, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return row;
    }

    @Test
    public void feedTabShowsTheChosenAccountsFeedWithLikeCommentAndTheTwitterTimeline() throws Exception {
        Backend.signIn(app, backend.register("anawolf", "Ana", "Wolf", "2025550123", "secret12"));
        PrefsManager.getInstance(app).putString2("key_twitter_user_data", ACCOUNTS);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((TabLayout) home.findViewById(R.id.tl_home_main)).getTabAt(5).select();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Social", home.getSupportActionBar().getTitle().toString());

        // The first account (Facebook) is chosen: its token is current and its feed is asked for.
        GraphRequest feedRequest = lastGraphRequest();
        assertEquals("me", feedRequest.getGraphPath());
        assertTrue(feedRequest.getParameters().getString("fields").startsWith("feed{"));
        assertEquals("fb-token", AccessToken.getCurrentAccessToken().getToken());
        answer(feedRequest, feed());
        RecyclerView list = home.findViewById(R.id.recyclerViewUserFeed);
        assertEquals(2, list.getAdapter().getItemCount());

        // Like the second post: its like summary is read, then a like is added and the feed reloaded.
        View row = swipe(list, 1, -list.getWidth() * 0.8f);
        row.findViewById(R.id.ivUserFeedItemLike).performClick();
        assertEquals("300_2/likes", lastGraphRequest().getGraphPath());
        answer(lastGraphRequest(), new JSONObject("{\"data\":[],\"summary\":{\"has_liked\":false}}"));
        assertEquals("300_2/likes", lastGraphRequest().getGraphPath());
        assertEquals(HttpMethod.POST, lastGraphRequest().getHttpMethod());
        answer(lastGraphRequest(), new JSONObject("{\"success\":true}"));
        assertEquals("me", lastGraphRequest().getGraphPath());
        answer(lastGraphRequest(), feed());

        // Comment on the first post from the dialog.
        row = swipe(list, 0, list.getWidth() * 0.8f);
        row.findViewById(R.id.ivUserFeedItemComment).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtSendComment)).setText("Well said");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("300_1/comments", lastGraphRequest().getGraphPath());
        assertEquals("Well said", lastGraphRequest().getGraphObject().getString("message"));
        answer(lastGraphRequest(), new JSONObject("{\"id\":\"c2\"}"));
        assertFalse(dialog.isShowing());
        assertEquals("me", lastGraphRequest().getGraphPath());

        // The Twitter account shows its timeline through the stand-in.
        ((Spinner) home.findViewById(R.id.spinnerUserList)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, home.findViewById(R.id.lvFeed).getVisibility());
        assertTrue(((ListView) home.findViewById(R.id.lvFeed)).getAdapter() instanceof TweetTimelineListAdapter);
    }
}
