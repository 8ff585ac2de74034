/*
 * Keeps the state of one switch row and supplies a CellDefiner that builds a SwitchCompat in code
 * and binds a holder to it. The setters chain. The bound switch writes each toggle back into
 * checked before it calls the listener, so a row that is recycled and bound again shows the latest
 * state.
 */
package org.valrivik.platform.android.ui;

import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import com.annimon.stream.function.Function;

/**
 * A row with a title, an optional subtitle and a switch.
 */
public class BooleanSettingHolder {

    private boolean checked;
    private String title;
    private String subtitle;
    private CompoundButton.OnCheckedChangeListener onCheckedChange;

    public BooleanSettingHolder setChecked(boolean checked) {
        this.checked = checked;
        return this;
    }

    public BooleanSettingHolder setTitle(String title) {
        this.title = title;
        return this;
    }

    public BooleanSettingHolder setSubtitle(String subtitle) {
        this.subtitle = subtitle;
        return this;
    }

    public void setOnCheckedChange(CompoundButton.OnCheckedChangeListener onCheckedChange) {
        this.onCheckedChange = onCheckedChange;
    }

    /**
     * Cells for items from which the function extracts a BooleanSettingHolder.
     */
    public static <T> CellDefiner<T> getCellDefiner(Function<T, ?> extract) {
        return new CellDefiner<>(parent -> {
            SwitchCompat view = new SwitchCompat(parent.getContext());
            // Side padding is 16dp and top and bottom half that; at density 2 this is 32px and
            // 16px.
            int padding = Math.round(16 * parent.getResources().getDisplayMetrics().density);
            view.setPadding(padding, padding / 2, padding, padding / 2);
            return view;
        }, (item, view) -> {
            // Throws ClassCastException if the function returns anything but a
            // BooleanSettingHolder.
            BooleanSettingHolder holder = (BooleanSettingHolder) extract.apply(item);
            SwitchCompat toggle = (SwitchCompat) view;
            // Clears the listener before setChecked, so restoring state on a recycled view does
            // not fire the previous item's listener.
            toggle.setOnCheckedChangeListener(null);
            // A subtitle goes on a second line of the switch's label.
            toggle.setText(holder.subtitle == null ? holder.title : holder.title + "\n" + holder.subtitle);
            toggle.setChecked(holder.checked);
            toggle.setOnCheckedChangeListener((button, isChecked) -> {
                // Keeps the holder in step with the switch, so the next bind restores what the
                // user chose.
                holder.checked = isChecked;
                if (holder.onCheckedChange != null) {
                    holder.onCheckedChange.onCheckedChanged(button, isChecked);
                }
            });
        });
    }
}
