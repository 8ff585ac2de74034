/*
 * Builds the hole-punching dropdown from a null candidate plus TWO_HOLES and FOUR_HOLES. It keeps
 * only candidates whose rendered string is enabled and appends a row at indentation 0 only if any
 * remain. getHolePunchingConfig reads the selected index back and returns null while the null
 * candidate is selected.
 */
package org.valrivik.plugin.cloudprint.android.utils;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.valrivik.plugin.cloudprint.android.PrintConfigFragment;
import org.valrivik.plugin.cloudprint.thrift.CloudPrintHolePunchingConfig;

public class HolePunchingDropdownDefiner extends DropdownDefiner<CloudPrintHolePunchingConfig> {

    public static void injectTo(
        List<ConfigParamDataModel> list,
        Set<String> enabledConfigs,
        Map<String, String> defaults) {
        HolePunchingDropdownDefiner definer = new HolePunchingDropdownDefiner();
        DefaultValueDetector<CloudPrintHolePunchingConfig> detector =
            definer.getDefaultValueDetector(enabledConfigs, defaults);
        // options must be assigned before apply reads it. A default naming a filtered-out or
        // absent option leaves the first surviving candidate selected.
        detector.apply(
            definer.options = detector.take(
                null,
                CloudPrintHolePunchingConfig.TWO_HOLES,
                CloudPrintHolePunchingConfig.FOUR_HOLES));
        if (!definer.options.isEmpty()) {
            list.add(new ConfigParamDataModel(PrintConfigFragment.CELL_TYPE_DROPDOWN, 0, definer));
        }
    }

    private List<CloudPrintHolePunchingConfig> options;
    private int selection;

    private HolePunchingDropdownDefiner() {}

    @Override
    public List<String> getOptions() {
        return Stream.of(options).map(this::toString).collect(Collectors.toList());
    }

    @Override
    public String getSelectedOption() {
        return toString(getHolePunchingConfig());
    }

    @Override
    public ConfigChangeAction setSelectedIndex(int selection) {
        // Stored unchecked, so it must be a valid index into options before getHolePunchingConfig
        // or getSelectedOption is called.
        this.selection = selection;
        return ConfigChangeAction.NO_OP;
    }

    public CloudPrintHolePunchingConfig getHolePunchingConfig() {
        return options.get(selection);
    }

    @Override
    public List<ConfigParamDataModel> getChildren() {
        return null;
    }
}
