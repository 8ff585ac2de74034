package org.valrivik.platform.android.tracker;

import timber.log.Timber;

/**
 * Stand-in for the analytics service, which is an outside service that can't be had here: user
 * properties are written to the log instead of being sent.
 */
public class FirebaseAnalyticsTracker {

    /**
     * One instance, made when the class loads.
     */
    private static final FirebaseAnalyticsTracker INSTANCE = new FirebaseAnalyticsTracker();

    public static FirebaseAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public void userProperty(String name, String value) {
        // Only written to the log. Nothing else happens with the name or value.
        Timber.i("Analytics user property %s=%s", name, value);
    }
}
