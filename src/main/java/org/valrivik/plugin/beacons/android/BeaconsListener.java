/*
 * Reports beacon region entries and exits seen by the AltBeacon monitor to the beacons service,
 * then applies the server's reply to local monitoring. Each callback reads the region's UUID,
 * major and minor, and passes them to reportBeacon. reportBeacon builds a discovery request, uses
 * the given factory to create the entered or exited call, and sends it through an observable call.
 * The updated group in each response is handed to BeaconsUtils.updateGroup, so the server can
 * change which regions are monitored while events keep arriving.
 */
package org.valrivik.plugin.beacons.android;

import android.content.Context;

import com.annimon.stream.function.Function;
import com.microsoft.thrifty.service.MethodCall;

import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.valrivik.platform.android.core.GlobalContext;
import org.valrivik.platform.android.core.ValriVikWorker;
import org.valrivik.platform.android.io.ObservableThriftCall;
import org.valrivik.platform.android.io.ThriftRequestInfo;
import org.valrivik.platform.android.utils.ValriVikUtils;
import org.valrivik.plugin.beacons.thrift.BeaconDiscoveryRequest;
import org.valrivik.plugin.beacons.thrift.BeaconDiscoveryResponse;
import org.valrivik.plugin.beacons.thrift.BeaconRegion;
import org.valrivik.plugin.beacons.thrift.BeaconsServiceClient;
import org.valrivik.plugin.beacons.thrift.BeaconsStatusCode;

import rx.Observer;

import timber.log.Timber;

public class BeaconsListener implements BootstrapNotifier {

    private final GlobalContext context;

    /**
     * The cast requires the application object to be a GlobalContext; any other application class
     * throws ClassCastException here.
     */
    public BeaconsListener(Context context) {
        this.context = (GlobalContext) context.getApplicationContext();
    }

    /**
     * Only INSIDE and OUTSIDE are reported; any other state is ignored. Id1 must be present and
     * convertible to a UUID, while a missing id2 or id3 becomes a null major or minor.
     */
    @Override
    public void didDetermineStateForRegion(int state, Region region) {
        if (state == MonitorNotifier.INSIDE) {
            Timber.v("didDetermineStateForRegion INSIDE %s", region);
            reportBeacon(request -> new BeaconsServiceClient.EnteredRegionCall(request, ValriVikWorker.getDummyCallback()), region.getId1().toUuid().toString(), transformIdentifier(region.getId2()), transformIdentifier(region.getId3()));
        } else if (state == MonitorNotifier.OUTSIDE) {
            Timber.v("didDetermineStateForRegion OUTSIDE %s", region);
            reportBeacon(request -> new BeaconsServiceClient.ExitedRegionCall(request, ValriVikWorker.getDummyCallback()), region.getId1().toUuid().toString(), transformIdentifier(region.getId2()), transformIdentifier(region.getId3()));
        }
    }

    @Override
    public void didEnterRegion(Region region) {
        Timber.v("didEnterRegion: %s", region);
        reportBeacon(request -> new BeaconsServiceClient.EnteredRegionCall(request, ValriVikWorker.getDummyCallback()), region.getId1().toUuid().toString(), transformIdentifier(region.getId2()), transformIdentifier(region.getId3()));
    }

    @Override
    public void didExitRegion(Region region) {
        Timber.v("didExitRegion: %s", region);
        reportBeacon(request -> new BeaconsServiceClient.ExitedRegionCall(request, ValriVikWorker.getDummyCallback()), region.getId1().toUuid().toString(), transformIdentifier(region.getId2()), transformIdentifier(region.getId3()));
    }

    /**
     * The factory receives the finished request, so one method serves both entered and exited
     * calls. The lambda passed after the request info is true when the status code is not OK, and
     * the request is passed again as the last argument.
     */
    private void reportBeacon(Function<BeaconDiscoveryRequest, MethodCall<BeaconDiscoveryResponse>> callFactory, String uuid, Integer major, Integer minor) {
        BeaconDiscoveryRequest req = new BeaconDiscoveryRequest.Builder()
            .region(new BeaconRegion.Builder().uuid(uuid).major(major).minor(minor).build())
            .build();
        Timber.v("req: %s", req);
        new ObservableThriftCall<>(
            context,
            callFactory.apply(req),
            new ThriftRequestInfo() {
                @Override
                public String pluginId() {
                    return ValriVikUtils.pluginIdFromClass(BeaconsListener.class);
                }

                @Override
                public String variant() {
                    return null;
                }
            },
            resp -> resp.statusCode != BeaconsStatusCode.OK,
            req
        ).subscribeToData(new Observer<BeaconDiscoveryResponse>() {
            @Override
            public void onCompleted() {
                // Nothing
            }

            @Override
            public void onError(Throwable e) {
                Timber.e(e, "Could not report beacon :-\\");
            }

            @Override
            public void onNext(BeaconDiscoveryResponse resp) {
                Timber.v("resp: %s", resp);

                // The updated group's regions replace what is monitored for that group id: regions
                // missing from the set are removed and new ones are added.
                BeaconsUtils.updateGroup(context, resp.updatedGroup.id, resp.updatedGroup.regions);
            }
        });
    }

    /**
     * BootstrapNotifier needs this method. It returns the application context captured in the
     * constructor.
     */
    @Override
    public Context getApplicationContext() {
        return context;
    }

    /**
     * Returns null for an absent identifier and its integer value otherwise, so regions without a
     * major or minor still produce a request.
     */
    private static Integer transformIdentifier(Identifier id) {
        return id != null ? id.toInt() : null;
    }
}
