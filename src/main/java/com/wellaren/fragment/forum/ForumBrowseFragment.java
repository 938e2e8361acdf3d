/*
 * Builds its list view in code rather than from a layout. onCreateView reads ModuleId and ForumId,
 * pads and colours the list, and starts LoadForumsTask, whose result fills a ForumAdapter. A tap
 * hands the row's ForumInfo to openForum. openForum scans the module's forums for children to
 * choose the next fragment and replaces the parent's container with it. Browse fragments take the
 * keys ModuleId and ForumId, while topic fragments take the ARG_ keys.
 */
package com.wellaren.fragment.forum;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.wellaren.context.ApplicationContext;
import com.autonews.from.rss.light.R;

import app.core.constants.ForumDisplayModes.DisplayMode;
import app.core.data.forum.ForumInfo;
import app.core.util.DimensionUtils;
import app.core.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the child forums of ForumId ("-1" for the top level) of module ModuleId. A tap opens the
 * forum in the same container, on the back stack: another browse list when it has child forums or
 * is subOnly, else its topics.
 */
public class ForumBrowseFragment extends Fragment {
    public ApplicationContext appContext;
    public long moduleId;
    public String forumId;
    public ListView listView;
    public ForumAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        // getLong gives 0 when ModuleId is absent. ForumId has to be set, because the load task
        // calls forumId.equals, and a throw there ends in the error toast.
        moduleId = getArguments().getLong("ModuleId");
        forumId = getArguments().getString("ForumId");

        listView = new ListView(getActivity());
        // The rows start below the action bar and the tabs (50 + 4 dp) lying over the list
        TypedValue tv = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.actionBarSize, tv, true);
        // For example, an action bar of 56 dp at density 2 is 112 px; adding 54 dp (108 px) makes
        // the first row start 220 px down.
        int top = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics()) + DimensionUtils.dpToPx(appContext, 54);
        listView.setPadding(0, top, 0, 0);
        // Without this, rows would be cut off at the padding edge instead of scrolling under the
        // bars lying over the list.
        listView.setClipToPadding(false);
        // The list has no layout file, so its background follows the theme manager here.
        listView.setBackgroundColor(getResources().getColor(appContext.themeManager.isDarkTheme() ? R.color.main_background_dark : R.color.main_background_light));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter is set only when the load finishes, and the list has no rows before
                // then, so no tap can reach a null adapter.
                openForum(adapter.getItem(position));
            }
        });
        new LoadForumsTask().execute();
        return listView;
    }

    public void openForum(ForumInfo forum) {
        // hasChildren becomes true when any forum of the module names this forum as its parent.
        // The |= keeps the loop going over every forum without an early stop.
        boolean hasChildren = false;
        // This reads getModule(moduleId).forums directly, not getForums as the load task does, so
        // it runs on the main thread during the tap.
        for (ForumInfo f : appContext.forumManager.getModule(moduleId).forums) {
            hasChildren |= forum.id.equals(f.parentId);
        }
        Fragment fragment;
        Bundle args = new Bundle();
        // A subOnly forum opens as another browse list even when no forum names it as a parent.
        if (forum.subOnly || hasChildren) {
            fragment = new ForumBrowseFragment();
            args.putString("ForumId", forum.id);
            args.putLong("ModuleId", moduleId);
        } else {
            fragment = new ForumTopicFragment();
            args.putString("ARG_FORUM_ID", forum.id);
            args.putLong("ARG_MODULE_ID", moduleId);
            args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
        }
        fragment.setArguments(args);
        // The parent fragment manager owns forum_topic_root_frame, which holds this list.
        // Replacing there swaps the list out, and addToBackStack lets Back bring it back.
        getParentFragmentManager().beginTransaction()
                .replace(R.id.forum_topic_root_frame, fragment)
                .addToBackStack(null)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();
    }

    /**
     * Filters the result of getForums off the main thread and keeps only the direct children of
     * forumId, in the order getForums returns them.
     */
    public class LoadForumsTask extends AsyncTask<Void, Void, List<ForumInfo>> {
        @Override
        public List<ForumInfo> doInBackground(Void... params) {
            try {
                List<ForumInfo> children = new ArrayList<ForumInfo>();
                for (ForumInfo f : appContext.forumManager.getForums(moduleId)) {
                    // Calling equals on forumId lets a null parentId simply not match; with
                    // ForumId "-1", only forums whose parentId is "-1" are listed.
                    if (forumId.equals(f.parentId)) {
                        children.add(f);
                    }
                }
                return children;
            } catch (Exception ex) {
                LogUtils.logException(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(List<ForumInfo> children) {
            // The fragment may be detached by the time the load returns, and getActivity() and
            // getString would then fail, so the result is dropped.
            if (!isAdded()) {
                return;
            }
            // null means getForums threw. An empty list is not an error and just shows no rows.
            if (children == null) {
                Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                return;
            }
            adapter = new ForumAdapter(getActivity(), children);
            listView.setAdapter(adapter);
        }
    }

    public class ForumAdapter extends ArrayAdapter<ForumInfo> {
        public ForumAdapter(Context context, List<ForumInfo> forums) {
            super(context, 0, forums);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // The layout is chosen by theme only when a row is first inflated; recycled rows
                // keep the layout they were inflated with.
                convertView = LayoutInflater.from(getContext()).inflate(appContext.themeManager.isDarkTheme()
                        ? R.layout.forum_browse_item_card_dark : R.layout.forum_browse_item_card_light, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.title)).setText(getItem(position).name);
            return convertView;
        }
    }
}
