/*
 * An asynchronous service contract: each operation returns nothing and delivers its typed reply,
 * or a failure, through the ServiceMethodCallback it is given. Ten operations also take one
 * request struct. CommStatusReply answers the set, update and save operations, and
 * CommEntriesReply answers the message and group listings and searches.
 */
package org.valrivik.plugin.communication.thrift;

import com.microsoft.thrifty.service.ServiceMethodCallback;

public interface CommunicationService {
  void getCommGlobalSettings(ServiceMethodCallback<CommGlobalSettingsReply> callback);

  void setCommGlobalSettings(CommGlobalSettingsRequest request, ServiceMethodCallback<CommStatusReply> callback);

  void getCommTabs(ServiceMethodCallback<CommTabsReply> callback);

  void getCommMessages(CommMessagesRequest request, ServiceMethodCallback<CommEntriesReply> callback);

  void getCommGroups(ServiceMethodCallback<CommEntriesReply> callback);

  void getCommMessage(CommEntryIdRequest request, ServiceMethodCallback<CommMessageReply> callback);

  /**
   * Takes the same request type as getCommMessages.
   */
  void getCommGroup(CommMessagesRequest request, ServiceMethodCallback<CommEntriesReply> callback);

  void updateCommMessageProperties(CommMessagePropertiesRequest request, ServiceMethodCallback<CommStatusReply> callback);

  void updateCommGroupSubscription(CommGroupSubscriptionRequest request, ServiceMethodCallback<CommStatusReply> callback);

  void searchCommMessages(CommSearchRequest request, ServiceMethodCallback<CommEntriesReply> callback);

  void searchCommGroups(CommSearchRequest request, ServiceMethodCallback<CommEntriesReply> callback);

  /**
   * Takes no request; the reply type is CommTreeReply.
   */
  void browseCommGroups(ServiceMethodCallback<CommTreeReply> callback);

  void getDraft(CommGetDraftRequest request, ServiceMethodCallback<CommGetDraftReply> callback);

  void saveDraft(CommSaveDraftRequest request, ServiceMethodCallback<CommStatusReply> callback);
}
