/*
 * Allows vertical drags and no swipes. Each step of a drag swaps the rows in the adapter at once.
 * When the dragged row settles, ItemTouchHelper calls clearView, which runs the callback so the
 * caller can store the new order.
 */
package org.valrivik.platform.android.ui;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Long-press drag to reorder the rows of a RecyclerAdapter; the callback runs once a drag ends.
 */
public class ReorderingTouchHelper extends ItemTouchHelper.Callback {

    private final RecyclerAdapter<?> adapter;
    private final Runnable onReordered;

    public ReorderingTouchHelper(RecyclerAdapter<?> adapter, Runnable onReordered) {
        this.adapter = adapter;
        this.onReordered = onReordered;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // Up and down are drag directions; 0 turns swiping off.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder from,
                          @NonNull RecyclerView.ViewHolder to) {
        adapter.onItemMove(from.getAdapterPosition(), to.getAdapterPosition());
        // True tells ItemTouchHelper that the move took place.
        return true;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Runs after super.clearView has reset the row's view.
        onReordered.run();
    }
}
