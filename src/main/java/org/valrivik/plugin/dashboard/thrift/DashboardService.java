/*
 * Declares two asynchronous dashboard calls; each returns nothing and delivers its response
 * through a ServiceMethodCallback.
 */
package org.valrivik.plugin.dashboard.thrift;

import com.microsoft.thrifty.service.ServiceMethodCallback;

public interface DashboardService {
  void getConfig(ServiceMethodCallback<DashboardConfigResponse> callback);

  void getPluginUrl(DashboardPluginUrlRequest request,
      ServiceMethodCallback<DashboardPluginUrlResponse> callback);
}
