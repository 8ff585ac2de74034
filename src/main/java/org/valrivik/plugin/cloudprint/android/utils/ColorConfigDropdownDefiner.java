/*
 * Builds the color dropdown row from two candidates, COLOR and BLACK_WHITE. It keeps those whose
 * type-prefixed string is in the enabled set and appends a dropdown row at indentation 0 only if
 * any remain. The choice is kept as an index into the filtered options and read back by
 * getColorConfig.
 */
package org.valrivik.plugin.cloudprint.android.utils;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.valrivik.plugin.cloudprint.android.PrintConfigFragment;
import org.valrivik.plugin.cloudprint.thrift.CloudPrintColorConfig;

public class ColorConfigDropdownDefiner extends DropdownDefiner<CloudPrintColorConfig> {

    public static void injectTo(
        List<ConfigParamDataModel> list,
        Set<String> enabledConfigs,
        Map<String, String> defaults) {
        ColorConfigDropdownDefiner definer = new ColorConfigDropdownDefiner();
        DefaultValueDetector<CloudPrintColorConfig> detector =
            definer.getDefaultValueDetector(enabledConfigs, defaults);
        // If the default names no enabled option, apply falls back to index 0, so the first
        // surviving option is selected: COLOR when it is enabled.
        detector.apply(definer.options = detector.take(CloudPrintColorConfig.COLOR, CloudPrintColorConfig.BLACK_WHITE));
        if (!definer.options.isEmpty()) {
            list.add(new ConfigParamDataModel(PrintConfigFragment.CELL_TYPE_DROPDOWN, 0, definer));
        }
    }

    private List<CloudPrintColorConfig> options;
    private int selection;

    private ColorConfigDropdownDefiner() {}

    @Override
    public List<String> getOptions() {
        return Stream.of(options).map(this::toString).collect(Collectors.toList());
    }

    @Override
    public String getSelectedOption() {
        return toString(getColorConfig());
    }

    @Override
    public ConfigChangeAction setSelectedIndex(int selection) {
        // The index is stored unchecked, so it must lie within options before getColorConfig
        // passes it to options.get.
        this.selection = selection;
        return ConfigChangeAction.NO_OP;
    }

    public CloudPrintColorConfig getColorConfig() {
        return options.get(selection);
    }

    @Override
    public List<ConfigParamDataModel> getChildren() {
        return null;
    }
}
