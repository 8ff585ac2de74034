package org.valrivik.plugin.communication.android;

import android.content.Context;
import android.os.Bundle;

import java.io.File;

import org.valrivik.platform.android.cache.GenericInMemoryCache;
import org.valrivik.platform.android.cache.ThriftyCacheUsageMode;
import org.valrivik.platform.android.core.GlobalContext;
import org.valrivik.platform.android.core.ValriVikWorker;
import org.valrivik.platform.android.io.GenericObservableThriftCall;
import org.valrivik.platform.android.io.ObservableRawCall;
import org.valrivik.platform.android.io.ObservableThriftCall;
import org.valrivik.plugin.communication.android.io.DownloadMessageCall;
import org.valrivik.plugin.communication.android.io.UploadFileCall;
import org.valrivik.plugin.communication.android.io.UploadFileRequest;
import org.valrivik.plugin.communication.android.utils.CommunicationComposeDataModel;
import org.valrivik.plugin.communication.android.utils.CommunicationMessageDataModel;
import org.valrivik.plugin.communication.thrift.CommEntriesReply;
import org.valrivik.plugin.communication.thrift.CommEntryIdRequest;
import org.valrivik.plugin.communication.thrift.CommGetDraftReply;
import org.valrivik.plugin.communication.thrift.CommGetDraftRequest;
import org.valrivik.plugin.communication.thrift.CommGlobalSettingsReply;
import org.valrivik.plugin.communication.thrift.CommGlobalSettingsRequest;
import org.valrivik.plugin.communication.thrift.CommGroupSubscriptionRequest;
import org.valrivik.plugin.communication.thrift.CommMessagePropertiesRequest;
import org.valrivik.plugin.communication.thrift.CommMessageReply;
import org.valrivik.plugin.communication.thrift.CommMessagesRequest;
import org.valrivik.plugin.communication.thrift.CommSaveDraftRequest;
import org.valrivik.plugin.communication.thrift.CommSearchRequest;
import org.valrivik.plugin.communication.thrift.CommStatusCode;
import org.valrivik.plugin.communication.thrift.CommStatusReply;
import org.valrivik.plugin.communication.thrift.CommTabsReply;
import org.valrivik.plugin.communication.thrift.CommTreeReply;
import org.valrivik.plugin.communication.thrift.CommunicationServiceClient;

/**
 * This worker handles all data management for the plugin.
 */
public class CommunicationMainWorker extends ValriVikWorker {

    // Caching-related constants
    private static final int MEMORY_CACHE_MAX_SIZE = 30;
    /**
     * 1000 ms * 60 * 60 * 24 * 365 = 31,536,000,000 ms. The L suffix keeps the product in long
     * arithmetic; as an int it would overflow. Every disk-cache age check in this class compares
     * file age against this value.
     */
    private static final long DISK_CACHE_MAX_VALIDITY = 1000L * 60 * 60 * 24 * 365; // 1 Year

    static {
        // Tabs requests give up reading after 5 seconds (1000 * 5 ms). This runs once when the
        // class loads, before any worker binds the call, so each GetCommTabsCall built in onCreate
        // already uses the shorter timeout.
        GenericObservableThriftCall.setReadTimeoutMillisFor(CommunicationServiceClient.GetCommTabsCall.class, 1000 * 5);
    }

    @Override
    public void onCreate(Bundle arguments) {
        // The parent class must be set up before any bindCall registration below runs.
        super.onCreate(arguments);

        // Each bound call sits behind an in-memory cache that holds at most MEMORY_CACHE_MAX_SIZE
        // entries; the request object is passed to the factory. Any non-OK status counts as a
        // failure, and AUTHENTICATION_ERROR is flagged separately so it can be told apart.
        bindCall(CommunicationServiceClient.GetCommGlobalSettingsCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE, request -> {
            // Create the call with specific null callback.
            ObservableThriftCall<CommGlobalSettingsReply> call = new ObservableThriftCall<>(getContext(), new CommunicationServiceClient.GetCommGlobalSettingsCall(getDummyCallback()), getThriftRequestInfo(), commGlobalSettingsReply -> CommStatusCode.OK != commGlobalSettingsReply.status, request);

            // Allow checking for AUTHENTICATION_ERROR status.
            call.setCheckAuthError(commGlobalSettingsReply -> commGlobalSettingsReply.status == CommStatusCode.AUTHENTICATION_ERROR);

            return call;
        }));

