/*
 * Builds the stapling dropdown from three candidates: no staple (null), top-left and left edge.
 * The detector filters them and chooses the default. The row appears only if at least one
 * candidate is enabled. The selection is an index into the filtered list and never changes other
 * rows.
 */
package org.valrivik.plugin.cloudprint.android.utils;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.valrivik.plugin.cloudprint.android.PrintConfigFragment;
import org.valrivik.plugin.cloudprint.thrift.CloudPrintStaplingConfig;

/**
 * Stapling dropdown; null means no staple.
 */
public class StaplingDropdownDefiner extends DropdownDefiner<CloudPrintStaplingConfig> {

    public static void injectTo(
        List<ConfigParamDataModel> list,
        Set<String> enabledConfigs,
        Map<String, String> defaults) {
        StaplingDropdownDefiner definer = new StaplingDropdownDefiner();
        DefaultValueDetector<CloudPrintStaplingConfig> detector = definer.getDefaultValueDetector(enabledConfigs, defaults);
        // null is passed as a real option meaning no staple, so the filtered list, toString and
        // getStaplingConfig can all receive null.
        detector.apply(definer.options = detector.take(null, CloudPrintStaplingConfig.TOP_LEFT, CloudPrintStaplingConfig.LEFT_EDGE));
        if (!definer.options.isEmpty()) {
            list.add(new ConfigParamDataModel(PrintConfigFragment.CELL_TYPE_DROPDOWN, 0, definer));
        }
    }

    private List<CloudPrintStaplingConfig> options;
    /**
     * Stays 0, the first enabled candidate, until a selection is set.
     */
    private int selection;

    private StaplingDropdownDefiner() {}

    @Override
    public List<String> getOptions() {
        return Stream.of(options).map(this::toString).collect(Collectors.toList());
    }

    @Override
    public String getSelectedOption() {
        return toString(getStaplingConfig());
    }

    @Override
    public ConfigChangeAction setSelectedIndex(int selection) {
        // The index is not checked here; it is only read later by getStaplingConfig.
        this.selection = selection;
        return ConfigChangeAction.NO_OP;
    }

    public CloudPrintStaplingConfig getStaplingConfig() {
        // Returns null when the selected option is no staple.
        return options.get(selection);
    }

    @Override
    public List<ConfigParamDataModel> getChildren() {
        return null;
    }
}
