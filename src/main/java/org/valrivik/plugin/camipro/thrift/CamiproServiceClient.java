/*
 * Implements the Camipro service operations as queued remote calls over a Thrifty protocol. Each
 * public method wraps its request and callback in its own MethodCall subclass and hands that
 * object to the base class queue. The queue later writes the call with send, reads the matching
 * reply with receive, and reports the outcome to the callback. Every send writes an args struct
 * whose only field, id 1, is the request, or no field at all for the two request-less calls. Every
 * receive accepts only field 0 holding the reply struct, and fails with a missing-result error
 * when it is absent.
 */
package org.valrivik.plugin.camipro.thrift;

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
 * Async client for {@link org.valrivik.plugin.camipro.thrift.CamiproService}
 */
public class CamiproServiceClient extends AsyncClientBase implements CamiproService {
  /**
   * The protocol carries both outgoing calls and incoming replies. The listener goes straight to
   * the base class, which uses it for the client as a whole, while each call's outcome goes to
   * that call's own callback.
   */
  public CamiproServiceClient(Protocol protocol, Listener listener) {
    super(protocol, listener);
  }

  @Override
  public void getCamiproAccount(CamiproAccountRequest request, ServiceMethodCallback<CamiproAccountReply> callback) {
    // The call object is built before enqueue runs. A null request therefore throws
    // NullPointerException here, in the caller's thread, and nothing is queued.
    enqueue(new GetCamiproAccountCall(request, callback));
  }

  @Override
  public void getCamiproCards(ServiceMethodCallback<CamiproCardReply> callback) {
    // There is no request to validate, so only the callback travels with the call.
    enqueue(new GetCamiproCardsCall(callback));
  }

  @Override
  public void blockCamiproCard(CamiproBlockRequest request, ServiceMethodCallback<CamiproBlockReply> callback) {
    enqueue(new BlockCamiproCardCall(request, callback));
  }

  @Override
  public void unblockCamiproCard(CamiproBlockRequest request, ServiceMethodCallback<CamiproBlockReply> callback) {
    enqueue(new UnblockCamiproCardCall(request, callback));
  }

  @Override
  public void rechargeCamiproAccount(CamiproRechargeRequest request, ServiceMethodCallback<CamiproRechargeReply> callback) {
    // Recharge and transfer follow the same pattern: construction validates the request, enqueue
    // returns immediately, and the reply arrives only through the callback.
    enqueue(new RechargeCamiproAccountCall(request, callback));
  }

  @Override
  public void getCamiproSettings(ServiceMethodCallback<CamiproSettingsResponse> callback) {
    enqueue(new GetCamiproSettingsCall(callback));
  }

  @Override
  public void setCamiproSettings(CamiproSettingsRequest request, ServiceMethodCallback<CamiproSettingsResponse> callback) {
    enqueue(new SetCamiproSettingsCall(request, callback));
  }

  @Override
  public void transferCamiproCredits(CamiproTransferRequest request, ServiceMethodCallback<CamiproTransferReply> callback) {
    enqueue(new TransferCamiproCreditsCall(request, callback));
  }

  /**
   * Carries one getCamiproAccount invocation: the method name and CALL type given to the base
   * class, the request to serialize, and the callback for the result.
   */
  public static final class GetCamiproAccountCall extends MethodCall<CamiproAccountReply> {
    public final CamiproAccountRequest request;

    public GetCamiproAccountCall(CamiproAccountRequest request, ServiceMethodCallback<CamiproAccountReply> callback) {
      super("getCamiproAccount", TMessageType.CALL, callback);
      // A null request is rejected at construction, so send never has to write a missing struct.
      this.request = Objects.requireNonNull(request, "request");
    }

