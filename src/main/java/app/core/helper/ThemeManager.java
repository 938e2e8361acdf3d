/*
 * Reads the dark-theme flag and two color strings from resources once, in the constructor.
 * MainActivity turns the color strings into colors with ColorParser.
 */
package app.core.helper;

import android.content.Context;

import com.autonews.from.rss.light.R;

/**
 * The app's theme, from the settings resources.
 */
public class ThemeManager {
    public static class Theme {
        /**
         * A color string such as "#RRGGBB", which ColorParser.parse accepts.
         */
        public String ActionBarBgColor;
        public String FloatActionButtonBgColor;
    }

    private final boolean darkTheme;
    private final Theme theme;

    /**
     * Values are fixed for this instance, so a later resource change needs a new ThemeManager.
     */
    public ThemeManager(Context context) {
        darkTheme = context.getResources().getBoolean(R.bool.dark_theme);
        theme = new Theme();
        theme.ActionBarBgColor = context.getString(R.string.action_bar_bg_color);
        theme.FloatActionButtonBgColor = context.getString(R.string.float_action_button_bg_color);
    }

    public boolean isDarkTheme() {
        return darkTheme;
    }

    public Theme getTheme() {
        return theme;
    }
}
