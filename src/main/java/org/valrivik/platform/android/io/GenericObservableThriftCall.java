/*
 * Runs a Thrift method call as a shared RxJava Observable, with optional local caching, silent
 * re-authentication retries and a stream of busy/idle states. The constructor builds one cold
 * observable. On subscription it runs on the IO scheduler, may emit a cached copy, performs the
 * network call through executeThriftCall, then writes to or reads from the cache, and delivers
 * results on the main thread wrapped with the server's banner. invalidateCache wraps that
 * observable with cache(), so all subscribers share one execution until the next invalidation or
 * modifyCache. Static maps let other code register per-method interceptors and per-call read
 * timeouts before calls run.
 */
package org.valrivik.platform.android.io;

import android.content.Context;

import com.annimon.stream.function.Consumer;
import com.annimon.stream.function.Function;
import com.annimon.stream.function.ThrowableSupplier;
import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.service.MethodCall;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.valrivik.platform.android.cache.CacheRefreshError;
import org.valrivik.platform.android.cache.FromCacheBecauseError;
import org.valrivik.platform.android.cache.ThriftyCacheUsageMode;
import org.valrivik.platform.android.cache.ThriftyCacher;
import org.valrivik.platform.android.core.GlobalContext;
import org.valrivik.platform.android.core.ValriVikFragment;
import org.valrivik.platform.android.errors.AuthenticationError;
import org.valrivik.platform.android.utils.ObservableInterfaceGlue;
import org.valrivik.platform.android.utils.lambdas.ThrowingBiFunction;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.subscriptions.CompositeSubscription;
import rx.subscriptions.Subscriptions;

import timber.log.Timber;

public class GenericObservableThriftCall<T, O> {

    /**
     * Keyed by the MethodCall's class name as set by setReadTimeoutMillisFor. Calls without an
     * entry use the shared client's timeout unchanged. It is a plain HashMap, so registration and
     * lookup are not synchronized.
     */
    private static final Map<String, Integer> READ_TIMEOUT_MILLIS_PER_CALL = new HashMap<>();
    /**
     * Keyed by "pluginId__variant__methodName". A hit makes executeThriftCall return the
     * interceptor's result instead of sending any HTTP request.
     */
    private static final Map<String, ThrowingBiFunction<GlobalContext, MethodCall, Object, IOException>> CALL_INTERCEPTORS = new HashMap<>();

    private Observable<ServerResponseWrapper<O>> observableCall;
    /**
     * What subscribers actually see: either observableCall.cache() or a fixed value set by
     * modifyCache.
     */
    private Observable<ServerResponseWrapper<O>> observableCallCache;
    /**
     * Starts at false and replays the latest state to new subscribers. It is set to true when a
     * call starts and back to false in the finally block.
     */
    private BehaviorSubject<Boolean> workingStateSubject = BehaviorSubject.create(false);

    /**
     * Stays null until setCacheMode is called, and every cache read and write is skipped while it
     * is null, so the default cache mode alone has no effect.
     */
    private ThriftySerializer<T> serializer = null;
    private boolean authenticatedData = false;
    private ThriftyCacheUsageMode cacheMode = ThriftyCacheUsageMode.USE_CACHE_ON_ERROR;
    private Function<T, Boolean> keepInCacheCondition = thrift -> false;
    private Function<File, Boolean> useCachedObjectCondition = file -> true;
    private Function<T, Boolean> checkAuthError = thrift -> false;

    private final CompositeSubscription onCancelActions = new CompositeSubscription();
    /**
     * Registers each OkHttp Call so cancelOnUnsubscribe can cancel it. It is passed both to the
     * main call and to silent re-authentication.
     */
    private final Consumer<Call> callPreprocessor = call -> onCancelActions.add(Subscriptions.create(call::cancel));

