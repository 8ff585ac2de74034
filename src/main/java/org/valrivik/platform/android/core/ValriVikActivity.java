/*
 * Base activity that turns String request keys into integer request codes, so activity results,
 * permission results and Play services resolutions reach handlers registered by key. The key list
 * and the pending request intents are saved in the instance state, so codes stay valid across
 * recreation. The handler maps are not saved, so setupResultHandler, setupPermissionHandler or
 * setupGenericCallHandler must run again after each recreation. The activity also fixes its
 * variant at creation, passes it to the screens it opens, lets one interceptor consume back
 * presses, and offers a sign-in dialog.
 */
package org.valrivik.platform.android.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.snackbar.Snackbar;
import com.microsoft.thrifty.service.MethodCall;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.valrivik.platform.android.R;
import org.valrivik.platform.android.errors.LegitimateError;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Host of the plugin screens. Activity results, permission results and the results of generic
 * calls reach their handlers under String keys.
 */
public abstract class ValriVikActivity extends AppCompatActivity {

    public static final String EXTRA_VARIANT = "VARIANT_KEY";
    public static final String EXTRA_FRAGMENT_ARGS = "FRAGMENT_ARGS_KEY";
    /**
     * Instance-state keys under which requestKeys and requestIntents survive recreation.
     */
    private static final String STATE_REQUEST_KEYS = "STATE_REQUEST_KEYS";
    private static final String STATE_REQUEST_INTENTS = "STATE_REQUEST_INTENTS";

    /**
     * requestIntent is the intent started under the key; it is null for resolutions from
     * startResolutionForResult, which store none.
     */
    public interface ResultHandler {
        void onResult(int resultCode, Intent requestIntent, Intent resultIntent);
    }

    public interface PermissionHandler {
        void onResult(String[] permissions, int[] grantResults);
    }

    public interface BackButtonInterceptor {
        /**
         * @return true when the back press is consumed
         */
        boolean onBackPressed();
    }

    /**
     * Read once in onCreate from provideVariant and not updated afterwards.
     */
    private String variant;
    /**
     * A key's request code is its index here; keys are only appended. E.g. "pick" gets 0, "camera"
     * gets 1, and "pick" again gets 0.
     */
    private ArrayList<String> requestKeys = new ArrayList<>();
    /**
     * The intent that started each pending request, stored under its code as a string and removed
     * when the result arrives.
     */
    private Bundle requestIntents = new Bundle();
    /**
     * Not saved with the instance state; filled only by the setup methods.
     */
    private final Map<String, ResultHandler> resultHandlers = new HashMap<>();
    private final Map<String, PermissionHandler> permissionHandlers = new HashMap<>();
    private BackButtonInterceptor backButtonInterceptor;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Set before super.onCreate, because that call restores fragments, which may already call
        // getVariant or start requests by key.
        variant = provideVariant();
        if (savedInstanceState != null) {
            requestKeys = savedInstanceState.getStringArrayList(STATE_REQUEST_KEYS);
            requestIntents = savedInstanceState.getBundle(STATE_REQUEST_INTENTS);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList(STATE_REQUEST_KEYS, requestKeys);
        outState.putBundle(STATE_REQUEST_INTENTS, requestIntents);
    }

    /**
     * The variant (e.g. one institution of several) that this screen's calls go to; null for none.
     */
    protected String provideVariant() {
        return getIntent().getStringExtra(EXTRA_VARIANT);
    }

    public String getVariant() {
        return variant;
    }

    /**
     * A config string: the string resource named pluginId_variant_key, else pluginId_key; null
     * when there is neither.
     */
    public String getString(String pluginId, String variant, String key) {
        // Example: pluginId news, variant campusA and key title look up news_campusA_title first,
        // then news_title; getIdentifier gives 0 when a name doesn't exist.
        int id = 0;
        if (variant != null) {
            id = getResources().getIdentifier(pluginId + "_" + variant + "_" + key, "string", getPackageName());
        }
        if (id == 0) {
            id = getResources().getIdentifier(pluginId + "_" + key, "string", getPackageName());
        }
        return id == 0 ? null : getString(id);
    }

    /* Opening screens */

    /**
     * Opens an app URL on the screen that its route names, with this screen's variant; any other
     * URL goes to the system.
     */
    public void openUrl(String url) {
        // This app's screens are tried first, and only they get the variant extra; the fallback
        // intent for other apps carries none.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(getPackageName())
                .putExtra(EXTRA_VARIANT, variant);
        if (getPackageManager().resolveActivity(intent, 0) == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Timber.w(e, "Nothing opens %s", url);
        }
    }

