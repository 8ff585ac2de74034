/*
 * Implements the service interface by turning each method into a MethodCall object and queuing it
 * on the Thrifty AsyncClientBase. The base client sends queued calls over the given Protocol and
 * delivers each result to its callback. Every call class writes an args struct that holds its
 * request as field 1, or no field at all for getAccountBalance, and reads a reply struct whose
 * result sits in field 0. The five call classes repeat one pattern in which only the method name,
 * the request type and the response adapter differ, and all three must match the server. A reply
 * without field 0 makes receive throw a ThriftException of kind MISSING_RESULT.
 */
package org.valrivik.plugin.cloudprint.thrift;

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
 * Async client for {@link org.valrivik.plugin.cloudprint.thrift.CloudPrintService}
 */
public class CloudPrintServiceClient extends AsyncClientBase implements CloudPrintService {
  /**
   * The protocol carries every call made through this client; the listener is passed unchanged to
   * AsyncClientBase.
   */
  public CloudPrintServiceClient(Protocol protocol, Listener listener) {
    super(protocol, listener);
  }

  @Override
  public void getAvailableConfig(CloudPrintAvailableConfigRequest request, ServiceMethodCallback<CloudPrintAvailableConfigResponse> callback) {
    // A null request throws NullPointerException here, from the call constructor, before anything
    // is queued; otherwise the result comes later through the callback, not as a return value.
    enqueue(new GetAvailableConfigCall(request, callback));
  }

  @Override
  public void printDocument(PrintDocumentRequest request, ServiceMethodCallback<PrintDocumentResponse> callback) {
    enqueue(new PrintDocumentCall(request, callback));
  }

  @Override
  public void printPreview(PrintDocumentRequest request, ServiceMethodCallback<PrintPreviewDocumentResponse> callback) {
    enqueue(new PrintPreviewCall(request, callback));
  }

  @Override
  public void getAccountBalance(ServiceMethodCallback<PrintAccountBalanceResponse> callback) {
    enqueue(new GetAccountBalanceCall(callback));
  }

  @Override
  public void rechargeAccount(PrintAccountTransferRequest request, ServiceMethodCallback<PrintAccountTransferResponse> callback) {
    enqueue(new RechargeAccountCall(request, callback));
  }

  /**
   * Carries one getAvailableConfig request; the base client runs send to write it and receive to
   * parse the reply.
   */
  public static final class GetAvailableConfigCall extends MethodCall<CloudPrintAvailableConfigResponse> {
    public final CloudPrintAvailableConfigRequest request;

    public GetAvailableConfigCall(CloudPrintAvailableConfigRequest request, ServiceMethodCallback<CloudPrintAvailableConfigResponse> callback) {
      // The string names the message on the wire and must match the server's method name exactly.
      super("getAvailableConfig", TMessageType.CALL, callback);
      this.request = Objects.requireNonNull(request, "request");
    }

    @Override
    public void send(Protocol protocol) throws IOException {
      // The request travels inside an args struct as field 1 of struct type; the server finds it
      // by that id.
      protocol.writeStructBegin("args");
      protocol.writeFieldBegin("request", 1, TType.STRUCT);
      CloudPrintAvailableConfigRequest.ADAPTER.write(protocol, this.request);
      protocol.writeFieldEnd();
      // Only the stop marker follows, so the args struct holds exactly one field.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public CloudPrintAvailableConfigResponse receive(Protocol protocol, MessageMetadata metadata) throws Exception {
      // Stays null unless a struct-typed field 0 appears, and the check after the loop turns that
      // into an error.
      CloudPrintAvailableConfigResponse result = null;
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        // Field 0 carries the return value of a Thrift reply; any other field, or a field 0 of
        // another type, is skipped.
        if (field.fieldId == 0 && field.typeId == TType.STRUCT) {
          result = CloudPrintAvailableConfigResponse.ADAPTER.read(protocol);
        } else {
          ProtocolUtil.skip(protocol, field.typeId);
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // A reply with no usable field 0 ends here with MISSING_RESULT instead of handing null to
      // the callback.
      if (result == null) {
        throw new ThriftException(ThriftException.Kind.MISSING_RESULT, "Missing result");
      }
      return result;
    }
  }

  /**
   * Same pattern as GetAvailableConfigCall, with the method name printDocument and
   * PrintDocumentResponse as the result.
   */
  public static final class PrintDocumentCall extends MethodCall<PrintDocumentResponse> {
    public final PrintDocumentRequest request;

