/*
 * Converts dp to whole pixels with the display density; for example 12 dp at density 2.75 gives
 * round(33.0) = 33 px.
 */
package app.core.util;

import android.content.Context;

public final class DimensionUtils {
    private DimensionUtils() {
    }

    /** Density-independent pixels to whole pixels, rounded. */
    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
