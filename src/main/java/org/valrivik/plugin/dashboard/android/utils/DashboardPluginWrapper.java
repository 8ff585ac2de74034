package org.valrivik.plugin.dashboard.android.utils;

import org.valrivik.plugin.dashboard.thrift.DashboardPluginData;

/**
 * One row of the home screen: its cell type, the plugin (or the texts of a banner or message)
 * and what a tap on it tracks.
 */
public class DashboardPluginWrapper {

    private final int cellType;
    private final DashboardPluginData plugin;
    private final String trackingEvent;
    private final String trackingLabel;

    /**
     * Rows made this way have no tracking, so both tracking fields are null.
     */
    public DashboardPluginWrapper(int cellType, DashboardPluginData plugin) {
        this(cellType, plugin, null, null);
    }

    /**
     * All fields are final and set only here, so a wrapper never changes after it is made.
     */
    public DashboardPluginWrapper(int cellType, DashboardPluginData plugin, String trackingEvent, String trackingLabel) {
        this.cellType = cellType;
        this.plugin = plugin;
        this.trackingEvent = trackingEvent;
        this.trackingLabel = trackingLabel;
    }

    public int getCellType() {
        return cellType;
    }

    public DashboardPluginData getPlugin() {
        return plugin;
    }

    public String getTrackingEvent() {
        return trackingEvent;
    }

    public String getTrackingLabel() {
        return trackingLabel;
    }
}
