package app.core.util;

import android.graphics.Color;

public final class ColorParser {
    private ColorParser() {
    }

    /**
     * Parses "#RRGGBB", "#AARRGGBB" or a color name; throws IllegalArgumentException otherwise.
     */
    public static int parse(String color) {
        return Color.parseColor(color);
    }
}
