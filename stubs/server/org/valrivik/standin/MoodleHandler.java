/*
 * Part of the stand-in server: the moodle plugin. Courses, grades, files, assignments and forums
 * come from the seed below; forum posts that are added are kept. Every call needs a signed-in user.
 */
package org.valrivik.standin;

import com.microsoft.thrifty.protocol.Protocol;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.valrivik.plugin.moodle.thrift.MoodleAssignment2;
import org.valrivik.plugin.moodle.thrift.MoodleAssignmentDetailsResponse2;
import org.valrivik.plugin.moodle.thrift.MoodleCourse2;
import org.valrivik.plugin.moodle.thrift.MoodleCourseAssignmentsResponse2;
import org.valrivik.plugin.moodle.thrift.MoodleCourseGradesResponse2;
import org.valrivik.plugin.moodle.thrift.MoodleCourseListResponse;
import org.valrivik.plugin.moodle.thrift.MoodleCourseSectionsRequest2;
import org.valrivik.plugin.moodle.thrift.MoodleCourseSectionsResponse2;
import org.valrivik.plugin.moodle.thrift.MoodleFile2;
import org.valrivik.plugin.moodle.thrift.MoodleFolderResponse;
import org.valrivik.plugin.moodle.thrift.MoodleForumAddRequest2;
import org.valrivik.plugin.moodle.thrift.MoodleForumAddResponse2;
import org.valrivik.plugin.moodle.thrift.MoodleForumDiscussionsResponse2;
import org.valrivik.plugin.moodle.thrift.MoodleForumEntry2;
import org.valrivik.plugin.moodle.thrift.MoodleForumPostsResponse2;
import org.valrivik.plugin.moodle.thrift.MoodleGrade2;
import org.valrivik.plugin.moodle.thrift.MoodleOptionalIdRequest;
import org.valrivik.plugin.moodle.thrift.MoodlePrintFileRequest2;
import org.valrivik.plugin.moodle.thrift.MoodlePrintFileResponse2;
import org.valrivik.plugin.moodle.thrift.MoodleSimpleIdRequest;
import org.valrivik.plugin.moodle.thrift.MoodleStatusCode2;

public class MoodleHandler implements StandInServer.Handler {

    private static final List<MoodleFile2> FILES = Collections.singletonList(new MoodleFile2.Builder()
            .url("https://moodle.valrivik.example/files/week1.txt").name("Week 1").extension("txt").build());
    private static final MoodleAssignment2 ASSIGNMENT = new MoodleAssignment2.Builder().id("a1").title("Sorting")
            .description("Implement merge sort.").build();

    /** Forum "f1": its discussions, and the posts of each discussion. */
    private final List<MoodleForumEntry2> discussions = new CopyOnWriteArrayList<>(Collections.singletonList(
            new MoodleForumEntry2.Builder().id("t1").subject("Welcome").message("Introduce yourselves.").build()));
    private final Map<String, List<MoodleForumEntry2>> posts = new ConcurrentHashMap<>();

    private static MoodleCourseGradesResponse2 grades(String courseId) {
        MoodleCourseGradesResponse2.Builder reply = new MoodleCourseGradesResponse2.Builder().statusCode(MoodleStatusCode2.OK);
        if ("c1".equals(courseId)) {
            return reply.courseTitle("Algorithms").grades(Arrays.asList(
                    new MoodleGrade2.Builder().title("Midterm exam").grade("5.5").weight("40 %").range("1–6")
                            .courseContribution("2.2").feedback("Good work").build(),
                    new MoodleGrade2.Builder().title("Project").grade("6.0").weight("60 %").range("1–6").courseContribution("3.6").build()))
                    .globalGrade(new MoodleGrade2.Builder().title("Total").grade("5.8").build()).build();
        }
        return reply.courseTitle("Physics").grades(new ArrayList<>()).build();
    }

