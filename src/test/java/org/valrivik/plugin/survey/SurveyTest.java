/*
 * Drives the survey plugin's form screen under Robolectric against the StandIn rule's local
 * server. The class-wide 4000dp height keeps cells far down a form in the view tree without
 * scrolling. open() loads the "campus" or "poll" form and waits for one of its questions. field()
 * and findCardAfter() locate inputs by hint or title, while pictureRequests() and submissions()
 * count server requests by path. Tests fill in answers, submit, pick pictures and locations, then
 * check both the screen and the recorded requests; the TemporaryFolder rule supplies the picture
 * file for each test.
 */
package org.valrivik.plugin.survey;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.valrivik.plugin.survey.android.SurveyMainFragment;
import org.valrivik.testing.StandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.valrivik.testing.StandIn.app;
import static org.valrivik.testing.StandIn.click;
import static org.valrivik.testing.StandIn.launchUrl;
import static org.valrivik.testing.StandIn.runForResult;
import static org.valrivik.testing.StandIn.shows;
import static org.valrivik.testing.StandIn.waitFor;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h4000dp")
public class SurveyTest {

    @Rule
    public StandIn standIn = new StandIn();
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Any id other than "campus" is expected to show the coffee-or-tea question, as the poll form
     * does.
     */
    private static Activity open(String formId) {
        Activity form = launchUrl("valrivik://survey.plugin.valrivik.org/form?id=" + formId);
        waitFor(() -> shows(form, formId.equals("campus") ? "Your name" : "Coffee or tea?"));
        return form;
    }

