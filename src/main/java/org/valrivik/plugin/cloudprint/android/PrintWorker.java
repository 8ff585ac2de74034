/*
 * Registers, when the worker is created, a call factory for each print service operation.
 * GetAvailableConfigCall, PrintDocumentCall, PrintPreviewCall, GetAccountBalanceCall and
 * RechargeAccountCall go over Thrift, while UploadFileCall and DownloadThumbCall are raw calls.
 * Each factory is wrapped in a GenericInMemoryCache capped at MEMORY_CACHE_MAX_SIZE. The Thrift
 * calls, apart from the config call, treat AUTHENTICATION_ERROR as an authentication failure, and
 * the raw calls treat HTTP status 407 that way. A static block raises the read timeouts for
 * preview and print, and only the balance query keeps replies on disk.
 */
package org.valrivik.plugin.cloudprint.android;

import android.os.Bundle;

import java.util.Arrays;

import org.valrivik.platform.android.cache.GenericInMemoryCache;
import org.valrivik.platform.android.cache.ThriftyCacheUsageMode;
import org.valrivik.platform.android.core.ValriVikWorker;
import org.valrivik.platform.android.io.GenericObservableThriftCall;
import org.valrivik.platform.android.io.ObservableRawCall;
import org.valrivik.platform.android.io.ObservableThriftCall;
import org.valrivik.plugin.cloudprint.android.io.DownloadThumbCall;
import org.valrivik.plugin.cloudprint.android.io.DownloadThumbRequest;
import org.valrivik.plugin.cloudprint.android.io.UploadFileCall;
import org.valrivik.plugin.cloudprint.android.io.UploadFileRequest;
import org.valrivik.plugin.cloudprint.android.io.UploadFileResponse;
import org.valrivik.plugin.cloudprint.android.utils.AvailableConfigsDataModel;
import org.valrivik.plugin.cloudprint.thrift.CloudPrintAvailableConfigRequest;
import org.valrivik.plugin.cloudprint.thrift.CloudPrintServiceClient.GetAccountBalanceCall;
import org.valrivik.plugin.cloudprint.thrift.CloudPrintServiceClient.GetAvailableConfigCall;
import org.valrivik.plugin.cloudprint.thrift.CloudPrintServiceClient.PrintDocumentCall;
import org.valrivik.plugin.cloudprint.thrift.CloudPrintServiceClient.PrintPreviewCall;
import org.valrivik.plugin.cloudprint.thrift.CloudPrintServiceClient.RechargeAccountCall;
import org.valrivik.plugin.cloudprint.thrift.CloudPrintStatusCode;
import org.valrivik.plugin.cloudprint.thrift.PrintAccountBalanceResponse;
import org.valrivik.plugin.cloudprint.thrift.PrintAccountTransferRequest;
import org.valrivik.plugin.cloudprint.thrift.PrintAccountTransferResponse;
import org.valrivik.plugin.cloudprint.thrift.PrintDocumentRequest;
import org.valrivik.plugin.cloudprint.thrift.PrintDocumentResponse;
import org.valrivik.plugin.cloudprint.thrift.PrintPreviewDocumentResponse;

public class PrintWorker extends ValriVikWorker {

    private static final int MEMORY_CACHE_MAX_SIZE = 30;
    /**
     * 30 * 24 * 3600 is computed in int as 2,592,000 and then multiplied by 1000L, giving
     * 2,592,000,000 ms without int overflow.
     */
    private static final long DISK_CACHE_MAX_VALIDITY = 30 * 24 * 3600 * 1000L; // 30 days

    static {
        // Longer read timeouts for preview and print calls.
        GenericObservableThriftCall.setReadTimeoutMillisFor(PrintPreviewCall.class, 90000);
        // These timeouts are 90 s for preview and 60 s for printing. Because they are set in a
        // static initializer, they take effect when the class loads, before any worker instance
        // exists.
        GenericObservableThriftCall.setReadTimeoutMillisFor(PrintDocumentCall.class, 60000);
    }

    /**
     * Constructor of this class.
     */
    public PrintWorker() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These are the statuses accepted by the print and preview predicates, which return false
        // for them just as for OK; any other status, such as AUTHENTICATION_ERROR, makes the
        // predicate return true. Both lambdas capture this array and build a new list from it on
        // each check.
        CloudPrintStatusCode[] codes = {CloudPrintStatusCode.OK, CloudPrintStatusCode.DECRYPTION_PASSWORD_REQUIRED,
                CloudPrintStatusCode.FILE_TOO_BIG, CloudPrintStatusCode.UNSUPPORTED_FILE_FORMAT};

