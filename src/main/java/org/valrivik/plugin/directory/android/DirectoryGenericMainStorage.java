/*
 * Keeps a most-recent-first history of directory entries as one list stored under a fixed key,
 * capped at HISTORY_LIMIT. Every operation loads the whole list from storage, changes it and
 * writes it back, so no copy is held between calls. Adding an entry whose id is already present
 * moves it to the front instead of duplicating it.
 */
package org.valrivik.plugin.directory.android;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.valrivik.platform.android.core.ValriVikStorage;
import org.valrivik.plugin.directory.thrift.DirectoryEntry;

public class DirectoryGenericMainStorage extends ValriVikStorage {

    private final static String GENERIC_HISTORY_LIST_KEY = "GENERIC_HISTORY_LIST_KEY";
    public static final int HISTORY_LIMIT = 10;

    private final ValriVikStorage.ThriftyStorage<DirectoryEntry> recentsStorage = new ValriVikStorage.ThriftyStorage<>(DirectoryEntry.ADAPTER);

    private static void removeById(List<DirectoryEntry> list, String id) {
        Iterator<DirectoryEntry> listIt = list.iterator();
        while(listIt.hasNext()) {
            DirectoryEntry entry = listIt.next();
            // Every entry with a matching id is removed, not just the first one.
            if(entry.id.equals(id))
                listIt.remove();
        }
    }

    public void addToHistory(DirectoryEntry entry) {
        List<DirectoryEntry> list = recentsStorage.getList(GENERIC_HISTORY_LIST_KEY, new ArrayList<DirectoryEntry>());

        removeById(list, entry.id);

        // Index 0 is the newest entry. getHistory relies on this order to return the most recent
        // items first.
        list.add(0, entry);

        // The list held at most 10 entries, and a matching id was already removed, so at most one
        // extra remains. For example, 10 stored plus a new id gives 11, and the oldest is dropped.
        if(list.size() > HISTORY_LIMIT)
            list.remove(list.size() - 1);

        recentsStorage.putList(GENERIC_HISTORY_LIST_KEY, list);
    }

    void removeFromHistory(String id) {
        List<DirectoryEntry> list = recentsStorage.getList(GENERIC_HISTORY_LIST_KEY, new ArrayList<DirectoryEntry>());

        removeById(list, id);

        recentsStorage.putList(GENERIC_HISTORY_LIST_KEY, list);
    }

    void clearHistory() {
        recentsStorage.putList(GENERIC_HISTORY_LIST_KEY, new ArrayList<>());
    }

    List<DirectoryEntry> getHistory(int limit) {
        List<DirectoryEntry> list = recentsStorage.getList(GENERIC_HISTORY_LIST_KEY, new ArrayList<DirectoryEntry>());

        // The limit is clamped to the list size. A limit of 3 with 10 stored returns the 3 newest,
        // and a limit of 20 with 4 stored returns all 4.
        return list.subList(0, Math.min(limit, list.size()));
    }
}
