/*
 * Runs a caller-defined HTTP request as a shared RxJava Observable and reports upload and download
 * progress as percentages. On subscription the cold observable asks the RawMethodCall for a
 * Request and tags it with request info. It wraps the body so writes update the upload subject,
 * executes the request through the shared client on the IO scheduler, and hands a
 * progress-tracking copy of the response to handleResponse; results arrive on the main thread.
 * Progress values run from 0 to 100, with -1 for stopped and -2 for unknown size, and the glue
 * helpers turn them into widget states. invalidateCache shares one execution among subscribers via
 * cache(), and cancelOnUnsubscribe cancels the registered calls.
 */
package org.valrivik.platform.android.io;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.annimon.stream.function.Consumer;
import com.annimon.stream.function.Function;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.ForwardingSink;
import okio.ForwardingSource;
import okio.Okio;
import okio.Sink;
import okio.Source;

import org.valrivik.platform.android.core.GlobalContext;
import org.valrivik.platform.android.core.ValriVikFragment;
import org.valrivik.platform.android.errors.AuthenticationError;
import org.valrivik.platform.android.utils.ObservableInterfaceGlue;
import org.valrivik.platform.android.utils.TrackingProgressOption;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.subscriptions.CompositeSubscription;
import rx.subscriptions.Subscriptions;

import timber.log.Timber;

public class ObservableRawCall<T> {

    /**
     * The sentinels are negative so that the TRACKING_BOTH scaling and the glue helpers can tell
     * them apart from real percentages.
     */
    private static final int PROGRESS_INDETERMINATE = -2;
    private static final int PROGRESS_STOPPED = -1;

    private Observable<ServerResponseWrapper<T>> observableCall;
    private Observable<ServerResponseWrapper<T>> observableCallCache;
    /**
     * Both subjects start at STOPPED and replay the latest value, so a late progress subscriber
     * sees the current state at once.
     */
    private final BehaviorSubject<Integer> uploadProgressSubject = BehaviorSubject.create(PROGRESS_STOPPED);
    private final BehaviorSubject<Integer> downloadProgressSubject = BehaviorSubject.create(PROGRESS_STOPPED);
    /**
     * Read through buildRequestInfo each time a request uses it, so setting it after construction
     * still takes effect.
     */
    private Function<Response, Boolean> checkAuthError = response -> false;

    private final CompositeSubscription onCancelActions = new CompositeSubscription();
    private final Consumer<Call> callPreprocessor = call -> onCancelActions.add(Subscriptions.create(call::cancel));

