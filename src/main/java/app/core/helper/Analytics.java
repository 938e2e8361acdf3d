package app.core.helper;

import android.util.Log;

import app.core.constants.ForumDisplayModes.ScreenName;

public class Analytics {
    private static final String TAG = "Analytics";

    // The analytics service is not rebuilt: screens are only written to the log.
    public void trackScreen(ScreenName screenName) {
        Log.d(TAG, "screen " + screenName);
    }
}
