/*
 * Base class for plugin screens. On attach it reads the theme flag from the application's
 * GlobalContext and the variant from a ValriVikActivity host, then gives subclasses shared
 * services. Workers are headless fragments found by a tag built from class, plugin id and variant,
 * so a screen that is built again gets back the same worker. Calls reach ancestors through
 * findParent, which checks parent fragments, then the activity, then the application. Server
 * responses go through RequestObserver: it shows any banner, passes the data to onEmit, and sends
 * each kind of failure to a handler that subclasses can override and whose default shows a
 * snackbar.
 */
package org.valrivik.platform.android.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.annimon.stream.function.Consumer;
import com.annimon.stream.function.Function;
import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.valrivik.platform.android.R;
import org.valrivik.platform.android.cache.CacheRefreshError;
import org.valrivik.platform.android.cache.FromCacheBecauseError;
import org.valrivik.platform.android.errors.AuthenticationError;
import org.valrivik.platform.android.errors.LegitimateError;
import org.valrivik.platform.android.io.RawPicassoRequestHandler;
import org.valrivik.platform.android.io.ServerResponseWrapper;
import org.valrivik.platform.android.tuple.GenericBanner;
import org.valrivik.platform.android.utils.ValriVikUtils;

import rx.Observer;

import timber.log.Timber;

/**
 * Base of every plugin screen.
 */
public abstract class ValriVikFragment extends Fragment {

