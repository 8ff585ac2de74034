/*
 * Derives a plugin id from a class name or from a URI host, using the plugin package prefix and
 * host suffix constants.
 */
package org.valrivik.platform.android.utils;

import android.net.Uri;

public final class ValriVikUtils {

    private static final String PLUGIN_PACKAGE = "org.valrivik.plugin.";
    private static final String PLUGIN_HOST_SUFFIX = ".plugin.valrivik.org";

    private ValriVikUtils() {
    }

    /**
     * org.valrivik.plugin.events.android.EventPoolWorker gives "events"; a platform class gives
     * "platform".
     */
    public static String pluginIdFromClass(Class<?> cls) {
        String name = cls.getName();
        // Any class outside the plugin package counts as the platform.
        if (!name.startsWith(PLUGIN_PACKAGE)) {
            return "platform";
        }
        String rest = name.substring(PLUGIN_PACKAGE.length());
        // The id is the segment between the prefix and the next dot, so the name must have a dot
        // after that segment.
        return rest.substring(0, rest.indexOf('.'));
    }

    /**
     * scheme://events.plugin.valrivik.org/... gives "events"; any other host gives null.
     */
    public static String pluginIdFromUri(Uri uri) {
        String host = uri.getHost();
        if (host == null || !host.endsWith(PLUGIN_HOST_SUFFIX)) {
            return null;
        }
        // Everything before the suffix is kept, dots included: host "a.b" followed by the suffix
        // gives "a.b". The endsWith match is case-sensitive.
        return host.substring(0, host.length() - PLUGIN_HOST_SUFFIX.length());
    }
}
