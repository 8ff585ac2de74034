package org.valrivik.platform.android.io;

import com.microsoft.thrifty.protocol.MessageMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.service.MethodCall;
import com.microsoft.thrifty.service.TMessageType;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

import timber.log.Timber;

/**
 * Represents a Thrift request and converts it to an OkHttp Request object
 */
public class ThriftRequestBody<T> extends RequestBody {
    private MethodCall<T> call;
    private int seqNum;

    public ThriftRequestBody(MethodCall<T> call, int seqNum) {
        this.call = call;
        this.seqNum = seqNum;
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse("application/x-thrift");
    }

    /**
     * Order matters: message header, then arguments via send, then message end and flush; flushing
     * last ensures all buffered bytes reach OkHttp's sink.
     */
    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // Here we create a new protocol to send messages
        StrictBinaryProtocol protocol = new StrictBinaryProtocol(new SendingTransport(sink));
        // This is what a call header looks like
        protocol.writeMessageBegin(getMethodName(call), TMessageType.CALL, seqNum);
        // Here we invoke the call.send() which serializes all the required parameters
        invokeSend(call, protocol);
        // End of message
        protocol.writeMessageEnd();
        // Without this flush the buffered protocol output could be left unwritten when writeTo
        // returns.
        protocol.flush();
    }

    /**
     * Get the name of a thrift call through reflection
     * @param source the thrift method call
     * @return the method name, or null if it could not be read
     */
    public static String getMethodName(MethodCall source) {
        try {
            // The name field of MethodCall is read reflectively; on any failure this returns null
            // and writeMessageBegin gets a null name.
            Field f = MethodCall.class.getDeclaredField("name");
            f.setAccessible(true);
            return (String) f.get(source);
        } catch (Exception e) {
            Timber.e(e, "Could not get name of thrift method call");
            return null;
        }
    }

    /**
     * Invoke the send() method on a thrift method call through reflection
     * @param source the thrift method call
     * @param protocol the protocol to write to
     */
    private static void invokeSend(MethodCall source, Protocol protocol) {
        try {
            // send is protected on MethodCall, so it is looked up there and made accessible; the
            // call still runs the subclass's override. Failures are only logged, leaving a message
            // with a header but no arguments.
            Method m = MethodCall.class.getDeclaredMethod("send", Protocol.class);
            m.setAccessible(true);
            m.invoke(source, protocol);
        } catch (Exception e) {
            Timber.e(e, "Could not invoke send on thrift method call");
        }
    }

    /**
     * Invoke the receive() method on a thrift method call through reflection
     * @param source the thrift method call
     * @param protocol the protocol to read from
     * @param metadata the metadata of the received message
     */
    @SuppressWarnings("unchecked")
    public static<T> T invokeReceive(MethodCall source, Protocol protocol, MessageMetadata metadata) {
        try {
            // On any reflective or deserialization failure this logs and returns null, so callers
            // cannot tell a failure from a null result.
            Method m = MethodCall.class.getDeclaredMethod("receive", Protocol.class, MessageMetadata.class);
            m.setAccessible(true);
            return (T) m.invoke(source, protocol, metadata);
        } catch (Exception e) {
            Timber.e(e, "Could not invoke receive on thrift method call");
            return null;
        }
    }
}
