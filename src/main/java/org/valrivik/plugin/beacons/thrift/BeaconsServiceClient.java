/*
 * Implements BeaconsService by queuing one MethodCall per request on thrifty's AsyncClientBase,
 * which sends it over the given Protocol and passes the decoded response or failure to the
 * callback. Each call class writes its arguments as an "args" struct and reads a reply struct
 * whose field 0 holds the return value. The four call classes share one layout and differ only in
 * method name, argument and result type. ElatecAuthenticationWorker also builds
 * GetBleAuthConfigCall directly for ObservableThriftCall.
 */
package org.valrivik.plugin.beacons.thrift;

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
 * Async client for {@link org.valrivik.plugin.beacons.thrift.BeaconsService}
 */
public class BeaconsServiceClient extends AsyncClientBase implements BeaconsService {
  public BeaconsServiceClient(Protocol protocol, Listener listener) {
    super(protocol, listener);
  }

  @Override
  public void getRegions(BeaconRegionRequest request, ServiceMethodCallback<BeaconRegionResponse> callback) {
    // Returns at once; the response arrives later through the callback.
    enqueue(new GetRegionsCall(request, callback));
  }

  @Override
  public void enteredRegion(BeaconDiscoveryRequest request, ServiceMethodCallback<BeaconDiscoveryResponse> callback) {
    enqueue(new EnteredRegionCall(request, callback));
  }

  @Override
  public void exitedRegion(BeaconDiscoveryRequest request, ServiceMethodCallback<BeaconDiscoveryResponse> callback) {
    enqueue(new ExitedRegionCall(request, callback));
  }

  @Override
  public void getBleAuthConfig(ServiceMethodCallback<BleAuthConfigResponse> callback) {
    enqueue(new GetBleAuthConfigCall(callback));
  }

  public static final class GetRegionsCall extends MethodCall<BeaconRegionResponse> {
    public final BeaconRegionRequest request;

    public GetRegionsCall(BeaconRegionRequest request, ServiceMethodCallback<BeaconRegionResponse> callback) {
      // This name goes into the message header, so it must match the server's method name.
      super("getRegions", TMessageType.CALL, callback);
      // A null request fails here, at construction, rather than when the call is sent.
      this.request = Objects.requireNonNull(request, "request");
    }

    @Override
    public void send(Protocol protocol) throws IOException {
      // The single argument is field 1 of the args struct, and the stop field marks the struct's
      // end.
      protocol.writeStructBegin("args");
      protocol.writeFieldBegin("request", 1, TType.STRUCT);
      BeaconRegionRequest.ADAPTER.write(protocol, this.request);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public BeaconRegionResponse receive(Protocol protocol, MessageMetadata metadata) throws Exception {
      // Stays null unless a field 0 struct arrives.
      BeaconRegionResponse result = null;
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        // Field 0 carries the return value. Any other field, or a field 0 of another type, is
        // skipped.
        if (field.fieldId == 0 && field.typeId == TType.STRUCT) {
          result = BeaconRegionResponse.ADAPTER.read(protocol);
        } else {
          ProtocolUtil.skip(protocol, field.typeId);
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      if (result == null) {
        // A reply with no return value is thrown from receive as a ThriftException of kind
        // MISSING_RESULT.
        throw new ThriftException(ThriftException.Kind.MISSING_RESULT, "Missing result");
      }
      return result;
    }
  }

  /**
   * Same layout as GetRegionsCall, for enteredRegion with a discovery request and response.
   */
  public static final class EnteredRegionCall extends MethodCall<BeaconDiscoveryResponse> {
    public final BeaconDiscoveryRequest request;

    public EnteredRegionCall(BeaconDiscoveryRequest request, ServiceMethodCallback<BeaconDiscoveryResponse> callback) {
      super("enteredRegion", TMessageType.CALL, callback);
      // As in GetRegionsCall, a null request fails at construction.
      this.request = Objects.requireNonNull(request, "request");
    }

    @Override
    public void send(Protocol protocol) throws IOException {
      protocol.writeStructBegin("args");
      protocol.writeFieldBegin("request", 1, TType.STRUCT);
      BeaconDiscoveryRequest.ADAPTER.write(protocol, this.request);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public BeaconDiscoveryResponse receive(Protocol protocol, MessageMetadata metadata) throws Exception {
      BeaconDiscoveryResponse result = null;
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        if (field.fieldId == 0 && field.typeId == TType.STRUCT) {
          result = BeaconDiscoveryResponse.ADAPTER.read(protocol);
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
   * Same layout as EnteredRegionCall; only the method name differs.
   */
  public static final class ExitedRegionCall extends MethodCall<BeaconDiscoveryResponse> {
    public final BeaconDiscoveryRequest request;

    public ExitedRegionCall(BeaconDiscoveryRequest request, ServiceMethodCallback<BeaconDiscoveryResponse> callback) {
      super("exitedRegion", TMessageType.CALL, callback);
      this.request = Objects.requireNonNull(request, "request");
    }

    @Override
    public void send(Protocol protocol) throws IOException {
      protocol.writeStructBegin("args");
      protocol.writeFieldBegin("request", 1, TType.STRUCT);
      BeaconDiscoveryRequest.ADAPTER.write(protocol, this.request);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public BeaconDiscoveryResponse receive(Protocol protocol, MessageMetadata metadata) throws Exception {
      BeaconDiscoveryResponse result = null;
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        if (field.fieldId == 0 && field.typeId == TType.STRUCT) {
          result = BeaconDiscoveryResponse.ADAPTER.read(protocol);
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
   * Has no request field, since the call takes no arguments.
   */
  public static final class GetBleAuthConfigCall extends MethodCall<BleAuthConfigResponse> {

    public GetBleAuthConfigCall(ServiceMethodCallback<BleAuthConfigResponse> callback) {
      super("getBleAuthConfig", TMessageType.CALL, callback);
    }

    @Override
    public void send(Protocol protocol) throws IOException {
      // The args struct holds only the stop field.
      protocol.writeStructBegin("args");
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public BleAuthConfigResponse receive(Protocol protocol, MessageMetadata metadata) throws Exception {
      BleAuthConfigResponse result = null;
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        // Follows the same reply rule as the other calls: a field 0 struct, or else
        // MISSING_RESULT.
        if (field.fieldId == 0 && field.typeId == TType.STRUCT) {
          result = BleAuthConfigResponse.ADAPTER.read(protocol);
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
