package org.valrivik.plugin.cloudprint.android.utils;

/**
 * A read-only row: a secondary text and a URL that a tap opens (may be null). The primary text is
 * the row's own label.
 */
public class TextcellDefiner {

    private final String secondary;
    private final String url;

    /**
     * primary is not kept. Only secondary and url are exposed.
     */
    public TextcellDefiner(String primary, String secondary, String url) {
        this.secondary = secondary;
        this.url = url;
    }

    public String getSecondary() {
        return secondary;
    }

    public String getUrl() {
        return url;
    }
}
