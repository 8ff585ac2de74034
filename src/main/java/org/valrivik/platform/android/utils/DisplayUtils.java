/*
 * Converts between dp and pixels with the display density, rounding to the nearest whole number.
 */
package org.valrivik.platform.android.utils;

import android.content.Context;
import android.util.DisplayMetrics;

import androidx.core.util.Pair;

public final class DisplayUtils {

    private DisplayUtils() {
    }

    public static int dp2px(float density, int dp) {
        // For example, 16dp at density 2.75 is 44px.
        return Math.round(dp * density);
    }

    /**
     * The width and height of the display, in dp.
     */
    public static Pair<Integer, Integer> getDisplayDimensions(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // For example, 1080px wide at density 2.625 is 411.4, which rounds to 411dp.
        return new Pair<>(Math.round(metrics.widthPixels / metrics.density), Math.round(metrics.heightPixels / metrics.density));
    }
}
