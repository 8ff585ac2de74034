/*
 * Implements MoodleService as a Thrift client. Each interface method wraps its request and
 * callback in a call object and passes it to AsyncClientBase.enqueue, which owns the protocol and
 * later delivers the outcome to the callback. On the wire, every call object does the same two
 * steps: send writes an args struct with the request as field 1, and receive reads the reply
 * struct, keeping field 0 as the result and skipping every other field. A reply without field 0
 * becomes a ThriftException of kind MISSING_RESULT, never a null result.
 */
package org.valrivik.plugin.moodle.thrift;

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
 * Async client for {@link org.valrivik.plugin.moodle.thrift.MoodleService}
 */
public class MoodleServiceClient extends AsyncClientBase implements MoodleService {
  /**
   * The protocol and listener are held by AsyncClientBase. This class keeps no state of its own
   * beyond what the base class holds.
   */
  public MoodleServiceClient(Protocol protocol, Listener listener) {
    super(protocol, listener);
  }

  @Override
  public void getCourseList(MoodleOptionalIdRequest request, ServiceMethodCallback<MoodleCourseListResponse> callback) {
    // Returns once the call is enqueued. The request is written and the reply parsed by the base
    // class, and the outcome reaches the callback, not the caller.
    enqueue(new GetCourseListCall(request, callback));
  }

  @Override
  public void getSections(MoodleCourseSectionsRequest2 request, ServiceMethodCallback<MoodleCourseSectionsResponse2> callback) {
    enqueue(new GetSectionsCall(request, callback));
  }

  @Override
  public void getMoodleFolder(MoodleSimpleIdRequest request, ServiceMethodCallback<MoodleFolderResponse> callback) {
    enqueue(new GetMoodleFolderCall(request, callback));
  }

  @Override
  public void printFile(MoodlePrintFileRequest2 request, ServiceMethodCallback<MoodlePrintFileResponse2> callback) {
    // Follows the same pattern as every other method here; only the call class differs.
    enqueue(new PrintFileCall(request, callback));
  }

  @Override
  public void getMoodleGrades(MoodleSimpleIdRequest request, ServiceMethodCallback<MoodleCourseGradesResponse2> callback) {
    enqueue(new GetMoodleGradesCall(request, callback));
  }

  @Override
  public void getAssignments(MoodleSimpleIdRequest request, ServiceMethodCallback<MoodleCourseAssignmentsResponse2> callback) {
    enqueue(new GetAssignmentsCall(request, callback));
  }

  @Override
  public void getAssignmentDetails(MoodleSimpleIdRequest request, ServiceMethodCallback<MoodleAssignmentDetailsResponse2> callback) {
    enqueue(new GetAssignmentDetailsCall(request, callback));
  }

  @Override
  public void getDiscussions(MoodleSimpleIdRequest request, ServiceMethodCallback<MoodleForumDiscussionsResponse2> callback) {
    enqueue(new GetDiscussionsCall(request, callback));
  }

  @Override
  public void getPosts(MoodleSimpleIdRequest request, ServiceMethodCallback<MoodleForumPostsResponse2> callback) {
    enqueue(new GetPostsCall(request, callback));
  }

  @Override
  public void addDiscussion(MoodleForumAddRequest2 request, ServiceMethodCallback<MoodleForumAddResponse2> callback) {
    enqueue(new AddDiscussionCall(request, callback));
  }

  @Override
  public void addPost(MoodleForumAddRequest2 request, ServiceMethodCallback<MoodleForumAddResponse2> callback) {
    enqueue(new AddPostCall(request, callback));
  }

  /**
   * Carries one getCourseList invocation. The request is final, so the value passed to the
   * constructor is the one send later writes.
   */
  public static final class GetCourseListCall extends MethodCall<MoodleCourseListResponse> {
    public final MoodleOptionalIdRequest request;

    public GetCourseListCall(MoodleOptionalIdRequest request, ServiceMethodCallback<MoodleCourseListResponse> callback) {
      // CALL means a reply is expected, so receive runs after send. The name string goes into the
      // message header and must match the method name the server expects.
      super("getCourseList", TMessageType.CALL, callback);
      // A null request fails here with NullPointerException on the caller's thread, before
      // anything is enqueued.
      this.request = Objects.requireNonNull(request, "request");
    }

