package org.valrivik.plugin.cloudprint.android.utils;

/**
 * What a changed setting does to the rows below it: nothing, or show or hide its child rows.
 */
public enum ConfigChangeAction {
    /**
     * Returned when a change leaves the list of rows as it is.
     */
    NO_OP,
    ADD_CHILDREN,
    REMOVE_CHILDREN
}
