/*
 * Builds the main screen: it uses the first configured module, colors the toolbar from the theme,
 * adds one clickable TextView tab per R.array.main_tabs entry and opens tab 0 on a fresh start.
 * openTab turns a tab index either into the conversation box activity or into a new
 * ForumRootFragment, whose arguments depend on TAB_MODES. The lists hide and show the header
 * through hideToolbar and showToolbar, which slide it by its own height and record the state. A
 * tapped topic goes to openTopic, which opens the topic's web page in an outside viewer.
 */
package com.wellaren.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.wellaren.activity.forum.ForumConversationBoxActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.fragment.forum.ForumRootFragment;
import com.wellaren.fragment.forum.ForumTopicFragment;
import com.autonews.from.rss.light.R;

import app.core.constants.ForumDisplayModes.DisplayMode;
import app.core.data.forum.ForumItem;
import app.core.data.forum.ForumModule;
import app.core.service.ForumService;
import app.core.util.ColorParser;
import app.core.util.DimensionUtils;

/**
 * The launcher: the configured forum module under a toolbar and a strip of tabs, both lying over
 * the lists. Each tab shows a ForumRootFragment holding the tab's first fragment; Messages opens the
 * conversation box.
 */
public class MainActivity extends AppCompatActivity implements ForumTopicFragment.OnTopicSelectedListener {
    // The tabs' display modes in the order of R.array.main_tabs; Forums (1) browses the top level
    public static final DisplayMode[] TAB_MODES = {DisplayMode.Timeline, null, DisplayMode.Subscribed, DisplayMode.Participated,
            DisplayMode.Unread, DisplayMode.StartedBy, DisplayMode.RepliedBy};
    /**
     * TAB_MODES covers indices 0 to 6, so main_tabs is expected to list eight names with Messages
     * last; an index above 7 throws ArrayIndexOutOfBoundsException in openTab.
     */
    public static final int TAB_MESSAGES = 7;

    public ApplicationContext appContext;
    public long moduleId;
    public View header;
    /**
     * Updated as soon as an animation starts, not when it ends.
     */
    public boolean toolbarShown = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        appContext = (ApplicationContext) getApplicationContext();
        // Always the first module, which is also ModuleManager's default active one; an empty
        // module list throws IndexOutOfBoundsException.
        moduleId = appContext.moduleManager.getModules().get(0).id;

        Toolbar toolbar = findViewById(R.id.toolbar);
        // ColorParser throws IllegalArgumentException if the theme string is not a color.
        toolbar.setBackgroundColor(ColorParser.parse(appContext.themeManager.getTheme().ActionBarBgColor));
        setSupportActionBar(toolbar);
        header = findViewById(R.id.main_header);

        LinearLayout tabs = findViewById(R.id.tabs);
        String[] names = getResources().getStringArray(R.array.main_tabs);
        for (int i = 0; i < names.length; i++) {
            // A final copy, so each listener keeps its own tab index.
            final int index = i;
            TextView tab = new TextView(this);
            tab.setText(names[i]);
            tab.setGravity(Gravity.CENTER);
            tab.setTextColor(getResources().getColor(R.color.theme_light_title));
            tab.setPadding(DimensionUtils.dpToPx(this, 12), 0, DimensionUtils.dpToPx(this, 12), 0);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openTab(index);
                }
            });
            tabs.addView(tab, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        if (savedInstanceState == null) {
            // After recreation the FragmentManager restores the previous root, so no tab is
            // reopened.
            openTab(0);
        }
    }

    public void openTab(int index) {
        if (index == TAB_MESSAGES) {
            Intent intent = new Intent(this, ForumConversationBoxActivity.class);
            intent.putExtra("ARG_MODULE_ID", moduleId);
            startActivity(intent);
            return;
        }

        Bundle args = new Bundle();
        if (TAB_MODES[index] == null) {
            // "-1" is the parentId of top-level forums; this tab uses the keys "ForumId" and
            // "ModuleId" rather than the ARG_ keys of the other tabs.
            args.putString("ForumId", "-1");
            args.putLong("ModuleId", moduleId);
        } else {
            ForumModule module = appContext.forumManager.getModule(moduleId);
            args.putLong("ARG_MODULE_ID", moduleId);
            args.putSerializable("ARG_DISPLAY_MODE", TAB_MODES[index]);
            // Null when no account is stored for the module.
            args.putString("ARG_USER_NAME", appContext.accountStore.getLoginName(module));
            if (module.profile != null) {
                // The profile exists only after ForumManager.loadProfile; a missing user_id key
                // gives the string "null".
                args.putString("ARG_USER_ID", String.valueOf(module.profile.get("user_id")));
            }
        }
        ForumRootFragment root = new ForumRootFragment();
        root.setArguments(args);
        // The root is the primary navigation fragment, so Back pops the forums opened inside it
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, root)
                .setPrimaryNavigationFragment(root)
                .commit();
    }

    public boolean isToolbarShown() {
        return toolbarShown;
    }

    public void hideToolbar(Runnable endAction) {
        toolbarShown = false;
        // Moving up by its full height takes the header out of view; endAction runs when the
        // animation ends.
        header.animate().translationY(-header.getHeight()).withEndAction(endAction);
    }

    public void showToolbar(Runnable endAction) {
        toolbarShown = true;
        header.animate().translationY(0).withEndAction(endAction);
    }

    @Override
    public void onTopicSelected(Long moduleId, String forumId, String topicId) {
        openTopic(this, moduleId, forumId, topicId);
    }

    /**
     * Views the topic's page on the forum site; the tapped row is forumState.currentItem.
     */
    public static void openTopic(Activity activity, Long moduleId, String forumId, String topicId) {
        ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
        ForumItem item = appContext.forumState.currentItem;
        // Needs forumState.currentItem set by the list before the tap, since its isAnnouncement
        // picks the URL form; moduleId is unboxed for getModule.
        String url = ForumService.getTopicUrl(appContext.forumManager.getModule(moduleId), topicId, item.title, forumId, item.isAnnouncement);
        // With no app to handle ACTION_VIEW, startActivity throws ActivityNotFoundException.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
