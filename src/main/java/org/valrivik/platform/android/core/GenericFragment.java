/*
 * Hosts another fragment under a toolbar, which becomes the activity's action bar with a back
 * button. The child's class comes from the arguments, and the child gets this fragment's whole
 * arguments bundle, class key included.
 */
package org.valrivik.platform.android.core;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.MaterialToolbar;

import org.valrivik.platform.android.R;

/**
 * A toolbar, used as the activity's action bar, above the fragment named in the argument
 * "SUBFRAGMENT_CLASS_KEY". The other arguments are handed on to that fragment.
 */
public class GenericFragment extends ValriVikFragment {

    public static final String ARG_SUBFRAGMENT_CLASS = "SUBFRAGMENT_CLASS_KEY";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sdk_generic_activity, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MaterialToolbar toolbar = view.findViewById(R.id.sdk_toolbar);
        safeCallOnParent(ValriVikActivity.class, activity -> {
            activity.setSupportActionBar(toolbar);
            activity.setupBackButton(toolbar);
        });
        // After recreation the child fragment manager restores the child itself; adding it here
        // again would create a second instance.
        if (savedInstanceState == null) {
            Class<?> subfragmentClass = (Class<?>) requireArguments().getSerializable(ARG_SUBFRAGMENT_CLASS);
            Fragment subfragment = getChildFragmentManager().getFragmentFactory()
                    .instantiate(requireContext().getClassLoader(), subfragmentClass.getName());
            subfragment.setArguments(requireArguments());
            // commitNow attaches the child before onViewCreated returns.
            getChildFragmentManager().beginTransaction().add(R.id.sdk_generic_body, subfragment).commitNow();
        }
    }
}
