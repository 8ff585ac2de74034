/*
 * Adapts an InputStream to the Thrifty Transport API for reading only: reads go straight to the
 * stream, writes and flushes are dropped, and closing the transport closes the stream.
 */
package org.valrivik.platform.android.io;

import com.microsoft.thrifty.transport.Transport;

import java.io.IOException;
import java.io.InputStream;

/**
 * Simple InputStream-backed inline implementation of the Thrifty Transport interface
 */
public class ReceivingTransport extends Transport {
    private InputStream inputStream;

    public ReceivingTransport(InputStream inputStream) {
        super();
        this.inputStream = inputStream;
    }

    @Override
    public int read(byte[] bytes, int offset, int count) throws IOException {
        // Returns whatever the stream returns, so a read may deliver fewer than count bytes, or -1
        // at end of stream.
        return inputStream.read(bytes, offset, count);
    }

    @Override
    public void write(byte[] bytes, int offset, int count) throws IOException {
        // NOOP
    }

    @Override
    public void flush() throws IOException {
        // NOOP
    }

    @Override
    public void close() throws IOException {
        inputStream.close();
    }
}
