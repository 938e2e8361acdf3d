/*
 * Hosts a ForumConversationBoxFragment for the module id taken from the launching intent, and
 * turns a selected conversation into a browser view of that conversation's page. The fragment is
 * added only on a fresh start, because after recreation the fragment manager restores the one
 * already there. The Up button finishes the screen.
 */
package com.wellaren.activity.forum;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.wellaren.context.ApplicationContext;
import com.wellaren.fragment.forum.ForumConversationBoxFragment;
import com.autonews.from.rss.light.R;

import app.core.data.forum.ForumConversation;
import app.core.service.ForumService;

/**
 * Hosts the conversation box of module ARG_MODULE_ID under an action bar with Up.
 */
public class ForumConversationBoxActivity extends AppCompatActivity implements ForumConversationBoxFragment.OnConversationSelectedListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum_host);
        // A saved state means the fragment was already restored into fragment_container, so adding
        // it again would stack a second box.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            // getLongExtra falls back to 0, so a missing extra passes module id 0 to the fragment.
            args.putLong("ARG_MODULE_ID", getIntent().getLongExtra("ARG_MODULE_ID", 0));
            ForumConversationBoxFragment fragment = new ForumConversationBoxFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Views the conversation's page on the forum site; the tapped row is forumState.currentConversation.
     */
    @Override
    public void onConversationSelected(Long moduleId, String conversationId) {
        ApplicationContext appContext = (ApplicationContext) getApplicationContext();
        ForumConversation conversation = appContext.forumState.currentConversation;
        // The site URL of the module is followed by the conversation page and the conversation's
        // id, so id 25 gives a URL ending in "/conversation.php?id=25".
        String url = ForumService.getSiteUrl(appContext.forumManager.getModule(moduleId)) + "/conversation.php?id=" + conversation.id;
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
