/*
 * The user's choice of a light, dark or system-following theme.
 */
package org.valrivik.platform.android.utils;

public enum ThemePreference {
    LIGHT,
    DARK,
    SYSTEM
}
