/*
 * Registers, when the worker is created, a call factory for each of the eight card and account
 * service operations, so a caller asking the worker for one of these operation classes gets a call
 * built from its request object. Each factory is wrapped in its own GenericInMemoryCache capped at
 * MEMORY_CACHE_MAX_SIZE. Every call gets the worker's context, its Thrift request info, a
 * predicate on the reply status, and an authentication check that matches AUTHENTICATION_ERROR.
 * Only the account and card reads also keep replies on disk, with their age limited by
 * DISK_CACHE_MAX_VALIDITY.
 */
package org.valrivik.plugin.camipro.android;

import android.os.Bundle;

import java.util.Arrays;

import org.valrivik.platform.android.cache.GenericInMemoryCache;
import org.valrivik.platform.android.cache.ThriftyCacheUsageMode;
import org.valrivik.platform.android.core.ValriVikWorker;
import org.valrivik.platform.android.io.GenericObservableThriftCall;
import org.valrivik.platform.android.io.ObservableThriftCall;
import org.valrivik.plugin.camipro.android.utils.SettingsInfoDataModel;
import org.valrivik.plugin.camipro.thrift.CamiproAccountReply;
import org.valrivik.plugin.camipro.thrift.CamiproAccountRequest;
import org.valrivik.plugin.camipro.thrift.CamiproBlockReply;
import org.valrivik.plugin.camipro.thrift.CamiproBlockRequest;
import org.valrivik.plugin.camipro.thrift.CamiproCardReply;
import org.valrivik.plugin.camipro.thrift.CamiproRechargeReply;
import org.valrivik.plugin.camipro.thrift.CamiproRechargeRequest;
import org.valrivik.plugin.camipro.thrift.CamiproServiceClient.BlockCamiproCardCall;
import org.valrivik.plugin.camipro.thrift.CamiproServiceClient.GetCamiproAccountCall;
import org.valrivik.plugin.camipro.thrift.CamiproServiceClient.GetCamiproCardsCall;
import org.valrivik.plugin.camipro.thrift.CamiproServiceClient.GetCamiproSettingsCall;
import org.valrivik.plugin.camipro.thrift.CamiproServiceClient.RechargeCamiproAccountCall;
import org.valrivik.plugin.camipro.thrift.CamiproServiceClient.SetCamiproSettingsCall;
import org.valrivik.plugin.camipro.thrift.CamiproServiceClient.TransferCamiproCreditsCall;
import org.valrivik.plugin.camipro.thrift.CamiproServiceClient.UnblockCamiproCardCall;
import org.valrivik.plugin.camipro.thrift.CamiproSettingsRequest;
import org.valrivik.plugin.camipro.thrift.CamiproSettingsResponse;
import org.valrivik.plugin.camipro.thrift.CamiproStatus;
import org.valrivik.plugin.camipro.thrift.CamiproTransferReply;
import org.valrivik.plugin.camipro.thrift.CamiproTransferRequest;

public class CamiproWorker extends ValriVikWorker {
    

    /**
     * Entry cap passed to each in-memory cache created in onCreate; the eight bindings share this
     * value, but each one gets its own cache instance.
     */
    private static final int MEMORY_CACHE_MAX_SIZE = 30;
    /**
     * 30 * 24 * 3600 is computed in int as 2,592,000, and only then multiplied by 1000L as a long,
     * giving 2,592,000,000 ms; multiplying all four factors as ints would exceed
     * Integer.MAX_VALUE.
     */
    private static final long DISK_CACHE_MAX_VALIDITY = 30 * 24 * 3600 * 1000L; // 30 days



