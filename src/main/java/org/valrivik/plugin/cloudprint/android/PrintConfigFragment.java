/*
 * Lets the user pick print settings for one document and sends it to a cloud print service for
 * printing or preview. onCreate reads the arguments and, for a shared or given URI, prepares an
 * upload and its MIME type. onResume calls updateDisplay, which fetches the available configs
 * through the worker, rejects disallowed MIME types, starts the upload once and fills the list
 * from saved or default configs. Clicks on the two buttons turn the list rows into a
 * PrintDocumentRequest via createRequest. Results come back to handlers registered in
 * onActivityCreated under request-id keys, and the upload result sets currentFileId, which every
 * later request uses.
 */
package org.valrivik.plugin.cloudprint.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.annimon.stream.function.Consumer;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.valrivik.platform.android.core.GenericCallFragment;
import org.valrivik.platform.android.core.GlobalContext;
import org.valrivik.platform.android.core.ValriVikActivity;
import org.valrivik.platform.android.core.ValriVikFragment;
import org.valrivik.platform.android.io.GenericObservableThriftCall;
import org.valrivik.platform.android.io.ObservableThriftCall;
import org.valrivik.platform.android.ui.Baker;
import org.valrivik.platform.android.ui.CellDefiner;
import org.valrivik.platform.android.ui.ColorfulSwipeRefreshLayout;
import org.valrivik.platform.android.ui.RecyclerAdapter;
import org.valrivik.platform.android.ui.SpacerCellDefiner;
import org.valrivik.platform.android.utils.DialogUtils;
import org.valrivik.platform.android.utils.FileUtils;
import org.valrivik.plugin.cloudprint.R;
import org.valrivik.plugin.cloudprint.android.io.UploadFileRequest;
import org.valrivik.plugin.cloudprint.android.utils.AvailableConfigsDataModel;
import org.valrivik.plugin.cloudprint.android.utils.BookletDropdownDefiner;
import org.valrivik.plugin.cloudprint.android.utils.ColorConfigDropdownDefiner;
import org.valrivik.plugin.cloudprint.android.utils.ConfigChangeAction;
import org.valrivik.plugin.cloudprint.android.utils.ConfigParamDataModel;
import org.valrivik.plugin.cloudprint.android.utils.CopiesConfigFreevalueDefiner;
import org.valrivik.plugin.cloudprint.android.utils.DirectionOrder;
import org.valrivik.plugin.cloudprint.android.utils.DirectionOrderDropdownDefiner;
import org.valrivik.plugin.cloudprint.android.utils.DoubleSidedDropdownDefiner;
import org.valrivik.plugin.cloudprint.android.utils.DropdownDefiner;
import org.valrivik.plugin.cloudprint.android.utils.FreevalueDefiner;
import org.valrivik.plugin.cloudprint.android.utils.FromPageFreevalueDefiner;
import org.valrivik.plugin.cloudprint.android.utils.HolePunchingDropdownDefiner;
import org.valrivik.plugin.cloudprint.android.utils.LayoutDirection;
import org.valrivik.plugin.cloudprint.android.utils.LayoutDirectionDropdownDefiner;
import org.valrivik.plugin.cloudprint.android.utils.MultiPageDropdownDefiner;
import org.valrivik.plugin.cloudprint.android.utils.OrientationDropdownDefiner;
import org.valrivik.plugin.cloudprint.android.utils.PageRangeConfig;
import org.valrivik.plugin.cloudprint.android.utils.PageRangeDropdownDefiner;
import org.valrivik.plugin.cloudprint.android.utils.PaperSizeConfigDropdownDefiner;
import org.valrivik.plugin.cloudprint.android.utils.PrinterConfigDropdownDefiner;
import org.valrivik.plugin.cloudprint.android.utils.StaplingDropdownDefiner;
import org.valrivik.plugin.cloudprint.android.utils.TextcellDefiner;
import org.valrivik.plugin.cloudprint.android.utils.ToPageFreevalueDefiner;
import org.valrivik.plugin.cloudprint.thrift.CloudPrintAvailableConfigRequest;
import org.valrivik.plugin.cloudprint.thrift.CloudPrintAvailableConfigResponse;
import org.valrivik.plugin.cloudprint.thrift.CloudPrintBookletConfig;
import org.valrivik.plugin.cloudprint.thrift.CloudPrintColorConfig;
import org.valrivik.plugin.cloudprint.thrift.CloudPrintDoubleSidedConfig;
import org.valrivik.plugin.cloudprint.thrift.CloudPrintHolePunchingConfig;
import org.valrivik.plugin.cloudprint.thrift.CloudPrintMultiPageConfig;
import org.valrivik.plugin.cloudprint.thrift.CloudPrintMultiPageLayout;
import org.valrivik.plugin.cloudprint.thrift.CloudPrintMultipleCopies;
import org.valrivik.plugin.cloudprint.thrift.CloudPrintNbPagesPerSheet;
import org.valrivik.plugin.cloudprint.thrift.CloudPrintOrientation;
import org.valrivik.plugin.cloudprint.thrift.CloudPrintPageRange;
import org.valrivik.plugin.cloudprint.thrift.CloudPrintPaperSize;
import org.valrivik.plugin.cloudprint.thrift.CloudPrintPrinter;
import org.valrivik.plugin.cloudprint.thrift.CloudPrintServiceClient;
import org.valrivik.plugin.cloudprint.thrift.CloudPrintStaplingConfig;
import org.valrivik.plugin.cloudprint.thrift.CloudPrintStatusCode;
import org.valrivik.plugin.cloudprint.thrift.PrintDocumentRequest;
import org.valrivik.plugin.cloudprint.thrift.PrintDocumentResponse;
import org.valrivik.plugin.cloudprint.thrift.PrintPreviewDocumentResponse;

import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

