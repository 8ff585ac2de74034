/*
 * Stand-in for the AltBeacon library (a device library that no registry serves): monitors
 * regions for the application. The device's radio is the static beaconInRange, which a host (or
 * a test) calls when a beacon comes into or goes out of range.
 */
package org.altbeacon.beacon.startup;

import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class RegionBootstrap {

    private static RegionBootstrap running;

    private final BootstrapNotifier notifier;
    private final List<Region> regions = new CopyOnWriteArrayList<>();
    private final Set<Region> inside = new HashSet<>();

    public RegionBootstrap(BootstrapNotifier notifier, List<Region> regions) {
        this.notifier = notifier;
        this.regions.addAll(regions);
        running = this;
    }

    public void addRegion(Region region) {
        if (!regions.contains(region)) {
            regions.add(region);
        }
    }

    public void removeRegion(Region region) {
        regions.remove(region);
        inside.remove(region);
    }

    private static boolean matches(Identifier id, Identifier seen) {
        return id == null || id.equals(seen);
    }

    /**
     * A beacon with these identifiers came into range, or went out of it: the monitored regions it
     * belongs to are entered or exited.
     */
    public static void beaconInRange(Identifier id1, Identifier id2, Identifier id3, boolean inRange) {
        RegionBootstrap bootstrap = running;
        if (bootstrap == null) {
            return;
        }
        for (Region region : bootstrap.regions) {
            if (matches(region.getId1(), id1) && matches(region.getId2(), id2) && matches(region.getId3(), id3)) {
                // This never reports didDetermineStateForRegion, which AltBeacon calls along with
                // enter and exit.
                if (inRange && bootstrap.inside.add(region)) {
                    bootstrap.notifier.didEnterRegion(region);
                } else if (!inRange && bootstrap.inside.remove(region)) {
                    bootstrap.notifier.didExitRegion(region);
                }
            }
        }
    }
}
