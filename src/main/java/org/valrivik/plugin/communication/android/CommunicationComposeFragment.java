/*
 * Edits one message draft as a RecyclerView list of five fixed cells: sender, addressees, subject,
 * body and attachments. The list sits in a refresh layout whose swipe is disabled. On each resume
 * it asks the communication worker for the draft by message id. The emitted data model becomes the
 * shared state that every cell binder, text watcher and chip reads and writes, and its arrival
 * also creates the directory worker and rebuilds the menu. Typing an addressee queries the
 * directory and fills an autocomplete list, and picking a result adds a chip. Send, delete and
 * back all go through one save-draft call, whose OK reply finishes the activity.
 */
package org.valrivik.plugin.communication.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.valrivik.platform.android.core.GenericCallFragment;
import org.valrivik.platform.android.core.ValriVikActivity;
import org.valrivik.platform.android.core.ValriVikFragment;
import org.valrivik.platform.android.io.GenericObservableThriftCall;
import org.valrivik.platform.android.io.ObservableThriftCall;
import org.valrivik.platform.android.ui.Baker;
import org.valrivik.platform.android.ui.CellDefiner;
import org.valrivik.platform.android.ui.ColorfulSwipeRefreshLayout;
import org.valrivik.platform.android.ui.RecyclerAdapter;
import org.valrivik.platform.android.utils.FileUtils;
import org.valrivik.platform.android.utils.StringUtils;
import org.valrivik.platform.android.utils.ThemeUtils;
import org.valrivik.plugin.communication.R;
import org.valrivik.plugin.communication.android.utils.CommunicationComposeDataModel;
import org.valrivik.plugin.communication.thrift.CommAttachment;
import org.valrivik.plugin.communication.thrift.CommGetDraftReply;
import org.valrivik.plugin.communication.thrift.CommGetDraftRequest;
import org.valrivik.plugin.communication.thrift.CommSaveDraftRequest;
import org.valrivik.plugin.communication.thrift.CommStatusCode;
import org.valrivik.plugin.communication.thrift.CommStatusReply;
import org.valrivik.plugin.communication.thrift.CommunicationServiceClient;
import org.valrivik.plugin.directory.android.DirectoryMainWorker;
import org.valrivik.plugin.directory.thrift.DirectoryEntry;
import org.valrivik.plugin.directory.thrift.DirectorySearchRequest2;
import org.valrivik.plugin.directory.thrift.DirectorySearchResponse2;
import org.valrivik.plugin.directory.thrift.DirectoryServiceClient;

import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

/**
 * Allows editing the content of a draft.
 */
public class CommunicationComposeFragment extends ValriVikFragment {
    /**
     * Key for the draft id in the fragment arguments; in onCreate, a DATA_URI argument carrying an
     * id query parameter takes precedence over it.
     */
    private final static String ARG_MESSAGE_ID = "MESSAGE_ID";
    /**
     * Each request id must match between where a call or activity is started and the handler
     * registered for it in onActivityCreated, or the result has no handler.
     */
    private final static String SAVE_DRAFT_REQUEST_ID = "SAVE_DRAFT_REQUEST_ID";
    private final static String PICK_FILE_REQUEST_ID = "PICK_FILE_REQUEST_ID";
    private final static String UPLOAD_FILE_REQUEST_ID = "UPLOAD_FILE_REQUEST_ID";

    /**
     * These values serve as list items and as view types at once, because the view type mapper is
     * the identity. The order of the items list in updateDisplay, not these numbers, sets the
     * on-screen order.
     */
    private final static int CELL_TYPE_FROM = 1;
    private final static int CELL_TYPE_TO = 2;
    private final static int CELL_TYPE_SUBJECT = 3;
    private final static int CELL_TYPE_MESSAGE = 4;
    private final static int CELL_TYPE_ATTACHMENT = 5;

