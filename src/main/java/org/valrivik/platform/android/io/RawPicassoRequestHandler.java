package org.valrivik.platform.android.io;

import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.Response;

import okio.Okio;

import org.valrivik.platform.android.core.GlobalContext;

/**
 * Loads images for Picasso through a plugin's raw endpoint. The URI is
 * {@code valrivik://raw-picasso.valrivik.org/<pluginId>[/<variant>]?<query>}; the query goes to the
 * raw call as it is. Each image is kept on disk, and the disk copy is used when the server can't be
 * reached; with the host raw-picasso-volatile.valrivik.org (e.g. a picture just uploaded) it is not.
 */
public class RawPicassoRequestHandler extends RequestHandler {

    public static final String SCHEME = "valrivik";
    public static final String HOST = "raw-picasso.valrivik.org";
    private static final String VOLATILE_HOST = "raw-picasso-volatile.valrivik.org";

    private final GlobalContext context;

    public RawPicassoRequestHandler(GlobalContext context) {
        this.context = context;
    }

    /**
     * The folder of the disk copies, and the path of this URI's copy.
     */
    public static Pair<File, String> getCacheDir(Context context, Uri uri) {
        File dir = new File(context.getCacheDir(), "picasso-raw");
        // The file name is the URI string's hash code in hex: a hash of 255 gives "ff".
        return new Pair<>(dir, new File(dir, Integer.toHexString(uri.toString().hashCode())).getPath());
    }

    @Override
    public boolean canHandleRequest(Request data) {
        return SCHEME.equals(data.uri.getScheme())
                && (HOST.equals(data.uri.getHost()) || VOLATILE_HOST.equals(data.uri.getHost()));
    }

    @Override
    public Result load(Request request, int networkPolicy) throws IOException {
        Uri uri = request.uri;
        // Only the main host keeps a disk copy; the volatile host never writes or reads one.
        boolean keep = HOST.equals(uri.getHost());
        File file = new File(getCacheDir(context, uri).second);
        try {
            // The query goes on as it is; plugin and variant travel in the request tag, not in the
            // URL.
            HttpUrl url = HttpUrl.parse(ValriVikHttpClient.DUMMY_URL + "?" + uri.getEncodedQuery());
            List<String> path = uri.getPathSegments();
            okhttp3.Request httpRequest = new okhttp3.Request.Builder().url(url)
                    .tag(RawRequestInfo.of(path.get(0), path.size() > 1 ? path.get(1) : null)).build();
            byte[] image;
            try (Response response = ValriVikHttpClient.get(context).newCall(httpRequest).execute()) {
                if (!response.isSuccessful()) {
                    // A non-2xx status becomes an IOException, so a kept copy is served instead.
                    throw new IOException("Image request failed with HTTP " + response.code());
                }
                image = response.body().bytes();
            }
            if (!keep) {
                return new Result(Okio.source(new java.io.ByteArrayInputStream(image)), Picasso.LoadedFrom.NETWORK);
            }
            // Creates the picasso-raw folder for the first image.
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(image);
            }
            return new Result(Okio.source(file), Picasso.LoadedFrom.NETWORK);
        } catch (IOException e) {
            // The stored copy is reported as coming from disk; without one the failure goes on to
            // Picasso.
            if (keep && file.isFile()) {
                return new Result(Okio.source(file), Picasso.LoadedFrom.DISK);
            }
            throw e;
        }
    }
}
