/*
 * Checks the Moodle and Camipro plugins under Robolectric against the StandIn rule's local server,
 * with signIn() logging a student in before each test. Grades screens are opened by URL, while
 * other service calls go straight through workers obtained from the screen's inner
 * ValriVikFragment. reply() and error() read the single outcome of each call. Where a repeated
 * call must give a new answer, the test first calls modifyKey on the worker's cache for that call
 * or passes a different argument. The last test clears the session and refresh token and expects
 * an authentication error.
 */
package org.valrivik.plugin.moodle;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.valrivik.platform.android.core.ValriVikFragment;
import org.valrivik.platform.android.io.ObservableRawCall;
import org.valrivik.plugin.camipro.android.CamiproWorker;
import org.valrivik.plugin.camipro.thrift.CamiproAccountReply;
import org.valrivik.plugin.camipro.thrift.CamiproAccountRequest;
import org.valrivik.plugin.camipro.thrift.CamiproBlockReply;
import org.valrivik.plugin.camipro.thrift.CamiproBlockRequest;
import org.valrivik.plugin.camipro.thrift.CamiproCardReply;
import org.valrivik.plugin.camipro.thrift.CamiproRechargeReply;
import org.valrivik.plugin.camipro.thrift.CamiproRechargeRequest;
import org.valrivik.plugin.camipro.thrift.CamiproServiceClient;
import org.valrivik.plugin.camipro.thrift.CamiproSettingsRequest;
import org.valrivik.plugin.camipro.thrift.CamiproSettingsResponse;
import org.valrivik.plugin.camipro.thrift.CamiproStatus;
import org.valrivik.plugin.camipro.thrift.CamiproTransferReply;
import org.valrivik.plugin.camipro.thrift.CamiproTransferRequest;
import org.valrivik.plugin.camipro.android.utils.SettingsInfoDataModel;
import org.valrivik.plugin.moodle.android.MoodleForumWorker;
import org.valrivik.plugin.moodle.android.MoodleMainWorker;
import org.valrivik.plugin.moodle.android.utils.DownloadFileCall;
import org.valrivik.plugin.moodle.thrift.MoodleAssignmentDetailsResponse2;
import org.valrivik.plugin.moodle.thrift.MoodleCourseAssignmentsResponse2;
import org.valrivik.plugin.moodle.thrift.MoodleCourseListResponse;
import org.valrivik.plugin.moodle.thrift.MoodleCourseSectionsRequest2;
import org.valrivik.plugin.moodle.thrift.MoodleCourseSectionsResponse2;
import org.valrivik.plugin.moodle.thrift.MoodleFolderResponse;
import org.valrivik.plugin.moodle.thrift.MoodleForumAddRequest2;
import org.valrivik.plugin.moodle.thrift.MoodleForumAddResponse2;
import org.valrivik.plugin.moodle.thrift.MoodleForumDiscussionsResponse2;
import org.valrivik.plugin.moodle.thrift.MoodleForumPostsResponse2;
import org.valrivik.plugin.moodle.thrift.MoodleOptionalIdRequest;
import org.valrivik.plugin.moodle.thrift.MoodlePrintFileRequest2;
import org.valrivik.plugin.moodle.thrift.MoodlePrintFileResponse2;
import org.valrivik.plugin.moodle.thrift.MoodleServiceClient;
import org.valrivik.plugin.moodle.thrift.MoodleSimpleIdRequest;
import org.valrivik.plugin.moodle.thrift.MoodleStatusCode2;
import org.valrivik.standin.CloudPrintHandler;
import org.valrivik.testing.StandIn;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.valrivik.testing.StandIn.app;
import static org.valrivik.testing.StandIn.click;
import static org.valrivik.testing.StandIn.launchUrl;
import static org.valrivik.testing.StandIn.reply;
import static org.valrivik.testing.StandIn.runForResult;
import static org.valrivik.testing.StandIn.shows;
import static org.valrivik.testing.StandIn.waitFor;

@RunWith(RobolectricTestRunner.class)
public class MoodleCamiproTest {

    @Rule
    public StandIn standIn = new StandIn();

    /**
     * Runs before each test; assertTrue stops at once if the login fails, instead of letting later
     * calls fail in less obvious ways.
     */
    @Before
    public void signIn() throws Exception {
        assertTrue(app().logIn(null, "student", "secret"));
    }

    /**
     * Only c1 and c2 are used: c1 must show "Algorithms" and any other id "Physics", so callers
     * must pass an id whose title matches.
     */
    private static Activity grades(String course) {
        Activity grades = launchUrl("valrivik://moodle.plugin.valrivik.org/grades?ARG_COURSE_ID_KEY=" + course);
        waitFor(() -> shows(grades, course.equals("c1") ? "Algorithms" : "Physics"));
        return grades;
    }

