/*
 * Part of the stand-in server: the moodle plugin. Courses, grades, files, assignments and forums
 * come from the seed below, by the ids that the requests carry; forum posts that are added are
 * kept. Every call needs a signed-in user. An id that the seed does not hold is answered with
 * NOT_FOUND, a status that the app's workers take as a failed call.
 */
package org.valrivik.standin;

import com.microsoft.thrifty.protocol.Protocol;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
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

    private static MoodleFile2 file(String name, String title) {
        return new MoodleFile2.Builder().url("https://moodle.valrivik.example/files/" + name + ".txt").name(title).extension("txt").build();
    }

    private static MoodleAssignment2 assignment(String id, String title, String description) {
        return new MoodleAssignment2.Builder().id(id).title(title).description(description).build();
    }

    /** Seed, by course id: the files of its sections. */
    private static final Map<String, List<MoodleFile2>> SECTIONS = Map.of(
            "c1", List.of(file("week1", "Week 1")), "c2", List.of(file("lab1", "Lab 1")));
    /** Seed, by folder id: its files. */
    private static final Map<String, List<MoodleFile2>> FOLDERS = Map.of("d1", List.of(file("slides", "Slides")));
    /** Seed, by course id: its assignments. */
    private static final Map<String, List<MoodleAssignment2>> ASSIGNMENTS = Map.of(
            "c1", List.of(assignment("a1", "Sorting", "Implement merge sort.")),
            "c2", List.of(assignment("a2", "Pendulum", "Measure the period of a pendulum.")));

    /** The discussions of each forum (seed: forum "f1"), and the posts of each discussion. */
    private final Map<String, List<MoodleForumEntry2>> discussions = new ConcurrentHashMap<>(Map.of("f1", new CopyOnWriteArrayList<>(List.of(
            new MoodleForumEntry2.Builder().id("t1").subject("Welcome").message("Introduce yourselves.").build()))));
    private final Map<String, List<MoodleForumEntry2>> posts = new ConcurrentHashMap<>(Map.of("t1", new CopyOnWriteArrayList<>()));

    private static MoodleCourseGradesResponse2 grades(String courseId) {
        MoodleCourseGradesResponse2.Builder reply = new MoodleCourseGradesResponse2.Builder().statusCode(MoodleStatusCode2.OK);
        // The seed's courses are those that have sections
        if (!SECTIONS.containsKey(courseId)) {
            return reply.statusCode(MoodleStatusCode2.NOT_FOUND).grades(new ArrayList<>()).build();
        } else if ("c1".equals(courseId)) {
            return reply.courseTitle("Algorithms").grades(Arrays.asList(
                    new MoodleGrade2.Builder().title("Midterm exam").grade("5.5").weight("40 %").range("1–6")
                            .courseContribution("2.2").feedback("Good work").build(),
                    new MoodleGrade2.Builder().title("Project").grade("6.0").weight("60 %").range("1–6").courseContribution("3.6").build()))
                    .globalGrade(new MoodleGrade2.Builder().title("Total").grade("5.8").build()).build();
        }
        return reply.courseTitle("Physics").grades(new ArrayList<>()).build();
    }

    /** The status of a call for the seed's value under an id (null: the id is unknown). */
    private static MoodleStatusCode2 status(boolean signedIn, Object value) {
        return !signedIn ? MoodleStatusCode2.AUTHENTICATION_ERROR : value == null ? MoodleStatusCode2.NOT_FOUND : MoodleStatusCode2.OK;
    }

    /** The assignment with the id, from every course. */
    private static MoodleAssignment2 assignment(String id) {
        return ASSIGNMENTS.values().stream().flatMap(List::stream).filter(a -> a.id.equals(id)).findFirst().orElse(null);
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
            case "getSections": {
                List<MoodleFile2> files = SECTIONS.get(StandInServer.readRequest(args, MoodleCourseSectionsRequest2.ADAPTER).courseId);
                return new StandInServer.Reply(MoodleCourseSectionsResponse2.ADAPTER, new MoodleCourseSectionsResponse2.Builder()
                        .statusCode(status(signedIn, files)).files(signedIn ? files : null).build());
            }
            case "getMoodleFolder": {
                List<MoodleFile2> files = FOLDERS.get(StandInServer.readRequest(args, MoodleSimpleIdRequest.ADAPTER).id);
                return new StandInServer.Reply(MoodleFolderResponse.ADAPTER, new MoodleFolderResponse.Builder()
                        .statusCode(status(signedIn, files)).files(signedIn ? files : null).build());
            }
            case "printFile": {
                MoodlePrintFileRequest2 request = StandInServer.readRequest(args, MoodlePrintFileRequest2.ADAPTER);
                Long document = signedIn ? ((CloudPrintHandler) exchange.server().handler("cloudprint")).store(content(request.fileUrl)) : null;
                return new StandInServer.Reply(MoodlePrintFileResponse2.ADAPTER, new MoodlePrintFileResponse2.Builder()
                        .statusCode(status).documentId(document).build());
            }
            case "getAssignments": {
                List<MoodleAssignment2> assignments = ASSIGNMENTS.get(StandInServer.readRequest(args, MoodleSimpleIdRequest.ADAPTER).id);
                return new StandInServer.Reply(MoodleCourseAssignmentsResponse2.ADAPTER, new MoodleCourseAssignmentsResponse2.Builder()
                        .statusCode(status(signedIn, assignments)).assignments(signedIn ? assignments : null).build());
            }
            case "getAssignmentDetails": {
                MoodleAssignment2 assignment = assignment(StandInServer.readRequest(args, MoodleSimpleIdRequest.ADAPTER).id);
                return new StandInServer.Reply(MoodleAssignmentDetailsResponse2.ADAPTER, new MoodleAssignmentDetailsResponse2.Builder()
                        .statusCode(status(signedIn, assignment)).assignment(signedIn ? assignment : null).build());
            }
            case "getDiscussions": {
                List<MoodleForumEntry2> forum = discussions.get(StandInServer.readRequest(args, MoodleSimpleIdRequest.ADAPTER).id);
                return new StandInServer.Reply(MoodleForumDiscussionsResponse2.ADAPTER, new MoodleForumDiscussionsResponse2.Builder()
                        .statusCode(status(signedIn, forum)).discussions(signedIn && forum != null ? new ArrayList<>(forum) : null).build());
            }
            case "getPosts": {
                List<MoodleForumEntry2> discussion = posts.get(StandInServer.readRequest(args, MoodleSimpleIdRequest.ADAPTER).id);
                return new StandInServer.Reply(MoodleForumPostsResponse2.ADAPTER, new MoodleForumPostsResponse2.Builder()
                        .statusCode(status(signedIn, discussion)).posts(signedIn && discussion != null ? new ArrayList<>(discussion) : null).build());
            }
            case "addDiscussion":
            case "addPost": {
                MoodleForumAddRequest2 request = StandInServer.readRequest(args, MoodleForumAddRequest2.ADAPTER);
                // A discussion goes into a forum, a post into a discussion: the request's id names it
                List<MoodleForumEntry2> into = (method.equals("addDiscussion") ? discussions : posts).get(request.id);
                String id = null;
                if (signedIn && into != null) {
                    id = method + "-" + (posts.values().stream().mapToInt(List::size).sum()
                            + discussions.values().stream().mapToInt(List::size).sum());
                    into.add(new MoodleForumEntry2.Builder().id(id).subject(request.subject).message(request.message).build());
                    if (method.equals("addDiscussion")) {
                        posts.put(id, new CopyOnWriteArrayList<>());
                    }
                }
                return new StandInServer.Reply(MoodleForumAddResponse2.ADAPTER, new MoodleForumAddResponse2.Builder()
                        .statusCode(status(signedIn, into)).id(id).build());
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
