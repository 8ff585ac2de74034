/*
 * Fetches a Moodle file through the platform HTTP client and streams the response body into a
 * local file. buildRequest passes the file's remote url as a query parameter. handleResponse
 * checks the status, opens the target path and copies the bytes, then returns the written File.
 */
package org.valrivik.plugin.moodle.android.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Request;
import okhttp3.Response;

import org.valrivik.platform.android.io.RawMethodCall;
import org.valrivik.platform.android.io.ValriVikHttpClient;
import org.valrivik.plugin.moodle.android.MoodleMainWorker;
import org.valrivik.plugin.moodle.thrift.MoodleFile2;

/**
 * Downloads a Moodle file (raw action download_file) to its place among the downloads, given by
 * MoodleMainWorker.getLocalPath.
 */
public class DownloadFileCall extends RawMethodCall<MoodleFile2, File> {

    public DownloadFileCall(Context context, MoodleFile2 file) {
        super(context, file);
    }

    @Override
    public Request buildRequest() {
        // The remote location goes in the file_url query parameter on top of DUMMY_URL rather than
        // being the request's own URL.
        return new Request.Builder().url(ValriVikHttpClient.DUMMY_URL.newBuilder()
                .addQueryParameter("action", "download_file")
                .addQueryParameter("file_url", getRequest().url).build()).build();
    }

    @Override
    public File handleResponse(Response response) throws IOException {
        try {
            if (!response.isSuccessful()) {
                // A non-successful response throws before any local file is opened, so an existing
                // file at the path is left untouched.
                throw new IOException("Download failed with HTTP " + response.code());
            }
            File file = new File(MoodleMainWorker.getLocalPath(getContext(), getRequest(), null, true));
            try (InputStream in = response.body().byteStream(); FileOutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // Copies in 8192-byte chunks until read signals end of stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            return file;
        } finally {
            // Closes the response on every path, including the status error and any write failure.
            response.close();
        }
    }
}
