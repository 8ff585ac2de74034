/*
 * Reads a colour and a drawable from a Context's theme, tints drawables, and maps a
 * ThemePreference onto AppCompat's default night mode.
 */
package org.valrivik.platform.android.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public final class ThemeUtils {

    private ThemeUtils() {
    }

    public static int getThemeAccentColor(Context context) {
        // Index 0 below refers to this single requested attribute.
        TypedArray a = context.obtainStyledAttributes(new int[]{androidx.appcompat.R.attr.colorAccent});
        try {
            // The fixed colour is returned when the theme doesn't define colorAccent.
            return a.getColor(0, 0xFF008577);
        } finally {
            // The TypedArray must be recycled, and finally does it even if the read throws.
            a.recycle();
        }
    }

    public static Drawable tintDrawable(Context context, int drawableId, int color) {
        // mutate gives this drawable its own state, so the tint doesn't reach other drawables
        // loaded from the same resource.
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, drawableId).mutate());
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }

    public static Drawable tintDrawableWithAccent(Context context, int drawableId) {
        return tintDrawable(context, drawableId, getThemeAccentColor(context));
    }

    public static Drawable getSelectableItemBackground(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
        try {
            return a.getDrawable(0);
        } finally {
            a.recycle();
        }
    }

    /**
     * Makes the screens follow the dark-mode preference.
     */
    public static void applyThemePreference(ThemePreference preference) {
        // DARK forces night mode, LIGHT turns it off, and SYSTEM or null follows the device
        // setting.
        AppCompatDelegate.setDefaultNightMode(preference == ThemePreference.DARK ? AppCompatDelegate.MODE_NIGHT_YES
                : preference == ThemePreference.LIGHT ? AppCompatDelegate.MODE_NIGHT_NO : AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }
}
