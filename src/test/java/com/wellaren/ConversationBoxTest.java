/*
 * Robolectric tests of the conversation box as reached from MainActivity. openBox drives the main
 * screen to the box activity and waits for the fragment's first load. Each test then checks
 * paging, the signed-out message, refresh, the reload after a sent conversation, or row taps.
 * Tests that need a session store an account before calling openBox. Helpers such as startMain,
 * waitFor, tapRow and storeAccount come from ForumTestBase.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.autonews.from.rss.light.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationBoxActivity;
import com.wellaren.activity.forum.ForumNewConversationActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.fragment.forum.ForumConversationBoxFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ConversationBoxTest extends ForumTestBase {
    /**
     * The box activity opened by the latest openBox call, kept so tests can click its menu items
     * and feed it results.
     */
    public ForumConversationBoxActivity box;

    // MainActivity's first load signs in (or not), then its Messages tab opens the box
    public ForumConversationBoxFragment openBox() throws Exception {
        MainActivity activity = startMain();
        loadedList(activity);
        tapTab(activity, 7);
        // The activity is built from the intent MainActivity started, so the box gets the same
        // module id extra.
        box = Robolectric.buildActivity(ForumConversationBoxActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        ForumConversationBoxFragment fragment = (ForumConversationBoxFragment) box.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The first page has to be loaded before the assertions read the adapter.
        waitFinished(fragment.loadTask);
        return fragment;
    }

    public static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void boxListsConversationsWithDisplayNamesAndPages() throws Exception {
        storeAccount("alice", "alice123");
        ForumConversationBoxFragment box = openBox();
        // The first page holds 20 conversations.
        assertEquals(20, box.adapter.getCount());
        View row = box.adapter.getView(0, null, box.listView);
        assertEquals("Chat 25", text(row, R.id.conversationtitle));
        assertEquals("Alice Archer", text(row, R.id.conversationauthor));
        assertFalse(text(row, R.id.conversationtime).isEmpty());
        // carol's display name arrives as base64 bytes
        assertEquals("Carol Dupré", text(box.adapter.getView(1, null, box.listView), R.id.conversationauthor));

        // Scrolling to the end loads the next page. Reaching 25 rows with hasMore false means the
        // second page was the last one, and the loading footer is then removed.
        scrollToEnd(box.listView);
        waitFor(() -> box.adapter.getCount() == 25 && !box.hasMore);
        assertEquals(0, box.listView.getFooterViewsCount());
    }

    @Test
    public void signedOutTheBoxShowsTheServersMessageAndNewConversationSignsIn() throws Exception {
        ForumConversationBoxFragment fragment = openBox();
        // With no stored account the load is refused, so the server's message is toasted and the
        // empty view shows.
        assertEquals("sign in first", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, fragment.emptyView.getVisibility());

        app.getApplicationInfo().targetSdkVersion = 34; // where only an activity starts another without NEW_TASK
        // While signed out, the new-conversation item starts the sign-in screen instead of the
        // form, and the start is recorded on the application's shadow.
        shadowOf(box).clickMenuItem(R.id.menu_new_conversation);
        assertEquals(ForumSignInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refreshReloadsFromPageZero() throws Exception {
        storeAccount("alice", "alice123");
        ForumConversationBoxFragment fragment = openBox();
        scrollToEnd(fragment.listView);
        waitFor(() -> fragment.adapter.getCount() == 25 && !fragment.hasMore);
        shadowOf(box).clickMenuItem(R.id.menu_refresh);
        waitFinished(fragment.loadTask);
        // Refresh resets pageIndex to 0 and replaces the 25 rows with the first 20.
        assertEquals(0, fragment.pageIndex);
        assertEquals(20, fragment.adapter.getCount());
        // The reloaded box pages again, with its footer, to its end
        assertEquals(1, fragment.listView.getFooterViewsCount());
        scrollToEnd(fragment.listView);
        waitFor(() -> fragment.adapter.getCount() == 25);
    }

    @Test
    public void sentConversationReloadsTheBoxWithIt() throws Exception {
        storeAccount("alice", "alice123");
        ForumConversationBoxFragment fragment = openBox();
        shadowOf(box).clickMenuItem(R.id.menu_new_conversation);
        // The form was started for a result, so the same intent is used later to deliver its
        // result back to the box.
        Intent intent = shadowOf(box).getNextStartedActivityForResult().intent;

        ForumNewConversationActivity send = Robolectric.buildActivity(ForumNewConversationActivity.class, intent).setup().get();
        // Fills the recipient, subject and body fields in that order, then taps send.
        FormScreensTest.submit(send, R.id.send_button, new int[]{R.id.recipient, R.id.subject, R.id.body}, "bob", "Lunch?", "At noon");
        waitFor(send::isFinishing);
        // RESULT_FIRST_USER is the code the form sets through onSent on success.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(send).getResultCode());

        // The result reaches the fragment, which reloads from page 0
        shadowOf(box).receiveResult(intent, Activity.RESULT_FIRST_USER, null);
        // After the reload, the new conversation is the first row of page 0 and the count is back
        // to one page of 20.
        waitFor(() -> fragment.adapter.getCount() == 20 && "Lunch?".equals(fragment.adapter.getItem(0).title));
        assertEquals(0, fragment.pageIndex);
    }

    @Test
    public void tappingARowOpensTheConversation() throws Exception {
        storeAccount("alice", "alice123");
        ForumConversationBoxFragment fragment = openBox();
        // The spacer header and the loading footer hold no conversation
        tapRow(fragment.listView, 0);
        tapRow(fragment.listView, fragment.listView.getCount() - 1);
        assertNull(app.forumState.currentConversation);
        // Position 1 is the first conversation after the header, the same row titled "Chat 25" in
        // the listing test.
        tapRow(fragment.listView, 1);
        assertEquals("25", app.forumState.currentConversation.id);
        Intent view = shadowOf(box).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The expected URL is the test server's site URL plus the conversation page and the tapped
        // row's id.
        assertEquals("http://localhost:8321/conversation.php?id=25", view.getDataString());
    }
}
