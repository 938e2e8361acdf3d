/*
 * Drives the forum topic list end to end under Robolectric. Each test starts MainActivity,
 * sometimes after storing alice's account so that the first load signs in, then reaches a list
 * through the base class helpers: tabs, the Support forum, or a search screen built from a
 * recorded intent. It spins the main looper while the list's load task talks to the server the
 * base class seeds afresh for each test. Assertions read the fragment's public state (displayMode,
 * adapter, hasMore, page, loadTask, fab) and rows built by the adapter, so row counts such as 20
 * per page follow from the seeded data and the page size the app requests. Failure paths stop the
 * server mid-test, and one test starts it again.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.autonews.from.rss.light.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationBoxActivity;
import com.wellaren.activity.forum.ForumNewTopicActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.fragment.forum.ForumBrowseFragment;
import com.wellaren.fragment.forum.ForumTopicFragment;

import app.core.constants.ForumDisplayModes.DisplayMode;
import app.core.data.forum.ForumItem;
import app.core.data.forum.ForumModule;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class TopicListTest extends ForumTestBase {
    @Test
    public void browsePutsAnnouncementsThenPinnedTopicsFirstAndPagesToTheEnd() throws Exception {
        // openSupportForum waits for the Timeline tab to load, switches to the Forums tab and taps
        // the third forum row, so this list belongs to forum 5.
        ForumTopicFragment list = openSupportForum(startMain());
        assertEquals(DisplayMode.Browse, list.displayMode);
        // 2 announcements and 1 pinned (the deleted one skipped) above the first 20 topics
        assertEquals(Arrays.asList("New rules", "Maintenance Friday", "Read this first"), titles(list).subList(0, 3));
        assertEquals(23, list.adapter.getCount());
        assertTrue(list.adapter.getItem(0).isAnnouncement && list.adapter.getItem(2).isSticky);
        // A null convertView makes the adapter inflate and bind a fresh row, so the checks below
        // read how position 0 is bound, not whatever view the ListView happens to hold.
        View row = list.adapter.getView(0, null, list.listView);
        // An announcement row shows the announcement marker and hides the sticky one, even though
        // announcements also sit above the regular topics.
        assertEquals(View.VISIBLE, row.findViewById(R.id.topic_ann).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.topic_sticky).getVisibility());

        // Reaching the last row loads the next page: 23 + 20 = 43 rows. hasMore stays true because
        // that page came back full.
        scrollToEnd(list.listView);
        waitFor(() -> list.adapter.getCount() == 43);
        assertTrue(list.hasMore);
        scrollToEnd(list.listView);
        // The third request returns only 7 topics, so the count goes from 43 to 50.
        waitFor(() -> list.adapter.getCount() == 50);
        // A short page ends paging and removes the footer
        assertFalse(list.hasMore);
        assertEquals(0, list.listView.getFooterViewsCount());
    }

    @Test
    public void subscribedLeadsWithForumRowsDimmedWhenNothingIsNew() throws Exception {
        // Tab 2 is the Subscribed list, and it needs a signed-in user.
        ForumTopicFragment list = aliceTab(2);
        // titles() uses forumName for forum rows, so the first two entries are alice's subscribed
        // forums and the rest are her subscribed topics.
        assertEquals(Arrays.asList("General", "Support", "Question 1", "Question 11", "Best phone", "Hi from Carol"), titles(list));
        assertEquals(ForumItem.ItemType.Forum, list.adapter.getItem(1).type);
        // Forum rows colour R.id.title and topic rows colour R.id.topictitle; the two row kinds
        // use different views, so each check must pass the id that matches the row's kind.
        int title = app.getResources().getColor(R.color.theme_light_title);
        int dimmed = app.getResources().getColor(R.color.theme_light_footer);
        // General (adapter index 0) is dimmed and Support (index 1) keeps the title colour, so the
        // colour is chosen per forum rather than for all forum rows.
        assertEquals(dimmed, textColor(list, 0, R.id.title));
        assertEquals(title, textColor(list, 1, R.id.title));
        assertEquals(dimmed, textColor(list, 2, R.id.topictitle));
        assertEquals(title, textColor(list, 5, R.id.topictitle));
    }

    // Signed in as alice, MainActivity's tab, loaded
    public ForumTopicFragment aliceTab(int tab) throws Exception {
        // The account must be stored before startMain, because the first load is where sign-in
        // happens.
        storeAccount("alice", "alice123");
        MainActivity activity = startMain();
        // Waiting for the tab 0 list ensures the sign-in has finished before a tab that depends on
        // the user is opened.
        loadedList(activity);
        tapTab(activity, tab);
        return loadedList(activity);
    }

    public static int textColor(ForumTopicFragment list, int position, int id) {
        // Builds a new row for an adapter position (not a ListView position, which counts the
        // header spacer) and reads the current text colour of one view in it.
        return ((TextView) list.adapter.getView(position, null, list.listView).findViewById(id)).getCurrentTextColor();
    }

    @Test
    public void participatedHoldsTopicsStartedOrRepliedToAndPages() throws Exception {
        ForumTopicFragment list = aliceTab(3);
        assertEquals(DisplayMode.Participated, list.displayMode);
        // A first page holds 20 rows, with no leading announcement or pinned rows in this mode.
        assertEquals(20, list.adapter.getCount());
        // Started by carol, replied to by alice
        assertTrue(titles(list).contains("Question 6"));
        scrollToEnd(list.listView);
        // Pages until the server sends a short page. Only "more than one page" is asserted, not an
        // exact total.
        waitFor(() -> !list.hasMore);
        assertTrue(list.adapter.getCount() > 20);
    }

    @Test
    public void unreadHoldsTheTopicsWithPostsNotRead() throws Exception {
        ForumTopicFragment list = aliceTab(4);
        // Compared as sets, so only membership is pinned and order is not. The list includes the
        // announcement "Maintenance Friday", which alice has not read.
        assertEquals(new HashSet<>(Arrays.asList("Question 4", "Question 21", "Hi from Carol", "Maintenance Friday")), new HashSet<>(titles(list)));
    }

    @Test
    public void timelineShowsNewestRepliesFirstAndPages() throws Exception {
        // Tab 0, Timeline, is what MainActivity shows first, and a guest can load it.
        ForumTopicFragment list = loadedList(startMain());
        assertEquals(DisplayMode.Timeline, list.displayMode);
        assertEquals(Arrays.asList("Question 1", "Question 6", "Question 11"), titles(list).subList(0, 3));
        assertEquals(20, list.adapter.getCount());
        scrollToEnd(list.listView);
        // One scroll to the end adds exactly one full page, 20 + 20 = 40.
        waitFor(() -> list.adapter.getCount() == 40);
    }

    @Test
    public void startedByListsTheUsersTopicsAtOnce() throws Exception {
        ForumTopicFragment list = aliceTab(5);
        // Started-by arrives as one complete response without paging, so every topic is present at
        // once.
        assertEquals(DisplayMode.StartedBy, list.displayMode);
        assertFalse(list.adapter.isEmpty());
        for (int i = 0; i < list.adapter.getCount(); i++) {
            assertEquals("alice", list.adapter.getItem(i).authorName);
        }
        // With nothing more to fetch, the list keeps no loading footer.
        assertFalse(list.hasMore);
        assertEquals(0, list.listView.getFooterViewsCount());
    }

    @Test
    public void repliedByListsTheTopicsTheUserRepliedTo() throws Exception {
        ForumTopicFragment list = aliceTab(6);
        assertEquals(DisplayMode.RepliedBy, list.displayMode);
        // Set comparison: these are the topics with a reply by alice, whoever started them.
        assertEquals(new HashSet<>(Arrays.asList("Question 6", "Old thread", "Hi from Carol", "Best phone")), new HashSet<>(titles(list)));
    }

    @Test
    public void aUserListThatTheServerRefusesShowsItsMessage() throws Exception {
        // A guest has no user name: the server answers "unknown user"
        MainActivity activity = startMain();
        loadedList(activity);
        // Tab 5 (Started by) as a guest: the request carries no user name and no user id.
        tapTab(activity, 5);
        ForumTopicFragment list = loadedList(activity);
        // The toast shows the server's result_text unchanged, not the generic error string.
        assertEquals("unknown user", ShadowToast.getTextOfLatestToast());
        // A refused load shows the empty view in place of the list, just as a network failure
        // does.
        assertEquals(View.VISIBLE, list.emptyView.getVisibility());
        assertEquals(View.GONE, list.listView.getVisibility());
    }

    @Test
    public void searchBoxOpensTheSearchScreenWithTheMatches() throws Exception {
        MainActivity activity = startMain();
        ForumTopicFragment list = loadedList(activity);
        // Guest search is allowed by the server's config
        assertTrue(list.searchMenuItem.isVisible());
        // Clicking the toolbar search button expands the menu item's action view, which is where
        // the query is typed.
        activity.findViewById(R.id.app_bar_search).performClick();
        assertTrue(list.searchMenuItem.isActionViewExpanded());
        app.getApplicationInfo().targetSdkVersion = 34; // where only an activity starts another without NEW_TASK
        // Passing true submits the query, so the fragment starts ForumSearchActivity straight
        // away.
        list.searchView.setQuery("wifi", true);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumSearchActivity.class.getName(), intent.getComponent().getClassName());

        // Robolectric records started activities without launching them, so the search screen is
        // built from the recorded intent.
        ForumSearchActivity search = Robolectric.buildActivity(ForumSearchActivity.class, intent).setup().get();
        // For an activity other than MainActivity, list() looks the fragment up in
        // R.id.fragment_container.
        ForumTopicFragment results = loadedList(search);
        // The search screen reuses ForumTopicFragment in Search mode, and its results come back as
        // "Wifi drops" and "Slow start".
        assertEquals(DisplayMode.Search, results.displayMode);
        assertEquals(new HashSet<>(Arrays.asList("Wifi drops", "Slow start")), new HashSet<>(titles(results)));
    }

    @Test
    public void refreshReloadsFromPageZeroAndIsIgnoredWhileLoading() throws Exception {
        MainActivity activity = startMain();
        ForumTopicFragment list = loadedList(activity);
        // Pages to the end first, so the refresh has a longer list to cut back to one page.
        scrollToEnd(list.listView);
        // Both conditions are needed: the row count can reach 40 before the task clears loading,
        // and scrolling while it is still set would not ask for the next page.
        waitFor(() -> list.adapter.getCount() == 40 && !list.loading);
        scrollToEnd(list.listView);
        waitFor(() -> !list.hasMore && !list.loading);
        // all is the full row count, kept to check that paging after the refresh reaches the same
        // end.
        int all = list.adapter.getCount();

        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        // list.loadTask is read after the click, so this waits on the task the refresh started,
        // not the earlier paging task.
        waitFinished(list.loadTask);
        // The refresh resets page to 0 and replaces the rows with one page of 20.
        assertEquals(0, list.page);
        assertEquals(20, list.adapter.getCount());
        // The reloaded list pages again, with its footer, to its end
        assertEquals(1, list.listView.getFooterViewsCount());
        scrollToEnd(list.listView);
        waitFor(() -> list.adapter.getCount() == 40 && !list.loading);
        scrollToEnd(list.listView);
        waitFor(() -> list.adapter.getCount() == all);

        // The swipe's refresh: a second one while the first loads starts nothing
        list.onRefresh();
        ForumTopicFragment.LoadTopicsTask running = list.loadTask;
        list.onRefresh();
        // The same task object proves that the second call started no load while the first was
        // running.
        assertSame(running, list.loadTask);
        waitFinished(running);
        assertEquals(20, list.adapter.getCount());
    }

    @Test
    public void newTopicSignedOutOpensSignIn() throws Exception {
        MainActivity activity = startMain();
        // No account is stored, so the list is a guest's view of the Support forum.
        ForumTopicFragment guestList = openSupportForum(activity);
        app.getApplicationInfo().targetSdkVersion = 34; // where only an activity starts another without NEW_TASK
        guestList.fab.performClick();
        // Each getNextStartedActivity call takes one recorded intent, so the FAB and the menu item
        // are checked one after the other.
        assertEquals(ForumSignInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.menu_new_thread);
        assertEquals(ForumSignInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newTopicIsPostedAndTheListReloadsWithIt() throws Exception {
        storeAccount("alice", "alice123");
        MainActivity activity = startMain();
        ForumTopicFragment list = openSupportForum(activity);
        // A signed-in user sees the new-topic button on a forum's topic list.
        assertEquals(View.VISIBLE, list.fab.getVisibility());
        list.fab.performClick();
        // The FAB starts for a result, so the list can learn that a topic was posted.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The forum id travels as the string "5", not as a number.
        assertEquals("5", intent.getStringExtra("ARG_FORUM_ID"));

        ForumNewTopicActivity post = Robolectric.buildActivity(ForumNewTopicActivity.class, intent).setup().get();
        // FormScreensTest.submit fills the subject and body fields and presses the post button.
        FormScreensTest.submit(post, R.id.post_button, new int[]{R.id.subject, R.id.body}, "Printer jams", "Every morning");
        waitFor(post::isFinishing);
        // RESULT_FIRST_USER is the result the post screen finishes with after a successful post.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(post).getResultCode());

        // Robolectric does not hand the finished activity's result back, so it is given to
        // MainActivity by hand, and that triggers the reload.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_FIRST_USER, null);
        // The new topic has the newest time, so it leads the regular topics at index 3, after the
        // 3 leading rows. The reload returns one page of 20, so the count stays 23 even though the
        // forum now has one more topic.
        waitFor(() -> list.adapter.getCount() == 23 && "Printer jams".equals(list.adapter.getItem(3).title));
    }

    @Test
    public void tappingATopicRowOpensTheTopic() throws Exception {
        MainActivity activity = startMain();
        ForumTopicFragment list = loadedList(activity);
        // The spacer header and the loading footer hold no topic
        tapRow(list.listView, 0);
        // The last ListView position is the loading footer. tapRow skips positions the adapter
        // disables, and a tap that does go through must still leave currentItem unset.
        tapRow(list.listView, list.listView.getCount() - 1);
        assertNull(app.forumState.currentItem);
        // ListView position 1 is adapter index 0, the first Timeline topic.
        tapRow(list.listView, 1);
        assertEquals("Question 1", app.forumState.currentItem.title);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The topic is opened as an ACTION_VIEW intent for its web URL, built from the module URL
        // with the forum and topic ids.
        assertEquals("http://localhost:8321/viewtopic.php?f=5&t=500", view.getDataString());
    }

    @Test
    public void tappingAForumRowOpensItsChildForumsOrItsTopicsAndBackReturns() throws Exception {
        ForumTopicFragment subscribed = aliceTab(2);
        MainActivity activity = (MainActivity) subscribed.getActivity();

        // General has a child forum: the browse list of its children
        tapRow(subscribed.listView, 1);
        assertEquals("Introductions", loadedBrowse(activity).adapter.getItem(0).name);
        // Back pops the child screen; idling the looper lets the fragment transaction run before
        // the check.
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // assertSame shows that the Subscribed fragment instance comes back, not a rebuilt copy.
        assertSame(subscribed, shown(activity));

        // Support has none: its topics
        tapRow(subscribed.listView, 2);
        ForumTopicFragment topics = loadedList(activity);
        assertEquals(DisplayMode.Browse, topics.displayMode);
        // The topic list opened from a Subscribed row browses that forum by its id, here "5".
        assertEquals("5", topics.forumId);
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(subscribed, shown(activity));
    }

    @Test
    public void longPressNamesTogglesAndSharesThatRow() throws Exception {
        storeAccount("alice", "alice123");
        MainActivity activity = startMain();
        ForumTopicFragment list = loadedList(activity);
        // The third topic row, below the header spacer
        AlertDialog menu = longPress(list, 3);
        assertEquals("Question 11", shadowOf(menu).getTitle());
        // The menu includes the subscribe toggle only for a signed-in user, so sign-in is checked
        // first.
        assertTrue(app.forumManager.getModule(1).isSignedIn());
        // alice starts out subscribed to topic 510, so item 0 unsubscribes her.
        shadowOf(menu).clickOnItem(0);
        // The row's icon hides at once, before the server call completes, which is why the server
        // state is awaited separately.
        assertEquals(View.GONE, rowView(list.listView, 3).findViewById(R.id.subscribe_icon).getVisibility());
        waitFor(() -> !server.data.user("alice").topicSubs.contains("510"));

        shadowOf(longPress(list, 3)).clickOnItem(1);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The started intent is a chooser, and the share intent itself rides in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the title, a blank line, then the topic's web URL.
        assertEquals("Question 11\n\nhttp://localhost:8321/viewtopic.php?f=5&t=510", share.getStringExtra(Intent.EXTRA_TEXT));

        // A failed call shows a toast
        server.stop();
        shadowOf(longPress(list, 3)).clickOnItem(0);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
    }

    public static AlertDialog longPress(ForumTopicFragment list, int position) {
        // Opens the context menu for the row's view. The cast below expects the fragment to show
        // that menu as an AlertDialog, and it fails for any other dialog type.
        list.listView.showContextMenuForChild(rowView(list.listView, position));
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void longPressHidesSubscribeWhenSignedOut() throws Exception {
        ForumTopicFragment list = loadedList(startMain());
        AlertDialog menu = longPress(list, 1);
        // A guest's menu has 4 entries, because the subscribe toggle is left out.
        assertEquals(4, menu.getListView().getCount());
    }

    @Test
    public void scrollingUpHidesTheButtonAndToolbarAndDownShowsThem() throws Exception {
        MainActivity activity = startMain();
        ForumTopicFragment list = openSupportForum(activity);
        assertFalse(list.fab.isHidden());
        // The finger moves up from y 300 to y 100, which hides both the FAB and the activity's
        // toolbar.
        drag(list.listView, 300, 100);
        assertTrue(list.fab.isHidden());
        assertFalse(activity.isToolbarShown());
        // Moving back down from 100 to 300 shows both of them again.
        drag(list.listView, 100, 300);
        assertFalse(list.fab.isHidden());
        assertTrue(activity.isToolbarShown());
    }

    public static void drag(View view, float fromY, float toY) {
        // All three events share one down time, at the same x, spaced 10 ms apart, with one move
        // halfway so that a scroll direction can be detected.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, (fromY + toY) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, toY, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void themeColoursTheRowsEmptyViewBackgroundAndButton() throws Exception {
        MainActivity activity = startMain();
        ForumTopicFragment list = openSupportForum(activity);
        // Signed out, no row is dimmed
        assertEquals(activity.getResources().getColor(R.color.theme_light_title), textColor(list, 3, R.id.topictitle));
        assertEquals(activity.getResources().getColor(R.color.main_text_light), list.emptyView.getCurrentTextColor());
        assertEquals(activity.getResources().getColor(R.color.main_background_light), ((android.graphics.drawable.ColorDrawable) list.swipeLayout.getBackground()).getColor());
        // The normal FAB colour comes from the theme's hex string, and the pressed colour must
        // differ from it.
        assertEquals(Color.parseColor(app.themeManager.getTheme().FloatActionButtonBgColor), list.fab.getColorNormal());
        assertTrue(list.fab.getColorPressed() != list.fab.getColorNormal());
    }

    @Test
    public void firstLoadSignsInWithTheStoredAccountAndLoadsConfigAndProfile() throws Exception {
        storeAccount("alice", "alice123");
        loadedList(startMain());
        ForumModule module = app.forumManager.getModule(1);
        // Besides signing in, the first load also fetches the user's profile and the server
        // config.
        assertTrue(module.isSignedIn());
        assertEquals("alice", module.profile.get("username"));
        // Both flags come from the server config the first load fetched.
        assertTrue(module.isGuestSearchAllowed() && module.isUnreadSupported());
    }

    @Test
    public void aWrongStoredPasswordLoadsTheListAsAGuest() throws Exception {
        storeAccount("alice", "nope");
        ForumTopicFragment list = loadedList(startMain());
        // The failed login is not reported as a load failure: the list still loads a full page as
        // a guest.
        assertFalse(app.forumManager.getModule(1).isSignedIn());
        assertEquals(20, list.adapter.getCount());
    }

    @Test
    public void aFailedLoadShowsTheGenericErrorAndTheEmptyView() throws Exception {
        // The server is stopped before the first load, so no adapter is ever created and the
        // adapter stays null.
        server.stop();
        MainActivity activity = startMain();
        ForumTopicFragment list = loadedList(activity);
        assertEquals(activity.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, list.emptyView.getVisibility());
        assertNull(list.adapter);
    }

    @Test
    public void aFailedLaterPageKeepsTheRowsAndScrollingAsksForItAgain() throws Exception {
        ForumTopicFragment list = loadedList(startMain());
        server.stop();
        // Page 2 is requested while the server is down, so that load fails.
        scrollToEnd(list.listView);
        waitFinished(list.loadTask);
        assertEquals(app.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, list.listView.getVisibility());
        // The first page's 20 rows survive the failed request, and the list stays visible.
        assertEquals(20, list.adapter.getCount());

        // This starts a freshly seeded server on the same port and replaces the server field, so
        // the @After step stops this new one.
        startServer();
        // Scrolls back up one screen so that reaching the end again counts as a new request for
        // the page that failed.
        list.listView.scrollListBy(-list.listView.getHeight());
        scrollToEnd(list.listView);
        waitFor(() -> list.adapter.getCount() == 40);
    }

    @Test
    public void tabsOpenEachListAndMessagesOpensTheConversationBox() throws Exception {
        storeAccount("alice", "alice123");
        MainActivity activity = startMain();
        loadedList(activity);
        // This list follows the tab order; null marks the Forums tab, which shows
        // ForumBrowseFragment rather than a topic list.
        List<DisplayMode> modes = Arrays.asList(DisplayMode.Timeline, null, DisplayMode.Subscribed, DisplayMode.Participated,
                DisplayMode.Unread, DisplayMode.StartedBy, DisplayMode.RepliedBy);
        for (int tab = 0; tab < modes.size(); tab++) {
            tapTab(activity, tab);
            if (modes.get(tab) == null) {
                assertTrue(shown(activity) instanceof ForumBrowseFragment);
            } else {
                ForumTopicFragment list = loadedList(activity);
                assertEquals(modes.get(tab), list.displayMode);
                // Every topic-list tab carries the signed-in user's name.
                assertEquals("alice", list.userName);
            }
        }
        // Tab 7 opens the conversation box as a separate activity, not as a tab fragment.
        tapTab(activity, 7);
        assertEquals(ForumConversationBoxActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
