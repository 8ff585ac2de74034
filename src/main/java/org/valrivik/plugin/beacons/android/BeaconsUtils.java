/*
 * Maps server beacon regions to AltBeacon regions and keeps the monitored set for a group equal to
 * a requested set. Every region's unique id starts with the hash of its group id, and updateGroup
 * uses that prefix to find the regions a group already owns. Both public methods turn incoming
 * regions into monitor regions with the same mapping, so their results agree.
 */
package org.valrivik.plugin.beacons.android;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import java.util.Set;

import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.valrivik.platform.android.core.GlobalContext;
import org.valrivik.plugin.beacons.thrift.BeaconRegion;

public class BeaconsUtils {

    /**
     * Returns true when every mapped region is already monitored. An empty set gives true.
     */
    public static boolean areRegionsMonitored(GlobalContext context, String groupId, Set<BeaconRegion> regions) {
        Set<Region> transformedRegions = Stream.of(regions).map(r -> transformRegion(groupId, r)).collect(Collectors.toSet());

        transformedRegions.retainAll(context.getAllRegions());

        return regions.size() == transformedRegions.size();
    }

    /**
     * Regions of this group that are no longer requested are removed, and requested ones not yet
     * monitored are added. Regions of other groups are never touched.
     */
    public static void updateGroup(GlobalContext context, String groupId, Set<BeaconRegion> regions) {
        Set<Region> requestedRegions = Stream.of(regions)
            .map(r -> transformRegion(groupId, r))
            .collect(Collectors.toSet());

        // Which regions are already monitored and within this group?
        Set<Region> currentlyMonitoredRegionsWithinGroup = Stream.of(context.getAllRegions())
            .filter(r -> r.getUniqueId()
                    .startsWith(groupId.hashCode() + "_"))
            .collect(Collectors.toSet());

        // Which regions are already monitored but shouldn't be anymore (we got a new set of them)
        for (Region currentlyMonitoredRegion : currentlyMonitoredRegionsWithinGroup) {
            if (!requestedRegions.contains(currentlyMonitoredRegion)) {
                context.removeRegion(currentlyMonitoredRegion);
            }
        }

        // Add the regions we should monitor
        for (Region requestedRegion : requestedRegions) {
            if (!currentlyMonitoredRegionsWithinGroup.contains(requestedRegion)) {
                context.addRegion(requestedRegion);
            }
        }
    }

    private static Region transformRegion(String groupId, BeaconRegion beaconRegion) {
        // Example: for group "a", whose hashCode is 97, the id starts with "97_" and ends with the
        // hash of "uuid_major_minor". A null major or minor appears as "null" in that string.
        String id = groupId.hashCode() + "_" + (beaconRegion.uuid + "_" + beaconRegion.major + "_" + beaconRegion.minor).hashCode();
        return new Region(id, Identifier.parse(beaconRegion.uuid), transformIdentifier(beaconRegion.major), transformIdentifier(beaconRegion.minor));
    }

    private static Identifier transformIdentifier(Integer id) {
        return id != null ? Identifier.fromInt(id) : null;
    }

}
