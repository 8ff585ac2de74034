/*
 * Keeps a list of items and, for each row, maps the item to a view type, then uses the definer
 * registered for that type, or the default, to create and bind the row's view. The add, remove and
 * move methods change the list and report the exact change to RecyclerView. setItems only swaps
 * the list reference and sends no notification, so the caller must notify.
 */
package org.valrivik.platform.android.ui;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.annimon.stream.function.Function;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list adapter whose rows are drawn by CellDefiners, chosen per row by the view type mapper.
 * A view type without its own definer uses the default one.
 */
public class RecyclerAdapter<T> extends RecyclerView.Adapter<RecyclerAdapter.ViewHolder> {

    private CellDefiner<T> defaultDefiner;
    /**
     * definerFor casts these to CellDefiner<T>, so the mapper must give a subtype's definer only
     * items of that subtype.
     */
    private final SparseArray<CellDefiner<? extends T>> definers = new SparseArray<>();
    private Function<T, Integer> viewTypeMapper;
    /**
     * getItems hands out this live list; changes made through it send no notifications.
     */
    private List<T> items = new ArrayList<>();

    public RecyclerAdapter() {
    }

    public RecyclerAdapter(CellDefiner<T> defaultDefiner) {
        this.defaultDefiner = defaultDefiner;
    }

    public void setCellDefinerForType(int viewType, CellDefiner<? extends T> definer) {
        definers.put(viewType, definer);
    }

    public void setViewTypeMapper(Function<T, Integer> viewTypeMapper) {
        this.viewTypeMapper = viewTypeMapper;
    }

    public List<T> getItems() {
        return items;
    }

    public void setItems(List<T> items) {
        this.items = items;
    }

    /**
     * The position must be within the list, or List.remove throws.
     */
    public void onItemDismiss(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }

    public void onItemAdd(int position, T item) {
        items.add(position, item);
        notifyItemInserted(position);
    }

    /**
     * Swaps the two rows; for neighbours such as 2 and 3 this is the same as moving one past the
     * other.
     */
    void onItemMove(int from, int to) {
        Collections.swap(items, from, to);
        notifyItemMoved(from, to);
    }

    @SuppressWarnings("unchecked")
    private CellDefiner<T> definerFor(int viewType) {
        CellDefiner<T> definer = (CellDefiner<T>) definers.get(viewType);
        // Gives null when neither a type definer nor a default is set, and creating or binding
        // then fails.
        return definer != null ? definer : defaultDefiner;
    }

    @Override
    public int getItemViewType(int position) {
        // With no mapper every row is type 0, so the default definer is used unless one is
        // registered for type 0.
        return viewTypeMapper == null ? 0 : viewTypeMapper.apply(items.get(position));
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(definerFor(viewType).createView(parent));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Uses the holder's view type, so a row is bound by the same definer that created its
        // view.
        definerFor(holder.getItemViewType()).bind(items.get(position), holder.itemView);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
