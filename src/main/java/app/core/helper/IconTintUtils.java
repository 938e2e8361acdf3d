package app.core.helper;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public final class IconTintUtils {
    private IconTintUtils() {
    }

    /**
     * Tints the menu item's icon with the color resource. An item without icon is left alone.
     */
    public static void tint(Context context, MenuItem item, int colorResId) {
        Drawable icon = item.getIcon();
        if (icon == null) {
            return;
        }
        Drawable wrapped = DrawableCompat.wrap(icon).mutate();
        DrawableCompat.setTint(wrapped, ContextCompat.getColor(context, colorResId));
        item.setIcon(wrapped);
    }
}
