/*
 * Builds the page-range dropdown row and its two child rows, from-page and to-page. injectTo lets
 * the detector filter the options and pick the default. It then builds the children and adds them
 * straight after the dropdown only when the chosen default is the range. Later selections report
 * through setSelectedIndex whether the children must be shown or hidden, and getChildren hands
 * over the list to insert or remove.
 */
package org.valrivik.plugin.cloudprint.android.utils;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.valrivik.plugin.cloudprint.android.PrintConfigFragment;

/**
 * All pages or a page range. The range reveals the from-page and to-page child rows.
 */
public class PageRangeDropdownDefiner extends DropdownDefiner<PageRangeConfig> {

    public static void injectTo(
        List<ConfigParamDataModel> list,
        Set<String> enabledConfigs,
        Map<String, String> defaults) {
        PageRangeDropdownDefiner definer = new PageRangeDropdownDefiner();
        DefaultValueDetector<PageRangeConfig> detector = definer.getDefaultValueDetector(enabledConfigs, defaults);
        // The assignment inside the argument runs first, so options holds the filtered list before
        // apply runs. apply's result decides below whether the children are added.
        ConfigChangeAction action = detector.apply(
            definer.options = detector.take(PageRangeConfig.ALL_PAGES, PageRangeConfig.PAGE_RANGE));
        // The children are built even when the dropdown is not shown. Each child adds itself only
        // when its key is enabled, so this list can be empty.
        FromPageFreevalueDefiner.injectTo(definer.children = new ArrayList<>(), enabledConfigs, defaults);
        ToPageFreevalueDefiner.injectTo(definer.children, enabledConfigs, defaults);
        // When no option is enabled, the dropdown row is left out.
        if (!definer.options.isEmpty()) {
            list.add(new ConfigParamDataModel(PrintConfigFragment.CELL_TYPE_DROPDOWN, 0, definer));
        }
        if (action == ConfigChangeAction.ADD_CHILDREN) {
            list.addAll(definer.children);
        }
    }

    private List<ConfigParamDataModel> children;
    private List<PageRangeConfig> options;
    // Nothing is selected until the default is applied
    private int selection = -1;

    private PageRangeDropdownDefiner() {}

    @Override
    public List<String> getOptions() {
        return Stream.of(options).map(this::toString).collect(Collectors.toList());
    }

    @Override
    public String getSelectedOption() {
        return toString(getPageRangeConfig());
    }

    @Override
    public ConfigChangeAction setSelectedIndex(int selection) {
        // With nothing to choose, as when the server offers no page-range option, nothing changes
        if (selection == this.selection || options.isEmpty()) {
            return ConfigChangeAction.NO_OP;
        }
        // A selection of -1 means there is no previous value, so the first selection can only add
        // children, never remove them.
        boolean wasRange = this.selection >= 0 && getPageRangeConfig() == PageRangeConfig.PAGE_RANGE;
        this.selection = selection;
        boolean isRange = getPageRangeConfig() == PageRangeConfig.PAGE_RANGE;
        // Going from all pages to the range gives ADD_CHILDREN, going from the range to all pages
        // gives REMOVE_CHILDREN, and any other move gives NO_OP. For example, going from -1 to the
        // index of PAGE_RANGE gives ADD_CHILDREN.
        return !wasRange && isRange ? ConfigChangeAction.ADD_CHILDREN
            : wasRange && !isRange ? ConfigChangeAction.REMOVE_CHILDREN : ConfigChangeAction.NO_OP;
    }

    @Override
    public List<ConfigParamDataModel> getChildren() {
        return children;
    }

    public PageRangeConfig getPageRangeConfig() {
        // The index points into the filtered options, not into the enum. Before a selection is
        // made, selection is -1 and get throws IndexOutOfBoundsException.
        return options.get(selection);
    }
}
