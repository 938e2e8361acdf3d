/*
 * Shows a paged list of forum topics for one forum module, in the display mode passed in its
 * arguments, and lets the user open, share and subscribe to topics. LoadTopicsTask fetches each
 * page off the main thread: it loads config, sign-in and profile where missing, asks the forum
 * manager for page page + 1, then back on the main thread turns the results into ForumItem rows
 * for TopicAdapter. The fields page, hasMore, loading and loadTask are shared by the task, the
 * end-of-list scroll listener and the refresh paths; a reload clears the adapter and resets page
 * to -1 before starting a new task. onCreate must run before onActivityCreated, because
 * onActivityCreated uses the appContext set there to read the arguments, build the header, footer
 * and listeners, and start the first load. ListView positions include the optional header, so
 * callers subtract headerCount before indexing the adapter.
 */
package com.wellaren.fragment.forum;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumNewTopicActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.view.MultiSwipeRefreshLayout;
import com.wellaren.view.observablescrollview.ObservableListView;
import com.wellaren.view.observablescrollview.ObservableScrollViewCallbacks;
import com.wellaren.view.observablescrollview.ScrollState;
import com.autonews.from.rss.light.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;

import app.core.constants.ForumDisplayModes;
import app.core.constants.ForumDisplayModes.DisplayMode;
import app.core.data.forum.ForumInfo;
import app.core.data.forum.ForumItem;
import app.core.data.forum.ForumItem.ItemType;
import app.core.data.forum.ForumModule;
import app.core.data.forum.TopicInfo;
import app.core.util.ColorParser;
import app.core.util.DateUtils;
import app.core.util.DimensionUtils;
import app.core.util.LogUtils;
import app.core.service.ForumService;
import app.core.service.ForumService.ActionResult;
import app.core.helper.ColorUtils;
import app.core.helper.IconTintUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ForumTopicFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {
    public ApplicationContext appContext;
    public TopicAdapter adapter;
    public MultiSwipeRefreshLayout swipeLayout;
    /**
     * Main-thread handler; onRefresh uses it to stop the swipe spinner one second after a pull,
     * whether or not the load has finished by then.
     */
    public final Handler handler = new Handler();
    public MenuItem searchMenuItem = null;
    public ObservableListView listView;
    /**
     * Null until the first load starts. The scroll listener starts a new page only when this task
     * exists and has FINISHED, and the refresh paths only when it is null or FINISHED, so a second
     * load is not started on top of a running one.
     */
    public LoadTopicsTask loadTask;
    /**
     * True while more pages may exist. It turns false when a page returns fewer than pageSize
     * topics or when the mode has no paging (StartedBy, RepliedBy). The footer is then removed and
     * the scroll listener stops loading.
     */
    public boolean hasMore = true;
    /**
     * Set in onPreExecute and cleared in onPostExecute; the scroll listener checks it, so reaching
     * the list end during a load does not start another.
     */
    public boolean loading = false;
    /**
     * Index of the last page added to the adapter, with -1 meaning nothing is loaded yet. Each
     * load fetches page + 1, and onPostExecute increments this only after a usable result, so page
     * 0 is the first page and the only one that gets pinned and announcement topics.
     */
    public int page = -1;
    /**
     * Number of topics asked for per request. A reply shorter than this ends paging: for example,
     * 20 asked and 13 returned sets hasMore to false.
     */
    public int pageSize = 20;
    public long moduleId;
    public ForumModule forum;
    public String forumId;
    public String userName;
    public String userId;
    public DisplayMode displayMode;
    public String searchQuery;
    public TextView emptyView;
    public SearchView searchView;
    /**
     * The host activity, cast in onAttach; openTopicItem reports topic taps through it.
     */
    public OnTopicSelectedListener listener;
    /**
     * Loading row below the list. It is removed when hasMore turns false and is re-added in
     * onPreExecute when a reload starts from page -1.
     */
    public View footerView;
    public View headerView;
    /**
     * 1 when a spacer header was added in onActivityCreated, else 0. ListView positions count the
     * header, so subtracting this gives the adapter index: list position 3 with a header is
     * adapter item 2.
     */
    public int headerCount;
    public FloatingActionButton fab;
    /**
     * Set from the display mode in onCreateOptionsMenu; the floating button follows scroll
     * gestures only while this is true.
     */
    public boolean fabEnabled = false;
    /**
     * Set only when the host is MainActivity; scroll gestures then also hide and show that
     * activity's toolbar.
     */
    public MainActivity mainActivity;

    // Action bar height in pixels
    public int getActionBarHeight() {
        final TypedValue tv = new TypedValue();
        final int[] attrs = {R.attr.actionBarSize};
        TypedArray values = getActivity().obtainStyledAttributes(tv.data, attrs);
        // Reads the theme's actionBarSize attribute as whole pixels; the -1 default is returned
        // when the attribute cannot be resolved.
        int value = values.getDimensionPixelSize(0, -1);
        // Recycling returns the TypedArray to the system pool, so it must not be read after this
        // line.
        values.recycle();
        return value;
    }

    /**
     * Maps a ListView position, header included, to the row view on screen, since ListView keeps
     * child views only for visible rows. Returns null when the row is scrolled off or a lookup
     * throws.
     */
    public final View getChildViewAt(int position) {
        try {
            // Verify that child view with index position exists
            final int firstVisiblePosition = listView.getFirstVisiblePosition();
            final int lastVisiblePosition = listView.getLastVisiblePosition();
            if ((firstVisiblePosition <= position) && (position <= lastVisiblePosition)) {
                // Child indexes start at the first visible row: if the first visible position is
                // 5, position 7 is child 2.
                return listView.getChildAt(position - firstVisiblePosition);
            }
        } catch (Exception ex) {
            LogUtils.logException(ex);
        }
        return null;
    }

    // Asynctask to load topics
    public class LoadTopicsTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Results of one fetch, written in doInBackground and read in onPostExecute.
         * topPinnedTopics and annTopics are filled only on page 0 in Browse mode, and forums only
         * on page 0 in Subscribed mode; each stays null otherwise.
         */
        public List<TopicInfo> topPinnedTopics;
        public List<TopicInfo> annTopics;
        public List<TopicInfo> topics;
        public List<ForumInfo> forums;
        public String errorMessage;
        /**
         * Holds the service's own success flag, set only by the StartedBy and RepliedBy modes. It
         * is separate from the Boolean that doInBackground returns, which is false only when an
         * exception was thrown.
         */
        public boolean success = true;

        public LoadTopicsTask() {

        }

        /**
         * Runs on the main thread before the fetch, so it can safely touch the list, the footer
         * and the progress bar.
         */
        @Override
        public void onPreExecute() {
            // A reload from page 0 may page again: hasMore turns true and the footer comes back,
            // as in onActivityCreated.
            if (page == -1) {
                hasMore = true;
                if (listView.getFooterViewsCount() == 0) {
                    footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
                    listView.addFooterView(footerView, null, false);
                }
            }

            // Indicate we're loading
            loading = true;

            // Show the progress bar for first page
            if (adapter == null || adapter.getCount() == 0)
                showProgressBar();
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // page itself is not changed here; it advances only on the main thread in
                // onPostExecute, so a failed fetch leaves it at the last good page.
                int nextPage = page + 1;

                // Load forum config
                if (forum.config == null) {
                    // Config and profile are fetched only while they are missing on the module, so
                    // later pages skip these calls.
                    appContext.forumManager.loadConfig(moduleId);
                }

                // Sign in and load profile
                if (forum.profile == null) {
                    // login if not login yet
                    if (!appContext.forumManager.isLoggedIn()) {
                        // Login runs only when the manager reports no session, using the
                        // credentials the account store keeps for this module.
                        String loginName = appContext.accountStore.getLoginName(forum);
                        String password = appContext.accountStore.getPassword(forum);
                        appContext.forumManager.login(loginName, password);
                    }

                    // get user profile
                    appContext.forumManager.loadProfile(moduleId);
                }

                // Load topics for the display mode
                if (displayMode == DisplayMode.Browse) {
                    // Get top and ann when page 0
                    if (nextPage == 0) {
                        // The "TOP" and "ANN" lists are fetched only with the first page, so they
                        // appear once at the top and are not repeated on later pages.
                        topPinnedTopics = appContext.forumManager.getTopics(moduleId, forumId, nextPage, pageSize, "TOP");
                        annTopics = appContext.forumManager.getTopics(moduleId, forumId, nextPage, pageSize, "ANN");
                    }

                    // The empty filter string asks for the regular topic list of forumId.
                    topics = appContext.forumManager.getTopics(moduleId, forumId, nextPage, pageSize, "");
                } else if (displayMode == DisplayMode.Subscribed) {
                    topics = appContext.forumManager.getSubscribedTopics(moduleId, nextPage, pageSize);
                    // On the first page, the subscribed forums are refreshed and fetched as well;
                    // onPostExecute lists them above the topics.
                    if (nextPage == 0) {
                        // force refresh forum item
                        appContext.forumManager.refreshSubscribedForums(moduleId);
                        forums = appContext.forumManager.getSubscribedForums(moduleId);
                    }
                } else if (displayMode == DisplayMode.Participated) {
                    topics = appContext.forumManager.getParticipatedTopics(moduleId, nextPage, pageSize, userName, userId);
                } else if (displayMode == DisplayMode.Unread) {
                    topics = appContext.forumManager.getUnreadTopics(moduleId, nextPage, pageSize);
                } else if (displayMode == DisplayMode.Timeline) {
                    topics = appContext.forumManager.getTimelineTopics(moduleId, nextPage, pageSize);
                } else if (displayMode == DisplayMode.StartedBy) {
                    // These two modes return their whole list in one call, with their own success
                    // flag and message, so paging is switched off here instead of by the page-size
                    // check.
                    ForumService.ListResult result = appContext.forumManager.getTopicsStartedBy(moduleId, userName, userId);
                    if (result != null) {
                        topics = (List<TopicInfo>) result.data;
                        success = result.success;
                        errorMessage = result.message;
                    }
                    hasMore = false;
                } else if (displayMode == DisplayMode.RepliedBy) {
                    ForumService.ListResult result = appContext.forumManager.getTopicsRepliedBy(moduleId, userName, userId);
                    if (result != null) {
                        topics = (List<TopicInfo>) result.data;
                        success = result.success;
                        errorMessage = result.message;
                    }
                    hasMore = false;
                } else if (displayMode == DisplayMode.Search) {
                    topics = appContext.forumManager.searchTopics(moduleId, nextPage, pageSize, searchQuery);
                }
            } catch (Exception ex) {
                // A failure anywhere in the chain above fails the whole fetch; onPostExecute then
                // shows the generic error and leaves page unchanged.
                LogUtils.logException(ex);
                return false;
            }
            return true;
        }

        /**
         * The success parameter is the value returned by doInBackground, while this.success is the
         * service flag; both must hold before any rows are added.
         */
        @Override
        public void onPostExecute(Boolean success) {
            try {
                // The fragment may have been detached while the fetch ran. Without this check, the
                // calls below that need an activity or a view would fail.
                if (!ForumTopicFragment.this.isAdded()) {
                    return;
                }

                // On a service-reported failure, the service's message is shown if there is one,
                // the list or empty view is settled, and page stays as it was.
                if (!this.success) {
                    if (!TextUtils.isEmpty(errorMessage)) {
                        // show error
                        Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
                    }
                    showListOrEmptyView();
                    loading = false;
                    // hide progress bar
                    hideProgressBar();
                    return;
                }

                if (success != null && success) {
                    // Nothing came back at all, so the empty view replaces the list and page is
                    // not advanced.
                    if (topics == null && forums == null) {
                        // no more
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                        hideProgressBar();
                        return;
                    }
                    // page advances only here, after a usable result, so the first success moves
                    // it from -1 to 0.
                    ++page;
                    if (page == 0) {
                        // Each kept topic is inserted at index 0, which reverses the order and
                        // puts announcements above pinned topics. For example, pinned [A, B],
                        // announcements [X] and topics [t1] become [X, B, A, t1]. Deleted entries
                        // are skipped.
                        if (topPinnedTopics != null && topPinnedTopics.size() > 0) {
                            for (TopicInfo info : topPinnedTopics) {
                                if (info.isDeleted)
                                    continue;
                                info.isSticky = true;
                                topics.add(0, info);
                            }
                        }

                        if (annTopics != null && annTopics.size() > 0) {
                            for (TopicInfo info : annTopics) {
                                if (info.isDeleted)
                                    continue;
                                info.isAnnouncement = true;
                                topics.add(0, info);
                            }
                        }
                    }
                    // Forum rows go first, then topic rows, all in one list for the adapter.
                    List<ForumItem> items = new ArrayList<ForumItem>();

                    // forums
                    if (forums != null && forums.size() > 0) {
                        // Forum rows carry only id, name and the new-post flag, which is all that
                        // the forum branch of getView reads.
                        for (ForumInfo forumInfo : forums) {
                            ForumItem item = new ForumItem();
                            item.type = ItemType.Forum;
                            item.forumId = forumInfo.id;
                            item.forumName = forumInfo.name;
                            item.hasNewPost = forumInfo.hasNewPost;
                            items.add(item);
                        }
                    }

                    // topics
                    for (TopicInfo topic : topics) {
                        // Copies every field that the row view and the context-menu actions read,
                        // so the adapter holds ForumItem objects rather than TopicInfo.
                        ForumItem item = new ForumItem();
                        item.type = ItemType.Topic;
                        item.forumId = topic.forumId;
                        item.topicId = topic.topicId;
                        item.title = topic.title;
                        item.isSticky = topic.isSticky;
                        item.isAnnouncement = topic.isAnnouncement;
                        item.isClosed = topic.isClosed;
                        item.isDeleted = topic.isDeleted;
                        item.replyCount = topic.replyCount;
                        item.hasNewPost = topic.hasNewPost;
                        item.viewCount = topic.viewCount;
                        item.authorName = topic.authorName;
                        item.authorDisplayName = topic.authorDisplayName;
                        item.authorUserName = topic.authorUserName;
                        item.likeCount = topic.likeCount;
                        item.replyDate = topic.replyDate;
                        item.postDate = topic.postDate;
                        item.shortContent = topic.shortContent;
                        item.avatarUrl = topic.avatarUrl;
                        item.isSubscribed = topic.isSubscribed;
                        item.canReply = topic.canReply;
                        item.canDelete = topic.canDelete;
                        item.canClose = topic.canClose;
                        item.canStick = topic.canStick;
                        item.canMove = topic.canMove;
                        item.canApprove = topic.canApprove;
                        item.isApproved = topic.isApproved;
                        items.add(item);
                    }

                    // Hook up the adapter
                    if (adapter == null) {
                        // Determine layout
                        if (appContext.themeManager.isDarkTheme()) {
                            // The topic row layout follows the theme at the time the adapter is
                            // created; the same adapter is then reused for later pages and
                            // reloads.
                            adapter = new TopicAdapter(appContext, R.layout.forum_topic_card, items, R.layout.forum_topic_item_card_dark);
                        } else {
                            adapter = new TopicAdapter(appContext, R.layout.forum_topic_card, items, R.layout.forum_topic_item_card_light);
                        }
                        listView.setAdapter(adapter);
                    } else {
                        // Add to the existing adapter
                        adapter.addAll(items);
                        // A rebuilt view can hold a ListView without the adapter that outlived it,
                        // so the adapter is attached again here.
                        if (listView.getAdapter() == null) {
                            listView.setAdapter(adapter);
                        }
                    }

                    // Check to see if there is any more
                    if (topics.size() < pageSize)
                        hasMore = false;

                    // Don't show footer if no more
                    if (!hasMore) {
                        // hasMore was cleared just above when this page held fewer than pageSize
                        // topics, for example 8 of 20; the loading footer is then removed to mark
                        // the end of the list.
                        listView.removeFooterView(footerView);
                    }

                    showListOrEmptyView();

                    // Scroll to top
                    if (page == 0) {
                        // Only a first page, after start or reload, jumps to the top just below
                        // the header; later pages keep the scroll position.
                        listView.setSelectionAfterHeaderView();
                    }

                    // Indicate we're done loading
                    loading = false;

                    // hide progress bar
                    hideProgressBar();
                } else {
                    // Reached when doInBackground returned false because an exception was thrown.
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                    // A failed later page keeps the rows already shown, and the next scroll asks
                    // for the same page again
                    showListOrEmptyView();
                    loading = false;

                    // hide progress bar
                    hideProgressBar();
                }
            } catch (Exception ex) {
                LogUtils.logException(ex);
            }
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Flips the subscription of one topic on the server. toggleSubscribe has already changed the
     * row's icon; this task changes the item's flag and restores both if the call fails.
     */
    public class ToggleSubscribeTask extends AsyncTask<Void, Void, ActionResult> {
        public ForumItem item;
        /**
         * An adapter index, already corrected for the header by toggleSubscribe.
         */
        public int position;

        public ToggleSubscribeTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // The bar is shown before the item check, so it also appears when the task is
            // cancelled below.
            showProgressBar();

            try {
                item = adapter.getItem(position);
                if (item == null || item.type != ItemType.Topic) {
                    // Cancelling before the background work starts means doInBackground does not
                    // run, and AsyncTask calls onCancelled in place of onPostExecute.
                    cancel(false);
                    return;
                }
            } catch (Exception ex) {
                LogUtils.logException(ex);
            }
        }

        @Override
        public ActionResult doInBackground(Void... params) {
            try {
                // The local flag flips before the server call, so it matches the icon already
                // changed in toggleSubscribe. A failed call shows a toast, and onPostExecute flips
                // the flag and the icon back.
                if (item.isSubscribed) {
                    item.isSubscribed = false;
                    return appContext.forumManager.unsubscribeTopic(moduleId, item.topicId);
                } else {
                    item.isSubscribed = true;
                    return appContext.forumManager.subscribeTopic(moduleId, item.topicId);
                }
            } catch (Exception ex) {
                LogUtils.logException(ex);
                return null;
            }
        }

        /**
         * A null result means doInBackground threw.
         */
        @Override
        public void onPostExecute(ActionResult result) {
            // hide progress bar
            hideProgressBar();

            if (result == null || !result.success) {
                if (result != null && !TextUtils.isEmpty(result.message)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }
                // Undoes the early flip made in doInBackground: a topic that was subscribed
                // becomes subscribed again, and notifyDataSetChanged redraws its icon from the
                // flag.
                item.isSubscribed = !item.isSubscribed;
                adapter.notifyDataSetChanged();
            }
        }
    }

    // Adapter to hold topics
    public class TopicAdapter extends ArrayAdapter<ForumItem> {
        /**
         * Serves both forum rows and topic rows. It inflates its own layouts and keeps a
         * ViewHolder in each row's tag, so recycled views skip the findViewById calls.
         */
        public ApplicationContext appContext;
        public int layoutResId;
        public LayoutInflater inflater;

        /**
         * The resource passed to ArrayAdapter is not used for rows, because getView below never
         * calls super; layoutId is the themed topic row layout.
         */
        public TopicAdapter(Context context, int resource, List<ForumItem> objects, int layoutId) {
            super(context, resource, objects);
            appContext = (ApplicationContext) context.getApplicationContext();
            layoutResId = layoutId;
            inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * One view type per row kind, so ListView only recycles a forum row's view for another
         * forum row, and likewise for topics. ListView requires each getItemViewType value to be
         * below this count, so the ItemType ordinals used here must be 0 or 1.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItem(position).type.ordinal();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Forum rows use their own themed layout and fill only the name and icon; every other
            // row is drawn as a topic.
            if (getItemViewType(position) == ItemType.Forum.ordinal()) {
                try {
                    ViewHolder holder = null;

                    // Check if we have a convert view, otherwise create it from scratch
                    if (convertView == null) {
                        // The layout is chosen only when a view is created; a recycled view keeps
                        // the theme it was inflated with.
                        if (appContext.themeManager.isDarkTheme()) {
                            convertView = inflater.inflate(R.layout.forum_browse_item_card_dark, null, false);
                        } else {
                            convertView = inflater.inflate(R.layout.forum_browse_item_card_light, null, false);
                        }
                        holder = new ViewHolder();
                        holder.forumIcon = convertView.findViewById(R.id.icon);
                        holder.forumName = convertView.findViewById(R.id.title);
                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }

                    ForumItem f = adapter.getItem(position);
                    holder.forumName.setText(f.forumName);
                    if (appContext.themeManager.isDarkTheme()) {
                        // A forum is greyed out with the footer color when the module supports
                        // unread state, the user is signed in and the forum has no new posts;
                        // otherwise it uses the title color. Setting both branches also resets a
                        // recycled view.
                        if (forum.isUnreadSupported() && forum.isSignedIn() && !f.hasNewPost) {
                            holder.forumName.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_footer));
                        } else {
                            holder.forumName.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    } else {
                        if (forum.isUnreadSupported() && forum.isSignedIn() && !f.hasNewPost) {
                            holder.forumName.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_footer));
                        } else {
                            holder.forumName.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                } catch (Exception ex) {
                    LogUtils.logException(ex);
                }
            } else {
                try {
                    ViewHolder holder = null;

                    // Check if we have a convert view, otherwise create it from scratch
                    if (convertView == null) {
                        // layoutResId is the dark or light topic layout picked when the adapter
                        // was built.
                        convertView = inflater.inflate(layoutResId, null, false);
                        holder = new ViewHolder();
                        holder.title = convertView.findViewById(R.id.topictitle);
                        holder.replyNum = convertView.findViewById(R.id.reply_num);
                        holder.replyIcon = convertView.findViewById(R.id.reply_icon);
                        holder.breaker = convertView.findViewById(R.id.breaker);
                        holder.likeNum = convertView.findViewById(R.id.like_num);
                        holder.likeIcon = convertView.findViewById(R.id.like_icon);
                        holder.breaker3 = convertView.findViewById(R.id.breaker3);
                        holder.viewNum = convertView.findViewById(R.id.view_num);
                        holder.viewIcon = convertView.findViewById(R.id.view_icon);
                        holder.breaker2 = convertView.findViewById(R.id.breaker2);
                        holder.subscribeIcon = convertView.findViewById(R.id.subscribe_icon);
                        holder.author = convertView.findViewById(R.id.topicauthor);
                        holder.shortContent = convertView.findViewById(R.id.shortcontent);
                        holder.topicTime = convertView.findViewById(R.id.topictime);
                        holder.userIcon = convertView.findViewById(R.id.usericon);
                        holder.stickyIcon = convertView.findViewById(R.id.topic_sticky);
                        holder.annIcon = convertView.findViewById(R.id.topic_ann);
                        holder.closeIcon = convertView.findViewById(R.id.close);
                        holder.forumTitleLayout = convertView.findViewById(R.id.forumtitle_lay);
                        holder.forumTitle = convertView.findViewById(R.id.forumtitle);
                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }

                    ForumItem f = adapter.getItem(position);

                    // Set theme color
                    if (appContext.themeManager.isDarkTheme()) {
                        // The same greying rule as for forum rows, applied to the topic title.
                        if (forum.isUnreadSupported() && forum.isSignedIn() && !f.hasNewPost) {
                            holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        } else {
                            holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    } else {
                        if (forum.isUnreadSupported() && forum.isSignedIn() && !f.hasNewPost) {
                            holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        } else {
                            holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }

                    // determine strike through
                    if (f.isDeleted) {
                        // Views are recycled, so the strike-through flag is set or cleared on
                        // every bind. Without the clearing branch, a reused row would keep the
                        // line from a deleted topic.
                        holder.title.setPaintFlags(holder.title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        holder.title.setPaintFlags(holder.title.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                    }

                    // set data
                    holder.title.setText(f.title);
                    if (appContext.themeManager.isDarkTheme()) {
                        holder.author.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.replyNum.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.viewNum.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.likeNum.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.topicTime.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    } else {
                        holder.author.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.replyNum.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.likeNum.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.viewNum.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.topicTime.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));

                    }

                    // Set author
                    String author = f.authorName;
                    // Shows the first non-null of authorName, authorDisplayName and
                    // authorUserName; when all three are null, an empty string replaces any stale
                    // text.
                    if (author == null)
                        author = f.authorDisplayName;
                    if (author == null)
                        author = f.authorUserName;
                    if (author == null) {
                        holder.author.setText("");
                    } else {
                        holder.author.setText(author);
                    }

                    // view
                    if (f.viewCount > 0) {
                        // Each count and its icon are shown only when the count is above zero and
                        // are hidden together otherwise; the like count also controls breaker3.
                        holder.viewNum.setText(String.valueOf(f.viewCount));
                        holder.viewNum.setVisibility(View.VISIBLE);
                        holder.viewIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.viewNum.setVisibility(View.GONE);
                        holder.viewIcon.setVisibility(View.GONE);
                    }

                    // comment
                    if (f.replyCount > 0) {
                        holder.replyNum.setText(String.valueOf(f.replyCount));
                        holder.replyNum.setVisibility(View.VISIBLE);
                        holder.replyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.replyNum.setVisibility(View.GONE);
                        holder.replyIcon.setVisibility(View.GONE);
                    }

                    // like
                    if (f.likeCount > 0) {
                        holder.likeNum.setText(String.valueOf(f.likeCount));
                        holder.likeNum.setVisibility(View.VISIBLE);
                        holder.likeIcon.setVisibility(View.VISIBLE);
                        holder.breaker3.setVisibility(View.VISIBLE);
                    } else {
                        holder.likeNum.setVisibility(View.GONE);
                        holder.likeIcon.setVisibility(View.GONE);
                        holder.breaker3.setVisibility(View.GONE);
                    }

                    // Show the time
                    Date date = f.replyDate;
                    // The last reply date is preferred, with the post date as the fallback.
                    if (date == null)
                        date = f.postDate;
                    if (date != null) {
                        holder.topicTime.setVisibility(View.VISIBLE);
                        // Topics active today show a time of day and older ones show a date, both
                        // in the device's time zone.
                        if (DateUtils.isSameDay(date, new Date())) {
                            holder.topicTime.setText(DateUtils.formatTime(appContext, date, TimeZone.getDefault()));
                        } else {
                            holder.topicTime.setText(DateUtils.formatDate(appContext, date, TimeZone.getDefault()));
                        }
                    } else {
                        // The time view stays visible, with empty text, when there is no date.
                        holder.topicTime.setVisibility(View.VISIBLE);
                        holder.topicTime.setText("");
                    }

                    // Snippet
                    if (f.shortContent != null && f.shortContent.length() > 0) {
                        holder.shortContent.setText(f.shortContent);
                        holder.shortContent.setVisibility(View.VISIBLE);
                    } else {
                        holder.shortContent.setVisibility(View.GONE);
                    }

                    // Set the avatar in the imageView using Fresco
                    if (f.avatarUrl != null && f.avatarUrl.length() > 0) {
                        // SimpleDraweeView loads the image from the URI itself; a null or empty
                        // URL falls back to the themed default avatar.
                        Uri uri = Uri.parse(f.avatarUrl);
                        holder.userIcon.setImageURI(uri);
                    } else {
                        // Default avatar
                        if (appContext.themeManager.isDarkTheme()) {
                            holder.userIcon.setImageResource(R.drawable.default_avatar_dark);
                        } else {
                            holder.userIcon.setImageResource(R.drawable.default_avatar_light);
                        }
                    }

                    // locked
                    if (f.isClosed) {
                        // The closed, sticky and announcement markers are set in both directions
                        // on every bind, for the same recycling reason as the strike-through.
                        holder.closeIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.closeIcon.setVisibility(View.GONE);
                    }
                    // sticky
                    if (f.isSticky) {
                        holder.stickyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.stickyIcon.setVisibility(View.GONE);
                    }
                    // ann
                    if (f.isAnnouncement) {
                        holder.annIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.annIcon.setVisibility(View.GONE);
                    }

                    // Separators
                    holder.breaker.setVisibility(View.GONE);
                    // Both separators are reset first, then shown according to how many of the
                    // reply count, view count and time are visible.
                    holder.breaker2.setVisibility(View.GONE);
                    int visibleSections = 0;
                    if (holder.replyNum.getVisibility() == View.VISIBLE) visibleSections++;
                    if (holder.viewNum.getVisibility() == View.VISIBLE) visibleSections++;
                    if (holder.topicTime.getVisibility() == View.VISIBLE) visibleSections++;

                    // With all three visible, both separators show: 4 replies, 30 views and a time
                    // make three sections and two breakers.
                    if (visibleSections == 3) {
                        holder.breaker.setVisibility(View.VISIBLE);
                        holder.breaker2.setVisibility(View.VISIBLE);
                    } else if (visibleSections == 2) {
                        // With two sections visible, breaker goes between the reply and view
                        // counts when those two are the pair, and breaker2 is used otherwise; with
                        // one section or none, both stay hidden.
                        if (holder.replyNum.getVisibility() == View.VISIBLE && holder.viewNum.getVisibility() == View.VISIBLE && holder.topicTime.getVisibility() == View.GONE) {
                            holder.breaker.setVisibility(View.VISIBLE);
                            holder.breaker2.setVisibility(View.GONE);
                        } else {
                            holder.breaker.setVisibility(View.GONE);
                            holder.breaker2.setVisibility(View.VISIBLE);
                        }
                    }

                    // subscribe
                    if (f.isSubscribed) {
                        holder.subscribeIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.subscribeIcon.setVisibility(View.GONE);
                    }
                } catch (Exception ex) {
                    LogUtils.logException(ex);
                }
            }
            // Exceptions while binding are logged, and the partly filled row is still returned.
            return convertView;
        }
    }

    // ViewHolder
    public class ViewHolder {
        // topic
        public TextView title;
        /**
         * One holder type serves both row kinds: topic rows fill the fields above forumName, and
         * forum rows fill only forumName and forumIcon.
         */
        public TextView author;
        public TextView replyNum;
        public ImageView replyIcon;
        public ImageView breaker;
        public TextView likeNum;
        public ImageView likeIcon;
        public ImageView breaker3;
        public TextView viewNum;
        public ImageView viewIcon;
        public ImageView breaker2;
        public ImageView subscribeIcon;
        public SimpleDraweeView userIcon;
        public TextView shortContent;
        public TextView topicTime;
        public ImageView stickyIcon;
        public ImageView annIcon;
        public ImageView closeIcon;
        public RelativeLayout forumTitleLayout;
        public TextView forumTitle;

        // forum
        public TextView forumName;
        public ImageView forumIcon;
    }

    // Hides the progress bar when the fade-out animation ends
    public class HideProgressListener implements Animation.AnimationListener {
        /**
         * The bar to hide once the fade-out finishes.
         */
        public ProgressBar progressBar;

        public HideProgressListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        /**
         * A view animation does not change visibility, so without this the bar would reappear at
         * full opacity when the fade ends.
         */
        @Override
        public void onAnimationEnd(Animation animation) {
            this.progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Hide progress bar
     */
    public final void hideProgressBar() {
        try {
            // A task can finish after the fragment's view is gone; in that case nothing is done.
            if (getView() != null) {
                ProgressBar progressBar = getView().findViewById(R.id.progress);
                Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                fadeOut.setAnimationListener(new HideProgressListener(progressBar));
                // The bar stays visible during the fade and is set to GONE by the listener at the
                // end.
                progressBar.startAnimation(fadeOut);
            }
        } catch (Exception ex) {
            LogUtils.logException(ex);
        }
    }

    /**
     * Opens a forum chosen from this list inside the parent fragment's container, adding a back
     * stack entry so Back returns here. Forums that hold sub-forums open in ForumBrowseFragment;
     * others open in a new ForumTopicFragment in Browse mode.
     */
    public void openForum(Long moduleId, String forumId, String parentForumId) {
        try {
            ForumModule module = appContext.forumManager.getModule(moduleId);
            ForumInfo forum = appContext.forumManager.getForum(moduleId, forumId);
            // An unknown forum id does nothing.
            if (forum == null)
                return;

            // check for sub forums
            boolean isSubForum = false;
            // A forum counts as holding sub-forums when it is flagged subOnly, or when any forum
            // of the module names it as parent; for example, forum "7" with a child whose parentId
            // is "7".
            if (forum.subOnly) {
                isSubForum = true;
            } else {
                // look for child forums
                for (ForumInfo f : module.forums) {
                    if (f.parentId.equals(forumId)) {
                        isSubForum = true;
                        break;
                    }
                }
            }
            // openForumItem passes "-1" as parentForumId.
            if ((forum.subOnly || isSubForum) && parentForumId != forumId) {
                // show in forum browser
                ForumBrowseFragment browseFragment = new ForumBrowseFragment();
                // ForumBrowseFragment reads "ForumId" and "ModuleId", while this class reads the
                // ARG_ keys set in the other branch.
                Bundle args = new Bundle();
                args.putString("ForumId", forumId);
                args.putLong("ModuleId", moduleId);
                browseFragment.setArguments(args);

                // Uses the parent fragment's child manager, so this fragment must be nested in a
                // fragment that owns forum_topic_root_frame.
                FragmentTransaction ft = getParentFragment().getChildFragmentManager().beginTransaction();
                ft.replace(R.id.forum_topic_root_frame, browseFragment, "ForumBrowseFragment");
                ft.addToBackStack("ForumBrowseFragment");
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // commitAllowingStateLoss lets the switch happen even after the activity has saved
                // its state; such a transaction is not restored if the activity is recreated.
                ft.commitAllowingStateLoss();
            } else {
                // show in topics
                ForumTopicFragment fragment = new ForumTopicFragment();
                Bundle args = new Bundle();
                args.putString("ARG_FORUM_ID", forumId);
                args.putLong("ARG_MODULE_ID", moduleId);
                // The new fragment always uses Browse mode, so it lists the topics of forumId
                // along with its pinned and announcement topics and the new-topic button.
                args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
                fragment.setArguments(args);

                FragmentTransaction ft = getParentFragment().getChildFragmentManager().beginTransaction();
                ft.replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment");
                ft.addToBackStack("ForumTopicFragment");
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.commitAllowingStateLoss();
            }
        } catch (Exception ex) {
            LogUtils.logException(ex);
        }
    }

    // Open a forum
    public final void openForumItem(int position) {

        try {
            final ForumItem item = adapter.getItem(position);
            // position is already an adapter index, because the click listener subtracted
            // headerCount.
            openForum(moduleId, item.forumId, "-1");
        } catch (Exception ex) {
            LogUtils.logException(ex);
        }
    }

    // Open a topic
    public final void openTopicItem(int position) {
        // Only topic rows reach the listener; forum rows and missing items are ignored.
        try {
            final ForumItem item = adapter.getItem(position);
            if (item == null) {
                return;
            }
            if (item.type != ItemType.Topic) {
                return;
            }
            // The tapped item is stored in the shared forum state before the callback runs, so
            // whatever opens next can read it from there.
            appContext.forumState.currentItem = item;
            listener.onTopicSelected(moduleId, item.forumId, item.topicId);
        } catch (Exception ex) {
            LogUtils.logException(ex);
        }
    }

    /**
     * Configures the action-bar search field: it stays collapsed to an icon until tapped, takes
     * its searchable config from the host activity, and uses this fragment as query and close
     * listener.
     */
    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));

            // set the searchable configuration
            SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                // Searchable info comes from the host activity's component. Without a
                // SearchManager this step is skipped, and submitted queries still reach
                // onQueryTextSubmit.
                SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(info);
            }

            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception ex) {
            LogUtils.logException(ex);
        }
    }

    // Share topic
    public final void shareTopic(int position) {
        // Shares a topic's title and web URL through the system chooser; position is an adapter
        // index.
        try {
            final ForumItem item = adapter.getItem(position);
            if (item == null) {
                return;
            }

            if (item.type != ItemType.Topic) {
                return;
            }

            String url = ForumService.getTopicUrl(forum, item.topicId, item.title, item.forumId, item.isAnnouncement);
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, item.title);
            // The subject holds the title; the body holds the title, a blank line and the URL.
            shareIntent.putExtra(Intent.EXTRA_TEXT, item.title + "\n\n" + url);
            shareIntent.setType("text/plain");
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
        } catch (Exception ex) {
            LogUtils.logException(ex);
        } catch (Error ex) {
            LogUtils.logError(ex);
        }
    }

    /**
     * Shows the list when it holds rows, otherwise the empty view.
     */
    public final void showListOrEmptyView() {
        // Called after every load outcome, so exactly one of the list and the empty view is shown.
        if (adapter != null && adapter.getCount() > 0) {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    // Show progress bar
    public final void showProgressBar() {
        // Shows the bar without animation; a missing view throws, and the exception is logged.
        try {
            ProgressBar progressBar = getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            LogUtils.logException(ex);
        }
    }

    // Subscribe/unsubscribe
    public final void toggleSubscribe(int position) {
        // Takes a ListView position with the header counted. It uses that position as is to find
        // the on-screen row, and subtracts headerCount for the adapter item: position 4 with a
        // header is item 3.
        try {
            ForumItem item = adapter.getItem(position - headerCount);
            if (item.isSubscribed) {
                // The icon changes at once as feedback. If the row is off screen, getChildViewAt
                // returns null and the resulting exception is logged before any task starts.
                ImageView subscribeIcon = getChildViewAt(position).findViewById(R.id.subscribe_icon);
                subscribeIcon.setVisibility(View.GONE);
            } else {
                ImageView subscribeIcon = getChildViewAt(position).findViewById(R.id.subscribe_icon);
                subscribeIcon.setVisibility(View.VISIBLE);
            }
            new ToggleSubscribeTask(position - headerCount).execute();
        } catch (Exception ex) {
            LogUtils.logException(ex);
        } catch (Error ex) {
            LogUtils.logError(ex);
        }
    }

    /**
     * Runs after onCreate has set appContext and onViewCreated has wired the swipe layout. It
     * reads the arguments, sets up the list, header, footer, button and listeners, then starts the
     * first load or rebinds the existing adapter.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // get args
            Bundle args = getArguments();
            // The keys match those set by openForum. ARG_DISPLAY_MODE must be present, because it
            // drives every fetch and menu choice.
            moduleId = args.getLong("ARG_MODULE_ID");
            userName = args.getString("ARG_USER_NAME");
            userId = args.getString("ARG_USER_ID");
            searchQuery = args.getString("ARG_SEARCH_QUERY");
            // The module is looked up once; its config and profile are filled in later by the
            // first load.
            appContext.moduleManager.setActiveModule(moduleId);
            forum = appContext.forumManager.getModule(moduleId);
            displayMode = (DisplayMode) args.getSerializable("ARG_DISPLAY_MODE");
            // forumId is left unchanged when the key is absent, which the non-Browse modes do not
            // need.
            if (args.containsKey("ARG_FORUM_ID")) {
                forumId = args.getString("ARG_FORUM_ID");
            }

            // Get view
            View v = getView();
            // Get empty view
            emptyView = v.findViewById(R.id.empty);
            // Get list view
            listView = v.findViewById(R.id.list);

            // headerCount is reset before deciding, since the same instance can run this again
            // when its view is rebuilt.
            headerCount = 0;
            // if from search or main activity, add header
            if (getActivity() instanceof ForumSearchActivity || getActivity() instanceof MainActivity) {
                // The header is a blank spacer, sized to the action bar plus 54 dp under
                // MainActivity and plus 4 dp under the search activity, so the first row sits
                // below the bars.
                headerCount = 1;
                int dpHeight = 0;
                if (getActivity() instanceof MainActivity) {
                    dpHeight = 50;
                }

                headerView = new View(getActivity());
                headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + DimensionUtils.dpToPx(appContext, dpHeight + 4)));
                headerView.setMinimumHeight(getActionBarHeight());
                headerView.setClickable(true);

                listView.addHeaderView(headerView, null, false);
            }

            // Scroll callbacks
            listView.setScrollViewCallbacks(this);

            // floating action button
            fab = v.findViewById(R.id.float_action_button);
            try {
                // The theme's button color string is parsed, and the pressed color is that color
                // darkened by 0.2. A color that fails to parse leaves the button's default colors.
                fab.setColorNormal(Color.parseColor(appContext.themeManager.getTheme().FloatActionButtonBgColor));
                fab.setColorPressed(ColorUtils.darken(Color.parseColor(appContext.themeManager.getTheme().FloatActionButtonBgColor), 0.2));
            } catch (Exception ex) {
                LogUtils.logException(ex);
            }

            // fab visibility
            if (fabEnabled) {
                // fabEnabled is still false on a first creation; onCreateOptionsMenu later shows
                // or hides the button by display mode.
                fab.setVisibility(View.VISIBLE);
                fab.show(false);
            } else {
                fab.setVisibility(View.GONE);
                fab.hide(false);
            }

            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // When the user is not signed in, the sign-in screen opens instead. When
                    // signed in, the new-topic screen opens with request code 4, which
                    // onActivityResult matches.
                    if (!forum.isSignedIn()) {
                        Intent intent = new Intent(appContext, ForumSignInActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        intent.putExtra("ARG_FORUM_ID", forumId);
                        startActivityForResult(intent, 4);
                    }
                }
            });

            // Set to invisible by default
            listView.setVisibility(View.GONE);
            // Both views stay hidden until the first load decides which one to show.
            emptyView.setVisibility(View.GONE);

            // Register context view
            registerForContextMenu(listView);

            // Set empty view colors
            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            // Listen for item selections
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // getItemAtPosition counts the header, while the open methods take adapter
                    // indexes, hence the subtraction.
                    if (((ForumItem) parent.getItemAtPosition(position)).type == ItemType.Forum) {
                        openForumItem(position - headerCount);
                    } else {
                        openTopicItem(position - headerCount);
                    }
                }
            });

            // Handle scrolling for endless scroll
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                // totalItemCount includes the header and footer, so the end condition fires when
                // the last row, normally the loading footer, comes on screen. For example, 12 + 9
                // == 21 with 12 as the first visible item, 9 visible and 21 in total.
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Ignore if no more
                    if (!hasMore)
                        return;

                    // Make sure we have a visible window
                    if (visibleItemCount <= 0 || totalItemCount <= 0)
                        return;

                    // Load more when reach the end
                    if (firstVisibleItem + visibleItemCount == totalItemCount) {
                        // The first load is started in onActivityCreated, so a null task never
                        // starts paging here, and a running task blocks a second one.
                        if (!loading && loadTask != null && loadTask.getStatus() == Status.FINISHED) {
                            loadTask = new LoadTopicsTask();
                            loadTask.execute();
                        }
                    }
                }
            });

            // The footer exists only while more pages may come and is removed in onPostExecute
            // once hasMore turns false. Header and footer are added before setAdapter, which older
            // ListView versions require, and hold no item: not selectable, so no tap or key
            // reaches onItemClick with them.
            if (hasMore) {
                // Inflate footer
                footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
                // When the footer is added here, onPreExecute skips adding another, because the
                // footer count is no longer zero.
                listView.addFooterView(footerView, null, false);
            }

            // Populate data
            if (loadTask != null) {
                // When the instance outlived its view, for example on the back stack, a finished
                // task's adapter is attached again and the list or empty view is chosen by row
                // count. A task still running sets everything in its own onPostExecute.
                if (loadTask.getStatus() == Status.FINISHED) {
                    if (adapter != null) {
                        if (adapter.getCount() > 0) {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // With a null adapter this leaves the list empty and shows the empty view.
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // On a first creation there is no task yet, so the first page load starts here.
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
        } catch (Exception ex) {
            LogUtils.logException(ex);
        }
    }

    /**
     * Only the new-topic screen started with code 4 returning RESULT_FIRST_USER reloads the list;
     * other results are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // From new topic
        if (requestCode == 4 && resultCode == Activity.RESULT_FIRST_USER) {
            // refresh data
            if (adapter != null) {
                // Rows are cleared and both views hidden, so stale rows do not show while the
                // first page reloads.
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }

            // page -1 makes the next load ask for page 0, which also brings pinned and
            // announcement topics back. A load still running is cancelled, so that its page does
            // not land in the new rows.
            page = -1;
            if (loadTask != null) {
                loadTask.cancel(false);
            }
            loadTask = new LoadTopicsTask();
            loadTask.execute();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // Fails fast with a clear message when the host activity lacks the callback.
            listener = (OnTopicSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnTopicSelectedListener");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context item selections are offered to each fragment in turn; a fragment not shown to
        // the user returns false so that the visible one handles the selection.
        if (getUserVisibleHint()) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            try {
                if (item.getItemId() == R.id.menu_toggle_subscribe) {
                    // info.position counts the header. toggleSubscribe does its own subtraction,
                    // while shareTopic is given an adapter index.
                    toggleSubscribe(info.position);
                    return true;
                } else if (item.getItemId() == R.id.menu_share) {
                    shareTopic(info.position - headerCount);
                    return true;
                } else if (item.getItemId() == R.id.menu_jump_to_original_post) {
                    // TODO Jump to original post
                    return true;
                } else if (item.getItemId() == R.id.menu_jump_to_first_unread) {
                    // TODO Jump to first unread
                    return true;
                } else if (item.getItemId() == R.id.menu_jump_to_most_recent) {
                    // TODO Jump to most recent
                    return true;
                }

                return super.onContextItemSelected(item);
            } catch (Exception ex) {
                LogUtils.logException(ex);
                return super.onContextItemSelected(item);
            }
        }

        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called on this fragment.
        setHasOptionsMenu(true);

        // Check if main activity is available
        if (getActivity() instanceof MainActivity) {
            // mainActivity stays null under other hosts, which turns off toolbar hiding in
            // onUpOrCancelMotionEvent.
            mainActivity = (MainActivity) getActivity();
        }

        // Get app context
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            // Inflate
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // The long-pressed row's title becomes the menu header; again, the header has to be
            // removed to get the adapter index.
            ForumItem item = adapter.getItem(info.position - headerCount);
            if (item.title != null) {
                menu.setHeaderTitle(item.title);
            }
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.forum_topic_context_menu, menu);

            // Subscribe/unsubscribe menu item
            MenuItem m = menu.findItem(R.id.menu_toggle_subscribe);
            // Subscribing needs a signed-in user, so the item is hidden otherwise.
            if (!forum.isSignedIn()) {
                m.setVisible(false);
            }
        } catch (Exception ex) {
            LogUtils.logException(ex);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_topic_option_menu, menu);

        try {
            // Search menu
            searchMenuItem = menu.findItem(R.id.menu_search);
            // Search shows only when the user is signed in or guests may search, and only under
            // MainActivity, where its SearchView is set up; other hosts hide it.
            if (!forum.isSignedIn() && !forum.isGuestSearchAllowed()) {
                searchMenuItem.setVisible(false);
            } else {
                searchMenuItem.setVisible(true);
                if (getActivity() instanceof MainActivity) {
                    searchView = (SearchView) searchMenuItem.getActionView();
                    setupSearchView();
                    searchMenuItem.setVisible(true);
                } else {
                    searchMenuItem.setVisible(false);
                }
            }

            MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
            MenuItem newThreadMenuItem = menu.findItem(R.id.menu_new_thread);
            // The new-topic item and the floating button both exist only in Browse mode, where
            // forumId names the target forum.
            newThreadMenuItem.setVisible(displayMode == DisplayMode.Browse);
            fabEnabled = displayMode == DisplayMode.Browse;
            if (fabEnabled) {
                fab.show(false);
            } else {
                fab.hide(false);
            }

            // set theme color
            if (ColorParser.parse(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                // Icons are tinted white when the theme's action bar color parses to white, and
                // grey600 otherwise.
                refreshMenuItem.setIcon(R.drawable.refresh);
                IconTintUtils.tint(appContext, refreshMenuItem, R.color.white);

                newThreadMenuItem.setIcon(R.drawable.pencil_outline);
                IconTintUtils.tint(appContext, newThreadMenuItem, R.color.white);

                searchMenuItem.setIcon(R.drawable.magnify);
                IconTintUtils.tint(appContext, searchMenuItem, R.color.white);
            } else {
                refreshMenuItem.setIcon(R.drawable.refresh);
                IconTintUtils.tint(appContext, refreshMenuItem, R.color.grey600);

                newThreadMenuItem.setIcon(R.drawable.pencil_outline);
                IconTintUtils.tint(appContext, newThreadMenuItem, R.color.grey600);

                searchMenuItem.setIcon(R.drawable.magnify);
                IconTintUtils.tint(appContext, searchMenuItem, R.color.grey600);
            }
            // Subscribe
            menu.findItem(R.id.menu_toggle_subscribe).setVisible(false);
        } catch (Exception ex) {
            LogUtils.logException(ex);
        }
    }

    /**
     * Inflated with no parent, so the layout root's XML layout params are not applied; the
     * fragment manager attaches the view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.forum_topic_card, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Same sign-in check and request code 4 as the floating button.
            case R.id.menu_new_thread:
                if (!forum.isSignedIn()) {
                    Intent intent = new Intent(appContext, ForumSignInActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    intent.putExtra("ARG_FORUM_ID", forumId);
                    startActivityForResult(intent, 4);
                }
                break;
            case R.id.menu_refresh:
                // Refresh is ignored while a load is running. In Subscribed mode, the manager's
                // cache for the module is cleared before the reload.
                if (loadTask == null || loadTask.getStatus() == Status.FINISHED) {
                    if (displayMode == DisplayMode.Subscribed) {
                        // refresh cache
                        appContext.forumManager.clearCache(moduleId);
                    }

                    if (adapter != null) {
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                    }

                    // page -1 makes the next load fetch page 0 again, along with its pinned and
                    // announcement topics.
                    page = -1;
                    loadTask = new LoadTopicsTask();
                    loadTask.execute();
                }
                break;
        }
        // Handled items still fall through to the superclass, and its return value is passed on.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.menu_refresh);
        // Refresh is re-enabled each time the menu is prepared.
        item.setEnabled(true);

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * A submitted query opens the search activity for this module instead of filtering this list.
     */
    public boolean onQueryTextSubmit(String query) {
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        startActivity(intent);

        // Collapses the search field so that it is closed when the user returns.
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }

        // Returning true tells SearchView the submit was handled, so it does not fire its own
        // search intent.
        return true;
    }

    /**
     * Swipe-to-refresh runs the same reload steps as the refresh menu item.
     */
    @Override
    public void onRefresh() {
        // The spinner is stopped after one second regardless of the load; the list's own progress
        // bar tracks the load itself.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeLayout.setRefreshing(false);
            }
        }, 1000);

        // refresh
        if (loadTask == null || loadTask.getStatus() == Status.FINISHED) {
            if (displayMode == DisplayMode.Subscribed) {
                // refresh cache
                appContext.forumManager.clearCache(moduleId);
            }

            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }

            page = -1;
            loadTask = new LoadTopicsTask();
            loadTask.execute();
        }
    }

    /**
     * Returning false keeps SearchView's default close behavior.
     */
    public boolean onClose() {
        return false;
    }

    /**
     * Returning false lets SearchView handle text changes in its default way.
     */
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set analytics screen name
        appContext.analytics.trackScreen(ForumDisplayModes.ScreenName.FeedArticleView);

        // expand search on click
        TextView searchTextView = getActivity().findViewById(R.id.app_bar_search);
        // When the host has this search text view, tapping it expands the search action view;
        // searchMenuItem is set in onCreateOptionsMenu.
        if (searchTextView != null) {
            searchTextView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    searchMenuItem.expandActionView();
                }
            });
            searchTextView.setVisibility(View.VISIBLE);
        }

        // Makes this fragment's menu items visible.
        setMenuVisibility(true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Listen for swipes
        swipeLayout = view.findViewById(R.id.swipe_container);
        // Hooks onRefresh to the pull gesture.
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
        int start = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int end = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        // Both spinner margins move down by the action bar height plus 50 dp, so the spinner
        // appears below the bars instead of under them.
        int offset = getActionBarHeight() + DimensionUtils.dpToPx(getContext(), 50.0F);
        swipeLayout.setProgressViewOffset(false, start + offset, end + offset);
        // Registers the list and the empty view as the swipeable children of the layout.
        swipeLayout.setSwipeableChildren(R.id.list, R.id.empty);

        // set theme color
        if (appContext.themeManager.isDarkTheme()) {
            // The background follows the theme.
            swipeLayout.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
        } else {
            swipeLayout.setBackgroundColor(getResources().getColor(R.color.main_background_light));
        }
    }

    @Override
    public void onDownMotionEvent() {
    }

    /**
     * Called when a touch ends. An UP scroll hides the floating button and the MainActivity
     * toolbar, and a DOWN scroll shows them. Each acts only when the state actually changes, so
     * repeated gestures do not repeat animations or observer calls.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            if (fabEnabled) {
                if (!fab.isHidden()) {
                    fab.hide(true);
                }
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (fabEnabled) {
                if (fab.isHidden()) {
                    fab.show(true);
                }
            }
        }

        if (mainActivity != null) {
            if (scrollState == ScrollState.UP) {
                if (mainActivity.isToolbarShown()) {
                    mainActivity.hideToolbar(null);
                    // The shared toolbar observer is told only after the toolbar has actually
                    // changed.
                    appContext.toolbarObserver.onHidden();
                }
            } else if (scrollState == ScrollState.DOWN) {
                if (!mainActivity.isToolbarShown()) {
                    mainActivity.showToolbar(null);
                    appContext.toolbarObserver.onShown();
                }
            }
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    /**
     * Implemented by the host activity; it receives the module, forum and topic ids of a tapped
     * topic.
     */
    public interface OnTopicSelectedListener {
        void onTopicSelected(Long moduleId, String forumId, String topicId);
    }
}
