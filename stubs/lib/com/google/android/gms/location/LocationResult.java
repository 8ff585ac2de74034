/*
 * Stand-in for Play services' location client, which reaches the device's Play services and
 * can't under Robolectric: fed by the platform's LocationManager (GPS provider).
 */
package com.google.android.gms.location;

import android.location.Location;

public class LocationResult {

    private final Location location;

    LocationResult(Location location) {
        this.location = location;
    }

    public Location getLastLocation() {
        return location;
    }
}