/**
 * Screen of editable config rows backed by a RecyclerAdapter of ConfigParamDataModel; the rows
 * themselves hold the user's choices, and print and preview read them back from the adapter.
 */
public class PrintConfigFragment extends ValriVikFragment {

    /**
     * Argument keys for the fragment's Bundle; the file id is read as a string and parsed to a
     * long in onCreate, and the URI is read as a Parcelable.
     */
    public static final String ARG_FILE_ID_KEY = "FILE_ID";
    public static final String ARG_FILE_NAME_KEY = "FILE_NAME";
    public static final String ARG_FILE_URI_KEY = "FILE_URI";

    /**
     * Request ids that link each performGenericCall or startGenericActivityForResult to the
     * handler registered under the same key in onActivityCreated.
     */
    private final static String PREVIEWCALL_REQUESTID_KEY = "PREVIEWCALL_REQUESTID";
    private final static String PRINTCALL_REQUESTID_KEY = "PRINTCALL_REQUESTID";
    private static final String UPLOADFILE_REQUESTID_KEY = "UPLOADFILE_REQUESTID";

    /**
     * Keys for onSaveInstanceState: the list's scroll state and whether the upload has already
     * been started.
     */
    private static final String STATE_RECYCLERVIEW_KEY = "STATE_RECYCLERVIEW_KEY";
    private static final String STATE_TRIGGERED_UPLOAD_KEY = "TRIGGERED_UPLOAD";

    /**
     * Cell type ids returned by ConfigParamDataModel.getCellType and mapped to cell definers
     * through setViewTypeMapper in onCreateView.
     */
    public static final int CELL_TYPE_DROPDOWN = 1;
    public static final int CELL_TYPE_PRINTER_SELECT = 2;
    public static final int CELL_TYPE_INPUT_TEXT = 5;
    /**
     * No definer is registered for this type below; spacer rows are added at the end of
     * convertConfigsList.
     */
    private static final int CELL_TYPE_SPACER = 0;
    private static final int CELL_TYPE_PRINTER_INFO = 10;
    private static final int CELL_TYPE_FILE_NAME_HEADER = 99;

    /**
     * Document id sent with every request; comes from the arguments or, after an upload, from the
     * upload result.
     */
    private long currentFileId;
    private String currentFileName;
    /**
     * MIME type used to check the file against response.allowedMimeTypes; null skips that check.
     */
    private String fileMimeType;

    /**
     * Non-null only when a local URI must be uploaded before printing; cleared in onEmit when the
     * MIME type is not allowed, which stops triggerUpload from being called.
     */
    private UploadFileRequest fileUploadRequest;

    /**
     * The worker runs the service calls, and the storage keeps the last used configs between
     * visits.
     */
    private PrintWorker worker = null;
    private PrintStorage storage = null;

    private final CompositeSubscription subscriptions = new CompositeSubscription();

    private FloatingActionButton previewFab;
    private FloatingActionButton printFab;

    /**
     * Latest available-config response; null until the first onEmit, and read by print,
     * createRequest and convertConfigsList.
     */
    private CloudPrintAvailableConfigResponse response;

    /**
     * Created in onCreateView; handlers and list callbacks reach the adapter through it, so they
     * need the view to exist.
     */
    private RecyclerView recyclerView = null;

    private ColorfulSwipeRefreshLayout pullRefreshLayout = null;

    /**
     * Guard that makes triggerUpload start the upload once, kept across recreation through the
     * saved state.
     */
    private boolean triggeredUpload;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The worker is tied to this fragment, while the storage is taken from the global context
        // of the hosting activity.
        worker = ValriVikFragment.createOrGetWorker(this, PrintWorker.class);
        storage = GlobalContext.createOrGetStorage((ValriVikActivity) getActivity(), PrintStorage.class);

        // Arguments are required: getArguments is dereferenced right away.
        Bundle args = getArguments();
        // A route hands the id on as the URL's query parameter, a string
        currentFileId = Long.parseLong(args.getString(ARG_FILE_ID_KEY, "0"));
        currentFileName = args.getString(ARG_FILE_NAME_KEY);

        // The source URI, the intent action and type, and the extras may come from a share intent
        // passed through as arguments.
        Uri fileUri = args.getParcelable(ARG_FILE_URI_KEY);
        Bundle extrasBundle = args.getBundle("EXTRAS_BUNDLE");
        String intentAction = args.getString("INTENT_ACTION");
        String intentType = args.getString("INTENT_TYPE");
        // The intent type is the default MIME type; only the explicit URI branch replaces it with
        // the content resolver's type.
        fileMimeType = intentType;

        // A share intent with a stream takes priority over an explicit file URI; with neither,
        // there is nothing to upload and currentFileId from the arguments is used as is.
        if (Intent.ACTION_SEND.equals(intentAction) && extrasBundle != null && extrasBundle.getParcelable(Intent.EXTRA_STREAM) != null) {
            fileUploadRequest = new UploadFileRequest((Uri) extrasBundle.getParcelable(Intent.EXTRA_STREAM));
        } else if (fileUri != null) {
            fileUploadRequest = new UploadFileRequest(fileUri);
            fileMimeType = getContext().getContentResolver().getType(fileUri);
        } else {
            fileUploadRequest = null;
        }

        if (fileUploadRequest != null) {
            // When a file is to be uploaded, its name is read from the URI and replaces any name
            // given in the arguments; it is null for schemes other than file and content.
            currentFileName = getFileName(getContext(), fileUploadRequest.getUri());
        }