    @Override
    public StandInServer.Reply call(String method, Protocol args, StandInServer.Exchange exchange) throws IOException {
        boolean signedIn = exchange.user() != null;
        MoodleStatusCode2 status = signedIn ? MoodleStatusCode2.OK : MoodleStatusCode2.AUTHENTICATION_ERROR;
        switch (method) {
            case "getCourseList":
                StandInServer.readRequest(args, MoodleOptionalIdRequest.ADAPTER);
                exchange.requireUser();
                return new StandInServer.Reply(MoodleCourseListResponse.ADAPTER, new MoodleCourseListResponse.Builder().courses(Arrays.asList(
                        new MoodleCourse2.Builder().id("c1").title("Algorithms").build(),
                        new MoodleCourse2.Builder().id("c2").title("Physics").build())).build());
            case "getMoodleGrades": {
                String course = StandInServer.readRequest(args, MoodleSimpleIdRequest.ADAPTER).id;
                return new StandInServer.Reply(MoodleCourseGradesResponse2.ADAPTER, signedIn ? grades(course)
                        : new MoodleCourseGradesResponse2.Builder().statusCode(status).grades(new ArrayList<>()).build());
            }
            case "getSections":
                StandInServer.readRequest(args, MoodleCourseSectionsRequest2.ADAPTER);
                return new StandInServer.Reply(MoodleCourseSectionsResponse2.ADAPTER, new MoodleCourseSectionsResponse2.Builder()
                        .statusCode(status).files(signedIn ? FILES : null).build());
            case "getMoodleFolder":
                StandInServer.readRequest(args, MoodleSimpleIdRequest.ADAPTER);
                return new StandInServer.Reply(MoodleFolderResponse.ADAPTER, new MoodleFolderResponse.Builder()
                        .statusCode(status).files(signedIn ? FILES : null).build());
            case "printFile": {
                MoodlePrintFileRequest2 request = StandInServer.readRequest(args, MoodlePrintFileRequest2.ADAPTER);
                Long document = signedIn ? ((CloudPrintHandler) exchange.server().handler("cloudprint")).store(content(request.fileUrl)) : null;
                return new StandInServer.Reply(MoodlePrintFileResponse2.ADAPTER, new MoodlePrintFileResponse2.Builder()
                        .statusCode(status).documentId(document).build());
            }
            case "getAssignments":
                StandInServer.readRequest(args, MoodleSimpleIdRequest.ADAPTER);
                return new StandInServer.Reply(MoodleCourseAssignmentsResponse2.ADAPTER, new MoodleCourseAssignmentsResponse2.Builder()
                        .statusCode(status).assignments(signedIn ? Collections.singletonList(ASSIGNMENT) : null).build());
            case "getAssignmentDetails":
                StandInServer.readRequest(args, MoodleSimpleIdRequest.ADAPTER);
                return new StandInServer.Reply(MoodleAssignmentDetailsResponse2.ADAPTER, new MoodleAssignmentDetailsResponse2.Builder()
                        .statusCode(status).assignment(signedIn ? ASSIGNMENT : null).build());
            case "getDiscussions":
                StandInServer.readRequest(args, MoodleSimpleIdRequest.ADAPTER);
                return new StandInServer.Reply(MoodleForumDiscussionsResponse2.ADAPTER, new MoodleForumDiscussionsResponse2.Builder()
                        .statusCode(status).discussions(signedIn ? new ArrayList<>(discussions) : null).build());
            case "getPosts": {
                String discussion = StandInServer.readRequest(args, MoodleSimpleIdRequest.ADAPTER).id;
                return new StandInServer.Reply(MoodleForumPostsResponse2.ADAPTER, new MoodleForumPostsResponse2.Builder().statusCode(status)
                        .posts(signedIn ? new ArrayList<>(posts.getOrDefault(discussion, Collections.emptyList())) : null).build());
            }
            case "addDiscussion":
            case "addPost": {
                MoodleForumAddRequest2 request = StandInServer.readRequest(args, MoodleForumAddRequest2.ADAPTER);
                String id = null;
                if (signedIn) {
                    id = method + "-" + (discussions.size() + posts.values().stream().mapToInt(List::size).sum());
                    MoodleForumEntry2 entry = new MoodleForumEntry2.Builder().id(id).subject(request.subject).message(request.message).build();
                    if (method.equals("addDiscussion")) {
                        discussions.add(entry);
                    } else {
                        posts.computeIfAbsent(request.id, ignored -> new CopyOnWriteArrayList<>()).add(entry);
                    }
                }
                return new StandInServer.Reply(MoodleForumAddResponse2.ADAPTER, new MoodleForumAddResponse2.Builder().statusCode(status).id(id).build());
            }
            default:
                return null;
        }
    }

    private static byte[] content(String url) {
        return ("Contents of " + url).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public byte[] raw(String action, StandInServer.Exchange exchange) throws IOException {
        if ("download_file".equals(action)) {
            exchange.requireUser();
            return content(exchange.query.get("file_url"));
        }
        return null;
    }
}
