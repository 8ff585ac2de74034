/*
 * Shows the dashboard as one RecyclerView whose rows are DashboardPluginWrapper items, each bound
 * by the CellDefiner picked from its cell type. Each resume or refresh broadcast calls
 * updateDisplay, which asks the worker for the config. A response becomes a row list in this
 * order: banners or a spacer, plugin entries in the user's saved order minus hidden ones, a
 * hidden-count message and an optional institution logo. An error becomes a single retry or login
 * row. Every outcome rebuilds the options menu. Drag-and-drop saves the new order to storage, and
 * the filter popup edits the hidden set and reloads. Home-screen shortcuts are rebuilt at most
 * once a day from click counts and cached icons.
 */
package org.valrivik.plugin.dashboard.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.annimon.stream.function.Function;
import com.google.android.material.appbar.MaterialToolbar;
import com.jetradarmobile.snowfall.SnowfallView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.valrivik.platform.android.core.GlobalContext;
import org.valrivik.platform.android.core.ValriVikActivity;
import org.valrivik.platform.android.core.ValriVikFragment;
import org.valrivik.platform.android.io.ObservableThriftCall;
import org.valrivik.platform.android.io.RawPicassoRequestHandler;
import org.valrivik.platform.android.ui.Baker;
import org.valrivik.platform.android.ui.BooleanSettingHolder;
import org.valrivik.platform.android.ui.CellDefiner;
import org.valrivik.platform.android.ui.ColorfulSwipeRefreshLayout;
import org.valrivik.platform.android.ui.RecyclerAdapter;
import org.valrivik.platform.android.ui.ReorderingTouchHelper;
import org.valrivik.platform.android.ui.SpacerCellDefiner;
import org.valrivik.platform.android.utils.DialogUtils;
import org.valrivik.platform.android.utils.DisplayUtils;
import org.valrivik.platform.android.utils.ObjectUtils;
import org.valrivik.platform.android.utils.PreCachingLayoutManager;
import org.valrivik.platform.android.utils.StringUtils;
import org.valrivik.platform.android.utils.ThemeUtils;
import org.valrivik.platform.android.utils.ViewUtils;
import org.valrivik.plugin.dashboard.R;
import org.valrivik.plugin.dashboard.android.utils.DashboardPluginWrapper;
import org.valrivik.plugin.dashboard.thrift.Constants;
import org.valrivik.plugin.dashboard.thrift.DashboardBanner;
import org.valrivik.plugin.dashboard.thrift.DashboardBannerPurpose;
import org.valrivik.plugin.dashboard.thrift.DashboardConfigResponse;
import org.valrivik.plugin.dashboard.thrift.DashboardPluginData;
import org.valrivik.plugin.dashboard.thrift.DashboardPluginUrlRequest;
import org.valrivik.plugin.dashboard.thrift.DashboardPluginUrlResponse;
import org.valrivik.plugin.dashboard.thrift.DashboardServiceClient;
import org.threeten.bp.LocalDate;
import org.threeten.bp.Month;

import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

/**
 * Fragment state lives in storage objects and in fields refreshed by each config response; the
 * view fields exist only between onCreateView and onDestroy.
 */
public class DashboardMainFragment extends ValriVikFragment {
    /* Cell types */
    private static final int CELL_TYPE_DASHBOARD_ENTRY = 0;
    /**
     * These values are returned by DashboardPluginWrapper.getCellType and select the matching
     * CellDefiner. Entry rows (type 0) have no type-specific definer and are bound by the definer
     * given to the adapter's constructor.
     */
    private static final int CELL_TYPE_INSTITUTION_LOGO = 1;
    private static final int CELL_TYPE_CENTER_TEXTS_WITH_BUTTONS = 2;
    private static final int CELL_TYPE_BANNER = 3;
    private static final int CELL_TYPE_FILTER_MESSAGE = 4;
    private static final int CELL_TYPE_SPACER = 5;
    
    /**
     * Cleared in onPause and at the start of every updateDisplay, so only the latest config call's
     * observers stay attached and no stale response can overwrite a newer list.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();

    // Extras for the bundles
    private static final String STATE_RECYCLERVIEW_KEY = "STATE_RECYCLERVIEW_KEY";

    // Calls
    private static final String GET_PLUGIN_URL_CALL = "GET_PLUGIN_URL_CALL";

    /* Helpers to save user preferences */
    private DashboardStorage storage = null;
    /**
     * Remembers which dismissable banners the user closed, keyed by banner id. The banner row
     * carries that id in its badge field.
     */
    private DismissableBannerStorage dismissableBannerStorage = null;

    /**
     * Runs the GetConfigCall in updateDisplay and is the worker class named when the plugin-URL
     * call is performed.
     */
    private DashboardMainWorker worker = null;

    /* Helper to display the pull-to-refresh layout */
    private ColorfulSwipeRefreshLayout pullRefreshLayout = null;

    /**
     * Null until onCreateView runs, which is why onDestroy checks it before releasing the adapter.
     */
    private RecyclerView recyclerView = null;
    /**
     * Replaced by every config response and read again each time the logo cell is bound, so the
     * logo always matches the latest response.
     */
    private String institutionLogoId;
    /**
     * Holds every DISMISSABLE or WHATS_NEW banner from the last response, whether it is currently
     * shown or not. The settings menu item filters it down to the ones the user has dismissed.
     */
    private List<DashboardBanner> dismissableBanners;
    private Picasso picasso;

    /**
     * Overlay drawn above the list; onResume starts or stops its animation.
     */
    private SnowfallView snow;