    private CommunicationMainWorker worker = null;
    /**
     * Stays null until the first draft arrives, because its variant comes from the draft reply;
     * searchForAddressee returns early until then.
     */
    private DirectoryMainWorker directoryWorker = null;
    /**
     * The two sets are kept apart so a new search cancels only the previous search, while a reload
     * or save cancels only the draft fetch.
     */
    private CompositeSubscription directorySearchSubscriptions = new CompositeSubscription();
    private CompositeSubscription getDraftSubscriptions = new CompositeSubscription();

    private RecyclerView recyclerView = null;
    private ColorfulSwipeRefreshLayout pullRefreshLayout;

    private String messageId;
    /**
     * Null until the first draft emission. The back interceptor uses that null to decide whether
     * back should proceed normally.
     */
    private CommunicationComposeDataModel state;

    /**
     * Reassigned on every bind of the addressee cell. saveDraft reads the addressee ids from this
     * group's chips, so the chips, not state, decide who receives the message.
     */
    private ChipGroup addresseesChipGroup;
    private DirectoryAdapter addresseeSearchAdapter;

    /**
     * The bundle holds only the message id; onCreate reads it back under the same key.
     */
    public static void openEditor(ValriVikFragment fragment, final String messageId) {
        final Bundle bundle = new Bundle();
        bundle.putString(ARG_MESSAGE_ID, messageId);
        fragment.safeCallOnParent(ValriVikActivity.class, activity ->
                activity.startGenericActivity(CommunicationComposeFragment.class, bundle, false, false));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are expected to be present, since getString is called on them directly;
        // openEditor always supplies a bundle.
        Bundle bundle = getArguments();

        messageId = bundle.getString(ARG_MESSAGE_ID);

        // A deep link overrides the argument only when it has an id. For example, a URI ending in
        // ?id=42 sets messageId to "42", while a URI without id keeps the bundle value.
        final Uri dataUri = bundle.getParcelable("DATA_URI");
        if (dataUri != null && dataUri.getQueryParameter("id") != null) {
            messageId = dataUri.getQueryParameter("id");
        }

        worker = createOrGetWorker(this, CommunicationMainWorker.class);

        // Returning false lets back proceed while no draft is loaded. Once state exists, back
        // becomes a save with closedDraft set, and the screen closes only when that save reply is
        // OK.
        safeCallOnParent(ValriVikActivity.class, activity -> activity.setBackButtonInterceptor(() -> {
            if (state == null) {
                return false;
            } else {
                saveDraft(false, false, true);
                return true;
            }
        }));

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Both views are created in code. Because swipe is disabled, the refresh layout only shows
        // the loading spinner that updateDisplay glues to the draft call.
        recyclerView = new RecyclerView(getContext());
        pullRefreshLayout = new ColorfulSwipeRefreshLayout(getContext());
        pullRefreshLayout.setEnabled(false);
        pullRefreshLayout.addView(recyclerView);

        RecyclerAdapter<Integer> recyclerAdapter = new RecyclerAdapter<>();

        recyclerAdapter.setCellDefinerForType(CELL_TYPE_FROM, new CellDefiner<>(
                Baker.of(R.layout.communication_compose_from), (cellType, view) -> {
            final TextView senderView = view.findViewById(R.id.communication_compose_from);
            // Sender text comes straight from the draft reply and has no editor, so it is never
            // written back.
            senderView.setText(state.getResponse().sender);
        }
        ));

        recyclerAdapter.setCellDefinerForType(CELL_TYPE_SUBJECT, new CellDefiner<>(
                Baker.of(R.layout.communication_compose_subject), (cellType, view) -> {
            final TextInputEditText subjectField = view.findViewById(R.id.communication_compose_subject);
            subjectField.setText(state.getSubject());
            // The tag marks a field that already has a watcher, so rebinding the same view does
            // not stack listeners. On later binds, setText fires the existing watcher, which
            // writes the same text back into state.
            if (subjectField.getTag() == null) {
                final TextWatcher textWatcher = createListener(s -> state.setSubject(s));
                subjectField.setTag(textWatcher);
                subjectField.addTextChangedListener(textWatcher);
            }
        }
        ));

        recyclerAdapter.setCellDefinerForType(CELL_TYPE_MESSAGE, new CellDefiner<>(
                Baker.of(R.layout.communication_compose_message), (cellType, view) -> {
            final TextInputEditText messageField = view.findViewById(R.id.communication_compose_message);
            messageField.setText(state.getBody());
            if (messageField.getTag() == null) {
                final TextWatcher textWatcher = createListener(s -> state.setBody(s));
                messageField.setTag(textWatcher);
                messageField.addTextChangedListener(textWatcher);
            }
        }
        ));

        recyclerAdapter.setCellDefinerForType(CELL_TYPE_TO, new CellDefiner<>(
                Baker.of(R.layout.communication_compose_to), (cellType, view) -> {
            final ProgressBar progress = view.findViewById(R.id.communication_compose_progress_bar);

            // Chips are rebuilt from state on every bind. After a rebind the group therefore
            // mirrors state's directory entries, whatever chips it held before.
            addresseesChipGroup = view.findViewById(R.id.communication_compose_chip_group);
            addresseesChipGroup.removeAllViews();
            for (DirectoryEntry directoryEntry : state.getDirectoryEntries()) {
                addresseesChipGroup.addView(new DirectoryChip(getContext(), directoryEntry));
            }

            // Directory autocomplete
            addresseeSearchAdapter = new DirectoryAdapter(getContext(), new ArrayList<>());
            // A fresh suggestion adapter is created on each bind and replaces the field field's
            // old one; search results always go into whichever adapter was created last.
            MaterialAutoCompleteTextView addresseeSearch = view.findViewById(R.id.communication_compose_search);
            addresseeSearch.setText(state.getAddresseeSearchQuery());
            addresseeSearch.setAdapter(addresseeSearchAdapter);
            // The query is stored on every change, but a search runs only for non-empty text.
            // Clearing the field leaves the last suggestions in place.
            if (addresseeSearch.getTag() == null) {
                final TextWatcher textWatcher = createListener(s -> {
                    state.setAddresseeSearchQuery(s);
                    if (!s.isEmpty()) {
                        searchForAddressee(progress);
                    }
                });
                addresseeSearch.setTag(textWatcher);
                addresseeSearch.addTextChangedListener(textWatcher);
            }
        }
        ));

        // The cell is a plain FlexboxLayout with wrapping, so file entries flow onto new lines. It
        // is emptied and refilled from state's attachment list on each bind.
        recyclerAdapter.setCellDefinerForType(CELL_TYPE_ATTACHMENT, new CellDefiner<>(
                parent -> new FlexboxLayout(getContext()),
                (cellType, view) -> {
                    final FlexboxLayout layout = (FlexboxLayout) view;
                    layout.setFlexWrap(FlexWrap.WRAP);
                    layout.removeAllViews();
                    for (CommAttachment attachment : state.getAttachments()) {
                        LinearLayout fileEntry = (LinearLayout) getLayoutInflater().inflate(R.layout.sdk_2_file_layout, null);
                        ((TextView) fileEntry.findViewById(R.id.sdk_2_file_name)).setText(attachment.name);
                        // Removal edits state's list, matching by equals, then redraws the whole
                        // list. The rebind of this cell drops the entry, and saveDraft no longer
                        // sends its id.
                        fileEntry.findViewById(R.id.sdk_2_file_remove).setOnClickListener(v -> {
                            trackEvent("RemoveFile", messageId);
                            state.getAttachments().remove(attachment);
                            recyclerView.getAdapter().notifyDataSetChanged();
                        });

                        fileEntry.setOnClickListener(v -> {
                            // Uri.Builder puts the query after the path when it builds the URI.
                            // With no variant, the path is /communication/fileOverRaw and the
                            // query is action=download_attachment&id=<attachment id>; a variant
                            // adds one segment before fileOverRaw.
                            final Uri.Builder builder = new Uri.Builder()
                                    .scheme(getString(R.string.pc_scheme))
                                    .authority("platform.valrivik.org")
                                    .appendQueryParameter("action", "download_attachment")
                                    .appendQueryParameter("id", attachment.id)
                                    .appendPath("communication");

                            final String variant = safeFunctionCallOnParent(ValriVikActivity.class, ValriVikActivity::getVariant);

                            if (variant != null) {
                                builder.appendPath(variant);
                            }

                            builder.appendPath("fileOverRaw");

                            safeCallOnParent(ValriVikActivity.class, activity ->
                                    activity.openUrl(builder.build().toString())
                            );
                        });

                        layout.addView(fileEntry);
                    }
                }));


        // With the identity mapper, each item's integer is its own view type, so each cell type
        // reaches the definer registered under it.
        recyclerAdapter.setViewTypeMapper(type -> type);
        recyclerView.setAdapter(recyclerAdapter);

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        safeCallOnParent(ValriVikActivity.class, activity -> activity.getSupportActionBar().setTitle(""));

        return pullRefreshLayout;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Handlers are registered on the host activity, keyed by the request ids, so replies and
        // picked files come back here by id.
        safeCallOnParent(ValriVikActivity.class, activity -> {
            activity.setupGenericCallHandler(SAVE_DRAFT_REQUEST_ID, new GenericCallHandler<CommStatusReply>() {
                @Override
                public void onResponse(Bundle request, CommStatusReply reply) {
                    // An OK status closes the screen. Otherwise a server message is shown if
                    // present, or a generic retry snack bar if not.
                    if (reply.status == CommStatusCode.OK) {
                        activity.finish();
                    } else if (reply.errorMessage != null) {
                        showLegitimateErrorSnackBar(reply.errorMessage);
                    } else {
                        showErrorRetrySnackBar(null);
                    }
                }
            });

            activity.setupResultHandler(PICK_FILE_REQUEST_ID, (resultCode, requestIntent, data) -> {
                if (resultCode == Activity.RESULT_OK) {
                    // The second file attribute is used only in the tracking label. When it is
                    // null, treatNullAsEmpty makes the label "<messageId>-".
                    final String fileSize = StringUtils.treatNullAsEmpty(
                            FileUtils.getFileAttributes(getContext(), data.getData()).getValue2());

                    trackEvent("UploadFile", messageId + "-" + fileSize);
                    uploadFile(data.getData());
                }
            });

            activity.setupResultHandler(UPLOAD_FILE_REQUEST_ID, (resultCode, requestIntent, data) -> {
                if (resultCode == Activity.RESULT_OK) {
                    // The upload screen returns the attachment as an extra. Starting with 0 begins
                    // the retry count in onFileUploaded, which waits if the draft has not been
                    // loaded yet.
                    onFileUploaded(data.getParcelableExtra("ATTACHMENT_EXTRA"), 0);
                }
            });
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The draft is re-requested on every resume, which also rebinds all cells from the emitted
        // model.
        updateDisplay();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pending search and draft requests are dropped when the fragment pauses. onResume
        // subscribes again through updateDisplay, and the worker's cached call hands back the same
        // draft model, so unsaved edits in state stay.
        directorySearchSubscriptions.clear();
        getDraftSubscriptions.clear();
    }

    private void searchForAddressee(final ProgressBar progress) {
        if (directoryWorker == null) {
            return;
        }

        // Clearing unsubscribes the earlier search, so its results can no longer reach the adapter
        // and overwrite those of a newer query.
        directorySearchSubscriptions.clear();

        // The directory id comes from the draft reply and the query from state, which the text
        // watcher updates just before calling here.
        DirectorySearchRequest2 request = new DirectorySearchRequest2.Builder()
                .directoryId(state.getResponse().addresseeSearchDirectoryId)
                .query(state.getAddresseeSearchQuery())
                .build();

        ObservableThriftCall<DirectorySearchResponse2> searchCall = directoryWorker.methodCall(DirectoryServiceClient.SearchGenericDirectoryCall.class, request);

        RequestObserver<DirectorySearchResponse2> requestObserver = new RequestObserver<DirectorySearchResponse2>() {
            @Override
            public void onErrorRetry() {
                // A retry runs a fresh search with whatever query state holds at that moment.
                searchForAddressee(progress);
            }

            @Override
            public void onEmit(DirectorySearchResponse2 response) {
                // Results replace the suggestions, then every entry already shown as a chip is
                // removed by equals. For example, results A, B, C with a chip for B leave A and C.
                addresseeSearchAdapter.clear();
                addresseeSearchAdapter.addAll(response.results);

                for (int i = 0; i < addresseesChipGroup.getChildCount(); i++) {
                    addresseeSearchAdapter.remove(((DirectoryChip) addresseesChipGroup.getChildAt(i)).directoryEntry);
                }

                addresseeSearchAdapter.notifyDataSetChanged();
            }
        };

        // The progress bar in the addressee cell tracks the search's working state.
        directorySearchSubscriptions.add(searchCall.subscribeToWorkingStateChange(ObservableThriftCall.getGlueFor(progress)));
        directorySearchSubscriptions.add(searchCall.subscribeToData(requestObserver));
    }

    private void updateDisplay() {
        // Clearing first keeps only one observer on the draft call, even when retries or resumes
        // call this repeatedly.
        getDraftSubscriptions.clear();

        final CommGetDraftRequest request = new CommGetDraftRequest.Builder().messageId(messageId).build();
        final GenericObservableThriftCall<CommGetDraftReply, CommunicationComposeDataModel> getDraftCall
                = worker.methodCall(CommunicationServiceClient.GetDraftCall.class, request);

        final RequestObserver<CommunicationComposeDataModel> requestObserver = new RequestObserver<CommunicationComposeDataModel>() {
            @Override
            public void onErrorRetry() {
                updateDisplay();
            }

            @Override
            public void onEmit(final CommunicationComposeDataModel dataModel) {
                final RecyclerAdapter adapter = (RecyclerAdapter) recyclerView.getAdapter();
                // Replacing state here is what makes the cell binders safe. The list has no items
                // until setItems below, so no binder can run while state is null.
                state = dataModel;
                directoryWorker = createOrGetWorker(getChildFragmentManager(),
                        DirectoryMainWorker.class, "directory", state.getResponse().addresseeSearchDirectoryVariant);

                // All five cells are always listed, in this order; the attachment cell shows even
                // when the attachments menu item is hidden.
                List<Integer> items = new ArrayList<>();
                items.add(CELL_TYPE_FROM);
                items.add(CELL_TYPE_TO);
                items.add(CELL_TYPE_SUBJECT);
                items.add(CELL_TYPE_MESSAGE);
                items.add(CELL_TYPE_ATTACHMENT);
                adapter.setItems(items);

                adapter.notifyDataSetChanged();

                // The menu is built only once a draft exists, so the send and delete items cannot
                // call saveDraft before state is set.
                buildOptionsMenu();
            }
        };

        getDraftSubscriptions.add(getDraftCall.subscribeToData(requestObserver));
        // The refresh layout's spinner shows while the draft call is working.
        getDraftSubscriptions.add(getDraftCall.subscribeToWorkingStateChange(ObservableThriftCall.getGlueFor(pullRefreshLayout)));
    }

    private void saveDraft(final boolean sendMessage, final boolean deleteDraft, final boolean preventCancel) {
        safeCallOnParent(ValriVikActivity.class, activity -> {
            // Stopping draft updates keeps a late emission from replacing state or rebuilding the
            // list while the save is in flight.
            getDraftSubscriptions.clear();

            // Ids go into a set, so duplicate chips collapse into one addressee and chip order is
            // not kept.
            final Set<String> addressees = new HashSet<>();
            for (int i = 0; i < addresseesChipGroup.getChildCount(); i++) {
                addressees.add(((DirectoryChip) addresseesChipGroup.getChildAt(i)).directoryEntry.id);
            }

            // Line breaks in the body become HTML breaks, so "a\nb" is sent as "a<br>b".
            // Attachments are sent as their ids, in list order.
            final CommSaveDraftRequest.Builder requestBuilder = new CommSaveDraftRequest.Builder()
                    .messageId(messageId)
                    .language(state.getResponse().language)
                    .title(state.getSubject())
                    .body(state.getBody().replace("\n", "<br>"))
                    .addressees(addressees)
                    .attachmentIds(Stream.of(state.getAttachments()).map(attachment -> attachment.id).collect(Collectors.toList()));

            // Each flag is set only when true; otherwise the builder's default is left in place.
            if (sendMessage) {
                requestBuilder.sendMessage(true);
            }

            if (deleteDraft) {
                requestBuilder.deleteDraft(true);
            }

            // Only the back-button path passes true, marking the draft as closed; send and delete
            // pass false.
            if (preventCancel) {
                requestBuilder.closedDraft(true);
            }

            // Every save starts with cancelling blocked, whatever the flags. The reply goes to the
            // handler registered under SAVE_DRAFT_REQUEST_ID.
            final Bundle bundle = new Bundle();
            bundle.putBoolean(GenericCallFragment.ARG_PREVENT_CANCEL_KEY, true);

            activity.performGenericCall(CommunicationMainWorker.class,
                    CommunicationServiceClient.SaveDraftCall.class, requestBuilder.build(), SAVE_DRAFT_REQUEST_ID, bundle);
        });
    }

    private void buildOptionsMenu() {
        // The list is cleared because each draft emission calls this again; without it the items
        // would be added twice.
        optionsMenuItems.clear();

        // Boolean.parseBoolean returns true only for "true" in any letter case. Any other value,
        // including null, hides the attach item.
        if (Boolean.parseBoolean(getString("enable_attachments"))) {
            optionsMenuItems.add(item -> {
                item.setIcon(ThemeUtils.tintDrawableWithAccent(getContext(), R.drawable.sdk_attachement));
                item.setTitle(R.string.communication_attach_file);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setOnMenuItemClickListener(menuItem -> {
                    // The picker accepts any MIME type, and its result arrives at the
                    // PICK_FILE_REQUEST_ID handler.
                    Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    getContentIntent.setType("*/*");
                    safeCallOnParent(ValriVikActivity.class, activity -> activity.startActivityForResult(getContentIntent, PICK_FILE_REQUEST_ID));
                    return true;
                });
            });
        }

        optionsMenuItems.add(item -> {
            item.setIcon(ThemeUtils.tintDrawableWithAccent(getContext(), R.drawable.sdk_send));
            item.setTitle(R.string.sdk_send);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setOnMenuItemClickListener(menuItem -> {
                trackEvent("SendDraft", messageId);

                saveDraft(true, false, false);
                return true;
            });
        });

        optionsMenuItems.add(item -> {
            item.setTitle(R.string.communication_delete_draft);
            // Delete goes in the overflow menu, while attach and send always show as icons.
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            item.setOnMenuItemClickListener(menuItem -> {
                trackEvent("DeleteDraft", messageId);

                saveDraft(false, true, false);
                return true;
            });
        });

        // Invalidating the menu makes the activity redraw it from the rebuilt item list.
        safeCallOnParent(ValriVikActivity.class, AppCompatActivity::invalidateOptionsMenu);
    }

    /**
     * Only onTextChanged forwards anything, and it passes the whole current text, not the changed
     * range, on every edit.
     */
    private TextWatcher createListener(Consumer<String> onTextChanged) {
        return new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                onTextChanged.accept(s.toString());
            }
        };
    }


