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
import android.os.Parcelable;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphResponse;
import com.google.gson.JsonObject;
import com.pelvevan.android.R;
import com.pelvevan.android.activity.HomeActivity;
import com.pelvevan.android.testing.Backend;
import com.pelvevan.android.testing.Host;
import com.pelvevan.android.util.PrefsManager;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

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

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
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
}