    /**
     * Gets the shared storages and the worker, then registers the refresh receiver. That
     * registration is balanced by the unregister in onDestroy, so the two must stay in these
     * paired lifecycle callbacks.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        storage = GlobalContext.createOrGetStorage((ValriVikActivity) getActivity(), DashboardStorage.class);
        dismissableBannerStorage = GlobalContext.createOrGetStorage((ValriVikActivity) getActivity(), DismissableBannerStorage.class);
        worker = createOrGetWorker(this, DashboardMainWorker.class);
        dismissableBanners = new ArrayList<>();
        picasso = getPicasso();

        setHasOptionsMenu(true);

        broadcastManager = LocalBroadcastManager.getInstance(getContext());
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // While paused, the subscriptions have been cleared and the next onResume reloads
                // anyway, so a broadcast only triggers a reload when the list is visible.
                if (isResumed()) {
                    updateDisplay();
                }
            }
        };
        broadcastManager.registerReceiver(refreshReceiver, intentFilterForSilentUri("refresh"));
    }

    /**
     * Assigned in onCreate and used again in onDestroy to unregister the same receiver instance.
     */
    private BroadcastReceiver refreshReceiver;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // The handler is registered under GET_PLUGIN_URL_CALL, the same tag startGetPluginUrl
        // passes to performGenericCall, so the server's answer reaches this callback.
        super.onActivityCreated(savedInstanceState);

        // Open the plugin URL once it has been received.
        safeCallOnParent(ValriVikActivity.class, activity -> activity.setupGenericCallHandler(GET_PLUGIN_URL_CALL, new ValriVikFragment.GenericCallHandler<DashboardPluginUrlResponse>() {
            @Override
            public void onResponse(Bundle outputBundle, DashboardPluginUrlResponse response) {
                safeCallOnParent(ValriVikActivity.class, activity -> activity.openUrl(response.pluginUrl));
            }
        }));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Uses the same manager and receiver objects created in onCreate; registering in one
        // callback and unregistering in another that does not pair with it would leak the receiver
        // or throw.
        broadcastManager.unregisterReceiver(refreshReceiver);