    /**
     * Collects every EditText depth-first into the given list and returns it, whether shown or
     * not, so callers pass a fresh list.
     */
    private static List<EditText> fields(View view, List<EditText> into) {
        if (view instanceof EditText) {
            into.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                fields(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }

    /** The field with the hint, focused so that what is typed is kept. */
    private static EditText field(Activity activity, String hint) {
        for (EditText field : fields(activity.getWindow().getDecorView(), new ArrayList<>())) {
            // getHint returns a CharSequence, so contentEquals compares its text; fields without a
            // hint are skipped.
            if (field.getHint() != null && hint.contentEquals(field.getHint())) {
                field.requestFocus();
                return field;
            }
        }
        // If no field matches, the test fails and the message names the missing hint.
        throw new AssertionError("No field " + hint);
    }

    private long pictureRequests(String action) {
        // Picture requests go to "/raw-survey" with the action in the query; contains counts any
        // query that holds the action text.
        return standIn.server.requests().stream().filter(r -> r.path.equals("/raw-survey") && r.query.contains(action)).count();
    }

    private long submissions() {
        // Counts every "/survey" request; the refresh test expects a reload to add one, so form
        // loads are counted too.
        return standIn.server.requests().stream().filter(r -> r.path.equals("/survey")).count();
    }

    @Test
    public void formShowsEveryQuestionType() {
        // Each label stands for a kind of question or for the Send button, and each must be
        // visible.
        Activity form = open("campus");
        for (String text : new String[]{"Tell us about your week.", "Comments", "Cafeteria", "Running", "Year of study",
                "Languages", "A photo of your desk", "Contact", "Mail", "Best day", "Best hour", "Meeting", "Share my location", "Send"}) {
            assertTrue(text, shows(form, text));
        }
    }

    @Test
    public void answersComeFromTextOtherDropdownsAndPickers() {
        Activity form = open("campus");
        // The field hinted "Other" is the free-text answer of a choice question, and its text must
        // survive the picks that follow.
        field(form, "Other").setText("Food truck");
        // The dropdown opens a dialog of options, and the chosen "Second" then shows in the form.
        click(form, "Year of study");
        click(form, "No selection");
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Second");
        waitFor(() -> shows(form, "Second"));

        // The date question has no text field, so its card is found by its title.
        View dayCard = findCardAfter(form, "Best day");
        dayCard.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2026, 11, 24);
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The picked year must appear in some text of the form once the dialog is confirmed.
        waitFor(() -> StandIn.texts(form.getWindow().getDecorView()).stream().anyMatch(t -> t.contains("2026")));
        assertTrue(shows(form, "Food truck"));
    }

    /**
     * Checks that the text right after the title is the "No selection" placeholder, which means
     * the question is still unanswered. If the title is absent, indexOf gives -1 and the first
     * text of the screen is checked instead. Returns the dropdown card whose row carries this
     * title.
     */
    private static View findCardAfter(Activity activity, String title) {
        List<String> texts = StandIn.texts(activity.getWindow().getDecorView());
        String placeholder = texts.get(texts.indexOf(title) + 1);
        assertEquals("No selection", placeholder);
        View[] found = {null};
        findAll(activity.getWindow().getDecorView(), title, found);
        return found[0];
    }

    /**
     * Visits every view. The first dropdown card whose parent row has a matching title goes into
     * found[0], and later matches are ignored; the one-element array lets the recursion pass a
     * result back without a return value.
     */
    private static void findAll(View view, String title, View[] found) {
        if (view.getId() == R.id.survey_2_answer_dropdown_card && found[0] == null) {
            ViewGroup row = (ViewGroup) view.getParent();
            if (title.contentEquals(((android.widget.TextView) row.findViewById(R.id.survey_2_answer_dropdown_title)).getText())) {
                found[0] = view;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findAll(((ViewGroup) view).getChildAt(i), title, found);
            }
        }
    }

    @Test
    public void rejectedSubmissionKeepsAnswersAndAcceptedOneShowsTheForm() {
        Activity form = open("campus");
        field(form, "Your comments").setText("Nice week");
        // Send asks for confirmation, and the positive button confirms it.
        click(form, "Send");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        runForResult(form);
        // Without a name the server rejects the form: an error shows on the question, a summary
        // shows as well, and the comment already typed stays.
        waitFor(() -> shows(form, "Please give your name.") && shows(form, "Some answers are missing."));
        assertTrue(shows(form, "Nice week"));

        // With a name added, the same steps succeed and the question's error goes away.
        field(form, "Name").setText("Alice");
        click(form, "Send");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        runForResult(form);
        waitFor(() -> !shows(form, "Please give your name."));

        Activity again = open("campus");
        // Reopening the form shows the answers that were accepted.
        waitFor(() -> shows(again, "Alice") && shows(again, "Nice week"));
    }

    @Test
    public void checkedOptionSubmitsAndOpensTheReturnedUrl() {
        Activity poll = open("poll");
        // Checking an option in the poll submits it at once; the form finishes and starts the
        // results URL that the server returned.
        click(poll, "Coffee");
        runForResult(poll);
        waitFor(poll::isFinishing);
        assertEquals("https://www.valrivik.example/poll-results", shadowOf(poll).getNextStartedActivity().getDataString());

        Activity again = open("poll");
        click(again, "Cup size");
        click(again, "No selection");
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "No selection");
        assertTrue(shadowOf(again).peekNextStartedActivityForResult() != null);
    }

    /**
     * Texts of the most recent popup window, which is the picture menu opened by clicking the
     * image cell.
     */
    private static List<String> menu() {
        return StandIn.texts(shadowOf(app()).getLatestPopupWindow().getContentView());
    }

    private static void pickFromMenu(String title) {
        // Waits until the menu has items before clicking one, since the popup is filled after the
        // click.
        waitFor(() -> !menu().isEmpty());
        click(shadowOf(app()).getLatestPopupWindow().getContentView(), title);
    }

