/*
 * Adapts an okio BufferedSink to the Thrifty Transport API for writing only. ThriftRequestBody
 * wraps the request body's sink in it, so the protocol's bytes become the HTTP body.
 */
package org.valrivik.platform.android.io;

import com.microsoft.thrifty.transport.Transport;

import java.io.IOException;

import okio.BufferedSink;

/**
 * Simple BufferedSink-backed inline implementation of the Thrifty Transport interface
 */
public class SendingTransport extends Transport {
    private BufferedSink sink;

    public SendingTransport(BufferedSink sink) {
        this.sink = sink;
    }

    @Override
    public int read(byte[] bytes, int offset, int count) throws IOException {
        // Reads always report zero bytes, because nothing is read from this side.
        return 0;
    }

    @Override
    public void write(byte[] bytes, int offset, int count) throws IOException {
        sink.write(bytes, offset, count);
    }


    @Override
    public void flush() throws IOException {
        sink.flush();
    }

    @Override
    public void close() throws IOException {
        sink.close();
    }
}