    public GenericObservableThriftCall(Context context, ThrowableSupplier<MethodCall<T>, IOException> methodCallFactory,
                                       ThriftRequestInfo thriftRequestInfo,
                                       Function<T, Boolean> checkError, Func1<T, O> mapResponse, Object cacheKey) {
        // The lambda runs at subscription time, so settings changed through the setters after
        // construction still apply to the next execution.
        observableCall = Observable.<T>create(subscriber -> {
            String refreshToken = ((GlobalContext) context.getApplicationContext())
                    .getRefreshToken(thriftRequestInfo.variant());
            // Cache entries are tied to the refresh token only for authenticated data; otherwise
            // null is passed to every cache read and write.
            Integer refreshTokenHash = authenticatedData && refreshToken != null ? refreshToken.hashCode() : null;
            T cacheResponse = null;
            MethodCall<T> methodCall = null;
            try {
                // Create the method call object only once
                methodCall = methodCallFactory.get();

                // Emit cached copy first if there is one
                Timber.v("CALL STARTED %s", getClass().getSimpleName());
                workingStateSubject.onNext(true);
                // In EMIT_TWICE mode a cached copy is sent first and the network result follows. A
                // missing cache entry just skips this emission.
                if (serializer != null && cacheMode == ThriftyCacheUsageMode.EMIT_TWICE) {
                    cacheResponse = ThriftyCacher.readCache(context, serializer, methodCall, thriftRequestInfo,
                            refreshTokenHash, cacheKey, useCachedObjectCondition);
                    if (cacheResponse != null) {
                        subscriber.onNext(cacheResponse);
                    }
                }

                GlobalContext globalContext = (GlobalContext) context.getApplicationContext();
                T response;
                boolean retry = false;
                // Up to 10 attempts, with a silent re-authentication before each retry
                for (int i = 9; ; --i) {
                    if (retry) {
                        // Runs only before attempts after the first, so a request that succeeds
                        // straight away never re-authenticates.
                        globalContext.performSilentAuth(thriftRequestInfo.variant(), callPreprocessor,
                                thriftRequestInfo.serverHeaderCapturer());
                    }

                    try {
                        response = executeThriftCall(globalContext, methodCall, thriftRequestInfo, callPreprocessor);
                        // checkAuthError lets a successfully decoded response still trigger
                        // re-authentication and another attempt.
                        retry = checkAuthError.apply(response);
                    } catch (AuthenticationError error) {
                        response = null;
                        retry = true;
                    }

                    if (!retry || i <= 0) {
                        if (!retry) {
                            // Best case, save the response
                            if (serializer != null && keepInCacheCondition.apply(response)) {
                                ThriftyCacher.writeCache(context, serializer, methodCall, thriftRequestInfo,
                                        refreshTokenHash, cacheKey, response);
                            }

                            if (checkError.apply(response)) {
                                throw new IOException("checkError returned true");
                            }

                            // Emit only if the response differs from the cached response
                            if (cacheResponse == null || !cacheResponse.equals(response)) {
                                subscriber.onNext(response);
                            }
                            subscriber.onCompleted();
                            return;
                        } else {
                            throw new AuthenticationError();
                        }
                    }
                }
            } catch (AuthenticationError error) {
                // Authentication errors do not fall back to cached values
                subscriber.onError(error);
                return;
            } catch (IOException e) {
                // In USE_CACHE_ON_ERROR mode, a network or checkError failure becomes a
                // FromCacheBecauseError carrying the mapped cached value, so the subscriber gets
                // stale data together with the error.
                if (serializer != null && cacheMode == ThriftyCacheUsageMode.USE_CACHE_ON_ERROR) {
                    if (methodCall == null) {
                        Timber.e(e, "WTF method call factory crashed and we are supposed to use the cache?");
                    } else {
                        T cachedResponse = ThriftyCacher.readCache(context, serializer, methodCall,
                                thriftRequestInfo, refreshTokenHash, cacheKey, useCachedObjectCondition);
                        if (cachedResponse != null) {
                            e = new FromCacheBecauseError(e, mapResponse.call(cachedResponse));
                        }
                    }
                }
                // When a cached copy was already emitted in EMIT_TWICE mode, the error is wrapped
                // in a CacheRefreshError holding that copy, mapped, so the subscriber can tell the
                // failure came from the refresh.
                subscriber.onError(cacheResponse != null
                        ? new CacheRefreshError(e, mapResponse.call(cacheResponse)) : e);
                return;
            } finally {
                // Runs on every exit path, including errors, so working-state observers do not
                // stay at true.
                workingStateSubject.onNext(false);
                Timber.v("CALL FINISHED %s", getClass().getSimpleName());
            }
            // Errors are delayed so that a fast failure does not cut ahead of the cached copy.
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread(), true).map(mapResponse).map(
                response -> {
                    ServerResponseWrapper<O> responseWrapper = new ServerResponseWrapper<>(response);
                    // Read at mapping time on the main thread, so each emission, the cached copy
                    // included, gets whatever banner the capturer holds at that moment.
                    responseWrapper.setGenericBanner(thriftRequestInfo.serverHeaderCapturer().getGenericBanner());
                    return responseWrapper;
                });
        // Without this, observableCallCache would be null when subscribeToData is called.
        invalidateCache();
    }

    /**
     * Must be called before subscribing for caching to take part. It also creates the serializer
     * from the Thrift adapter, which every cache read and write needs.
     */
    public void setCacheMode(ThriftyCacheUsageMode cacheMode, Adapter<T, ? extends StructBuilder<T>> adapter,
                             boolean authenticatedData) {
        this.cacheMode = cacheMode;
        this.authenticatedData = authenticatedData;
        this.serializer = new ThriftySerializer<>(adapter);
    }

    public void setKeepInCacheCondition(Function<T, Boolean> keepInCacheCondition) {
        this.keepInCacheCondition = keepInCacheCondition;
    }

    public void setUseCachedObjectCondition(Function<File, Boolean> useCachedObjectCondition) {
        this.useCachedObjectCondition = useCachedObjectCondition;
    }

    public void setCheckAuthError(Function<T, Boolean> checkAuthError) {
        this.checkAuthError = checkAuthError;
    }

    /**
     * Can also be used on its own. It blocks the calling thread for the whole network round trip
     * and decoding.
     */
    public static <T> T executeThriftCall(GlobalContext context, MethodCall<T> methodCall,
                                          ThriftRequestInfo thriftRequestInfo,
                                          Consumer<Call> callPreprocessor) throws IOException {
        ThrowingBiFunction<GlobalContext, MethodCall, Object, IOException> interceptor =
                CALL_INTERCEPTORS.get(thriftRequestInfo.pluginId() + "__" + thriftRequestInfo.variant() + "__"
                        + ThriftRequestBody.getMethodName(methodCall));
        if (interceptor != null) {
            //noinspection unchecked
            return (T) interceptor.apply(context, methodCall);
        }

        // The URL is DUMMY_URL, and the ThriftRequestInfo is attached as the request tag so it
        // travels with the request through the shared client.
        Request httpRequest = new Request.Builder().url(ValriVikHttpClient.DUMMY_URL).tag(thriftRequestInfo)
                .post(new ThriftRequestBody<>(methodCall, 0)).build();
        OkHttpClient client = ValriVikHttpClient.get(context);
        Integer readTimeout = READ_TIMEOUT_MILLIS_PER_CALL.get(methodCall.getClass().getName());
        if (readTimeout != null) {
            // newBuilder keeps the base client's connection pool and settings and changes only the
            // read timeout for this call.
            client = client.newBuilder().readTimeout(readTimeout, TimeUnit.MILLISECONDS).build();
        }
        Call call = client.newCall(httpRequest);
        // Registering before execute lets a concurrent cancel abort the blocking execute.
        if (callPreprocessor != null) {
            callPreprocessor.accept(call);
        }
        Response httpResponse = call.execute();

        // Non-2xx responses are closed here because their body is never read.
        if (!httpResponse.isSuccessful()) {
            httpResponse.close();
            throw new IOException("Response status code was not OK; it is probably not Thrift");
        }

        StrictBinaryProtocol protocol = new StrictBinaryProtocol(
                new ReceivingTransport(httpResponse.body().byteStream()));
        // On success only the body is closed, after reading. On any decoding failure the whole
        // response is closed and the cause is wrapped in an IOException, which the caller's cache
        // fallback handles.
        try {
            //noinspection unchecked
            T result = (T) ThriftRequestBody.invokeReceive(methodCall, protocol, protocol.readMessageBegin());
            protocol.readMessageEnd();
            httpResponse.body().close();
            return result;
        } catch (Exception e) {
            httpResponse.close();
            throw new IOException(e);
        }
    }

    /**
     * Replaces the shared observable with one that replays a fixed value with no network call; the
     * wrapper gets no banner. The next invalidateCache restores normal fetching.
     */
    public void modifyCache(O cache) {
        observableCallCache = Observable.just(cache).map(ServerResponseWrapper::new);
    }

    public Subscription subscribeToWorkingStateChange(ObservableInterfaceGlue<Boolean> glue) {
        // Because the source is a BehaviorSubject, the glue gets the current state at once,
        // delivered on the main thread.
        return workingStateSubject.asObservable().subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(glue);
    }

    public void invalidateCache() {
        observableCallCache = observableCall.cache();
    }

    public Subscription subscribeToData(ValriVikFragment.RequestObserver<O> target) {
        // Hands the observer a way to drop the cached result so that its next subscription fetches
        // again.
        target.setInvalidateCacheFunction(this::invalidateCache);
        return observableCallCache.subscribe(target);
    }

    public Subscription subscribeToData(Observer<O> target) {
        // After an error the cache is discarded so the failure is not replayed to the next
        // subscriber. Values are unwrapped, so the target never sees ServerResponseWrapper.
        return observableCallCache.doOnError(e -> invalidateCache()).subscribe(
                new Observer<ServerResponseWrapper<O>>() {
                    @Override
                    public void onCompleted() {
                        target.onCompleted();
                    }

                    @Override
                    public void onError(Throwable e) {
                        target.onError(e);
                    }

                    @Override
                    public void onNext(ServerResponseWrapper<O> response) {
                        target.onNext(response.wrappedResponse);
                    }
                });
    }

    public Subscription cancelOnUnsubscribe() {
        // clear unsubscribes and removes every registered cancel action, which cancels each call
        // made so far. The composite stays usable for later calls.
        return Subscriptions.create(onCancelActions::clear);
    }

    /**
     * The key must match the "pluginId__variant__methodName" form built in executeThriftCall. A
     * later registration with the same key replaces the earlier one.
     */
    public static <U extends MethodCall, V> void setupInterceptor(String interceptorKey,
                                                                  ThrowingBiFunction<GlobalContext, U, V, IOException> interceptor) {
        //noinspection unchecked
        CALL_INTERCEPTORS.put(interceptorKey, (ThrowingBiFunction<GlobalContext, MethodCall, Object, IOException>)
                interceptor);
    }

    /**
     * Keyed by class name, so it applies to every call of that MethodCall class.
     */
    public static void setReadTimeoutMillisFor(Class<? extends MethodCall> call, int readTimeoutMillis) {
        READ_TIMEOUT_MILLIS_PER_CALL.put(call.getName(), readTimeoutMillis);
    }

}
