/*
 * Builds the booklet dropdown row. injectTo filters the candidates against the enabled config
 * strings, picks the default, and appends one dropdown row at indentation 0 only when at least one
 * candidate survives. The candidates include a null entry, which DropdownDefiner.toString renders
 * as the type's simple name followed by ".null", so it is offered only when that string is
 * enabled.
 */
package org.valrivik.plugin.cloudprint.android.utils;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.valrivik.plugin.cloudprint.android.PrintConfigFragment;
import org.valrivik.plugin.cloudprint.thrift.CloudPrintBookletConfig;

public class BookletDropdownDefiner extends DropdownDefiner<CloudPrintBookletConfig> {

    public static void injectTo(
        List<ConfigParamDataModel> list,
        Set<String> enabledConfigs,
        Map<String, String> defaults) {
        BookletDropdownDefiner definer = new BookletDropdownDefiner();
        DefaultValueDetector<CloudPrintBookletConfig> detector =
            definer.getDefaultValueDetector(enabledConfigs, defaults);
        // The filtered list is stored in options before apply runs, because apply picks an index
        // into that list. With no entry for the type's simple name in defaults, the default string
        // also ends in ".null", so the null entry is picked when it is enabled.
        detector.apply(
            definer.options = detector.take(
                null,
                CloudPrintBookletConfig.A3_NO_STAPLE,
                CloudPrintBookletConfig.A3_WITH_STAPLE,
                CloudPrintBookletConfig.A4_NO_STAPLE,
                CloudPrintBookletConfig.A4_WITH_STAPLE));
        if (!definer.options.isEmpty()) {
            list.add(new ConfigParamDataModel(PrintConfigFragment.CELL_TYPE_DROPDOWN, 0, definer));
        }
    }

    private List<CloudPrintBookletConfig> options;
    private int selection;

    private BookletDropdownDefiner() {}

    @Override
    public List<String> getOptions() {
        return Stream.of(options).map(this::toString).collect(Collectors.toList());
    }

    @Override
    public String getSelectedOption() {
        return toString(getBookletConfig());
    }

    @Override
    public ConfigChangeAction setSelectedIndex(int selection) {
        this.selection = selection;
        return ConfigChangeAction.NO_OP;
    }

    /**
     * Returns null while the null entry is selected.
     */
    public CloudPrintBookletConfig getBookletConfig() {
        return options.get(selection);
    }

    @Override
    public List<ConfigParamDataModel> getChildren() {
        return null;
    }
}
