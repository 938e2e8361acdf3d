/*
 * Shows search results by hosting a ForumTopicFragment in Search display mode. The module id and
 * the query are passed on from the launching intent, and the query also becomes the screen's
 * title. A selected topic is handed to MainActivity.openTopic with its module, forum and topic
 * ids.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.wellaren.activity.MainActivity;
import com.wellaren.fragment.forum.ForumTopicFragment;
import com.autonews.from.rss.light.R;

import app.core.constants.ForumDisplayModes.DisplayMode;

/**
 * Lists the topics of module ARG_MODULE_ID that match ARG_SEARCH_QUERY.
 */
public class ForumSearchActivity extends AppCompatActivity implements ForumTopicFragment.OnTopicSelectedListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum_host);
        setTitle(getIntent().getStringExtra("ARG_SEARCH_QUERY"));
        // On recreation the fragment manager restores the fragment, so it is added only on first
        // creation; the title is set every time because it is not part of the fragment.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putLong("ARG_MODULE_ID", getIntent().getLongExtra("ARG_MODULE_ID", 0));
            args.putString("ARG_SEARCH_QUERY", getIntent().getStringExtra("ARG_SEARCH_QUERY"));
            args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Search);
            ForumTopicFragment fragment = new ForumTopicFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
    }

    @Override
    public void onTopicSelected(Long moduleId, String forumId, String topicId) {
        MainActivity.openTopic(this, moduleId, forumId, topicId);
    }
}
