/*
 * Wraps the generated getPluginUrl call. The super constructor registers the method name and the
 * CALL message type, and send and receive pass straight to an inner GetPluginUrlCall. The bytes on
 * the wire are therefore exactly those of the generated call.
 */
package org.valrivik.plugin.dashboard.android;

import com.microsoft.thrifty.protocol.MessageMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.service.MethodCall;
import com.microsoft.thrifty.service.ServiceMethodCallback;
import com.microsoft.thrifty.service.TMessageType;

import java.io.IOException;

import org.valrivik.plugin.dashboard.thrift.DashboardPluginUrlRequest;
import org.valrivik.plugin.dashboard.thrift.DashboardPluginUrlResponse;
import org.valrivik.plugin.dashboard.thrift.DashboardServiceClient;

/**
 * getPluginUrl under a call class of its own, which DashboardMainWorker binds to the variant that
 * first follows the plugin's redirect.
 */
public class GetPluginUrlExtendedCall extends MethodCall<DashboardPluginUrlResponse> {

    /**
     * The generated call, built from the same request and callback, does all the writing and
     * reading.
     */
    private final DashboardServiceClient.GetPluginUrlCall call;

    public GetPluginUrlExtendedCall(DashboardPluginUrlRequest request,
                                    ServiceMethodCallback<DashboardPluginUrlResponse> callback) {
        // The name must equal the service method's name, since it is sent as the message name.
        super("getPluginUrl", TMessageType.CALL, callback);
        call = new DashboardServiceClient.GetPluginUrlCall(request, callback);
    }

    @Override
    public void send(Protocol protocol) throws IOException {
        call.send(protocol);
    }

    @Override
    public DashboardPluginUrlResponse receive(Protocol protocol, MessageMetadata metadata) throws Exception {
        return call.receive(protocol, metadata);
    }
}
