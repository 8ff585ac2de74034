/*
 * Shows the About screen: it sets the action-bar title, inflates the layout, fills the version
 * line from the build's version name and reports a fixed screen name.
 */
package org.valrivik.plugin.dashboard.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.valrivik.pchesso2.BuildConfig;
import org.valrivik.platform.android.core.ValriVikActivity;
import org.valrivik.platform.android.core.ValriVikFragment;
import org.valrivik.plugin.dashboard.R;

/**
 * The app's name and version, for when no about_page_url is configured.
 */
public class DashboardAboutFragment extends ValriVikFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title goes on the host activity's action bar, which safeCallOnParent reaches as a
        // ValriVikActivity.
        safeCallOnParent(ValriVikActivity.class, a -> a.getSupportActionBar().setTitle(R.string.dashboard_about));
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.dashboard_about, container, false);
        ((TextView) view.findViewById(R.id.dashboard_about_version))
                .setText(getString(R.string.dashboard_version, BuildConfig.VERSION_NAME));
        return view;
    }

    @Override
    protected String provideScreenName() {
        return "/dashboard/about";
    }
}
