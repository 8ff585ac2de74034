/*
 * Builds the settings screen as a list of switch rows in a RecyclerView made in code. Two fixed
 * rows read and write the theme and colour-blind values in the app-wide GlobalModel. One more row
 * is added for each dismissed banner passed in the arguments, and toggling it writes to
 * DismissableBannerStorage. Every listener writes through at once, so there is no separate save
 * step.
 */
package org.valrivik.plugin.dashboard.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.valrivik.platform.android.core.GlobalContext;
import org.valrivik.platform.android.core.GlobalModel;
import org.valrivik.platform.android.core.ValriVikActivity;
import org.valrivik.platform.android.core.ValriVikFragment;
import org.valrivik.platform.android.ui.BooleanSettingHolder;
import org.valrivik.platform.android.ui.RecyclerAdapter;
import org.valrivik.platform.android.utils.StringUtils;
import org.valrivik.platform.android.utils.ThemePreference;
import org.valrivik.platform.android.utils.ThemeUtils;
import org.valrivik.plugin.dashboard.R;
import org.valrivik.plugin.dashboard.thrift.DashboardBanner;

/**
 * Settings: dark theme and colour-blind mode, and the banners that the user closed (argument
 * "DISMISSED_BANNERS_KEY"), which can be shown again.
 */
public class DashboardSettingsFragment extends ValriVikFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        safeCallOnParent(ValriVikActivity.class, a -> a.getSupportActionBar().setTitle(R.string.dashboard_settings));
        // The application context must be a GlobalContext, or this cast throws.
        GlobalModel model = ((GlobalContext) requireContext().getApplicationContext()).getModel();
        // The host activity must be a ValriVikActivity for this cast; the storage is looked up
        // from GlobalContext by its class.
        DismissableBannerStorage banners = GlobalContext.createOrGetStorage((ValriVikActivity) requireActivity(),
                DismissableBannerStorage.class);

        List<BooleanSettingHolder> settings = new ArrayList<>();
        BooleanSettingHolder darkTheme = new BooleanSettingHolder()
                .setChecked(model.getDarkModePref() == ThemePreference.DARK)
                .setTitle(getString(R.string.dashboard_dark_theme));
        // Writes the choice, then applies the preference read back from the model, so the theme
        // shown follows what the model holds; unchecking stores LIGHT.
        darkTheme.setOnCheckedChange((button, checked) -> {
            model.setDarkModePref(checked ? ThemePreference.DARK : ThemePreference.LIGHT);
            ThemeUtils.applyThemePreference(model.getDarkModePref());
        });
        settings.add(darkTheme);
        // Any non-zero colour-blind value shows as on, while the switch itself only ever writes
        // back 1 or 0.
        BooleanSettingHolder colorBlind = new BooleanSettingHolder()
                .setChecked(model.getColorBlindMode() != 0)
                .setTitle(getString(R.string.dashboard_color_blind_mode));
        colorBlind.setOnCheckedChange((button, checked) -> model.setColorBlindMode(checked ? 1 : 0));
        settings.add(colorBlind);

        // Missing arguments and a missing key both leave the list with only the two fixed rows.
        ArrayList<DashboardBanner> dismissed = getArguments() == null ? null
                : getArguments().getParcelableArrayList("DISMISSED_BANNERS_KEY");
        if (dismissed != null) {
            for (DashboardBanner banner : dismissed) {
                // Checked means the banner will be shown. The subtitle is the banner's title, or
                // its text when treatEmptyAsNull turns the title into null.
                BooleanSettingHolder showAgain = new BooleanSettingHolder()
                        .setChecked(banners.shouldShow(banner.id))
                        .setTitle(getString(R.string.dashboard_show_banner_again))
                        .setSubtitle(StringUtils.treatEmptyAsNull(banner.title) != null ? banner.title : banner.text);
                // Each listener keeps the banner from its own loop pass, so toggling one row
                // changes only that banner's id.
                showAgain.setOnCheckedChange((button, checked) -> {
                    if (checked) {
                        banners.show(banner.id);
                    } else {
                        banners.hide(banner.id);
                    }
                });
                settings.add(showAgain);
            }
        }

        RecyclerView list = new RecyclerView(requireContext());
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        // The function holder -> holder hands each item back as the holder to bind, because the
        // items are already BooleanSettingHolders.
        RecyclerAdapter<BooleanSettingHolder> adapter = new RecyclerAdapter<>(BooleanSettingHolder.getCellDefiner(holder -> holder));
        adapter.setItems(settings);
        list.setAdapter(adapter);
        return list;
    }

    @Override
    protected String provideScreenName() {
        return "/dashboard/settings";
    }
}