    @Test
    public void pictureFromTheLibraryOrCameraUploadsShowsAndCanBeRemoved() throws Exception {
        Activity form = open("campus");
        // A three-byte file is enough to give the library pick some content to upload.
        File picture = folder.newFile("desk.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(new byte[]{1, 2, 3});
        }
        // Clicks go to the image's grandparent, the cell that opens the picture menu.
        View image = form.findViewById(R.id.survey_2_answer_image_element);
        ((View) image.getParent().getParent()).performClick();
        pickFromMenu("Pick a picture");
        // The library pick returns RESULT_OK with the file's uri, as a picker activity would.
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        runForResult(form);
        // One get_temporary_image request must follow the pick.
        waitFor(() -> pictureRequests("get_temporary_image") == 1);

        ((View) form.findViewById(R.id.survey_2_answer_image_element).getParent().getParent()).performClick();
        pickFromMenu("Remove the picture");
        ((View) form.findViewById(R.id.survey_2_answer_image_element).getParent().getParent()).performClick();
        // After the picture is removed, the menu opened again no longer offers removal.
        assertFalse(menu().contains("Remove the picture"));

        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.example";
        camera.activityInfo.name = "Camera";
        // Registering an activity for the image-capture intent makes that intent resolve, so the
        // menu can offer "Take a picture".
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        ((View) form.findViewById(R.id.survey_2_answer_image_element).getParent().getParent()).performClick();
        pickFromMenu("Take a picture");
        Intent capture = shadowOf(form).peekNextStartedActivityForResult().intent;
        // The bytes are written to the uri passed as EXTRA_OUTPUT, where a camera would save, and
        // the result then comes back as RESULT_OK with no data.
        try (java.io.OutputStream out = app().getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(new byte[]{4, 5, 6});
        }
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        runForResult(form);
        // Totals for the whole test: two uploads and two fetches, one pair for each picture.
        waitFor(() -> pictureRequests("upload_temporary_image") == 2 && pictureRequests("get_temporary_image") == 2);
    }

    @Test
    public void locationAnswerFollowsTheDevicesLocation() {
        Activity form = open("campus");
        // Permissions and an enabled GPS provider are set before the click, so the location cell
        // can start listening.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) form.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        click(form, "Share my location");
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(46.52);
        location.setLongitude(6.57);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        // The reported accuracy of 5 must appear as "Accuracy 5 m".
        shadowOf(manager).simulateLocation(location);
        waitFor(() -> shows(form, "Accuracy 5 m"));
    }

    @Test
    public void leavingWithChangesAsksFirst() {
        Activity form = open("campus");
        field(form, "Your comments").setText("Unsaved");
        form.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(StandIn.texts(ask.getWindow().getDecorView()).contains("Leave without submitting your answers?"));
        // With unsaved text, back asks first; the positive button keeps the form open.
        ask.getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertFalse(form.isFinishing());
        form.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        waitFor(form::isFinishing);
    }

    @Test
    public void leftFormKeepsNoReceiverOfItsCells() throws Exception {
        Activity form = open("campus");
        FragmentManager fragments = ((FragmentActivity) form).getSupportFragmentManager();
        // LocalBroadcastManager keeps its receivers in a private map, so the map is read by
        // reflection. The reference is to the live map, so the later check sees any unregistering
        // done by the removal.
        Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        receivers.setAccessible(true);
        Map<?, ?> registered = (Map<?, ?>) receivers.get(LocalBroadcastManager.getInstance(app()));
        // The survey fragment may sit at the top level or as a child, so both levels are searched.
        Fragment survey = fragments.getFragments().stream()
                .flatMap(f -> java.util.stream.Stream.concat(java.util.stream.Stream.of(f), f.getChildFragmentManager().getFragments().stream()))
                .filter(f -> f instanceof SurveyMainFragment).findFirst().get();
        // commitNow runs the fragment's teardown before the check.
        survey.requireFragmentManager().beginTransaction().remove(survey).commitNow();
        // No receiver whose class lives in the survey plugin's package may stay registered.
        assertFalse(registered.keySet().stream().anyMatch(r -> r.getClass().getName().startsWith("org.valrivik.plugin.survey")));
    }

    @Test
    public void refreshBroadcastReloadsTheForm() {
        open("campus");
        long before = submissions();
        // Opening the refreshSurvey URL for campus must reload the open form, which shows up as
        // one more "/survey" request.
        app().openUrl(app(), "valrivik://survey.plugin.valrivik.org/refreshSurvey?id=campus");
        waitFor(() -> submissions() > before);
    }
}