    @Override
    public void send(Protocol protocol) throws IOException {
      // The args struct holds the single argument as field id 1. The server matches fields by id,
      // so changing the id breaks the call.
      protocol.writeStructBegin("args");
      protocol.writeFieldBegin("request", 1, TType.STRUCT);
      MoodleOptionalIdRequest.ADAPTER.write(protocol, this.request);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public MoodleCourseListResponse receive(Protocol protocol, MessageMetadata metadata) throws Exception {
      // Stays null unless a struct-typed field 0 is seen. A reply that contains only other fields
      // leaves it null.
      MoodleCourseListResponse result = null;
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        // Field 0 carries the success value. Because of the type check, a field 0 with a
        // non-struct type is skipped like an unknown field.
        if (field.fieldId == 0 && field.typeId == TType.STRUCT) {
          result = MoodleCourseListResponse.ADAPTER.read(protocol);
        } else {
          ProtocolUtil.skip(protocol, field.typeId);
        }
        // Every branch, skipped ones included, closes its field here so that reading stays aligned
        // with the next field header.
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      if (result == null) {
        // Makes an empty reply an exception thrown out of receive instead of a null value handed
        // on as the result.
        throw new ThriftException(ThriftException.Kind.MISSING_RESULT, "Missing result");
      }
      return result;
    }
  }

  /**
   * Has the same shape as GetCourseListCall but takes the sections request type and yields the
   * sections response.
   */
  public static final class GetSectionsCall extends MethodCall<MoodleCourseSectionsResponse2> {
    public final MoodleCourseSectionsRequest2 request;

    public GetSectionsCall(MoodleCourseSectionsRequest2 request, ServiceMethodCallback<MoodleCourseSectionsResponse2> callback) {
      super("getSections", TMessageType.CALL, callback);
      this.request = Objects.requireNonNull(request, "request");
    }

