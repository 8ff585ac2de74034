package org.valrivik.plugin.events.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.valrivik.platform.android.core.GlobalContext;
import org.valrivik.platform.android.core.ValriVikActivity;
import org.valrivik.platform.android.core.ValriVikFragment;
import org.valrivik.plugin.events.R;
import org.valrivik.plugin.events.thrift.EventCategory2;

/**
 * An event pool: one EventPoolTabFragment per category, as tabs. Until the server names the
 * categories, a single tab shows the category of the arguments (or the server's choice). The tabs
 * share this fragment's worker.
 */
public class EventPoolFragment extends ValriVikFragment {

    private static final String STATE_CATEGORIES_KEY = "STATE_CATEGORIES_KEY";

    /**
     * Empty until the server names categories or saved state restores them. Empty means a single
     * unnamed tab.
     */
    private List<EventCategory2> categories = Collections.emptyList();
    private ViewPager pager;
    private TabLayout tabs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made before the tabs, which are made while fragments are being added and only look it up
        createOrGetWorker(this, EventPoolWorker.class);
        String ticket = requireArguments().getString("ARG_USER_TICKET_KEY");
        // Only on first creation, not when restored. The Set keeps a repeated ticket only once.
        if (ticket != null && savedInstanceState == null) {
            // A ticket from a link opens the events it gives access to, from now on.
            GlobalContext global = (GlobalContext) requireContext().getApplicationContext();
            Set<String> tickets = global.getEventTickets();
            // With no stored tickets yet, a new set is started.
            tickets = tickets == null ? new HashSet<>() : tickets;
            tickets.add(ticket);
            global.setEventTickets(tickets);
        }
        // The key is missing on a first creation, so the empty list stays.
        if (savedInstanceState != null && savedInstanceState.getParcelableArrayList(STATE_CATEGORIES_KEY) != null) {
            categories = savedInstanceState.getParcelableArrayList(STATE_CATEGORIES_KEY);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.events_2_pool, container, false);
        MaterialToolbar toolbar = view.findViewById(R.id.events_2_pool_toolbar);
        safeCallOnParent(ValriVikActivity.class, activity -> {
            activity.setSupportActionBar(toolbar);
            activity.setupBackButton(toolbar);
        });
        tabs = view.findViewById(R.id.events_2_pool_tabs);
        pager = view.findViewById(R.id.events_2_pool_pager);
        // Only the visible tab is resumed, so only it loads; its neighbours stay started.
        pager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                Bundle args = new Bundle();
                args.putString("ARG_POOL_ID_KEY", requireArguments().getString("ARG_POOL_ID_KEY"));
                // With no categories there is one page, and it takes the category of the
                // arguments, which may be null.
                args.putString("ARG_CATEG_ID_KEY", categories.isEmpty()
                        ? requireArguments().getString("ARG_CATEG_ID_KEY") : categories.get(position).id);
                args.putStringArrayList("ARG_TAG_IDS_KEY", requireArguments().getStringArrayList("ARG_TAG_IDS_KEY"));
                Fragment tab = new EventPoolTabFragment();
                tab.setArguments(args);
                return tab;
            }

            @Override
            public int getCount() {
                // At least one page: 0 categories give 1 tab, 4 give 4.
                return Math.max(1, categories.size());
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return categories.isEmpty() ? null : categories.get(position).title;
            }

            @Override
            public int getItemPosition(@NonNull Object object) {
                // Tabs are made anew when the categories change
                return PagerAdapter.POSITION_NONE;
            }
        });
        tabs.setupWithViewPager(pager);
        // A single unnamed tab needs no tab strip.
        tabs.setVisibility(categories.isEmpty() ? View.GONE : View.VISIBLE);
        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved as an ArrayList, the type the Bundle takes. onCreate restores it, so the tabs come
        // back without waiting for the server.
        outState.putParcelableArrayList(STATE_CATEGORIES_KEY, new ArrayList<>(categories));
    }

    /**
     * Shows one tab per category, with the given one selected.
     *
     * @return true when the tabs were made anew, so the calling tab is replaced
     */
    public boolean setTabs(List<EventCategory2> newCategories, String selectedCategoryId) {
        // A null, empty or unchanged list changes nothing and returns false, so the calling tab
        // stays in place.
        if (newCategories == null || newCategories.isEmpty() || newCategories.equals(categories)) {
            return false;
        }
        // A copy, so later changes to the caller's list do not reach the tabs.
        categories = new ArrayList<>(newCategories);
        // getItemPosition returns POSITION_NONE, so every tab is made anew, including the one that
        // called.
        pager.getAdapter().notifyDataSetChanged();
        tabs.setVisibility(View.VISIBLE);
        // Without the server's choice, the category asked for stays selected
        String selected = selectedCategoryId != null ? selectedCategoryId : requireArguments().getString("ARG_CATEG_ID_KEY");
        // If no id matches, the pager is not moved. If several ids match, the last one wins.
        for (int i = 0; i < categories.size(); i++) {
            if (categories.get(i).id.equals(selected)) {
                // false jumps straight to the tab without scrolling.
                pager.setCurrentItem(i, false);
            }
        }
        return true;
    }
}
