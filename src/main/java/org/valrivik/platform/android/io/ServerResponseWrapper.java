package org.valrivik.platform.android.io;

import org.valrivik.platform.android.tuple.GenericBanner;

/**
 * A class that wraps a server response that may have come with valuable headers
 *
 * @param <T> The response type
 */
public class ServerResponseWrapper<T> {

    /**
     * Final response plus optional extras read from headers; the banner stays null unless set.
     */
    public final T wrappedResponse;
    private GenericBanner genericBanner;

    public ServerResponseWrapper(T wrappedResponse) {
        this.wrappedResponse = wrappedResponse;
    }

    public void setGenericBanner(GenericBanner banner) {
        this.genericBanner = banner;
    }

    public GenericBanner getGenericBanner() {
        return genericBanner;
    }
}
