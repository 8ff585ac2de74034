/*
 * Uploads a local content Uri. buildRequest reads the whole stream into memory and posts it with
 * the resolver's MIME type, and handleResponse parses the body as the new document's id. If the
 * file cannot be read, the error is logged and buildRequest returns null instead of throwing. A
 * failed HTTP status or a non-numeric body becomes an IOException.
 */
package org.valrivik.plugin.cloudprint.android.io;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.valrivik.platform.android.io.RawMethodCall;
import org.valrivik.platform.android.io.ValriVikHttpClient;

import timber.log.Timber;

/**
 * Uploads a file's bytes to the print server (raw action upload_file); the server answers with
 * the new document's id as text.
 */
public class UploadFileCall extends RawMethodCall<UploadFileRequest, UploadFileResponse> {

    public UploadFileCall(Context context, UploadFileRequest request) {
        super(context, request);
    }

    @Override
    public Request buildRequest() {
        // try-with-resources closes the stream even when reading fails partway.
        try (InputStream in = getContext().getContentResolver().openInputStream(getRequest().getUri())) {
            String type = getContext().getContentResolver().getType(getRequest().getUri());
            // Falls back to a generic binary type when the resolver reports no type for the Uri.
            RequestBody body = RequestBody.create(MediaType.parse(type != null ? type : "application/octet-stream"),
                    readAll(in));
            return new Request.Builder().url(ValriVikHttpClient.DUMMY_URL.newBuilder()
                    .addQueryParameter("action", "upload_file").build()).post(body).build();
        } catch (IOException | RuntimeException e) {
            Timber.e(e, "Could not read %s", getRequest().getUri());
            return null;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        // openInputStream may return null; that case is turned into an IOException, which is
        // handled like any other read error.
        if (in == null) {
            throw new IOException("No stream");
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Ends at -1, the end of the stream. read returns 0 only for a zero-length buffer, which
        // this 8192-byte buffer never is.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    @Override
    public UploadFileResponse handleResponse(Response response) throws IOException {
        try {
            if (!response.isSuccessful()) {
                throw new IOException("Upload failed with HTTP " + response.code());
            }
            // trim drops surrounding whitespace, so a body of "42\n" gives document 42. An empty
            // body fails to parse and ends up as an IOException.
            return new UploadFileResponse(Long.parseLong(response.body().string().trim()));
        } catch (NumberFormatException e) {
            // Wrapped so a bad body reaches callers as the same exception type as a failed HTTP
            // status.
            throw new IOException(e);
        } finally {
            response.close();
        }
    }
}
