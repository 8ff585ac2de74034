package org.valrivik.platform.android.io;

import com.annimon.stream.function.Consumer;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Tags a raw (non-Thrift) request with the plugin and variant it goes to.
 */
public interface RawRequestInfo {

    String pluginId();

    String variant();

    /**
     * True when the response means the session must be renewed, beside HTTP 401.
     */
    boolean checkAuthError(Response response);

    /**
     * Receives every OkHttp call made for the request, e.g. to cancel it.
     */
    Consumer<Call> callPreprocessor();
}
