/*
 * Sign-in form. The button copies the trimmed login name and password and calls submit(). send()
 * makes the intent's module the active one and then logs in. On success, onSent() stores the
 * credentials for that module.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.view.View;

import com.autonews.from.rss.light.R;

import app.core.service.ForumService.ActionResult;

/**
 * Signs in to the module with a login name and password; a good login stores the account.
 */
public class ForumSignInActivity extends ForumFormActivity {
    public String loginName;
    public String password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum_sign_in);
        findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginName = text(R.id.login_name);
                password = text(R.id.password);
                submit();
            }
        });
    }

    @Override
    public ActionResult send() throws Exception {
        // This must come first, because login is called without a module id.
        appContext.moduleManager.setActiveModule(moduleId);
        return appContext.forumManager.login(loginName, password);
    }

    @Override
    public void onSent() {
        // This runs only after a successful login, so refused credentials are never stored.
        appContext.accountStore.save(appContext.forumManager.getModule(moduleId), loginName, password);
    }
}