    /**
     * Constructor of this class.
     */
    public CamiproWorker() {
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The factory receives the request untyped and casts it to CamiproAccountRequest, so
        // passing any other request type fails with a ClassCastException when the call is built.
        bindCall(GetCamiproAccountCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE, req -> {
            // The predicate passed as the fourth argument returns true for every reply status
            // other than OK.
            ObservableThriftCall<CamiproAccountReply> call = new ObservableThriftCall<>(getContext(), new GetCamiproAccountCall((CamiproAccountRequest) req, getDummyCallback()),
                    getThriftRequestInfo(), ret -> CamiproStatus.OK != ret.status, req);
            // Of the eight bindings, only this one and the card listing set a cache mode, each
            // supplying its reply ADAPTER.
            call.setCacheMode(ThriftyCacheUsageMode.EMIT_TWICE, CamiproAccountReply.ADAPTER, true);
            // Only OK replies are kept in the cache, so error or authentication replies are not
            // stored.
            call.setKeepInCacheCondition(ret -> CamiproStatus.OK == ret.status);
            // A cached file is used only while it is younger than the limit; a file last modified
            // 31 days ago is 2,678,400,000 ms old, which exceeds 2,592,000,000, so it is ignored.
            call.setUseCachedObjectCondition(file -> System.currentTimeMillis() - file.lastModified() < DISK_CACHE_MAX_VALIDITY);
            call.setCheckAuthError(ret -> ret.status == CamiproStatus.AUTHENTICATION_ERROR);
            return call;
        }));
        bindCall(GetCamiproCardsCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE, req -> {
            // GetCamiproCardsCall takes no request object, so req is not cast here and is only
            // passed on to ObservableThriftCall.
            ObservableThriftCall<CamiproCardReply> call = new ObservableThriftCall<>(getContext(), new GetCamiproCardsCall(getDummyCallback()),
                    getThriftRequestInfo(), ret -> CamiproStatus.OK != ret.status, req);
            call.setCacheMode(ThriftyCacheUsageMode.EMIT_TWICE, CamiproCardReply.ADAPTER, true);
            call.setKeepInCacheCondition(ret -> CamiproStatus.OK == ret.status);
            call.setUseCachedObjectCondition(file -> System.currentTimeMillis() - file.lastModified() < DISK_CACHE_MAX_VALIDITY);
            call.setCheckAuthError(ret -> ret.status == CamiproStatus.AUTHENTICATION_ERROR);
            return call;
        }));
        // Blocking and unblocking share CamiproBlockRequest and CamiproBlockReply, and neither
        // sets a cache mode.
        bindCall(BlockCamiproCardCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE, req -> {
            ObservableThriftCall<CamiproBlockReply> call = new ObservableThriftCall<>(getContext(), new BlockCamiproCardCall((CamiproBlockRequest) req, getDummyCallback()),
                    getThriftRequestInfo(), ret -> CamiproStatus.OK != ret.status, req);
            call.setCheckAuthError(ret -> ret.status == CamiproStatus.AUTHENTICATION_ERROR);
            return call;
        }));
        bindCall(UnblockCamiproCardCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE, req -> {
            ObservableThriftCall<CamiproBlockReply> call = new ObservableThriftCall<>(getContext(), new UnblockCamiproCardCall((CamiproBlockRequest) req, getDummyCallback()),
                    getThriftRequestInfo(), ret -> CamiproStatus.OK != ret.status, req);
            call.setCheckAuthError(ret -> ret.status == CamiproStatus.AUTHENTICATION_ERROR);
            return call;
        }));
        bindCall(RechargeCamiproAccountCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE, req -> {
            ObservableThriftCall<CamiproRechargeReply> call = new ObservableThriftCall<>(getContext(), new RechargeCamiproAccountCall((CamiproRechargeRequest) req, getDummyCallback()),
                    getThriftRequestInfo(), ret -> CamiproStatus.OK != ret.status, req);
            call.setCheckAuthError(ret -> ret.status == CamiproStatus.AUTHENTICATION_ERROR);
            return call;
        }));

        bindCall(GetCamiproSettingsCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE, req -> {
            // Settings use GenericObservableThriftCall, which takes a supplier that creates a new
            // GetCamiproSettingsCall, and converts the CamiproSettingsResponse into a
            // SettingsInfoDataModel through that class's constructor.
            GenericObservableThriftCall<CamiproSettingsResponse, SettingsInfoDataModel> call =
                    new GenericObservableThriftCall<>(getContext(), () -> new GetCamiproSettingsCall(getDummyCallback()),
                            getThriftRequestInfo(), ret -> CamiproStatus.OK != ret.status, SettingsInfoDataModel::new, req);
            call.setCheckAuthError(ret -> ret.status == CamiproStatus.AUTHENTICATION_ERROR);
            return call;
        }));
        bindCall(SetCamiproSettingsCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE, req -> {
            // The predicate returns false for both OK and NO_PUSH_TOKEN, so a save that reports a
            // missing push token passes this check the same way a success does; any other status,
            // such as AUTHENTICATION_ERROR, makes it return true.
            ObservableThriftCall<CamiproSettingsResponse> call = new ObservableThriftCall<>(getContext(), new SetCamiproSettingsCall((CamiproSettingsRequest) req, getDummyCallback()),
                    getThriftRequestInfo(), ret -> !Arrays.asList(CamiproStatus.OK, CamiproStatus.NO_PUSH_TOKEN).contains(ret.status), req);
            call.setCheckAuthError(ret -> ret.status == CamiproStatus.AUTHENTICATION_ERROR);
            return call;
        }));
        bindCall(TransferCamiproCreditsCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE, req -> {
            // Transfers follow the same pattern as recharge: the request is cast, the predicate
            // accepts only OK, the authentication check is set, and no cache mode is set.
            ObservableThriftCall<CamiproTransferReply> call = new ObservableThriftCall<>(getContext(), new TransferCamiproCreditsCall((CamiproTransferRequest) req, getDummyCallback()),
                    getThriftRequestInfo(), ret -> CamiproStatus.OK != ret.status, req);
            call.setCheckAuthError(ret -> ret.status == CamiproStatus.AUTHENTICATION_ERROR);
            return call;
        }));
    }

}
