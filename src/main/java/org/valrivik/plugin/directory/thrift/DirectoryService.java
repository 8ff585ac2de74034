/*
 * The two remote directory calls, each taking a request and reporting its reply through a
 * callback.
 */
package org.valrivik.plugin.directory.thrift;

import com.microsoft.thrifty.service.ServiceMethodCallback;

public interface DirectoryService {
  void getDirectoryConfig(DirectoryConfigRequest request, ServiceMethodCallback<DirectoryConfigResponse> callback);

  void searchGenericDirectory(DirectorySearchRequest2 request, ServiceMethodCallback<DirectorySearchResponse2> callback);
}
