/*
 * Implements CommunicationService by wrapping each operation in its own MethodCall subclass and
 * passing it to AsyncClientBase.enqueue, which performs the call over the given Protocol and
 * reports the outcome to the caller's callback. On the way out every call writes an "args" struct
 * that is either empty or holds the request in field 1. On the way back every call reads a result
 * struct, keeps field 0 when it is a struct, decodes it with the reply type's ADAPTER, skips every
 * other field, and throws a ThriftException of kind MISSING_RESULT if field 0 never appeared. The
 * method name given to each call's super constructor identifies the remote operation.
 */
package org.valrivik.plugin.communication.thrift;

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
 * Async client for {@link org.valrivik.plugin.communication.thrift.CommunicationService}
 */
public class CommunicationServiceClient extends AsyncClientBase implements CommunicationService {
  /**
   * The protocol is used for both sending and receiving; the listener goes to AsyncClientBase
   * unchanged.
   */
  public CommunicationServiceClient(Protocol protocol, Listener listener) {
    super(protocol, listener);
  }

  @Override
  public void getCommGlobalSettings(ServiceMethodCallback<CommGlobalSettingsReply> callback) {
    // enqueue returns without waiting; the reply or failure reaches the callback later, so callers
    // must not expect a result when this method returns.
    enqueue(new GetCommGlobalSettingsCall(callback));
  }

  @Override
  public void setCommGlobalSettings(CommGlobalSettingsRequest request, ServiceMethodCallback<CommStatusReply> callback) {
    // The call object's constructor rejects a null request here, on the calling thread, before
    // anything is queued.
    enqueue(new SetCommGlobalSettingsCall(request, callback));
  }

  @Override
  public void getCommTabs(ServiceMethodCallback<CommTabsReply> callback) {
    enqueue(new GetCommTabsCall(callback));
  }

  @Override
  public void getCommMessages(CommMessagesRequest request, ServiceMethodCallback<CommEntriesReply> callback) {
    enqueue(new GetCommMessagesCall(request, callback));
  }

  @Override
  public void getCommGroups(ServiceMethodCallback<CommEntriesReply> callback) {
    enqueue(new GetCommGroupsCall(callback));
  }

  @Override
  public void getCommMessage(CommEntryIdRequest request, ServiceMethodCallback<CommMessageReply> callback) {
    enqueue(new GetCommMessageCall(request, callback));
  }

  @Override
  public void getCommGroup(CommMessagesRequest request, ServiceMethodCallback<CommEntriesReply> callback) {
    enqueue(new GetCommGroupCall(request, callback));
  }

  @Override
  public void updateCommMessageProperties(CommMessagePropertiesRequest request, ServiceMethodCallback<CommStatusReply> callback) {
    enqueue(new UpdateCommMessagePropertiesCall(request, callback));
  }

  @Override
  public void updateCommGroupSubscription(CommGroupSubscriptionRequest request, ServiceMethodCallback<CommStatusReply> callback) {
    enqueue(new UpdateCommGroupSubscriptionCall(request, callback));
  }

  @Override
  public void searchCommMessages(CommSearchRequest request, ServiceMethodCallback<CommEntriesReply> callback) {
    enqueue(new SearchCommMessagesCall(request, callback));
  }

  @Override
  public void searchCommGroups(CommSearchRequest request, ServiceMethodCallback<CommEntriesReply> callback) {
    enqueue(new SearchCommGroupsCall(request, callback));
  }

  @Override
  public void browseCommGroups(ServiceMethodCallback<CommTreeReply> callback) {
    enqueue(new BrowseCommGroupsCall(callback));
  }

  @Override
  public void getDraft(CommGetDraftRequest request, ServiceMethodCallback<CommGetDraftReply> callback) {
    enqueue(new GetDraftCall(request, callback));
  }

  @Override
  public void saveDraft(CommSaveDraftRequest request, ServiceMethodCallback<CommStatusReply> callback) {
    enqueue(new SaveDraftCall(request, callback));
  }

  /**
   * Call object for the operation without arguments that fetches global settings; send writes an
   * empty argument struct and receive expects the settings reply in field 0.
   */
  public static final class GetCommGlobalSettingsCall extends MethodCall<CommGlobalSettingsReply> {

    public GetCommGlobalSettingsCall(ServiceMethodCallback<CommGlobalSettingsReply> callback) {
      // The name string must match the remote method name exactly, and TMessageType.CALL marks
      // this as a request that expects a reply.
      super("getCommGlobalSettings", TMessageType.CALL, callback);
    }

