/*
 * Builds the to-page number row. The value is read from the saved defaults under the key that
 * getText returns, falling back to 1, and the row is added only when that key is enabled. Setting
 * the value never changes other rows.
 */
package org.valrivik.plugin.cloudprint.android.utils;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.valrivik.plugin.cloudprint.android.PrintConfigFragment;
import org.valrivik.plugin.cloudprint.thrift.CloudPrintPageRange;

/**
 * Free-value row for the last page of the page range.
 */
public class ToPageFreevalueDefiner extends FreevalueDefiner<CloudPrintPageRange> {

    public static void injectTo(
        List<ConfigParamDataModel> list,
        Set<String> enabledConfigs,
        Map<String, String> defaults) {
        ToPageFreevalueDefiner definer = new ToPageFreevalueDefiner();
        // getType gives CloudPrintPageRange, so the key is "CloudPrintPageRange.pageTo". A missing
        // or non-numeric saved value gives 1.
        definer.value = parseInt(defaults.get(definer.getText()), 1);
        // The value is parsed even when the row is not added to the list.
        if (enabledConfigs.contains(definer.getText())) {
            list.add(new ConfigParamDataModel(PrintConfigFragment.CELL_TYPE_INPUT_TEXT, 4, definer));
        }
    }

    private int value;

    private ToPageFreevalueDefiner() {}

    @Override
    public String getText() {
        return getType().getSimpleName() + ".pageTo";
    }

    @Override
    public ConfigChangeAction setValue(int value) {
        // The value is stored without any check against the from-page or the page count.
        this.value = value;
        return ConfigChangeAction.NO_OP;
    }

    @Override
    public int getValue() {
        return value;
    }

    public int getToPage() {
        return value;
    }

    @Override
    public List<ConfigParamDataModel> getChildren() {
        return null;
    }
}
