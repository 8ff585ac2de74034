/*
 * Opens a single event item. onCreate reads the item id from the deep-link URI's eventItemId query
 * parameter or, when there is no URI, from the ARG_ITEM_ID_KEY extra. On first creation it hosts a
 * GenericFragment told to wrap EventItemFragment with that id. provideVariant reads a variant from
 * the same URI's path.
 */
package org.valrivik.plugin.events.android;

import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.valrivik.platform.android.core.GenericFragment;
import org.valrivik.platform.android.core.ValriVikActivity;

public class EventItemActivity extends ValriVikActivity {

    private String itemId;

    private static final String OPEN_URL_HOST = "app-links.example";
    private static final String OPEN_URL_QUERY_PARAMETER_ITEM_ID = "eventItemId";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        Uri openedUri = getIntent().getData();
        // A data URI takes precedence over extras even when it lacks the parameter; the id is then
        // null.
        if (openedUri != null) {
            this.itemId = openedUri.getQueryParameter(OPEN_URL_QUERY_PARAMETER_ITEM_ID);
        } else if (extras != null) {
            this.itemId = extras.getString("ARG_ITEM_ID_KEY");
        }
        // A missing id becomes the empty string, so the fragment always receives a non-null value.
        this.itemId = this.itemId == null ? "" : this.itemId;

        // On recreation the fragment manager restores the fragment, so one is added only on first
        // creation.
        if (savedInstanceState == null) {
            // top-level fragment showing a GenericFragment wrapping a EventItemFragment
            Fragment topFragment = new GenericFragment();
            Bundle bundle = new Bundle();
            bundle.putString("ARG_ITEM_ID_KEY", this.itemId);
            bundle.putSerializable("SUBFRAGMENT_CLASS_KEY", EventItemFragment.class);
            topFragment.setArguments(bundle);
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .add(android.R.id.content, topFragment)
                    .commit();
        }
    }

    /**
     * Returns the first of exactly two path segments when the host equals OPEN_URL_HOST; a path
     * /a/b gives a, and any other shape gives null.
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
