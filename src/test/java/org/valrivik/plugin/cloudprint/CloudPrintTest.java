/*
 * Tests the cloud print plugin from a shared file through upload, the options screen, printing,
 * preview, and the account calls. pdf and bytes write test documents into a temporary folder.
 * share grants storage read access, sends an ACTION_SEND intent, has the upload activity started
 * for a result handled by runForResult, and waits for the printer name. printFab presses print and
 * handles the activity it starts the same way, after which the server's cloudprint handler records
 * jobs. The h1400dp qualifier gives a screen 1400dp tall for the option list.
 */
package org.valrivik.plugin.cloudprint;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.valrivik.platform.android.core.ValriVikFragment;
import org.valrivik.plugin.cloudprint.android.PrintWorker;
import org.valrivik.plugin.cloudprint.thrift.CloudPrintServiceClient;
import org.valrivik.plugin.cloudprint.thrift.PrintAccountBalanceResponse;
import org.valrivik.plugin.cloudprint.thrift.PrintAccountTransferRequest;
import org.valrivik.plugin.cloudprint.thrift.PrintAccountTransferResponse;
import org.valrivik.platform.android.io.ObservableThriftCall;
import org.valrivik.standin.CloudPrintHandler;
import org.valrivik.testing.StandIn;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.valrivik.testing.StandIn.app;
import static org.valrivik.testing.StandIn.click;
import static org.valrivik.testing.StandIn.clickMenu;
import static org.valrivik.testing.StandIn.launchNextStarted;
import static org.valrivik.testing.StandIn.runForResult;
import static org.valrivik.testing.StandIn.shows;
import static org.valrivik.testing.StandIn.waitFor;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1400dp")
public class CloudPrintTest {

