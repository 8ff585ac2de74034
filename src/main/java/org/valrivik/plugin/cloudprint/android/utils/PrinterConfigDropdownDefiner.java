/*
 * Builds the printer selection row from the server's list of printers and selects the one whose id
 * matches the saved value. The saved value is stored under the type's simple name. Unlike the
 * other dropdowns, it uses no DefaultValueDetector and always adds its row. It shows printer
 * names, while getSelectedOption returns a key built from the type name and the printer id.
 */
package org.valrivik.plugin.cloudprint.android.utils;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.valrivik.plugin.cloudprint.android.PrintConfigFragment;
import org.valrivik.plugin.cloudprint.thrift.CloudPrintPrinter;

/**
 * Printer dropdown (cell type 2). Every printer of the server is offered; the saved or default
 * one, "CloudPrintPrinter" → printer id, is selected.
 */
public class PrinterConfigDropdownDefiner extends DropdownDefiner<CloudPrintPrinter> {

    public static void injectTo(
        List<ConfigParamDataModel> list,
        List<CloudPrintPrinter> printers,
        Set<String> enabledConfigs,
        Map<String, String> defaults) {
        PrinterConfigDropdownDefiner definer = new PrinterConfigDropdownDefiner();
        definer.printers = printers;
        // getType gives the type argument CloudPrintPrinter, so the lookup key is its simple name,
        // the same prefix that toString puts before a printer id.
        String defaultId = defaults.get(definer.getType().getSimpleName());
        // The loop does not stop at the first match, so when ids repeat the last match wins. When
        // no id matches, or nothing was saved, selection stays 0.
        for (int i = 0; i < printers.size(); i++) {
            if (printers.get(i).id.equals(defaultId)) {
                definer.selection = i;
            }
        }
        // The row is added whatever the number of printers.
        list.add(new ConfigParamDataModel(PrintConfigFragment.CELL_TYPE_PRINTER_SELECT, 0, definer));
    }

    private List<CloudPrintPrinter> printers;
    private int selection;

    private PrinterConfigDropdownDefiner() {}

    @Override
    protected String toString(CloudPrintPrinter printer) {
        // A printer with id "p7" gives "CloudPrintPrinter.p7".
        return getType().getSimpleName() + '.' + printer.id;
    }

    /**
     * The printers' names, as the dialog shows them.
     */
    @Override
    public List<String> getOptions() {
        // Names come in the same order as printers, so an index from the dialog maps directly to
        // setSelectedIndex.
        return Stream.of(printers).map(printer -> printer.name).collect(Collectors.toList());
    }

    @Override
    public String getSelectedOption() {
        return toString(getSelectedPrinter());
    }

    /**
     * The index is stored unchecked; it is used only when getSelectedPrinter reads it.
     */
    @Override
    public ConfigChangeAction setSelectedIndex(int selection) {
        this.selection = selection;
        return ConfigChangeAction.NO_OP;
    }

    public CloudPrintPrinter getSelectedPrinter() {
        return printers.get(selection);
    }

    @Override
    public List<ConfigParamDataModel> getChildren() {
        return null;
    }
}
