/*
 * Client side of a Thrift service built on the Thrifty library. Each service method wraps its
 * request and callback in its own MethodCall subclass and passes it to enqueue from
 * AsyncClientBase, which then drives the call. Every call object holds one non-null request struct
 * and writes it in send as field 1 of an args struct. In receive it accepts only field 0 of STRUCT
 * type from the result struct as the reply. All eight call classes share this shape and differ
 * only in method name, request type and reply type, and none keeps state beyond its request.
 */
package org.valrivik.plugin.events.thrift;

import com.microsoft.thrifty.TType;
import com.microsoft.thrifty.ThriftException;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.MessageMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.service.AsyncClientBase;
import com.microsoft.thrifty.service.MethodCall;
import com.microsoft.thrifty.service.ServiceMethodCallback;
import com.microsoft.thrifty.service.TMessageType;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;
import java.util.Objects;

/**
 * Implements EventsService by turning each interface method into a queued call object. No method
 * here returns a reply; the reply or the failure reaches the caller only through the callback
 * passed in.
 */
public class EventsServiceClient extends AsyncClientBase implements EventsService {

  /**
   * Both arguments go straight to AsyncClientBase, and no code in this class reads the listener
   * again.
   */
  public EventsServiceClient(
      Protocol protocol,
      Listener listener) {
    super(protocol, listener);
  }

  @Override
  public void getEventItem(
      EventItemRequest iRequest,
      ServiceMethodCallback<EventItemReply> callback) {
    // The call object runs its null check in the constructor, on the caller's thread. A null
    // request therefore throws NullPointerException here, before anything is queued.
    enqueue(new GetEventItemCall(iRequest, callback));
  }

  @Override
  public void getEventPool(
      EventPoolRequest iRequest,
      ServiceMethodCallback<EventPoolReply> callback) {
    enqueue(new GetEventPoolCall(iRequest, callback));
  }

  @Override
  public void exchangeContacts(
      ExchangeRequest iRequest,
      ServiceMethodCallback<ExchangeReply> callback) {
    enqueue(new ExchangeContactsCall(iRequest, callback));
  }

  @Override
  public void sendStarredItemsByEmail(
      SendEmailRequest iRequest,
      ServiceMethodCallback<SendEmailReply> callback) {
    enqueue(new SendStarredItemsByEmailCall(iRequest, callback));
  }

  @Override
  public void adminSendRegistrationEmail(
      AdminSendRegEmailRequest iRequest,
      ServiceMethodCallback<AdminSendRegEmailReply> callback) {
    enqueue(new AdminSendRegistrationEmailCall(iRequest, callback));
  }

  @Override
  public void getEventItem2(
      EventItemRequest2 request,
      ServiceMethodCallback<EventItemReply2> callback) {
    // The 2 variants name their parameter request rather than iRequest, but both naming styles go
    // out as field id 1 of type STRUCT.
    enqueue(new GetEventItem2Call(request, callback));
  }

  @Override
  public void getEventPool2(
      EventPoolRequest2 request,
      ServiceMethodCallback<EventPoolReply2> callback) {
    enqueue(new GetEventPool2Call(request, callback));
  }

  @Override
  public void setEventItemReminderSettings2(
      EventItemReminderSettingsRequest2 request,
      ServiceMethodCallback<EventItemReminderSettingsReply2> callback) {
    enqueue(new SetEventItemReminderSettings2Call(request, callback));
  }

  /**
   * Wire form of setEventItemReminderSettings2. The base class calls send to write the argument
   * struct, then receive to decode the reply body into the result that reaches the callback.
   */
  public static final class SetEventItemReminderSettings2Call extends MethodCall<EventItemReminderSettingsReply2> {
    /**
     * Set once in the constructor and never null afterwards, so send can write it without a check.
     */
    public final EventItemReminderSettingsRequest2 request;

