/*
 * Gathers the parts of one cell kind; each part is optional except the baker, which createView
 * needs. bind runs in a fixed order: the per-id binder on each listed sub-view, then the click
 * listener, then the main binder on the whole cell, so the main binder can override what the
 * earlier steps set. The constructors chain through the baker-only one, and the setters can
 * replace any part later.
 */
package org.valrivik.platform.android.ui;

import android.view.View;
import android.view.ViewGroup;

import com.annimon.stream.function.BiConsumer;
import com.annimon.stream.function.Consumer;

import org.valrivik.platform.android.utils.lambdas.TriConsumer;

/**
 * One kind of RecyclerView cell: how its view is made, which of its sub-views are bound one by
 * one, how the whole cell is bound, and what a tap on it does.
 */
public class CellDefiner<T> {

    private Baker.Iface baker;
    /**
     * Empty by default, so the loop in bind does nothing when no ids are given.
     */
    private int[] uiElementIds = new int[0];
    /**
     * Called with the id, the item and the sub-view found under that id; the sub-view is null when
     * the cell has no view with that id.
     */
    private TriConsumer<Integer, T, View> binder;
    private BiConsumer<T, View> mainCellViewBinder;
    private Consumer<T> onClickListener;

    public CellDefiner() {
    }

    public CellDefiner(Baker.Iface baker) {
        this.baker = baker;
    }

    public CellDefiner(Baker.Iface baker, BiConsumer<T, View> mainCellViewBinder) {
        this(baker);
        this.mainCellViewBinder = mainCellViewBinder;
    }

    public CellDefiner(Baker.Iface baker, int[] uiElementIds, TriConsumer<Integer, T, View> binder) {
        this(baker);
        this.uiElementIds = uiElementIds;
        this.binder = binder;
    }

    public CellDefiner(Baker.Iface baker, int[] uiElementIds, TriConsumer<Integer, T, View> binder,
                       BiConsumer<T, View> mainCellViewBinder) {
        this(baker, uiElementIds, binder);
        this.mainCellViewBinder = mainCellViewBinder;
    }

    public CellDefiner(Baker.Iface baker, int[] uiElementIds, TriConsumer<Integer, T, View> binder,
                       Consumer<T> onClickListener) {
        this(baker, uiElementIds, binder);
        this.onClickListener = onClickListener;
    }

    public void setBaker(Baker.Iface baker) {
        this.baker = baker;
    }

    public void setUiElementIds(int[] uiElementIds) {
        this.uiElementIds = uiElementIds;
    }

    public void setBinder(TriConsumer<Integer, T, View> binder) {
        this.binder = binder;
    }

    public void setMainCellViewBinder(BiConsumer<T, View> mainCellViewBinder) {
        this.mainCellViewBinder = mainCellViewBinder;
    }

    public void setOnClickListener(Consumer<T> onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * A baker must be set before the adapter asks for views.
     */
    View createView(ViewGroup parent) {
        return baker.bake(parent);
    }

    void bind(T item, View cell) {
        // Without a binder the listed ids are skipped.
        if (binder != null) {
            for (int id : uiElementIds) {
                binder.accept(id, item, cell.findViewById(id));
            }
        }
        if (onClickListener != null) {
            // Each bind sets a new listener that holds this item, so a tap on a recycled cell
            // reaches its current item.
            cell.setOnClickListener(v -> onClickListener.accept(item));
        }
        // Runs last, after the sub-views and the click listener are set.
        if (mainCellViewBinder != null) {
            mainCellViewBinder.accept(item, cell);
        }
    }
}
