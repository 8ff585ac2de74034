package org.valrivik.plugin.cloudprint.android;

import java.util.HashMap;
import java.util.Map;

import org.valrivik.platform.android.core.ValriVikStorage;

/**
 * The print settings chosen last time, option key → value.
 */
public class PrintStorage extends ValriVikStorage {

    /**
     * @param configs the settings, or null to forget them
     */
    public void saveConfigs(Map<String, String> configs) {
        // Clearing first makes each save replace the whole set, so a key missing from configs is
        // dropped rather than kept from the last save.
        android.content.SharedPreferences.Editor editor = getPrefs().edit().clear();
        if (configs != null) {
            for (Map.Entry<String, String> entry : configs.entrySet()) {
                editor.putString(entry.getKey(), entry.getValue());
            }
        }
        editor.apply();
    }

    /**
     * @return the saved settings, or null when none are saved
     */
    public Map<String, String> getSavedConfigs() {
        Map<String, ?> all = getPrefs().getAll();
        // Nothing saved, or a save with null or an empty map, reads back as null rather than an
        // empty map.
        if (all.isEmpty()) {
            return null;
        }
        Map<String, String> configs = new HashMap<>();
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            // The cast holds because saveConfigs stores every value with putString.
            configs.put(entry.getKey(), (String) entry.getValue());
        }
        return configs;
    }
}