        // This factory returns the call directly: its predicate is always false and no
        // authentication check is set. The reply is converted by the AvailableConfigsDataModel
        // constructor, and a supplier builds a new GetAvailableConfigCall for each call.
        bindCall(GetAvailableConfigCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE, req -> new GenericObservableThriftCall<>(getContext(),
                () -> new GetAvailableConfigCall((CloudPrintAvailableConfigRequest) req, getDummyCallback()), getThriftRequestInfo(), ret -> false, AvailableConfigsDataModel::new, req)));

        bindCall(PrintDocumentCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE, req -> {
            ObservableThriftCall<PrintDocumentResponse> call = new ObservableThriftCall<>(getContext(), new PrintDocumentCall((PrintDocumentRequest) req, getDummyCallback()),
                    getThriftRequestInfo(), ret -> !Arrays.asList(codes).contains(ret.statusCode), req);
            call.setCheckAuthError(ret -> ret.statusCode == CloudPrintStatusCode.AUTHENTICATION_ERROR);
            return call;
        }));
        bindCall(UploadFileCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE, req -> {
            // The upload uses getRawRequestInfo instead of Thrift request info;
            // PrintUploadCallFragment subscribes to the returned call for progress and the
            // document id.
            ObservableRawCall<UploadFileResponse> call = new ObservableRawCall<>(getContext(),
                    getRawRequestInfo(), new UploadFileCall(getContext(), (UploadFileRequest) req));
            // A raw response with HTTP status 407 is flagged as an authentication error.
            call.setCheckAuthError(resp -> resp.code() == 407);
            return call;
        }));
        bindCall(PrintPreviewCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE, req -> {
            ObservableThriftCall<PrintPreviewDocumentResponse> call = new ObservableThriftCall<>(getContext(), new PrintPreviewCall((PrintDocumentRequest) req, getDummyCallback()),
                    getThriftRequestInfo(), ret -> !Arrays.asList(codes).contains(ret.statusCode), req);
            call.setCheckAuthError(ret -> ret.statusCode == CloudPrintStatusCode.AUTHENTICATION_ERROR);
            return call;
        }));
        bindCall(DownloadThumbCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE, req -> {
            // The call's result type is left as a wildcard; thumbnail downloads use the same 407
            // authentication check as uploads.
            ObservableRawCall<?> call = new ObservableRawCall<>(getContext(), getRawRequestInfo(), new DownloadThumbCall(getContext(), (DownloadThumbRequest) req));
            call.setCheckAuthError(resp -> resp.code() == 407);
            return call;
        }));
        bindCall(GetAccountBalanceCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE, req -> {
            // GetAccountBalanceCall takes no request, so req is passed through uncast.
            ObservableThriftCall<PrintAccountBalanceResponse> call = new ObservableThriftCall<>(getContext(), new GetAccountBalanceCall(getDummyCallback()),
                    getThriftRequestInfo(), ret -> CloudPrintStatusCode.OK != ret.statusCode, req);
            // This is the only binding here that caches to disk: only OK replies are stored, and a
            // stored reply is used while it is younger than 2,592,000,000 ms.
            call.setCacheMode(ThriftyCacheUsageMode.EMIT_TWICE, PrintAccountBalanceResponse.ADAPTER, true);
            call.setKeepInCacheCondition(ret -> CloudPrintStatusCode.OK == ret.statusCode);
            call.setUseCachedObjectCondition(file -> System.currentTimeMillis() - file.lastModified() < DISK_CACHE_MAX_VALIDITY);
            call.setCheckAuthError(ret -> ret.statusCode == CloudPrintStatusCode.AUTHENTICATION_ERROR);
            return call;
        }));
        bindCall(RechargeAccountCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE, req -> {
            // The predicate returns false for both OK and PRINT_ERROR, so a PRINT_ERROR recharge
            // reply passes this check in the same way that OK does.
            ObservableThriftCall<PrintAccountTransferResponse> call = new ObservableThriftCall<>(getContext(), new RechargeAccountCall((PrintAccountTransferRequest) req, getDummyCallback()),
                    getThriftRequestInfo(), ret -> !Arrays.asList(CloudPrintStatusCode.OK, CloudPrintStatusCode.PRINT_ERROR).contains(ret.statusCode), req);
            call.setCheckAuthError(ret -> ret.statusCode == CloudPrintStatusCode.AUTHENTICATION_ERROR);
            return call;
        }));
    }
}
