/*
 * Form screen for a new topic. The post button copies the trimmed subject and body and calls
 * submit(). send() then posts them to the module from ARG_MODULE_ID and the forum from
 * ARG_FORUM_ID.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.view.View;

import com.autonews.from.rss.light.R;

import app.core.service.ForumService.ActionResult;

/**
 * Posts a new topic in forum ARG_FORUM_ID; the result RESULT_FIRST_USER tells the list to reload.
 */
public class ForumNewTopicActivity extends ForumFormActivity {
    public String subject;
    public String body;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum_new_topic);
        findViewById(R.id.post_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subject = text(R.id.subject);
                body = text(R.id.body);
                submit();
            }
        });
    }

    @Override
    public ActionResult send() throws Exception {
        // The forum id is read from the intent at send time rather than stored, so a missing extra
        // passes null.
        return appContext.forumManager.newTopic(moduleId, getIntent().getStringExtra("ARG_FORUM_ID"), subject, body);
    }

    @Override
    public void onSent() {
        // This is set before the base class finishes the screen, so the caller receives the code.
        setResult(RESULT_FIRST_USER);
    }
}
