/*
 * Defines the free-value row for the number of copies. injectTo seeds the value from defaults
 * under the key built by getText and appends a text-input row at indentation 0 only when that same
 * key is enabled. Edits go through setValue, and getCopies reads back the stored count.
 */
package org.valrivik.plugin.cloudprint.android.utils;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.valrivik.plugin.cloudprint.android.PrintConfigFragment;
import org.valrivik.plugin.cloudprint.thrift.CloudPrintMultipleCopies;

public class CopiesConfigFreevalueDefiner extends FreevalueDefiner<CloudPrintMultipleCopies> {

    public static void injectTo(
        List<ConfigParamDataModel> list,
        Set<String> enabledConfigs,
        Map<String, String> defaults) {
        CopiesConfigFreevalueDefiner definer = new CopiesConfigFreevalueDefiner();
        // 1 is passed as parseInt's second argument, and the value is seeded whether or not the
        // row is added.
        definer.value = parseInt(defaults.get(definer.getText()), 1);
        if (enabledConfigs.contains(definer.getText())) {
            list.add(new ConfigParamDataModel(PrintConfigFragment.CELL_TYPE_INPUT_TEXT, 0, definer));
        }
    }

    private int value;

    private CopiesConfigFreevalueDefiner() {}

    @Override
    public String getText() {
        return getType().getSimpleName() + ".numberOfCopies";
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public ConfigChangeAction setValue(int value) {
        this.value = value;
        return ConfigChangeAction.NO_OP;
    }

    public int getCopies() {
        return value;
    }

    @Override
    public List<ConfigParamDataModel> getChildren() {
        return null;
    }
}