    /**
     * The activity's first fragment hosts the plugin screen as a child, and the first child that
     * is a ValriVikFragment is returned. get() throws if there is none; the result is the owner
     * passed to createOrGetWorker.
     */
    private static ValriVikFragment screen(Activity activity) {
        ValriVikFragment host = (ValriVikFragment) ((FragmentActivity) activity).getSupportFragmentManager().getFragments().get(0);
        return (ValriVikFragment) host.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ValriVikFragment).findFirst().get();
    }

    @Test
    public void gradesExpandCollapseAndRefresh() throws Exception {
        Activity grades = grades("c1");
        // Collapsed rows show grade names and values, but not the feedback.
        assertTrue(shows(grades, "Midterm exam") && shows(grades, "5.5") && shows(grades, "Project") && shows(grades, "5.8"));
        assertFalse(shows(grades, "Good work"));
        // Clicking the same row twice expands it, showing the feedback and the weight, and then
        // collapses it again.
        click(grades, "Midterm exam");
        waitFor(() -> shows(grades, "Good work") && shows(grades, "40 %"));
        click(grades, "Midterm exam");
        waitFor(() -> !shows(grades, "Good work"));

        // Snapshot of "/moodle" requests, so the refresh must add at least one.
        long before = standIn.server.requests().stream().filter(r -> r.path.equals("/moodle")).count();
        // The swipe listener is private, so it is read by reflection and fired directly. find()
        // must return a layout, or Field.get throws NullPointerException on the null instance.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(find(grades.getWindow().getDecorView()))).onRefresh();
        waitFor(() -> standIn.server.requests().stream().filter(r -> r.path.equals("/moodle")).count() > before);

        // Course c2 opens as Physics and shows the empty-grades message.
        Activity empty = grades("c2");
        waitFor(() -> shows(empty, "No grades yet"));
    }

    /**
     * Returns the first SwipeRefreshLayout found depth-first, whether shown or not, or null when
     * the tree has none.
     */
    private static SwipeRefreshLayout find(android.view.View view) {
        if (view instanceof SwipeRefreshLayout) {
            return (SwipeRefreshLayout) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                SwipeRefreshLayout found = find(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void otherMoodleCallsWorkThroughTheWorkers() {
        ValriVikFragment screen = screen(grades("c1"));
        // Both workers are obtained from the same grades screen; each methodCall returns an
        // observable call whose result reply() extracts.
        MoodleMainWorker main = ValriVikFragment.createOrGetWorker(screen, MoodleMainWorker.class);
        MoodleForumWorker forum = ValriVikFragment.createOrGetWorker(screen, MoodleForumWorker.class);
        MoodleSimpleIdRequest course = new MoodleSimpleIdRequest.Builder().id("c1").build();

        // An empty optional-id request lists the courses, and two are expected.
        assertEquals(2, ((MoodleCourseListResponse) reply(main.methodCall(MoodleServiceClient.GetCourseListCall.class,
                new MoodleOptionalIdRequest.Builder().build()))).courses.size());
        // The first section file of c1 is reused below for printing and for downloading.
        MoodleCourseSectionsResponse2 sections = reply(main.methodCall(MoodleServiceClient.GetSectionsCall.class,
                new MoodleCourseSectionsRequest2.Builder().courseId("c1").build()));
        assertEquals("Week 1", sections.files.get(0).name);
        assertEquals(1, ((MoodleFolderResponse) reply(main.methodCall(MoodleServiceClient.GetMoodleFolderCall.class,
                new MoodleSimpleIdRequest.Builder().id("d1").build()))).files.size());
        // Printing by the file's url must return a positive document id.
        MoodlePrintFileResponse2 print = reply(main.methodCall(MoodleServiceClient.PrintFileCall.class,
                new MoodlePrintFileRequest2.Builder().fileUrl(sections.files.get(0).url).build()));
        assertTrue(print.documentId > 0);
        assertEquals("Sorting", ((MoodleCourseAssignmentsResponse2) reply(main.methodCall(MoodleServiceClient.GetAssignmentsCall.class, course))).assignments.get(0).title);
        assertEquals("Implement merge sort.", ((MoodleAssignmentDetailsResponse2) reply(main.methodCall(
                MoodleServiceClient.GetAssignmentDetailsCall.class, new MoodleSimpleIdRequest.Builder().id("a1").build()))).assignment.description);

        // Download is a raw call that emits the local File. The observer is an inner class of the
        // screen, hence screen.new, and AtomicReference lets it store the file from inside the
        // anonymous class.
        ObservableRawCall<File> download = main.methodCall(DownloadFileCall.class, sections.files.get(0));
        AtomicReference<File> file = new AtomicReference<>();
        download.subscribeToData(screen.new RequestObserver<File>() {
            @Override
            public void onEmit(File data) {
                file.set(data);
            }
        });
        waitFor(() -> file.get() != null);
        // The emitted path must equal getLocalPath for the same file with null and false as its
        // other arguments.
        assertEquals(MoodleMainWorker.getLocalPath(app(), sections.files.get(0), null, false), file.get().getPath());
        // After the download the stored total is positive, and clearing the downloads deletes the
        // file from disk.
        assertTrue(MoodleMainWorker.getDownloadedFilesSize(app()) > 0);
        MoodleMainWorker.clearDownloadedFiles(app());
        assertFalse(file.get().exists());

        MoodleSimpleIdRequest forumId = new MoodleSimpleIdRequest.Builder().id("f1").build();
        assertEquals("Welcome", ((MoodleForumDiscussionsResponse2) reply(forum.methodCall(MoodleServiceClient.GetDiscussionsCall.class, forumId))).discussions.get(0).subject);
        // Adding a post to discussion t1 returns OK, and the posts of t1 then start with that
        // message.
        MoodleForumAddResponse2 added = reply(forum.methodCall(MoodleServiceClient.AddPostCall.class,
                new MoodleForumAddRequest2.Builder().id("t1").message("Hello, I am Alice").build()));
        assertEquals(MoodleStatusCode2.OK, added.statusCode);
        MoodleForumPostsResponse2 posts = reply(forum.methodCall(MoodleServiceClient.GetPostsCall.class,
                new MoodleSimpleIdRequest.Builder().id("t1").build()));
        assertEquals("Hello, I am Alice", posts.posts.get(0).message);
        // Starting a discussion on forum f1 takes both a subject and a message and returns OK.
        assertEquals(MoodleStatusCode2.OK, ((MoodleForumAddResponse2) reply(forum.methodCall(MoodleServiceClient.AddDiscussionCall.class,
                new MoodleForumAddRequest2.Builder().id("f1").subject("Exam").message("When is it?").build()))).statusCode);
    }

    @Test
    public void printedFileOpensThePrintScreenThatPrintsIt() {
        MoodleMainWorker main = ValriVikFragment.createOrGetWorker(screen(grades("c1")), MoodleMainWorker.class);
        MoodlePrintFileResponse2 print = reply(main.methodCall(MoodleServiceClient.PrintFileCall.class,
                new MoodlePrintFileRequest2.Builder().fileUrl("https://moodle.valrivik.example/files/week1.txt").build()));
        // The print screen is opened with the document id from the print call and a file name, and
        // must show the name and a printer.
        Activity printing = launchUrl("valrivik://cloudprint.plugin.valrivik.org/print?FILE_ID=" + print.documentId + "&FILE_NAME=week1.txt");
        waitFor(() -> shows(printing, "week1.txt") && shows(printing, "Library printer"));
        printing.findViewById(org.valrivik.plugin.cloudprint.R.id.cloudprint_fab_print).performClick();
        runForResult(printing);
        // The cloudprint handler records each job it receives; the first job's document id must
        // match the print reply, which links the Moodle print call to the print screen.
        CloudPrintHandler cloudprint = (CloudPrintHandler) standIn.server.handler("cloudprint");
        waitFor(() -> !cloudprint.jobs.isEmpty());
        assertEquals(print.documentId, cloudprint.jobs.get(0).documentId);
    }

    @Test
    public void camiproCallsWorkThroughTheWorker() {
        CamiproWorker camipro = ValriVikFragment.createOrGetWorker(screen(grades("c1")), CamiproWorker.class);
        // One account is traced through these calls: 50 to start, a recharge of 10 gives 60, and a
        // transfer of 5 gives 55.
        assertEquals(50.0, ((CamiproAccountReply) reply(camipro.methodCall(CamiproServiceClient.GetCamiproAccountCall.class,
                new CamiproAccountRequest.Builder().build()))).balance, 0);
        assertEquals(60.0, ((CamiproRechargeReply) reply(camipro.methodCall(CamiproServiceClient.RechargeCamiproAccountCall.class,
                new CamiproRechargeRequest.Builder().amount(10.0).build()))).balance, 0);
        assertEquals(55.0, ((CamiproTransferReply) reply(camipro.methodCall(CamiproServiceClient.TransferCamiproCreditsCall.class,
                new CamiproTransferRequest.Builder().recipient("bob").amount(5.0).build()))).balance, 0);
        // A transfer that the card network refuses fails, and the balance stays
        assertTrue(error(camipro.methodCall(CamiproServiceClient.TransferCamiproCreditsCall.class,
                new CamiproTransferRequest.Builder().recipient("bob").amount(500.0).build())) instanceof java.io.IOException);
        // After the refused transfer of 500, a transfer of 1 from 55 leaves 54, which proves the
        // refused one changed nothing.
        assertEquals(54.0, ((CamiproTransferReply) reply(camipro.methodCall(CamiproServiceClient.TransferCamiproCreditsCall.class,
                new CamiproTransferRequest.Builder().recipient("bob").amount(1.0).build()))).balance, 0);

        // The first card's id is used for both block and unblock.
        String card = ((CamiproCardReply) reply(camipro.methodCall(CamiproServiceClient.GetCamiproCardsCall.class, null))).cards.get(0).id;
        CamiproBlockRequest block = new CamiproBlockRequest.Builder().cardId(card).build();
        assertEquals(CamiproStatus.OK, ((CamiproBlockReply) reply(camipro.methodCall(CamiproServiceClient.BlockCamiproCardCall.class, block))).status);
        // Before the cards are read again, modifyKey is called on the card-list cache, and each
        // later read passes a different argument; the first card must then report blocked.
        camipro.getCache(CamiproServiceClient.GetCamiproCardsCall.class).modifyKey(null, "blocked");
        assertTrue(((CamiproCardReply) reply(camipro.methodCall(CamiproServiceClient.GetCamiproCardsCall.class, "after block"))).cards.get(0).blocked);
        // Unblocking with the same request must clear the flag on the next read.
        assertEquals(CamiproStatus.OK, ((CamiproBlockReply) reply(camipro.methodCall(CamiproServiceClient.UnblockCamiproCardCall.class, block))).status);
        assertFalse(((CamiproCardReply) reply(camipro.methodCall(CamiproServiceClient.GetCamiproCardsCall.class, "after unblock"))).cards.get(0).blocked);

        CamiproSettingsRequest notify = new CamiproSettingsRequest.Builder().lowBalanceNotification(true).build();
        // Without a push token, turning on low-balance notification answers NO_PUSH_TOKEN.
        assertEquals(CamiproStatus.NO_PUSH_TOKEN, ((CamiproSettingsResponse) reply(camipro.methodCall(CamiproServiceClient.SetCamiproSettingsCall.class, notify))).status);
        app().setPushNotifToken("device-token");
        // With the token set, modifyKey is called for the identical settings request before it is
        // sent again, and this time it must answer OK.
        camipro.getCache(CamiproServiceClient.SetCamiproSettingsCall.class).modifyKey(notify, "first try");
        assertEquals(CamiproStatus.OK, ((CamiproSettingsResponse) reply(camipro.methodCall(CamiproServiceClient.SetCamiproSettingsCall.class, notify))).status);
        // Reading the settings back must show low-balance notification switched on.
        assertTrue(((SettingsInfoDataModel) reply(camipro.methodCall(CamiproServiceClient.GetCamiproSettingsCall.class, null))).getResponse().lowBalanceNotification);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void callsWithoutSessionAnswerAuthenticationError() throws Exception {
        // Clearing both the session id and the refresh token leaves the app with no session data
        // to send.
        app().getModel().setSessionId(null, null);
        app().getModel().setRefreshToken(null, null);
        // The screen is opened directly rather than through grades(), which would wait for the
        // course title.
        CamiproWorker camipro = ValriVikFragment.createOrGetWorker(screen(launchUrl("valrivik://moodle.plugin.valrivik.org/grades?ARG_COURSE_ID_KEY=c1")), CamiproWorker.class);
        assertTrue(error(camipro.methodCall(CamiproServiceClient.GetCamiproAccountCall.class,
                new CamiproAccountRequest.Builder().build())) instanceof org.valrivik.platform.android.errors.AuthenticationError);
    }

    @SuppressWarnings("unchecked")
    private static Throwable error(Object call) {
        // Subscribes and waits until onError stores a throwable, ignoring items and completion.
        // Only a failing call makes the wait condition hold, and AtomicReference lets the
        // anonymous observer write to a local.
        AtomicReference<Throwable> error = new AtomicReference<>();
        ((org.valrivik.platform.android.io.GenericObservableThriftCall) call).subscribeToData(new rx.Observer<Object>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                error.set(e);
            }

            @Override
            public void onNext(Object o) {
            }
        });
        waitFor(() -> error.get() != null);
        return error.get();
    }
}
