package org.valrivik.platform.android.io;

import android.content.Context;

import com.microsoft.thrifty.protocol.MessageMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.service.MethodCall;
import com.microsoft.thrifty.service.TMessageType;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

/**
 * RawMethodCall
 * A convenience class to (send via OkHttp and) handle raw non-thrift calls (possibly HTTP/JSON)
 * Extend this and replace the abstract methods with the actual data processing !
 *
 * @param <U> The request parameter to hold in order to build the HTTP request
 * @param <V> The response returned after transforming it from the HTTP response
 */
public abstract class RawMethodCall<U, V> extends MethodCall<V> {
    private final Context context;
    private final U request;

    public RawMethodCall(Context context, U request) {
        // Name, type and callback are dummies; this call never goes through Thrift serialization,
        // only buildRequest and handleResponse.
        super("", TMessageType.ONEWAY, null);
        this.context = context;
        this.request = request;
    }

    /**
     * @return how the OkHttp request should be built
     */
    public abstract Request buildRequest();


    /**
     * Process the obtained response and construct the final value (throw errors too if necessary)
     *
     * @param response response to read
     * @return final result read
     * @throws IOException exception to throw if there is something wrong with the message
     */
    public abstract V handleResponse(Response response) throws IOException;


    /**
     * Raw calls are sent by OkHttp via buildRequest, so the Thrift send path must never be
     * reached.
     */
    @Override
    protected void send(Protocol protocol) throws IOException {
        // Do not use !
        throw new IllegalStateException();
    }

    /**
     * Likewise the response is read by handleResponse, never through Thrift protocol decoding.
     */
    @Override
    protected V receive(Protocol protocol, MessageMetadata metadata) throws Exception {
        // Do not use !
        throw new IllegalStateException();
    }

    // Internal context getters and accessors

    public Context getContext() {
        return context;
    }

    public U getRequest() {
        return request;
    }
}
