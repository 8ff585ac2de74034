/*
 * Sets the refresh spinner to the theme's accent colour once, when the layout is built in code
 * from just a context.
 */
package org.valrivik.platform.android.ui;

import android.content.Context;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.valrivik.platform.android.utils.ThemeUtils;

/**
 * Pull-to-refresh in the theme's accent colour.
 */
public class ColorfulSwipeRefreshLayout extends SwipeRefreshLayout {

    public ColorfulSwipeRefreshLayout(Context context) {
        super(context);
        setColorSchemeColors(ThemeUtils.getThemeAccentColor(context));
    }
}
