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

    /**
     * A plain tag for the plugin and variant, with no extra auth check and no preprocessor.
     */
    static RawRequestInfo of(String pluginId, String variant) {
        // Never asks for a session renewal on its own account, and hands over no call
        // preprocessor.
        return new RawRequestInfo() {
            @Override
            public String pluginId() {
                return pluginId;
            }

            @Override
            public String variant() {
                return variant;
            }

            @Override
            public boolean checkAuthError(Response response) {
                return false;
            }

            @Override
            public Consumer<Call> callPreprocessor() {
                // Null: this tag has nothing to receive the calls.
                return null;
            }
        };
    }
}