    private Intent genericIntent(Class<? extends Fragment> fragment, Bundle args, boolean dialog, boolean excludeFromRecents) {
        // The fragment class travels as a Serializable extra and null args become an empty bundle;
        // GenericActivity reads both back.
        Intent intent = new Intent(this, dialog ? GenericDialogActivity.class : GenericActivity.class)
                .putExtra(GenericActivity.EXTRA_FRAGMENT_CLASS, fragment)
                .putExtra(EXTRA_FRAGMENT_ARGS, args == null ? new Bundle() : args)
                .putExtra(EXTRA_VARIANT, variant);
        if (excludeFromRecents) {
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        }
        return intent;
    }

    /**
     * Shows the fragment, with the args as its arguments, on a screen of its own (a dialog when
     * asked).
     */
    public void startGenericActivity(Class<? extends Fragment> fragment, Bundle args, boolean dialog, boolean excludeFromRecents) {
        startActivity(genericIntent(fragment, args, dialog, excludeFromRecents));
    }

    public void startGenericActivityForResult(Class<? extends Fragment> fragment, Bundle args, boolean dialog,
                                              boolean excludeFromRecents, String requestKey) {
        startActivityForResult(genericIntent(fragment, args, dialog, excludeFromRecents), requestKey);
    }

    public void startActivity(Class<? extends Activity> activity, Bundle extras) {
        Intent intent = new Intent(this, activity).putExtra(EXTRA_VARIANT, variant);
        if (extras != null) {
            intent.putExtras(extras);
        }
        startActivity(intent);
    }

    /* Results by key */

    private int requestCodeFor(String requestKey) {
        int code = requestKeys.indexOf(requestKey);
        if (code < 0) {
            requestKeys.add(requestKey);
            code = requestKeys.size() - 1;
        }
        return code;
    }

    public void startActivityForResult(Intent intent, String requestKey) {
        int code = requestCodeFor(requestKey);
        // Starting the same key again before its result arrives replaces the stored intent.
        requestIntents.putParcelable(String.valueOf(code), intent);
        startActivityForResult(intent, code);
    }

    public void setupResultHandler(String requestKey, ResultHandler handler) {
        resultHandlers.put(requestKey, handler);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes that didn't come from requestCodeFor, or that lie beyond the restored list, are
        // left to super alone.
        if (requestCode < 0 || requestCode >= requestKeys.size()) {
            return;
        }
        ResultHandler handler = resultHandlers.get(requestKeys.get(requestCode));
        Intent requestIntent = requestIntents.getParcelable(String.valueOf(requestCode));
        // The stored intent is dropped even when no handler is registered, so each one is handed
        // out at most once.
        requestIntents.remove(String.valueOf(requestCode));
        if (handler != null) {
            handler.onResult(resultCode, requestIntent, data);
        }
    }

    public void requestPermissions(String[] permissions, String requestKey) {
        // Shares the code space with activity results, so one key maps to the same code for both
        // kinds of handler.
        ActivityCompat.requestPermissions(this, permissions, requestCodeFor(requestKey));
    }

