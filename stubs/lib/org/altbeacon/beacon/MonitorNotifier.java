/*
 * Stand-in for the AltBeacon library (a device library that no registry serves): what a monitor
 * tells about the regions it watches.
 */
package org.altbeacon.beacon;

public interface MonitorNotifier {
    int INSIDE = 1;
    int OUTSIDE = 0;

    void didEnterRegion(Region region);

    void didExitRegion(Region region);

    void didDetermineStateForRegion(int state, Region region);
}
