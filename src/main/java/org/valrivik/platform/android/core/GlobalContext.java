package org.valrivik.platform.android.core;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.annimon.stream.function.Consumer;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.startup.RegionBootstrap;
import org.valrivik.platform.android.auth.ServerHeaderCapturer;
import org.valrivik.platform.android.errors.AuthenticationError;
import org.valrivik.platform.android.io.RawPicassoRequestHandler;
import org.valrivik.platform.android.io.ValriVikHttpClient;
import org.valrivik.platform.android.utils.ThemePreference;
import org.valrivik.platform.android.utils.ThemeUtils;
import org.valrivik.platform.android.utils.ValriVikUtils;
import org.valrivik.plugin.beacons.android.BeaconsListener;

import timber.log.Timber;

/**
 * The Application: holds the model (preferences), sessions per variant, device facts, the
 * plugins' storages and the image loader, and opens app URLs without a screen.
 */
public class GlobalContext extends Application {

    private static final String AUTHENTICATION_PLUGIN_ID = "authentication";

    private GlobalModel model;
    private Picasso picasso;
    private final Map<String, ValriVikStorage> storages = new HashMap<>();
    private RegionBootstrap regionBootstrap;

    @Override
    public void onCreate() {
        super.onCreate();
        // The debug tree is planted only when no tree is planted yet, so each line is logged once.
        if (Timber.treeCount() == 0) {
            Timber.plant(new Timber.DebugTree());
        }
        model = new GlobalModel(this);
        ThemeUtils.applyThemePreference(model.getDarkModePref());
        picasso = new Picasso.Builder(this).addRequestHandler(new RawPicassoRequestHandler(this)).build();
        // The beacon regions that the user chose are monitored from the start
        regionBootstrap = new RegionBootstrap(new BeaconsListener(this), model.getAllRegions());
    }

    public GlobalModel getModel() {
        return model;
    }

    public Picasso getPicasso() {
        return picasso;
    }

    /* Sessions */

    public String getSessionId(String variant) {
        return model.getSessionId(variant);
    }

    public String getRefreshToken(String variant) {
        return model.getRefreshToken(variant);
    }

    public void updateSessionId(String variant, String sessionId) {
        model.setSessionId(sessionId, variant);
    }

    public void interactiveAuthFinished(String variant, String sessionId, String refreshToken) {
        model.setSessionId(sessionId, variant);
        model.setRefreshToken(refreshToken, variant);
    }

    /**
     * Renews the session of the variant with its refresh token, through the sign-in service.
     *
     * @throws AuthenticationError when there is no refresh token or the service refuses it
     */
    public void performSilentAuth(String variant, Consumer<Call> callPreprocessor,
                                  ServerHeaderCapturer capturer) throws IOException {
        String refreshToken = getRefreshToken(variant);
        if (refreshToken == null) {
            throw new AuthenticationError();
        }
        String oldSessionId = getSessionId(variant);
        // The call's server headers store any new session in the model, which is why the session
        // id is read again afterwards.
        int code = callAuthentication(variant, "refresh",
                new FormBody.Builder().add("refresh_token", refreshToken).build(), callPreprocessor, capturer);
        String newSessionId = getSessionId(variant);
        // A 200 without a new session id still counts as a refused refresh.
        if (code != 200 || newSessionId == null || newSessionId.equals(oldSessionId)) {
            throw new AuthenticationError();
        }
    }

    /**
     * Signs in with a user name and password; the session and refresh token come back in the
     * response headers. Blocks, so it must not run on the main thread.
     *
     * @return whether the sign-in service accepted the credentials
     */
    public boolean logIn(String variant, String username, String password) throws IOException {
        int code = callAuthentication(variant, "login",
                new FormBody.Builder().add("username", username).add("password", password).build(),
                null, new ServerHeaderCapturer());
        if (code == 200) {
            model.setUsername(username, variant);
        }
        return code == 200;
    }

    private int callAuthentication(String variant, String action, RequestBody body, Consumer<Call> callPreprocessor,
                                   ServerHeaderCapturer capturer) throws IOException {
        // The client is made first: overrideRawUrl reads the base URL through it.
        OkHttpClient client = ValriVikHttpClient.get(this);
        HttpUrl url = ValriVikHttpClient.overrideRawUrl(
                ValriVikHttpClient.DUMMY_URL.newBuilder().addQueryParameter("action", action).build(),
                AUTHENTICATION_PLUGIN_ID, variant);
        Request request = ValriVikHttpClient.attachExtraHeaders(this, new Request.Builder(), variant)
                .url(url).post(body).build();
        Call call = client.newCall(request);
        if (callPreprocessor != null) {
            callPreprocessor.accept(call);
        }
        // The response is closed here. Callers get only the status code, and the headers have
        // already been processed.
        try (Response response = call.execute()) {
            ValriVikHttpClient.processServerHeaders(this, variant, response, capturer);
            return response.code();
        }
    }

