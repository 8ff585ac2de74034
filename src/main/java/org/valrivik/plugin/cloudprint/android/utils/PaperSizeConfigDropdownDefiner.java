/*
 * Builds the paper-size dropdown row from A4 and A3, keeping only the sizes the detector enables
 * and letting it choose the default. The selection is an index into that filtered list, and
 * changing it never affects other rows.
 */
package org.valrivik.plugin.cloudprint.android.utils;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.valrivik.plugin.cloudprint.android.PrintConfigFragment;
import org.valrivik.plugin.cloudprint.thrift.CloudPrintPaperSize;

/**
 * Paper size dropdown.
 */
public class PaperSizeConfigDropdownDefiner extends DropdownDefiner<CloudPrintPaperSize> {

    public static void injectTo(
        List<ConfigParamDataModel> list,
        Set<String> enabledConfigs,
        Map<String, String> defaults) {
        PaperSizeConfigDropdownDefiner definer = new PaperSizeConfigDropdownDefiner();
        DefaultValueDetector<CloudPrintPaperSize> detector = definer.getDefaultValueDetector(enabledConfigs, defaults);
        // options is assigned before apply runs. The action apply returns is ignored, because this
        // row has no children.
        detector.apply(definer.options = detector.take(CloudPrintPaperSize.A4, CloudPrintPaperSize.A3));
        // When neither size is enabled, no row is added.
        if (!definer.options.isEmpty()) {
            list.add(new ConfigParamDataModel(PrintConfigFragment.CELL_TYPE_DROPDOWN, 0, definer));
        }
    }

    private List<CloudPrintPaperSize> options;
    /**
     * Stays 0, the first enabled size, until a selection is set.
     */
    private int selection;

    private PaperSizeConfigDropdownDefiner() {}

    @Override
    public List<String> getOptions() {
        return Stream.of(options).map(this::toString).collect(Collectors.toList());
    }

    @Override
    public String getSelectedOption() {
        return toString(getPaperSize());
    }

    @Override
    public ConfigChangeAction setSelectedIndex(int selection) {
        // The index is not range-checked; an index beyond the options fails only when getPaperSize
        // reads it.
        this.selection = selection;
        return ConfigChangeAction.NO_OP;
    }

    public CloudPrintPaperSize getPaperSize() {
        // Index 0 is whichever enabled size comes first, with A4 ahead of A3.
        return options.get(selection);
    }

    @Override
    public List<ConfigParamDataModel> getChildren() {
        // Returns null rather than an empty list, meaning this row has no child rows.
        return null;
    }
}
