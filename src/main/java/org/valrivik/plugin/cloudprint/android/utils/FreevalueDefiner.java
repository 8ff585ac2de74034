package org.valrivik.plugin.cloudprint.android.utils;

import java.lang.reflect.ParameterizedType;
import java.util.List;

/**
 * Base class for a settings row holding a number, part of the option type T. A subclass must
 * extend it directly with a concrete type argument, or getType fails.
 */
public abstract class FreevalueDefiner<T> {

    protected Class<?> getType() {
        // Reads the type argument of the direct superclass. For ToPageFreevalueDefiner that is
        // CloudPrintPageRange, whose simple name starts its key. A superclass without a type
        // argument throws ClassCastException.
        return (Class<?>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    /**
     * The number in s, or the fallback when s is null or not a number.
     */
    protected static int parseInt(String s, int fallback) {
        try {
            // Whitespace around the number is allowed, so " 3 " gives 3.
            return s == null ? fallback : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * The key of the value, e.g. "CloudPrintMultipleCopies.numberOfCopies".
     */
    public abstract String getText();

    public abstract int getValue();

    public abstract ConfigChangeAction setValue(int value);

    public abstract List<ConfigParamDataModel> getChildren();
}