        // Free the memory.
        if (recyclerView != null) {
            // Detaching the adapter drops the bound rows, whose click listeners hold references
            // back to this fragment.
            recyclerView.setAdapter(null);
            recyclerView.removeAllViews();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the screen bottom-up: toolbar, a swipe layout wrapping a new RecyclerView, one
        // CellDefiner per row type, the drag helper, scroll restore, an initial menu and the snow
        // overlay.
        View content = inflater.inflate(R.layout.sdk_generic_activity, container, false);

        MaterialToolbar toolbar = content.findViewById(R.id.sdk_toolbar);
        toolbar.setTitle(R.string.app_name);
        toolbar.setTitleTextColor(ThemeUtils.getThemeAccentColor(getContext()));
        safeCallOnParent(ValriVikActivity.class, activity -> activity.setSupportActionBar(toolbar));
        // Tapping the title reaches the same about page as the institution logo row, but is
        // tracked under a different event name.
        toolbar.setOnClickListener(v -> {
            trackEvent("ClickedAppTitle", null);
            openAboutPage();
        });

        // Put the body_layout inside ValriVik's fragment
        FrameLayout frameLayout = content.findViewById(R.id.sdk_generic_body);

        pullRefreshLayout = new ColorfulSwipeRefreshLayout(getContext());
        recyclerView = new RecyclerView(getContext());
        pullRefreshLayout.addView(recyclerView);
        // The pull gesture is turned off, so the layout serves only as the progress spinner that
        // updateDisplay ties to the call's working state.
        pullRefreshLayout.setEnabled(false);

        // The generic body's default content is cleared so the swipe layout is its only child
        // before the snow overlay is stacked on top.
        frameLayout.removeAllViews();
        frameLayout.addView(pullRefreshLayout);

        /* RECYCLER VIEW */
        RecyclerAdapter<DashboardPluginWrapper> recyclerAdapter = new RecyclerAdapter<>(new CellDefiner<>(
                Baker.of(R.layout.dashboard_entry),
                new int[] { R.id.dashboard_entry_thumbnail, R.id.dashboard_entry_title, R.id.dashboard_entry_badge_card, R.id.dashboard_entry_badge_text},
                (id, pluginWrapper, view) -> {
                    // Called once per id listed above. The badge card and the badge text are
                    // handled separately, so the card hides itself when the plugin has no badge.
                    if (id == R.id.dashboard_entry_title) {
                        // Title
                        ((TextView) view).setText(pluginWrapper.getPlugin().localizedName);
                    } else if (id == R.id.dashboard_entry_thumbnail) {
                        // Thumb
                        loadPluginIcon(pluginWrapper.getPlugin().pluginId)
                                .placeholder(R.drawable.sdk_transparent)
                                .error(R.drawable.sdk_transparent)
                                .into((ImageView) view);
                    } else if (id == R.id.dashboard_entry_badge_card) {
                        view.setVisibility(pluginWrapper.getPlugin().badge == null ? View.GONE : View.VISIBLE);
                    } else if (id == R.id.dashboard_entry_badge_text) {
                        ((TextView) view).setText(pluginWrapper.getPlugin().badge);
                    }
                },
                (pluginWrapper, itemView) -> itemView.setOnClickListener(v -> {
                    // The click count recorded here is what createShortcuts ranks plugins by.
                    storage.pluginClicked(pluginWrapper.getPlugin().pluginId);
                    trackEvent(pluginWrapper.getTrackingEvent(), pluginWrapper.getTrackingLabel());

                    // Plugins with interceptUriRedirect ask the server for the final URL first,
                    // and the handler set in onActivityCreated opens it. Other plugins open their
                    // uri directly.
                    if (Boolean.TRUE.equals(pluginWrapper.getPlugin().interceptUriRedirect)) {
                        startGetPluginUrl(pluginWrapper.getPlugin());
                    } else {
                        safeCallOnParent(ValriVikActivity.class, activity -> activity.openUrl(pluginWrapper.getPlugin().uri));
                    }
                }))
        );

        // Rows of this type carry no plugin data; the image comes from the institutionLogoId field
        // at bind time.
        recyclerAdapter.setCellDefinerForType(CELL_TYPE_INSTITUTION_LOGO, new CellDefiner<>(Baker.of(R.layout.dashboard_institution_logo), (pluginWrapper, view) -> {
            loadInstitutionLogo(institutionLogoId)
                    .placeholder(R.drawable.sdk_transparent)
                    .error(R.drawable.sdk_transparent)
                    .into((ImageView) view);

            view.setVisibility(View.VISIBLE);

            view.setOnClickListener(v -> {
                trackEvent("OpenAbout", null);
                openAboutPage();
            });
        }));

        // The error row and the login row share this cell: pluginId is the title, localizedName
        // the body text and uri the first button's label. interceptUriRedirect tells them apart:
        // true means error (retry), false means login.
        recyclerAdapter.setCellDefinerForType(CELL_TYPE_CENTER_TEXTS_WITH_BUTTONS,
                new CellDefiner<>(Baker.of(R.layout.sdk_2_center_title), new int[] { R.id.sdk_title, R.id.sdk_text, R.id.sdk_button, R.id.sdk_text_2, R.id.sdk_button_2 }, (id, pluginWrapper, view) -> {
                    // Looked up on every binding call; an empty configured link becomes null, and
                    // null keeps the sign-up text and button hidden.
                    String registerUrl = StringUtils.treatEmptyAsNull(safeFunctionCallOnParent(ValriVikActivity.class, activity -> activity.getString("authentication", activity.getVariant(), "create_account_link")));

                    if (id == R.id.sdk_title) {
                        ((TextView) view).setText(pluginWrapper.getPlugin().pluginId);
                    } else if (id == R.id.sdk_text) {
                        ((TextView) view).setText(pluginWrapper.getPlugin().localizedName);
                    } else if (id == R.id.sdk_button) {
                        ((TextView) view).setText(pluginWrapper.getPlugin().uri);
                        view.setOnClickListener(v -> {
                            // For the error row, the button simply reruns the config request.
                            if (Boolean.TRUE.equals(pluginWrapper.getPlugin().interceptUriRedirect)) {
                                updateDisplay();
                            } else {
                                trackEvent("LogIn", null);
                                safeCallOnParent(ValriVikActivity.class, activity -> activity.openAuthenticationDialog(variant));
                            }
                        });
                    } else if (id == R.id.sdk_text_2) {
                        // Hidden first on every bind, because recycled views may still be visible
                        // from an earlier login row.
                        view.setVisibility(View.GONE);

                        if (!Boolean.TRUE.equals(pluginWrapper.getPlugin().interceptUriRedirect) && registerUrl != null) {
                            view.setVisibility(View.VISIBLE);
                            ((TextView) view).setText(R.string.dashboard_no_account);
                        }
                    } else if (id == R.id.sdk_button_2) {
                        view.setVisibility(View.GONE);

                        if (!Boolean.TRUE.equals(pluginWrapper.getPlugin().interceptUriRedirect) && registerUrl != null) {
                            view.setVisibility(View.VISIBLE);
                            ((TextView) view).setText(R.string.dashboard_sign_up);
                            view.setOnClickListener(v -> {
                                trackEvent("SignUp", null);
                                safeCallOnParent(ValriVikActivity.class, activity -> activity.openUrl(registerUrl));
                            });
                        }
                    }
                }));

        // Banner rows reuse the plugin fields: pluginId is the title, localizedName the text, uri
        // the link and badge the banner id. The tracking label is the purpose's numeric value as a
        // string.
        recyclerAdapter.setCellDefinerForType(CELL_TYPE_BANNER, new CellDefiner<>(Baker.of(R.layout.dashboard_banner), (pluginWrapper, view) -> {
            TextView titleTextView = view.findViewById(R.id.dashboard_banner_title);
            // An empty title collapses the title view instead of leaving a blank line.
            titleTextView.setVisibility(pluginWrapper.getPlugin().pluginId.isEmpty() ? View.GONE : View.VISIBLE);
            titleTextView.setText(pluginWrapper.getPlugin().pluginId);

            TextView textTextView = view.findViewById(R.id.dashboard_banner_text);
            textTextView.setText(pluginWrapper.getPlugin().localizedName);

            ImageView closeImage = view.findViewById(R.id.dashboard_banner_dismiss);
            ImageView thumbImage = view.findViewById(R.id.dashboard_banner_thumbnail);

            // Turns the tracking label back into a DashboardBannerPurpose. A banner sent without a
            // purpose has a null label and gets the default info styling.
            DashboardBannerPurpose purpose = pluginWrapper.getTrackingLabel() == null ? null : DashboardBannerPurpose.findByValue(Integer.parseInt(pluginWrapper.getTrackingLabel()));

            int imageId;
            // Default colours; only the emergency purpose overrides them below.
            int imageColor = ContextCompat.getColor(getContext(), R.color.banner_icon_color);
            int titleColor = ContextCompat.getColor(getContext(), R.color.gray);
            int backgroundColor = ContextCompat.getColor(getContext(), R.color.lightest_gray);

            // Emergency banners get an orange card with a white alert icon and white text. The
            // other purposes change only the icon.
            if (purpose == DashboardBannerPurpose.EMERGENCY_MESSAGE) {
                backgroundColor = ContextCompat.getColor(getContext(), R.color.warning_orange);
                imageId = R.drawable.sdk_alert;
                imageColor = Color.WHITE;
                titleColor = Color.WHITE;
            } else if (purpose == DashboardBannerPurpose.LOGIN_TEASER) {
                imageId = R.drawable.sdk_person;
            } else if (purpose == DashboardBannerPurpose.CAMPUS_SELECTION) {
                imageId = R.drawable.sdk_building;
            } else {
                imageId = R.drawable.sdk_info;
            }

            ((CardView) view).setCardBackgroundColor(backgroundColor);
            thumbImage.setImageDrawable(ThemeUtils.tintDrawable(getContext(), imageId, imageColor));
            titleTextView.setTextColor(titleColor);
            textTextView.setTextColor(titleColor);

            // Only the two dismissable purposes show the close button; every other banner stays
            // until the server stops sending it.
            closeImage.setVisibility(purpose == DashboardBannerPurpose.DISMISSABLE || purpose == DashboardBannerPurpose.WHATS_NEW ? View.VISIBLE : View.GONE);

            closeImage.setOnClickListener(v -> {
                trackEvent("DismissBanner", pluginWrapper.getTrackingLabel());
                // Stores the banner id (kept in badge) as hidden and reloads; the rebuilt list
                // then leaves the banner out.
                dismissableBannerStorage.hide(pluginWrapper.getPlugin().badge);
                updateDisplay();
            });

            // Only banners with a link get elevation, a ripple and a click listener. The else
            // branch resets all three because a recycled view may have been a clickable banner.
            if (!pluginWrapper.getPlugin().uri.isEmpty()) {
                view.setElevation(DisplayUtils.dp2px(getContext().getResources().getDisplayMetrics().density, 1));
                ViewUtils.setForegroundCompat(view, ThemeUtils.getSelectableItemBackground(getContext()));
                view.setOnClickListener(v -> {
                    trackEvent(pluginWrapper.getTrackingEvent(), pluginWrapper.getTrackingLabel());
                    safeCallOnParent(ValriVikActivity.class, activity -> activity.openUrl(pluginWrapper.getPlugin().uri));
                });
            } else {
                view.setElevation(0);
                ViewUtils.setForegroundCompat(view, null);
                view.setOnClickListener(null);
            }
        }));

        // The message text travels in pluginId, as set by buildDummyPlugin in updateDisplay.
        recyclerAdapter.setCellDefinerForType(CELL_TYPE_FILTER_MESSAGE, new CellDefiner<>(Baker.of(R.layout.dashboard_filter_message), (pluginWrapper, view) -> ((TextView) view).setText(pluginWrapper.getPlugin().pluginId)));

        // Every spacer row gets the same fixed size.
        recyclerAdapter.setCellDefinerForType(CELL_TYPE_SPACER, new SpacerCellDefiner<>(getContext(), pluginWrapper -> 7));

        recyclerAdapter.setViewTypeMapper(new Function<DashboardPluginWrapper, Integer>() {
            @Override
            public Integer apply(DashboardPluginWrapper pluginWrapper) {
                // The wrapper's own cell type decides which definer binds it.
                return pluginWrapper.getCellType();
            }
        });

        PreCachingLayoutManager layoutManager = new PreCachingLayoutManager(getContext());

        recyclerView.setAdapter(recyclerAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(layoutManager);

        // Add drag and drop ability
        ItemTouchHelper.Callback callback = new ReorderingTouchHelper(recyclerAdapter, this::saveUserOrder);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);

        itemTouchHelper.attachToRecyclerView(recyclerView);

        // Only set when the system recreates the fragment; a fresh open starts at the top.
        if (savedInstanceState != null) {
            final Parcelable savedRecyclerLayoutState = savedInstanceState.getParcelable(STATE_RECYCLERVIEW_KEY);

            // Restore the scroll position once the view is laid out.
            recyclerView.post(() -> recyclerView.getLayoutManager().onRestoreInstanceState(savedRecyclerLayoutState));
        }

        // With no emergency URL and no plugins, the menu starts with only the settings item until
        // a response arrives.
        buildOptionsMenu(null, Collections.emptyList());

        // Inflated without attaching and then added after the swipe layout, so it draws above the
        // list.
        snow = (SnowfallView) inflater.inflate(R.layout.dashboard_snow_effect, container, false);
        frameLayout.addView(snow);

        return content;
    }