    private void uploadFile(Uri fileUri) {
        // The upload runs in its own screen. Its result returns through the UPLOAD_FILE_REQUEST_ID
        // handler, which passes the attachment to onFileUploaded.
        final Bundle arguments = new Bundle();
        arguments.putString("MESSAGE_ID_KEY", messageId);
        arguments.putParcelable("FILE_URI_KEY", fileUri);
        safeCallOnParent(ValriVikActivity.class, activity ->
                activity.startGenericActivityForResult(CommunicationFileUploadFragment.class,
                        arguments, true, true, UPLOAD_FILE_REQUEST_ID));
    }

    /**
     * Adds an uploaded attachment to the draft and refreshes the list. If the draft or the view is
     * not ready yet, it reposts itself on the main looper every 100 ms with waited incremented, so
     * after 5 retries roughly half a second has passed. The retries stop once the fragment is no
     * longer added, as when the screen was closed.
     */
    private void onFileUploaded(CommAttachment attachment, int waited) {
        if (state != null && recyclerView != null) {
            // The attachment is only stored locally here; the server learns of it when saveDraft
            // sends the attachment ids.
            state.getAttachments().add(attachment);
            recyclerView.getAdapter().notifyDataSetChanged();
        } else if (isAdded()) {
            Timber.e("We had to wait #" + waited);
            // the draft is not loaded yet, retry shortly
            new Handler(Looper.getMainLooper()).postDelayed(() -> onFileUploaded(attachment, waited + 1), 100);
        }
    }

