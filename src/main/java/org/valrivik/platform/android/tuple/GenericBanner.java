package org.valrivik.platform.android.tuple;

/**
 * A message that the server attaches to any response (X-PC-GENERIC-BANNER, JSON). It is shown once
 * per id; a tap opens its url when it has one.
 */
public class GenericBanner {
    /**
     * Plain public fields. Any code that holds the banner can change them.
     */
    public String id;
    public String text;
    public String url;
}
