/*
 * Stand-in for the AltBeacon library (a device library that no registry serves): the notifier
 * that region monitoring started with the application reports to.
 */
package org.altbeacon.beacon.startup;

import android.content.Context;

import org.altbeacon.beacon.MonitorNotifier;

public interface BootstrapNotifier extends MonitorNotifier {
    Context getApplicationContext();
}
