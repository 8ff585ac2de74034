package org.valrivik.platform.android.io;

import org.valrivik.platform.android.auth.ServerHeaderCapturer;

/**
 * Tags a Thrift request with the plugin and variant it goes to, and keeps what the server's
 * headers said about it.
 */
public abstract class ThriftRequestInfo {

    /**
     * Made with the request info and kept for its whole life, so every read of the server headers
     * sees the same capturer.
     */
    private final ServerHeaderCapturer serverHeaderCapturer = new ServerHeaderCapturer();

    public abstract String pluginId();

    public abstract String variant();

    public ServerHeaderCapturer serverHeaderCapturer() {
        return serverHeaderCapturer;
    }
}
