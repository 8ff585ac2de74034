/*
 * Stores Thrift responses as files in the app's cache directory and reads them back. readCache and
 * writeCache build the same path from the call's method name, the request info, the refresh token
 * hash and the cache key, so a read finds what a write with equal arguments stored. The two calls
 * must use matching serializers.
 */
package org.valrivik.platform.android.cache;

import android.content.Context;

import com.annimon.stream.function.Function;
import com.microsoft.thrifty.service.MethodCall;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.valrivik.platform.android.io.ThriftRequestBody;
import org.valrivik.platform.android.io.ThriftRequestInfo;
import org.valrivik.platform.android.io.ThriftySerializer;

import timber.log.Timber;

/**
 * Disk cache of Thrift responses: one file per plugin, variant, method, request and (for
 * authenticated data) refresh token.
 */
public final class ThriftyCacher {

    private ThriftyCacher() {
    }

    private static File cacheFile(Context context, MethodCall<?> call, ThriftRequestInfo info,
                                  Integer refreshTokenHash, Object cacheKey) {
        // The directory is thrifty/<pluginId>/<variant>, so each plugin and variant has its own
        // folder.
        File dir = new File(context.getCacheDir(), "thrifty/" + info.pluginId() + "/" + info.variant());
        // A null cache key counts as hash 0, and a null refreshTokenHash is written as "null";
        // e.g. method getNews, key hash 42 and no token give getNews_42_null.
        String name = ThriftRequestBody.getMethodName(call) + "_" + (cacheKey == null ? 0 : cacheKey.hashCode())
                + "_" + refreshTokenHash;
        return new File(dir, name);
    }

    /**
     * The cached response, or null when there is none, it can't be read, or useCondition rejects
     * its file.
     */
    public static <T> T readCache(Context context, ThriftySerializer<T> serializer, MethodCall<T> call,
                                  ThriftRequestInfo info, Integer refreshTokenHash, Object cacheKey,
                                  Function<File, Boolean> useCondition) {
        File file = cacheFile(context, call, info, refreshTokenHash, cacheKey);
        // useCondition sees the file before it is read, and is not called when no file exists.
        if (!file.isFile() || !useCondition.apply(file)) {
            return null;
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] bytes = new byte[(int) in.length()];
            in.readFully(bytes);
            return serializer.fromByteArray(bytes);
        } catch (IOException | RuntimeException e) {
            Timber.w(e, "Could not read cache file %s", file);
            return null;
        }
    }

    public static <T> void writeCache(Context context, ThriftySerializer<T> serializer, MethodCall<T> call,
                                      ThriftRequestInfo info, Integer refreshTokenHash, Object cacheKey, T value) {
        File file = cacheFile(context, call, info, refreshTokenHash, cacheKey);
        // The value goes to a .tmp sibling first and is renamed to the real name only once fully
        // written, so the real name never holds a half-written file.
        File temp = new File(file.getPath() + ".tmp");
        try {
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(temp)) {
                out.write(serializer.toByteArray(value));
            }
            if (!temp.renameTo(file)) {
                throw new IOException("Could not rename " + temp);
            }
        } catch (IOException | RuntimeException e) {
            Timber.w(e, "Could not write cache file %s", file);
        }
    }
}
