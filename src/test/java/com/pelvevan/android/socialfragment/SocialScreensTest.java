/*
 * Exercises the linked-accounts, feed, post-detail and compose screens under Robolectric. Each
 * test signs in or sets a current AccessToken, builds HomeActivity or SocialActivity, and drives
 * their views by clicks and touches. It then answers the Graph requests that ShadowGraphRequest
 * records by calling each request's own callback with a GraphResponse built by reflection. The
 * checks read the accounts JSON stored under "key_twitter_user_data", adapter counts, the path,
 * method and parameters of the last recorded request, and the intents the screens start. Requests
 * must be answered in the order the app issues them, because every check looks only at the most
 * recent one.
 */
package com.pelvevan.android.socialfragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.os.Parcelable;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.google.gson.Gson;
import com.pelvevan.android.model.facebook.Comments;
import com.pelvevan.android.R;
import com.pelvevan.android.activity.HomeActivity;
import com.pelvevan.android.testing.Backend;
import com.pelvevan.android.testing.Host;
import com.pelvevan.android.testing.ShadowGraphRequest;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

/**
 * The social screens: linked accounts, the feed and compose. Facebook's and Twitter's servers can't be
 * reached: the app runs up to the SDK's hand-off, and its part after runs on a token, a Twitter session
 * and Graph replies given here as the SDKs would give them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGraphRequest.class, instrumentedPackages = "com.facebook")
public class SocialScreensTest {
    private Application app;
    /**
     * A fresh server per test; its stop in tearDown also clears the api.root system property that
     * its start set.
     */
    private Backend backend;


    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.installProviders();
        backend = Backend.start();
        // The recorded list is static, so clearing it keeps lastGraphRequest from seeing a request
        // left over from an earlier test.
        ShadowGraphRequest.sent.clear();
        // HomeActivity and compose ask for these at start.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.WRITE_CONTACTS,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.CAMERA);
        // TwitterCore is a process-wide singleton, so a session set by an earlier test would
        // otherwise still be active here.
        TwitterCore.getInstance().getSessionManager().clearActiveSession();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Returns the most recently recorded request; with nothing recorded the index is -1 and the
     * get fails.
     */
    private static GraphRequest lastGraphRequest() {
        return ShadowGraphRequest.sent.get(ShadowGraphRequest.sent.size() - 1);
    }

    /**
     * GraphResponse's constructor taking a request, connection, raw text and JSON object is not
     * public, so reflection opens it. A null body gives raw text "" and no JSON object, which the
     * first test uses as a failed profile reply. Idling the main looper afterwards runs any work
     * the callback posted before the caller's asserts.
     */
    private static void answer(GraphRequest request, JSONObject body) throws Exception {
        Constructor<GraphResponse> c = GraphResponse.class.getDeclaredConstructor(
                GraphRequest.class, HttpURLConnection.class, String.class, JSONObject.class);
        c.setAccessible(true);
        request.getCallback().onCompleted(c.newInstance(request, null, body == null ? "" : body.toString(), body));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What FacebookActivity hands back when its login succeeds with this token. */
    private static Intent loginResult(Intent login, AccessToken token) throws Exception {
        // The login intent carries the SDK's login request inside a bundle. The result is built
        // from that same request object through LoginClient.Result's private static
        // createTokenResult, then put under the matching Result key.
        Parcelable request = login.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        Method create = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        create.setAccessible(true);
        return new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) create.invoke(null, request, token));
    }

    /**
     * Raw JSON of the linked accounts. The tests check it by substring such as
     * "\"userId\":\"300\"", so they depend on the stored text having no spaces around colons.
     */
    private String storedAccounts() {
        return PrefsManager.getInstance(app).getString("key_twitter_user_data");
    }

    @Test
    public void settingsOpensLinkedAccountsWhereFacebookAndTwitterAreLinkedAndUnlinked() throws Exception {
        // Registration on the local backend yields a login reply, and storing it lets HomeActivity
        // start signed in.
        Backend.signIn(app, backend.register("anawolf", "Ana", "Wolf", "2025550123", "secret12"));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((TabLayout) home.findViewById(R.id.tl_home_main)).getTabAt(4).select();
        // Idling lets the tab change finish, so the social-connections entry can be clicked.
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.tv_settings_social_connections).performClick();
        // getNextStartedActivity only reports the intent, so SocialActivity is built from it by
        // hand on the next step.
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(SocialActivity.class.getName(), open.getComponent().getClassName());

        SocialActivity social = Robolectric.buildActivity(SocialActivity.class, open).setup().get();
        // The linked-accounts fragment is found by its tag, showing that this intent opens that
        // screen.
        assertTrue(social.getSupportFragmentManager().findFragmentByTag("SocialConnectionFragment") != null);

        // Facebook: the SDK's login starts; it hands back a token; Graph's profile names the account.
        social.findViewById(R.id.ivSocialAccountAddFacebook).performClick();
        // The add click starts FacebookActivity, and its intent is what loginResult needs to build
        // a matching reply.
        Intent login = shadowOf(social).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), login.getComponent().getClassName());
        // User id "300" is the same id that the profile reply gives and that the stored account is
        // checked for.
        AccessToken token = new AccessToken("fb-token", "0", "300",
                Arrays.asList("public_profile", "email"), null, null, null, null);
        // Delivers the login result as onActivityResult would, after which the app issues a "me"
        // profile request.
        shadowOf(social).receiveResult(login, Activity.RESULT_OK, loginResult(login, token));
        assertEquals("me", lastGraphRequest().getGraphPath());
        // Only once the profile reply arrives is the account stored, holding the reply's id and
        // the login's token.
        answer(lastGraphRequest(), new JSONObject().put("id", "300").put("name", "Ana Wolf"));
        assertTrue(storedAccounts().contains("\"userId\":\"300\""));
        assertTrue(storedAccounts().contains("\"token\":\"fb-token\""));
        assertEquals(1, ((RecyclerView) social.findViewById(R.id.rvFacebookUserList)).getAdapter().getItemCount());
        // After linking, no token stays current in the SDK.
        assertNull(AccessToken.getCurrentAccessToken());

        // Linking the same Facebook user again replaces the stored account (new token), not adds one.
        social.findViewById(R.id.ivSocialAccountAddFacebook).performClick();
        login = shadowOf(social).getNextStartedActivity();
        // Same user id 300 with a new token. The stored entry's token is replaced, the old one is
        // gone, and the list still has one row.
        token = new AccessToken("fb-token-2", "0", "300", Arrays.asList("public_profile", "email"), null, null, null, null);
        shadowOf(social).receiveResult(login, Activity.RESULT_OK, loginResult(login, token));
        answer(lastGraphRequest(), new JSONObject().put("id", "300").put("name", "Ana Wolf"));
        assertTrue(storedAccounts().contains("\"token\":\"fb-token-2\""));
        assertFalse(storedAccounts().contains("\"token\":\"fb-token\""));
        assertEquals(1, ((RecyclerView) social.findViewById(R.id.rvFacebookUserList)).getAdapter().getItemCount());
        // A profile request that fails (no JSON) stores nothing.
        social.findViewById(R.id.ivSocialAccountAddFacebook).performClick();
        login = shadowOf(social).getNextStartedActivity();
        token = new AccessToken("fb-token-3", "0", "300", Arrays.asList("public_profile", "email"), null, null, null, null);
        shadowOf(social).receiveResult(login, Activity.RESULT_OK, loginResult(login, token));
        // Answering with null passes the callback an empty raw text and no JSON object.
        answer(lastGraphRequest(), null);
        // Only the absence of this token is asserted; whether the earlier entry survives is not
        // checked here.
        assertFalse(storedAccounts().contains("fb-token-3"));

        // Twitter: the stand-in is given a session; the app stores it and ends it.
        TwitterCore.getInstance().getSessionManager().setActiveSession(
                new TwitterSession(new TwitterAuthToken("tw-token", "tw-secret"), 42L, "anawolf"));
        // The session is set before the click. After idling, the stored accounts gain its secret,
        // the list gains a row, and no session stays active.
        social.findViewById(R.id.ivSocialAccountAddTwitter).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(storedAccounts().contains("\"tokenSecret\":\"tw-secret\""));
        RecyclerView twitterList = social.findViewById(R.id.rvTwitterUserList);
        assertEquals(1, twitterList.getAdapter().getItemCount());
        assertNull(TwitterCore.getInstance().getSessionManager().getActiveSession());

        // Unlink the Twitter account; the Facebook one stays.
        twitterList.measure(0, 0);
        // Measuring, and laying the list out in a 1000 by 1000 box, creates its row views, so
        // getChildAt(0) has a row whose delete layout can be clicked.
        twitterList.layout(0, 0, 1000, 1000);
        twitterList.getChildAt(0).findViewById(R.id.rlDeleteLayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The Twitter entry is gone from storage while the Facebook entry remains.
        assertFalse(storedAccounts().contains("type_twitter"));
        assertTrue(storedAccounts().contains("type_facebook"));
        assertEquals(0, twitterList.getAdapter().getItemCount());
    }

    /**
     * Two linked accounts in the stored format, Facebook at index 0 and Twitter at index 1. The
     * tests depend on this order: index 0 and spinner position 0 pick Facebook, and index 1 picks
     * Twitter. The ids and tokens match those that the Graph replies and the Twitter session in
     * the tests use.
     */
    private static final String ACCOUNTS = "{\"account\":["
            + "{\"userId\":\"300\",\"userName\":\"Ana Wolf\",\"token\":\"fb-token\",\"tokenSecret\":\"\",\"imageUrl\":\"\",\"accountType\":\"type_facebook\"},"
            + "{\"userId\":\"42\",\"userName\":\"anawolf\",\"token\":\"tw-token\",\"tokenSecret\":\"tw-secret\",\"imageUrl\":\"\",\"accountType\":\"type_twitter\"}]}";

    /**
     * Graph reply for the feed request: a status post 300_1 with one comment and a video post
     * 300_2 with a link. The list shows two rows, and the like, comment and tap steps address the
     * posts by these ids.
     */
    private static JSONObject feed() throws Exception {
        return new JSONObject("{\"id\":\"300\",\"feed\":{\"data\":["
                + "{\"id\":\"300_1\",\"message\":\"Hello\",\"type\":\"status\",\"created_time\":\"2026-12-01T10:00:00+0000\","
                + "\"comments\":{\"data\":[{\"id\":\"c1\",\"message\":\"Nice\",\"created_time\":\"2026-12-01T11:00:00+0000\",\"from\":{\"id\":\"301\",\"name\":\"Bo Lind\"}}]}},"
                + "{\"id\":\"300_2\",\"description\":\"A clip\",\"type\":\"video\",\"link\":\"http://127.0.0.1/v.mp4\",\"created_time\":\"2026-12-02T10:00:00+0000\"}]}}");
    }

    /**
     * The event goes straight to the list and is recycled after dispatch. It has down time 0, the
     * current uptime as event time, and meta state 0.
     */
    private static void touch(RecyclerView list, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        list.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Drags the row at this position across (to the left when dx < 0) and lets the slide finish. */
    private static View swipe(RecyclerView list, int position, float dx) {
        // Indexes the list's child views, which match adapter positions only while the first row
        // is on screen.
        View row = list.getChildAt(position);
        // Starts the drag at the row's vertical middle and the list's horizontal middle, so it
        // begins inside the row whichever way dx points.
        float y = row.getTop() + row.getHeight() / 2f;
        float x = list.getWidth() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        touch(list, MotionEvent.ACTION_MOVE, x + dx, y);
        touch(list, MotionEvent.ACTION_UP, x + dx, y);
        // Advancing the main looper's clock by one second runs the delayed frames of the slide
        // before the row is returned.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return row;
    }

    @Test
    public void feedTabShowsTheChosenAccountsFeedWithLikeCommentAndTheTwitterTimeline() throws Exception {
        Backend.signIn(app, backend.register("anawolf", "Ana", "Wolf", "2025550123", "secret12"));
        // Accounts are stored before HomeActivity starts, so they are already present when the
        // feed tab opens.
        PrefsManager.getInstance(app).putString("key_twitter_user_data", ACCOUNTS);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((TabLayout) home.findViewById(R.id.tl_home_main)).getTabAt(5).select();
        // Idling runs the tab change, and the feed's Graph request is recorded during it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Social", home.getSupportActionBar().getTitle().toString());

        // The first account (Facebook) is chosen: its token is current and its feed is asked for.
        GraphRequest feedRequest = lastGraphRequest();
        // The feed is requested on the "me" path with a fields parameter starting "feed{", with
        // the first account's token made current.
        assertEquals("me", feedRequest.getGraphPath());
        assertTrue(feedRequest.getParameters().getString("fields").startsWith("feed{"));
        assertEquals("fb-token", AccessToken.getCurrentAccessToken().getToken());
        answer(feedRequest, feed());
        RecyclerView list = home.findViewById(R.id.recyclerViewUserFeed);
        // One row per post in feed().
        assertEquals(2, list.getAdapter().getItemCount());

        // Like the second post: its like summary is read, then a like is added and the feed reloaded.
        View row = swipe(list, 1, -list.getWidth() * 0.8f);
        // The like click follows a leftward drag of 80% of the list width on row 1. Liking takes
        // three requests answered in turn: a read of 300_2/likes, a POST to the same edge because
        // has_liked is false, and a reload of the feed on "me".
        row.findViewById(R.id.ivUserFeedItemLike).performClick();
        assertEquals("300_2/likes", lastGraphRequest().getGraphPath());
        answer(lastGraphRequest(), new JSONObject("{\"data\":[],\"summary\":{\"has_liked\":false}}"));
        // Same path as the read just answered; only the HTTP method tells the two apart.
        assertEquals("300_2/likes", lastGraphRequest().getGraphPath());
        assertEquals(HttpMethod.POST, lastGraphRequest().getHttpMethod());
        answer(lastGraphRequest(), new JSONObject("{\"success\":true}"));
        assertEquals("me", lastGraphRequest().getGraphPath());
        // The reload returns the same two posts, so the rows stay in place for the next swipe.
        answer(lastGraphRequest(), feed());

        // Comment on the first post from the dialog.
        row = swipe(list, 0, list.getWidth() * 0.8f);
        // The comment button is on row 0, after a drag to the right, the opposite direction to the
        // like.
        row.findViewById(R.id.ivUserFeedItemComment).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtSendComment)).setText("Well said");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The typed text goes as the graph object's message to 300_1/comments. Once the reply
        // arrives, the dialog closes and a new "me" request reloads the feed.
        assertEquals("300_1/comments", lastGraphRequest().getGraphPath());
        assertEquals("Well said", lastGraphRequest().getGraphObject().getString("message"));
        answer(lastGraphRequest(), new JSONObject("{\"id\":\"c2\"}"));
        assertFalse(dialog.isShowing());
        assertEquals("me", lastGraphRequest().getGraphPath());

        // Tapping the video post opens its detail; the button opens compose for the chosen account.
        View video = list.getChildAt(1);
        // A down and an up at x 10 inside the video row count as a tap. The started intent carries
        // selector 1 with the post's id and link.
        touch(list, MotionEvent.ACTION_DOWN, 10, video.getTop() + 10);
        touch(list, MotionEvent.ACTION_UP, 10, video.getTop() + 10);
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals(1, detail.getIntExtra("which_fragment_to_replace", 0));
        assertEquals("300_2", detail.getStringExtra("USER_POST_ID"));
        assertEquals("http://127.0.0.1/v.mp4", detail.getStringExtra("LINK"));
        home.findViewById(R.id.fabAddNewPost).performClick();
        // The add button opens compose with selector 2 and the chosen Account, id 300, under
        // "key_twitter_user_data".
        Intent compose = shadowOf(home).getNextStartedActivity();
        assertEquals(2, compose.getIntExtra("which_fragment_to_replace", 0));
        assertEquals("300", ((Account) compose.getParcelableExtra("key_twitter_user_data")).getUserId());

        // The Twitter account shows its timeline through the stand-in, newest tweet first.
        TwitterSession twitter = new TwitterSession(new TwitterAuthToken("tw-token", "tw-secret"), 42L, "anawolf");
        // A tweet is posted through the API client for the same session, so the timeline has one
        // entry to show.
        TwitterCore.getInstance().getApiClient(twitter).getStatusesService()
                .update("Morning on the ridge", null, false, null, null, null, false, false, null).execute();
        ((Spinner) home.findViewById(R.id.spinnerUserList)).setSelection(1);
        // Spinner position 1 picks the second stored account, Twitter. Idling lets the selection
        // fill lvFeed with a tweet timeline adapter.
        shadowOf(Looper.getMainLooper()).idle();
        ListView timeline = home.findViewById(R.id.lvFeed);
        assertEquals(View.VISIBLE, timeline.getVisibility());
        assertTrue(timeline.getAdapter() instanceof TweetTimelineListAdapter);
        // The adapter's first row view is a TextView holding the tweet's text.
        assertEquals("Morning on the ridge", ((TextView) timeline.getAdapter().getView(0, null, timeline)).getText().toString());
    }

    @Test
    public void postDetailShowsCommentsAddsOneLikesUnlikesAndPlaysTheVideo() throws Exception {
        // The token is made current directly, because this test does not go through login.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "0", "300", null, null, null, null, null));
        // The extras the feed gives a tapped post.
        Bundle post = new Bundle();
        // Selector 1 opens post detail, the same value that the feed's tap intent carries.
        post.putInt("which_fragment_to_replace", 1);
        // The Comments parcel is parsed by Gson from a Graph-style comments reply. Its one comment
        // gives one row under linerLayoutAddComment.
        post.putParcelable("FACEBOOK_POST_COMMENTS", new Gson().fromJson("{\"data\":[{\"id\":\"c1\",\"message\":\"Nice\","
                + "\"created_time\":\"2026-12-01T11:00:00+0000\",\"from\":{\"id\":\"301\",\"name\":\"Bo Lind\"}}]}", Comments.class));
        post.putString("USER_POST_DATETIME", "2026-12-02T10:00:00+0000");
        post.putString("USER_POST_MESSAGE", "A clip");
        post.putString("USER_POST_ID", "300_2");
        post.putString("user_id", "300");
        post.putString("USER_NAME", "Ana Wolf");
        post.putString("POST_TYPE", "video");
        post.putString("LINK", "http://127.0.0.1/v.mp4");
        // createIntent wraps the bundle; idling runs work posted while the screen sets up.
        SocialActivity social = Robolectric.buildActivity(SocialActivity.class, SocialActivity.createIntent(app, post)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout comments = social.findViewById(R.id.linerLayoutAddComment);
        assertEquals(1, comments.getChildCount());

        ((EditText) social.findViewById(R.id.edtSendComment)).setText("Great");
        // Sends the text to 300_2/comments. After the reply, the new comment appears as a second
        // row and the input is emptied.
        social.findViewById(R.id.btnSendComment).performClick();
        assertEquals("300_2/comments", lastGraphRequest().getGraphPath());
        assertEquals("Great", lastGraphRequest().getGraphObject().getString("message"));
        answer(lastGraphRequest(), new JSONObject("{\"id\":\"c2\"}"));
        assertEquals(2, comments.getChildCount());
        assertEquals("", ((EditText) social.findViewById(R.id.edtSendComment)).getText().toString());

        // The like item holds its state in its checked flag. A POST reply checks it, and the next
        // action sends DELETE, whose reply unchecks it.
        MenuItem like = social.getToolbar().getMenu().findItem(R.id.menu_like);
        social.getToolbar().getMenu().performIdentifierAction(R.id.menu_like, 0);
        assertEquals(HttpMethod.POST, lastGraphRequest().getHttpMethod());
        answer(lastGraphRequest(), new JSONObject("{\"success\":true}"));
        assertTrue(like.isChecked());
        social.getToolbar().getMenu().performIdentifierAction(R.id.menu_like, 0);
        assertEquals(HttpMethod.DELETE, lastGraphRequest().getHttpMethod());
        answer(lastGraphRequest(), new JSONObject("{\"success\":true}"));
        assertFalse(like.isChecked());

        // Tapping the preview opens a player dialog, and its close button dismisses it.
        social.findViewById(R.id.imageViewVideoPreview).performClick();
        AlertDialog player = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(player.isShowing());
        player.findViewById(R.id.btnImageClose).performClick();
        assertFalse(player.isShowing());
    }

    @Test
    public void composePostsTextAndAPhotoToFacebookAndTextToTwitter() throws Exception {
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "0", "300", null, null, null, null, null));
        // Parsed with Gson into SocialAccountList: index 0 is the Facebook account, index 1 the
        // Twitter one.
        SocialAccountList accounts = new Gson().fromJson(ACCOUNTS, SocialAccountList.class);

        // Facebook, text: posted to the account's feed edge; the screen closes.
        SocialActivity social = compose(accounts.getAccounts().get(0));
        ((EditText) social.findViewById(R.id.edtAddPost)).setText("First post");
        // Sending from the toolbar posts the text as the message parameter to 300/feed, and a
        // reply with a new post id ends the activity.
        social.getToolbar().getMenu().performIdentifierAction(R.id.menu_send, 0);
        assertEquals("300/feed", lastGraphRequest().getGraphPath());
        assertEquals("First post", lastGraphRequest().getParameters().getString("message"));
        answer(lastGraphRequest(), new JSONObject("{\"id\":\"300_3\"}"));
        assertTrue(social.isFinishing());

        // Facebook, photo: the picked image's bytes go to the photos edge.
        social = compose(accounts.getAccounts().get(0));
        // A three-byte file in the cache directory is used as the picked image; only its bytes are
        // compared later.
        File photo = new File(app.getCacheDir(), "image.jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        // The media button opens a bottom sheet, whose photo entry starts a picker. The picker's
        // result is then given back as a file Uri.
        social.findViewById(R.id.btnAddMedia).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_bottom_sheet_media_photo).performClick();
        Intent pick = shadowOf(social).getNextStartedActivity();
        shadowOf(social).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The image area shows once the pick result is handled.
        assertEquals(View.VISIBLE, social.findViewById(R.id.rlAddPostImage).getVisibility());
        social.getToolbar().getMenu().performIdentifierAction(R.id.menu_send, 0);
        // With an image picked, sending goes to 300/photos and carries the file's bytes under
        // object_attachment.
        assertEquals("300/photos", lastGraphRequest().getGraphPath());
        assertArrayEquals(new byte[]{1, 2, 3}, lastGraphRequest().getParameters().getByteArray("object_attachment"));

        // Twitter, text: posted through the stand-in's statuses service as the account's tweet; the screen closes.
        social = compose(accounts.getAccounts().get(1));
        ((EditText) social.findViewById(R.id.edtAddPost)).setText("Hello from the trail");
        // Idling lets the Twitter reply arrive before the success toast and the finishing are
        // checked.
        social.getToolbar().getMenu().performIdentifierAction(R.id.menu_send, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Tweet Successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(social.isFinishing());
    }

    @Test
    public void theMediaSheetStillOpensThePickerAfterARotation() {
        Bundle extra = new Bundle();
        extra.putInt("which_fragment_to_replace", 2);
        extra.putParcelable("key_twitter_user_data", new Gson().fromJson(ACCOUNTS, SocialAccountList.class).getAccounts().get(0));
        // The controller is kept, unlike in compose(), because recreate needs it.
        ActivityController<SocialActivity> screen = Robolectric.buildActivity(SocialActivity.class, SocialActivity.createIntent(app, extra)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        screen.get().findViewById(R.id.btnAddMedia).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // recreate destroys and rebuilds the activity, as a rotation does. The latest dialog must
        // then still start ACTION_PICK, and the check reads it from the new activity that
        // screen.get returns.
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_bottom_sheet_media_photo).performClick();
        assertEquals(Intent.ACTION_PICK, shadowOf(screen.get()).getNextStartedActivity().getAction());
    }

    /** Compose as the feed's button opens it for this account. */
    private SocialActivity compose(Account account) {
        // Uses the same extras as the feed's add-button intent: selector 2 and the Account under
        // "key_twitter_user_data".
        Bundle extra = new Bundle();
        extra.putInt("which_fragment_to_replace", 2);
        extra.putParcelable("key_twitter_user_data", account);
        SocialActivity social = Robolectric.buildActivity(SocialActivity.class, SocialActivity.createIntent(app, extra)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return social;
    }
}
