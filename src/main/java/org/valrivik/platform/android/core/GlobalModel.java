/*
 * Persists SDK state in eight private SharedPreferences files opened once in the constructor. The
 * files hold user preferences, global values, server message ids, beacon regions, and per-variant
 * session ids, usernames, screen-lock flags and refresh tokens. The per-variant getters and
 * setters turn a null variant into one fixed fallback key, and their setters remove the entry
 * rather than store null or false. Beacon regions are stored as Base64 serialized objects keyed by
 * their unique id. The server base URL falls back to a production URL read from a string resource
 * when the user has not stored an override.
 */
package org.valrivik.platform.android.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.altbeacon.beacon.Region;
import org.valrivik.platform.android.R;
import org.valrivik.platform.android.utils.SerializationUtils;
import org.valrivik.platform.android.utils.StringUtils;
import org.valrivik.platform.android.utils.ThemePreference;

import timber.log.Timber;

/**
 * Centralized management of SharedPreferences.
 */
public class GlobalModel {
    private static final String DEVELOPER_MODE_KEY = "DEVELOPER_MODE";
    private static final String SDK_USER_PREFS = "SDK_USER_PREFS";
    private static final String SDK_GLOBAL_STORAGE = "SDK_GLOBAL_STORAGE";
    private static final String SDK_SERVER_MESSAGES_STORAGE = "SDK_SERVER_MESSAGES_STORAGE";
    private static final String SDK_SESSIONIDS_STORAGE = "SDK_SESSIONS_STORAGE";
    private static final String SDK_USERNAMES_STORAGE = "SDK_USERNAMES_STORAGE";
    private static final String SDK_SCREEN_LOCK_STORAGE = "SDK_SCREEN_LOCK_STORAGE";
    private static final String SDK_REFRESH_TOKENS_STORAGE = "SDK_REFRESH_TOKENS_STORAGE";
    private static final String SDK_BEACONS_REGIONS_STORAGE = "SDK_BEACONS_REGIONS_STORAGE";

    // Global stuff that is needed by the SDK.. not user preferences
    private static final String PUSH_NOTIF_TOKEN_KEY = "PUSH_NOTIF_TOKEN_KEY";

    // User preferences
    private static final String LOCATION_SENDING_KEY = "LOCATION_SENDING";
    private static final String COLOR_BLIND_MODE_KEY = "COLOR_BLIND_MODE_KEY";
    private static final String COLOR_DARK_MODE_KEY = "COLOR_DARK_MODE_KEY";
    private static final String CURRENT_BASE_URL_KEY = "CURRENT_BASE_URL_KEY";
    private static final String DEBUG_HEADER_KEY = "DEBUG_HEADER_KEY";

    private static final String AUTH_AES_KEY = "AUTH_AES_KEY";
    private static final String EVENT_TICKETS_KEY = "EVENT_TICKETS";

    private static final String NOVARIANT_SESSIONID_KEY = "NOVARIANT_SESSION_KEY";

    /**
     * Each store is a separate preferences file, so the same key, such as the no-variant fallback
     * key, can be used in several stores without collision.
     */
    private final SharedPreferences userPrefs;
    private final SharedPreferences globalStorage;
    private final SharedPreferences serverMessagesStorage;
    private final SharedPreferences sessionIdsStorage;
    private final SharedPreferences usernamesStorage;
    private final SharedPreferences screenLockStorage;
    private final SharedPreferences refreshTokensStorage;

    private final SharedPreferences beaconsRegionsStorage;

    /**
     * Set once in the constructor and used both as the fallback in getServerBaseUrl and as the
     * value that clears the override in setCurrentBaseUrl.
     */
    private String prodServerBaseUrl;

    public GlobalModel(Context appCtx) {
        userPrefs = appCtx.getSharedPreferences(SDK_USER_PREFS, Context.MODE_PRIVATE);
        globalStorage = appCtx.getSharedPreferences(SDK_GLOBAL_STORAGE, Context.MODE_PRIVATE);
        serverMessagesStorage = appCtx.getSharedPreferences(SDK_SERVER_MESSAGES_STORAGE, Context.MODE_PRIVATE);
        sessionIdsStorage = appCtx.getSharedPreferences(SDK_SESSIONIDS_STORAGE, Context.MODE_PRIVATE);
        usernamesStorage = appCtx.getSharedPreferences(SDK_USERNAMES_STORAGE, Context.MODE_PRIVATE);
        screenLockStorage = appCtx.getSharedPreferences(SDK_SCREEN_LOCK_STORAGE, Context.MODE_PRIVATE);
        refreshTokensStorage = appCtx.getSharedPreferences(SDK_REFRESH_TOKENS_STORAGE, Context.MODE_PRIVATE);
        beaconsRegionsStorage = appCtx.getSharedPreferences(SDK_BEACONS_REGIONS_STORAGE, Context.MODE_PRIVATE);
        // Wipe the legacy auth storage
        appCtx.getSharedPreferences("AUTH_STORAGE_NAME", Context.MODE_PRIVATE).edit().clear().apply();

        // The first preset is the production server
        String presetVersionsStr = appCtx.getString(R.string.server_base_url_presets);
        // Takes whichever value the parsed map's iterator yields first, so the result depends on
        // the order of the map that StringUtils returns; if the resource parses to an empty map,
        // next() throws NoSuchElementException and construction fails.
        prodServerBaseUrl = StringUtils.getMapFromString(presetVersionsStr, ";", "=").values().iterator().next();
    }

