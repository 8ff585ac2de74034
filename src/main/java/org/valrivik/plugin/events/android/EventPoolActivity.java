/*
 * Opens an event pool. onCreate takes the pool id from the deep-link URI's eventPoolId parameter
 * or, when there is no URI, from the ARG_POOL_ID_KEY extra, defaulting to "-1". On first creation
 * it adds an EventPoolFragment with that id plus any userTicket, categId and tagIds[] values found
 * in the URI. provideVariant derives a variant from the URI path.
 */
package org.valrivik.plugin.events.android;

import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

import org.valrivik.platform.android.core.ValriVikActivity;

public class EventPoolActivity extends ValriVikActivity {

    private String poolId;

    private static final String OPEN_URL_HOST = "app-links.example";
    private static final String OPEN_URL_QUERY_PARAMETER_POOL_ID = "eventPoolId";
    private static final String OPEN_URL_QUERY_PARAMETER_TICKET = "userTicket";
    private static final String OPEN_URL_QUERY_PARAMETER_CATEG_ID = "categId";
    /**
     * A repeated parameter; getQueryParameters keeps every occurrence, in order.
     */
    private static final String OPEN_URL_QUERY_PARAMETER_TAG_IDS = "tagIds[]";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        Uri openedUri = getIntent().getData();
        // A data URI takes precedence over extras even when it lacks eventPoolId.
        if (openedUri != null) {
            this.poolId = openedUri.getQueryParameter(OPEN_URL_QUERY_PARAMETER_POOL_ID);
        } else if (extras != null) {
            this.poolId = extras.getString("ARG_POOL_ID_KEY");
        }
        // A missing pool id becomes "-1", so the fragment always receives a value.
        this.poolId = this.poolId == null ? "-1" : this.poolId;

        // On recreation the fragment manager restores the fragment, so one is added only on first
        // creation.
        if (savedInstanceState == null) {
            Fragment fragment = new EventPoolFragment();
            Bundle bundle = new Bundle();
            bundle.putString("ARG_POOL_ID_KEY", this.poolId);
            // Handling the ticket in the deeplink:
            if (openedUri != null && openedUri.getQueryParameter(OPEN_URL_QUERY_PARAMETER_TICKET) != null) {
                bundle.putString("ARG_USER_TICKET_KEY", openedUri.getQueryParameter(OPEN_URL_QUERY_PARAMETER_TICKET));
            }
            // Handling the category id in the deeplink:
            if (openedUri != null && openedUri.getQueryParameter(OPEN_URL_QUERY_PARAMETER_CATEG_ID) != null) {
                bundle.putString("ARG_CATEG_ID_KEY", openedUri.getQueryParameter(OPEN_URL_QUERY_PARAMETER_CATEG_ID));
            }
            // Handling the tag ids in the deeplink:
            if (openedUri != null && !openedUri.getQueryParameters(OPEN_URL_QUERY_PARAMETER_TAG_IDS).isEmpty()) {
                // putStringArrayList needs an ArrayList, so the returned list is copied into one.
                bundle.putStringArrayList("ARG_TAG_IDS_KEY", new ArrayList<>(openedUri.getQueryParameters(OPEN_URL_QUERY_PARAMETER_TAG_IDS)));
            }
            fragment.setArguments(bundle);
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .add(android.R.id.content, fragment)
                    .commit();
        }
    }

    /**
     * Same rule as for event items: the first segment of a two-segment path on OPEN_URL_HOST,
     * otherwise null.
     */
    @Override
    protected String provideVariant() {
        Uri openedUri = getIntent().getData();
        if (openedUri != null
                && OPEN_URL_HOST.equals(openedUri.getHost())
                && openedUri.getPathSegments().size() == 2) {
            return openedUri.getPathSegments().get(0);
        } else {
            return null;
        }
    }
}