        // USER_ERROR is excluded from the failure check, so a rejected settings change reaches the
        // caller as a normal reply with its status. Only other non-OK statuses count as a call
        // failure.
        bindCall(CommunicationServiceClient.SetCommGlobalSettingsCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE, request -> {
            // Create the call with specific null callback.
            ObservableThriftCall<CommStatusReply> call = new ObservableThriftCall<>(getContext(), new CommunicationServiceClient.SetCommGlobalSettingsCall((CommGlobalSettingsRequest) request, getDummyCallback()), getThriftRequestInfo(), commStatusReply -> (CommStatusCode.OK != commStatusReply.status && CommStatusCode.USER_ERROR != commStatusReply.status), request);

            // Allow checking for AUTHENTICATION_ERROR status.
            call.setCheckAuthError(commStatusReply -> commStatusReply.status == CommStatusCode.AUTHENTICATION_ERROR);

            return call;
        }));

        // The failure check always returns false, so no tabs reply is ever treated as a status
        // error. Together with USE_CACHE_ON_ERROR and a keep-in-cache condition that is always
        // true, whatever the server answers is written to disk. A stored copy is served only when
        // the network call fails, and only if the file is less than DISK_CACHE_MAX_VALIDITY old.
        // This call also sets no auth-error check, so AUTHENTICATION_ERROR is never detected here.
        bindCall(CommunicationServiceClient.GetCommTabsCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE, request -> {
            // Create the call with specific null callback.
            ObservableThriftCall<CommTabsReply> call = new ObservableThriftCall<>(getContext(), new CommunicationServiceClient.GetCommTabsCall(getDummyCallback()), getThriftRequestInfo(), commTabsReply -> false, request);

            // Write the response to the disk cache even if there is a status error
            // and use the cache object when there is a network failure.
            call.setCacheMode(ThriftyCacheUsageMode.USE_CACHE_ON_ERROR, CommTabsReply.ADAPTER, true);

            // Write the response to the cache regardless of its content.
            call.setKeepInCacheCondition(commTabsReply -> true);

            // Use the cache when the network is unavailable or returns an error, within a year (persistent cache).
            call.setUseCachedObjectCondition(file -> System.currentTimeMillis() - file.lastModified() < DISK_CACHE_MAX_VALIDITY);

            return call;
        }));

        // EMIT_TWICE emits the disk copy first and then the network result, so subscribers must
        // expect up to two values. Only OK replies are stored, which means a cached error can
        // never be replayed. A file is accepted only while it is less than one year old; a missing
        // or expired file leaves only the network emission.
        bindCall(CommunicationServiceClient.GetCommMessagesCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE, request -> {
            // Create the call with specific null callback.
            ObservableThriftCall<CommEntriesReply> call = new ObservableThriftCall<>(getContext(), new CommunicationServiceClient.GetCommMessagesCall((CommMessagesRequest) request, getDummyCallback()), getThriftRequestInfo(), commEntriesReply -> CommStatusCode.OK != commEntriesReply.status, request);

            // Load from disk and check in the network if the cache mode is "twice".
            call.setCacheMode(ThriftyCacheUsageMode.EMIT_TWICE, CommEntriesReply.ADAPTER, true);

            // Cache only successful replies.
            call.setKeepInCacheCondition(commEntriesReply -> (CommStatusCode.OK == commEntriesReply.status));

            // Accept cached objects that are at most one year old (persistent cache).
            call.setUseCachedObjectCondition(file -> System.currentTimeMillis() - file.lastModified() < DISK_CACHE_MAX_VALIDITY);

            // Allow checking for AUTHENTICATION_ERROR status.
            call.setCheckAuthError(commEntriesReply -> commEntriesReply.status == CommStatusCode.AUTHENTICATION_ERROR);

            return call;
        }));

        // Same disk-cache rules as GetCommMessagesCall. The call takes no request argument, so the
        // request is used only for the in-memory cache lookup.
        bindCall(CommunicationServiceClient.GetCommGroupsCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE, request -> {
            // Create the call with specific null callback.
            ObservableThriftCall<CommEntriesReply> call = new ObservableThriftCall<>(getContext(), new CommunicationServiceClient.GetCommGroupsCall(getDummyCallback()), getThriftRequestInfo(), commEntriesReply -> CommStatusCode.OK != commEntriesReply.status, request);

            // Load from disk and check in the network if the cache mode is "twice".
            call.setCacheMode(ThriftyCacheUsageMode.EMIT_TWICE, CommEntriesReply.ADAPTER, true);

            // Cache only successful replies.
            call.setKeepInCacheCondition(commEntriesReply -> (CommStatusCode.OK == commEntriesReply.status));

            // Accept cached objects that are at most one year old (persistent cache).
            call.setUseCachedObjectCondition(file -> System.currentTimeMillis() - file.lastModified() < DISK_CACHE_MAX_VALIDITY);

            // Allow checking for AUTHENTICATION_ERROR status.
            call.setCheckAuthError(commEntriesReply -> commEntriesReply.status == CommStatusCode.AUTHENTICATION_ERROR);

            return call;
        }));

        // The supplier builds a fresh GetCommMessageCall each time it is invoked. The reply is
        // mapped into a CommunicationMessageDataModel, so subscribers receive the model rather
        // than the raw CommMessageReply. Caching follows the same EMIT_TWICE, OK-only, one-year
        // rules as the message lists.
        bindCall(CommunicationServiceClient.GetCommMessageCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE, request -> {
            // Create the call with specific null callback.
            GenericObservableThriftCall<CommMessageReply, CommunicationMessageDataModel> call = new GenericObservableThriftCall<>(getContext(), () -> new CommunicationServiceClient.GetCommMessageCall((CommEntryIdRequest) request, getDummyCallback()), getThriftRequestInfo(), commMessageReply -> CommStatusCode.OK != commMessageReply.status, CommunicationMessageDataModel::new, request);

            // Load from disk and check in the network if the cache mode is "twice".
            call.setCacheMode(ThriftyCacheUsageMode.EMIT_TWICE, CommMessageReply.ADAPTER, true);

            // Cache only successful replies.
            call.setKeepInCacheCondition(commMessageReply -> (CommStatusCode.OK == commMessageReply.status));

            // Accept cached objects that are at most one year old (persistent cache).
            call.setUseCachedObjectCondition(file -> System.currentTimeMillis() - file.lastModified() < DISK_CACHE_MAX_VALIDITY);

            // Allow checking for AUTHENTICATION_ERROR status.
            call.setCheckAuthError(commMessageReply -> commMessageReply.status == CommStatusCode.AUTHENTICATION_ERROR);

            return call;
        }));

        // Uses CommMessagesRequest like the message list. Caching follows the same EMIT_TWICE
        // rules, with OK-only storage and the one-year limit.
        bindCall(CommunicationServiceClient.GetCommGroupCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE, request -> {
            // Create the call with specific null callback.
            ObservableThriftCall<CommEntriesReply> call = new ObservableThriftCall<>(getContext(), new CommunicationServiceClient.GetCommGroupCall((CommMessagesRequest) request, getDummyCallback()), getThriftRequestInfo(), commEntriesReply -> CommStatusCode.OK != commEntriesReply.status, request);

            // Load from disk and check in the network if the cache mode is "twice".
            call.setCacheMode(ThriftyCacheUsageMode.EMIT_TWICE, CommEntriesReply.ADAPTER, true);

            // Cache only successful replies.
            call.setKeepInCacheCondition(commEntriesReply -> (CommStatusCode.OK == commEntriesReply.status));

            // Accept cached objects that are at most one year old (persistent cache).
            call.setUseCachedObjectCondition(file -> System.currentTimeMillis() - file.lastModified() < DISK_CACHE_MAX_VALIDITY);

            // Allow checking for AUTHENTICATION_ERROR status.
            call.setCheckAuthError(commEntriesReply -> commEntriesReply.status == CommStatusCode.AUTHENTICATION_ERROR);

            return call;
        }));

        // Property updates are not disk-cached, so a failed update is never replayed from storage.
        bindCall(CommunicationServiceClient.UpdateCommMessagePropertiesCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE, request -> {
            // Create the call with specific null callback.
            ObservableThriftCall<CommStatusReply> call = new ObservableThriftCall<>(getContext(), new CommunicationServiceClient.UpdateCommMessagePropertiesCall((CommMessagePropertiesRequest) request, getDummyCallback()), getThriftRequestInfo(), commStatusReply -> CommStatusCode.OK != commStatusReply.status, request);

            // Allow checking for AUTHENTICATION_ERROR status.
            call.setCheckAuthError(commStatusReply -> commStatusReply.status == CommStatusCode.AUTHENTICATION_ERROR);

            return call;
        }));

        // Subscription changes are not disk-cached, so every change goes to the network.
        bindCall(CommunicationServiceClient.UpdateCommGroupSubscriptionCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE, request -> {
            // Create the call with specific null callback.
            ObservableThriftCall<CommStatusReply> call = new ObservableThriftCall<>(getContext(), new CommunicationServiceClient.UpdateCommGroupSubscriptionCall((CommGroupSubscriptionRequest) request, getDummyCallback()), getThriftRequestInfo(), commStatusReply -> CommStatusCode.OK != commStatusReply.status, request);

            // Allow checking for AUTHENTICATION_ERROR status.
            call.setCheckAuthError(commStatusReply -> commStatusReply.status == CommStatusCode.AUTHENTICATION_ERROR);

            return call;
        }));

        // Search results are never written to disk, so each network call reflects the current
        // server state. Only the in-memory cache applies.
        bindCall(CommunicationServiceClient.SearchCommMessagesCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE, request -> {
            // Create the call with specific null callback.
            ObservableThriftCall<CommEntriesReply> call = new ObservableThriftCall<>(getContext(), new CommunicationServiceClient.SearchCommMessagesCall((CommSearchRequest) request, getDummyCallback()), getThriftRequestInfo(), commEntriesReply -> CommStatusCode.OK != commEntriesReply.status, request);

            // Allow checking for AUTHENTICATION_ERROR status.
            call.setCheckAuthError(commEntriesReply -> commEntriesReply.status == CommStatusCode.AUTHENTICATION_ERROR);

            return call;
        }));

        // TODO: is it really necessary to cache this request ?
        bindCall(CommunicationServiceClient.SearchCommGroupsCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE, request -> {
            // Create the call with specific null callback.
            ObservableThriftCall<CommEntriesReply> call = new ObservableThriftCall<>(getContext(), new CommunicationServiceClient.SearchCommGroupsCall((CommSearchRequest) request, getDummyCallback()), getThriftRequestInfo(), commEntriesReply -> CommStatusCode.OK != commEntriesReply.status, request);

            // Allow checking for AUTHENTICATION_ERROR status.
            call.setCheckAuthError(commEntriesReply -> commEntriesReply.status == CommStatusCode.AUTHENTICATION_ERROR);

            return call;
        }));

        // Browsing takes no request argument. The group tree is cached on disk with EMIT_TWICE,
        // and only OK replies are kept, for at most one year.
        bindCall(CommunicationServiceClient.BrowseCommGroupsCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE, request -> {
            // Create the call with specific null callback.
            ObservableThriftCall<CommTreeReply> call = new ObservableThriftCall<>(getContext(), new CommunicationServiceClient.BrowseCommGroupsCall(getDummyCallback()), getThriftRequestInfo(), commTreeReply -> CommStatusCode.OK != commTreeReply.status, request);

            // Load from disk and check in the network if the cache mode is "twice".
            call.setCacheMode(ThriftyCacheUsageMode.EMIT_TWICE, CommTreeReply.ADAPTER, true);

            // Cache only successful replies.
            call.setKeepInCacheCondition(commTreeReply -> (CommStatusCode.OK == commTreeReply.status));

            // Accept cached objects that are at most one year old (persistent cache).
            call.setUseCachedObjectCondition(file -> System.currentTimeMillis() - file.lastModified() < DISK_CACHE_MAX_VALIDITY);

            // Allow checking for AUTHENTICATION_ERROR status.
            call.setCheckAuthError(commTreeReply -> commTreeReply.status == CommStatusCode.AUTHENTICATION_ERROR);

            return call;
        }));

        // Raw HTTP download keyed by the String request. An HTTP 407 response is treated as an
        // authentication failure, not as a generic error, which lets the platform apply its usual
        // auth handling.
        bindCall(DownloadMessageCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE, request -> {
            ObservableRawCall<?> call = new ObservableRawCall<>(getContext(), getRawRequestInfo(), new DownloadMessageCall(getContext(), (String) request));
            call.setCheckAuthError(response -> response.code() == 407);
            return call;
        }));

        // Like GetCommMessageCall, this uses a supplier and maps the reply into a
        // CommunicationComposeDataModel. No disk cache is configured, so each new call always goes
        // to the network.
        bindCall(CommunicationServiceClient.GetDraftCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE, request -> {
            // Create the call with specific null callback.
            GenericObservableThriftCall<CommGetDraftReply, CommunicationComposeDataModel> call = new GenericObservableThriftCall<>(getContext(), () -> new CommunicationServiceClient.GetDraftCall((CommGetDraftRequest) request, getDummyCallback()), getThriftRequestInfo(), commGetDraftReply -> CommStatusCode.OK != commGetDraftReply.status, CommunicationComposeDataModel::new, request);

            // Allow checking for AUTHENTICATION_ERROR status.
            call.setCheckAuthError(commGetDraftReply -> commGetDraftReply.status == CommStatusCode.AUTHENTICATION_ERROR);

            return call;
        }));

        // As with SetCommGlobalSettingsCall, USER_ERROR is passed back as a reply rather than
        // treated as a failure. The caller must inspect the status to tell a saved draft from a
        // rejected one.
        bindCall(CommunicationServiceClient.SaveDraftCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE, request -> {
            // Create the call with specific null callback.
            ObservableThriftCall<CommStatusReply> call = new ObservableThriftCall<>(getContext(), new CommunicationServiceClient.SaveDraftCall((CommSaveDraftRequest) request, getDummyCallback()), getThriftRequestInfo(), commStatusReply -> (CommStatusCode.OK != commStatusReply.status && CommStatusCode.USER_ERROR != commStatusReply.status), request);

            // Allow checking for AUTHENTICATION_ERROR status.
            call.setCheckAuthError(commStatusReply -> commStatusReply.status == CommStatusCode.AUTHENTICATION_ERROR);

            return call;
        }));

        // Raw HTTP upload of an UploadFileRequest. As with downloads, only HTTP 407 is treated as
        // an authentication error; any other status code goes through the normal handling.
        bindCall(UploadFileCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE, request -> {
            ObservableRawCall<?> call = new ObservableRawCall<>(getContext(), getRawRequestInfo(), new UploadFileCall(getContext(), (UploadFileRequest) request));
            call.setCheckAuthError(response -> response.code() == 407);
            return call;
        }));
    }

    /**
     * Builds the path of the HTML file that stores one message body, named after the entryId. The
     * context's application context must be a GlobalContext, or the cast throws.
     */
    public static String getMessageBlobPath(Context context, String entryId, boolean createIfIsNecessary) {
        // TODO: migrate all this code out of the 'data fetcher' and into a util class
        String appCachePath = ((GlobalContext) context.getApplicationContext()).getExternalCacheDirIfPossible().getAbsolutePath();
        String commBlobCachePath = appCachePath + "/communication/messages2";

        // The directory is created only on request, so read-only lookups do not create empty
        // folders. The result of mkdirs is ignored, so a failed creation only shows up when the
        // file is opened.
        if (createIfIsNecessary) {
            //Make sure that the directories exist
            new File(commBlobCachePath).mkdirs();
        }

        // Example: with entryId "42" this returns <cache>/communication/messages2/42.html.
        return commBlobCachePath + "/" + entryId + ".html";
    }
}
