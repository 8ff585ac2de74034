/*
 * Turns a struct into bytes by writing it through the adapter into an in-memory buffer with
 * StrictBinaryProtocol, and turns bytes back by reading them through the same protocol, so both
 * directions share one format. Write errors are rethrown as IllegalStateException, and read errors
 * on bad bytes as IllegalArgumentException.
 */
package org.valrivik.platform.android.io;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.StructBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import okio.Buffer;

/**
 * Turns a Thrift struct into bytes and back, e.g. for the disk cache or an Intent extra.
 */
public class ThriftySerializer<T> {

    private final Adapter<T, ? extends StructBuilder<T>> adapter;

    public ThriftySerializer(Adapter<T, ? extends StructBuilder<T>> adapter) {
        this.adapter = adapter;
    }

    public byte[] toByteArray(T struct) {
        Buffer buffer = new Buffer();
        try {
            StrictBinaryProtocol protocol = new StrictBinaryProtocol(new SendingTransport(buffer));
            adapter.write(protocol, struct);
            // Flushes before the buffer is drained below.
            protocol.flush();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return buffer.readByteArray();
    }

    public T fromByteArray(byte[] bytes) {
        try {
            return adapter.read(new StrictBinaryProtocol(new ReceivingTransport(new ByteArrayInputStream(bytes))));
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