    /* Beacons regions stuff */
    public void addRegion(Region r) {
        try {
            // Keying by unique id means adding a region with an existing id replaces the stored
            // one instead of adding a duplicate.
            beaconsRegionsStorage.edit().putString(r.getUniqueId(), SerializationUtils.serializeToBase64(r)).apply();
        } catch (IOException e) {
            // A serialization failure is only logged, so the caller cannot tell that the region
            // was not saved.
            Timber.e(e, "Could not serialize & write becaons region to persistent storage");
        }
    }

    public void removeRegion(Region r) {
        // Removes by unique id only, so any Region with the same id removes the stored entry.
        beaconsRegionsStorage.edit().remove(r.getUniqueId()).apply();
    }

    public List<Region> getAllRegions() {
        List<Region> regions = new ArrayList<>();
        // Every key in this store is treated as a region id, so each entry must hold a Base64
        // string written by addRegion.
        for (String beaconStr : beaconsRegionsStorage.getAll().keySet()) {
            try {
                // An entry that fails with IOException is logged and skipped, so the list can be
                // shorter than the number of stored keys.
                regions.add((Region) SerializationUtils.deserializeFromBase64(beaconsRegionsStorage.getString(beaconStr, null)));
            } catch (IOException e) {
                Timber.e(e,"Could not read & deserialize becaons regions from persistent storage :-/");
            }
        }

        return regions;
    }


    public void messageHasAppeared(String msgId) {
        // The stored value 1 is never read; hasMessageAppeared and getAllAppearedMessages only
        // check which keys are present.
        serverMessagesStorage.edit().putInt(msgId, 1).apply();
    }

    public boolean hasMessageAppeared(String msgId) {
        return serverMessagesStorage.contains(msgId);
    }

    public Set<String> getAllAppearedMessages() {
        // Returns the key set of the map from getAll, which is the id of every message marked by
        // messageHasAppeared.
        return serverMessagesStorage.getAll().keySet();
    }


    /* User-specific stuff */

    public String getSessionId(String variant) {
        // A null variant is mapped to NOVARIANT_SESSIONID_KEY, so callers without a variant share
        // one slot; the same mapping is repeated in every per-variant method below.
        String fixedVariant = variant == null ? NOVARIANT_SESSIONID_KEY : variant;
        return sessionIdsStorage.getString(fixedVariant, null);
    }

    public void setSessionId(String sessionId, String variant) {
        String fixedVariant = variant == null ? NOVARIANT_SESSIONID_KEY : variant;
        // Passing null clears the slot, so getSessionId then returns its null default again.
        if (sessionId == null) {
            sessionIdsStorage.edit().remove(fixedVariant).apply();
        } else {
            sessionIdsStorage.edit().putString(fixedVariant, sessionId).apply();
        }
    }

    public String getUsername(String variant) {
        String fixedVariant = variant == null ? NOVARIANT_SESSIONID_KEY : variant;
        return usernamesStorage.getString(fixedVariant, null);
    }

    public void setUsername(String username, String variant) {
        String fixedVariant = variant == null ? NOVARIANT_SESSIONID_KEY : variant;
        if (username == null) {
            usernamesStorage.edit().remove(fixedVariant).apply();
        } else {
            usernamesStorage.edit().putString(fixedVariant, username).apply();
        }
    }

    public boolean getScreenLockStateAtLogin(String variant) {
        String fixedVariant = variant == null ? NOVARIANT_SESSIONID_KEY : variant;
        // A missing entry reads as false, which is why the setter removes the key instead of
        // storing false.
        return screenLockStorage.getBoolean(fixedVariant, false);
    }

    public void setScreenLockStateAtLogin(boolean state, String variant) {
        String fixedVariant = variant == null ? NOVARIANT_SESSIONID_KEY : variant;
        // Removing the key and storing false read back the same, and removing keeps the file to
        // enabled variants only.
        if (!state) {
            screenLockStorage.edit().remove(fixedVariant).apply();
        } else {
            screenLockStorage.edit().putBoolean(fixedVariant, true).apply();
        }
    }

