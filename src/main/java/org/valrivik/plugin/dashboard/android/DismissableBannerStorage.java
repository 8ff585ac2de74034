/*
 * Records closed banners as one boolean per banner, with the banner id itself as the preference
 * key.
 */
package org.valrivik.plugin.dashboard.android;

import org.valrivik.platform.android.core.ValriVikStorage;

/**
 * The banners that the user closed, by banner id.
 */
public class DismissableBannerStorage extends ValriVikStorage {

    public boolean shouldShow(String bannerId) {
        return !getPrefs().getBoolean(bannerId, false);
    }

    public void hide(String bannerId) {
        getPrefs().edit().putBoolean(bannerId, true).apply();
    }

    public void show(String bannerId) {
        // Removing the key, rather than storing false, returns shouldShow to its default of true.
        getPrefs().edit().remove(bannerId).apply();
    }
}