    /* Everything the client sends */

    public String getPushNotifToken() {
        return model.getPushNotifToken();
    }

    public void setPushNotifToken(String token) {
        model.setPushNotifToken(token);
    }

    /**
     * A copy, so the caller may change it and store it back.
     */
    public Set<String> getEventTickets() {
        Set<String> tickets = model.getEventTickets();
        // Null stays null, so callers can tell "never stored" from an empty set.
        return tickets == null ? null : new HashSet<>(tickets);
    }

    public void setEventTickets(Set<String> tickets) {
        model.setEventTickets(tickets);
    }

    public Location getLastKnownLocation() {
        // Null without the fine location permission, or when no enabled provider has a fix.
        if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            // The newest fix across the enabled providers wins.
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    public String getAndroidId() {
        String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public String getAppVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public Locale getCurrentLocale() {
        return getResources().getConfiguration().getLocales().get(0);
    }

    public boolean isDark() {
        ThemePreference preference = model.getDarkModePref();
        // && binds tighter than ||: DARK always, or SYSTEM when the system is in night mode.
        return preference == ThemePreference.DARK || preference == ThemePreference.SYSTEM && (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    public DisplayMetrics getSystemDisplayMetrics() {
        return getResources().getDisplayMetrics();
    }

    /* Folders */

    /**
     * The app's folder of that type on external storage, or in internal storage when there is none.
     */
    public File getExternalFilesDirIfPossible(String type) {
        File dir = getExternalFilesDir(type);
        // A null type means the root of the internal files dir.
        return dir != null ? dir : type == null ? getFilesDir() : new File(getFilesDir(), type);
    }

    public File getExternalCacheDirIfPossible() {
        File dir = getExternalCacheDir();
        return dir != null ? dir : getCacheDir();
    }

    /* URLs */

    /**
     * Opens a URL without a screen to start from (a server header, a push message). An app URL is
     * first offered to the screens that listen for it (see ValriVikFragment.intentFilterForSilentUri);
     * when none does, it opens like any other URL, in the app when one of its screens takes it.
     */
    public void openUrl(Context context, String url) {
        Uri uri = Uri.parse(url);
        // The action names the plugin and the last path segment. For example,
        // silentUriAction("news", "open") gives "org.valrivik.SILENT_URI/news/open".
        Intent silent = new Intent(silentUriAction(ValriVikUtils.pluginIdFromUri(uri), uri.getLastPathSegment()))
                .putExtra("SILENT_URI", uri);
        // sendBroadcast returns true when at least one receiver is registered for the action; that
        // receiver then handles the URL.
        if (LocalBroadcastManager.getInstance(this).sendBroadcast(silent)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri).setPackage(getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // When no screen of this app takes the URL, the package limit is dropped so other apps can
        // open it.
        if (getPackageManager().resolveActivity(intent, 0) == null) {
            intent.setPackage(null);
        }
        try {
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            Timber.w(e, "Nothing opens %s", url);
        }
    }

    static String silentUriAction(String pluginId, String action) {
        return "org.valrivik.SILENT_URI/" + pluginId + "/" + action;
    }

    /* Beacon regions */

    public List<Region> getAllRegions() {
        return model.getAllRegions();
    }

    public void addRegion(Region region) {
        model.addRegion(region);
        regionBootstrap.addRegion(region);
    }

    public void removeRegion(Region region) {
        model.removeRegion(region);
        regionBootstrap.removeRegion(region);
    }

    /* Storages */

    public static <S extends ValriVikStorage> S createOrGetStorage(ValriVikActivity activity, Class<S> cls) {
        return createOrGetStorage(activity, cls, null);
    }

    /**
     * One storage per class and set of parameters, e.g. one per directory id.
     */
    @SuppressWarnings("unchecked")
    public static <S extends ValriVikStorage> S createOrGetStorage(ValriVikActivity activity, Class<S> cls, Bundle params) {
        GlobalContext global = (GlobalContext) activity.getApplicationContext();
        StringBuilder name = new StringBuilder(cls.getName());
        if (params != null) {
            // Keys are sorted, so equal params in any order give one name. For example, {id=7,
            // b=x} gives <class>_b=x_id=7.
            for (String key : new TreeSet<>(params.keySet())) {
                name.append('_').append(key).append('=').append(params.get(key));
            }
        }
        // Locked so that concurrent callers get one shared instance per name.
        synchronized (global.storages) {
            ValriVikStorage storage = global.storages.get(name.toString());
            if (storage == null) {
                try {
                    // Needs an accessible no-argument constructor.
                    storage = cls.newInstance();
                } catch (IllegalAccessException | InstantiationException e) {
                    throw new IllegalArgumentException("Cannot create storage " + cls, e);
                }
                // The storage is attached before it is published in the map, so no caller gets an
                // unattached one.
                storage.attach(global, name.toString());
                global.storages.put(name.toString(), storage);
            }
            return (S) storage;
        }
    }
}
