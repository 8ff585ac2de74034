/*
 * Binds one call factory per Moodle request type when the worker is created, each wrapped in its
 * own in-memory cache of up to 30 entries, and provides static helpers for the folder holding
 * downloaded files. Most factories build a Thrift call. The file download builds a raw HTTP call
 * instead. Each factory sets which responses count as errors, which are written to the disk cache,
 * how old a cached file may be, and which responses signal an authentication error. The static
 * helpers all start from one root, "moodle_downloads" under the app's files directory, so building
 * paths, clearing files and reporting their size all work on the same tree.
 */
package org.valrivik.plugin.moodle.android;

import android.content.Context;
import android.os.Bundle;

import java.io.File;
import java.net.URLDecoder;

import okhttp3.Response;

import org.valrivik.platform.android.cache.GenericInMemoryCache;
import org.valrivik.platform.android.cache.ThriftyCacheUsageMode;
import org.valrivik.platform.android.core.GlobalContext;
import org.valrivik.platform.android.core.ValriVikWorker;
import org.valrivik.platform.android.io.GenericObservableThriftCall;
import org.valrivik.platform.android.io.ObservableRawCall;
import org.valrivik.platform.android.io.ObservableThriftCall;
import org.valrivik.platform.android.utils.FileUtils;
import org.valrivik.platform.android.utils.HashingUtils;
import org.valrivik.platform.android.utils.StringUtils;
import org.valrivik.plugin.moodle.android.utils.DownloadFileCall;
import org.valrivik.plugin.moodle.android.utils.GradesDataModel;
import org.valrivik.plugin.moodle.thrift.MoodleAssignmentDetailsResponse2;
import org.valrivik.plugin.moodle.thrift.MoodleCourseAssignmentsResponse2;
import org.valrivik.plugin.moodle.thrift.MoodleCourseGradesResponse2;
import org.valrivik.plugin.moodle.thrift.MoodleCourseListResponse;
import org.valrivik.plugin.moodle.thrift.MoodleCourseSectionsRequest2;
import org.valrivik.plugin.moodle.thrift.MoodleCourseSectionsResponse2;
import org.valrivik.plugin.moodle.thrift.MoodleFile2;
import org.valrivik.plugin.moodle.thrift.MoodleFolderResponse;
import org.valrivik.plugin.moodle.thrift.MoodleOptionalIdRequest;
import org.valrivik.plugin.moodle.thrift.MoodlePrintFileRequest2;
import org.valrivik.plugin.moodle.thrift.MoodlePrintFileResponse2;
import org.valrivik.plugin.moodle.thrift.MoodleServiceClient;
import org.valrivik.plugin.moodle.thrift.MoodleSimpleIdRequest;
import org.valrivik.plugin.moodle.thrift.MoodleStatusCode2;

public class MoodleMainWorker extends ValriVikWorker {
    /**
     * Capacity given to every GenericInMemoryCache below; each of the eight bindings gets its own
     * cache instance with this limit.
     */
    private static final int MEMORY_CACHE_MAX_SIZE = 30;

