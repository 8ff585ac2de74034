/*
 * Builds and decodes the HTTP exchange for a picture upload. buildRequest reads the content Uri
 * fully into memory and posts it as image/jpeg with action and form_id query parameters.
 * handleResponse returns the trimmed body, which FileUploadFragment receives as the uuid.
 */
package org.valrivik.plugin.survey.android.io;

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

import timber.log.Timber;

/**
 * Uploads a picture for a form (raw action upload_temporary_image); the server answers with the
 * picture's uuid as text.
 */
public class UploadPictureCall extends RawMethodCall<UploadPictureRequest, String> {

    public UploadPictureCall(Context context, UploadPictureRequest request) {
        super(context, request);
    }

    @Override
    public Request buildRequest() {
        // try-with-resources closes the stream on every path; a null stream skips the loop and
        // posts an empty body.
        try (InputStream in = getContext().getContentResolver().openInputStream(getRequest().getFile())) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies 8 KiB at a time until read returns 0 or -1; a 20000-byte file arrives as
            // 8192, 8192 and 3616 bytes.
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return new Request.Builder().url(ValriVikHttpClient.DUMMY_URL.newBuilder()
                    .addQueryParameter("action", "upload_temporary_image")
                    .addQueryParameter("form_id", getRequest().getFormId()).build())
                    .post(RequestBody.create(MediaType.parse("image/jpeg"), bytes.toByteArray())).build();
        } catch (IOException | RuntimeException e) {
            Timber.e(e, "Could not read %s", getRequest().getFile());
            // A read failure is logged and yields a null request instead of an exception.
            return null;
        }
    }

    @Override
    public String handleResponse(Response response) throws IOException {
        try {
            if (!response.isSuccessful()) {
                throw new IOException("Upload failed with HTTP " + response.code());
            }
            return response.body().string().trim();
        } finally {
            // The finally block closes the response both after a status error is thrown and after
            // the body is read.
            response.close();
        }
    }
}