    public void setupPermissionHandler(String requestKey, PermissionHandler handler) {
        permissionHandlers.put(requestKey, handler);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode >= 0 && requestCode < requestKeys.size()) {
            PermissionHandler handler = permissionHandlers.get(requestKeys.get(requestCode));
            if (handler != null) {
                handler.onResult(permissions, grantResults);
            }
        }
    }

    /**
     * Lets Play services ask the user to fix a setting; the answer reaches the result handler of the
     * key.
     */
    public void startResolutionForResult(Activity activity, String requestKey, ResolvableApiException exception) {
        try {
            // The resolution's answer comes back through onActivityResult under the key's code,
            // with no stored request intent.
            exception.startResolutionForResult(activity, requestCodeFor(requestKey));
        } catch (IntentSender.SendIntentException e) {
            Timber.e(e, "Could not start resolution");
        }
    }

    /* Generic calls */

    /**
     * Runs one call of the worker in a progress dialog (GenericCallFragment); its response reaches
     * the generic call handler of the key. The extras may hold DISPLAYED_MESSAGE and
     * PREVENT_CANCEL.
     */
    public void performGenericCall(Class<? extends ValriVikWorker> worker, Class<? extends MethodCall> call,
                                   Parcelable request, String requestKey, Bundle extras) {
        // Copied so the caller's extras stay unchanged; the handler later gets this bundle back as
        // the request intent's fragment args.
        Bundle args = extras == null ? new Bundle() : new Bundle(extras);
        args.putString(GenericCallFragment.ARG_WORKER_CLASS_KEY, worker.getName());
        args.putString(GenericCallFragment.ARG_CALL_CLASS_KEY, call.getName());
        args.putParcelable(GenericCallFragment.ARG_REQUEST_OBJECT_KEY, request);
        // Opened as a dialog screen that is left out of recents.
        startGenericActivityForResult(GenericCallFragment.class, args, true, true, requestKey);
    }

    /**
     * A failed call is told to the user here; the handler gets only responses.
     */
    @SuppressWarnings("unchecked")
    public <T> void setupGenericCallHandler(String requestKey, ValriVikFragment.GenericCallHandler<T> handler) {
        setupResultHandler(requestKey, (resultCode, requestIntent, resultIntent) -> {
            // A cancelled call, or a result without data, reaches neither the handler nor the
            // user.
            if (resultCode != RESULT_OK || resultIntent == null) {
                return;
            }
            if (resultIntent.hasExtra(GenericCallFragment.EXTRA_RESPONSE_OBJECT_KEY)) {
                handler.onResponse(requestIntent.getBundleExtra(EXTRA_FRAGMENT_ARGS),
                        (T) resultIntent.getParcelableExtra(GenericCallFragment.EXTRA_RESPONSE_OBJECT_KEY));
            } else {
                // A LegitimateError shows its own message; any other error shows the generic text.
                Serializable error = resultIntent.getSerializableExtra(GenericCallFragment.EXTRA_RESPONSE_EXCEPTION_KEY);
                Snackbar.make(findViewById(android.R.id.content), error instanceof LegitimateError
                        ? ((LegitimateError) error).getMessage() : getString(R.string.sdk_error), Snackbar.LENGTH_LONG).show();
            }
        });
    }

    /* Back */

    public void setBackButtonInterceptor(BackButtonInterceptor interceptor) {
        this.backButtonInterceptor = interceptor;
    }

    @Override
    public void onBackPressed() {
        // The interceptor decides first; normal back handling runs only when it returns false or
        // none is set.
        if (backButtonInterceptor != null && backButtonInterceptor.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    public void setupBackButton(MaterialToolbar toolbar) {
        toolbar.setNavigationIcon(R.drawable.sdk_back);
        toolbar.setNavigationContentDescription(R.string.sdk_back);
        // The toolbar's arrow goes through onBackPressed, so the interceptor applies to it as
        // well.
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
    }

    /* Sign-in */

    /**
     * Asks for a user name and password and signs in to the variant; the screen then loads again,
     * signed in.
     */
    public void openAuthenticationDialog(String variant) {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        // 24 dp in pixels; e.g. density 2.0 gives 48 px on the sides, 24 px on top and none below.
        int padding = Math.round(24 * getResources().getDisplayMetrics().density);
        form.setPadding(padding, padding / 2, padding, 0);
        EditText username = new EditText(this);
        username.setHint(R.string.sdk_username);
        username.setInputType(InputType.TYPE_CLASS_TEXT);
        EditText password = new EditText(this);
        password.setHint(R.string.sdk_password);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        form.addView(username);
        form.addView(password);
        GlobalContext global = (GlobalContext) getApplicationContext();
        // Signs in to the variant argument, which may differ from the screen's own; logIn blocks,
        // so it runs on the io scheduler and its answer is handled on the main thread.
        new AlertDialog.Builder(this)
                .setTitle(R.string.sdk_log_in)
                .setView(form)
                .setNegativeButton(R.string.sdk_cancel, null)
                .setPositiveButton(R.string.sdk_log_in, (dialog, which) -> Observable
                        .fromCallable(() -> global.logIn(variant, username.getText().toString(), password.getText().toString()))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(ok -> {
                            // recreate reloads the screen with the new session; a refused sign-in
                            // and a thrown error show different snackbars.
                            if (ok) {
                                recreate();
                            } else {
                                Snackbar.make(findViewById(android.R.id.content), R.string.sdk_login_failed, Snackbar.LENGTH_LONG).show();
                            }
                        }, error -> Snackbar.make(findViewById(android.R.id.content), R.string.sdk_error, Snackbar.LENGTH_LONG).show()))
                .show();
    }
}
