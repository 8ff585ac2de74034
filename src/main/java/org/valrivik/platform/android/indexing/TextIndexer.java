package org.valrivik.platform.android.indexing;

import java.text.Normalizer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Finds ids by the words of their texts. A query matches the ids that have, for every word of the
 * query, a word starting with it; case and accents do not matter.
 */
public class TextIndexer<T> {

    /**
     * Maps each normalized word to the ids of the texts containing it.
     */
    private final Map<String, Set<T>> idsByWord = new HashMap<>();

    public void clear() {
        idsByWord.clear();
    }

    public void addToIndex(String text, T id) {
        if (text == null) {
            return;
        }
        for (String word : words(text)) {
            Set<T> ids = idsByWord.get(word);
            if (ids == null) {
                ids = new HashSet<>();
                idsByWord.put(word, ids);
            }
            ids.add(id);
        }
    }

    /**
     * @return the matching ids, or null when the query has no words (nothing to filter on)
     */
    public Set<T> query(String query) {
        // A query of only punctuation returns null (no filter), unlike a query with no match,
        // which returns an empty set.
        if (query == null || words(query).length == 0) {
            return null;
        }
        Set<T> result = null;
        for (String prefix : words(query)) {
            Set<T> matches = new HashSet<>();
            for (Map.Entry<String, Set<T>> entry : idsByWord.entrySet()) {
                // Every indexed word is scanned once for each word of the query.
                if (entry.getKey().startsWith(prefix)) {
                    matches.addAll(entry.getValue());
                }
            }
            if (result == null) {
                result = matches;
            } else {
                // Intersection: "ca ro" matches an id indexed with "carrot" and "road", but not
                // one with only "carrot".
                result.retainAll(matches);
            }
        }
        return result;
    }

    private static String[] words(String text) {
        // Accents are stripped and case folded: "Élan" becomes "elan".
        String plain = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
        // Runs of anything but letters and digits split words: "re-use, 2x" becomes "re", "use",
        // "2x".
        String trimmed = plain.replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
        return trimmed.isEmpty() ? new String[0] : trimmed.split(" ");
    }
}