    /**
     * Builds the same query parameters as getIconFromCache, so the icon Picasso shows and the file
     * read for shortcuts point at the same raw request.
     */
    private RequestCreator loadPluginIcon(String pluginId) {
        Uri uri = buildPicassoRawUri()
                .appendQueryParameter(Constants.DASHBOARD_RAW_ACTION_KEY, Constants.DASHBOARD_RAW_PLUGIN_ICON_KEY)
                .appendQueryParameter(Constants.DASHBOARD_RAW_PLUGIN_ID_KEY, pluginId)
                .build();

        return picasso.load(uri);
    }

    /**
     * isDark is part of the URI, so dark and light logos are separate requests and separate cache
     * entries.
     */
    private RequestCreator loadInstitutionLogo(String logoId) {
        Uri uri = buildPicassoRawUri()
                .appendQueryParameter(Constants.DASHBOARD_RAW_ACTION_KEY, Constants.DASHBOARD_RAW_INSTITUTION_ICON_KEY)
                .appendQueryParameter("id", logoId)
                .appendQueryParameter("isDark", isDark + "")
                .build();

        return picasso.load(uri);
    }
    
    private void saveUserOrder() {
        // Keeps only entry rows, in adapter order. Example: [banner, A, C, B, message, logo] after
        // a drag becomes [A, C, B]. Hidden plugins are not in the adapter, so they are absent from
        // the saved list.
        List<String> newOrdering = Stream.of(((RecyclerAdapter<DashboardPluginWrapper>) recyclerView.getAdapter()).getItems())
                .filter(wrapper -> wrapper.getCellType() == CELL_TYPE_DASHBOARD_ENTRY)
                .map(wrapper -> wrapper.getPlugin().pluginId)
                .collect(Collectors.toList());
        
        storage.setUserPreferredPluginsOrder(newOrdering);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The layout manager's state carries the scroll position restored in onCreateView.
        super.onSaveInstanceState(outState);

        // Save the scroll position.
        outState.putParcelable(STATE_RECYCLERVIEW_KEY, recyclerView.getLayoutManager().onSaveInstanceState());
    }
    
