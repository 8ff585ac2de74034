/*
 * Sets a view's foreground drawable by calling View.setForeground directly.
 */
package org.valrivik.platform.android.utils;

import android.graphics.drawable.Drawable;
import android.view.View;

public final class ViewUtils {

    private ViewUtils() {
    }

    public static void setForegroundCompat(View view, Drawable drawable) {
        view.setForeground(drawable);
    }
}
