/*
 * Fetches a message's body from the server and stores it on the device. buildRequest turns the
 * entry id given at construction into a GET with action and id query parameters on
 * ValriVikHttpClient.DUMMY_URL. handleResponse checks the status, writes the body to the path
 * given for that same id, and returns that File.
 */
package org.valrivik.plugin.communication.android.io;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

import org.valrivik.platform.android.io.RawMethodCall;
import org.valrivik.platform.android.io.ValriVikHttpClient;
import org.valrivik.plugin.communication.android.CommunicationMainWorker;

/**
 * Downloads a message's HTML body (raw action download_message) to the message's file, given by
 * CommunicationMainWorker.getMessageBlobPath.
 */
public class DownloadMessageCall extends RawMethodCall<String, File> {

    public DownloadMessageCall(Context context, String entryId) {
        super(context, entryId);
    }

    @Override
    public Request buildRequest() {
        return new Request.Builder().url(ValriVikHttpClient.DUMMY_URL.newBuilder()
                .addQueryParameter("action", "download_message")
                .addQueryParameter("id", getRequest()).build()).build();
    }

    @Override
    public File handleResponse(Response response) throws IOException {
        // The finally closes the response on every path, including the non-success throw and a
        // failed write.
        try {
            if (!response.isSuccessful()) {
                throw new IOException("Download failed with HTTP " + response.code());
            }
            File file = new File(CommunicationMainWorker.getMessageBlobPath(getContext(), getRequest(), true));
            try (FileOutputStream out = new FileOutputStream(file)) {
                // bytes() loads the whole body into memory before writing, and FileOutputStream
                // replaces any earlier content of the file.
                out.write(response.body().bytes());
            }
            return file;
        } finally {
            response.close();
        }
    }
}
