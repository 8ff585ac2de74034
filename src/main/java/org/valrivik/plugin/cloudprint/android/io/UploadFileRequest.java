package org.valrivik.plugin.cloudprint.android.io;

import android.net.Uri;

import java.io.Serializable;

/**
 * A local file to upload for printing. The Uri is kept as text, so the request is Serializable.
 */
public class UploadFileRequest implements Serializable {

    /**
     * Parsed again on every getUri. Requests for the same Uri string are equal.
     */
    private final String uri;

    public UploadFileRequest(Uri uri) {
        this.uri = uri.toString();
    }

    public Uri getUri() {
        return Uri.parse(uri);
    }

    @Override
    public boolean equals(Object o) {
        // Compares the Uri text, matching hashCode.
        return o instanceof UploadFileRequest && ((UploadFileRequest) o).uri.equals(uri);
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }
}