    public ObservableRawCall(Context context, RawRequestInfo rawRequestInfo, RawMethodCall<?, T> methodCall) {
        // Only AuthenticationError and IOException are caught. Any other exception thrown by
        // buildRequest or handleResponse is not passed to subscriber.onError here.
        observableCall = Observable.<T>create(subscriber -> {
            try {
                Timber.v("CALL STARTED %s", getClass().getSimpleName());
                // Stays indeterminate until bytes actually move. A request with no body keeps
                // upload indeterminate for the whole call.
                uploadProgressSubject.onNext(PROGRESS_INDETERMINATE);
                downloadProgressSubject.onNext(PROGRESS_INDETERMINATE);

                GlobalContext globalContext = (GlobalContext) context.getApplicationContext();
                Request httpRequest = methodCall.buildRequest();
                // A RawMethodCall signals that it cannot build a request by returning null, and
                // that is reported as an IOException through onError.
                if (httpRequest == null) {
                    throw new IOException("Could not get Request object");
                }
                // The rebuilt request keeps its method, URL and headers, but swaps in the
                // progress-tracking body and attaches the request info as the tag.
                httpRequest = httpRequest.newBuilder()
                        .tag(buildRequestInfo(rawRequestInfo))
                        .method(httpRequest.method(), wrapRequest(httpRequest.body()))
                        .build();

                Call call = ValriVikHttpClient.get(globalContext).newCall(httpRequest);
                // Registered before execute so cancelOnUnsubscribe can abort the blocking call.
                callPreprocessor.accept(call);
                Response httpResponse = call.execute();

                // handleResponse reads through the wrapped body, so download progress advances as
                // it consumes the stream. The original status and headers are kept.
                T result = methodCall.handleResponse(httpResponse.newBuilder().body(wrapResponse(httpResponse.body()))
                        .build());
                subscriber.onNext(result);
                subscriber.onCompleted();
            } catch (AuthenticationError | IOException e) {
                subscriber.onError(e);
            } finally {
                // Reset on every exit path so progress views return to their idle state.
                uploadProgressSubject.onNext(PROGRESS_STOPPED);
                downloadProgressSubject.onNext(PROGRESS_STOPPED);
                Timber.v("CALL FINISHED %s", getClass().getSimpleName());
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).map(ServerResponseWrapper::new);
        invalidateCache();
    }

    private RawRequestInfo buildRequestInfo(RawRequestInfo rawRequestInfo) {
        // Delegates pluginId and variant, but routes checkAuthError and callPreprocessor to this
        // instance. The tag therefore reflects the current setter value, and cancellations land in
        // onCancelActions.
        return new RawRequestInfo() {
            @Override
            public String pluginId() {
                return rawRequestInfo.pluginId();
            }

            @Override
            public String variant() {
                return rawRequestInfo.variant();
            }

            @Override
            public boolean checkAuthError(Response response) {
                return ObservableRawCall.this.checkAuthError.apply(response);
            }

            @Override
            public Consumer<Call> callPreprocessor() {
                return ObservableRawCall.this.callPreprocessor;
            }
        };
    }

    public void setCheckAuthError(Function<Response, Boolean> checkAuthError) {
        this.checkAuthError = checkAuthError;
    }

    public Subscription subscribeToWorkingProgressChange(Observer<Integer> target,
                                                         TrackingProgressOption trackingProgressOption) {
        Observable<Integer> progressObservable;
        // Each option selects a source, and an unknown or null option throws before anything is
        // subscribed.
        if (trackingProgressOption == TrackingProgressOption.TRACKING_UPLOAD) {
            progressObservable = uploadProgressSubject.asObservable();
        } else if (trackingProgressOption == TrackingProgressOption.TRACKING_DOWNLOAD) {
            progressObservable = downloadProgressSubject.asObservable();
        } else if (trackingProgressOption == TrackingProgressOption.TRACKING_BOTH) {
            // Splits the range into halves: upload 60 maps to 30, and download 40 maps to 50 + 20
            // = 70. Negative sentinels pass through unscaled, and the merged stream interleaves
            // both sources.
            progressObservable = Observable.merge(
                    uploadProgressSubject.asObservable().map(progress -> progress < 0 ? progress : progress / 2),
                    downloadProgressSubject.asObservable()
                            .map(progress -> progress < 0 ? progress : 50 + progress / 2));
        } else {
            throw new IllegalArgumentException("Unknown TrackingProgressOption");
        }

        // onBackpressureLatest drops intermediate values if the main thread falls behind, keeping
        // only the newest percentage.
        return progressObservable.onBackpressureLatest().subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(target);
    }

    public void invalidateCache() {
        // With cache(), the first subscriber starts the request and later ones get its result
        // replayed, until this is called again.
        observableCallCache = observableCall.cache();
    }

    public Subscription subscribeToData(ValriVikFragment.RequestObserver<T> target) {
        // Lets the observer drop the cached result so its next subscription starts a new request.
        target.setInvalidateCacheFunction(this::invalidateCache);
        return observableCallCache.subscribe(target);
    }

    public Subscription cancelOnUnsubscribe() {
        // clear cancels each registered call and leaves the composite usable for later ones.
        return Subscriptions.create(onCancelActions::clear);
    }

    private RequestBody wrapRequest(RequestBody requestBody) {
        // Requests without a body stay without one, so no upload progress is tracked for them.
        if (requestBody == null) {
            return null;
        }

        return new RequestBody() {
            // Filled by the first contentLength call and reused for every later write.
            Long contentLength;

            @Override
            public MediaType contentType() {
                return requestBody.contentType();
            }

            @Override
            public long contentLength() throws IOException {
                return contentLength = requestBody.contentLength();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // The final flush pushes the remaining buffered bytes through the counting sink,
                // which triggers the last upload update.
                BufferedSink bufferedSink = Okio.buffer(sink(sink));
                requestBody.writeTo(bufferedSink);
                bufferedSink.flush();
            }

            private Sink sink(Sink sink) {
                return new ForwardingSink(sink) {
                    private long bytesWritten = 0;

                    @Override
                    public void write(Buffer source, long byteCount) throws IOException {
                        super.write(source, byteCount);

                        bytesWritten += byteCount;
                        // Fetched lazily in case the client has not asked for the length before
                        // writing.
                        if (contentLength == null) {
                            contentLength();
                        }

                        // An unknown length of -1 gives indeterminate. For example, 512 of 2048
                        // bytes gives 100 * 512 / 2048 = 25, with the multiplication done in long
                        // before the cast.
                        if (contentLength > 0) {
                            uploadProgressSubject.onNext((int) (100 * bytesWritten / contentLength));
                        } else {
                            uploadProgressSubject.onNext(PROGRESS_INDETERMINATE);
                        }
                    }
                };
            }
        };
    }

    private ResponseBody wrapResponse(ResponseBody responseBody) {
        return new ResponseBody() {
            Long contentLength;

            @Override
            public MediaType contentType() {
                return responseBody.contentType();
            }

            @Override
            public long contentLength() {
                // OkHttp reports -1 when the length is unknown, which the read path turns into
                // indeterminate progress.
                return contentLength = responseBody.contentLength();
            }

            @Override
            public BufferedSource source() {
                return Okio.buffer(source(responseBody.source()));
            }

            private Source source(Source source) {
                return new ForwardingSource(source) {
                    private long totalBytesRead = 0L;

                    @Override
                    public long read(Buffer sink, long byteCount) throws IOException {
                        long bytesRead = super.read(sink, byteCount);
                        // End of stream returns -1, which is not added to the total but still
                        // triggers a progress update.
                        if (bytesRead > 0) {
                            totalBytesRead += bytesRead;
                        }

                        if (contentLength == null) {
                            contentLength();
                        }

                        if (contentLength > 0) {
                            // For example, 3000 of 12000 bytes read gives 100 * 3000 / 12000 = 25.
                            downloadProgressSubject.onNext((int) (100 * totalBytesRead / contentLength));
                        } else {
                            downloadProgressSubject.onNext(PROGRESS_INDETERMINATE);
                        }

                        return bytesRead;
                    }
                };
            }
        };
    }

    public static ObservableInterfaceGlue<Integer> getGlueFor(ProgressBar progressBar) {
        return new ObservableInterfaceGlue<>(working -> {
            // -1 hides the bar but keeps its layout space, -2 shows it indeterminate, and any
            // other value shows it as a percentage of 100.
            progressBar.setVisibility(working == PROGRESS_STOPPED ? View.INVISIBLE : View.VISIBLE);
            progressBar.setIndeterminate(working == PROGRESS_INDETERMINATE);
            progressBar.setProgress(working);
            progressBar.setMax(100);
        });
    }

    public static ObservableInterfaceGlue<Integer> getGlueFor(SwipeRefreshLayout swipeRefreshLayout) {
        // Any value other than STOPPED, indeterminate included, shows the refreshing spinner.
        return new ObservableInterfaceGlue<>(working -> swipeRefreshLayout
                .setRefreshing(working != PROGRESS_STOPPED));
    }
}