        // Restoring the flag keeps a recreated fragment from starting a second upload.
        if (savedInstanceState != null) {
            triggeredUpload = savedInstanceState.getBoolean(STATE_TRIGGERED_UPLOAD_KEY, false);
        }
        // The options menu holds the reset item added by convertConfigsList.
        setHasOptionsMenu(true);
    }

    /**
     * Shows a text dialog with a masked password field and hands the entered text to callback;
     * both result handlers use it to rerun the same call with the password.
     */
    private void promptForPassword(Consumer<String> callback) {
        safeCallOnParent(ValriVikActivity.class, activity -> {
            String title = activity.getString(R.string.cloudprint_string_password_protected_title);
            String message = activity.getString(R.string.cloudprint_string_document_is_password_protected);
            String hint = activity.getString(R.string.cloudprint_string_password_protected_hint);
            DialogUtils.showInputDialog(activity, title, message, callback, v -> {
                v.setHint(hint);
                v.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            });
        });
    }

    /**
     * super.goBack can throw IllegalStateException when it runs from the print handler's delayed
     * call; it is logged here instead of thrown.
     */
    @Override
    protected void goBack() {
        try {
            super.goBack();
        } catch (IllegalStateException e) {
            Timber.e(e, "We could not dismiss the print success popup after 400ms");
        }
    }

    /**
     * Handlers are registered on the activity by key, so results of calls started in print,
     * preview and triggerUpload are delivered to these callbacks.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        safeCallOnParent(ValriVikActivity.class, (activity) -> {

            // Preview result: a password-protected file prompts for the password and reruns
            // preview with it; a file that is too big or has an unsupported format shows an error
            // snackbar.
            activity.setupGenericCallHandler(PREVIEWCALL_REQUESTID_KEY, new GenericCallHandler<PrintPreviewDocumentResponse>() {
                @Override
                public void onResponse(Bundle requestData, PrintPreviewDocumentResponse printResponse) {
                    if (printResponse.statusCode == CloudPrintStatusCode.DECRYPTION_PASSWORD_REQUIRED) {
                        promptForPassword(password -> {
                            trackEvent("ProvidedPassword", null);
                            preview(password);
                        });
                    } else if (printResponse.statusCode == CloudPrintStatusCode.FILE_TOO_BIG) {
                        showLegitimateErrorSnackBar(getString(R.string.cloudprint_file_too_big));
                    } else if (printResponse.statusCode == CloudPrintStatusCode.UNSUPPORTED_FILE_FORMAT) {
                        showLegitimateErrorSnackBar(getString(R.string.cloudprint_not_supported));
                    } else {
                        // Every other status opens the preview pager with the current document id
                        // and the page count from the response.
                        Bundle params = new Bundle();
                        params.putLong("DOCUMENT_ID", currentFileId);
                        params.putInt("PAGE_COUNT", printResponse.numberOfPages);
                        safeCallOnParent(ValriVikActivity.class, parent -> {
                            parent.startGenericActivity(PreviewPagerFragment.class, params, false, false);
                        });
                    }
                }
            });

            // Print result follows the same status checks as preview, but a password retry calls
            // print.
            activity.setupGenericCallHandler(PRINTCALL_REQUESTID_KEY, new GenericCallHandler<PrintDocumentResponse>() {
                @Override
                public void onResponse(Bundle requestData, PrintDocumentResponse printResponse) {
                    if (printResponse.statusCode == CloudPrintStatusCode.DECRYPTION_PASSWORD_REQUIRED) {
                        promptForPassword(password -> {
                            trackEvent("ProvidedPassword", null);
                            print(password);
                        });
                    } else if (printResponse.statusCode == CloudPrintStatusCode.FILE_TOO_BIG) {
                        showLegitimateErrorSnackBar(getString(R.string.cloudprint_file_too_big));
                    } else if (printResponse.statusCode == CloudPrintStatusCode.UNSUPPORTED_FILE_FORMAT) {
                        showLegitimateErrorSnackBar(getString(R.string.cloudprint_not_supported));
                    } else {
                        // On success a short snackbar is shown, and the screen closes 400 ms later
                        // so the snackbar can appear first.
                        Snackbar.make(recyclerView, R.string.sdk_done, Snackbar.LENGTH_SHORT).show();
                        recyclerView.postDelayed(PrintConfigFragment.this::goBack, 400L);
                    }
                }
            });

            // Upload result: RESULT_OK with a non-zero document id stores that id for later
            // requests; any other result, or OK with a missing id, which reads as 0, leaves the
            // screen.
            activity.setupResultHandler(UPLOADFILE_REQUESTID_KEY, (resultCode, requestIntent, resultIntent) -> {
                if (resultCode == Activity.RESULT_OK) {
                    currentFileId = resultIntent.getLongExtra(PrintUploadCallFragment.EXTRA_DOCUMENT_ID_KEY, 0L);
                    if (currentFileId == 0) {
                        activity.onBackPressed();
                    }
                } else {
                    activity.onBackPressed();
                }
            });
        });
    }

    /**
     * Runs at most once per fragment, including across recreation, because the flag is set before
     * the upload screen is started.
     */
    private void triggerUpload() {
        if (triggeredUpload)
            return;
        triggeredUpload = true;

        safeCallOnParent(ValriVikActivity.class, (activity) -> {
            Bundle args = new Bundle();
            // The upload request object is passed to PrintUploadCallFragment, which answers under
            // UPLOADFILE_REQUESTID_KEY.
            args.putSerializable(PrintUploadCallFragment.ARG_FILE_UPLOAD_KEY, fileUploadRequest);
            activity.startGenericActivityForResult(PrintUploadCallFragment.class, args, true, true, UPLOADFILE_REQUESTID_KEY);
        });
    }

    /**
     * Looks up a string resource for a config value by name: dots become double underscores and a
     * fixed prefix is added, so "a.b" is looked up as "cloudprint_string_a__b".
     */
    private static String localizeText(Context context, String type) {
        String packageName = context.getPackageName();
        String baseName = type.replace(".", "__");
        String resourceName = "cloudprint_string_" + baseName;
        int resourceId = context.getResources().getIdentifier(resourceName, "string", packageName);
        // getIdentifier returns 0 when no such resource exists; the raw value is then shown as is.
        return resourceId != 0 ? context.getResources().getString(resourceId) : type;
    }

    /**
     * Applies the tree change returned by a definer to the adapter, starting at the parent row's
     * position; a null action changes nothing.
     */
    private static void handleConfigChangeAction(RecyclerAdapter<ConfigParamDataModel> adapter, int position, ConfigChangeAction action, List<ConfigParamDataModel> childrenModels) {
        if (action != null) {
            // Children are inserted one after another below the parent: a parent at position 3
            // with two children puts them at 4 and 5.
            if (action == ConfigChangeAction.ADD_CHILDREN) {
                for (ConfigParamDataModel childModel : childrenModels) {
                    adapter.onItemAdd(++position, childModel);
                }
            } else if (action == ConfigChangeAction.REMOVE_CHILDREN) {
                // Removes the row just below the parent once per child, which relies on the
                // children sitting directly below it as ADD_CHILDREN placed them.
                for (int i = childrenModels.size(); i > 0; --i) {
                    adapter.onItemDismiss(position + 1);
                }
            }
        }
    }

    /**
     * Shows the options as a cancelable list; the localized array keeps the options' order, so the
     * index "which" given to callback is also an index into options.
     */
    private static void showDropdownDialog(Context context, @NonNull List<String> options, DialogInterface.OnClickListener callback) {
        // Each option is localized separately; the raw values are still what the definer stores.
        String[] localizedOptions = Stream.of(options).map(option -> localizeText(context, option)).collect(Collectors.toList()).toArray(new String[0]);
        AlertDialog dialog =
                new AlertDialog.Builder(context)
                        .setItems(localizedOptions, callback)
                        .setCancelable(true)
                        .create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Asks for an integer; callback is called only for input that parses, and any other input
     * leaves the value as it was.
     */
    private static void showFreevalueDialog(Context context, String title, int currentValue, Consumer<Integer> callback) {
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        EditText inputField = (EditText) LayoutInflater.from(context).inflate(R.layout.cloudprint_2_param_input, null, false);
        // The current value is shown as the hint, so the field starts empty.
        inputField.setHint(currentValue + "");
        // Focus is requested now, while opening the keyboard is posted so it runs after
        // dialog.show below.
        inputField.requestFocus();
        //noinspection ResultOfMethodCallIgnored
        inputField.post(() -> imm.showSoftInput(inputField, InputMethodManager.SHOW_IMPLICIT));
        AlertDialog dialog =
                new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setView(inputField)
                        .setCancelable(true)
                        .create();
        dialog.setCanceledOnTouchOutside(true);
        // Both a hardware Enter key and the keyboard's done action submit; the dialog and keyboard
        // close before parsing.
        TextView.OnEditorActionListener editorListener = (v, actionId, event) -> {
            if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
                dialog.dismiss();
                imm.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
                try {
                    // Empty or non-numeric text throws NumberFormatException here, which is caught
                    // so no callback runs.
                    callback.accept(Integer.parseInt(inputField.getText().toString()));
                } catch (NumberFormatException e) {
                    // not a number: keep the current value
                }
            }
            // Returning false lets the default editor action handling still run.
            return false;
        };
        inputField.setOnEditorActionListener(editorListener);
        dialog.show();
    }

    /**
     * Builds the list inside a refresh layout inside the inflated button layout, registers one
     * cell definer per cell type, and hides both buttons until configs arrive.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        safeCallOnParent(ValriVikActivity.class, activity -> activity.getSupportActionBar().setTitle(R.string.cloudprint_plugin_title));

        Context context = getContext();
        // The list is created in code and wrapped in the refresh layout; a refresh calls
        // updateDisplay with a forced reload.
        recyclerView = new RecyclerView(context);
        pullRefreshLayout = new ColorfulSwipeRefreshLayout(context);
        pullRefreshLayout.addView(recyclerView);
        pullRefreshLayout.setOnRefreshListener(() -> updateDisplay(true));

        // The adapter is built with a spacer definer in its constructor; the other types get
        // definers below.
        RecyclerAdapter<ConfigParamDataModel> adapter = new RecyclerAdapter<>(
                new SpacerCellDefiner(context, item -> 7));

        // Header row showing the current file name.
        adapter.setCellDefinerForType(CELL_TYPE_FILE_NAME_HEADER, new CellDefiner<>(Baker.of(R.layout.cloudprint_2_config_page_header), (item, view) -> {
            TextView textView = (TextView) view;
            textView.setText(currentFileName + "");
        }));
        // Read-only printer row used when the response has no printer list; it shows the printer
        // text and opens the row's URL on tap, if there is one.
        adapter.setCellDefinerForType(CELL_TYPE_PRINTER_INFO, new CellDefiner<>(
                Baker.of(R.layout.cloudprint_2_param_card_input),
                new int[]{R.id.cloudprint_2_numeric_param_name, R.id.cloudprint_2_numeric_param_value},
                (viewId, model, view) -> {
                    if (viewId == R.id.cloudprint_2_numeric_param_name) {
                        TextView textView = (TextView) view;
                        textView.setText(R.string.cloudprint_printer);
                    } else if (viewId == R.id.cloudprint_2_numeric_param_value) {
                        TextView textView = (TextView) view;
                        textView.setText(model.getTextcellDefiner().getSecondary());
                    }
                },
                model -> {
                    if (model.getTextcellDefiner().getUrl() != null) {
                        trackEvent("Info", null);
                        safeCallOnParent(ValriVikActivity.class, activity -> activity.openUrl(model.getTextcellDefiner().getUrl()));
                    }
                }
        ));
        // Dropdown row: shows the localized selected option with the model's indentation, and a
        // tap opens the choices.
        adapter.setCellDefinerForType(CELL_TYPE_DROPDOWN, new CellDefiner<>(Baker.of(R.layout.cloudprint_2_param_card), (item, view) -> {
            TextView textView = view.findViewById(R.id.cloudprint_2_param_text);
            String localizedText = localizeText(textView.getContext(), item.getDropdownDefiner().getSelectedOption());
            textView.setText(item.getIndentation() + localizedText);
            view.setOnClickListener(currentView -> {
                showDropdownDialog(currentView.getContext(), item.getDropdownDefiner().getOptions(), (dialog, which) -> {
                    ConfigChangeAction result = item.getDropdownDefiner().setSelectedIndex(which);
                    // The position is taken from the clicked view when the choice is made, because
                    // rows above may have shifted since the row was bound.
                    int position = recyclerView.getChildAdapterPosition(currentView);
                    adapter.notifyItemChanged(position);
                    // The row is refreshed first, then the children of the new choice are inserted
                    // or the old ones removed below it.
                    handleConfigChangeAction(adapter, position, result, item.getDropdownDefiner().getChildren());
                });
            });
        }));
        // Printer row: same selection flow as the dropdown row, but the value shows the name of
        // the selected printer.
        adapter.setCellDefinerForType(CELL_TYPE_PRINTER_SELECT, new CellDefiner<>(
                Baker.of(R.layout.cloudprint_2_param_card_printers),
                new int[]{R.id.cloudprint_2_param_text, R.id.cloudprint_2_param_value},
                (viewId, model, view) -> {
                    if (viewId == R.id.cloudprint_2_param_text) {
                        TextView textView = (TextView) view;
                        textView.setText(R.string.cloudprint_printer);
                    } else if (viewId == R.id.cloudprint_2_param_value) {
                        TextView textView = (TextView) view;
                        // The cast holds because rows of this type are built by
                        // PrinterConfigDropdownDefiner.
                        String printerName = ((PrinterConfigDropdownDefiner) model.getDropdownDefiner()).getSelectedPrinter().name;
                        textView.setText(model.getIndentation() + printerName);
                    }
                },
                (item, view) -> {
                    view.setOnClickListener(currentView -> {
                        showDropdownDialog(currentView.getContext(), item.getDropdownDefiner().getOptions(), (dialog, which) -> {
                            ConfigChangeAction result = item.getDropdownDefiner().setSelectedIndex(which);
                            int position = recyclerView.getChildAdapterPosition(currentView);
                            adapter.notifyItemChanged(position);
                            handleConfigChangeAction(adapter, position, result, item.getDropdownDefiner().getChildren());
                        });
                    });
                }));
        // Number row: shows the localized name and current value, and a tap opens the number
        // dialog titled with that name.
        adapter.setCellDefinerForType(CELL_TYPE_INPUT_TEXT, new CellDefiner<>(Baker.of(R.layout.cloudprint_2_param_card_input), (item, view) -> {
            TextView nameView = view.findViewById(R.id.cloudprint_2_numeric_param_name);
            String localizedText = localizeText(nameView.getContext(), item.getFreevalueDefiner().getText());
            nameView.setText(item.getIndentation() + localizedText);

            TextView valueView = view.findViewById(R.id.cloudprint_2_numeric_param_value);
            valueView.setText(item.getFreevalueDefiner().getValue() + "");

            view.setOnClickListener(currentView -> {
                showFreevalueDialog(currentView.getContext(),
                        localizedText,
                        item.getFreevalueDefiner().getValue(),
                        (value) -> {
                            // setValue may return a tree change, applied below the row in the same
                            // way as for dropdowns.
                            ConfigChangeAction result = item.getFreevalueDefiner().setValue(value);
                            int position = recyclerView.getChildAdapterPosition(currentView);
                            adapter.notifyItemChanged(position);
                            handleConfigChangeAction(adapter, position, result, item.getFreevalueDefiner().getChildren());
                        });
            });
        }));
        // Each row's view type comes from its model, which picks the definer registered above.
        adapter.setViewTypeMapper((ConfigParamDataModel item) -> item.getCellType());

        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Restores the list's scroll position; the rows themselves are rebuilt later by
        // updateDisplay.
        if (savedInstanceState != null) {
            Parcelable state = savedInstanceState.getParcelable(STATE_RECYCLERVIEW_KEY);
            recyclerView.getLayoutManager().onRestoreInstanceState(state);
        }
        // The pull gesture is turned off.
        pullRefreshLayout.setEnabled(false);

        View fabLayout = inflater.inflate(R.layout.cloudprint_2_print_fab, container, false);

        FrameLayout frameLayout = fabLayout.findViewById(R.id.cloudprint_configs_list);
        frameLayout.addView(pullRefreshLayout);

        // Both buttons stay hidden until onEmit has a response; the preview button is shown only
        // if the response enables preview.
        previewFab = fabLayout.findViewById(R.id.cloudprint_fab_preview);
        printFab = fabLayout.findViewById(R.id.cloudprint_fab_print);
        previewFab.hide();
        printFab.hide();

        // Each click first logs an event, then sends a request with no password; a password comes
        // only from a retry.
        printFab.setOnClickListener(button -> {
            trackEvent("Print", null);
            print(null);
        });
        previewFab.setOnClickListener(button -> {
            trackEvent("PrintPreview", null);
            preview(null);
        });

        return fabLayout;
    }

    /**
     * Does nothing until a response has arrived, since createRequest starts from
     * response.defaultConfigs.
     */
    private void print(String password) {
        if (response == null)
            return;

        @SuppressWarnings("unchecked")
        RecyclerAdapter<ConfigParamDataModel> adapter = (RecyclerAdapter<ConfigParamDataModel>) recyclerView.getAdapter();
        // Building the request also saves the current choices in storage.
        PrintDocumentRequest request = createRequest(adapter.getItems(), password);

        Bundle params = new Bundle();
        params.putString(GenericCallFragment.ARG_DISPLAYED_MESSAGE_KEY, getString(R.string.cloudprint_printing_document));
        safeCallOnParent(ValriVikActivity.class, (activity) -> {
            // The worker runs the call, and the displayed message is passed in params; the result
            // reaches the handler under PRINTCALL_REQUESTID_KEY.
            activity.performGenericCall(PrintWorker.class,
                    CloudPrintServiceClient.PrintDocumentCall.class,
                    request,
                    PRINTCALL_REQUESTID_KEY,
                    params);
        });
    }

    /**
     * Reached from the preview button, which onEmit shows only after setting response, and from
     * the password retry.
     */
    private void preview(String password) {
        @SuppressWarnings("unchecked")
        RecyclerAdapter<ConfigParamDataModel> adapter = (RecyclerAdapter<ConfigParamDataModel>) recyclerView.getAdapter();
        PrintDocumentRequest request = createRequest(adapter.getItems(), password);

        Bundle params = new Bundle();
        // The result reaches the handler under PREVIEWCALL_REQUESTID_KEY.
        params.putString(GenericCallFragment.ARG_DISPLAYED_MESSAGE_KEY, getString(R.string.cloudprint_generating_preview));
        safeCallOnParent(ValriVikActivity.class, (activity) -> {
            activity.performGenericCall(PrintWorker.class,
                    CloudPrintServiceClient.PrintPreviewCall.class,
                    request,
                    PREVIEWCALL_REQUESTID_KEY,
                    params);
        });
    }

    /**
     * Saves the scroll state and the upload flag, which onCreateView and onCreate read back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Parcelable listState = recyclerView.getLayoutManager().onSaveInstanceState();
        outState.putParcelable(STATE_RECYCLERVIEW_KEY, listState);
        outState.putBoolean(STATE_TRIGGERED_UPLOAD_KEY, triggeredUpload);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Configs are requested again on every resume, without clearing the cache.
        updateDisplay(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing subscriptions stops config results from reaching the list while paused;
        // onResume subscribes again.
        subscriptions.clear();
    }

    /**
     * Fetches the available configs and rebuilds the list from them; the result arrives in onEmit,
     * and a failure can retry through onErrorRetry.
     */
    private void updateDisplay(boolean forceReload) {
        // Drops earlier subscriptions, so a refresh and a resume never both deliver into the list.
        subscriptions.clear();

        CloudPrintAvailableConfigRequest getConfigRequest = new CloudPrintAvailableConfigRequest.Builder().documentId(0L).build();
        GenericObservableThriftCall getConfigCall =
                worker.methodCall(CloudPrintServiceClient.GetAvailableConfigCall.class, getConfigRequest);
        RequestObserver<AvailableConfigsDataModel> observer = new RequestObserver<AvailableConfigsDataModel>() {
            @Override
            public void onErrorRetry() {
                // A retry runs the same request again without forcing a reload.
                updateDisplay(false);
            }

            @Override
            public void onEmit(AvailableConfigsDataModel result) {
                // Stored before anything else, since print, createRequest and convertConfigsList
                // read it.
                response = result.getResponse();
                Timber.v("resp: " + response);

                // The type check runs only when both the file's MIME type and the server's list
                // are known; a file outside the list is not uploaded, and closing the alert leaves
                // the screen.
                if (fileMimeType != null && response.allowedMimeTypes != null && !response.allowedMimeTypes.contains(fileMimeType)) {
                    fileUploadRequest = null;
                    DialogUtils.alert(getContext(), null, getString(R.string.cloudprint_not_supported), () -> goBack());
                }

                // The upload starts only after the type check, and only once, because of the flag.
                if (fileUploadRequest != null)
                    triggerUpload();

                @SuppressWarnings("unchecked")
                RecyclerAdapter<ConfigParamDataModel> adapter = (RecyclerAdapter<ConfigParamDataModel>) recyclerView.getAdapter();
                // A result with no items is new: it takes the adapter's list and fills it from
                // saved or default configs.
                if (result.getItems() == null) {
                    result.setItems(adapter.getItems());
                    convertConfigsList(result.getItems());
                } else if (result.getItems() != adapter.getItems()) {
                    // A result whose list differs from the adapter's becomes the adapter's list;
                    // the result then keeps the adapter's list, so the same result delivered again
                    // finds them equal and leaves the rows and their choices unchanged.
                    adapter.setItems(result.getItems());
                    result.setItems(adapter.getItems());
                }

                // The whole list is redrawn, and the print button is shown once configs are there.
                adapter.notifyDataSetChanged();
                printFab.show();
                if (response.printPreviewEnabled) {
                    previewFab.show();
                } else {
                    previewFab.hide();
                }
            }
        };

        // The working state is linked to the refresh layout, so loading shows as refreshing.
        subscriptions.add(
                getConfigCall.subscribeToWorkingStateChange(ObservableThriftCall.getGlueFor(pullRefreshLayout))
        );
        // The cache is cleared before the data subscription, so a forced reload does not deliver
        // the cached result.
        if (forceReload) {
            getConfigCall.invalidateCache();
        }
        subscriptions.add(getConfigCall.subscribeToData(observer));
    }

    /**
     * Forgets the saved choices and rebuilds the list from the server defaults.
     */
    private void resetConfigs() {
        storage.saveConfigs(null);

        @SuppressWarnings("unchecked")
        RecyclerAdapter<ConfigParamDataModel> adapter = (RecyclerAdapter<ConfigParamDataModel>) recyclerView.getAdapter();
        // The reset item is removed and the menu redrawn, since nothing saved is left to reset.
        optionsMenuItems.clear();
        safeCallOnParent(ValriVikActivity.class, AppCompatActivity::invalidateOptionsMenu);
        convertConfigsList(adapter.getItems());
        adapter.notifyDataSetChanged();
    }

    /**
     * Refills the list from saved choices when there are any, else from the defaults in the
     * response.
     */
    private void convertConfigsList(List<ConfigParamDataModel> items) {
        Map<String, String> savedConfigs = storage.getSavedConfigs();
        convertConfigsList(items, response, savedConfigs != null ? savedConfigs : response.defaultConfigs);

        // The reset item is offered only when saved choices exist and differ from the defaults.
        if (savedConfigs != null && !savedConfigs.equals(response.defaultConfigs)) {
            optionsMenuItems.clear();
            optionsMenuItems.add(item -> {
                item.setTitle(R.string.sdk_reset);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setOnMenuItemClickListener(menuItem -> {
                    trackEvent("Reset", null);
                    resetConfigs();
                    return true;
                });
            });

            safeCallOnParent(ValriVikActivity.class, AppCompatActivity::invalidateOptionsMenu);
        }
    }

    /**
     * Clears the list and fills it in display order: header, printer, then the config rows, then
     * spacers. The order of the inject calls is the order of the rows on screen.
     */
    private static void convertConfigsList(List<ConfigParamDataModel> items, CloudPrintAvailableConfigResponse response, Map<String, String> configs) {
        items.clear();
        items.add(new ConfigParamDataModel(CELL_TYPE_FILE_NAME_HEADER, 0));

        // With a printer list the user gets a printer dropdown; without one, a read-only row shows
        // the response's printer text and URL.
        if (response.printers != null && !response.printers.isEmpty()) {
            PrinterConfigDropdownDefiner.injectTo(items, response.printers, response.availableConfigs, configs);
        } else {
            items.add(new ConfigParamDataModel(CELL_TYPE_PRINTER_INFO, 0, new TextcellDefiner(null, response.printer, response.printerOnTapUrl)));
        }

        // Each injector adds its rows for the available configs, with the values from configs
        // selected.
        CopiesConfigFreevalueDefiner.injectTo(items, response.availableConfigs, configs);
        PageRangeDropdownDefiner.injectTo(items, response.availableConfigs, configs);
        OrientationDropdownDefiner.injectTo(items, response.availableConfigs, configs);
        PaperSizeConfigDropdownDefiner.injectTo(items, response.availableConfigs, configs);

        DoubleSidedDropdownDefiner.injectTo(items, response.availableConfigs, configs);
        MultiPageDropdownDefiner.injectTo(items, response.availableConfigs, configs);
        ColorConfigDropdownDefiner.injectTo(items, response.availableConfigs, configs);
        StaplingDropdownDefiner.injectTo(items, response.availableConfigs, configs);
        HolePunchingDropdownDefiner.injectTo(items, response.availableConfigs, configs);
        BookletDropdownDefiner.injectTo(items, response.availableConfigs, configs);

        // Fill with spacers to fill screen
        for (int idx = response.printPreviewEnabled ? 10 : 6; idx > 0; --idx) {
            // Spacer rows at the end: 10 when preview is enabled, otherwise 6.
            items.add(new ConfigParamDataModel(CELL_TYPE_SPACER, 0));
        }
    }

    /**
     * Combines the two layout choices into one service layout: RIGHT_TO_LEFT with COLUMN gives
     * TOP_TO_BOTTOM_RIGHT_TO_LEFT.
     */
    private CloudPrintMultiPageLayout convertMultiPageLayout(LayoutDirection layoutDirection, DirectionOrder directionOrder) {
        if (layoutDirection == LayoutDirection.LEFT_TO_RIGHT) {
            if (directionOrder == DirectionOrder.ROW) {
                return CloudPrintMultiPageLayout.LEFT_TO_RIGHT_TOP_TO_BOTTOM;
            } else if (directionOrder == DirectionOrder.COLUMN) {
                return CloudPrintMultiPageLayout.TOP_TO_BOTTOM_LEFT_TO_RIGHT;
            }
        } else if (layoutDirection == LayoutDirection.RIGHT_TO_LEFT) {
            if (directionOrder == DirectionOrder.ROW) {
                return CloudPrintMultiPageLayout.RIGHT_TO_LEFT_TOP_TO_BOTTOM;
            } else if (directionOrder == DirectionOrder.COLUMN) {
                return CloudPrintMultiPageLayout.TOP_TO_BOTTOM_RIGHT_TO_LEFT;
            }
        }
        // A null or unmatched direction or order, such as when those rows are absent, falls back
        // to LEFT_TO_RIGHT_TOP_TO_BOTTOM.
        return CloudPrintMultiPageLayout.LEFT_TO_RIGHT_TOP_TO_BOTTOM;
    }

    /**
     * Walks every row once, collecting a key-value map of all choices to save and the typed values
     * that go into the request.
     */
    private PrintDocumentRequest createRequest(List<ConfigParamDataModel> items, String password) {
        // Starts from a copy of the defaults, so keys without a row in the list keep their default
        // values in what is saved.
        Map<String, String> configs = new HashMap<>(response.defaultConfigs);
        CloudPrintPrinter printer = null;
        Integer numberOfCopies = null;
        PageRangeConfig pageRange = null;
        Integer fromPage = null;
        Integer toPage = null;
        CloudPrintColorConfig colorConfig = null;
        CloudPrintDoubleSidedConfig doubleSidedConfig = null;
        CloudPrintOrientation orientationConfig = null;
        CloudPrintNbPagesPerSheet multiPageNbPagesPerSheet = null;
        LayoutDirection layoutDirection = null;
        DirectionOrder directionOrder = null;
        CloudPrintStaplingConfig stapling = null;
        CloudPrintHolePunchingConfig holePunchingConfig = null;
        CloudPrintBookletConfig bookletConfig = null;
        CloudPrintPaperSize paperSizeConfig = null;

        // Rows with neither a dropdown nor a free value, such as the header, spacers and the
        // printer info row, add nothing.
        for (ConfigParamDataModel item : items) {
            DropdownDefiner dropdown = item.getDropdownDefiner();
            FreevalueDefiner freevalue = item.getFreevalueDefiner();

            if (dropdown != null) {
                // A selected option must hold a dot: it is split at the first dot only, so "a.b.c"
                // stores key "a" with value "b.c".
                String[] configValues = dropdown.getSelectedOption().split("[.]", 2);
                // A later row with the same key overwrites an earlier one.
                configs.put(configValues[0], configValues[1]);

                if (dropdown instanceof PageRangeDropdownDefiner) {
                    pageRange = ((PageRangeDropdownDefiner) dropdown).getPageRangeConfig();
                } else if (dropdown instanceof ColorConfigDropdownDefiner) {
                    colorConfig = ((ColorConfigDropdownDefiner) dropdown).getColorConfig();
                } else if (dropdown instanceof DoubleSidedDropdownDefiner) {
                    doubleSidedConfig = ((DoubleSidedDropdownDefiner) dropdown).getDoubleSidedConfig();
                } else if (dropdown instanceof OrientationDropdownDefiner) {
                    orientationConfig = ((OrientationDropdownDefiner) dropdown).getOrientation();
                } else if (dropdown instanceof MultiPageDropdownDefiner) {
                    multiPageNbPagesPerSheet = ((MultiPageDropdownDefiner) dropdown).getMultiPageConfig();
                } else if (dropdown instanceof StaplingDropdownDefiner) {
                    stapling = ((StaplingDropdownDefiner) dropdown).getStaplingConfig();
                } else if (dropdown instanceof HolePunchingDropdownDefiner) {
                    holePunchingConfig = ((HolePunchingDropdownDefiner) dropdown).getHolePunchingConfig();
                } else if (dropdown instanceof BookletDropdownDefiner) {
                    bookletConfig = ((BookletDropdownDefiner) dropdown).getBookletConfig();
                } else if (dropdown instanceof LayoutDirectionDropdownDefiner) {
                    layoutDirection = ((LayoutDirectionDropdownDefiner) dropdown).getLayoutDirection();
                } else if (dropdown instanceof DirectionOrderDropdownDefiner) {
                    directionOrder = ((DirectionOrderDropdownDefiner) dropdown).getDirectionOrder();
                } else if (dropdown instanceof PrinterConfigDropdownDefiner) {
                    printer = ((PrinterConfigDropdownDefiner) dropdown).getSelectedPrinter();
                } else if (dropdown instanceof PaperSizeConfigDropdownDefiner) {
                    paperSizeConfig = ((PaperSizeConfigDropdownDefiner) dropdown).getPaperSize();
                }
            } else if (freevalue != null) {
                // A free value is stored under its name with its value as text, for example copies
                // 3 as "3".
                configs.put(freevalue.getText(), freevalue.getValue() + "");

                if (freevalue instanceof CopiesConfigFreevalueDefiner) {
                    numberOfCopies = ((CopiesConfigFreevalueDefiner) freevalue).getCopies();
                } else if (freevalue instanceof FromPageFreevalueDefiner) {
                    fromPage = ((FromPageFreevalueDefiner) freevalue).getFromPage();
                } else if (freevalue instanceof ToPageFreevalueDefiner) {
                    toPage = ((ToPageFreevalueDefiner) freevalue).getToPage();
                }
            }
        }

        // Saved for preview as well as print; convertConfigsList reads these back the next time
        // the list is built.
        storage.saveConfigs(configs);

        PrintDocumentRequest.Builder requestBuilder = new PrintDocumentRequest.Builder();
        // The document id is the one from the arguments or from the upload result.
        requestBuilder.documentId(currentFileId);
        // The printer id is set only when a printer dropdown exists; with the read-only printer
        // row it stays unset.
        if (printer != null) {
            requestBuilder.printerId(printer.id);
        }

        CloudPrintMultipleCopies multipleCopies;
        if (numberOfCopies != null) {
            // Copies are always sent with collate set to true.
            multipleCopies = new CloudPrintMultipleCopies.Builder().numberOfCopies(numberOfCopies).collate(true).build();
            requestBuilder.multipleCopies(multipleCopies);
        }
        // From and to pages are sent only when the range option is chosen.
        if (pageRange == PageRangeConfig.PAGE_RANGE) {
            CloudPrintPageRange pageRangeConfig = new CloudPrintPageRange.Builder().pageFrom(fromPage).pageTo(toPage).build();
            requestBuilder.pageSelection(pageRangeConfig);
        }
        // These setters receive null when the matching row is absent.
        requestBuilder.colorConfig(colorConfig);
        requestBuilder.doubleSided(doubleSidedConfig);
        requestBuilder.orientation(orientationConfig);
        // The pages-per-sheet config is sent only when that row exists, and its layout comes from
        // the two direction rows or the default.
        if (multiPageNbPagesPerSheet != null) {
            CloudPrintMultiPageConfig multiPageConfig = new CloudPrintMultiPageConfig.Builder().nbPagesPerSheet(multiPageNbPagesPerSheet).layout(convertMultiPageLayout(layoutDirection, directionOrder)).build();
            requestBuilder.multiPageConfig(multiPageConfig);
        }
        requestBuilder.staplingConfig(stapling);
        requestBuilder.holePunchingConfig(holePunchingConfig);
        requestBuilder.bookletConfig(bookletConfig);
        requestBuilder.paperSize(paperSizeConfig);
        // The password is null on the first try and set only on a retry after the service asks for
        // one.
        requestBuilder.decryptionPassword(password);

        return requestBuilder.build();
    }

    @Override
    protected String provideScreenName() {
        return "/cloudprint";
    }

    /**
     * Gets a display name from the URI: the last path segment for file URIs, the first value of
     * FileUtils' attributes for content URIs, and null for any other scheme.
     */
    private static String getFileName(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getLastPathSegment();
        } else if ("content".equals(uri.getScheme())) {
            // The first value of the attributes pair is taken as the name.
            return FileUtils.getFileAttributes(context, uri).getValue0();
        } else {
            return null;
        }
    }
}