    @Override
    public void onPause() {
        super.onPause();
    
        // Drops the config subscriptions so no response touches the views while paused.
        subscriptions.clear();
    
        // Cleared by hand because unsubscribing may stop working-state updates before the spinner
        // is told to stop.
        pullRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads on every resume, so changes made in settings or by another screen show up when
        // the user returns.
        updateDisplay();

        LocalDate today = LocalDate.now();
        // True from 10 December to 31 December and from 1 to 10 January, inclusive. For example,
        // 10 January counts, 11 January and 9 December do not.
        boolean isWinter10Dec2Jan = (today.getDayOfMonth() >= 10 && today.getMonth().equals(Month.DECEMBER)) || (today.getDayOfMonth() <= 10 && today.getMonth().equals(Month.JANUARY));
        // Requires the dark theme, the winter window and a 20% draw per resume, so most resumes in
        // that window show no snow.
        boolean isChristmas = isDark && new Random().nextFloat() < 0.2 && isWinter10Dec2Jan;

        if (isChristmas) {
            snow.restartFalling();
            snow.setVisibility(View.GONE);
            snow.setVisibility(View.VISIBLE);
        } else {
            snow.stopFalling();
        }

        // Snow stops 10,000 ms after a festive resume; otherwise the stop is posted with no delay.
        snow.postDelayed(() -> snow.stopFalling(),
                isChristmas ? 10_000 : 0);
    }

