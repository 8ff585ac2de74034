/*
 * Represents one row of the print config list as a five-slot tuple: cell type, indentation width,
 * and three definer slots. Each public constructor fills at most one definer slot and leaves the
 * others null. Readers cast each slot back to its type, so the slot order set by the private
 * constructor must match the getters and the size of five.
 */
package org.valrivik.plugin.cloudprint.android.utils;

import android.text.TextUtils;

import java.util.Collections;

import org.javatuples.Tuple;

public class ConfigParamDataModel extends Tuple {

    public ConfigParamDataModel(int cellType, int indentation) {
        this(cellType, indentation, null, null, null);
    }

    public ConfigParamDataModel(int cellType, int indentation, DropdownDefiner dropdownDefiner) {
        this(cellType, indentation, dropdownDefiner, null, null);
    }

    public ConfigParamDataModel(int cellType, int indentation, FreevalueDefiner freevalueDefiner) {
        this(cellType, indentation, null, freevalueDefiner, null);
    }

    public ConfigParamDataModel(int cellType, int indentation, TextcellDefiner textcellDefiner) {
        this(cellType, indentation, null, null, textcellDefiner);
    }

    private ConfigParamDataModel(
        int cellType, int indentation,
        DropdownDefiner dropdownDefiner,
        FreevalueDefiner freevalueDefiner,
        TextcellDefiner textcellDefiner) {
        super((Object) cellType, indentation, dropdownDefiner, freevalueDefiner, textcellDefiner);
    }

    public int getCellType() {
        // Index 0 holds the cell type, one of PrintConfigFragment's CELL_TYPE_ values.
        return (int) getValue(0);
    }

    /**
     * Turns the stored width into that many spaces, so 4 gives four spaces and 0 an empty string;
     * a negative width would make nCopies throw.
     */
    public String getIndentation() {
        return TextUtils.join("", Collections.nCopies((int) getValue(1), " "));
    }

    public DropdownDefiner getDropdownDefiner() {
        return (DropdownDefiner) getValue(2);
    }

    public FreevalueDefiner getFreevalueDefiner() {
        return (FreevalueDefiner) getValue(3);
    }

    public TextcellDefiner getTextcellDefiner() {
        return (TextcellDefiner) getValue(4);
    }

    @Override
    public int getSize() {
        return 5;
    }
}
