package com.wellaren.fragment.forum;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.autonews.from.rss.light.R;

/**
 * A tab's root: its one container (forum_topic_root_frame) holds the tab's first fragment, a
 * ForumBrowseFragment when the arguments name a ForumId, else a ForumTopicFragment, and the forums
 * that these open in turn.
 */
public class ForumRootFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_root, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState == null) {
            Fragment child = getArguments().containsKey("ForumId") ? new ForumBrowseFragment() : new ForumTopicFragment();
            child.setArguments(getArguments());
            getChildFragmentManager().beginTransaction().replace(R.id.forum_topic_root_frame, child).commit();
        }
    }
}
