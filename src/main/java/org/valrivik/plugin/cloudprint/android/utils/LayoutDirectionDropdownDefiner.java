/*
 * Builds the left-to-right versus right-to-left dropdown, a child row that
 * MultiPageDropdownDefiner.createChildren creates, so it is indented by 4. The enabled candidates
 * form the options and the default from the map sets the starting index. No row is appended when
 * neither candidate is enabled.
 */
package org.valrivik.plugin.cloudprint.android.utils;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.valrivik.plugin.cloudprint.android.PrintConfigFragment;

public class LayoutDirectionDropdownDefiner extends DropdownDefiner<LayoutDirection> {

    public static void injectTo(
        List<ConfigParamDataModel> list,
        Set<String> enabledConfigs,
        Map<String, String> defaults) {
        LayoutDirectionDropdownDefiner definer = new LayoutDirectionDropdownDefiner();
        DefaultValueDetector<LayoutDirection> detector =
            definer.getDefaultValueDetector(enabledConfigs, defaults);
        // Example: if only RIGHT_TO_LEFT is enabled, options has one entry and any default
        // resolves to index 0.
        detector.apply(definer.options = detector.take(LayoutDirection.LEFT_TO_RIGHT, LayoutDirection.RIGHT_TO_LEFT));
        if (!definer.options.isEmpty()) {
            list.add(new ConfigParamDataModel(PrintConfigFragment.CELL_TYPE_DROPDOWN, 4, definer));
        }
    }

    private List<LayoutDirection> options;
    private int selection;

    private LayoutDirectionDropdownDefiner() {}

    @Override
    public List<String> getOptions() {
        return Stream.of(options).map(this::toString).collect(Collectors.toList());
    }

    @Override
    public String getSelectedOption() {
        return toString(getLayoutDirection());
    }

    @Override
    public ConfigChangeAction setSelectedIndex(int selection) {
        // Returns NO_OP because this row has no children to add or remove.
        this.selection = selection;
        return ConfigChangeAction.NO_OP;
    }

    public LayoutDirection getLayoutDirection() {
        return options.get(selection);
    }

    @Override
    public List<ConfigParamDataModel> getChildren() {
        return null;
    }
}
