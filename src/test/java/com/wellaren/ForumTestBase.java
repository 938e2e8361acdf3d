package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.autonews.from.rss.light.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.fragment.forum.ForumBrowseFragment;
import com.wellaren.fragment.forum.ForumTopicFragment;

import app.core.data.forum.ForumItem;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import forumstub.ForumServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app under Robolectric against the forum server stand-in, started afresh for each test
 * at the port of the module URL in the app's settings.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ForumTestBase {
    public ApplicationContext app;
    public ForumServer server;

    @Before
    public void startServer() throws Exception {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        server = ForumServer.start(URI.create(app.getResources().getStringArray(R.array.forum_module_urls)[0]).getPort());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    // Stores the account as the sign-in screen does; the first load signs in with it
    public void storeAccount(String loginName, String password) {
        app.accountStore.save(app.forumManager.getModule(1), loginName, password);
    }

    // Runs the main looper until the condition holds, while tasks talk to the server
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(5)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static void waitFinished(AsyncTask<?, ?, ?> task) throws InterruptedException {
        waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
    }

    public MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // The fragment that MainActivity's current tab shows
    public static Fragment shown(MainActivity activity) {
        Fragment root = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        return root.getChildFragmentManager().findFragmentById(R.id.forum_topic_root_frame);
    }

    // The topic list that the activity shows, once its load has finished
    public static ForumTopicFragment loadedList(FragmentActivity activity) throws InterruptedException {
        waitFor(() -> list(activity) != null && list(activity).loadTask != null
                && list(activity).loadTask.getStatus() == AsyncTask.Status.FINISHED);
        return list(activity);
    }

    public static ForumTopicFragment list(FragmentActivity activity) {
        Fragment fragment = activity instanceof MainActivity ? shown((MainActivity) activity)
                : activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return fragment instanceof ForumTopicFragment ? (ForumTopicFragment) fragment : null;
    }

    // Scrolls the list to its last row, which asks the endless scroll for the next page
    public static void scrollToEnd(ListView listView) {
        for (int i = 0; i < 100 && listView.getLastVisiblePosition() < listView.getCount() - 1; i++) {
            listView.scrollListBy(listView.getHeight());
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void tapTab(MainActivity activity, int index) {
        ((android.view.ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(index).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static View rowView(ListView listView, int position) {
        return listView.getChildAt(position - listView.getFirstVisiblePosition());
    }

    // Taps the row at this ListView position, as a finger or a key does: a row that the adapter
    // disables takes no click
    public static void tapRow(ListView listView, int position) {
        if (listView.getAdapter().isEnabled(position)) {
            listView.performItemClick(rowView(listView, position), position, listView.getItemIdAtPosition(position));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Forums tab, then the Support forum (5): its topic list, loaded
    public static ForumTopicFragment openSupportForum(MainActivity activity) throws InterruptedException {
        loadedList(activity);
        tapTab(activity, 1);
        ForumBrowseFragment browse = loadedBrowse(activity);
        assertEquals("Support", browse.adapter.getItem(2).name);
        tapRow(browse.listView, 2);
        return loadedList(activity);
    }

    public static ForumBrowseFragment loadedBrowse(MainActivity activity) throws InterruptedException {
        waitFor(() -> shown(activity) instanceof ForumBrowseFragment && ((ForumBrowseFragment) shown(activity)).adapter != null);
        return (ForumBrowseFragment) shown(activity);
    }

    public static List<String> titles(ForumTopicFragment list) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.adapter.getCount(); i++) {
            ForumItem item = list.adapter.getItem(i);
            titles.add(item.type == ForumItem.ItemType.Forum ? item.forumName : item.title);
        }
        return titles;
    }
}