    @SuppressWarnings("unchecked")
    private void updateDisplay() {
        // Unsubscribes any earlier request first, so overlapping reloads from taps, broadcasts and
        // resume leave only the newest one.
        subscriptions.clear();
    
        ObservableThriftCall<DashboardConfigResponse> call = worker.methodCall(DashboardServiceClient.GetConfigCall.class, null);
    
        RecyclerAdapter<DashboardPluginWrapper> adapter = (RecyclerAdapter<DashboardPluginWrapper>) this.recyclerView.getAdapter();
    
        @SuppressWarnings("Anonymous2MethodRef")
        RequestObserver<DashboardConfigResponse> observer = new RequestObserver<DashboardConfigResponse>() {
            @Override
            public void onEmit(DashboardConfigResponse data) {
                Timber.v("resp: " + data);
        
                // Rows are appended in display order: banners (or a spacer), plugin entries, the
                // hidden-count message, then the logo.
                List<DashboardPluginWrapper> items = new LinkedList<>();
    
                institutionLogoId = data.institutionLogoId;
    
                // Rebuilt from scratch on every emit, so banners the server no longer sends drop
                // out of the settings list.
                dismissableBanners.clear();
                for (DashboardBanner banner : data.banners) {
                    String url = StringUtils.treatNullAsEmpty(banner.url);
                    // The purpose's numeric value becomes the tracking label; the banner cell
                    // parses it back to choose colours and icon.
                    String purpose = banner.purpose == null ? null : banner.purpose.value + "";
                    // The banner id goes into the badge slot so the close button can hand it to
                    // dismissableBannerStorage.hide.
                    DashboardPluginWrapper pluginWrapper = new DashboardPluginWrapper(CELL_TYPE_BANNER, buildDummyPlugin(StringUtils.treatNullAsEmpty(banner.title), banner.text, url, banner.id), "TapBanner", purpose);
                    
                    if (banner.purpose == DashboardBannerPurpose.DISMISSABLE || banner.purpose == DashboardBannerPurpose.WHATS_NEW) {
                        dismissableBanners.add(banner);
                    }
    
                    // && binds tighter than ||, so a banner is added when it is not a dismissable
                    // purpose, or when storage still allows it. Example: a WHATS_NEW banner the
                    // user closed is skipped here but still recorded in dismissableBanners above.
                    if (banner.purpose != DashboardBannerPurpose.DISMISSABLE && banner.purpose != DashboardBannerPurpose.WHATS_NEW || dismissableBannerStorage.shouldShow(banner.id)) {
                        items.add(pluginWrapper);
                    }
                }
    
                // A spacer is added only when the response had no banners. If every banner was
                // dismissed, no spacer takes their place.
                if (data.banners.isEmpty()) {
                    // Add a spacer in place of the banners
                    items.add(new DashboardPluginWrapper(CELL_TYPE_SPACER, null));
                }
    
                Map<String, DashboardPluginData> pluginsById = Stream.of(data.plugins).collect(Collectors.toMap(pd -> pd.pluginId, pd -> pd));
                List<String> allPluginIds = Stream.of(data.plugins).map(pd -> pd.pluginId).collect(Collectors.toList());
                
                // Runs before hidden plugins are removed, so a hidden plugin can still become a
                // shortcut.
                createShortcuts(allPluginIds, pluginsById);
    
                // Mutates allPluginIds, so only visible ids are passed to the ordering lookup.
                allPluginIds.removeAll(storage.getHiddenPlugins());
                final List<String> allPreferredPluginsOrder = storage.getUserPreferredPluginsOrder(allPluginIds);
                for (final String pluginId : allPreferredPluginsOrder) {
                    // Each ordered id is looked up in pluginsById, both for the row data and for
                    // the tracking label.
                    items.add(new DashboardPluginWrapper(CELL_TYPE_DASHBOARD_ENTRY, pluginsById.get(pluginId), "OpenPlugin", pluginsById.get(pluginId).pluginId));
                }
    
                if (allPreferredPluginsOrder.isEmpty()) {
                    // An empty list means either the server sent no plugins or the user hid all of
                    // them; each case gets its own message.
                    int message = pluginsById.isEmpty() ? R.string.dashboard_no_plugins_from_resp : R.string.dashboard_no_plugins_because_filter;
                    items.add(new DashboardPluginWrapper(CELL_TYPE_FILTER_MESSAGE, buildDummyPlugin(getString(message), "", "", "")));
                } else {
                    // Counts hidden plugins as total minus shown. Example: 12 plugins with 9 shown
                    // gives 3 and the plural string. Exactly 0 or 1 are then replaced by dedicated
                    // strings.
                    int hiddenPlugins = data.plugins.size() - allPreferredPluginsOrder.size();
                    String message = getString(R.string.dashboard_hidden_n_plugins, hiddenPlugins);
                    message = hiddenPlugins == 0 ? getString(R.string.dashboard_hidden_0_plugins) : message;
                    message = hiddenPlugins == 1 ? getString(R.string.dashboard_hidden_1_plugins) : message;
        
                    items.add(new DashboardPluginWrapper(CELL_TYPE_FILTER_MESSAGE, buildDummyPlugin(message, "", "", "")));
                }
    
                if (institutionLogoId != null) {
                    // First fetch it, then it will be loaded into the ImageView.
                    loadInstitutionLogo(institutionLogoId)
                            .fetch();
        
                    items.add(new DashboardPluginWrapper(CELL_TYPE_INSTITUTION_LOGO, null, "", null));
                }
    
                adapter.setItems(items);
                adapter.notifyDataSetChanged();
    
                // Passes all plugins, hidden ones included, so the filter popup can offer every
                // plugin for re-enabling.
                buildOptionsMenu(data.emergencyUrl, data.plugins);
            }
    
            @Override
            public void onCacheRefreshError() {
            }
    
            @Override
            public void onGenericError(Throwable error) {
                Timber.e(error, "Dashboard failed to load, and cache was empty :-(");
        
                List<DashboardPluginWrapper> items = new LinkedList<>();
                // interceptUriRedirect is true here, which makes the center-text cell's button
                // rerun updateDisplay; the sdk_retry string becomes its label.
                DashboardPluginData unknownErrorBanner = new DashboardPluginData.Builder()
                        .pluginId(getString(R.string.dashboard_error_title))
                        .localizedName(getString(R.string.dashboard_error_message))
                        .uri(getString(R.string.sdk_retry))
                        .interceptUriRedirect(true)
                        .build();
        
                items.add(new DashboardPluginWrapper(CELL_TYPE_CENTER_TEXTS_WITH_BUTTONS, unknownErrorBanner));
        
                adapter.setItems(items);
                adapter.notifyDataSetChanged();
        
                buildOptionsMenu(null, Collections.emptyList());
            }
    
            @Override
            public void onAuthenticationError() {
                List<DashboardPluginWrapper> items = new LinkedList<>();
                // The string fetched under log_in becomes the button label, because the
                // center-text cell shows uri as button text. interceptUriRedirect false routes the
                // button to the authentication dialog.
                String loginLink = safeFunctionCallOnParent(ValriVikActivity.class, activity -> activity.getString("authentication", activity.getVariant(), "log_in"));
                DashboardPluginData loginBanner = new DashboardPluginData.Builder()
                        .pluginId(getString(R.string.dashboard_welcome))
                        .localizedName(getString(R.string.dashboard_please_login))
                        .uri(loginLink)
                        .interceptUriRedirect(false)
                        .build();
    
                items.add(new DashboardPluginWrapper(CELL_TYPE_CENTER_TEXTS_WITH_BUTTONS, loginBanner));
    
                adapter.setItems(items);
                adapter.notifyDataSetChanged();
    
                buildOptionsMenu(null, Collections.emptyList());
            }
        };
    
        // Marks the cached response stale before subscribing, so the subscription also triggers a
        // refresh rather than showing only stored data.
        call.invalidateCache();
    
        // Both subscriptions go into the composite, so the next clear detaches the spinner glue
        // and the data observer together.
        subscriptions.add(call.subscribeToWorkingStateChange(ObservableThriftCall.getGlueFor(this.pullRefreshLayout)));
        subscriptions.add(call.subscribeToData(observer));
    }
    
