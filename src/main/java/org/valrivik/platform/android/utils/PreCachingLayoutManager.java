package org.valrivik.platform.android.utils;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Lays out one extra screen height ahead, so rows just below the fold are ready when scrolled to.
 */
public class PreCachingLayoutManager extends LinearLayoutManager {

    private final int extraSpace;

    public PreCachingLayoutManager(Context context) {
        super(context);
        // In pixels and read once. For example, a 2400 px tall screen gives 2400 px extra.
        extraSpace = context.getResources().getDisplayMetrics().heightPixels;
    }

    @Override
    protected int getExtraLayoutSpace(RecyclerView.State state) {
        // Applies to every layout pass, not only while scrolling.
        return extraSpace;
    }
}
