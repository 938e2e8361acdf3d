/*
 * Writes exceptions and other throwables to the Android error log under one "ForumReader" tag,
 * with their stack traces.
 */
package app.core.util;

import android.util.Log;

public final class LogUtils {
    private static final String TAG = "ForumReader";

    private LogUtils() {
    }

    public static void logException(Exception exception) {
        Log.e(TAG, "Exception", exception);
    }

    public static void logError(Throwable error) {
        Log.e(TAG, "Error", error);
    }
}
