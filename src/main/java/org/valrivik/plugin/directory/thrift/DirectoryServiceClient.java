/*
 * Client side of DirectoryService. Each method wraps its request and callback in a MethodCall and
 * queues it on AsyncClientBase. Each call's send writes an args struct holding the request as
 * field 1. Its receive reads the reply struct, keeps the struct in field 0 as the result and fails
 * when that field is absent. The base class decides when send and receive run and passes the
 * result or error to the callback.
 */
package org.valrivik.plugin.directory.thrift;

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
 * Async client for {@link org.valrivik.plugin.directory.thrift.DirectoryService}
 */
public class DirectoryServiceClient extends AsyncClientBase implements DirectoryService {
  /**
   * Both arguments go to AsyncClientBase, which uses the protocol for the messages of every queued
   * call.
   */
  public DirectoryServiceClient(Protocol protocol, Listener listener) {
    super(protocol, listener);
  }

  @Override
  public void getDirectoryConfig(DirectoryConfigRequest request, ServiceMethodCallback<DirectoryConfigResponse> callback) {
    // Returns at once. The callback later gets the value of receive or the failure.
    enqueue(new GetDirectoryConfigCall(request, callback));
  }

  @Override
  public void searchGenericDirectory(DirectorySearchRequest2 request, ServiceMethodCallback<DirectorySearchResponse2> callback) {
    enqueue(new SearchGenericDirectoryCall(request, callback));
  }

  public static final class GetDirectoryConfigCall extends MethodCall<DirectoryConfigResponse> {
    public final DirectoryConfigRequest request;

    public GetDirectoryConfigCall(DirectoryConfigRequest request, ServiceMethodCallback<DirectoryConfigResponse> callback) {
      // The method name and CALL message type form the message header, and the server dispatches
      // on that name.
      super("getDirectoryConfig", TMessageType.CALL, callback);
      // A null request throws NullPointerException here, in the caller's thread, before anything
      // is queued.
      this.request = Objects.requireNonNull(request, "request");
    }

    @Override
    public void send(Protocol protocol) throws IOException {
      // The request travels as field 1 of an args struct, not as a bare struct.
      protocol.writeStructBegin("args");
      protocol.writeFieldBegin("request", 1, TType.STRUCT);
      DirectoryConfigRequest.ADAPTER.write(protocol, this.request);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public DirectoryConfigResponse receive(Protocol protocol, MessageMetadata metadata) throws Exception {
      // Stays null unless a field 0 struct arrives.
      DirectoryConfigResponse result = null;
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        // In a Thrift reply struct, field 0 carries the success value. Every other field is
        // skipped.
        if (field.fieldId == 0 && field.typeId == TType.STRUCT) {
          result = DirectoryConfigResponse.ADAPTER.read(protocol);
        } else {
          ProtocolUtil.skip(protocol, field.typeId);
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      if (result == null) {
        // Reports a reply with no field 0 struct as an error rather than a null result.
        throw new ThriftException(ThriftException.Kind.MISSING_RESULT, "Missing result");
      }
      return result;
    }
  }

  public static final class SearchGenericDirectoryCall extends MethodCall<DirectorySearchResponse2> {
    public final DirectorySearchRequest2 request;

    public SearchGenericDirectoryCall(DirectorySearchRequest2 request, ServiceMethodCallback<DirectorySearchResponse2> callback) {
      // Same framing as GetDirectoryConfigCall, under the method name searchGenericDirectory.
      super("searchGenericDirectory", TMessageType.CALL, callback);
      this.request = Objects.requireNonNull(request, "request");
    }

    @Override
    public void send(Protocol protocol) throws IOException {
      protocol.writeStructBegin("args");
      protocol.writeFieldBegin("request", 1, TType.STRUCT);
      DirectorySearchRequest2.ADAPTER.write(protocol, this.request);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public DirectorySearchResponse2 receive(Protocol protocol, MessageMetadata metadata) throws Exception {
      DirectorySearchResponse2 result = null;
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        // Decoding goes through DirectorySearchResponse2.ADAPTER, whose build can also throw when
        // status or results is missing.
        if (field.fieldId == 0 && field.typeId == TType.STRUCT) {
          result = DirectorySearchResponse2.ADAPTER.read(protocol);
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