    @Override
    public void send(Protocol protocol) throws IOException {
      // The server finds the request by field id 1 below, not by the struct or field names, so
      // that id must match the service definition.
      protocol.writeStructBegin("args");
      protocol.writeFieldBegin("request", 1, TType.STRUCT);
      CamiproAccountRequest.ADAPTER.write(protocol, this.request);
      protocol.writeFieldEnd();
      // The stop marker ends the args struct; without it the receiver would keep reading fields
      // past the request.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CamiproAccountReply receive(Protocol protocol, MessageMetadata metadata) throws Exception {
      // This stays null unless a field 0 of struct type is read, which is how an empty or
      // unexpected reply is detected after the loop.
      CamiproAccountReply result = null;
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        // Field 0 is the success slot of a Thrift result struct. Any other id, or a field 0 of the
        // wrong type, is skipped. If field 0 appears twice, the later value wins.
        if (field.fieldId == 0 && field.typeId == TType.STRUCT) {
          result = CamiproAccountReply.ADAPTER.read(protocol);
        } else {
          // Skipping consumes the field's bytes according to its type, so the next readFieldBegin
          // starts at the following field header.
          ProtocolUtil.skip(protocol, field.typeId);
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // A reply with no usable field 0 ends here with MISSING_RESULT instead of handing null to
      // the callback. For example, a reply holding only a field 1 that was skipped takes this
      // path.
      if (result == null) {
        throw new ThriftException(ThriftException.Kind.MISSING_RESULT, "Missing result");
      }
      return result;
    }
  }

  /**
   * The call takes no arguments, so it keeps no request field and sends an empty args struct.
   */
  public static final class GetCamiproCardsCall extends MethodCall<CamiproCardReply> {

    public GetCamiproCardsCall(ServiceMethodCallback<CamiproCardReply> callback) {
      super("getCamiproCards", TMessageType.CALL, callback);
    }

