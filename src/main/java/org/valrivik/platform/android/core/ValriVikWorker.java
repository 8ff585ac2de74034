package org.valrivik.platform.android.core;

import androidx.fragment.app.Fragment;

import com.microsoft.thrifty.service.MethodCall;
import com.microsoft.thrifty.service.ServiceMethodCallback;

import java.util.HashMap;
import java.util.Map;


import org.valrivik.platform.android.cache.GenericInMemoryCache;
import org.valrivik.platform.android.io.RawRequestInfo;
import org.valrivik.platform.android.io.ThriftRequestInfo;

/**
 * The back end of a plugin for one variant: a headless fragment that owns the plugin's call
 * objects, one per call class and request. Subclasses bind their calls in onCreate.
 */
public abstract class ValriVikWorker extends Fragment {

    /**
     * Argument keys written by ValriVikFragment.createOrGetWorker.
     */
    static final String ARG_PLUGIN_ID = "WORKER_PLUGIN_ID";
    static final String ARG_VARIANT = "WORKER_VARIANT";

    /**
     * One factory cache per call class; binding a class again replaces its cache.
     */
    private final Map<Class<? extends MethodCall>, GenericInMemoryCache<Object, ?>> calls = new HashMap<>();
    private ThriftRequestInfo thriftRequestInfo;

    /**
     * One shared no-op instance serves every type, because it never reads its argument.
     */
    private static final ServiceMethodCallback<Object> DUMMY_CALLBACK = new ServiceMethodCallback<Object>() {
        @Override
        public void onSuccess(Object result) {
        }

        @Override
        public void onError(Throwable error) {
        }
    };

    /**
     * Calls made here are run by the observable wrappers, which never use the callback.
     */
    @SuppressWarnings("unchecked")
    public static <T> ServiceMethodCallback<T> getDummyCallback() {
        return (ServiceMethodCallback<T>) DUMMY_CALLBACK;
    }

    private String pluginId() {
        // Throws when the worker was made without arguments, i.e. not through createOrGetWorker.
        return requireArguments().getString(ARG_PLUGIN_ID);
    }

    private String variant() {
        return requireArguments().getString(ARG_VARIANT);
    }

    public ThriftRequestInfo getThriftRequestInfo() {
        if (thriftRequestInfo == null) {
            // Read once and captured, so the info stays fixed for this worker's life.
            String pluginId = pluginId();
            String variant = variant();
            thriftRequestInfo = new ThriftRequestInfo() {
                @Override
                public String pluginId() {
                    return pluginId;
                }

                @Override
                public String variant() {
                    return variant;
                }
            };
        }
        return thriftRequestInfo;
    }

    public RawRequestInfo getRawRequestInfo() {
        // A new object on each call, unlike getThriftRequestInfo.
        return RawRequestInfo.of(pluginId(), variant());
    }

    /**
     * The factory cache makes (and keeps) the call object of each request.
     */
    public void bindCall(Class<? extends MethodCall> callClass, GenericInMemoryCache<Object, ?> factoryCache) {
        calls.put(callClass, factoryCache);
    }

    public GenericInMemoryCache getCache(Class<? extends MethodCall> callClass) {
        GenericInMemoryCache<Object, ?> cache = calls.get(callClass);
        if (cache == null) {
            // Fails at once with both class names instead of returning null.
            throw new IllegalArgumentException(callClass.getName() + " is not bound in " + getClass().getName());
        }
        return cache;
    }

    /**
     * The call object (an ObservableThriftCall, GenericObservableThriftCall or ObservableRawCall)
     * of this request, made on first use.
     */
    @SuppressWarnings("unchecked")
    public <C> C methodCall(Class<? extends MethodCall> callClass, Object request) {
        // C is not checked; a wrong type fails with ClassCastException where the caller assigns
        // the result.
        return (C) getCache(callClass).get(request);
    }
}