    /**
     * Each chip holds its directory entry, so saveDraft and the search filter can read the entry
     * back from the chip group.
     */
    private class DirectoryChip extends Chip {
        public final DirectoryEntry directoryEntry;

        public DirectoryChip(final Context context, final DirectoryEntry directoryEntry) {
            super(context);
            this.directoryEntry = directoryEntry;
            setText(directoryEntry.title);
            setCloseIconVisible(true);
            setEllipsize(TextUtils.TruncateAt.END);
            setOnCloseIconClickListener(view -> {
                // The entry is removed from both state and the group. Rebinding reads state, while
                // saving reads the group, so both must stay in step.
                state.getDirectoryEntries().remove(directoryEntry);
                trackEvent("DeletedAddress", directoryEntry.id);
                addresseesChipGroup.removeView(this);
            });
        }
    }

    /**
     * Suggestion list for the addressee field. Its entries come from the last directory search and
     * are shown as title and subtitle rows.
     */
    private class DirectoryAdapter extends ArrayAdapter<DirectoryEntry> implements Filterable {
        List<DirectoryEntry> directoryEntries;
        Context context;

        public DirectoryAdapter(Context context, List<DirectoryEntry> directoryEntries) {
            super(context, R.layout.communication_message_entry, directoryEntries);
            this.directoryEntries = directoryEntries;
            this.context = context;
        }