    private void buildOptionsMenu(String emergencyUrl, List<DashboardPluginData> allPlugins) {
        // Items are configurers applied when the menu is recreated. It is rebuilt from scratch
        // each time, so at most the emergency, filter and settings items exist, and settings is
        // always last.
        optionsMenuItems.clear();

        if (emergencyUrl != null) {
            optionsMenuItems.add(item -> {
                item.setTitle(R.string.dashboard_emergency_call);
                item.setIcon(ThemeUtils.tintDrawableWithAccent(getContext(), R.drawable.sdk_sos));
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setOnMenuItemClickListener(menuItem -> {
                    trackEvent("OpenEmergencyLink", null);
                    safeCallOnParent(ValriVikActivity.class, activity -> activity.openUrl(emergencyUrl));
                    return true;
                });
            });
        }

        // With no plugins, for example after an error, there is nothing to filter and the item is
        // left out.
        if (!allPlugins.isEmpty()) {
            optionsMenuItems.add(item -> {
                item.setIcon(ThemeUtils.tintDrawableWithAccent(getContext(), R.drawable.sdk_edit));
                item.setTitle(R.string.dashboard_plugins_filter);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setOnMenuItemClickListener(menuItem -> {
                    trackEvent("FilterPlugins", null);
                    showFilterPopup(allPlugins);
                    return true;
                });
            });
        }

        optionsMenuItems.add(item -> {
            item.setIcon(ThemeUtils.tintDrawableWithAccent(getContext(), R.drawable.sdk_settings));
            item.setTitle(R.string.dashboard_settings);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setOnMenuItemClickListener(menuItem -> {
                trackEvent("OpenSettings", null);

                Bundle extras = new Bundle();
                // Collects banners from the last response that storage now hides; the settings
                // screen gets them only when at least one exists.
                ArrayList<DashboardBanner> dismissedBanners = new ArrayList<>(Stream.of(dismissableBanners).filter(banner -> !dismissableBannerStorage.shouldShow(banner.id)).collect(Collectors.toList()));
                if (!dismissedBanners.isEmpty()) {
                    extras.putParcelableArrayList("DISMISSED_BANNERS_KEY", dismissedBanners);
                }

                safeCallOnParent(ValriVikActivity.class, activity -> activity.startGenericActivity(DashboardSettingsFragment.class, extras, false, false));
                return true;
            });
        });
    
        // Asks the activity to recreate the menu so the new item list takes effect.
        safeCallOnParent(ValriVikActivity.class, AppCompatActivity::invalidateOptionsMenu);
    }
    
    private void showFilterPopup(@NonNull List<DashboardPluginData> allPlugins) {
        // hiddenPlugins mirrors the toggles made while the popup is open, so rows that are bound again
        // show the current state.
        Set<String> hiddenPlugins = storage.getHiddenPlugins();
    
        // Built from every plugin, hidden ones included, and ordered by the user's saved order so
        // the popup matches the dashboard.
        final Map<String, DashboardPluginData> pluginsById = Stream.of(allPlugins).collect(Collectors.toMap(pd -> pd.pluginId, pd -> pd));
        final List<String> allPluginIds = Stream.of(allPlugins).map(pd -> pd.pluginId).collect(Collectors.toList());
        
        List<String> allPreferredPluginsOrder = storage.getUserPreferredPluginsOrder(allPluginIds);
    
        List<DashboardPluginData> orderedPlugins = Stream.of(allPreferredPluginsOrder).map(pluginsById::get).collect(Collectors.toList());
        
        DialogUtils.showTogglePopup(
                getContext(),
                builder -> {
                    MaterialToolbar toolbar = new MaterialToolbar(getContext());
                    toolbar.setTitle(getString(R.string.dashboard_plugins_filter));
    
                    builder.setCustomTitle(toolbar);
                    builder.setPositiveButton(R.string.sdk_ok, (dialog, which) -> dialog.dismiss());
                },
                orderedPlugins,
                pluginData -> {
                    BooleanSettingHolder settingHolder = new BooleanSettingHolder()
                            .setChecked(!hiddenPlugins.contains(pluginData.pluginId))
                            .setTitle(pluginData.localizedName);
    
                    settingHolder.setOnCheckedChange((buttonView, isChecked) -> {
                        // Each toggle updates storage and the local mirror, then reloads the
                        // dashboard at once, so changes show without closing the popup.
                        if (isChecked) {
                            storage.removeFromHidden(pluginData.pluginId);
                            hiddenPlugins.remove(pluginData.pluginId);
    
                            trackEvent("UnhidePlugin", pluginData.localizedName + "-" + pluginData.pluginId);
                        } else {
                            storage.addToHidden(pluginData.pluginId);
                            hiddenPlugins.add(pluginData.pluginId);
    
                            trackEvent("HidePlugin", pluginData.localizedName + "-" + pluginData.pluginId);
                        }
    
                        updateDisplay();
                    });
    
                    return settingHolder;
                });
    }

    /**
     * Packs row data that is not a plugin into a DashboardPluginData so every cell type shares one
     * wrapper shape; each cell definer decides what each field means.
     */
    private DashboardPluginData buildDummyPlugin(String id, String text, String uri, String badge) {
        return new DashboardPluginData.Builder()
                .pluginId(id)
                .localizedName(text)
                .uri(uri)
                .badge(badge)
                .build();
    }

