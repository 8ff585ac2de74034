/*
 * Declares the asynchronous operations of the Moodle service. Each one takes a request struct and
 * a ServiceMethodCallback that later receives the typed response, so no method returns its result
 * directly. MoodleServiceClient implements the interface by sending each request over Thrift.
 */
package org.valrivik.plugin.moodle.thrift;

import com.microsoft.thrifty.service.ServiceMethodCallback;

public interface MoodleService {
  void getCourseList(MoodleOptionalIdRequest request, ServiceMethodCallback<MoodleCourseListResponse> callback);

  void getSections(MoodleCourseSectionsRequest2 request, ServiceMethodCallback<MoodleCourseSectionsResponse2> callback);

  void getMoodleFolder(MoodleSimpleIdRequest request, ServiceMethodCallback<MoodleFolderResponse> callback);

  /**
   * The only operation whose response type has a required status code and an optional numeric
   * document id.
   */
  void printFile(MoodlePrintFileRequest2 request, ServiceMethodCallback<MoodlePrintFileResponse2> callback);

  void getMoodleGrades(MoodleSimpleIdRequest request, ServiceMethodCallback<MoodleCourseGradesResponse2> callback);

  void getAssignments(MoodleSimpleIdRequest request, ServiceMethodCallback<MoodleCourseAssignmentsResponse2> callback);

  void getAssignmentDetails(MoodleSimpleIdRequest request, ServiceMethodCallback<MoodleAssignmentDetailsResponse2> callback);

  void getDiscussions(MoodleSimpleIdRequest request, ServiceMethodCallback<MoodleForumDiscussionsResponse2> callback);

  void getPosts(MoodleSimpleIdRequest request, ServiceMethodCallback<MoodleForumPostsResponse2> callback);

  /**
   * addDiscussion and addPost share both request and response types, so only the method name sent
   * on the wire tells them apart.
   */
  void addDiscussion(MoodleForumAddRequest2 request, ServiceMethodCallback<MoodleForumAddResponse2> callback);

  void addPost(MoodleForumAddRequest2 request, ServiceMethodCallback<MoodleForumAddResponse2> callback);
}
