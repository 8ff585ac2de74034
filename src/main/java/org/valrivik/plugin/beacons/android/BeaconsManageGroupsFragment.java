/*
 * Shows one switch per beacon group plus a closing disclaimer cell, and turns on region monitoring
 * for the groups the user switches on. The group list comes from the worker's shared region call,
 * and updateDisplay rebuilds every cell each time it emits. Turning a switch on registers the
 * group's regions, then doAllChecks steps through hardware, push token, Bluetooth and location
 * checks. Each Bluetooth or permission prompt returns through the handlers set in
 * onActivityCreated. Those handlers call doAllChecks again, so the checks resume where they
 * stopped. Every path ends in updateDisplay, so each switch shows whether monitoring can actually
 * run.
 */
package org.valrivik.plugin.beacons.android;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.javatuples.Pair;
import org.valrivik.platform.android.core.GlobalContext;
import org.valrivik.platform.android.core.ValriVikActivity;
import org.valrivik.platform.android.core.ValriVikFragment;
import org.valrivik.platform.android.io.ObservableThriftCall;
import org.valrivik.platform.android.ui.Baker;
import org.valrivik.platform.android.ui.BooleanSettingHolder;
import org.valrivik.platform.android.ui.CellDefiner;
import org.valrivik.platform.android.ui.ColorfulSwipeRefreshLayout;
import org.valrivik.platform.android.ui.RecyclerAdapter;
import org.valrivik.plugin.beacons.R;
import org.valrivik.plugin.beacons.thrift.BeaconGroup;
import org.valrivik.plugin.beacons.thrift.BeaconRegionRequest;
import org.valrivik.plugin.beacons.thrift.BeaconRegionResponse;

import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

public class BeaconsManageGroupsFragment extends ValriVikFragment {

    /**
     * Used as view types: the first element of each cell Pair picks the cell definer.
     */
    private static final int CELL_TYPE_SWITCH_NOTIF = 0;
    private static final int CELL_TYPE_DISCLAIMER = 1;

    private static final String BLUETOOTH_PERMISSION_REQUESTID_KEY = "BLUETOOTH_PERMISSION_REQUESTID";
    private static final String LOCATION_PERMISSION_REQUESTID_KEY = "LOCATION_PERMISSION_REQUESTID";
    private static final String STATE_RECYCLERVIEW_KEY = "STATE_RECYCLERVIEW_KEY";
    /**
     * Each repeated groupIds[] query parameter in the opening URI adds one group id to the
     * request.
     */
    private static final String OPEN_URL_QUERY_PARAMETER_GROUP_IDS = "groupIds[]";

    // BLE is presumed present until proven otherwise, and similarly for push notif.
    // This variable is only modified ONCE (when onCreate is called).
    // It does not reflect the state off the permission, rather if it can ever be turned on.
    // The turned on/off is determined by the position of the switches.
    private boolean missingBle;
    private boolean missingPush;

    private BluetoothAdapter bluetoothAdapter;

    private BeaconsMainWorker worker = null;
    private CompositeSubscription subscriptions = new CompositeSubscription();

    private RecyclerView recyclerView = null;
    private ColorfulSwipeRefreshLayout pullRefreshLayout = null;

    /**
     * Stays empty unless the opening URI carries at least one group id.
     */
    private Set<String> groupIds = new HashSet<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        worker = ValriVikFragment.createOrGetWorker(this, BeaconsMainWorker.class);