    @Override
    public void send(Protocol mProtocol) throws IOException {
      // The argument struct carries one STRUCT field with id 1. The id and the type must match
      // what the server declares for this argument, or the server will skip the field and see no
      // request.
      mProtocol.writeStructBegin("args");
      mProtocol.writeFieldBegin("request", 1, TType.STRUCT);
      EventItemReminderSettingsRequest2.ADAPTER.write(mProtocol, request);
      mProtocol.writeFieldEnd();
      // The stop marker ends the field list; without it the server would read the following bytes
      // as another field header.
      mProtocol.writeFieldStop();
      mProtocol.writeStructEnd();
    }

    @Override
    public EventItemReminderSettingsReply2 receive(Protocol mProtocol, MessageMetadata metadata) throws Exception {
      // Reads fields until STOP and keeps the last STRUCT found under id 0. Unknown ids and wrong
      // types are skipped rather than rejected, so a newer server that adds fields still decodes.
      mProtocol.readStructBegin();
      EventItemReminderSettingsReply2 localReturn = null;
      while (true) {
        FieldMetadata field = mProtocol.readFieldBegin();
        // STOP carries no field id or body, so the loop must leave before the switch and before
        // readFieldEnd.
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          // Id 0 is the slot for the method's normal return value in a Thrift result struct.
          case 0:
            if (field.typeId == TType.STRUCT) {
              localReturn = EventItemReminderSettingsReply2.ADAPTER.read(mProtocol);
              break;
            } else {
              // Id 0 with an unexpected type, for example I32, is consumed and ignored, which
              // leaves localReturn null.
              ProtocolUtil.skip(mProtocol, field.typeId);
              break;
            }
          default:
            // Every other id is skipped, including any exception field the server may send. Such a
            // reply therefore ends in the missing-result error below instead of a typed exception.
            ProtocolUtil.skip(mProtocol, field.typeId);
        }
        // Runs for read and skipped fields alike, so each readFieldBegin is paired with one
        // readFieldEnd.
        mProtocol.readFieldEnd();
      }
      mProtocol.readStructEnd();
      // Example: fields (0, STRUCT) then STOP returns the decoded reply; a lone STOP, or only (1,
      // STRUCT), reaches the throw.
      if (localReturn != null) {return localReturn;}
      throw new ThriftException(ThriftException.Kind.MISSING_RESULT, "Missing result");
    }

