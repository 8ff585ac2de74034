/*
 * Declares the five remote operations of the print service in callback style: each returns nothing
 * and later hands its response or failure to the given ServiceMethodCallback, and
 * getAccountBalance alone takes no request.
 */
package org.valrivik.plugin.cloudprint.thrift;

import com.microsoft.thrifty.service.ServiceMethodCallback;

public interface CloudPrintService {
  void getAvailableConfig(CloudPrintAvailableConfigRequest request, ServiceMethodCallback<CloudPrintAvailableConfigResponse> callback);

  void printDocument(PrintDocumentRequest request, ServiceMethodCallback<PrintDocumentResponse> callback);

  void printPreview(PrintDocumentRequest request, ServiceMethodCallback<PrintPreviewDocumentResponse> callback);

  void getAccountBalance(ServiceMethodCallback<PrintAccountBalanceResponse> callback);

  void rechargeAccount(PrintAccountTransferRequest request, ServiceMethodCallback<PrintAccountTransferResponse> callback);
}
