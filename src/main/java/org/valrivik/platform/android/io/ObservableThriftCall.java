package org.valrivik.platform.android.io;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.annimon.stream.function.Function;
import com.microsoft.thrifty.service.MethodCall;

import org.valrivik.platform.android.utils.ObservableInterfaceGlue;

/**
 * Observable thrift call whose response is passed on unchanged
 */
public class ObservableThriftCall<T> extends GenericObservableThriftCall<T, T> {


    /**
     * Creates a new task
     *
     * @param context           The context
     * @param methodCall        The thrift method call to execute
     * @param thriftRequestInfo Request info (variant, plugin id, ...)
     */
    public ObservableThriftCall(Context context, MethodCall<T> methodCall, ThriftRequestInfo thriftRequestInfo, Function<T, Boolean> checkError, Object cacheKey) {
        // The supplier always hands back the same MethodCall instance, and the identity transform
        // passes the response on untouched, so T is both the raw and final type.
        super(context, () -> methodCall, thriftRequestInfo, checkError, response -> response, cacheKey);
    }

    /**
     * Binds the loading state of a task to a view
     *
     * @param view the view to bind to
     * @return     a new instance of ObservableInterfaceGlue with the good options already configured
     */
    public static ObservableInterfaceGlue<Boolean> getGlueFor(SwipeRefreshLayout view) {
        // Loading state maps directly onto the refresh spinner: true shows it, false hides it.
        return new ObservableInterfaceGlue<>(view::setRefreshing);
    }

    /**
     * Binds the loading state of a task to a view
     *
     * @param view the view to bind to
     * @return     a new instance of ObservableInterfaceGlue with the good options already configured
     */
    public static ObservableInterfaceGlue<Boolean> getGlueFor(ProgressBar view) {
        // INVISIBLE rather than GONE keeps the bar's layout space, so surrounding views do not
        // jump when loading toggles.
        return new ObservableInterfaceGlue<>(show -> {
            view.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            // Indeterminate is forced because no progress amount is known for a network call.
            view.setIndeterminate(true);
        });
    }

}
