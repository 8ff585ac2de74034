/*
 * Declares the four remote calls of the beacons service. Each call answers through a
 * ServiceMethodCallback instead of a return value, and BeaconsServiceClient implements them by
 * queuing one MethodCall per call.
 */
package org.valrivik.plugin.beacons.thrift;

import com.microsoft.thrifty.service.ServiceMethodCallback;

public interface BeaconsService {
  void getRegions(BeaconRegionRequest request, ServiceMethodCallback<BeaconRegionResponse> callback);

  void enteredRegion(BeaconDiscoveryRequest request, ServiceMethodCallback<BeaconDiscoveryResponse> callback);

  void exitedRegion(BeaconDiscoveryRequest request, ServiceMethodCallback<BeaconDiscoveryResponse> callback);

  void getBleAuthConfig(ServiceMethodCallback<BleAuthConfigResponse> callback);
}
