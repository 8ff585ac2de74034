/*
 * Robolectric tests for the communication plugin's compose screen, run against the server held by
 * the StandIn rule. Each test opens a draft by URL with open(), which blocks until the draft has
 * rendered. It then acts through the menu, chips, suggestions or file results and checks either
 * the screen or what the communication handler recorded. runForResult is called after each action
 * that reaches the server and before the matching waitFor. The last test skips the UI and sends
 * service calls straight through the screen's own worker.
 */
package org.valrivik.plugin.communication;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.microsoft.thrifty.service.MethodCall;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.valrivik.platform.android.core.ValriVikFragment;
import org.valrivik.platform.android.io.ObservableRawCall;
import org.valrivik.plugin.communication.android.CommunicationMainWorker;
import org.valrivik.plugin.communication.android.io.DownloadMessageCall;
import org.valrivik.plugin.communication.thrift.CommEntryIdRequest;
import org.valrivik.plugin.communication.thrift.CommGlobalSettingsRequest;
import org.valrivik.plugin.communication.thrift.CommGroupSubscriptionRequest;
import org.valrivik.plugin.communication.thrift.CommMessagePropertiesRequest;
import org.valrivik.plugin.communication.thrift.CommMessagesRequest;
import org.valrivik.plugin.communication.thrift.CommSearchRequest;
import org.valrivik.plugin.communication.thrift.CommunicationServiceClient;
import org.valrivik.standin.CommunicationHandler;
import org.valrivik.testing.StandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.valrivik.testing.StandIn.click;
import static org.valrivik.testing.StandIn.clickMenu;
import static org.valrivik.testing.StandIn.launchNextStarted;
import static org.valrivik.testing.StandIn.launchUrl;
import static org.valrivik.testing.StandIn.runForResult;
import static org.valrivik.testing.StandIn.shows;
import static org.valrivik.testing.StandIn.waitFor;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class CommunicationTest {

    /**
     * Both fields are JUnit rules. standIn supplies the app, the server and the statically
     * imported helpers; folder gives each test a temporary directory that is deleted afterwards.
     */
    @Rule
    public StandIn standIn = new StandIn();
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Blocks until the sender line is on screen, so callers can look up views at once. Both stored
     * drafts and the "new" id show it.
     */
    private static Activity open(String id) {
        Activity draft = launchUrl("valrivik://communication.plugin.valrivik.org/compose?id=" + id);
        waitFor(() -> shows(draft, "Student <student@valrivik.example>"));
        return draft;
    }

    /**
     * Casts the server handler registered under "communication". Its sent and closed lists are
     * what the server has received so far in this test.
     */
    private CommunicationHandler handler() {
        return (CommunicationHandler) standIn.server.handler("communication");
    }

    @Test
    public void draftShowsSenderAddresseesSubjectAndBody() {
        Activity draft = open("d1");
        assertTrue(shows(draft, "Alice Martin") && shows(draft, "Reading group") && shows(draft, "Hello,\nsee you on Monday."));
    }

    @Test
    public void addresseeIsAddedFromTheDirectoryAndRemoved() {
        Activity draft = open("d1");
        MaterialAutoCompleteTextView search = draft.findViewById(R.id.communication_compose_search);
        search.setText("bruno");
        // Suggestions arrive asynchronously after the text changes, so this waits until exactly
        // one match for "bruno" is in the adapter.
        waitFor(() -> search.getAdapter().getCount() == 1);
        ListAdapter suggestions = search.getAdapter();
        // getView with a null convertView builds a fresh row, and clicking that row picks the
        // suggestion as the user would.
        suggestions.getView(0, null, (ViewGroup) search.getParent()).performClick();
        ChipGroup chips = draft.findViewById(R.id.communication_compose_chip_group);
        // The draft's existing addressee is chip 0 and the picked one is appended as chip 1.
        assertEquals(2, chips.getChildCount());
        assertEquals("Bruno Keller", ((Chip) chips.getChildAt(1)).getText().toString());

        ((Chip) chips.getChildAt(0)).performCloseIconClick();
        assertEquals(1, chips.getChildCount());
        clickMenu(draft, "Send");
        runForResult(draft);
        waitFor(draft::isFinishing);
        assertEquals(1, handler().sent.size());
        assertEquals(java.util.Collections.singleton("p2"), handler().sent.get(0).addressees);
    }

    @Test
    public void attachmentUploadsOpensAndIsRemoved() throws Exception {
        Activity draft = open("d1");
        File file = folder.newFile("notes.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("Chapter 1".getBytes());
        }
        clickMenu(draft, "Attach a file");
        // Answers the picker request started by "Attach a file" with RESULT_OK and the file's URI,
        // standing in for the user's choice.
        shadowOf(draft).receiveResult(shadowOf(draft).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        runForResult(draft);
        waitFor(() -> shows(draft, "notes.txt"));

        click(draft, "notes.txt");
        // Clicking the attachment starts a download activity. That activity finishes after handing
        // the file to a viewer, which must receive the text/plain type for this .txt file.
        Activity download = launchNextStarted(draft);
        waitFor(download::isFinishing);
        Intent opened = shadowOf(download).getNextStartedActivity();
        assertEquals("text/plain", opened.getType());

        draft.findViewById(R.id.sdk_2_file_remove).performClick();
        waitFor(() -> !shows(draft, "notes.txt"));
    }

    @Test
    public void sendWithoutAddresseeShowsTheServersMessage() {
        // The "new" draft has no addressee, so the server rejects the send. Its message is shown
        // and the screen stays open.
        Activity draft = open("new");
        clickMenu(draft, "Send");
        runForResult(draft);
        waitFor(() -> shows(draft, "Add at least one addressee."));
        assertFalse(draft.isFinishing());
    }

    @Test
    public void deleteThenLeavingSavesTheDraftAsClosed() {
        Activity draft = open("d1");
        clickMenu(draft, "Delete the draft");
        runForResult(draft);
        waitFor(draft::isFinishing);

        // d1 was deleted and d2 was left with back. Only d2 may appear in closed, and reopening d1
        // must no longer show its subject.
        Activity other = open("d2");
        other.onBackPressed();
        runForResult(other);
        waitFor(other::isFinishing);
        assertEquals(java.util.Collections.singletonList("d2"), handler().closed);
        Activity again = open("d1");
        assertFalse(shows(again, "Reading group"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void otherCallsWorkThroughTheWorker() throws Exception {
        Activity draft = open("d1");
        // Gets the worker attached to the screen's first fragment, creating it if absent, so these
        // calls share the screen's state.
        CommunicationMainWorker worker = ValriVikFragment.createOrGetWorker(
                (ValriVikFragment) ((FragmentActivity) draft).getSupportFragmentManager().getFragments().get(0), CommunicationMainWorker.class);
        // Each row pairs a call class with its argument: null for calls that take none, and an
        // empty built request for the rest.
        Object[][] calls = {
                {CommunicationServiceClient.GetCommGlobalSettingsCall.class, null},
                {CommunicationServiceClient.SetCommGlobalSettingsCall.class, new CommGlobalSettingsRequest.Builder().build()},
                {CommunicationServiceClient.GetCommTabsCall.class, null},
                {CommunicationServiceClient.GetCommMessagesCall.class, new CommMessagesRequest.Builder().build()},
                {CommunicationServiceClient.GetCommGroupsCall.class, null},
                {CommunicationServiceClient.GetCommGroupCall.class, new CommMessagesRequest.Builder().build()},
                {CommunicationServiceClient.UpdateCommMessagePropertiesCall.class, new CommMessagePropertiesRequest.Builder().build()},
                {CommunicationServiceClient.UpdateCommGroupSubscriptionCall.class, new CommGroupSubscriptionRequest.Builder().build()},
                {CommunicationServiceClient.SearchCommMessagesCall.class, new CommSearchRequest.Builder().build()},
                {CommunicationServiceClient.SearchCommGroupsCall.class, new CommSearchRequest.Builder().build()},
                {CommunicationServiceClient.BrowseCommGroupsCall.class, null},
                {CommunicationServiceClient.GetCommMessageCall.class, new CommEntryIdRequest.Builder().build()},
        };
        for (Object[] call : calls) {
            // The call class is the assertion message, so a null reply names the failing call.
            assertTrue(call[0].toString(), StandIn.reply(worker.methodCall((Class<? extends MethodCall>) call[0], call[1])) != null);
        }

        // A sent message can be downloaded to its file
        clickMenu(draft, "Send");
        runForResult(draft);
        // Asks the worker to download message id "0" to a file, after the send above has reached
        // the server.
        ObservableRawCall<File> download = worker.methodCall(DownloadMessageCall.class, "0");
        // onEmit may run on another thread; the AtomicReference carries the file back to the
        // waitFor below.
        AtomicReference<File> file = new AtomicReference<>();
        // RequestObserver is an inner class of the fragment, so it needs a fragment instance
        // through the .new syntax.
        download.subscribeToData(((ValriVikFragment) ((FragmentActivity) draft).getSupportFragmentManager().getFragments().get(0))
                .new RequestObserver<File>() {
            @Override
            public void onEmit(File data) {
                file.set(data);
            }
        });
        waitFor(() -> file.get() != null);
        // The file must land at the blob path for id "0" with the false flag, and its text must
        // contain the draft's subject.
        assertEquals(CommunicationMainWorker.getMessageBlobPath(draft, "0", false), file.get().getPath());
        assertTrue(new String(java.nio.file.Files.readAllBytes(file.get().toPath())).contains("Reading group"));
    }
}