    public SetEventItemReminderSettings2Call(
        EventItemReminderSettingsRequest2 request,
        ServiceMethodCallback<EventItemReminderSettingsReply2> callback) {
      // A CALL message, so the server is expected to answer with a reply. The method name must
      // match the server's method name exactly, because the server dispatches on it.
      super("setEventItemReminderSettings2", TMessageType.CALL, callback);
      // The check comes after super because Java requires the super call to be the first
      // statement, and it still fails before the call can be queued.
      Objects.requireNonNull(request, "request");
      this.request = request;
    }
  }

  /**
   * Same layout as the other call classes, for getEventPool2 with EventPoolRequest2 in and
   * EventPoolReply2 out.
   */
  public static final class GetEventPool2Call extends MethodCall<EventPoolReply2> {
    public final EventPoolRequest2 request;

    @Override
    public void send(Protocol mProtocol) throws IOException {
      mProtocol.writeStructBegin("args");
      mProtocol.writeFieldBegin("request", 1, TType.STRUCT);
      // The request struct is written by its generated adapter, nested inside field 1.
      EventPoolRequest2.ADAPTER.write(mProtocol, request);
      mProtocol.writeFieldEnd();
      mProtocol.writeFieldStop();
      mProtocol.writeStructEnd();
    }

    @Override
    public EventPoolReply2 receive(Protocol mProtocol, MessageMetadata metadata) throws Exception {
      // Same field loop as the other calls: only (0, STRUCT) yields a result, and everything else
      // is skipped.
      mProtocol.readStructBegin();
      EventPoolReply2 localReturn = null;
      while (true) {
        FieldMetadata field = mProtocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 0:
            if (field.typeId == TType.STRUCT) {
              localReturn = EventPoolReply2.ADAPTER.read(mProtocol);
              break;
            } else {
              ProtocolUtil.skip(mProtocol, field.typeId);
              break;
            }
          default:
            ProtocolUtil.skip(mProtocol, field.typeId);
        }
        mProtocol.readFieldEnd();
      }
      mProtocol.readStructEnd();
      if (localReturn != null) {return localReturn;}
      // Reached when the reply has no usable id 0 field. The exception goes to the base class
      // rather than returning null to the callback.
      throw new ThriftException(ThriftException.Kind.MISSING_RESULT, "Missing result");
    }

    public GetEventPool2Call(
        EventPoolRequest2 request,
        ServiceMethodCallback<EventPoolReply2> callback) {
      // The name string is what the server dispatches on, so it must stay identical to the
      // server-side method name.
      super("getEventPool2", TMessageType.CALL, callback);
      Objects.requireNonNull(request, "request");
      this.request = request;
    }
  }

  /**
   * Call object for getEventItem2, which pairs EventItemRequest2 with EventItemReply2.
   */
  public static final class GetEventItem2Call extends MethodCall<EventItemReply2> {
    public final EventItemRequest2 request;

    @Override
    public void send(Protocol mProtocol) throws IOException {
      mProtocol.writeStructBegin("args");
      mProtocol.writeFieldBegin("request", 1, TType.STRUCT);
      EventItemRequest2.ADAPTER.write(mProtocol, request);
      mProtocol.writeFieldEnd();
      mProtocol.writeFieldStop();
      mProtocol.writeStructEnd();
    }

    @Override
    public EventItemReply2 receive(Protocol mProtocol, MessageMetadata metadata) throws Exception {
      mProtocol.readStructBegin();
      EventItemReply2 localReturn = null;
      while (true) {
        FieldMetadata field = mProtocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 0:
            if (field.typeId == TType.STRUCT) {
              localReturn = EventItemReply2.ADAPTER.read(mProtocol);
              break;
            } else {
              ProtocolUtil.skip(mProtocol, field.typeId);
              break;
            }
          default:
            ProtocolUtil.skip(mProtocol, field.typeId);
        }
        mProtocol.readFieldEnd();
      }
      mProtocol.readStructEnd();
      // A non-null value here means at least one (0, STRUCT) field was read. If id 0 appears
      // twice, the later one wins.
      if (localReturn != null) {return localReturn;}
      throw new ThriftException(ThriftException.Kind.MISSING_RESULT, "Missing result");
    }

    public GetEventItem2Call(
        EventItemRequest2 request,
        ServiceMethodCallback<EventItemReply2> callback) {
      super("getEventItem2", TMessageType.CALL, callback);
      Objects.requireNonNull(request, "request");
      this.request = request;
    }
  }

  /**
   * Call object for adminSendRegistrationEmail. Its field is named iRequest, and the name is also
   * passed to writeFieldBegin.
   */
  public static final class AdminSendRegistrationEmailCall extends MethodCall<AdminSendRegEmailReply> {
    public final AdminSendRegEmailRequest iRequest;

    @Override
    public void send(Protocol mProtocol) throws IOException {
      mProtocol.writeStructBegin("args");
      // Id 1 and TType.STRUCT must match the server's argument declaration, just as in the other
      // calls.
      mProtocol.writeFieldBegin("iRequest", 1, TType.STRUCT);
      AdminSendRegEmailRequest.ADAPTER.write(mProtocol, iRequest);
      mProtocol.writeFieldEnd();
      mProtocol.writeFieldStop();
      mProtocol.writeStructEnd();
    }

    @Override
    public AdminSendRegEmailReply receive(Protocol mProtocol, MessageMetadata metadata) throws Exception {
      mProtocol.readStructBegin();
      AdminSendRegEmailReply localReturn = null;
      while (true) {
        FieldMetadata field = mProtocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 0:
            if (field.typeId == TType.STRUCT) {
              localReturn = AdminSendRegEmailReply.ADAPTER.read(mProtocol);
              break;
            } else {
              ProtocolUtil.skip(mProtocol, field.typeId);
              break;
            }
          default:
            ProtocolUtil.skip(mProtocol, field.typeId);
        }
        mProtocol.readFieldEnd();
      }
      mProtocol.readStructEnd();
      if (localReturn != null) {return localReturn;}
      throw new ThriftException(ThriftException.Kind.MISSING_RESULT, "Missing result");
    }

    public AdminSendRegistrationEmailCall(
        AdminSendRegEmailRequest iRequest,
        ServiceMethodCallback<AdminSendRegEmailReply> callback) {
      super("adminSendRegistrationEmail", TMessageType.CALL, callback);
      // The message given to requireNonNull names the parameter, so a failure points at iRequest.
      Objects.requireNonNull(iRequest, "iRequest");
      this.iRequest = iRequest;
    }
  }

  /**
   * Call object for sendStarredItemsByEmail, carrying a SendEmailRequest and expecting a
   * SendEmailReply.
   */
  public static final class SendStarredItemsByEmailCall extends MethodCall<SendEmailReply> {
    public final SendEmailRequest iRequest;

    @Override
    public void send(Protocol mProtocol) throws IOException {
      mProtocol.writeStructBegin("args");
      mProtocol.writeFieldBegin("iRequest", 1, TType.STRUCT);
      SendEmailRequest.ADAPTER.write(mProtocol, iRequest);
      mProtocol.writeFieldEnd();
      mProtocol.writeFieldStop();
      mProtocol.writeStructEnd();
    }

    @Override
    public SendEmailReply receive(Protocol mProtocol, MessageMetadata metadata) throws Exception {
      mProtocol.readStructBegin();
      SendEmailReply localReturn = null;
      while (true) {
        FieldMetadata field = mProtocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 0:
            if (field.typeId == TType.STRUCT) {
              localReturn = SendEmailReply.ADAPTER.read(mProtocol);
              break;
            } else {
              ProtocolUtil.skip(mProtocol, field.typeId);
              break;
            }
          default:
            // The last branch of the switch needs no break because control leaves the switch after
            // it anyway.
            ProtocolUtil.skip(mProtocol, field.typeId);
        }
        mProtocol.readFieldEnd();
      }
      mProtocol.readStructEnd();
      if (localReturn != null) {return localReturn;}
      throw new ThriftException(ThriftException.Kind.MISSING_RESULT, "Missing result");
    }

    public SendStarredItemsByEmailCall(
        SendEmailRequest iRequest,
        ServiceMethodCallback<SendEmailReply> callback) {
      super("sendStarredItemsByEmail", TMessageType.CALL, callback);
      Objects.requireNonNull(iRequest, "iRequest");
      this.iRequest = iRequest;
    }
  }

  /**
   * Call object for exchangeContacts, sending ExchangeRequest and expecting ExchangeReply.
   */
  public static final class ExchangeContactsCall extends MethodCall<ExchangeReply> {
    public final ExchangeRequest iRequest;

    @Override
    public void send(Protocol mProtocol) throws IOException {
      mProtocol.writeStructBegin("args");
      mProtocol.writeFieldBegin("iRequest", 1, TType.STRUCT);
      ExchangeRequest.ADAPTER.write(mProtocol, iRequest);
      mProtocol.writeFieldEnd();
      // Every send writes exactly one field before the stop marker, so the args struct never
      // varies in shape.
      mProtocol.writeFieldStop();
      mProtocol.writeStructEnd();
    }

    @Override
    public ExchangeReply receive(Protocol mProtocol, MessageMetadata metadata) throws Exception {
      mProtocol.readStructBegin();
      ExchangeReply localReturn = null;
      while (true) {
        FieldMetadata field = mProtocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 0:
            if (field.typeId == TType.STRUCT) {
              localReturn = ExchangeReply.ADAPTER.read(mProtocol);
              break;
            } else {
              ProtocolUtil.skip(mProtocol, field.typeId);
              break;
            }
          default:
            ProtocolUtil.skip(mProtocol, field.typeId);
        }
        // Each iteration consumes exactly one field, whether read or skipped, so the next
        // readFieldBegin starts at a field header.
        mProtocol.readFieldEnd();
      }
      mProtocol.readStructEnd();
      if (localReturn != null) {return localReturn;}
      throw new ThriftException(ThriftException.Kind.MISSING_RESULT, "Missing result");
    }

    public ExchangeContactsCall(
        ExchangeRequest iRequest,
        ServiceMethodCallback<ExchangeReply> callback) {
      super("exchangeContacts", TMessageType.CALL, callback);
      Objects.requireNonNull(iRequest, "iRequest");
      this.iRequest = iRequest;
    }
  }

  /**
   * Call object for the original getEventPool, distinct from getEventPool2 both in its method name
   * and in its request and reply types.
   */
  public static final class GetEventPoolCall extends MethodCall<EventPoolReply> {
    public final EventPoolRequest iRequest;

    @Override
    public void send(Protocol mProtocol) throws IOException {
      mProtocol.writeStructBegin("args");
      mProtocol.writeFieldBegin("iRequest", 1, TType.STRUCT);
      EventPoolRequest.ADAPTER.write(mProtocol, iRequest);
      mProtocol.writeFieldEnd();
      mProtocol.writeFieldStop();
      mProtocol.writeStructEnd();
    }

    @Override
    public EventPoolReply receive(Protocol mProtocol, MessageMetadata metadata) throws Exception {
      mProtocol.readStructBegin();
      EventPoolReply localReturn = null;
      while (true) {
        FieldMetadata field = mProtocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 0:
            if (field.typeId == TType.STRUCT) {
              localReturn = EventPoolReply.ADAPTER.read(mProtocol);
              break;
            } else {
              ProtocolUtil.skip(mProtocol, field.typeId);
              break;
            }
          default:
            ProtocolUtil.skip(mProtocol, field.typeId);
        }
        mProtocol.readFieldEnd();
      }
      mProtocol.readStructEnd();
      if (localReturn != null) {return localReturn;}
      // The message text is fixed; the Kind value is how callers can tell this failure apart.
      throw new ThriftException(ThriftException.Kind.MISSING_RESULT, "Missing result");
    }

    public GetEventPoolCall(
        EventPoolRequest iRequest,
        ServiceMethodCallback<EventPoolReply> callback) {
      // Like every call in this client, this is sent as CALL rather than ONEWAY, so a reply is
      // always awaited.
      super("getEventPool", TMessageType.CALL, callback);
      Objects.requireNonNull(iRequest, "iRequest");
      this.iRequest = iRequest;
    }
  }

  /**
   * Call object for the original getEventItem, using EventItemRequest and EventItemReply.
   */
  public static final class GetEventItemCall extends MethodCall<EventItemReply> {
    public final EventItemRequest iRequest;

    @Override
    public void send(Protocol mProtocol) throws IOException {
      mProtocol.writeStructBegin("args");
      mProtocol.writeFieldBegin("iRequest", 1, TType.STRUCT);
      EventItemRequest.ADAPTER.write(mProtocol, iRequest);
      mProtocol.writeFieldEnd();
      mProtocol.writeFieldStop();
      mProtocol.writeStructEnd();
    }

    @Override
    public EventItemReply receive(Protocol mProtocol, MessageMetadata metadata) throws Exception {
      mProtocol.readStructBegin();
      EventItemReply localReturn = null;
      while (true) {
        FieldMetadata field = mProtocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 0:
            if (field.typeId == TType.STRUCT) {
              // The adapter reads the whole nested struct, including its own stop marker, before
              // control returns to this loop.
              localReturn = EventItemReply.ADAPTER.read(mProtocol);
              break;
            } else {
              ProtocolUtil.skip(mProtocol, field.typeId);
              break;
            }
          default:
            ProtocolUtil.skip(mProtocol, field.typeId);
        }
        mProtocol.readFieldEnd();
      }
      mProtocol.readStructEnd();
      if (localReturn != null) {return localReturn;}
      throw new ThriftException(ThriftException.Kind.MISSING_RESULT, "Missing result");
    }

    public GetEventItemCall(
        EventItemRequest iRequest,
        ServiceMethodCallback<EventItemReply> callback) {
      super("getEventItem", TMessageType.CALL, callback);
      Objects.requireNonNull(iRequest, "iRequest");
      // The field is final and public, so after construction any code holding the call can read
      // the request but cannot replace it.
      this.iRequest = iRequest;
    }
  }
}
