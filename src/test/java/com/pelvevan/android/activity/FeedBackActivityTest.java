/*
 * Drives FeedBackActivity through Robolectric from three starting points: the feedback link on the
 * sign-in screen, the one on the sign-up screen, and a direct start after a user is signed in. For
 * the two link cases, open captures the intent the link click records and builds the feedback
 * screen from it, because Robolectric only records started activities and does not launch them.
 * send types the text and taps send, and each test then checks whether the screen finishes and
 * which toast it shows. A Backend is started before each test and stopped after it.
 */
package com.pelvevan.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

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
import org.robolectric.shadows.ShadowToast;

/** Feedback from the sign-in and sign-up screens (anonymous) and from a signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class FeedBackActivityTest {
    /**
     * Started in setUp and stopped in tearDown, so each test talks to its own backend instance.
     */
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        Host.installProviders();
        // Host.installProviders runs before the backend starts.
        backend = Backend.start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Clicks the link on the source screen and builds FeedBackActivity from the intent that click
     * started, so whatever the source screen put in that intent reaches the feedback screen;
     * getNextStartedActivity returns null if the click started nothing.
     */
    private static FeedBackActivity open(Activity from, int link) {
        from.findViewById(link).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(FeedBackActivity.class, intent).setup().get();
    }

    /**
     * Sets the text and clicks send without idling any looper, so callers must wait (Await.until
     * or idleMainLooper) before checking the outcome.
     */
    private static void send(FeedBackActivity activity, String text) throws Exception {
        ((EditText) activity.findViewById(R.id.ed_feedback_text)).setText(text);
        activity.findViewById(R.id.btn_feedback_send).performClick();
    }

    @Test
    public void feedbackIsSentAnonymouslyOrAsTheSignedInUser() throws Exception {
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        FeedBackActivity anonymous = open(signIn, R.id.tv_sign_in_feedback);
        send(anonymous, "Nice app");
        // Sending goes through the backend and the activity finishes later, so this polls
        // isFinishing with a limit of 5000 instead of checking it at once.
        assertTrue(Await.until(anonymous::isFinishing, 5000));
        assertEquals("Thank you for your feedback", ShadowToast.getTextOfLatestToast());

        // Second anonymous path: the same flow must also work when the screen is opened from
        // sign-up.
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        FeedBackActivity fromSignUp = open(signUp, R.id.tv_sign_up_feedback);
        send(fromSignUp, "Sign-up was easy");
        assertTrue(Await.until(fromSignUp::isFinishing, 5000));

        // Signed in, the feedback names the user, so the server checks the token against that user.
        Backend.signIn(RuntimeEnvironment.getApplication(),
                backend.register("anawolf", "Ana", "Wolf", "2025550123", "secret12"));
        // Built without an intent; the user stored by Backend.signIn just above is what makes this
        // the signed-in case.
        FeedBackActivity signedIn = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        // Clears the toasts left by the anonymous sends, so the check below can only pass on a
        // toast from this send.
        ShadowToast.reset();
        send(signedIn, "Works signed in too");
        assertTrue(Await.until(signedIn::isFinishing, 5000));
        assertEquals("Thank you for your feedback", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyFeedbackIsNotSent() throws Exception {
        FeedBackActivity activity = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        send(activity, "   ");
        // Runs pending main-thread work so the validation toast exists before it is read.
        ShadowLooper.idleMainLooper();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_feedback_empty),
                ShadowToast.getTextOfLatestToast());
        // Three spaces count as empty, so the text is judged after trimming whitespace, and the
        // screen stays open.
        assertFalse(activity.isFinishing());
    }
}
