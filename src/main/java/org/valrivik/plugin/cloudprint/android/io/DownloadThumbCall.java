/*
 * Fetches the preview image of one page. buildRequest puts the action, the document id and the
 * 1-based page into query parameters on the client's base URL, and handleResponse decodes the body
 * into a Bitmap. A failed HTTP status or an undecodable body becomes an IOException, and the
 * response is closed in every case.
 */
package org.valrivik.plugin.cloudprint.android.io;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

import org.valrivik.platform.android.io.RawMethodCall;
import org.valrivik.platform.android.io.ValriVikHttpClient;

/**
 * The preview image of one page of a document (raw action get_thumbnail).
 */
public class DownloadThumbCall extends RawMethodCall<DownloadThumbRequest, Bitmap> {

    public DownloadThumbCall(Context context, DownloadThumbRequest request) {
        super(context, request);
    }

    @Override
    public Request buildRequest() {
        // The numbers are turned into text by concatenation, so document 42, page 3 gives
        // document_id=42 and page=3.
        return new Request.Builder().url(ValriVikHttpClient.DUMMY_URL.newBuilder()
                .addQueryParameter("action", "get_thumbnail")
                .addQueryParameter("document_id", "" + getRequest().getDocumentId())
                .addQueryParameter("page", "" + getRequest().getPage()).build()).build();
    }

    @Override
    public Bitmap handleResponse(Response response) throws IOException {
        try {
            // decodeStream returns null for data it cannot decode. An HTTP error is also mapped to
            // null, so both failures reach the same check below.
            Bitmap bitmap = response.isSuccessful() ? BitmapFactory.decodeStream(response.body().byteStream()) : null;
            if (bitmap == null) {
                throw new IOException("No image for page " + getRequest().getPage());
            }
            return bitmap;
        } finally {
            // Releases the response whether decoding succeeded or threw.
            response.close();
        }
    }
}
