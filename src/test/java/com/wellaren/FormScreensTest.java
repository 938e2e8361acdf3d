/*
 * Robolectric tests of the three form screens against the test server. open starts a screen with
 * module 1 and forum "5" extras, and submit fills the fields, taps the button and waits. One test
 * checks that a refused sign-in stays open while a good one finishes and stores the account. The
 * other checks that refused posts show the server's message and stay open.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.autonews.from.rss.light.R;
import com.wellaren.activity.forum.ForumNewConversationActivity;
import com.wellaren.activity.forum.ForumNewTopicActivity;
import com.wellaren.activity.forum.ForumSignInActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class FormScreensTest extends ForumTestBase {
    public static <T extends Activity> T open(Class<T> screen) {
        // Both extras are set so any form screen can be opened by the same helper; only the
        // new-topic screen reads ARG_FORUM_ID.
        Intent intent = new Intent().putExtra("ARG_MODULE_ID", 1L).putExtra("ARG_FORUM_ID", "5");
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    // Fills the fields, taps the button and waits for the answer: a finish or a toast
    public static void submit(Activity screen, int button, int[] fields, String... values) throws Exception {
        // fields and values are matched by index, so values needs at least fields.length entries.
        for (int i = 0; i < fields.length; i++) {
            ((EditText) screen.findViewById(fields[i])).setText(values[i]);
        }
        // Clears earlier toasts so the wait below ends only on a toast from this submit.
        ShadowToast.reset();
        screen.findViewById(button).performClick();
        waitFor(() -> screen.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void signInRefusesAWrongPasswordThenStoresAGoodAccount() throws Exception {
        ForumSignInActivity signIn = open(ForumSignInActivity.class);
        int[] fields = {R.id.login_name, R.id.password};
        submit(signIn, R.id.sign_in_button, fields, "alice", "wrong");
        assertEquals("wrong password", ShadowToast.getTextOfLatestToast());
        assertFalse(signIn.isFinishing());

        submit(signIn, R.id.sign_in_button, fields, "alice", "alice123");
        assertTrue(signIn.isFinishing());
        // Module 1 is the module named by the ARG_MODULE_ID extra in open.
        assertTrue(app.forumManager.getModule(1).isSignedIn());
        assertEquals("alice", app.accountStore.getLoginName(app.forumManager.getModule(1)));
    }

    @Test
    public void postsThatTheServerRefusesShowItsMessageAndStay() throws Exception {
        // Signs in directly through forumManager so both posts are sent with a session.
        app.forumManager.login("alice", "alice123");
        ForumNewTopicActivity topic = open(ForumNewTopicActivity.class);
        // The subject is empty while the body is not.
        submit(topic, R.id.post_button, new int[]{R.id.subject, R.id.body}, "", "No subject");
        assertEquals("subject is empty", ShadowToast.getTextOfLatestToast());
        assertFalse(topic.isFinishing());

        ForumNewConversationActivity conversation = open(ForumNewConversationActivity.class);
        submit(conversation, R.id.send_button, new int[]{R.id.recipient, R.id.subject, R.id.body}, "zed", "Hi", "Hello");
        assertEquals("unknown recipient: zed", ShadowToast.getTextOfLatestToast());
        assertFalse(conversation.isFinishing());
    }
}
