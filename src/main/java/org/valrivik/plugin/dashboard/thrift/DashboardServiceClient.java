/*
 * Asynchronous Thrift client for the dashboard service: each public method wraps its arguments and
 * callback in a MethodCall subclass and hands it to the base client with enqueue. The base client
 * then uses the call's send to write an "args" struct, and its receive to parse the reply struct.
 * Both receive methods scan the reply field by field and take field 0 as the result when it holds
 * a struct. Every other field is skipped. If no result is found, they throw a MISSING_RESULT
 * ThriftException, which the base client reports instead of a value.
 */
package org.valrivik.plugin.dashboard.thrift;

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
 * Async client for {@link org.valrivik.plugin.dashboard.thrift.DashboardService}
 */
public class DashboardServiceClient extends AsyncClientBase implements DashboardService {
  public DashboardServiceClient(Protocol protocol, Listener listener) {
    super(protocol, listener);
  }

  @Override
  public void getConfig(ServiceMethodCallback<DashboardConfigResponse> callback) {
    enqueue(new GetConfigCall(callback));
  }

  @Override
  public void getPluginUrl(DashboardPluginUrlRequest request,
      ServiceMethodCallback<DashboardPluginUrlResponse> callback) {
    enqueue(new GetPluginUrlCall(request, callback));
  }

  public static final class GetPluginUrlCall extends MethodCall<DashboardPluginUrlResponse> {
    public final DashboardPluginUrlRequest request;

    public GetPluginUrlCall(DashboardPluginUrlRequest request,
        ServiceMethodCallback<DashboardPluginUrlResponse> callback) {
      // The method name given here is the name the server dispatches on. The request is
      // null-checked at construction, so send never has to write a null struct.
      super("getPluginUrl", TMessageType.CALL, callback);
      this.request = Objects.requireNonNull(request, "request");
    }

    @Override
    public void send(Protocol protocol) throws IOException {
      protocol.writeStructBegin("args");
      // The request travels as field 1 of the args struct with type STRUCT. The receiver
      // identifies it by this id and type.
      protocol.writeFieldBegin("request", 1, TType.STRUCT);
      DashboardPluginUrlRequest.ADAPTER.write(protocol, request);
      protocol.writeFieldEnd();
      // The stop marker ends the args struct. Without it, the reader would keep reading past the
      // request.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public DashboardPluginUrlResponse receive(Protocol protocol, MessageMetadata metadata) throws
        Exception {
      DashboardPluginUrlResponse _result = null;
      protocol.readStructBegin();
      while (true) {
        FieldMetadata _field = protocol.readFieldBegin();
        // A STOP field ends the reply struct, so the loop runs until the server's struct is fully
        // consumed.
        if (_field.typeId == TType.STOP) {
          break;
        }
        switch (_field.fieldId) {
          // Field 0 is the success slot. If it arrives with a type other than STRUCT, it is
          // skipped rather than parsed, so _result stays null and the missing-result error
          // follows.
          case 0: {
            if (_field.typeId == TType.STRUCT) {
              _result = DashboardPluginUrlResponse.ADAPTER.read(protocol);
            } else {
              ProtocolUtil.skip(protocol, _field.typeId);
            }
            break;
          }
          // Skipping unrecognised fields by their type keeps the protocol positioned at the next
          // field header.
          default: {
            ProtocolUtil.skip(protocol, _field.typeId);
            break;
          }
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();

      // This is reached when the reply held no struct in field 0, for example an empty reply
      // struct.
      if (_result == null) {
        throw new ThriftException(ThriftException.Kind.MISSING_RESULT, "Missing result");
      }

      return _result;
    }
  }

  public static final class GetConfigCall extends MethodCall<DashboardConfigResponse> {
    public GetConfigCall(ServiceMethodCallback<DashboardConfigResponse> callback) {
      super("getConfig", TMessageType.CALL, callback);
    }

    @Override
    public void send(Protocol protocol) throws IOException {
      // getConfig takes no arguments, so the args struct is just a begin and a stop marker.
      protocol.writeStructBegin("args");
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public DashboardConfigResponse receive(Protocol protocol, MessageMetadata metadata) throws
        Exception {
      DashboardConfigResponse _result = null;
      protocol.readStructBegin();
      while (true) {
        FieldMetadata _field = protocol.readFieldBegin();
        if (_field.typeId == TType.STOP) {
          break;
        }
        switch (_field.fieldId) {
          case 0: {
            // Parsing follows the same field-0 rule as getPluginUrl.
            if (_field.typeId == TType.STRUCT) {
              _result = DashboardConfigResponse.ADAPTER.read(protocol);
            } else {
              ProtocolUtil.skip(protocol, _field.typeId);
            }
            break;
          }
          default: {
            ProtocolUtil.skip(protocol, _field.typeId);
            break;
          }
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();

      if (_result == null) {
        throw new ThriftException(ThriftException.Kind.MISSING_RESULT, "Missing result");
      }

      return _result;
    }
  }
}
