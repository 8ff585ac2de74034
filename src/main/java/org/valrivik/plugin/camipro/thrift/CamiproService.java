/*
 * Declares the asynchronous operations of the Camipro service. Each method takes a request struct
 * where needed and a callback that receives the typed reply, so callers never block waiting for a
 * result.
 */
package org.valrivik.plugin.camipro.thrift;

import com.microsoft.thrifty.service.ServiceMethodCallback;

public interface CamiproService {
  void getCamiproAccount(CamiproAccountRequest request, ServiceMethodCallback<CamiproAccountReply> callback);

  /**
   * This is one of the two operations with no request argument, so only the callback is passed.
   */
  void getCamiproCards(ServiceMethodCallback<CamiproCardReply> callback);

  void blockCamiproCard(CamiproBlockRequest request, ServiceMethodCallback<CamiproBlockReply> callback);

  void unblockCamiproCard(CamiproBlockRequest request, ServiceMethodCallback<CamiproBlockReply> callback);

  void rechargeCamiproAccount(CamiproRechargeRequest request, ServiceMethodCallback<CamiproRechargeReply> callback);

  void getCamiproSettings(ServiceMethodCallback<CamiproSettingsResponse> callback);

  void setCamiproSettings(CamiproSettingsRequest request, ServiceMethodCallback<CamiproSettingsResponse> callback);

  void transferCamiproCredits(CamiproTransferRequest request, ServiceMethodCallback<CamiproTransferReply> callback);
}