    @Override
    public void send(Protocol protocol) throws IOException {
      // Only the stop marker is written, so the server sees an argument struct with no fields.
      protocol.writeStructBegin("args");
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CamiproCardReply receive(Protocol protocol, MessageMetadata metadata) throws Exception {
      CamiproCardReply result = null;
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        // The reading rule matches the account call: only a field 0 of struct type becomes the
        // result.
        if (field.fieldId == 0 && field.typeId == TType.STRUCT) {
          result = CamiproCardReply.ADAPTER.read(protocol);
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
   * Sends a CamiproBlockRequest under the name blockCamiproCard and expects a CamiproBlockReply in
   * field 0.
   */
  public static final class BlockCamiproCardCall extends MethodCall<CamiproBlockReply> {
    public final CamiproBlockRequest request;

    public BlockCamiproCardCall(CamiproBlockRequest request, ServiceMethodCallback<CamiproBlockReply> callback) {
      super("blockCamiproCard", TMessageType.CALL, callback);
      this.request = Objects.requireNonNull(request, "request");
    }

    @Override
    public void send(Protocol protocol) throws IOException {
      protocol.writeStructBegin("args");
      protocol.writeFieldBegin("request", 1, TType.STRUCT);
      CamiproBlockRequest.ADAPTER.write(protocol, this.request);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CamiproBlockReply receive(Protocol protocol, MessageMetadata metadata) throws Exception {
      CamiproBlockReply result = null;
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        if (field.fieldId == 0 && field.typeId == TType.STRUCT) {
          result = CamiproBlockReply.ADAPTER.read(protocol);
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
   * Identical to BlockCamiproCardCall except for the method name unblockCamiproCard, which alone
   * selects the action on the server. Both calls use the same request and reply types.
   */
  public static final class UnblockCamiproCardCall extends MethodCall<CamiproBlockReply> {
    public final CamiproBlockRequest request;

    public UnblockCamiproCardCall(CamiproBlockRequest request, ServiceMethodCallback<CamiproBlockReply> callback) {
      super("unblockCamiproCard", TMessageType.CALL, callback);
      this.request = Objects.requireNonNull(request, "request");
    }

    @Override
    public void send(Protocol protocol) throws IOException {
      protocol.writeStructBegin("args");
      protocol.writeFieldBegin("request", 1, TType.STRUCT);
      CamiproBlockRequest.ADAPTER.write(protocol, this.request);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CamiproBlockReply receive(Protocol protocol, MessageMetadata metadata) throws Exception {
      CamiproBlockReply result = null;
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        if (field.fieldId == 0 && field.typeId == TType.STRUCT) {
          result = CamiproBlockReply.ADAPTER.read(protocol);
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
   * Sends the recharge request as field 1 and returns the CamiproRechargeReply found in field 0.
   */
  public static final class RechargeCamiproAccountCall extends MethodCall<CamiproRechargeReply> {
    public final CamiproRechargeRequest request;

    public RechargeCamiproAccountCall(CamiproRechargeRequest request, ServiceMethodCallback<CamiproRechargeReply> callback) {
      super("rechargeCamiproAccount", TMessageType.CALL, callback);
      this.request = Objects.requireNonNull(request, "request");
    }

    @Override
    public void send(Protocol protocol) throws IOException {
      protocol.writeStructBegin("args");
      protocol.writeFieldBegin("request", 1, TType.STRUCT);
      CamiproRechargeRequest.ADAPTER.write(protocol, this.request);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CamiproRechargeReply receive(Protocol protocol, MessageMetadata metadata) throws Exception {
      CamiproRechargeReply result = null;
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        if (field.fieldId == 0 && field.typeId == TType.STRUCT) {
          result = CamiproRechargeReply.ADAPTER.read(protocol);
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
   * Reads the current settings without a request. It shares its reply type with
   * SetCamiproSettingsCall, so both calls return a CamiproSettingsResponse.
   */
  public static final class GetCamiproSettingsCall extends MethodCall<CamiproSettingsResponse> {

    public GetCamiproSettingsCall(ServiceMethodCallback<CamiproSettingsResponse> callback) {
      super("getCamiproSettings", TMessageType.CALL, callback);
    }

    @Override
    public void send(Protocol protocol) throws IOException {
      protocol.writeStructBegin("args");
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CamiproSettingsResponse receive(Protocol protocol, MessageMetadata metadata) throws Exception {
      CamiproSettingsResponse result = null;
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        if (field.fieldId == 0 && field.typeId == TType.STRUCT) {
          result = CamiproSettingsResponse.ADAPTER.read(protocol);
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
   * Writes settings through a CamiproSettingsRequest and gets back a CamiproSettingsResponse of
   * the same shape as a plain read.
   */
  public static final class SetCamiproSettingsCall extends MethodCall<CamiproSettingsResponse> {
    public final CamiproSettingsRequest request;

    public SetCamiproSettingsCall(CamiproSettingsRequest request, ServiceMethodCallback<CamiproSettingsResponse> callback) {
      super("setCamiproSettings", TMessageType.CALL, callback);
      this.request = Objects.requireNonNull(request, "request");
    }

    @Override
    public void send(Protocol protocol) throws IOException {
      protocol.writeStructBegin("args");
      protocol.writeFieldBegin("request", 1, TType.STRUCT);
      // The request's own adapter writes lowBalanceNotification as field 1 of this nested struct.
      CamiproSettingsRequest.ADAPTER.write(protocol, this.request);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CamiproSettingsResponse receive(Protocol protocol, MessageMetadata metadata) throws Exception {
      CamiproSettingsResponse result = null;
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        if (field.fieldId == 0 && field.typeId == TType.STRUCT) {
          result = CamiproSettingsResponse.ADAPTER.read(protocol);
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
   * Sends a credit transfer and returns the CamiproTransferReply, whose status is required and
   * whose balance may be absent.
   */
  public static final class TransferCamiproCreditsCall extends MethodCall<CamiproTransferReply> {
    public final CamiproTransferRequest request;

    public TransferCamiproCreditsCall(CamiproTransferRequest request, ServiceMethodCallback<CamiproTransferReply> callback) {
      super("transferCamiproCredits", TMessageType.CALL, callback);
      this.request = Objects.requireNonNull(request, "request");
    }

    @Override
    public void send(Protocol protocol) throws IOException {
      protocol.writeStructBegin("args");
      protocol.writeFieldBegin("request", 1, TType.STRUCT);
      // The request adapter writes recipient and amount inside the nested request struct, both
      // without any presence check.
      CamiproTransferRequest.ADAPTER.write(protocol, this.request);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CamiproTransferReply receive(Protocol protocol, MessageMetadata metadata) throws Exception {
      CamiproTransferReply result = null;
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        if (field.fieldId == 0 && field.typeId == TType.STRUCT) {
          result = CamiproTransferReply.ADAPTER.read(protocol);
        } else {
          ProtocolUtil.skip(protocol, field.typeId);
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // As in the other calls, a transfer reply missing field 0 fails here rather than reporting a
      // null reply.
      if (result == null) {
        throw new ThriftException(ThriftException.Kind.MISSING_RESULT, "Missing result");
      }
      return result;
    }
  }
}