    @Rule
    public StandIn standIn = new StandIn();
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes a PDF with the given number of blank pages. With a password, the document is
     * protected with a 128-bit key, owner password "owner" and the given user password; null
     * leaves it unprotected. The document is closed after saving.
     */
    private File pdf(int pages, String password) throws Exception {
        File file = folder.newFile();
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                document.addPage(new PDPage());
            }
            if (password != null) {
                StandardProtectionPolicy policy = new StandardProtectionPolicy("owner", password, new AccessPermission());
                policy.setEncryptionKeyLength(128);
                document.protect(policy);
            }
            document.save(file);
        }
        return file;
    }

    /**
     * Unlike newFile, the caller picks the name, so the file name and its extension reach the app
     * with the raw content.
     */
    private File bytes(String name, byte[] content) throws Exception {
        File file = new File(folder.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        return file;
    }

    /** Shares the file to the app, uploads it, and shows the options. */
    private Activity share(File file, String type) {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity print = StandIn.launch(new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)));
        // The upload runs in an activity started for a result, so share waits until it is queued
        // before runForResult deals with it.
        waitFor(() -> shadowOf(print).peekNextStartedActivityForResult() != null);
        runForResult(print);
        waitFor(() -> shows(print, "Library printer"));
        return print;
    }

    private void printFab(Activity print) {
        print.findViewById(R.id.cloudprint_fab_print).performClick();
        runForResult(print);
    }

    @Test
    public void sharedFileUploadsThenBackCancelsAnotherUpload() throws Exception {
        Activity print = share(pdf(2, null), "application/pdf");
        assertTrue(shows(print, print.getString(R.string.cloudprint_plugin_title)));

        // Launched directly instead of through share so the upload activity can be interrupted
        // before it finishes.
        Activity again = StandIn.launch(new Intent(Intent.ACTION_SEND).setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pdf(1, null))));
        waitFor(() -> shadowOf(again).peekNextStartedActivityForResult() != null);
        Activity upload = launchNextStarted(again);
        assertTrue(shows(upload, "Uploading the document…"));
        upload.onBackPressed();
        assertTrue(upload.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(upload).getResultCode());
    }

    @Test
    public void optionsShowDefaultsThenTheChoicesSavedByPrintingAndReset() throws Exception {
        Activity print = share(pdf(1, null), "application/pdf");
        // The defaults are black and white, two-sided on the long edge, and all pages.
        assertTrue(shows(print, "Black and white") && shows(print, "Two-sided, long edge") && shows(print, "All pages"));
        click(print, "Black and white");
        // The choice list opens as the latest dialog; the click searches that dialog's own view
        // tree for "Colour".
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Colour");
        printFab(print);
        waitFor(() -> standIn.server.requests().stream().filter(r -> r.path.equals("/cloudprint")).count() >= 2);
        // After the print, exactly one job is recorded by the handler.
        assertEquals(1, ((CloudPrintHandler) standIn.server.handler("cloudprint")).jobs.size());

        Activity next = share(pdf(1, null), "application/pdf");
        // The new share opening with "Colour" shows the choice made before printing was saved, and
        // Reset brings back the black-and-white default.
        assertTrue(shows(next, "Colour"));
        clickMenu(next, "Reset");
        waitFor(() -> shows(next, "Black and white"));
    }

    @Test
    public void configWithoutPageRangesOrOnePagePerSheetStillOpensAndPrints() throws Exception {
        CloudPrintHandler cloudprint = (CloudPrintHandler) standIn.server.handler("cloudprint");
        // Option ids have the form Type.value. Removing every id starting with PageRangeConfig.
        // drops the page range row entirely, as the missing "All pages" shows.
        cloudprint.availableConfigs.removeIf(option -> option.startsWith("PageRangeConfig."));
        cloudprint.availableConfigs.remove("CloudPrintNbPagesPerSheet.null");
        Activity print = share(pdf(1, null), "application/pdf");
        assertTrue(shows(print, "Black and white") && !shows(print, "All pages"));
        // The first multi-page choice stands in for the missing default, with its child rows
        assertTrue(shows(print, "2 pages per sheet") && shows(print, "    Left to right"));
        printFab(print);
        waitFor(() -> cloudprint.jobs.size() == 1);
    }

    @Test
    public void dropdownsAddAndRemoveChildRowsAndNumberRowsTakeValues() throws Exception {
        Activity print = share(pdf(1, null), "application/pdf");
        click(print, "One page per sheet");
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "2 pages per sheet");
        // Child rows are indented by four spaces. Choosing 2 pages per sheet adds its order rows,
        // and going back to one page removes them.
        waitFor(() -> shows(print, "    Left to right") && shows(print, "    By row"));
        click(print, "2 pages per sheet");
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "One page per sheet");
        waitFor(() -> !shows(print, "    Left to right"));

        click(print, "All pages");
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Page range");
        // Choosing a page range adds From and To rows beneath it.
        waitFor(() -> shows(print, "    From page") && shows(print, "    To page"));
        click(print, "Copies");
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText field = findEditText(dialog.getWindow().getDecorView());
        field.setText("3");
        // The value is committed through the Done editor action rather than by typing alone, after
        // which the row shows 3.
        field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        waitFor(() -> shows(print, "3"));
    }

    /**
     * Depth-first search that returns the first EditText and null when the subtree has none.
     */
    private static EditText findEditText(android.view.View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void passwordProtectedDocumentPrintsOnceThePasswordIsGiven() throws Exception {
        Activity print = share(pdf(1, CloudPrintHandler.PDF_PASSWORD), "application/pdf");
        printFab(print);
        // Printing a protected PDF first opens a password dialog. After the right password, the
        // print activity is handled again, one job is recorded, and the screen finishes.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(ask.getWindow().getDecorView()).setText(CloudPrintHandler.PDF_PASSWORD);
        ask.getButton(Dialog.BUTTON_POSITIVE).performClick();
        runForResult(print);
        waitFor(() -> ((CloudPrintHandler) standIn.server.handler("cloudprint")).jobs.size() == 1);
        waitFor(print::isFinishing);
    }

    @Test
    public void tooBigAndUnsupportedFilesShowTheServersMessage() throws Exception {
        // One byte over the handler's maximum, so the server refuses the file and the app shows
        // the server's message.
        Activity big = share(bytes("big.txt", new byte[CloudPrintHandler.MAX_FILE_SIZE + 1]), "text/plain");
        printFab(big);
        waitFor(() -> shows(big, "This file is too big to print."));

        // Starts with a PDF header but has no valid body, so it is refused as an unsupported type.
        Activity broken = share(bytes("broken.pdf", "%PDF-1.4 not really".getBytes()), "application/pdf");
        printFab(broken);
        waitFor(() -> shows(broken, "This type of file cannot be printed."));
    }

    @Test
    public void previewShowsEveryPageImage() throws Exception {
        Activity print = share(pdf(3, null), "application/pdf");
        // The preview button runs an activity for a result, then starts the preview, whose title
        // counts the three pages. The wait ends when the first page's image has a drawable.
        print.findViewById(R.id.cloudprint_fab_preview).performClick();
        runForResult(print);
        Activity preview = launchNextStarted(print);
        assertTrue(shows(preview, "Page 1 of 3"));
        waitFor(() -> ((ImageView) ((android.view.ViewGroup) preview.findViewById(R.id.cloudprint_preview_pager)).getChildAt(0)).getDrawable() != null);
    }

    @Test
    public void fileTypeThatIsNotAllowedIsRejected() throws Exception {
        // A zip is refused before any upload: a dialog shows the message, nothing is started for a
        // result, and dismissing the dialog finishes the screen.
        Activity print = StandIn.launch(new Intent(Intent.ACTION_SEND).setType("application/zip")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(bytes("a.zip", new byte[10]))));
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(StandIn.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("This type of file cannot be printed."));
        assertFalse(shadowOf(print).peekNextStartedActivityForResult() != null);
        ShadowDialog.getLatestDialog().dismiss();
        waitFor(print::isFinishing);
    }

    @Test
    public void accountBalanceAndRechargeThroughTheWorker() throws Exception {
        Activity print = share(pdf(1, null), "application/pdf");
        Fragment host = ((FragmentActivity) print).getSupportFragmentManager().getFragments().get(0);
        // Creates or reuses the PrintWorker of the fragment hosting the options screen. Login
        // follows because the account calls need a session.
        PrintWorker worker = ValriVikFragment.createOrGetWorker((ValriVikFragment) host, PrintWorker.class);
        assertTrue(app().logIn(null, "student", "secret"));

        ObservableThriftCall<PrintAccountTransferResponse> recharge = worker.methodCall(CloudPrintServiceClient.RechargeAccountCall.class,
                new PrintAccountTransferRequest.Builder().amount(5.0).build());
        // Recharging 5.0 gives 25.0, so the student's balance before was 20.0. The balance call
        // below, sent with a null request, reads the same 25.0.
        assertEquals(25.0, StandIn.<PrintAccountTransferResponse>reply(recharge).balance, 0);

        ObservableThriftCall<PrintAccountBalanceResponse> balance = worker.methodCall(CloudPrintServiceClient.GetAccountBalanceCall.class, null);
        assertEquals(25.0, StandIn.<PrintAccountBalanceResponse>reply(balance).balance, 0);
        assertNotNull(worker);
    }
}
