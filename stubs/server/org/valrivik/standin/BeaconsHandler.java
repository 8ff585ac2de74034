/*
 * Part of the stand-in server: the beacons plugin. Beacon groups and their regions come from the
 * seed below; entering and leaving a region is recorded per device and answered with the group.
 * The BLE reader credentials go to signed-in users.
 */
package org.valrivik.standin;

import com.microsoft.thrifty.protocol.Protocol;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.valrivik.plugin.beacons.thrift.BeaconDiscoveryRequest;
import org.valrivik.plugin.beacons.thrift.BeaconDiscoveryResponse;
import org.valrivik.plugin.beacons.thrift.BeaconGroup;
import org.valrivik.plugin.beacons.thrift.BeaconRegion;
import org.valrivik.plugin.beacons.thrift.BeaconRegionRequest;
import org.valrivik.plugin.beacons.thrift.BeaconRegionResponse;
import org.valrivik.plugin.beacons.thrift.BeaconsStatusCode;
import org.valrivik.plugin.beacons.thrift.BleAuthConfigResponse;

public class BeaconsHandler implements StandInServer.Handler {

    public static final String LIBRARY_UUID = "6a1f0000-0000-4000-8000-00000000b001";
    /** The key that the readers and the server share. */
    public static final String READER_MASTER_KEY = "reader master key";

    private static final List<BeaconGroup> GROUPS = Arrays.asList(
            new BeaconGroup.Builder().id("library").name("Library").details("Opening hours when you arrive")
                    .requiresNotifications(false).regions(new HashSet<>(Collections.singletonList(
                            new BeaconRegion.Builder().uuid(LIBRARY_UUID).major(1).build()))).build(),
            new BeaconGroup.Builder().id("sports").name("Sports center").details("Free courts nearby")
                    .requiresNotifications(true).regions(new HashSet<>(Collections.singletonList(
                            new BeaconRegion.Builder().uuid("6a1f0000-0000-4000-8000-00000000b002").build()))).build());

    /** "entered" or "exited", the device and the region's uuid, for the tests to look at. */
    public final List<String> visits = new CopyOnWriteArrayList<>();

    @Override
    public StandInServer.Reply call(String method, Protocol args, StandInServer.Exchange exchange) throws IOException {
        switch (method) {
            case "getRegions": {
                BeaconRegionRequest request = StandInServer.readRequest(args, BeaconRegionRequest.ADAPTER);
                List<BeaconGroup> groups = GROUPS.stream()
                        .filter(g -> request.beaconGroupIds.isEmpty() || request.beaconGroupIds.contains(g.id))
                        .collect(Collectors.toList());
                return new StandInServer.Reply(BeaconRegionResponse.ADAPTER,
                        new BeaconRegionResponse.Builder().statusCode(BeaconsStatusCode.OK).beaconGroups(groups).build());
            }
            case "enteredRegion":
            case "exitedRegion": {
                BeaconRegion region = StandInServer.readRequest(args, BeaconDiscoveryRequest.ADAPTER).region;
                visits.add(method.replace("Region", "") + " " + exchange.headers.get("x-pc-device-id") + " " + region.uuid);
                BeaconGroup group = GROUPS.stream().filter(g -> g.regions.stream().anyMatch(r -> r.uuid.equals(region.uuid)))
                        .findFirst().orElse(null);
                return new StandInServer.Reply(BeaconDiscoveryResponse.ADAPTER,
                        new BeaconDiscoveryResponse.Builder().statusCode(BeaconsStatusCode.OK).updatedGroup(group).build());
            }
            case "getBleAuthConfig": {
                StandInServer.readArgs(args, Collections.emptyMap());
                String user = exchange.user();
                return new StandInServer.Reply(BleAuthConfigResponse.ADAPTER, user == null
                        ? new BleAuthConfigResponse.Builder().statusCode(BeaconsStatusCode.AUTHENTICATION_ERROR).build()
                        : new BleAuthConfigResponse.Builder().statusCode(BeaconsStatusCode.OK).masterKey(READER_MASTER_KEY)
                        .userIdentifier(user).build());
            }
            default:
                return null;
        }
    }
}
