/*
 * Reads the content behind a Uri, POSTs it to the server, and turns the text reply into a
 * CommAttachment. buildRequest holds the whole input in memory, picks a display name and a content
 * type, and keeps the name in a field. handleResponse later pairs that name with the id from the
 * reply, so it relies on buildRequest having run first on the same instance.
 */
package org.valrivik.plugin.communication.android.io;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.valrivik.platform.android.io.RawMethodCall;
import org.valrivik.platform.android.io.ValriVikHttpClient;
import org.valrivik.platform.android.utils.FileUtils;
import org.valrivik.plugin.communication.thrift.CommAttachment;

import timber.log.Timber;

/**
 * Uploads a file as an attachment of a draft (raw action upload_attachment); the server answers
 * with the attachment's id as text.
 */
public class UploadFileCall extends RawMethodCall<UploadFileRequest, CommAttachment> {

    /**
     * Set by buildRequest and read by handleResponse; it is null until a request has been built.
     */
    private String name;

    public UploadFileCall(Context context, UploadFileRequest request) {
        super(context, request);
    }

    @Override
    public Request buildRequest() {
        try (InputStream in = getContext().getContentResolver().openInputStream(getRequest().getFile())) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // If the resolver gives a null stream the loop never runs, so the upload body is empty
            // rather than an error.
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            name = "file".equals(getRequest().getFile().getScheme()) ? getRequest().getFile().getLastPathSegment()
                    : FileUtils.getFileAttributes(getContext(), getRequest().getFile()).getValue0();
            String type = getContext().getContentResolver().getType(getRequest().getFile());
            return new Request.Builder().url(ValriVikHttpClient.DUMMY_URL.newBuilder()
                    .addQueryParameter("action", "upload_attachment")
                    .addQueryParameter("message_id", getRequest().getMessageId())
                    .addQueryParameter("name", name).build())
                    .post(RequestBody.create(MediaType.parse(type != null ? type : "application/octet-stream"), bytes.toByteArray()))
                    .build();
        } catch (IOException | RuntimeException e) {
            // Read and resolver failures are logged, and the method returns null instead of a
            // Request.
            Timber.e(e, "Could not read %s", getRequest().getFile());
            return null;
        }
    }

    @Override
    public CommAttachment handleResponse(Response response) throws IOException {
        try {
            if (!response.isSuccessful()) {
                throw new IOException("Upload failed with HTTP " + response.code());
            }
            // The trim drops surrounding whitespace, such as a trailing newline after the id.
            // CommAttachment.Builder rejects a null name, so this step needs the name that
            // buildRequest set.
            return new CommAttachment.Builder().id(response.body().string().trim()).name(name).build();
        } finally {
            response.close();
        }
    }
}