    private void startGetPluginUrl(DashboardPluginData plugin) {
        // Sends the plugin's uri as the redirect URL. The result comes back tagged
        // GET_PLUGIN_URL_CALL to the handler registered in onActivityCreated, which opens
        // response.pluginUrl.
        DashboardPluginUrlRequest req = new DashboardPluginUrlRequest.Builder()
                .pluginId(plugin.pluginId)
                .redirectUrl(plugin.uri)
                .build();

        safeCallOnParent(ValriVikActivity.class, activity -> activity.performGenericCall(DashboardMainWorker.class, GetPluginUrlExtendedCall.class, req, GET_PLUGIN_URL_CALL, null));
    }

    private void createShortcuts(List<String> allPlugins, Map<String, DashboardPluginData> map) {
        // Shortcuts are refreshed at most once a day.
        if (storage.getLastShortcutCreationDate().equals(LocalDate.now())) {
            // Shortcuts are refreshed at most once a day.
            return;
        }

        // The date is recorded before anything is built, so even if no shortcut qualifies, the
        // next attempt waits until the next day.
        storage.createdShortcuts();

        Map<String, Long> clicks = storage.getPluginsClickCount();

        // Keeps plugins with data that open directly, since a shortcut intent cannot run the
        // intercept step, and that have been clicked at least once. They are ranked by clicks,
        // most first. Example: A=5, B=2, C=9 gives C, A, B. The limit applies before plugins
        // without a cached icon are dropped, so fewer than the maximum may remain.
        List<ShortcutInfoCompat> shortcuts = Stream.of(allPlugins)
                .filter(map::containsKey)
                .filter(pluginId -> !Boolean.TRUE.equals(map.get(pluginId).interceptUriRedirect))
                .map(pluginId -> new Pair<>(clicks.get(pluginId), map.get(pluginId)))
                .filter(pair -> pair.first != null)
                .sortBy(pair -> -pair.first)
                .limit(ShortcutManagerCompat.getMaxShortcutCountPerActivity(getContext()))
                .map(pair -> buildShortcut(pair.second))
                .filter(ObjectUtils::nonNull)
                .collect(Collectors.toList());

        // Replaces the whole dynamic set, so plugins that fell out of the ranking lose their
        // shortcut.
        ShortcutManagerCompat.removeAllDynamicShortcuts(getContext());
        ShortcutManagerCompat.addDynamicShortcuts(getContext(), shortcuts);
    }

    private ShortcutInfoCompat buildShortcut(DashboardPluginData plugin) {
        // A plugin whose icon was never cached gets no shortcut; createShortcuts filters the null
        // out.
        Bitmap bitmap = getIconFromCache(plugin.pluginId);

        if (bitmap == null) {
            return null;
        }

        Bitmap roundedBitmap = getRoundedBitmap(bitmap);
        // The decoded original is no longer needed once the rounded copy exists.
        bitmap.recycle();

        return new ShortcutInfoCompat.Builder(getContext(), plugin.pluginId)
                .setShortLabel(plugin.localizedName)
                .setLongLabel(plugin.localizedName)
                .setIcon(IconCompat.createWithBitmap(roundedBitmap))
                .setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(plugin.uri)))
                .build();
    }

    /**
     * Draws a white circle filling the canvas, then the icon at half size, tinted with the theme
     * accent and centred. Example: a 96×96 icon gives a 96-pixel circle with a 48×48 glyph drawn
     * at (24, 24).
     */
    public Bitmap getRoundedBitmap(Bitmap bitmap) {
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);

        canvas.drawOval(rectF, paint);

        bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, true);

        // SRC_IN keeps the icon's alpha shape but replaces its colours with the accent colour.
        paint.setColorFilter(new PorterDuffColorFilter(ThemeUtils.getThemeAccentColor(getContext()), PorterDuff.Mode.SRC_IN));

        canvas.drawBitmap(bitmap, rect.right / 4, rect.bottom / 4, paint);

        // This recycles the scaled copy; the caller recycles the original it passed in.
        bitmap.recycle();

        return result;
    }

    public Bitmap getIconFromCache(String pluginId) {
        Uri uri = buildPicassoRawUri()
                .appendQueryParameter(Constants.DASHBOARD_RAW_ACTION_KEY, Constants.DASHBOARD_RAW_PLUGIN_ICON_KEY)
                .appendQueryParameter(Constants.DASHBOARD_RAW_PLUGIN_ID_KEY, pluginId)
                .build();

        // Maps the same raw URI that loadPluginIcon uses to the handler's cache file path.
        String path = RawPicassoRequestHandler.getCacheDir(getContext(), uri).second;

        // Returns null when the file is missing. BitmapFactory.decodeFile also returns null for a
        // file it cannot decode, and buildShortcut treats both cases the same.
        return new File(path).exists() ? BitmapFactory.decodeFile(path) : null;
    }
    
    private void openAboutPage() {
        // A configured about_page_url takes precedence; without one, the built-in about fragment
        // opens.
        final String aboutPageUrl = getString("about_page_url");
        
        safeCallOnParent(ValriVikActivity.class, activity -> {
            if (aboutPageUrl != null) {
                activity.openUrl(aboutPageUrl);
            } else {
                activity.startGenericActivity(DashboardAboutFragment.class, null, false, false);
            }
        });
    }

    @Override
    protected String provideScreenName() {
        // Screen name reported for this fragment.
        return "/dashboard";
    }
}
