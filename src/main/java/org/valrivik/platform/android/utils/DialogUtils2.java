package org.valrivik.platform.android.utils;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.annimon.stream.function.Consumer;
import com.annimon.stream.function.Function;

import java.util.List;

import org.valrivik.platform.android.ui.BooleanSettingHolder;
import org.valrivik.platform.android.ui.CellDefiner;
import org.valrivik.platform.android.ui.RecyclerAdapter;

public final class DialogUtils2 {

    private DialogUtils2() {
    }

    /**
     * A dialog whose body lists the items, each drawn by the cell definer. The caller sets the
     * title and buttons on the builder.
     */
    public static <T> AlertDialog createDialog(Context context, Consumer<AlertDialog.Builder> customizer,
                                               List<T> items, CellDefiner<T> cellDefiner) {
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        RecyclerAdapter<T> adapter = new RecyclerAdapter<>(cellDefiner);
        adapter.setItems(items);
        list.setAdapter(adapter);
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setView(list);
        customizer.accept(builder);
        return builder.create();
    }

    /**
     * Shows one switch per item; the function describes each switch and what toggling it does.
     */
    public static <T> void showTogglePopup(Context context, Consumer<AlertDialog.Builder> customizer, List<T> items,
                                           Function<T, BooleanSettingHolder> toHolder) {
        createDialog(context, customizer, items, BooleanSettingHolder.getCellDefiner(toHolder)).show();
    }
}
