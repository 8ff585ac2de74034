/*
 * Puts a cell's root-view creation behind one interface, so a view can come from a layout or from
 * code.
 */
package org.valrivik.platform.android.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Makes the root view of a cell.
 */
public final class Baker {

    private Baker() {
    }

    public interface Iface {
        View bake(ViewGroup parent);
    }

    public static Iface of(int layoutId) {
        // attachToRoot is false because RecyclerView attaches the view itself; the parent only
        // supplies its layout params.
        return parent -> LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
    }
}