    /**
     * Each consumer sets up one item of the options menu, which is built anew on invalidateOptionsMenu.
     */
    protected List<Consumer<MenuItem>> optionsMenuItems = new ArrayList<>();
    /**
     * Set in onAttach and false until then.
     */
    protected boolean isDark;
    /**
     * Stays null when the host is not a ValriVikActivity; a null variant goes into worker tags and
     * leaves the variant segment out of raw image URIs.
     */
    protected String variant;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Requires the application context to be a GlobalContext, or the cast throws
        // ClassCastException.
        isDark = ((GlobalContext) context.getApplicationContext()).isDark();
        if (context instanceof ValriVikActivity) {
            variant = ((ValriVikActivity) context).getVariant();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        String screenName = provideScreenName();
        if (screenName != null) {
            // Screens that keep the default null name are not logged.
            Timber.i("Screen %s", screenName);
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        for (Consumer<MenuItem> item : optionsMenuItems) {
            // Each item is added with a placeholder title, and its consumer sets the real title,
            // icon and click handling.
            item.accept(menu.add("dummy"));
        }
    }

    /**
     * The screen's name for analytics, or null.
     */
    protected String provideScreenName() {
        return null;
    }

    protected void trackEvent(String event, String label) {
        trackEvent(event, label, null);
    }

    protected void trackEvent(String event, String label, Bundle customParams) {
        // The screen name may be null and is then logged as "null".
        Timber.i("Event %s %s %s %s", provideScreenName(), event, label, customParams);
    }

    /* Workers */

    /**
     * The worker of the host's plugin and variant, kept in the host's child fragments.
     */
    @SuppressWarnings("unchecked")
    public static <W extends ValriVikWorker> W createOrGetWorker(ValriVikFragment host, Class<?> workerClass) {
        // The plugin id comes from the worker class, not from the host. The child fragment manager
        // ties the worker's life to the host fragment's.
        return createOrGetWorker(host.getChildFragmentManager(), (Class<W>) workerClass,
                ValriVikUtils.pluginIdFromClass(workerClass), host.variant);
    }

    @SuppressWarnings("unchecked")
    public static <W extends ValriVikWorker> W createOrGetWorker(FragmentManager fragmentManager, Class<W> workerClass,
                                                                 String pluginId, String variant) {
        // For example, class a.b.NewsWorker with plugin "news" and variant null gives
        // "a.b.NewsWorker__news__null", so each variant of a plugin gets its own worker.
        String tag = workerClass.getName() + "__" + pluginId + "__" + variant;
        W worker = (W) fragmentManager.findFragmentByTag(tag);
        if (worker == null) {
            try {
                // Needs a public no-arg constructor; failures are rethrown as
                // IllegalArgumentException.
                worker = workerClass.newInstance();
            } catch (IllegalAccessException | java.lang.InstantiationException | ClassCastException e) {
                throw new IllegalArgumentException("Cannot create worker " + workerClass, e);
            }
            Bundle args = new Bundle();
            // Stored as arguments so the worker can still read them after the system recreates it.
            args.putString(ValriVikWorker.ARG_PLUGIN_ID, pluginId);
            args.putString(ValriVikWorker.ARG_VARIANT, variant);
            worker.setArguments(args);
            // Committing now lets the next lookup by tag find this worker at once; allowing state
            // loss lets the add run even after the state has been saved.
            fragmentManager.beginTransaction().add(worker, tag).commitNowAllowingStateLoss();
        }
        return worker;
    }

    /* Parents: the parent fragments, the activity, then the application */

    public <P> void safeCallOnParent(Class<P> parentClass, Consumer<P> call) {
        // When no ancestor has the class, the call is silently skipped.
        P parent = findParent(parentClass);
        if (parent != null) {
            call.accept(parent);
        }
    }

    /**
     * @return the function's result, or null when there is no parent of that class
     */
    public <P, R> R safeFunctionCallOnParent(Class<P> parentClass, Function<P, R> function) {
        P parent = findParent(parentClass);
        return parent == null ? null : function.apply(parent);
    }

    private <P> P findParent(Class<P> parentClass) {
        // Nearest parent fragment first, then outward.
        for (Fragment f = getParentFragment(); f != null; f = f.getParentFragment()) {
            if (parentClass.isInstance(f)) {
                return parentClass.cast(f);
            }
        }
        Activity activity = getActivity();
        if (activity == null) {
            return null;
        }
        if (parentClass.isInstance(activity)) {
            return parentClass.cast(activity);
        }
        Context app = activity.getApplicationContext();
        // The application context is checked last.
        return parentClass.isInstance(app) ? parentClass.cast(app) : null;
    }

    /* Helpers */

    /**
     * A config string of this screen's plugin, or null.
     */
    public String getString(String key) {
        // Plugin id is taken from this fragment's runtime class; the result is null without a
        // ValriVikActivity ancestor.
        return safeFunctionCallOnParent(ValriVikActivity.class,
                a -> a.getString(ValriVikUtils.pluginIdFromClass(getClass()), variant, key));
    }

    protected Picasso getPicasso() {
        // requireContext throws when the fragment is detached.
        return ((GlobalContext) requireContext().getApplicationContext()).getPicasso();
    }

    protected Uri.Builder buildPicassoRawUri() {
        return buildPicassoRawUri(ValriVikUtils.pluginIdFromClass(getClass()), variant);
    }

    /**
     * An image URI that RawPicassoRequestHandler loads from the plugin's raw endpoint; the caller
     * adds the query.
     */
    protected Uri.Builder buildPicassoRawUri(String pluginId, String variant) {
        Uri.Builder builder = new Uri.Builder().scheme(RawPicassoRequestHandler.SCHEME)
                .authority(RawPicassoRequestHandler.HOST).appendPath(pluginId);
        return variant == null ? builder : builder.appendPath(variant);
    }

    /**
     * Matches the app URLs of this screen's plugin whose last path segment is the action, when
     * GlobalContext.openUrl opens them; the Uri is in the extra "SILENT_URI".
     */
    protected IntentFilter intentFilterForSilentUri(String action) {
        return new IntentFilter(GlobalContext.silentUriAction(ValriVikUtils.pluginIdFromClass(getClass()), action));
    }

    private View snackbarAnchor() {
        Activity activity = getActivity();
        // Null while detached, so the snackbar methods then show nothing.
        return activity == null ? null : activity.findViewById(android.R.id.content);
    }

    /**
     * Says that something went wrong; with a retry, offers it.
     */
    public void showErrorRetrySnackBar(Runnable retry) {
        View anchor = snackbarAnchor();
        if (anchor == null) {
            return;
        }
        // Without a retry the snackbar closes by itself; with one it stays until the user acts.
        Snackbar snackbar = Snackbar.make(anchor, R.string.sdk_error, retry == null ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_INDEFINITE);
        if (retry != null) {
            snackbar.setAction(R.string.sdk_retry, v -> retry.run());
        }
        snackbar.show();
    }

    public void showLegitimateErrorSnackBar(String message) {
        showLegitimateErrorSnackBar(message, null);
    }

    private void showLegitimateErrorSnackBar(String message, LegitimateError.LegitimateErrorButton button) {
        View anchor = snackbarAnchor();
        if (anchor == null) {
            return;
        }
        // Indefinite, so an action is always set to let the user close it.
        Snackbar snackbar = Snackbar.make(anchor, message, Snackbar.LENGTH_INDEFINITE);
        // A button without a label falls back to a plain OK that only dismisses.
        if (button != null && button.label != null) {
            snackbar.setAction(button.label, v -> safeCallOnParent(ValriVikActivity.class, a -> a.openUrl(button.url)));
        } else {
            snackbar.setAction(R.string.sdk_ok, v -> snackbar.dismiss());
        }
        snackbar.show();
    }

    private void showGenericBanner(GenericBanner banner) {
        GlobalModel model = ((GlobalContext) requireContext().getApplicationContext()).getModel();
        View anchor = snackbarAnchor();
        // A banner with an id is shown once and recorded in the model; a banner without an id
        // shows every time; a banner without text is skipped.
        if (anchor == null || banner.text == null || (banner.id != null && model.hasMessageAppeared(banner.id))) {
            return;
        }
        Snackbar snackbar = Snackbar.make(anchor, banner.text, Snackbar.LENGTH_LONG);
        if (banner.url != null) {
            snackbar.setAction(R.string.sdk_open, v -> safeCallOnParent(ValriVikActivity.class, a -> a.openUrl(banner.url)));
        }
        snackbar.show();
        if (banner.id != null) {
            // Recorded only after the snackbar is shown, so a banner skipped for lack of an anchor
            // can still appear later.
            model.messageHasAppeared(banner.id);
        }
    }

    /**
     * Leaves this screen.
     *
     * @throws IllegalStateException when the fragment is not attached
     */
    protected void goBack() {
        // Pops this fragment's back stack when it has entries; otherwise the whole activity
        // finishes.
        if (requireFragmentManager().getBackStackEntryCount() > 0) {
            requireFragmentManager().popBackStack();
        } else {
            requireActivity().finish();
        }
    }

    public void sendResultAndFinish(int resultCode, Intent data) {
        // findParent reaches the host activity, so this does nothing while detached.
        safeCallOnParent(Activity.class, activity -> {
            activity.setResult(resultCode, data);
            activity.finish();
        });
    }

    /**
     * Receives the data of a call through onEmit, and its failures by kind; the defaults tell the
     * user.
     */
    public abstract class RequestObserver<T> implements Observer<ServerResponseWrapper<T>> {

        /**
         * Run on every error before the failure is routed.
         */
        private Runnable invalidateCacheFunction;

        public void setInvalidateCacheFunction(Runnable invalidateCacheFunction) {
            this.invalidateCacheFunction = invalidateCacheFunction;
        }

        public abstract void onEmit(T data);

        /**
         * The user asked to try again.
         */
        public void onErrorRetry() {
        }

        public void onGenericError(Throwable error) {
            Timber.w(error, "Call failed");
            // The retry action calls onErrorRetry, which does nothing by default, so the button
            // only closes the snackbar unless a subclass overrides it.
            showErrorRetrySnackBar(this::onErrorRetry);
        }

        public void onAuthenticationError() {
            // By default an authentication failure is treated as a generic error.
            onGenericError(new AuthenticationError());
        }

        /**
         * The cached data is shown, and it could not be refreshed.
         */
        public void onCacheRefreshError() {
            showErrorRetrySnackBar(this::onErrorRetry);
        }

        /**
         * The call failed, and cached data was emitted in its place.
         */
        public void onFromCacheBecauseError() {
            showErrorRetrySnackBar(this::onErrorRetry);
        }

        public void onLegitimateError(LegitimateError error) {
            showLegitimateErrorSnackBar(error.getMessage(), error.getButton());
        }

        @Override
        public void onCompleted() {
        }

        @Override
        public void onNext(ServerResponseWrapper<T> response) {
            // The banner is shown before the data is passed on.
            if (response.getGenericBanner() != null) {
                showGenericBanner(response.getGenericBanner());
            }
            // The wrapped response goes to onEmit as it is.
            onEmit(response.wrappedResponse);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onError(Throwable e) {
            // The next subscription runs the call again instead of replaying this failure.
            if (invalidateCacheFunction != null) {
                invalidateCacheFunction.run();
            }
            // The first matching kind wins; any other Throwable goes to onGenericError.
            if (e instanceof FromCacheBecauseError) {
                // The cached value goes through onEmit before the user is told about the failure;
                // the unchecked cast assumes the cache holds a T.
                onEmit((T) ((FromCacheBecauseError) e).cachedValue);
                onFromCacheBecauseError();
            } else if (e instanceof CacheRefreshError) {
                onCacheRefreshError();
            } else if (e instanceof LegitimateError) {
                onLegitimateError((LegitimateError) e);
            } else if (e instanceof AuthenticationError) {
                onAuthenticationError();
            } else {
                onGenericError(e);
            }
        }
    }

    /**
     * Receives the response of a call made through ValriVikActivity.performGenericCall, with the
     * extras that the call was made with.
     */
    public abstract static class GenericCallHandler<T> {
        /**
         * requestExtras lets one handler tell apart responses to calls made with different extras.
         */
        public abstract void onResponse(Bundle requestExtras, T response);
    }
}