    @Override
    public void send(Protocol protocol) throws IOException {
      protocol.writeStructBegin("args");
      protocol.writeFieldBegin("request", 1, TType.STRUCT);
      // Hands encoding of the nested struct to that struct's own adapter, which writes its own
      // struct begin, fields and stop marker inside field 1.
      MoodleCourseSectionsRequest2.ADAPTER.write(protocol, this.request);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public MoodleCourseSectionsResponse2 receive(Protocol protocol, MessageMetadata metadata) throws Exception {
      MoodleCourseSectionsResponse2 result = null;
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        if (field.fieldId == 0 && field.typeId == TType.STRUCT) {
          // If field 0 is repeated, the later read overwrites the earlier result, so the last one
          // wins.
          result = MoodleCourseSectionsResponse2.ADAPTER.read(protocol);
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
   * Uses the single-id request type, which the grades, assignments, assignment-details,
   * discussions and posts calls share.
   */
  public static final class GetMoodleFolderCall extends MethodCall<MoodleFolderResponse> {
    public final MoodleSimpleIdRequest request;

    public GetMoodleFolderCall(MoodleSimpleIdRequest request, ServiceMethodCallback<MoodleFolderResponse> callback) {
      super("getMoodleFolder", TMessageType.CALL, callback);
      // The check covers only the request. The request's own builder has already ensured its id is
      // non-null.
      this.request = Objects.requireNonNull(request, "request");
    }

    @Override
    public void send(Protocol protocol) throws IOException {
      protocol.writeStructBegin("args");
      protocol.writeFieldBegin("request", 1, TType.STRUCT);
      MoodleSimpleIdRequest.ADAPTER.write(protocol, this.request);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public MoodleFolderResponse receive(Protocol protocol, MessageMetadata metadata) throws Exception {
      MoodleFolderResponse result = null;
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        if (field.fieldId == 0 && field.typeId == TType.STRUCT) {
          // Any error while reading the nested folder struct propagates out of receive, and result
          // stays unassigned.
          result = MoodleFolderResponse.ADAPTER.read(protocol);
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
   * Wraps printFile. Its reply is parsed by MoodlePrintFileResponse2.ADAPTER, which adds its own
   * required-field check on top of the MISSING_RESULT check here.
   */
  public static final class PrintFileCall extends MethodCall<MoodlePrintFileResponse2> {
    public final MoodlePrintFileRequest2 request;

    public PrintFileCall(MoodlePrintFileRequest2 request, ServiceMethodCallback<MoodlePrintFileResponse2> callback) {
      super("printFile", TMessageType.CALL, callback);
      this.request = Objects.requireNonNull(request, "request");
    }

    @Override
    public void send(Protocol protocol) throws IOException {
      protocol.writeStructBegin("args");
      protocol.writeFieldBegin("request", 1, TType.STRUCT);
      MoodlePrintFileRequest2.ADAPTER.write(protocol, this.request);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public MoodlePrintFileResponse2 receive(Protocol protocol, MessageMetadata metadata) throws Exception {
      MoodlePrintFileResponse2 result = null;
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        if (field.fieldId == 0 && field.typeId == TType.STRUCT) {
          // A nested struct that lacks its status code makes this read throw IllegalStateException
          // before result is assigned.
          result = MoodlePrintFileResponse2.ADAPTER.read(protocol);
        } else {
          ProtocolUtil.skip(protocol, field.typeId);
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      if (result == null) {
        // Reached only when no struct-typed field 0 was present at all, which is a different case
        // from a nested struct that fails validation.
        throw new ThriftException(ThriftException.Kind.MISSING_RESULT, "Missing result");
      }
      return result;
    }
  }

  /**
   * Sends the same request type as the folder call. Only the method name and the response type
   * differ.
   */
  public static final class GetMoodleGradesCall extends MethodCall<MoodleCourseGradesResponse2> {
    public final MoodleSimpleIdRequest request;

    public GetMoodleGradesCall(MoodleSimpleIdRequest request, ServiceMethodCallback<MoodleCourseGradesResponse2> callback) {
      // The method name is the only thing that routes this request to grades rather than to
      // another single-id operation.
      super("getMoodleGrades", TMessageType.CALL, callback);
      this.request = Objects.requireNonNull(request, "request");
    }

    @Override
    public void send(Protocol protocol) throws IOException {
      protocol.writeStructBegin("args");
      protocol.writeFieldBegin("request", 1, TType.STRUCT);
      MoodleSimpleIdRequest.ADAPTER.write(protocol, this.request);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public MoodleCourseGradesResponse2 receive(Protocol protocol, MessageMetadata metadata) throws Exception {
      MoodleCourseGradesResponse2 result = null;
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        if (field.fieldId == 0 && field.typeId == TType.STRUCT) {
          // Fields other than 0 are ignored after being skipped, so nothing from them reaches the
          // callback.
          result = MoodleCourseGradesResponse2.ADAPTER.read(protocol);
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
   * Fetches assignments with a single-id request and returns the course assignments response.
   */
  public static final class GetAssignmentsCall extends MethodCall<MoodleCourseAssignmentsResponse2> {
    public final MoodleSimpleIdRequest request;

    public GetAssignmentsCall(MoodleSimpleIdRequest request, ServiceMethodCallback<MoodleCourseAssignmentsResponse2> callback) {
      // A misspelled name here would still serialize normally and would fail only when the server
      // handles the message.
      super("getAssignments", TMessageType.CALL, callback);
      this.request = Objects.requireNonNull(request, "request");
    }

    @Override
    public void send(Protocol protocol) throws IOException {
      protocol.writeStructBegin("args");
      protocol.writeFieldBegin("request", 1, TType.STRUCT);
      MoodleSimpleIdRequest.ADAPTER.write(protocol, this.request);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public MoodleCourseAssignmentsResponse2 receive(Protocol protocol, MessageMetadata metadata) throws Exception {
      MoodleCourseAssignmentsResponse2 result = null;
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        if (field.fieldId == 0 && field.typeId == TType.STRUCT) {
          // The loop ends only at the STOP marker, so trailing fields after field 0 are still
          // consumed.
          result = MoodleCourseAssignmentsResponse2.ADAPTER.read(protocol);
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
   * Same wire layout as GetAssignmentsCall, but under the method name getAssignmentDetails with
   * its own response type.
   */
  public static final class GetAssignmentDetailsCall extends MethodCall<MoodleAssignmentDetailsResponse2> {
    public final MoodleSimpleIdRequest request;

    public GetAssignmentDetailsCall(MoodleSimpleIdRequest request, ServiceMethodCallback<MoodleAssignmentDetailsResponse2> callback) {
      super("getAssignmentDetails", TMessageType.CALL, callback);
      this.request = Objects.requireNonNull(request, "request");
    }

    @Override
    public void send(Protocol protocol) throws IOException {
      protocol.writeStructBegin("args");
      protocol.writeFieldBegin("request", 1, TType.STRUCT);
      MoodleSimpleIdRequest.ADAPTER.write(protocol, this.request);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public MoodleAssignmentDetailsResponse2 receive(Protocol protocol, MessageMetadata metadata) throws Exception {
      MoodleAssignmentDetailsResponse2 result = null;
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        if (field.fieldId == 0 && field.typeId == TType.STRUCT) {
          // The response type is decided by the call class, not by anything in the stream; the
          // bytes are read as this type whatever the server meant.
          result = MoodleAssignmentDetailsResponse2.ADAPTER.read(protocol);
        } else {
          ProtocolUtil.skip(protocol, field.typeId);
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      if (result == null) {
        // Because receive declares Exception, this ThriftException leaves the method unchanged.
        throw new ThriftException(ThriftException.Kind.MISSING_RESULT, "Missing result");
      }
      return result;
    }
  }

  /**
   * Requests forum discussions using the single-id request.
   */
  public static final class GetDiscussionsCall extends MethodCall<MoodleForumDiscussionsResponse2> {
    public final MoodleSimpleIdRequest request;

    public GetDiscussionsCall(MoodleSimpleIdRequest request, ServiceMethodCallback<MoodleForumDiscussionsResponse2> callback) {
      super("getDiscussions", TMessageType.CALL, callback);
      // The call object keeps the request and the callback together until the base class runs it.
      this.request = Objects.requireNonNull(request, "request");
    }

    @Override
    public void send(Protocol protocol) throws IOException {
      protocol.writeStructBegin("args");
      protocol.writeFieldBegin("request", 1, TType.STRUCT);
      MoodleSimpleIdRequest.ADAPTER.write(protocol, this.request);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public MoodleForumDiscussionsResponse2 receive(Protocol protocol, MessageMetadata metadata) throws Exception {
      MoodleForumDiscussionsResponse2 result = null;
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        if (field.fieldId == 0 && field.typeId == TType.STRUCT) {
          // Only one struct is kept; any additional struct fields with non-zero ids are skipped.
          result = MoodleForumDiscussionsResponse2.ADAPTER.read(protocol);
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
   * Requests forum posts using the single-id request, mirroring GetDiscussionsCall apart from the
   * name and response type.
   */
  public static final class GetPostsCall extends MethodCall<MoodleForumPostsResponse2> {
    public final MoodleSimpleIdRequest request;

    public GetPostsCall(MoodleSimpleIdRequest request, ServiceMethodCallback<MoodleForumPostsResponse2> callback) {
      super("getPosts", TMessageType.CALL, callback);
      this.request = Objects.requireNonNull(request, "request");
    }

    @Override
    public void send(Protocol protocol) throws IOException {
      protocol.writeStructBegin("args");
      protocol.writeFieldBegin("request", 1, TType.STRUCT);
      MoodleSimpleIdRequest.ADAPTER.write(protocol, this.request);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public MoodleForumPostsResponse2 receive(Protocol protocol, MessageMetadata metadata) throws Exception {
      MoodleForumPostsResponse2 result = null;
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        if (field.fieldId == 0 && field.typeId == TType.STRUCT) {
          // Field 0 is read as a posts response; if the struct lacks data that its own adapter
          // requires, that adapter's exception propagates from here.
          result = MoodleForumPostsResponse2.ADAPTER.read(protocol);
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
   * Sends the same request type as AddPostCall and parses the same response type. Only the method
   * name addDiscussion differs on the wire.
   */
  public static final class AddDiscussionCall extends MethodCall<MoodleForumAddResponse2> {
    public final MoodleForumAddRequest2 request;

    public AddDiscussionCall(MoodleForumAddRequest2 request, ServiceMethodCallback<MoodleForumAddResponse2> callback) {
      super("addDiscussion", TMessageType.CALL, callback);
      this.request = Objects.requireNonNull(request, "request");
    }

    @Override
    public void send(Protocol protocol) throws IOException {
      protocol.writeStructBegin("args");
      protocol.writeFieldBegin("request", 1, TType.STRUCT);
      // The forum-add request is written whole, as nested field 1 of args.
      MoodleForumAddRequest2.ADAPTER.write(protocol, this.request);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public MoodleForumAddResponse2 receive(Protocol protocol, MessageMetadata metadata) throws Exception {
      MoodleForumAddResponse2 result = null;
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        if (field.fieldId == 0 && field.typeId == TType.STRUCT) {
          // The add response for a discussion is read the same way as the one for a post.
          result = MoodleForumAddResponse2.ADAPTER.read(protocol);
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
   * Last of the call classes. Its layout matches AddDiscussionCall except that the name sent is
   * addPost.
   */
  public static final class AddPostCall extends MethodCall<MoodleForumAddResponse2> {
    public final MoodleForumAddRequest2 request;

    public AddPostCall(MoodleForumAddRequest2 request, ServiceMethodCallback<MoodleForumAddResponse2> callback) {
      super("addPost", TMessageType.CALL, callback);
      // As in every call class here, the null check runs before the base class sees the call.
      this.request = Objects.requireNonNull(request, "request");
    }

    @Override
    public void send(Protocol protocol) throws IOException {
      protocol.writeStructBegin("args");
      protocol.writeFieldBegin("request", 1, TType.STRUCT);
      MoodleForumAddRequest2.ADAPTER.write(protocol, this.request);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public MoodleForumAddResponse2 receive(Protocol protocol, MessageMetadata metadata) throws Exception {
      MoodleForumAddResponse2 result = null;
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        if (field.fieldId == 0 && field.typeId == TType.STRUCT) {
          result = MoodleForumAddResponse2.ADAPTER.read(protocol);
        } else {
          ProtocolUtil.skip(protocol, field.typeId);
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      if (result == null) {
        // Like every receive here, it either returns a non-null response or throws.
        throw new ThriftException(ThriftException.Kind.MISSING_RESULT, "Missing result");
      }
      return result;
    }
  }
}
