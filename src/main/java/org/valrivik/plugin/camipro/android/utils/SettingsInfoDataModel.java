package org.valrivik.plugin.camipro.android.utils;

import org.valrivik.plugin.camipro.thrift.CamiproSettingsResponse;

/**
 * The server's camipro settings, as a screen shows them.
 */
public class SettingsInfoDataModel {

    private final CamiproSettingsResponse response;

    /**
     * Wraps the response unchanged; getResponse returns that same object.
     */
    public SettingsInfoDataModel(CamiproSettingsResponse response) {
        this.response = response;
    }

    public CamiproSettingsResponse getResponse() {
        return response;
    }
}
