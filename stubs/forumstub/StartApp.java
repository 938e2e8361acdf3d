// Stand-in for the Android host (dev only): starts the forum server stand-in and the app's real
// MainActivity under Robolectric, then prints the rows of the first tab. README's start command.
package forumstub;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.autonews.from.rss.light.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.fragment.forum.ForumTopicFragment;

import app.core.data.forum.ForumItem;

import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        String url = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.forum_module_urls)[0];
        ForumServer server = ForumServer.start(URI.create(url).getPort());
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            System.out.println("Forum server stand-in on " + url + "; MainActivity started.");
            ForumTopicFragment list = null;
            // Unlike a real device, Robolectric's main looper does not run by itself here, so each
            // pass idles it to deliver the load task's results. The loop stops after 20 seconds
            // even if loading never finishes.
            for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idle();
                Fragment root = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
                list = root == null ? null : (ForumTopicFragment) root.getChildFragmentManager().findFragmentById(R.id.forum_topic_root_frame);
                if (list != null && list.loadTask != null && list.loadTask.getStatus() == AsyncTask.Status.FINISHED) {
                    break;
                }
            }
            String[] tabs = activity.getResources().getStringArray(R.array.main_tabs);
            System.out.println(tabs[0] + ":");
            for (int i = 0; list != null && list.adapter != null && i < list.adapter.getCount(); i++) {
                ForumItem item = list.adapter.getItem(i);
                System.out.println("  " + item.title + "  (" + item.authorName + ", " + item.replyCount + " replies)");
            }
        } finally {
            server.stop();
        }
    }
}
