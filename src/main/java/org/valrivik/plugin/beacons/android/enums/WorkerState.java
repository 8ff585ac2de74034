package org.valrivik.plugin.beacons.android.enums;

/**
 * Where the worker is in an authentication: idle, running it, or done with it.
 */
public enum WorkerState {
    IDLE,
    RUNNING,
    FINISHED
}
