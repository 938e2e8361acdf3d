/*
 * Shows a paged list of conversations for one forum module, fetching each page in the background
 * and appending it when the user scrolls to the bottom. onAttach takes the host activity as the
 * selection listener, onCreate sets appContext, and onActivityCreated wires the views and starts
 * the first ConversationLoadTask. The refresh item, the scroll listener and a new-conversation
 * result each start another task. Tasks, listeners and menu code share the fields pageIndex,
 * hasMore, adapter and loadTask. Tapping a row stores that conversation in appContext.forumState
 * and passes its id to the host activity.
 */
package com.wellaren.fragment.forum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.wellaren.activity.forum.ForumNewConversationActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.context.ApplicationContext;
import com.autonews.from.rss.light.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

import app.core.service.ForumService.ListResult;
import app.core.data.forum.ConversationPage;
import app.core.data.forum.ForumConversation;
import app.core.data.forum.ForumModule;
import app.core.helper.IconTintUtils;
import app.core.util.ColorParser;
import app.core.util.DateUtils;
import app.core.util.DimensionUtils;
import app.core.util.LogUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ForumConversationBoxFragment extends Fragment {
    /**
     * The host activity, set in onAttach; openConversation reports each tapped row through it.
     */
    public OnConversationSelectedListener listener;
    public long moduleId;
    public ApplicationContext appContext;

    /**
     * Index of the last page loaded, where -1 means none yet. The next task requests pageIndex +
     * 1, so after two successful loads it is 1 and the next request is for page 2.
     */
    public int pageIndex = -1;
    /**
     * Rows asked for per request; a page shorter than this ends paging.
     */
    public int pageSize = 20;
    /**
     * Set false once a page comes back short, which stops the scroll listener from requesting more
     * and removes the footer.
     */
    public boolean hasMore = true;
    public boolean loading = false;

    public ListView listView;
    public TextView emptyView;
    public ConversationAdapter adapter;
    public ConversationLoadTask loadTask;
    public ForumModule forum;
    public View footerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with no parent, so the container is not used to resolve the root's layout
        // parameters.
        return inflater.inflate(R.layout.forum_conversation_box, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);

        try {
            MenuItem menuRefresh = menu
                    .findItem(R.id.menu_refresh);
            MenuItem menuNewConversation = menu
                    .findItem(R.id.menu_new_conversation);

            // Only an action bar colour of exactly white gives the icons a white tint; any other
            // colour gives grey600. An exception, for example from a missing theme, is logged and
            // the items keep their icons as inflated.
            int backgroundColor = ColorParser.parse(appContext.themeManager
                    .getTheme().ActionBarBgColor);
            if (backgroundColor == Color.WHITE) {
                menuRefresh.setIcon(R.drawable.refresh);
                IconTintUtils.tint(appContext,
                        menuRefresh, R.color.white);
                menuNewConversation.setIcon(R.drawable.pencil_outline);
                IconTintUtils.tint(appContext, menuNewConversation, R.color.white);
            } else {
                menuRefresh.setIcon(R.drawable.refresh);
                IconTintUtils.tint(appContext,
                        menuRefresh, R.color.grey600);

                menuNewConversation.setIcon(R.drawable.pencil_outline);
                IconTintUtils.tint(appContext, menuNewConversation, R.color.grey600);
            }

        } catch (Exception ex) {
            LogUtils.logException(ex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_refresh) {
            // Refresh does nothing while a task is still running, so a second press cannot start
            // overlapping loads.
            if (loadTask == null
                    || loadTask.getStatus() ==
                    AsyncTask.Status.FINISHED) {
                // Clearing the rows and hiding both views leaves only the progress bar showing
                // until the new first page arrives.
                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }

                // Resetting to -1 makes the task fetch page 0, and onPreExecute then restores
                // hasMore and the footer.
                pageIndex = -1;
                loadTask = new ConversationLoadTask();
                loadTask.execute();
            }
        }

        if (id == R.id.menu_new_conversation) {
            // A signed-out user is sent to sign-in instead. That activity is started without a
            // request code, so returning from it does not reload the list.
            if (forum.isSignedIn()) {
                Intent i = new Intent(appContext,
                        ForumNewConversationActivity.class);
                i.putExtra("ARG_MODULE_ID", moduleId);
                // Request code 8 must match the check in onActivityResult. There, a result code of
                // RESULT_FIRST_USER reloads from the first page.
                startActivityForResult(i, 8);
            } else {
                Intent i = new Intent(appContext, ForumSignInActivity.class);
                i.putExtra("ARG_MODULE_ID", moduleId);
                startActivity(i);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final View rootView = this.getView();

        // Any failure here is logged, and the fragment stays partly set up. For example, missing
        // arguments leave listView and forum null.
        try {

            // Needs a host that is an AppCompatActivity with a support action bar; otherwise the
            // exception is caught and logged below.
            ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setHomeButtonEnabled(true);

            // The module id is used for every fetch and passed on to the activities this fragment
            // starts.
            moduleId = this.getArguments().getLong("ARG_MODULE_ID");

            forum = appContext.forumManager.getModule(moduleId);

            // The empty view stays hidden until a load finishes and finds no rows.
            emptyView = rootView.findViewById(R.id.empty);
            emptyView.setVisibility(View.GONE);

			if (appContext.themeManager.isDarkTheme())
			{
				emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
			}
			else
			{
				emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
			}

            listView = rootView.findViewById(R.id.list);
            listView.setVisibility(View.GONE);

            // The spacer header is the action bar height plus 2dp tall, so the first row starts
            // below that space. Its minimum height is the action bar height alone.
            View space = new View(getActivity());
            space.setLayoutParams(new ListView.LayoutParams(
                    ListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + DimensionUtils.dpToPx(appContext, 2.0F)));
            space.setMinimumHeight(getActionBarHeight());
            // A clickable header view takes its own clicks, and one that is not selectable takes no
            // key, so onItemClick is not fired for position 0. That would otherwise map to item -1
            // in openConversation. The footer is added the same way.
            space.setClickable(true);
            listView.addHeaderView(space, null, false);


            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    openConversation(position);
                }
            });

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView listView,
                                                 int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {
                    // After the last page, scrolling never requests more.
                    if (!hasMore) {
                        return;
                    }

                    // Sometimes visibleItemCount==0
                    if (visibleItemCount == 0
                            || totalItemCount == 0)
                        return;

                    // Check if loading the last item
                    if (firstVisibleItem
                            + visibleItemCount == totalItemCount && !loading) {

                        // A page is requested only when an earlier task exists and has finished.
                        // For example, with 20 rows plus header and footer, totalItemCount is 22,
                        // and first 12 plus visible 10 reaches 22, so the next page starts.
                        if (loadTask == null
                                || loadTask
                                .getStatus() != AsyncTask.Status.FINISHED) {
                            return;
                        }

                        loadTask = new ConversationLoadTask();
                        loadTask.execute();
                    }
                }
            });

            // The loading footer sits below the rows while more pages may come.
            // ConversationLoadTask removes it after a short page.
            if (hasMore) {
                footerView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView, null, false);
            }

            // When the view is rebuilt with a finished task, the kept adapter is reattached
            // without fetching again. While a task is still running nothing is set here, because
            // onPostExecute attaches the adapter when it completes.
            if (loadTask != null) {
                if (loadTask.getStatus() == AsyncTask.Status.FINISHED) {
                    // finish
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
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // No task has run yet, so the first page is loaded.
                loadTask = new ConversationLoadTask();
                loadTask.execute();
            }

        } catch (Exception ex) {
            LogUtils.logException(ex);
        }
    }

    /**
     * Fades the progress bar out. ProgressHideListener sets it to GONE only when the animation
     * ends, so it stays in layout during the fade.
     */
    public final void hideProgressBar()
    {
        try {
            View view = getView();
            // With no view, for example after the view is destroyed, nothing is done.
            if (view != null) {
                final ProgressBar progressBar = view
                        .findViewById(R.id.progress);
                Animation animationFadeOut = AnimationUtils.loadAnimation(getActivity(),
                        R.anim.fade_out_fast);
                animationFadeOut
                        .setAnimationListener(new ProgressHideListener(progressBar));

                progressBar.startAnimation(animationFadeOut);
            }
        } catch (Exception ex) {
            LogUtils.logException(ex);
        }
    }

    /**
     * Shows the list when it holds rows, otherwise the empty view.
     */
    public final void showListOrEmptyView() {
        if (adapter != null && adapter.getCount() > 0) {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the bar at once with no animation. If the fragment has no view, getView() returns null
     * and the exception is logged.
     */
    public final void showProgressBar()
    {
        try {
            final ProgressBar progressBar = getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            LogUtils.logException(ex);
        }
    }

    /**
     * Hides its progress bar when the fade-out animation ends; the other two callbacks do nothing.
     */
    public class ProgressHideListener implements Animation.AnimationListener {

        public ProgressBar progressBar;

        public ProgressHideListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result for the new-conversation request with RESULT_FIRST_USER reloads; any other
        // result leaves the list as it is.
        if(requestCode == 8 && resultCode == Activity.RESULT_FIRST_USER) {
            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }

            pageIndex = -1;
            // A load still running is cancelled, so that its page does not land in the new rows
            if (loadTask != null) {
                loadTask.cancel(false);
            }
            loadTask = new ConversationLoadTask();
            loadTask.execute();
        }
    }

    /**
     * Fetches page pageIndex + 1 on a background thread. The UI and shared fields are changed only
     * in onPreExecute and onPostExecute, which run on the main thread.
     */
    public class ConversationLoadTask extends
            AsyncTask<Void, Void, ListResult<ConversationPage>> {

        @Override
        public void onPreExecute() {
            // A reload from page 0 may page again: hasMore turns true and the footer comes back,
            // as in onActivityCreated.
            if (pageIndex == -1) {
                hasMore = true;
                if (listView.getFooterViewsCount() == 0) {
                    footerView = LayoutInflater.from(getActivity()).inflate(
                            R.layout.footer_loading, listView, false);
                    listView.addFooterView(footerView, null, false);
                }
            }
            // The empty view is hidden while loading so it does not show beside the progress bar.
            emptyView.setVisibility(View.GONE);
            showProgressBar();
        }

        @Override
        public ListResult<ConversationPage> doInBackground(Void... arg0) {
            try {
                // The page is worked out when the task runs, so after a reset to -1 it asks for
                // page 0.
                int newIndex = pageIndex + 1;
                return appContext.forumManager
                        .getConversations(moduleId, newIndex, pageSize);
            } catch (Exception ex) {
                // Any exception becomes a null result, which onPostExecute treats as a failure and
                // answers with the generic message.
                LogUtils.logException(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(ListResult<ConversationPage> result) {

            // A result that arrives after the fragment is detached is dropped, so pageIndex is not
            // advanced and no view is touched.
            if (!isAdded())
                return;

            // On failure a message is shown, and the list is hidden unless earlier pages are shown.
            // The server's message is used when it is non-empty, otherwise a generic one.
            if (result == null || !result.success || result.data == null
                    || result.data.conversations == null
                    || result.data.conversations.size() < 0) {
                // error
                showListOrEmptyView();
                String message;
                if (result != null && result.message != null
                        && result.message.length() > 0) {
                    message = result.message;
                } else {
                    message = getString(R.string.standard_error_message);
                }

                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG)
                        .show();
            } else {
                // pageIndex advances only on success, so a failed page is requested again with the
                // same index next time.
                pageIndex++;

                // The first successful page creates the adapter over the returned list, with a
                // dark or light card layout picked from the theme. ArrayAdapter keeps that list as
                // its backing list, so rows added later also appear in conversations, which
                // getView reads.
                if (adapter == null) {
                    if (appContext.themeManager.isDarkTheme()) {
                        adapter = new ConversationAdapter(appContext,
                                R.layout.forum_conversation_box, result.data.conversations,
                                R.layout.forum_conversation_box_card_dark);
                    } else {
                        adapter = new ConversationAdapter(appContext,
                                R.layout.forum_conversation_box, result.data.conversations,
                                R.layout.forum_conversation_box_card_light);
                    }
                    listView.setAdapter(adapter);
                } else {
                    // Later pages are appended. If the list view has no adapter, for example after
                    // its view was rebuilt, the adapter is attached again.
                    adapter.addAll(result.data.conversations);
                    if (listView.getAdapter() == null) {
                        listView.setAdapter(adapter);
                    }
                }

                // With a page size of 20, a page of 13 rows ends paging. A full page of 20 keeps
                // hasMore true, so one more request is made and may return no rows.
                if (result.data.conversations.size() < pageSize) {
                    hasMore = false;
                }

                // The footer is removed once there are no more pages. A reload from page 0 adds it
                // again in onPreExecute.
                if (!hasMore) {
                    listView.removeFooterView(footerView);
                }

                showListOrEmptyView();

                // After the first page the list scrolls to the first row below the header.
                if (pageIndex == 0) {
                    listView.setSelectionAfterHeaderView();
                }

                loading = false;

                hideProgressBar();
            }

            hideProgressBar();
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Binds each ForumConversation to a card row, with the layout given at construction and
     * colours chosen from the current theme.
     */
    public class ConversationAdapter extends ArrayAdapter<ForumConversation> {

        public ApplicationContext appContext;
        public List<ForumConversation> conversations;
        public LayoutInflater inflater;
        public int layoutResId;

        public ConversationAdapter(Context context, int layoutResourceId,
                                   List<ForumConversation> items, int layoutSource) {
            super(context, layoutResourceId, items);
            // The context's application object must be ApplicationContext, which supplies the
            // theme manager read in getView.
            appContext = (ApplicationContext) context.getApplicationContext();
            this.conversations = items;
            layoutResId = layoutSource;
            inflater = (LayoutInflater) appContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {

                ViewHolder holder;
                // A new row caches its child views in a ViewHolder tag, and a recycled row reads
                // them back, so findViewById runs only once for each row view.
                if (convertView == null) {
                    convertView = inflater
                            .inflate(layoutResId, null, false);
                    holder = new ViewHolder();
                    holder.authorView = convertView
                            .findViewById(R.id.conversationauthor);
                    holder.timeView = convertView
                            .findViewById(R.id.conversationtime);
                    holder.titleView = convertView
                            .findViewById(R.id.conversationtitle);
                    holder.contentView = convertView
                            .findViewById(R.id.shortcontent);
                    holder.iconView = convertView
                            .findViewById(R.id.usericon);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                // Bind the data efficiently with the holder.
                ForumConversation item = conversations.get(position);

                // item.users maps author names to maps of user fields. The "icon_url" value is
                // read as a String and "username" as bytes, decoded with the platform default
                // charset.
                String icon = null;
                String author = null;
                if (item.users != null) {
                    if (item.users.containsKey(item.authorName)) {
                        if (((HashMap<String, Object>) item.users.get(item.authorName))
                                .containsKey("icon_url")) {
                            icon = (String) ((HashMap<String, Object>) item.users
                                    .get(item.authorName)).get("icon_url");
                        }

                        if (((HashMap<String, Object>) item.users.get(item.authorName))
                                .containsKey("username")) {
                            byte[] byteArray = (byte[]) ((HashMap<String, Object>) item.users
                                    .get(item.authorName)).get("username");
                            author = new String(byteArray);
                        }
                    }
                }

                if (icon != null && icon.length() > 0) {
                    Uri imageUri = Uri.parse(icon);

                    // Passing the old controller lets Fresco reuse it for a recycled row instead
                    // of building one from nothing.
                    DraweeController controller = Fresco.newDraweeControllerBuilder()
                            .setOldController(holder.iconView.getController())
                            .setAutoPlayAnimations(true)
                            .setUri(imageUri)
                            .build();
                    holder.iconView.setController(controller);
                } else {
                    // A row with no icon URL gets the default avatar for the current theme, which
                    // also replaces any image left from recycling.
                    if (appContext.themeManager.isDarkTheme()) {
                        holder.iconView
                                .setImageResource(R.drawable.default_avatar_dark);
                    } else {
                        holder.iconView
                                .setImageResource(R.drawable.default_avatar_light);
                    }
                }

                // With no decoded username, the raw authorName is shown.
                if (author == null) {
                    author = item.authorName;
                }

                holder.authorView.setText(author);

                if (item.date != null) {
                    holder.timeView.setVisibility(View.VISIBLE);
                    // A date from today shows only the time, and any other day shows the date,
                    // both in the device's default time zone.
                    if (DateUtils.isSameDay(item.date,
                            new Date())) {
                        holder.timeView.setText(DateUtils.formatTime(
                                appContext, item.date,
                                TimeZone.getDefault()));
                    } else {
                        holder.timeView.setText(DateUtils.formatDate(
                                appContext, item.date,
                                TimeZone.getDefault()));
                    }
                } else {
                    // Clearing the text keeps a recycled row from showing the previous item's
                    // time.
                    holder.timeView.setVisibility(View.VISIBLE);
                    holder.timeView.setText("");
                }

                // Colours are set on every bind, so each row, recycled or new, matches the theme
                // in use now.
                if (appContext.themeManager.isDarkTheme()) {
                    holder.titleView.setTextColor(appContext.getResources()
                            .getColor(R.color.theme_dark_title));
                    holder.timeView.setTextColor(appContext.getResources()
                            .getColor(R.color.theme_dark_footer));
                    holder.authorView.setTextColor(appContext.getResources()
                            .getColor(R.color.theme_dark_footer));
                    holder.contentView.setTextColor(appContext.getResources()
                            .getColor(R.color.theme_dark_footer));
                } else {
                    holder.titleView.setTextColor(appContext.getResources()
                            .getColor(R.color.theme_light_title));
                    holder.timeView.setTextColor(appContext.getResources()
                            .getColor(R.color.theme_light_footer));
                    holder.authorView.setTextColor(appContext.getResources()
                            .getColor(R.color.theme_light_footer));
                    holder.contentView.setTextColor(appContext.getResources()
                            .getColor(R.color.theme_light_footer));
                }

                // An empty or null title hides the title view. contentView gets a colour but no
                // text in this method.
                if (item.title != null && item.title.length() > 0) {
                    holder.titleView.setVisibility(View.VISIBLE);
                    holder.titleView.setText(item.title);
                } else {
                    holder.titleView.setVisibility(View.GONE);
                }

            } catch (Exception ex) {
                // A failed bind is logged and the row is returned as far as it was filled.
                LogUtils.logException(ex);
            }

            return convertView;
        }
    }

    // Reads the action bar size attribute from the activity's theme.
    public int getActionBarHeight() {
        final TypedValue tv = new TypedValue();
        int[] attrs = {R.attr.actionBarSize};
        TypedArray styledAttributes = getActivity().obtainStyledAttributes(tv.data, attrs);
        // Gives -1 when the attribute cannot be resolved.
        int actionBarHeight = styledAttributes.getDimensionPixelSize(0, -1);
        styledAttributes.recycle();
        return actionBarHeight;
    }

    /**
     * Caches a card row's child views so getView can rebind a recycled row without looking them up
     * again.
     */
    public class ViewHolder {
        public SimpleDraweeView iconView;
        public TextView timeView;
        public TextView contentView;
        public TextView titleView;
        public TextView authorView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host that does not implement the listener fails attachment with a
            // ClassCastException that names the activity.
            listener = (OnConversationSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnConversationSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // appContext is set here, before onActivityCreated and the menu callbacks read it. The
        // application object must be an ApplicationContext.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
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
    public void onResume() {
        super.onResume();
        // The menu is made visible again on each resume.
        setMenuVisibility(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem refresh = menu.findItem(R.id.menu_refresh);
        // Refresh is enabled each time the menu is prepared; onOptionsItemSelected still ignores
        // presses while a load runs.
        refresh.setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * The host activity implements this to open the chosen conversation.
     */
    public interface OnConversationSelectedListener {

        void onConversationSelected(Long moduleId, String conversationId);

    }

    public final void openConversation(int position) {
        // List positions count the header, so position 1 is adapter item 0. The conversation is
        // stored in forumState before the listener is called, so the receiver can read it there.
        ForumConversation conversation = adapter.getItem(position - 1);
        appContext.forumState.currentConversation = conversation;
        listener.onConversationSelected(moduleId, conversation.id);
    }
}
