/*
 * Builds the shared helpers once per process in onCreate, and screens reach them by casting
 * getApplicationContext() to this class. forumManager is built from this moduleManager instance,
 * so moduleManager must be created first.
 */
package com.wellaren.context;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;

import app.core.helper.AccountStore;
import app.core.helper.Analytics;
import app.core.helper.ForumState;
import app.core.helper.ThemeManager;
import app.core.helper.ToolbarObserver;
import app.core.service.ForumManager;
import app.core.service.ModuleManager;

/**
 * The app's Application (named in the manifest). It holds the helpers the screens share.
 */
public class ApplicationContext extends Application {
    public ModuleManager moduleManager;
    public ForumManager forumManager;
    public AccountStore accountStore;
    public ThemeManager themeManager;
    public ForumState forumState;
    public Analytics analytics;
    public ToolbarObserver toolbarObserver;

    @Override
    public void onCreate() {
        super.onCreate();
        // Fresco has to be initialized before any of its views are inflated, which is why this
        // call comes ahead of the helpers.
        Fresco.initialize(this);

        moduleManager = new ModuleManager(this);
        forumManager = new ForumManager(moduleManager);
        accountStore = new AccountStore(this);
        themeManager = new ThemeManager(this);
        forumState = new ForumState();
        analytics = new Analytics();
        toolbarObserver = new ToolbarObserver();
    }
}
