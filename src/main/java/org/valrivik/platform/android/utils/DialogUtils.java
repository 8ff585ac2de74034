package org.valrivik.platform.android.utils;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.annimon.stream.function.Consumer;
import com.annimon.stream.function.Function;

import java.util.Calendar;
import java.util.List;

import org.valrivik.platform.android.ui.BooleanSettingHolder;
import org.valrivik.platform.android.ui.CellDefiner;
import org.valrivik.platform.android.ui.RecyclerAdapter;

public final class DialogUtils {

    private DialogUtils() {
    }

    /**
     * A message with an OK button; onDismiss runs however the dialog goes away.
     */
    public static void alert(Context context, String title, String message, Runnable onDismiss) {
        // The OK button has no listener of its own; it only dismisses.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(dialog -> onDismiss.run())
                .show();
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
        // Runs after setView, so the customizer may also replace the list.
        customizer.accept(builder);
        // Created but not shown. Showing it is up to the caller.
        return builder.create();
    }

    /**
     * Shows one switch per item; the function describes each switch and what toggling it does.
     */
    public static <T> void showTogglePopup(Context context, Consumer<AlertDialog.Builder> customizer, List<T> items,
                                           Function<T, BooleanSettingHolder> toHolder) {
        createDialog(context, customizer, items, BooleanSettingHolder.getCellDefiner(toHolder)).show();
    }

    /**
     * Asks to confirm; the answer is true for OK, false for cancel or dismissal.
     */
    public static void confirm(Context context, String title, String message, Consumer<Boolean> answer) {
        // An array, so that the click lambda can write a value the dismiss lambda reads.
        boolean[] confirmed = {false};
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> confirmed[0] = true)
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(dialog -> answer.accept(confirmed[0]))
                .show();
    }

    /**
     * Asks for one line of text; the customizer sets up the field (hint, input type).
     */
    public static void showInputDialog(Context context, String title, String message, Consumer<String> answer,
                                       Consumer<EditText> customizer) {
        EditText input = new EditText(context);
        // The field is set up before the dialog is built around it.
        customizer.accept(input);
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setView(input)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> answer.accept(input.getText().toString()))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Picks a day, starting from the calendar's; the answer is a copy with that day.
     */
    public static void showDatePicker(Context context, Calendar calendar, Consumer<Calendar> answer) {
        new DatePickerDialog(context, (view, year, month, day) -> {
            // A clone, so the caller's calendar is never changed. The time of day carries over.
            Calendar picked = (Calendar) calendar.clone();
            // The month is 0-based, as in Calendar.
            picked.set(year, month, day);
            answer.accept(picked);
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Picks a time of day, starting from the calendar's; the answer is a copy with that time, to
     * the minute.
     */
    public static void showTimePicker(Context context, Calendar calendar, Consumer<Calendar> answer) {
        new TimePickerDialog(context, (view, hour, minute) -> {
            Calendar picked = (Calendar) calendar.clone();
            picked.set(Calendar.HOUR_OF_DAY, hour);
            picked.set(Calendar.MINUTE, minute);
            // Seconds and milliseconds are cleared, so the result is exact to the minute.
            picked.set(Calendar.SECOND, 0);
            picked.set(Calendar.MILLISECOND, 0);
            answer.accept(picked);
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(context)).show();
    }
}