    public String getRefreshToken(String variant) {
        String fixedVariant = variant == null ? NOVARIANT_SESSIONID_KEY : variant;
        return refreshTokensStorage.getString(fixedVariant, null);
    }

    public void setRefreshToken(String refreshToken, String variant) {
        String fixedVariant = variant == null ? NOVARIANT_SESSIONID_KEY : variant;
        if (refreshToken == null) {
            refreshTokensStorage.edit().remove(fixedVariant).apply();
        } else {
            refreshTokensStorage.edit().putString(fixedVariant, refreshToken).apply();
        }
    }

    /* Everything else */

    public String getPushNotifToken() {
        return globalStorage.getString(PUSH_NOTIF_TOKEN_KEY, null);
    }

    public void setPushNotifToken(String token) {
        // Unlike the per-variant setters, a null token is passed straight to putString; Android
        // treats a null value there like remove, so the getter then returns null.
        globalStorage.edit().putString(PUSH_NOTIF_TOKEN_KEY, token).apply();
    }

    public int getColorBlindMode() {
        // Returns 0 when no mode has been stored.
        return userPrefs.getInt(COLOR_BLIND_MODE_KEY, 0);
    }

    public void setColorBlindMode(int mode) {
        userPrefs.edit().putInt(COLOR_BLIND_MODE_KEY, mode).apply();
    }

    public boolean getLocationSending() {
        return userPrefs.getBoolean(LOCATION_SENDING_KEY, false);
    }

    public void setLocationSending(boolean val) {
        userPrefs.edit().putBoolean(LOCATION_SENDING_KEY, val).apply();
    }

    public ThemePreference getDarkModePref() {
        // With no stored value the default is LIGHT on API 28 (Pie) and below and SYSTEM above;
        // valueOf throws IllegalArgumentException if the stored string is not a ThemePreference
        // name.
        return ThemePreference.valueOf(userPrefs.getString(COLOR_DARK_MODE_KEY,
                Build.VERSION.SDK_INT <= Build.VERSION_CODES.P ? ThemePreference.LIGHT.name() : ThemePreference.SYSTEM.name()));
    }

    public void setDarkModePref(ThemePreference preference) {
        // Stores the enum name so that getDarkModePref can rebuild it with valueOf.
        userPrefs.edit().putString(COLOR_DARK_MODE_KEY, preference.name()).apply();
    }

    public String getServerBaseUrl() {
        String userBaseUrl = userPrefs.getString(CURRENT_BASE_URL_KEY, null);
        // A stored override wins; otherwise the production URL from the constructor is used.
        return userBaseUrl == null ? prodServerBaseUrl : userBaseUrl;
    }

    public void setCurrentBaseUrl(String currentBaseUrl) {
        // Choosing the production URL deletes the override rather than storing it, so a later
        // change to prodServerBaseUrl takes effect; a null argument throws NullPointerException
        // here.
        if (currentBaseUrl.equals(prodServerBaseUrl)) {
            userPrefs.edit().remove(CURRENT_BASE_URL_KEY).apply();
        } else {
            userPrefs.edit().putString(CURRENT_BASE_URL_KEY, currentBaseUrl).apply();
        }
    }

    public String getDebugHeader() {
        return userPrefs.getString(DEBUG_HEADER_KEY, null);
    }

    public void setDebugHeader(String value) {
        // Null removes the header so the getter returns its null default.
        if (value == null) {
            userPrefs.edit().remove(DEBUG_HEADER_KEY).apply();
        } else {
            userPrefs.edit().putString(DEBUG_HEADER_KEY, value).apply();
        }
    }

    public String getAuthAesKey() {
        return globalStorage.getString(AUTH_AES_KEY, null);
    }

    public void setAuthAesKey(String aesKey) {
        globalStorage.edit().putString(AUTH_AES_KEY, aesKey).apply();
    }

    public Set<String> getEventTickets() {
        // Returns null, not an empty set, when no tickets have been stored.
        return globalStorage.getStringSet(EVENT_TICKETS_KEY, null);
    }

    public void setEventTickets(Set<String> eventTickets) {
        // Replaces the whole stored set in one write.
        globalStorage.edit().putStringSet(EVENT_TICKETS_KEY, eventTickets).apply();
    }

    public void setDeveloperMode(boolean enabled) {
        userPrefs.edit().putBoolean(DEVELOPER_MODE_KEY, enabled).apply();
    }

    public boolean getDeveloperMode() {
        // Developer mode is off unless it has been explicitly enabled.
        return userPrefs.getBoolean(DEVELOPER_MODE_KEY, false);
    }
}
