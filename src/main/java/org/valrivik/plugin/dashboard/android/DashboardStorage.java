/*
 * Keeps home-screen choices in this storage's preferences: click counters under prefixed keys,
 * hidden ids as a string set, the order as one comma-joined string, and the last shortcut day as
 * ISO date text. Every write uses apply, which updates the in-memory values at once and saves to
 * disk in the background.
 */
package org.valrivik.plugin.dashboard.android;

import android.text.TextUtils;

import org.threeten.bp.LocalDate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.valrivik.platform.android.core.ValriVikStorage;

/**
 * The user's choices on the home screen: hidden plugins, their order, click counts, and when the
 * launcher shortcuts were last made.
 */
public class DashboardStorage extends ValriVikStorage {

    private static final String HIDDEN_PLUGINS_KEY = "HIDDEN_PLUGINS";
    private static final String PLUGINS_ORDER_KEY = "PLUGINS_ORDER";
    private static final String LAST_SHORTCUT_CREATION_KEY = "LAST_SHORTCUT_CREATION";
    /**
     * getPluginsClickCount finds counters by this prefix, so no other key in these preferences may
     * start with it.
     */
    private static final String CLICK_COUNT_PREFIX = "CLICKS_";

    public void pluginClicked(String pluginId) {
        // A missing key reads as 0, so a plugin's first click stores 1.
        getPrefs().edit().putLong(CLICK_COUNT_PREFIX + pluginId, getPrefs().getLong(CLICK_COUNT_PREFIX + pluginId, 0) + 1).apply();
    }

    public Map<String, Long> getPluginsClickCount() {
        Map<String, Long> counts = new HashMap<>();
        for (Map.Entry<String, ?> entry : getPrefs().getAll().entrySet()) {
            if (entry.getKey().startsWith(CLICK_COUNT_PREFIX)) {
                // A key "CLICKS_maps" gives the entry "maps". The cast relies on every prefixed
                // value being the long that pluginClicked writes.
                counts.put(entry.getKey().substring(CLICK_COUNT_PREFIX.length()), (Long) entry.getValue());
            }
        }
        return counts;
    }

    /**
     * A copy, which the caller may change.
     */
    public Set<String> getHiddenPlugins() {
        return new HashSet<>(getPrefs().getStringSet(HIDDEN_PLUGINS_KEY, Collections.emptySet()));
    }

    public void addToHidden(String pluginId) {
        Set<String> hidden = getHiddenPlugins();
        hidden.add(pluginId);
        // A new set is written rather than the one the preferences handed out being edited.
        getPrefs().edit().putStringSet(HIDDEN_PLUGINS_KEY, hidden).apply();
    }

    public void removeFromHidden(String pluginId) {
        Set<String> hidden = getHiddenPlugins();
        hidden.remove(pluginId);
        getPrefs().edit().putStringSet(HIDDEN_PLUGINS_KEY, hidden).apply();
    }

    /**
     * The given ids in the user's order; ids that the user never placed follow in the given order.
     */
    public List<String> getUserPreferredPluginsOrder(List<String> pluginIds) {
        List<String> ordered = new ArrayList<>();
        String stored = getPrefs().getString(PLUGINS_ORDER_KEY, "");
        // "".split(",") would give one empty id, so an empty string counts as no stored order.
        // Example: stored "b,x,a" with pluginIds [a, b, c] gives [b, a] here, because x is not
        // among the given ids.
        for (String id : stored.isEmpty() ? Collections.<String>emptyList() : Arrays.asList(stored.split(","))) {
            if (pluginIds.contains(id)) {
                ordered.add(id);
            }
        }
        // Ids never placed then follow in the given order; in the example, c is appended to give
        // [b, a, c].
        for (String id : pluginIds) {
            if (!ordered.contains(id)) {
                ordered.add(id);
            }
        }
        return ordered;
    }

    public void setUserPreferredPluginsOrder(List<String> pluginIds) {
        // Ids are joined with commas, so an id containing a comma would read back as two ids.
        getPrefs().edit().putString(PLUGINS_ORDER_KEY, TextUtils.join(",", pluginIds)).apply();
    }

    /**
     * The day the shortcuts were last made; a day long past when never.
     */
    public LocalDate getLastShortcutCreationDate() {
        // Parses the ISO text that createdShortcuts stores; when nothing is stored, the default
        // parses to 1970-01-01.
        return LocalDate.parse(getPrefs().getString(LAST_SHORTCUT_CREATION_KEY, "1970-01-01"));
    }

    public void createdShortcuts() {
        // LocalDate.now uses the device's default time zone.
        getPrefs().edit().putString(LAST_SHORTCUT_CREATION_KEY, LocalDate.now().toString()).apply();
    }
}
