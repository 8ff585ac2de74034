/*
 * Builds the double-sided dropdown. A null candidate plus LONG_EDGE and SHORT_EDGE are filtered by
 * the enabled set, and a row at indentation 0 is appended only if any survive.
 * getDoubleSidedConfig returns null while the null entry is selected.
 */
package org.valrivik.plugin.cloudprint.android.utils;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.valrivik.plugin.cloudprint.android.PrintConfigFragment;
import org.valrivik.plugin.cloudprint.thrift.CloudPrintDoubleSidedConfig;

public class DoubleSidedDropdownDefiner extends DropdownDefiner<CloudPrintDoubleSidedConfig> {

    public static void injectTo(
        List<ConfigParamDataModel> list,
        Set<String> enabledConfigs,
        Map<String, String> defaults) {
        DoubleSidedDropdownDefiner definer = new DoubleSidedDropdownDefiner();
        DefaultValueDetector<CloudPrintDoubleSidedConfig> detector =
            definer.getDefaultValueDetector(enabledConfigs, defaults);
        // Example: with no entry for the type's simple name in defaults, the default string ends
        // in ".null" and matches the null candidate, so the null candidate becomes the selection
        // if it is enabled. If that string is not enabled, indexOf gives -1 and index 0 is used.
        detector.apply(
            definer.options = detector.take(
                null,
                CloudPrintDoubleSidedConfig.LONG_EDGE,
                CloudPrintDoubleSidedConfig.SHORT_EDGE));
        if (!definer.options.isEmpty()) {
            list.add(new ConfigParamDataModel(PrintConfigFragment.CELL_TYPE_DROPDOWN, 0, definer));
        }
    }

    private List<CloudPrintDoubleSidedConfig> options;
    private int selection;

    private DoubleSidedDropdownDefiner() {}

    @Override
    public List<String> getOptions() {
        return Stream.of(options).map(this::toString).collect(Collectors.toList());
    }

    @Override
    public String getSelectedOption() {
        return toString(getDoubleSidedConfig());
    }

    @Override
    public ConfigChangeAction setSelectedIndex(int selection) {
        this.selection = selection;
        return ConfigChangeAction.NO_OP;
    }

    public CloudPrintDoubleSidedConfig getDoubleSidedConfig() {
        return options.get(selection);
    }

    @Override
    public List<ConfigParamDataModel> getChildren() {
        return null;
    }
}
