/*
 * Form screen for a new conversation. The send button copies the three trimmed fields into the
 * public fields and calls submit(), whose background send() passes them to the forum manager.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.view.View;

import com.autonews.from.rss.light.R;

import app.core.service.ForumService.ActionResult;

/**
 * Sends a new conversation to one recipient; the result RESULT_FIRST_USER tells the conversation box to reload.
 */
public class ForumNewConversationActivity extends ForumFormActivity {
    public String recipient;
    public String subject;
    public String body;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum_new_conversation);
        findViewById(R.id.send_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recipient = text(R.id.recipient);
                subject = text(R.id.subject);
                body = text(R.id.body);
                submit();
            }
        });
    }

    @Override
    public ActionResult send() throws Exception {
        // The whole recipient field becomes the single element of the recipients array.
        return appContext.forumManager.newConversation(moduleId, new String[]{recipient}, subject, body);
    }

    @Override
    public void onSent() {
        // This is set before ForumFormActivity calls finish(), so the caller receives this code
        // with the finished screen.
        setResult(RESULT_FIRST_USER);
    }
}