        Bundle args = getArguments();
        if (args != null) {
            Uri uri = args.getParcelable("DATA_URI");
            if (uri != null && uri.getQueryParameters(OPEN_URL_QUERY_PARAMETER_GROUP_IDS).size() > 0) {
                groupIds = new HashSet<>(uri.getQueryParameters(OPEN_URL_QUERY_PARAMETER_GROUP_IDS));
            }
        }

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        PackageManager pm = getContext().getPackageManager();
        // A missing adapter also counts as missing BLE, which keeps isBluetoothEnabled from ever
        // running on a null adapter.
        missingBle = bluetoothAdapter == null || !pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        // A null result from the parent marks push as missing.
        missingPush = safeFunctionCallOnParent(GlobalContext.class, GlobalContext::getPushNotifToken) == null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Both handlers react the same way: on success they run the checks again with no group,
        // which skips the push check, and on refusal they refresh so the switch falls back to
        // unchecked.
        safeCallOnParent(ValriVikActivity.class, parent -> {
            parent.setupResultHandler(BLUETOOTH_PERMISSION_REQUESTID_KEY, (resultCode, requestIntent, resultIntent) -> {
                if (resultCode == Activity.RESULT_OK) {
                    doAllChecks(null);
                } else {
                    updateDisplay(false);
                }
            });
            parent.setupPermissionHandler(LOCATION_PERMISSION_REQUESTID_KEY, (permissions, grantResults) -> {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    doAllChecks(null);
                } else {
                    updateDisplay(false);
                }
            });
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (recyclerView != null) {
            recyclerView.setAdapter(null);
            recyclerView.removeAllViews();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        safeCallOnParent(ValriVikActivity.class, parent -> parent.getSupportActionBar().setTitle(""));

        recyclerView = new RecyclerView(getContext());
        pullRefreshLayout = new ColorfulSwipeRefreshLayout(getContext());
        pullRefreshLayout.addView(recyclerView);

        // Pulling to refresh forces cache invalidation, unlike every other refresh.
        pullRefreshLayout.setOnRefreshListener(() -> updateDisplay(true));

        // Cells with no definer of their own are drawn as boolean settings from the Pair's second
        // element; the disclaimer cell's second element is null.
        RecyclerAdapter<Pair<Integer, ?>> adapter = new RecyclerAdapter<>(BooleanSettingHolder.getCellDefiner(Pair::getValue1));
        adapter.setCellDefinerForType(CELL_TYPE_DISCLAIMER, new CellDefiner<>(Baker.of(R.layout.beacons_ble_disclaimer)));
        adapter.setViewTypeMapper(Pair::getValue0);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        if (savedInstanceState != null) {
            Parcelable recyclerViewState = savedInstanceState.getParcelable(STATE_RECYCLERVIEW_KEY);
            recyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);
        }

        return pullRefreshLayout;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable(STATE_RECYCLERVIEW_KEY, recyclerView.getLayoutManager().onSaveInstanceState());
    }

    @Override
    public void onPause() {
        super.onPause();

        // Clearing the subscriptions here stops responses from touching the views while paused;
        // onResume subscribes again.
        pullRefreshLayout.setRefreshing(false);
        subscriptions.clear();
    }

    @Override
    public void onResume() {
        super.onResume();

        updateDisplay(false);
    }