    @Override
    public void send(Protocol protocol) throws IOException {
      // Even with no arguments an args struct is written, header then stop marker, because the
      // receiving side reads one struct per call.
      protocol.writeStructBegin("args");
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CommGlobalSettingsReply receive(Protocol protocol, MessageMetadata metadata) throws Exception {
      // null marks that no result field has been seen yet; the check after the loop depends on it.
      CommGlobalSettingsReply result = null;
      protocol.readStructBegin();
      // Reads fields until the stop marker; each readFieldBegin is paired with a readFieldEnd so
      // the protocol stays aligned on the next field.
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        // Field id 0 holds the successful result. If it arrives twice, the later value replaces
        // the earlier one.
        if (field.fieldId == 0 && field.typeId == TType.STRUCT) {
          result = CommGlobalSettingsReply.ADAPTER.read(protocol);
        } else {
          // Any other field id, or field 0 with a non-struct type, is skipped by type. For
          // example, a result struct holding only a field with id 1 ends the loop with result
          // still null.
          ProtocolUtil.skip(protocol, field.typeId);
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      if (result == null) {
        // Raised when the result struct carried no usable field 0, so the callback gets an error
        // rather than a null reply.
        throw new ThriftException(ThriftException.Kind.MISSING_RESULT, "Missing result");
      }
      return result;
    }
  }

  /**
   * Sends a settings request in field 1 and expects a status reply in field 0.
   */
  public static final class SetCommGlobalSettingsCall extends MethodCall<CommStatusReply> {
    public final CommGlobalSettingsRequest request;

    public SetCommGlobalSettingsCall(CommGlobalSettingsRequest request, ServiceMethodCallback<CommStatusReply> callback) {
      super("setCommGlobalSettings", TMessageType.CALL, callback);
      // requireNonNull throws NullPointerException with message "request" at construction, so send
      // never writes a null struct.
      this.request = Objects.requireNonNull(request, "request");
    }

    @Override
    public void send(Protocol protocol) throws IOException {
      protocol.writeStructBegin("args");
      // Field id 1 with type STRUCT is where the request goes; the remote side must use the same
      // id for this argument.
      protocol.writeFieldBegin("request", 1, TType.STRUCT);
      // The request's own adapter writes its fields nested inside field 1.
      CommGlobalSettingsRequest.ADAPTER.write(protocol, this.request);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CommStatusReply receive(Protocol protocol, MessageMetadata metadata) throws Exception {
      CommStatusReply result = null;
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        if (field.fieldId == 0 && field.typeId == TType.STRUCT) {
          result = CommStatusReply.ADAPTER.read(protocol);
        } else {
          ProtocolUtil.skip(protocol, field.typeId);
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // A status reply is still required; an empty result struct is an error for this call as
      // well.
      if (result == null) {
        throw new ThriftException(ThriftException.Kind.MISSING_RESULT, "Missing result");
      }
      return result;
    }
  }

  /**
   * Same empty-args pattern as the global settings call, decoding a CommTabsReply from field 0.
   */
  public static final class GetCommTabsCall extends MethodCall<CommTabsReply> {

    public GetCommTabsCall(ServiceMethodCallback<CommTabsReply> callback) {
      super("getCommTabs", TMessageType.CALL, callback);
    }

    @Override
    public void send(Protocol protocol) throws IOException {
      protocol.writeStructBegin("args");
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CommTabsReply receive(Protocol protocol, MessageMetadata metadata) throws Exception {
      CommTabsReply result = null;
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        if (field.fieldId == 0 && field.typeId == TType.STRUCT) {
          result = CommTabsReply.ADAPTER.read(protocol);
        } else {
          ProtocolUtil.skip(protocol, field.typeId);
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      if (result == null) {
        throw new ThriftException(ThriftException.Kind.MISSING_RESULT, "Missing result");
      }
      return result;
    }
  }

  /**
   * Carries a CommMessagesRequest and decodes the listing into a CommEntriesReply.
   */
  public static final class GetCommMessagesCall extends MethodCall<CommEntriesReply> {
    public final CommMessagesRequest request;

    public GetCommMessagesCall(CommMessagesRequest request, ServiceMethodCallback<CommEntriesReply> callback) {
      super("getCommMessages", TMessageType.CALL, callback);
      this.request = Objects.requireNonNull(request, "request");
    }

    @Override
    public void send(Protocol protocol) throws IOException {
      protocol.writeStructBegin("args");
      protocol.writeFieldBegin("request", 1, TType.STRUCT);
      // Nested write of the request inside field 1, bracketed by writeFieldBegin and
      // writeFieldEnd.
      CommMessagesRequest.ADAPTER.write(protocol, this.request);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CommEntriesReply receive(Protocol protocol, MessageMetadata metadata) throws Exception {
      CommEntriesReply result = null;
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        if (field.fieldId == 0 && field.typeId == TType.STRUCT) {
          // Only a struct-typed field 0 is decoded; CommEntriesReply.ADAPTER consumes exactly that
          // nested struct.
          result = CommEntriesReply.ADAPTER.read(protocol);
        } else {
          ProtocolUtil.skip(protocol, field.typeId);
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      if (result == null) {
        throw new ThriftException(ThriftException.Kind.MISSING_RESULT, "Missing result");
      }
      return result;
    }
  }

  /**
   * Takes no request; the result is a CommEntriesReply from field 0 as in the message listing.
   */
  public static final class GetCommGroupsCall extends MethodCall<CommEntriesReply> {

    public GetCommGroupsCall(ServiceMethodCallback<CommEntriesReply> callback) {
      super("getCommGroups", TMessageType.CALL, callback);
    }

    @Override
    public void send(Protocol protocol) throws IOException {
      protocol.writeStructBegin("args");
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CommEntriesReply receive(Protocol protocol, MessageMetadata metadata) throws Exception {
      CommEntriesReply result = null;
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        if (field.fieldId == 0 && field.typeId == TType.STRUCT) {
          result = CommEntriesReply.ADAPTER.read(protocol);
        } else {
          ProtocolUtil.skip(protocol, field.typeId);
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      if (result == null) {
        throw new ThriftException(ThriftException.Kind.MISSING_RESULT, "Missing result");
      }
      return result;
    }
  }

  /**
   * Sends a CommEntryIdRequest and expects a single CommMessageReply.
   */
  public static final class GetCommMessageCall extends MethodCall<CommMessageReply> {
    public final CommEntryIdRequest request;

    public GetCommMessageCall(CommEntryIdRequest request, ServiceMethodCallback<CommMessageReply> callback) {
      super("getCommMessage", TMessageType.CALL, callback);
      this.request = Objects.requireNonNull(request, "request");
    }

    @Override
    public void send(Protocol protocol) throws IOException {
      protocol.writeStructBegin("args");
      protocol.writeFieldBegin("request", 1, TType.STRUCT);
      CommEntryIdRequest.ADAPTER.write(protocol, this.request);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CommMessageReply receive(Protocol protocol, MessageMetadata metadata) throws Exception {
      CommMessageReply result = null;
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        if (field.fieldId == 0 && field.typeId == TType.STRUCT) {
          // A struct-typed field 0 is decoded as CommMessageReply; anything else falls to the skip
          // branch.
          result = CommMessageReply.ADAPTER.read(protocol);
        } else {
          ProtocolUtil.skip(protocol, field.typeId);
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      if (result == null) {
        throw new ThriftException(ThriftException.Kind.MISSING_RESULT, "Missing result");
      }
      return result;
    }
  }

  /**
   * Uses CommMessagesRequest just as the message listing call does; only the remote method name
   * differs.
   */
  public static final class GetCommGroupCall extends MethodCall<CommEntriesReply> {
    public final CommMessagesRequest request;

    public GetCommGroupCall(CommMessagesRequest request, ServiceMethodCallback<CommEntriesReply> callback) {
      // Dispatch depends on "getCommGroup" here, since the request and reply types alone do not
      // distinguish this call from getCommMessages.
      super("getCommGroup", TMessageType.CALL, callback);
      this.request = Objects.requireNonNull(request, "request");
    }

    @Override
    public void send(Protocol protocol) throws IOException {
      protocol.writeStructBegin("args");
      protocol.writeFieldBegin("request", 1, TType.STRUCT);
      CommMessagesRequest.ADAPTER.write(protocol, this.request);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CommEntriesReply receive(Protocol protocol, MessageMetadata metadata) throws Exception {
      CommEntriesReply result = null;
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        if (field.fieldId == 0 && field.typeId == TType.STRUCT) {
          result = CommEntriesReply.ADAPTER.read(protocol);
        } else {
          ProtocolUtil.skip(protocol, field.typeId);
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      if (result == null) {
        throw new ThriftException(ThriftException.Kind.MISSING_RESULT, "Missing result");
      }
      return result;
    }
  }

  /**
   * Sends a property update and expects a CommStatusReply; the request is fixed at construction in
   * a final field.
   */
  public static final class UpdateCommMessagePropertiesCall extends MethodCall<CommStatusReply> {
    public final CommMessagePropertiesRequest request;

    public UpdateCommMessagePropertiesCall(CommMessagePropertiesRequest request, ServiceMethodCallback<CommStatusReply> callback) {
      super("updateCommMessageProperties", TMessageType.CALL, callback);
      this.request = Objects.requireNonNull(request, "request");
    }

    @Override
    public void send(Protocol protocol) throws IOException {
      protocol.writeStructBegin("args");
      protocol.writeFieldBegin("request", 1, TType.STRUCT);
      CommMessagePropertiesRequest.ADAPTER.write(protocol, this.request);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CommStatusReply receive(Protocol protocol, MessageMetadata metadata) throws Exception {
      CommStatusReply result = null;
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        if (field.fieldId == 0 && field.typeId == TType.STRUCT) {
          // The status reply is decoded with CommStatusReply.ADAPTER, the same one the other set,
          // update and save calls use.
          result = CommStatusReply.ADAPTER.read(protocol);
        } else {
          ProtocolUtil.skip(protocol, field.typeId);
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      if (result == null) {
        throw new ThriftException(ThriftException.Kind.MISSING_RESULT, "Missing result");
      }
      return result;
    }
  }

  /**
   * Sends a subscription change and decodes a CommStatusReply from field 0.
   */
  public static final class UpdateCommGroupSubscriptionCall extends MethodCall<CommStatusReply> {
    public final CommGroupSubscriptionRequest request;

    public UpdateCommGroupSubscriptionCall(CommGroupSubscriptionRequest request, ServiceMethodCallback<CommStatusReply> callback) {
      super("updateCommGroupSubscription", TMessageType.CALL, callback);
      this.request = Objects.requireNonNull(request, "request");
    }

    @Override
    public void send(Protocol protocol) throws IOException {
      protocol.writeStructBegin("args");
      protocol.writeFieldBegin("request", 1, TType.STRUCT);
      // The subscription request's adapter writes it as the nested struct of field 1.
      CommGroupSubscriptionRequest.ADAPTER.write(protocol, this.request);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CommStatusReply receive(Protocol protocol, MessageMetadata metadata) throws Exception {
      CommStatusReply result = null;
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        if (field.fieldId == 0 && field.typeId == TType.STRUCT) {
          result = CommStatusReply.ADAPTER.read(protocol);
        } else {
          ProtocolUtil.skip(protocol, field.typeId);
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      if (result == null) {
        throw new ThriftException(ThriftException.Kind.MISSING_RESULT, "Missing result");
      }
      return result;
    }
  }

  /**
   * Sends a CommSearchRequest and decodes the matches into a CommEntriesReply.
   */
  public static final class SearchCommMessagesCall extends MethodCall<CommEntriesReply> {
    public final CommSearchRequest request;

    public SearchCommMessagesCall(CommSearchRequest request, ServiceMethodCallback<CommEntriesReply> callback) {
      // This call and the group search share request and reply types, so only this method name
      // tells the remote side which search to run.
      super("searchCommMessages", TMessageType.CALL, callback);
      this.request = Objects.requireNonNull(request, "request");
    }

    @Override
    public void send(Protocol protocol) throws IOException {
      protocol.writeStructBegin("args");
      protocol.writeFieldBegin("request", 1, TType.STRUCT);
      CommSearchRequest.ADAPTER.write(protocol, this.request);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CommEntriesReply receive(Protocol protocol, MessageMetadata metadata) throws Exception {
      CommEntriesReply result = null;
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        if (field.fieldId == 0 && field.typeId == TType.STRUCT) {
          result = CommEntriesReply.ADAPTER.read(protocol);
        } else {
          ProtocolUtil.skip(protocol, field.typeId);
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      if (result == null) {
        throw new ThriftException(ThriftException.Kind.MISSING_RESULT, "Missing result");
      }
      return result;
    }
  }

  /**
   * Same shape as the message search, with method name "searchCommGroups".
   */
  public static final class SearchCommGroupsCall extends MethodCall<CommEntriesReply> {
    public final CommSearchRequest request;

    public SearchCommGroupsCall(CommSearchRequest request, ServiceMethodCallback<CommEntriesReply> callback) {
      super("searchCommGroups", TMessageType.CALL, callback);
      this.request = Objects.requireNonNull(request, "request");
    }

    @Override
    public void send(Protocol protocol) throws IOException {
      protocol.writeStructBegin("args");
      protocol.writeFieldBegin("request", 1, TType.STRUCT);
      CommSearchRequest.ADAPTER.write(protocol, this.request);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CommEntriesReply receive(Protocol protocol, MessageMetadata metadata) throws Exception {
      CommEntriesReply result = null;
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        if (field.fieldId == 0 && field.typeId == TType.STRUCT) {
          result = CommEntriesReply.ADAPTER.read(protocol);
        } else {
          ProtocolUtil.skip(protocol, field.typeId);
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      if (result == null) {
        throw new ThriftException(ThriftException.Kind.MISSING_RESULT, "Missing result");
      }
      return result;
    }
  }

  /**
   * Takes no request and expects a CommTreeReply in field 0.
   */
  public static final class BrowseCommGroupsCall extends MethodCall<CommTreeReply> {

    public BrowseCommGroupsCall(ServiceMethodCallback<CommTreeReply> callback) {
      super("browseCommGroups", TMessageType.CALL, callback);
    }

    @Override
    public void send(Protocol protocol) throws IOException {
      protocol.writeStructBegin("args");
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CommTreeReply receive(Protocol protocol, MessageMetadata metadata) throws Exception {
      CommTreeReply result = null;
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        if (field.fieldId == 0 && field.typeId == TType.STRUCT) {
          // CommTreeReply's adapter itself throws if the nested struct lacks a recognised status,
          // so a reply can fail here even when field 0 is present.
          result = CommTreeReply.ADAPTER.read(protocol);
        } else {
          ProtocolUtil.skip(protocol, field.typeId);
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      if (result == null) {
        throw new ThriftException(ThriftException.Kind.MISSING_RESULT, "Missing result");
      }
      return result;
    }
  }

  /**
   * Sends a CommGetDraftRequest and expects a CommGetDraftReply in field 0.
   */
  public static final class GetDraftCall extends MethodCall<CommGetDraftReply> {
    public final CommGetDraftRequest request;

    public GetDraftCall(CommGetDraftRequest request, ServiceMethodCallback<CommGetDraftReply> callback) {
      super("getDraft", TMessageType.CALL, callback);
      this.request = Objects.requireNonNull(request, "request");
    }

    @Override
    public void send(Protocol protocol) throws IOException {
      protocol.writeStructBegin("args");
      protocol.writeFieldBegin("request", 1, TType.STRUCT);
      CommGetDraftRequest.ADAPTER.write(protocol, this.request);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CommGetDraftReply receive(Protocol protocol, MessageMetadata metadata) throws Exception {
      CommGetDraftReply result = null;
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        if (field.fieldId == 0 && field.typeId == TType.STRUCT) {
          result = CommGetDraftReply.ADAPTER.read(protocol);
        } else {
          ProtocolUtil.skip(protocol, field.typeId);
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // A missing draft reply is treated the same as in every other call: a MISSING_RESULT
      // ThriftException.
      if (result == null) {
        throw new ThriftException(ThriftException.Kind.MISSING_RESULT, "Missing result");
      }
      return result;
    }
  }

  /**
   * Sends a CommSaveDraftRequest and expects a CommStatusReply.
   */
  public static final class SaveDraftCall extends MethodCall<CommStatusReply> {
    public final CommSaveDraftRequest request;

    public SaveDraftCall(CommSaveDraftRequest request, ServiceMethodCallback<CommStatusReply> callback) {
      super("saveDraft", TMessageType.CALL, callback);
      this.request = Objects.requireNonNull(request, "request");
    }

    @Override
    public void send(Protocol protocol) throws IOException {
      protocol.writeStructBegin("args");
      protocol.writeFieldBegin("request", 1, TType.STRUCT);
      // The draft is written through its adapter as field 1 of the args struct, followed by the
      // stop marker.
      CommSaveDraftRequest.ADAPTER.write(protocol, this.request);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CommStatusReply receive(Protocol protocol, MessageMetadata metadata) throws Exception {
      CommStatusReply result = null;
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        if (field.fieldId == 0 && field.typeId == TType.STRUCT) {
          result = CommStatusReply.ADAPTER.read(protocol);
        } else {
          ProtocolUtil.skip(protocol, field.typeId);
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Without a struct-typed field 0 the save reports MISSING_RESULT to its callback instead of
      // a status.
      if (result == null) {
        throw new ThriftException(ThriftException.Kind.MISSING_RESULT, "Missing result");
      }
      return result;
    }
  }
}
