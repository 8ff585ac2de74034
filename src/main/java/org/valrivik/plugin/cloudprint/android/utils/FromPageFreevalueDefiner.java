/*
 * Defines the free-value row for the first page of a range. injectTo seeds the value from defaults
 * under the getText key and appends a text-input row at indentation 4 only when that key is
 * enabled. setValue stores edits unchecked, and getFromPage reads them back.
 */
package org.valrivik.plugin.cloudprint.android.utils;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.valrivik.plugin.cloudprint.android.PrintConfigFragment;
import org.valrivik.plugin.cloudprint.thrift.CloudPrintPageRange;

public class FromPageFreevalueDefiner extends FreevalueDefiner<CloudPrintPageRange> {

    public static void injectTo(
        List<ConfigParamDataModel> list,
        Set<String> enabledConfigs,
        Map<String, String> defaults) {
        FromPageFreevalueDefiner definer = new FromPageFreevalueDefiner();
        // 1 is passed as parseInt's second argument, and the value is seeded before the enable
        // check either way.
        definer.value = parseInt(defaults.get(definer.getText()), 1);
        if (enabledConfigs.contains(definer.getText())) {
            list.add(new ConfigParamDataModel(PrintConfigFragment.CELL_TYPE_INPUT_TEXT, 4, definer));
        }
    }

    private int value;

    private FromPageFreevalueDefiner() {}

    @Override
    public String getText() {
        return getType().getSimpleName() + ".pageFrom";
    }

    @Override
    public ConfigChangeAction setValue(int value) {
        this.value = value;
        return ConfigChangeAction.NO_OP;
    }

    @Override
    public int getValue() {
        return value;
    }

    public int getFromPage() {
        return value;
    }

    @Override
    public List<ConfigParamDataModel> getChildren() {
        return null;
    }
}
