/*
 * Pairs a server response of available print configs, fixed at construction, with a list of config
 * rows that stays null until setItems is called and can be replaced at any time.
 */
package org.valrivik.plugin.cloudprint.android.utils;

import java.util.List;

import org.valrivik.plugin.cloudprint.thrift.CloudPrintAvailableConfigResponse;

public class AvailableConfigsDataModel {

    private final CloudPrintAvailableConfigResponse response;
    private List<ConfigParamDataModel> items;

    public AvailableConfigsDataModel(CloudPrintAvailableConfigResponse response) {
        this.response = response;
    }

    public List<ConfigParamDataModel> getItems() {
        return items;
    }

    public void setItems(List<ConfigParamDataModel> items) {
        this.items = items;
    }

    public CloudPrintAvailableConfigResponse getResponse() {
        return response;
    }
}