    /**
     * forceUpdate true throws away the cached response before subscribing. Older subscriptions are
     * cleared first, so only this call's observer fills the list.
     */
    private void updateDisplay(boolean forceUpdate) {
        subscriptions.clear();

        BeaconRegionRequest req = new BeaconRegionRequest.Builder()
            .beaconGroupIds(groupIds)
            .build();
        Timber.v("req: " + req);

        ObservableThriftCall<BeaconRegionResponse> call = worker.createOrGetRegionsCall(req);

        RequestObserver<BeaconRegionResponse> observer = new RequestObserver<BeaconRegionResponse>() {
            @Override
            public void onErrorRetry() {
                updateDisplay(false);
            }

            @Override
            public void onEmit(BeaconRegionResponse response) {
                Timber.v("resp: " + response);

                List<Pair<Integer, ?>> cells = new LinkedList<>();

                for (BeaconGroup group : response.beaconGroups) {

                    // A switch shows on only when every condition holds. Example: regions
                    // monitored, BLE present and location granted but Bluetooth off gives false.
                    // missingBle is tested before isBluetoothEnabled, so the adapter is never null
                    // there.
                    boolean areRegionsAlreadyMonitored = BeaconsUtils.areRegionsMonitored((GlobalContext) getContext().getApplicationContext(), group.id, group.regions);
                    // A null requiresNotifications counts as false.
                    boolean doesGroupRequiresNotif = group.requiresNotifications != null && group.requiresNotifications && missingPush;
                    boolean checked = areRegionsAlreadyMonitored && !missingBle && !doesGroupRequiresNotif && isBluetoothEnabled() && haveLocationPermission();

                    BooleanSettingHolder holder = new BooleanSettingHolder()
                        .setChecked(checked)
                        .setTitle(group.name)
                        .setSubtitle(group.details);
                    holder.setOnCheckedChange((buttonView, isChecked) -> {
                        trackEvent(isChecked ? "CheckedGroup" : "UncheckedGroup", group.id);
                        if (isChecked) {
                            // The regions are registered before the checks run. A refused prompt
                            // only refreshes the display and does not remove them.
                            BeaconsUtils.updateGroup((GlobalContext) getContext().getApplicationContext(), group.id, group.regions);
                            doAllChecks(group);
                        } else {
                            // An empty set makes updateGroup stop monitoring every region of this
                            // group.
                            BeaconsUtils.updateGroup((GlobalContext) getContext().getApplicationContext(), group.id, new HashSet<>());
                            updateDisplay(false);
                        }
                    });

                    cells.add(new Pair<>(CELL_TYPE_SWITCH_NOTIF, holder));
                }

                // The disclaimer is always the last cell, even when there are no groups.
                cells.add(new Pair<>(CELL_TYPE_DISCLAIMER, null));

                RecyclerAdapter<Pair<Integer, ?>> adapter = (RecyclerAdapter<Pair<Integer, ?>>) recyclerView.getAdapter();
                adapter.setItems(cells);
                adapter.notifyDataSetChanged();
            }
        };
        // The working-state subscription drives the pull-to-refresh spinner.
        subscriptions.add(call.subscribeToWorkingStateChange(ObservableThriftCall.getGlueFor(pullRefreshLayout)));
        if (forceUpdate) {
            call.invalidateCache();
        }
        subscriptions.add(call.subscribeToData(observer));
    }

    /**
     * Checks run in a fixed order and stop at the first one that fails, so the user sees one
     * prompt at a time. Example: Bluetooth is off and location is not granted. The first call asks
     * to enable Bluetooth. RESULT_OK calls this method again with null, which asks for location.
     * Granting it ends in updateDisplay. A null group skips only the push check.
     */
    private void doAllChecks(BeaconGroup group) {
        // If BLE is missing
        if (missingBle) {
            showLegitimateErrorSnackBar(getString(R.string.sdk_error_no_ble));
            updateDisplay(false);
            return;
        }

        // If the group needs a push token
        if (group != null && group.requiresNotifications != null && group.requiresNotifications) {
            if (missingPush) {
                showLegitimateErrorSnackBar(getString(R.string.sdk_error_no_push_token));
                updateDisplay(false);
                return;
            }
        }

        // If bluetooth is not enabled
        if (!isBluetoothEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            safeCallOnParent(ValriVikActivity.class, parent -> parent.startActivityForResult(enableBtIntent, BLUETOOTH_PERMISSION_REQUESTID_KEY));
            return;
        }

        // If there is no location permission
        if (!haveLocationPermission()) {
            safeCallOnParent(ValriVikActivity.class, parent -> parent.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERMISSION_REQUESTID_KEY));
            return;
        }

        // If everything is OK then we update the display
        updateDisplay(false);
    }

    /**
     * Precondition: missingBle is false, because the adapter is null when no Bluetooth adapter
     * exists.
     */
    private boolean isBluetoothEnabled() {
        return bluetoothAdapter.isEnabled();
    }

    private boolean haveLocationPermission() {
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected String provideScreenName() {
        return "/beacons/manage";
    }
}
