package org.valrivik.platform.android.core;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Shows one fragment: the one named in the intent (startGenericActivity), or the one that the
 * route of the intent's URL names in the manifest (an activity-alias with meta-data "fragment").
 * The fragment also gets the intent's URL ("DATA_URI") and its query parameters, and the intent's
 * action, type and extras.
 * The fragment sits in GenericFragment, which gives it a toolbar, unless the route's meta-data
 * "ownToolbar" is true.
 */
public class GenericActivity extends ValriVikActivity {

    public static final String EXTRA_FRAGMENT_CLASS = "FRAGMENT_CLASS_KEY";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the fragment manager restores the fragment; adding another one would
        // stack a second copy.
        if (savedInstanceState != null) {
            return;
        }
        Class<?> fragmentClass = (Class<?>) getIntent().getSerializableExtra(EXTRA_FRAGMENT_CLASS);
        boolean ownToolbar = false;
        if (fragmentClass == null) {
            Bundle route = routeMetaData();
            try {
                fragmentClass = Class.forName(route.getString("fragment"));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("No screen for " + getIntent(), e);
            }
            ownToolbar = route.getBoolean("ownToolbar");
        }
        Bundle args = getIntent().getBundleExtra(EXTRA_FRAGMENT_ARGS);
        // The copy keeps the intent's own bundle unchanged by the keys added below.
        args = args == null ? new Bundle() : new Bundle(args);
        Uri data = getIntent().getData();
        if (data != null) {
            args.putParcelable("DATA_URI", data);
            // The URL's query parameters are string arguments too, e.g. ?ARG_COURSE_ID_KEY=42
            if (data.isHierarchical()) {
                for (String name : data.getQueryParameterNames()) {
                    // Explicit fragment args win over a query parameter of the same name.
                    if (!args.containsKey(name)) {
                        args.putString(name, data.getQueryParameter(name));
                    }
                }
            }
        }
        // A file shared to the app (ACTION_SEND) reaches the fragment with the intent's action, type and extras
        args.putString("INTENT_ACTION", getIntent().getAction());
        args.putString("INTENT_TYPE", getIntent().getType());
        // Null when the intent has no extras.
        args.putBundle("EXTRAS_BUNDLE", getIntent().getExtras());
        Fragment fragment;
        if (ownToolbar || !wrapsInToolbar()) {
            // Built through the fragment factory so that a custom FragmentFactory applies. The
            // route's ownToolbar flag or a dialog host skips the GenericFragment wrapper.
            fragment = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), fragmentClass.getName());
        } else {
            fragment = new GenericFragment();
            args.putSerializable(GenericFragment.ARG_SUBFRAGMENT_CLASS, fragmentClass);
        }
        fragment.setArguments(args);
        // commitNow makes the fragment exist when onCreate returns.
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
    }

    protected boolean wrapsInToolbar() {
        return true;
    }

    private Bundle routeMetaData() {
        PackageManager pm = getPackageManager();
        try {
            // An activity-alias started by component carries the route's meta-data on itself.
            ActivityInfo info = pm.getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.containsKey("fragment")) {
                return info.metaData;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Resolved from the URL below
        }
        // Otherwise the intent is resolved again inside this package with no component, so its URL
        // picks the alias whose filter matches.
        ResolveInfo resolved = pm.resolveActivity(new Intent(getIntent()).setComponent(null).setPackage(getPackageName()),
                PackageManager.GET_META_DATA);
        if (resolved == null || resolved.activityInfo.metaData == null) {
            throw new IllegalStateException("No route for " + getIntent());
        }
        return resolved.activityInfo.metaData;
    }
}
