package org.valrivik.plugin.events.android;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.valrivik.platform.android.core.ValriVikStorage;

/**
 * The events that the user marked as favourites, by id.
 */
public class EventsStorage extends ValriVikStorage {

    private static final String FAVORITES_KEY = "FAVORITE_ITEMS";

    /**
     * A copy, which the caller may change.
     */
    public Set<String> getFavoriteItems() {
        return new HashSet<>(getPrefs().getStringSet(FAVORITES_KEY, Collections.emptySet()));
    }

    /**
     * Reads the stored set, changes the copy and saves it back. Adding an id already present, or
     * removing one that is absent, leaves the stored set unchanged.
     */
    public void setFavorite(String itemId, boolean favorite) {
        Set<String> favorites = getFavoriteItems();
        if (favorite) {
            favorites.add(itemId);
        } else {
            favorites.remove(itemId);
        }
        getPrefs().edit().putStringSet(FAVORITES_KEY, favorites).apply();
    }
}
