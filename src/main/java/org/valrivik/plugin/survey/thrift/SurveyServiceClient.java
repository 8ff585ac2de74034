/*
 * Implements the survey service over Thrift by wrapping each request in a call object and queueing
 * it on the base client. The base client sends the call on the given protocol and later hands the
 * decoded reply to the callback. Each call object writes its request as field 1 of an "args"
 * struct and reads the reply struct, taking field 0 as the result. A reply without that field
 * becomes a MISSING_RESULT exception instead of a null result.
 */
package org.valrivik.plugin.survey.thrift;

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
 * Async client for {@link org.valrivik.plugin.survey.thrift.SurveyService}
 */
public class SurveyServiceClient extends AsyncClientBase implements SurveyService {
  public SurveyServiceClient(Protocol protocol, Listener listener) {
    super(protocol, listener);
  }

  @Override
  public void getForm(SurveyFormRequest request, ServiceMethodCallback<SurveyFormResponse> callback) {
    // Only queues the call; the response or error reaches the caller through the callback.
    enqueue(new GetFormCall(request, callback));
  }

  @Override
  public void submitForm(SurveySubmissionRequest request, ServiceMethodCallback<SurveySubmissionResponse> callback) {
    enqueue(new SubmitFormCall(request, callback));
  }

  public static final class GetFormCall extends MethodCall<SurveyFormResponse> {
    public final SurveyFormRequest request;

    public GetFormCall(SurveyFormRequest request, ServiceMethodCallback<SurveyFormResponse> callback) {
      super("getForm", TMessageType.CALL, callback);
      // A null request is rejected at construction, before anything is queued, so send never has
      // to handle null.
      this.request = Objects.requireNonNull(request, "request");
    }

    @Override
    public void send(Protocol protocol) throws IOException {
      // Wraps the request as field 1 of an "args" struct, which is the argument layout of a Thrift
      // call message.
      protocol.writeStructBegin("args");
      protocol.writeFieldBegin("request", 1, TType.STRUCT);
      SurveyFormRequest.ADAPTER.write(protocol, this.request);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public SurveyFormResponse receive(Protocol protocol, MessageMetadata metadata) throws Exception {
      SurveyFormResponse result = null;
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        // Only field 0 with struct type is taken as the result; any other field, including a
        // struct under a different id, is skipped.
        if (field.fieldId == 0 && field.typeId == TType.STRUCT) {
          result = SurveyFormResponse.ADAPTER.read(protocol);
        } else {
          ProtocolUtil.skip(protocol, field.typeId);
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Reaching the stop marker without seeing field 0 throws MISSING_RESULT instead of returning
      // null to the callback.
      if (result == null) {
        throw new ThriftException(ThriftException.Kind.MISSING_RESULT, "Missing result");
      }
      return result;
    }
  }

  public static final class SubmitFormCall extends MethodCall<SurveySubmissionResponse> {
    public final SurveySubmissionRequest request;

    public SubmitFormCall(SurveySubmissionRequest request, ServiceMethodCallback<SurveySubmissionResponse> callback) {
      super("submitForm", TMessageType.CALL, callback);
      // Follows the same construction rules as GetFormCall, but uses the method name and types of
      // a submission.
      this.request = Objects.requireNonNull(request, "request");
    }

    @Override
    public void send(Protocol protocol) throws IOException {
      protocol.writeStructBegin("args");
      protocol.writeFieldBegin("request", 1, TType.STRUCT);
      SurveySubmissionRequest.ADAPTER.write(protocol, this.request);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public SurveySubmissionResponse receive(Protocol protocol, MessageMetadata metadata) throws Exception {
      SurveySubmissionResponse result = null;
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        if (field.fieldId == 0 && field.typeId == TType.STRUCT) {
          // Decodes the reply with SurveySubmissionResponse's adapter, which throws if the reply
          // carries no recognizable status.
          result = SurveySubmissionResponse.ADAPTER.read(protocol);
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