    /**
     * The 24L literal makes the product a long: 24*60*60*1000*30 = 2,592,000,000 ms, which exceeds
     * Integer.MAX_VALUE (2,147,483,647), so with int literals it would wrap to a negative value
     * and no cached file would ever pass the age check.
     */
    private static final long DISK_CACHE_MAX_VALIDITY = 24L * 60 * 60 * 1000 * 30;/* 30 Jours en ms */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // For the course list the error predicate is constant false and every response is kept in
        // cache, so no reply is treated as failed; unlike the other Thrift calls it sets no
        // authentication check.
        bindCall(MoodleServiceClient.GetCourseListCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE,
                req -> {
                    ObservableThriftCall<MoodleCourseListResponse> call = new ObservableThriftCall<>(getContext(), new MoodleServiceClient.GetCourseListCall((MoodleOptionalIdRequest) req, getDummyCallback()), getThriftRequestInfo(), resp -> false, req);
                    call.setCacheMode(ThriftyCacheUsageMode.EMIT_TWICE, MoodleCourseListResponse.ADAPTER, true);
                    call.setKeepInCacheCondition(resp -> true);
                    // A cached file is used only while its age is under DISK_CACHE_MAX_VALIDITY; a
                    // file last modified 31 days ago has an age of about 2,678,400,000 ms and is
                    // skipped.
                    call.setUseCachedObjectCondition(file -> System.currentTimeMillis() - file.lastModified() < DISK_CACHE_MAX_VALIDITY);
                    return call;
                }
        ));

        bindCall(MoodleServiceClient.GetSectionsCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE,
                req -> {
                    // The predicate passed to the call flags every status code other than OK.
                    ObservableThriftCall<MoodleCourseSectionsResponse2> call = new ObservableThriftCall<>(getContext(), new MoodleServiceClient.GetSectionsCall((MoodleCourseSectionsRequest2) req, getDummyCallback()), getThriftRequestInfo(), resp -> MoodleStatusCode2.OK != resp.statusCode, req);
                    call.setCacheMode(ThriftyCacheUsageMode.EMIT_TWICE, MoodleCourseSectionsResponse2.ADAPTER, true);
                    // Only OK responses are written to the disk cache, so error replies are not
                    // stored.
                    call.setKeepInCacheCondition(resp -> resp.statusCode == MoodleStatusCode2.OK);
                    call.setUseCachedObjectCondition(file -> System.currentTimeMillis() - file.lastModified() < DISK_CACHE_MAX_VALIDITY);
                    // An AUTHENTICATION_ERROR status is reported separately from other non-OK
                    // codes through this check.
                    call.setCheckAuthError(resp -> resp.statusCode == MoodleStatusCode2.AUTHENTICATION_ERROR);
                    return call;
                }
        ));

        bindCall(MoodleServiceClient.GetMoodleFolderCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE,
                req -> {
                    ObservableThriftCall<MoodleFolderResponse> call = new ObservableThriftCall<>(getContext(), new MoodleServiceClient.GetMoodleFolderCall((MoodleSimpleIdRequest) req, getDummyCallback()), getThriftRequestInfo(), resp -> MoodleStatusCode2.OK != resp.statusCode, req);
                    call.setCacheMode(ThriftyCacheUsageMode.EMIT_TWICE, MoodleFolderResponse.ADAPTER, true);
                    call.setKeepInCacheCondition(resp -> resp.statusCode == MoodleStatusCode2.OK);
                    call.setUseCachedObjectCondition(file -> System.currentTimeMillis() - file.lastModified() < DISK_CACHE_MAX_VALIDITY);
                    call.setCheckAuthError(resp -> resp.statusCode == MoodleStatusCode2.AUTHENTICATION_ERROR);
                    return call;
                }
        ));

        // Print requests set no cache mode and no disk-cache conditions, only the error and
        // authentication checks.
        bindCall(MoodleServiceClient.PrintFileCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE,
                req -> {
                    ObservableThriftCall<MoodlePrintFileResponse2> call = new ObservableThriftCall<>(getContext(), new MoodleServiceClient.PrintFileCall((MoodlePrintFileRequest2) req, getDummyCallback()), getThriftRequestInfo(), resp -> MoodleStatusCode2.OK != resp.statusCode, req);
                    call.setCheckAuthError(resp -> resp.statusCode == MoodleStatusCode2.AUTHENTICATION_ERROR);
                    return call;
                }
        ));

        // Downloads use a raw call on a MoodleFile2; here an authentication failure is recognised
        // by HTTP status 407 (Proxy Authentication Required) rather than by a Thrift status code.
        bindCall(DownloadFileCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE,
                req -> {
                    ObservableRawCall<File> call = new ObservableRawCall<>(getContext(), getRawRequestInfo(), new DownloadFileCall(getContext(), (MoodleFile2) req));
                    call.setCheckAuthError(response -> response.code() == 407);
                    return call;
                }
        ));

        bindCall(MoodleServiceClient.GetMoodleGradesCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE,
                req -> {
                    // The Thrift call is created through a supplier rather than built up front,
                    // and GradesDataModel::new wraps each response into a GradesDataModel.
                    GenericObservableThriftCall<MoodleCourseGradesResponse2, GradesDataModel> call = new GenericObservableThriftCall<>(
                            getContext(),
                            () -> new MoodleServiceClient.GetMoodleGradesCall((MoodleSimpleIdRequest) req, getDummyCallback()),
                            getThriftRequestInfo(), resp -> MoodleStatusCode2.OK != resp.statusCode, GradesDataModel::new, req);
                    call.setCacheMode(ThriftyCacheUsageMode.EMIT_TWICE, MoodleCourseGradesResponse2.ADAPTER, true);
                    call.setKeepInCacheCondition(resp -> resp.statusCode == MoodleStatusCode2.OK);
                    call.setUseCachedObjectCondition(file -> System.currentTimeMillis() - file.lastModified() < DISK_CACHE_MAX_VALIDITY);
                    call.setCheckAuthError(resp -> resp.statusCode == MoodleStatusCode2.AUTHENTICATION_ERROR);
                    return call;
                }
        ));
        bindCall(MoodleServiceClient.GetAssignmentsCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE,
                req -> {
                    ObservableThriftCall<MoodleCourseAssignmentsResponse2> call = new ObservableThriftCall<>(getContext(), new MoodleServiceClient.GetAssignmentsCall((MoodleSimpleIdRequest) req, getDummyCallback()), getThriftRequestInfo(), resp -> MoodleStatusCode2.OK != resp.statusCode, req);
                    // Assignments alone use USE_CACHE_ON_ERROR instead of EMIT_TWICE; the other
                    // cache conditions match the neighbouring bindings.
                    call.setCacheMode(ThriftyCacheUsageMode.USE_CACHE_ON_ERROR, MoodleCourseAssignmentsResponse2.ADAPTER, true);
                    call.setKeepInCacheCondition(resp -> resp.statusCode == MoodleStatusCode2.OK);
                    call.setUseCachedObjectCondition(file -> System.currentTimeMillis() - file.lastModified() < DISK_CACHE_MAX_VALIDITY);
                    call.setCheckAuthError(resp -> resp.statusCode == MoodleStatusCode2.AUTHENTICATION_ERROR);
                    return call;
                }
        ));
        bindCall(MoodleServiceClient.GetAssignmentDetailsCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE,
                req -> {
                    ObservableThriftCall<MoodleAssignmentDetailsResponse2> call = new ObservableThriftCall<>(getContext(), new MoodleServiceClient.GetAssignmentDetailsCall((MoodleSimpleIdRequest) req, getDummyCallback()), getThriftRequestInfo(), resp -> MoodleStatusCode2.OK != resp.statusCode, req);
                    call.setCacheMode(ThriftyCacheUsageMode.EMIT_TWICE, MoodleAssignmentDetailsResponse2.ADAPTER, true);
                    call.setKeepInCacheCondition(resp -> resp.statusCode == MoodleStatusCode2.OK);
                    call.setUseCachedObjectCondition(file -> System.currentTimeMillis() - file.lastModified() < DISK_CACHE_MAX_VALIDITY);
                    call.setCheckAuthError(resp -> resp.statusCode == MoodleStatusCode2.AUTHENTICATION_ERROR);
                    return call;
                }
        ));
    }

    /**
     * Builds the local download path of a Moodle file:
     * downloads dir + [subfolder/] + sha1(url) + "/" + name.extension
     *
     * @param file the moodle file object
     * @param subfolder optional subfolder, may be null
     * @param createDirs whether to create the parent directories
     * @return the absolute local path of the file
     */
    public static String getLocalPath(Context c, MoodleFile2 file, String subfolder, boolean createDirs) {
        // Hashing the URL gives each file its own directory, so two files with the same name but
        // different URLs do not collide; name "notes" with extension "pdf" yields "<sha1 of
        // url>/notes.pdf".
        String path = HashingUtils.sha1(file.url) + "/" + StringUtils.sanitizeFilename(file.name) + "." + file.extension;

        if (subfolder != null) {
            // With subfolder "Algebra" the relative path becomes "Algebra/<sha1 of url>/notes.pdf"
            // after sanitising the folder name.
            path = StringUtils.sanitizeFilename(subfolder) + "/" + path;
        }

        // The root returned by getLocalPath(Context) ends with "/", so plain concatenation forms a
        // valid path.
        path = getLocalPath(c) + path;

        // Everything before the last "/" is the parent directory; the hash step always puts a "/"
        // in the string, so lastIndexOf never returns -1.
        File f = new File(path.substring(0, path.lastIndexOf("/")));
        if (createDirs) {
            // The full path is returned even when createDirs is false, in which case its parent
            // directory may not exist yet.
            f.mkdirs();
        }

        return path;
    }

    public static String getLocalPath(Context c) {
        // The cast requires the application object to be a GlobalContext, otherwise a
        // ClassCastException is thrown; the trailing "/" is what the path-building overload relies
        // on.
        return ((GlobalContext) c.getApplicationContext()).getExternalFilesDirIfPossible(null).getAbsolutePath() + "/moodle_downloads/";
    }

    public static String getPrettyName(String url) {
        final String name;

        // A null URL gives null, while an empty one gives an empty string.
        if (url == null)
            return null;
        if (url.length() < 1)
            return "";
        // Everything from the first "?" on is dropped, so a URL that starts with "?" leaves an
        // empty string and returns "".
        String noquery = url.split("[?]")[0];
        if (noquery.length() < 1)
            return "";

        // Takes the last path segment; for "a/b/My%20Notes.pdf?x=1" this is "My%20Notes.pdf", and
        // a URL ending in "/" yields "".
        name = noquery.substring(noquery.lastIndexOf("/") + 1);

        // Percent-escapes are decoded and "+" becomes a space, so the example above returns "My
        // Notes.pdf".
        return URLDecoder.decode(name);
    }

    public static void clearDownloadedFiles(Context c) {
        // Deletes the root returned by getLocalPath(Context), which is where every path built by
        // the four-argument getLocalPath is placed.
        FileUtils.delete(new File(getLocalPath(c)));
    }

    public static long getDownloadedFilesSize(Context c) {
        // Measures the same root that clearDownloadedFiles deletes.
        return FileUtils.sizeOf(new File(getLocalPath(c)));
    }

}
