package app.core.helper;

import android.graphics.Color;

public final class ColorUtils {
    private ColorUtils() {
    }

    /**
     * Moves each RGB channel towards black by fraction (0..1); alpha is kept.
     */
    public static int darken(int color, double fraction) {
        double factor = 1.0 - fraction;
        int red = (int) Math.round(Color.red(color) * factor);
        int green = (int) Math.round(Color.green(color) * factor);
        int blue = (int) Math.round(Color.blue(color) * factor);
        return Color.argb(Color.alpha(color), red, green, blue);
    }
}