        @NonNull
        @Override
        public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.communication_message_entry, parent, false);
            }

            final DirectoryEntry directoryEntry = getItem(position);

            ((TextView) convertView.findViewById(R.id.communication_post_title)).setText(directoryEntry.title);
            ((TextView) convertView.findViewById(R.id.communication_post_sender)).setText(directoryEntry.subtitle);
            // The message-entry layout is reused for directory rows, so its date view is hidden.
            convertView.findViewById(R.id.communication_post_date).setVisibility(View.GONE);

            // Choosing a row adds the entry to state and as a chip, then removes it from the
            // suggestions so it cannot be picked twice.
            convertView.setOnClickListener(v -> {
                trackEvent("SelectedAddress", directoryEntry.id);

                state.getDirectoryEntries().add(directoryEntry);
                addresseesChipGroup.addView(new DirectoryChip(getContext(), directoryEntry));
                addresseeSearchAdapter.remove(directoryEntry);
                addresseeSearchAdapter.notifyDataSetChanged();
            });

            return convertView;
        }

        @NonNull
        @Override
        public Filter getFilter() {
            // The filter returns every entry unchanged, so the dropdown shows the last search's
            // results whatever text is typed. Zero results signal invalidation instead of a
            // change.
            return new Filter() {
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    if (results.count > 0) {
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();
                    filterResults.values = directoryEntries;
                    filterResults.count = directoryEntries.size();
                    return filterResults;
                }
            };
        }
    }

    @Override
    protected String provideScreenName() {
        // Fixed screen path for this editor, returned to the base fragment.
        return "/communication/compose";
    }
}
