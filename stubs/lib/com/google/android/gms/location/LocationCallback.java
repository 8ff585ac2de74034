/*
 * Stand-in for Play services' location client, which reaches the device's Play services and
 * can't under Robolectric: fed by the platform's LocationManager (GPS provider).
 */
package com.google.android.gms.location;

public class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
