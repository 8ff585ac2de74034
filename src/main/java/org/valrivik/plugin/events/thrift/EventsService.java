/*
 * Declares the asynchronous calls of the events service. Each method takes a request struct and
 * delivers its typed reply through a Thrifty ServiceMethodCallback instead of returning it.
 */
package org.valrivik.plugin.events.thrift;

import com.microsoft.thrifty.service.ServiceMethodCallback;

public interface EventsService {
  void getEventItem(EventItemRequest iRequest, ServiceMethodCallback<EventItemReply> callback);

  void getEventPool(EventPoolRequest iRequest, ServiceMethodCallback<EventPoolReply> callback);

  void exchangeContacts(ExchangeRequest iRequest, ServiceMethodCallback<ExchangeReply> callback);

  void sendStarredItemsByEmail(SendEmailRequest iRequest, ServiceMethodCallback<SendEmailReply> callback);

  void adminSendRegistrationEmail(AdminSendRegEmailRequest iRequest, ServiceMethodCallback<AdminSendRegEmailReply> callback);

  /**
   * The calls ending in 2 use their own request and reply types, so values built for the earlier
   * calls cannot be passed to them.
   */
  void getEventItem2(EventItemRequest2 request, ServiceMethodCallback<EventItemReply2> callback);

  void getEventPool2(EventPoolRequest2 request, ServiceMethodCallback<EventPoolReply2> callback);

  void setEventItemReminderSettings2(EventItemReminderSettingsRequest2 request,
      ServiceMethodCallback<EventItemReminderSettingsReply2> callback);
}
