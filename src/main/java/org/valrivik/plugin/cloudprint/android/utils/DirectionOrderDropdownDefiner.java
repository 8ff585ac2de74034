/*
 * Builds the row-versus-column order dropdown, a child row that
 * MultiPageDropdownDefiner.createChildren creates, so it sits at indentation 4. ROW and COLUMN are
 * kept only if enabled, the default from the map picks the starting index, and the row is appended
 * only when options is non-empty.
 */
package org.valrivik.plugin.cloudprint.android.utils;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.valrivik.plugin.cloudprint.android.PrintConfigFragment;

public class DirectionOrderDropdownDefiner extends DropdownDefiner<DirectionOrder> {

    public static void injectTo(
        List<ConfigParamDataModel> list,
        Set<String> enabledConfigs,
        Map<String, String> defaults) {
        DirectionOrderDropdownDefiner definer = new DirectionOrderDropdownDefiner();
        DefaultValueDetector<DirectionOrder> detector =
            definer.getDefaultValueDetector(enabledConfigs, defaults);
        // Without a matching enabled default, apply selects index 0, the first surviving option.
        detector.apply(definer.options = detector.take(DirectionOrder.ROW, DirectionOrder.COLUMN));
        if (!definer.options.isEmpty()) {
            list.add(new ConfigParamDataModel(PrintConfigFragment.CELL_TYPE_DROPDOWN, 4, definer));
        }
    }

    private List<DirectionOrder> options;
    private int selection;

    private DirectionOrderDropdownDefiner() {}

    @Override
    public List<String> getOptions() {
        return Stream.of(options).map(this::toString).collect(Collectors.toList());
    }

    @Override
    public String getSelectedOption() {
        return toString(getDirectionOrder());
    }

    @Override
    public ConfigChangeAction setSelectedIndex(int selection) {
        // A change here never adds or removes rows, so NO_OP is returned.
        this.selection = selection;
        return ConfigChangeAction.NO_OP;
    }

    public DirectionOrder getDirectionOrder() {
        return options.get(selection);
    }

    @Override
    public List<ConfigParamDataModel> getChildren() {
        return null;
    }
}
