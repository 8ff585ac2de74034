/*
 * Builds the pages-per-sheet dropdown together with its two child rows, layout direction and
 * direction order. injectTo filters the candidates, applies the default, and builds the children.
 * It then appends the dropdown row when options exist, and appends the children right after it
 * only when the first selection is a non-null value. Later, the return value of setSelectedIndex
 * reports whether a move between the null entry and a real value should add or remove those child
 * rows.
 */
package org.valrivik.plugin.cloudprint.android.utils;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.valrivik.plugin.cloudprint.android.PrintConfigFragment;
import org.valrivik.plugin.cloudprint.thrift.CloudPrintNbPagesPerSheet;

public class MultiPageDropdownDefiner extends DropdownDefiner<CloudPrintNbPagesPerSheet> {

    public static void injectTo(
        List<ConfigParamDataModel> list,
        Set<String> enabledConfigs,
        Map<String, String> defaults) {
        MultiPageDropdownDefiner definer = new MultiPageDropdownDefiner();
        DefaultValueDetector<CloudPrintNbPagesPerSheet> detector =
            definer.getDefaultValueDetector(enabledConfigs, defaults);
        // Nothing is selected before apply, so apply gives ADD_CHILDREN whenever the default, or
        // the first option in its place, is a non-null option.
        ConfigChangeAction action = detector.apply(
            definer.options = detector.take(
                null,
                CloudPrintNbPagesPerSheet.TWO,
                CloudPrintNbPagesPerSheet.FOUR,
                CloudPrintNbPagesPerSheet.SIX,
                CloudPrintNbPagesPerSheet.NINE,
                CloudPrintNbPagesPerSheet.SIXTEEN));
        // Children are built even when the dropdown row is dropped or the first selection is null,
        // so getChildren can return them after a later ADD_CHILDREN.
        definer.createChildren(enabledConfigs, defaults);
        if (!definer.options.isEmpty()) {
            list.add(new ConfigParamDataModel(PrintConfigFragment.CELL_TYPE_DROPDOWN, 0, definer));
        }
        // ADD_CHILDREN can come with an empty children list when neither child dropdown is
        // enabled; addAll then adds nothing.
        if (action == ConfigChangeAction.ADD_CHILDREN) {
            list.addAll(definer.getChildren());
        }
    }

    private List<ConfigParamDataModel> children;
    private List<CloudPrintNbPagesPerSheet> options;
    // Nothing is selected until the default is applied
    private int selection = -1;

    private MultiPageDropdownDefiner() {}

    @Override
    public List<String> getOptions() {
        return Stream.of(options).map(this::toString).collect(Collectors.toList());
    }

    @Override
    public String getSelectedOption() {
        return toString(getMultiPageConfig());
    }

    // Children are shown only while a multi-page layout is selected
    @Override
    public ConfigChangeAction setSelectedIndex(int selection) {
        // Reselecting the current index returns early, before any lookup, and so does an empty
        // option list.
        if (selection == this.selection || options.isEmpty()) {
            return ConfigChangeAction.NO_OP;
        }
        // The null entry and the unselected state both count as null here, so the first real value
        // chosen after either one returns ADD_CHILDREN.
        CloudPrintNbPagesPerSheet previousConfig = this.selection < 0 ? null : getMultiPageConfig();
        this.selection = selection;
        CloudPrintNbPagesPerSheet newConfig = getMultiPageConfig();
        // Example with options [null, TWO, FOUR]: moving from index 0 to 2 gives ADD_CHILDREN, 2
        // to 1 gives NO_OP, and 1 to 0 gives REMOVE_CHILDREN.
        return previousConfig == null && newConfig != null ? ConfigChangeAction.ADD_CHILDREN :
            previousConfig != null && newConfig == null ? ConfigChangeAction.REMOVE_CHILDREN : ConfigChangeAction.NO_OP;
    }

    @Override
    public List<ConfigParamDataModel> getChildren() {
        return children;
    }

    private void createChildren(Set<String> enabledConfigs, Map<String, String> defaults) {
        LayoutDirectionDropdownDefiner.injectTo(children = new ArrayList<>(), enabledConfigs, defaults);
        DirectionOrderDropdownDefiner.injectTo(children, enabledConfigs, defaults);
    }

    public CloudPrintNbPagesPerSheet getMultiPageConfig() {
        return options.get(selection);
    }
}