    public PrintDocumentCall(PrintDocumentRequest request, ServiceMethodCallback<PrintDocumentResponse> callback) {
      super("printDocument", TMessageType.CALL, callback);
      this.request = Objects.requireNonNull(request, "request");
    }

    @Override
    public void send(Protocol protocol) throws IOException {
      protocol.writeStructBegin("args");
      protocol.writeFieldBegin("request", 1, TType.STRUCT);
      PrintDocumentRequest.ADAPTER.write(protocol, this.request);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public PrintDocumentResponse receive(Protocol protocol, MessageMetadata metadata) throws Exception {
      PrintDocumentResponse result = null;
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        // Only a struct in field 0 is decoded as the document response; every other field is
        // passed over.
        if (field.fieldId == 0 && field.typeId == TType.STRUCT) {
          result = PrintDocumentResponse.ADAPTER.read(protocol);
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
   * Sends the same PrintDocumentRequest type as printDocument but expects a
   * PrintPreviewDocumentResponse in reply.
   */
  public static final class PrintPreviewCall extends MethodCall<PrintPreviewDocumentResponse> {
    public final PrintDocumentRequest request;

    /**
     * The method name printPreview, not the request type, is what tells the server this is a
     * preview and not a print.
     */
    public PrintPreviewCall(PrintDocumentRequest request, ServiceMethodCallback<PrintPreviewDocumentResponse> callback) {
      super("printPreview", TMessageType.CALL, callback);
      this.request = Objects.requireNonNull(request, "request");
    }

    @Override
    public void send(Protocol protocol) throws IOException {
      protocol.writeStructBegin("args");
      protocol.writeFieldBegin("request", 1, TType.STRUCT);
      PrintDocumentRequest.ADAPTER.write(protocol, this.request);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public PrintPreviewDocumentResponse receive(Protocol protocol, MessageMetadata metadata) throws Exception {
      PrintPreviewDocumentResponse result = null;
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        if (field.fieldId == 0 && field.typeId == TType.STRUCT) {
          result = PrintPreviewDocumentResponse.ADAPTER.read(protocol);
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
   * Has no request field, so the caller supplies only the callback.
   */
  public static final class GetAccountBalanceCall extends MethodCall<PrintAccountBalanceResponse> {

    public GetAccountBalanceCall(ServiceMethodCallback<PrintAccountBalanceResponse> callback) {
      super("getAccountBalance", TMessageType.CALL, callback);
    }

    @Override
    public void send(Protocol protocol) throws IOException {
      // An empty args struct made of just the stop marker, since this method takes no arguments.
      protocol.writeStructBegin("args");
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public PrintAccountBalanceResponse receive(Protocol protocol, MessageMetadata metadata) throws Exception {
      PrintAccountBalanceResponse result = null;
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        // The balance reply is decoded by PrintAccountBalanceResponse.ADAPTER, whose build fails
        // if the status code is absent or unknown.
        if (field.fieldId == 0 && field.typeId == TType.STRUCT) {
          result = PrintAccountBalanceResponse.ADAPTER.read(protocol);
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
   * Sends a PrintAccountTransferRequest and expects a PrintAccountTransferResponse; its field
   * layout is the same as the other request-carrying calls.
   */
  public static final class RechargeAccountCall extends MethodCall<PrintAccountTransferResponse> {
    public final PrintAccountTransferRequest request;

    public RechargeAccountCall(PrintAccountTransferRequest request, ServiceMethodCallback<PrintAccountTransferResponse> callback) {
      // Rejects a null request here, so send never has to handle one.
      super("rechargeAccount", TMessageType.CALL, callback);
      this.request = Objects.requireNonNull(request, "request");
    }

    @Override
    public void send(Protocol protocol) throws IOException {
      protocol.writeStructBegin("args");
      protocol.writeFieldBegin("request", 1, TType.STRUCT);
      PrintAccountTransferRequest.ADAPTER.write(protocol, this.request);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public PrintAccountTransferResponse receive(Protocol protocol, MessageMetadata metadata) throws Exception {
      PrintAccountTransferResponse result = null;
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        // The transfer reply is decoded by PrintAccountTransferResponse.ADAPTER, which throws
        // IllegalStateException if the status code is missing.
        if (field.fieldId == 0 && field.typeId == TType.STRUCT) {
          result = PrintAccountTransferResponse.ADAPTER.read(protocol);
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
}
