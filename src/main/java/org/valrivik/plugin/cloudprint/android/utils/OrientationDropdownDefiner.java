/*
 * Builds the orientation dropdown from PORTRAIT and LANDSCAPE. It keeps those whose rendered
 * string is enabled and appends a row at indentation 0 only if one remains. The default from the
 * map sets the starting index, and getOrientation and getSelectedOption both read options at that
 * index.
 */
package org.valrivik.plugin.cloudprint.android.utils;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.valrivik.plugin.cloudprint.android.PrintConfigFragment;
import org.valrivik.plugin.cloudprint.thrift.CloudPrintOrientation;

public class OrientationDropdownDefiner extends DropdownDefiner<CloudPrintOrientation> {

    public static void injectTo(
        List<ConfigParamDataModel> list,
        Set<String> enabledConfigs,
        Map<String, String> defaults) {
        OrientationDropdownDefiner definer = new OrientationDropdownDefiner();
        DefaultValueDetector<CloudPrintOrientation> detector =
            definer.getDefaultValueDetector(enabledConfigs, defaults);
        // options is assigned inside the argument so the list is stored before apply indexes into
        // it; an unmatched default selects index 0.
        detector.apply(definer.options = detector.take(CloudPrintOrientation.PORTRAIT, CloudPrintOrientation.LANDSCAPE));
        if (!definer.options.isEmpty()) {
            list.add(new ConfigParamDataModel(PrintConfigFragment.CELL_TYPE_DROPDOWN, 0, definer));
        }
    }

    private List<CloudPrintOrientation> options;
    private int selection;

    private OrientationDropdownDefiner() {}

    @Override
    public List<String> getOptions() {
        return Stream.of(options).map(this::toString).collect(Collectors.toList());
    }

    @Override
    public String getSelectedOption() {
        return toString(getOrientation());
    }

    @Override
    public ConfigChangeAction setSelectedIndex(int selection) {
        // There is no bounds check, so an index outside options makes the later options.get throw.
        this.selection = selection;
        return ConfigChangeAction.NO_OP;
    }

    public CloudPrintOrientation getOrientation() {
        return options.get(selection);
    }

    @Override
    public List<ConfigParamDataModel> getChildren() {
        return null;
    }
}
