/*
 * Shows one tab of an event pool as a list of cards fetched from the events service, with search,
 * tag filtering, paging and pull-to-refresh. updateDisplay builds a request from the pool id, tab
 * id, selected tags and page offset, runs it through the parent fragment's worker, and on each
 * reply rebuilds the tag maps, the child list, the search index and the options menu.
 * showChildrenItems is where childrenItems, searchQuery and the latest reply become adapter rows,
 * and search, filter, paging and error paths all re-render through it. It reads
 * serverResponse.eventPool, so it only runs once a reply has been stored, and each caller here is
 * reached from an already rendered reply. Subscriptions held in subscriptions are cancelled on
 * pause and before every new request.
 */
package org.valrivik.plugin.events.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Pair;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.annimon.stream.function.Consumer;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.jakewharton.rxbinding.widget.RxTextView;
import com.jakewharton.rxbinding.widget.TextViewTextChangeEvent;
import com.squareup.picasso.Picasso;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.valrivik.platform.android.core.GlobalContext;
import org.valrivik.platform.android.core.ValriVikActivity;
import org.valrivik.platform.android.core.ValriVikFragment;
import org.valrivik.platform.android.indexing.TextIndexer;
import org.valrivik.platform.android.io.ObservableThriftCall;
import org.valrivik.platform.android.ui.Baker;
import org.valrivik.platform.android.ui.CellDefiner;
import org.valrivik.platform.android.ui.ColorfulSwipeRefreshLayout;
import org.valrivik.platform.android.ui.RecyclerAdapter;
import org.valrivik.platform.android.ui.SpacerCellDefiner;
import org.valrivik.platform.android.utils.DialogUtils;
import org.valrivik.platform.android.utils.DisplayUtils;
import org.valrivik.platform.android.utils.Holder;
import org.valrivik.platform.android.utils.ObservableInterfaceGlue;
import org.valrivik.platform.android.utils.ThemeUtils;
import org.valrivik.plugin.events.R;
import org.valrivik.plugin.events.thrift.EventChild2;
import org.valrivik.plugin.events.thrift.EventPool2;
import org.valrivik.plugin.events.thrift.EventPoolReply2;
import org.valrivik.plugin.events.thrift.EventPoolRequest2;
import org.valrivik.plugin.events.thrift.EventTag2;
import org.valrivik.plugin.events.thrift.EventsServiceClient;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

/**
 * A fragment representing the content of a tab.
 */
public class EventPoolTabFragment extends ValriVikFragment {

    // State
    private static final String STATE_FILTER_KEY = "STATE_FILTER_KEY";
    /**
     * Bundle keys written in onSaveInstanceState: the selected tag ids and search query are read
     * back in onCreate, the layout manager state in onCreateView.
     */
    private static final String STATE_RECYCLERVIEW_KEY = "STATE_RECYCLERVIEW_KEY";
    private static final String STATE_SEARCHQUERY_KEY = "STATE_SEARCHQUERY_KEY";
    /**
     * Selected tag ids sent as the request's tagIds. Null means no filter: onCreate and
     * removeFilter turn an empty set into null. A render replaces it with the server's tagIds
     * whenever that list is non-empty.
     */
    private Set<String> filtersState = null;

    // Variables
    private EventPoolWorker worker = null;
    /**
     * Supplies the favorite item ids that buildRequest puts into every request.
     */
    private EventsStorage storage = null;
    /**
     * Holds the pending service call, its working-state listener and any index build. Clearing it
     * in onPause and at the start of updateDisplay unsubscribes them, so a reply to an older
     * request is not delivered after a newer one starts.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();

    // UI
    private RecyclerView recyclerView = null;
    private ColorfulSwipeRefreshLayout pullRefreshLayout = null;
    /**
     * Rebuilt on every render by setCardDefiner, because it takes childrenConfig from the latest
     * reply.
     */
    private CardCellDefiner<Pair<Integer, EventChild2>> cardCellDefiner;

    // Server data
    private EventPoolReply2 serverResponse;
    /**
     * All pages loaded so far, in order. Its size is the skipFirstN offset for the next page, e.g.
     * 20 loaded items make the next request skip 20.
     */
    private List<EventChild2> childrenItems = new ArrayList<>();
    /**
     * Current search text. It starts empty, is restored from saved state, and is fed to the
     * indexer on every render.
     */
    private String searchQuery = "";
    private String poolId;
    private String tabId;
    private Picasso picasso;

    // Search
    private Subscription searchBarSubscription = null;
    /**
     * The EditText the search bar is currently wired to. The search row compares its bound field
     * with this one to decide whether to wire listeners again.
     */
    private EditText searchBarField = null;
    private final TextIndexer<String> indexer = new TextIndexer<>();
    /**
     * Whether the search field should take focus again when its row is rebound after a re-render.
     * Typing sets it, and closing the bar or dragging the list clears it.
     */
    private boolean searchFieldFocus = false;
    private LocalBroadcastManager bcManager;
    private BroadcastReceiver refreshReadReceiver;

    // Other
    private InputMethodManager imm;
    private DisplayMetrics displayMetrics;
    /**
     * Card height from the server converted to pixels, or -1 when the reply gives none.
     */
    private Integer serverHeight = -1;

    /**
     * Every tag node of the current reply keyed by id, including the synthetic "_root" node that
     * processFilters puts above the server's tags. A later node with a duplicate id replaces the
     * earlier one.
     */
    private final Map<String, EventTag2> filtersById = new HashMap<>();
    /**
     * For each tag node, the ids of its selected descendants; a node's own id is never in its own
     * set. The filter dialogs use it for bold titles, subtitles and toggle states.
     */
    private final Map<String, Set<String>> selectedSubfiltersByNode = new HashMap<>();

    /**
     * Marker placed in a footer row's title so the loading-more cell can tell an active loader
     * from the invisible end row. It is only ever compared with equals.
     */
    private static final String LOADING_MORE_ID = "kasjfoiujhgfhyfgdurKJHGIFDSUYGIWE*GFWIUG*FUGO*WGEHDSVBSSADUIQ&";
    /**
     * Row view types, stored as the first element of each adapter pair. Spacer rows use the
     * literal 99.
     */
    private static final int CHILDREN_CELL_TYPE = 0;
    private static final int FILTER_NOTICE_TYPE = 1;
    private static final int NO_RESULTS_TYPE = 2;
    private static final int LOADING_MORE_TYPE = 3;
    private static final int ERROR_LOADING_MORE_TYPE = 4;
    private static final int SEARCH_BAR_TYPE = 5;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are expected to hold the pool id, tab id and optional initial tag ids.
        final Bundle args = getArguments();
        assert args != null;
        poolId = args.getString("ARG_POOL_ID_KEY");
        tabId = args.getString("ARG_CATEG_ID_KEY");
        final ArrayList<String> filterIds = args.getStringArrayList("ARG_TAG_IDS_KEY");
        // An absent or empty tag list becomes null, which buildRequest then sends as tagIds.
        filtersState = (filterIds != null && !filterIds.isEmpty()) ? new HashSet<>(filterIds) : null;

        // The worker comes from the parent fragment, so tabs under the same parent share its calls
        // and caches.
        worker = ValriVikFragment.createOrGetWorker((ValriVikFragment) getParentFragment(), EventPoolWorker.class);
        storage = GlobalContext.createOrGetStorage((ValriVikActivity) getActivity(), EventsStorage.class);

        // Saved state wins over the arguments: a saved null filter list clears any tags given in
        // the arguments, and a missing saved query keeps the empty default.
        if (savedInstanceState != null) {
            final ArrayList<String> instanceFilters = savedInstanceState.getStringArrayList(STATE_FILTER_KEY);
            filtersState = (instanceFilters != null) ? new HashSet<>(instanceFilters) : null;
            final String savedQuery = savedInstanceState.getString(STATE_SEARCHQUERY_KEY);
            searchQuery = (savedQuery != null) ? savedQuery : searchQuery;
        }

        Timber.v("CREATING TAB " + tabId + " " + this);

        picasso = getPicasso();

        imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        displayMetrics = getContext().getResources().getDisplayMetrics();

        final Pair<?, ?> dim = DisplayUtils.getDisplayDimensions(getContext());
        Timber.v("screen dimensions in dp: <" + dim.first + ", " + dim.second + ">");

        //The broadcast stuff
        assert getContext() != null;
        bcManager = LocalBroadcastManager.getInstance(getContext());
        // Reacts to local "refreshEventPool" broadcasts. It is registered here and unregistered in
        // onDestroy, so it stays active while the fragment is paused or its view is gone.
        refreshReadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                //get the uri from the intent
                Uri uri = intent.getParcelableExtra("SILENT_URI");
                //Check if the string contains what we want
                if (!TextUtils.equals(poolId, uri.getQueryParameter("eventPoolId"))) {
                    return;
                }

                //Request the data again
                worker.initializeCache();
                if (isResumed()) {
                    updateDisplay(false, false);
                }
            }
        };
        final IntentFilter intentFilter = intentFilterForSilentUri("refreshEventPool");
        bcManager.registerReceiver(refreshReadReceiver, intentFilter);

        // Needed so the items added by buildOptionsMenu reach the toolbar.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Timber.v("DESTROYING TAB " + tabId + " " + this);

        // Pairs with the registration in onCreate, so the receiver cannot fire on a destroyed
        // fragment.
        bcManager.unregisterReceiver(refreshReadReceiver);

        if (recyclerView != null) {
            // Detaching the adapter lets the cell definers and the lambdas that reference this
            // fragment be released with the views.
            recyclerView.setAdapter(null);
            recyclerView.removeAllViews();
        }

        if (searchBarSubscription != null) {
            searchBarSubscription.unsubscribe();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The search bar of the next view is wired up anew
        if (searchBarSubscription != null) {
            // Nulling it as well as unsubscribing means onDestroy will not unsubscribe the same
            // stream a second time.
            searchBarSubscription.unsubscribe();
            searchBarSubscription = null;
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // The recycler view sits inside the swipe layout, which onCreateView returns as the root.
        recyclerView = new RecyclerView(getContext());
        pullRefreshLayout = new ColorfulSwipeRefreshLayout(getContext());

        pullRefreshLayout.addView(recyclerView);
        // A pull invalidates the cached reply and reloads the first page.
        pullRefreshLayout.setOnRefreshListener(() -> updateDisplay(true, false));

        final RecyclerAdapter<Pair<Integer, EventChild2>> adapter = new RecyclerAdapter<>();

        // Filter notice rows bold their trailing tag title and offer a button that drops that tag.
        // The tag id travels in the row's subtitle.
        adapter.setCellDefinerForType(FILTER_NOTICE_TYPE, new CellDefiner<>(Baker.of(R.layout.events_2_filter_notice),
                new int[]{R.id.events_2_filter_notice, R.id.events_2_reset_filter}, (id, item, viewIt) -> {
            final EventChild2 notice = item.second;
            if (id == R.id.events_2_filter_notice) {
                final SpannableStringBuilder ssb = new SpannableStringBuilder(getString(R.string.events_2_filtering_by, notice.title));
                // Bolds the last title.length() characters. That is the tag title when the
                // formatted string ends with it.
                ssb.setSpan(new StyleSpan(Typeface.BOLD),
                        ssb.length() - notice.title.length(), ssb.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ((TextView) viewIt).setText(ssb);
            } else if (id == R.id.events_2_reset_filter) {
                ((MaterialButton) viewIt).setText(getString(R.string.events_2_remove_filter));
                viewIt.setOnClickListener(view -> removeFilter(notice.subtitle));
            }
        }));

        adapter.setCellDefinerForType(NO_RESULTS_TYPE, new CellDefiner<>(Baker.of(R.layout.sdk_2_no_results), (item, view) -> ((TextView) view).setText(item.second.title)));

        // The loading-more footer. Binding a visible loader, which happens when it scrolls into
        // view, requests the next page, which gives infinite scrolling. A footer without the
        // marker title stays invisible and loads nothing.
        adapter.setCellDefinerForType(LOADING_MORE_TYPE, new CellDefiner<>(Baker.of(R.layout.sdk_2_loading_more), (item, view) -> {
            final boolean isLoading = LOADING_MORE_ID.equals(item.second.title);
            view.setVisibility(isLoading ? View.VISIBLE : View.INVISIBLE);
            if (!isLoading){
                return;
            }
            // post runs the request after the current layout pass instead of inside the bind.
            recyclerView.post(() -> updateDisplay(false, true));

        }));

        // The paging error row reuses the filter notice layout: an error message plus a button
        // that retries loading more.
        adapter.setCellDefinerForType(ERROR_LOADING_MORE_TYPE, new CellDefiner<>(Baker.of(R.layout.events_2_filter_notice),
                new int[]{R.id.events_2_filter_notice, R.id.events_2_reset_filter}, (id, item, viewIt) -> {
            if (id == R.id.events_2_filter_notice) {
                ((TextView) viewIt).setText(getString(R.string.sdk_error));
            } else if (id == R.id.events_2_reset_filter) {
                ((MaterialButton) viewIt).setText(getString(R.string.sdk_load_more));
                viewIt.setOnClickListener(view -> {
                    // Redraws without the error row before retrying. updateDisplay clears
                    // subscriptions first, so only the newest page request's result is delivered.
                    showChildrenItems(false);
                    updateDisplay(false, true);
                });
            }
        }));

        // The search row's title carries searchQuery. The field stays non-focusable until tapped,
        // so a plain tap reaches the click listeners instead of raising the keyboard.
        adapter.setCellDefinerForType(SEARCH_BAR_TYPE, new CellDefiner<>(Baker.of(R.layout.sdk_search_bar), (data, viewIt) -> {
            final EditText editText = viewIt.findViewById(R.id.sdk_search_bar_input_text);
            final ImageView closeButton = viewIt.findViewById(R.id.sdk_search_bar_reset_button);

            // The bar is wired up once per field that the search row is bound to, and the stream of
            // the field before is dropped. Rebinds of the same field only restore the focus, so the
            // text and the text-change stream are not reset.
            if (searchBarField != editText) {
                if (searchBarSubscription != null) {
                    searchBarSubscription.unsubscribe();
                }
                searchBarField = editText;
                editText.setText(data.second.title);
                editText.setFocusable(false);
                editText.setFocusableInTouchMode(false);

                // Hides the keyboard and drops focus. The IME search action calls it with a null
                // view, which keeps the text. The close button passes itself, which also clears
                // the text, and that produces an empty query through the change stream.
                final View.OnClickListener closeListener = v -> {
                    editText.setFocusable(false);
                    editText.setFocusableInTouchMode(false);
                    searchFieldFocus = false;
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    if (v != null) {
                        editText.setText("");
                    }
                };

                final View.OnClickListener openListener = v -> {
                    editText.setFocusable(true);
                    editText.setFocusableInTouchMode(true);
                    editText.requestFocus();
                    searchFieldFocus = true;
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                };

                closeButton.setOnClickListener(closeListener);
                editText.setOnClickListener(openListener);
                viewIt.setOnClickListener(openListener);

                // Pressing search on the keyboard only closes the bar. Filtering already follows
                // the text stream.
                editText.setOnEditorActionListener((v, actionId, event) -> {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        closeListener.onClick(null);
                        return true;
                    }
                    return false;
                });

                // RxBinding emits the field's current text on subscription, then each change. The
                // 400 ms debounce means a burst of typing such as "jazz" produces one query after
                // typing pauses, delivered on the main thread.
                searchBarSubscription = RxTextView.textChangeEvents(editText)
                        .debounce(400, TimeUnit.MILLISECONDS) // default Scheduler is Computation
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(createSearchBarObserver((hasQuery) -> closeButton.setVisibility(hasQuery ? View.VISIBLE : View.GONE)));
            } else {
                if (searchFieldFocus) {
                    editText.requestFocus();
                }
            }
        }));

        // Spacer rows (type 99) sit above the search bar and below the cards. The mapper returns 7
        // for every row.
        adapter.setCellDefinerForType(99, new SpacerCellDefiner<Pair<Integer, EventChild2>>(getContext(), o -> 7));

        // The first element of each pair picks the cell definer.
        adapter.setViewTypeMapper(o -> o.first);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(this.getContext());
        // Flexbox wraps the cards into centered rows, so several cards can share a line.
        layoutManager.setJustifyContent(JustifyContent.CENTER);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final RecyclerView recyclerView, int newState) {
                switch (newState) {
                    // Dragging the list hides the keyboard and stops the search field from taking
                    // focus back on the next rebind.
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        searchFieldFocus = false;
                        imm.hideSoftInputFromWindow(recyclerView.getWindowToken(), 0);

                        final Window window = safeFunctionCallOnParent(ValriVikActivity.class, ValriVikActivity::getWindow);
                        if (window == null) {
                            return;
                        }

                        final View currentFocus = window.getCurrentFocus();
                        if (currentFocus == null) {
                            return;
                        }

                        // Making the focused view non-focusable clears the state that openListener
                        // set. The next tap on the bar makes it focusable again.
                        currentFocus.setFocusable(false);
                        currentFocus.setFocusableInTouchMode(false);

                        break;
                    default:
                        break;
                }
            }
        });
        if (savedInstanceState != null) {
            // Restored here rather than in onCreate because the layout manager only exists once
            // the view is built.
            Parcelable listState = savedInstanceState.getParcelable(STATE_RECYCLERVIEW_KEY);
            assert recyclerView.getLayoutManager() != null;
            recyclerView.getLayoutManager().onRestoreInstanceState(listState);
        }

        return pullRefreshLayout;
    }

    /**
     * Each debounced text event stores the query, reports whether it is non-empty so the close
     * button can be shown or hidden, and re-renders the list with the new matches.
     */
    private Observer<TextViewTextChangeEvent> createSearchBarObserver(Consumer<Boolean> onReactionToText) {
        return new Observer<TextViewTextChangeEvent>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                Timber.e(e, "the search bar observer encountered an error");
            }

            @Override
            public void onNext(TextViewTextChangeEvent args) {
                // The user is typing, so the bar should keep focus when showChildrenItems rebinds
                // its row.
                searchFieldFocus = true;
                searchQuery = args.text().toString();
                onReactionToText.accept(searchQuery.length() > 0);
                showChildrenItems(false);
            }
        };
    }

    /**
     * Rebuilds the text index on the computation scheduler from each child's title, subtitle and
     * searchable text, all mapped to the child id. When it completes, the list is rendered again
     * on the main thread, so an active query is matched against the newly loaded items.
     */
    private void buildSearchIndex() {
        final Observable<Object> indexing = Observable.create(subscriber -> {
            // The index is cleared and filled inside one lock on the indexer, so other code
            // locking it never sees a half-built index.
            synchronized (indexer) {
                indexer.clear();
                for (final EventChild2 item : childrenItems) {
                    indexer.addToIndex(item.title, item.id);
                    if (item.subtitle != null) {
                        indexer.addToIndex(item.subtitle, item.id);
                    }
                    if (item.searchable != null) {
                        indexer.addToIndex(item.searchable, item.id);
                    }
                }
            }
            subscriber.onCompleted();
        });

        final Observer<Object> indexBuilder = new Observer<Object>() {

            @Override
            public void onCompleted() {
                showChildrenItems(false);
            }

            @Override
            public void onError(Throwable e) {
                Timber.e(e, "failed to build index");
            }

            @Override
            public void onNext(Object ignored) {
                // not used
            }
        };

        // Added to subscriptions so a pause or a new request cancels a pending build and its
        // re-render.
        subscriptions.add(indexing
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(indexBuilder));
    }

    /**
     * The card definer handles clicks: a child with an overrideLink opens that URL, and any other
     * child opens EventItemActivity with its id. Image layout comes from the latest reply's
     * childrenConfig, or null when there is none.
     */
    private void setCardDefiner(RecyclerAdapter<Pair<Integer, EventChild2>> adapter) {
        cardCellDefiner = new CardCellDefiner<>(
                item -> {
                    final EventChild2 child = item.second;
                    Timber.v("clicked id=" + child.id + " title=" + child.title);
                    // The tracking label joins pool id, child id and title with dashes.
                    trackEvent("ShowEventChild", poolId + "-" + child.id + "-" + child.title);

                    if (child.overrideLink != null) {
                        safeCallOnParent(ValriVikActivity.class, a -> a.openUrl(child.overrideLink));
                    } else {
                        final Bundle args = new Bundle();
                        args.putString("ARG_ITEM_ID_KEY", child.id);
                        safeCallOnParent(ValriVikActivity.class, a -> a.startActivity(EventItemActivity.class, args));
                    }
                },
                item -> item.second,
                picasso,
                serverResponse == null || serverResponse.eventPool == null ? null : serverResponse.eventPool.childrenConfig,
                displayMetrics
        );
        adapter.setCellDefinerForType(CHILDREN_CELL_TYPE, cardCellDefiner);
    }


    /**
     * Rebuilds every adapter row in this order: filter notices, spacer, search bar, matching
     * cards, spacer, then one footer. The footer is chosen by priority: paging error; loader when
     * the last page was non-empty; the server's no-result text when nothing is loaded; the local
     * no-match text when the search hides everything; otherwise an invisible loader.
     */
    @SuppressWarnings("ConstantConditions")
    private void showChildrenItems(boolean forceError) {
        // A null match set makes every child visible. Otherwise only children whose id is in the
        // set are shown.
        final Set<String> matches = indexer.query(searchQuery);
        final RecyclerAdapter<Pair<Integer, EventChild2>> adapter = (RecyclerAdapter<Pair<Integer, EventChild2>>) recyclerView.getAdapter();
        final List<Pair<Integer, EventChild2>> items = new ArrayList<>();
        setCardDefiner(adapter);
        final boolean noChildren = childrenItems.isEmpty();

        // The server's tagIds take over filtersState. Each one found in filtersById becomes a
        // notice row with the tag's value as title and its id as subtitle, which removeFilter
        // uses. Ids missing from the tree get no row.
        if (serverResponse.eventPool.tagIds != null && !serverResponse.eventPool.tagIds.isEmpty()) {
            filtersState = new HashSet<>(serverResponse.eventPool.tagIds);
            items.addAll(Stream.of(filtersById)
                    .filter(i -> filtersState.contains(i.getKey()))
                    .map(i -> new Pair<>(FILTER_NOTICE_TYPE,
                            new EventChild2.Builder()
                                    .id("")
                                    .title(i.getValue().value)
                                    .subtitle(i.getValue().id)
                                    .build())
                    )
                    .collect(Collectors.toList())
            );
        }
        // With no children there are no spacers and no search bar, only filter notices and the
        // footer.
        if (!noChildren) {
            items.add(new Pair<>(99, null));
            // A missing hideSearchBar flag counts as false, so the bar is shown.
            if (serverResponse.eventPool.hideSearchBar == null || !serverResponse.eventPool.hideSearchBar) {
                items.add(new Pair<>(SEARCH_BAR_TYPE, new EventChild2.Builder().id("").title(searchQuery).build()));
            }
        }

        final List<Pair<Integer, EventChild2>> filteredItems;
        if (matches == null) {
            filteredItems = Stream.of(childrenItems).map(this::createPair).collect(Collectors.toList());
        } else {
            filteredItems = Stream.of(childrenItems).filter(i -> matches.contains(i.id)).map(this::createPair).collect(Collectors.toList());
        }

        items.addAll(filteredItems);

        if (!noChildren) {
            items.add(new Pair<>(99, null));
        }

        boolean noMatches = filteredItems.isEmpty();

        if (forceError) {
            items.add(new Pair<>(ERROR_LOADING_MORE_TYPE, new EventChild2.Builder().id("").title("").build()));
        } else if (!serverResponse.eventPool.childrenItems.isEmpty()) {
            items.add(new Pair<>(LOADING_MORE_TYPE, new EventChild2.Builder().id("").title(LOADING_MORE_ID).build()));
        } else if (noChildren) {
            items.add(new Pair<>(NO_RESULTS_TYPE, new EventChild2.Builder().id("").title(serverResponse.eventPool.noResultText).build()));
        } else if (noMatches) {
            items.add(new Pair<>(NO_RESULTS_TYPE, new EventChild2.Builder().id("").title(getString(R.string.events_2_no_results_for_search)).build()));
        } else {
            // The marker goes in the id, not the title, so this end row is bound invisible and
            // does not load more.
            items.add(new Pair<>(LOADING_MORE_TYPE, new EventChild2.Builder().id(LOADING_MORE_ID).title("").build()));
        }
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved as a list, or as null when no filter is selected.
        outState.putStringArrayList(STATE_FILTER_KEY,
                filtersState == null ? null : new ArrayList<>(filtersState));

        outState.putParcelable(STATE_RECYCLERVIEW_KEY,
                recyclerView.getLayoutManager().onSaveInstanceState());

        outState.putString(STATE_SEARCHQUERY_KEY, searchQuery);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onPause() {
        super.onPause();
        // Stops the spinner and cancels pending work. onResume reloads, which also restarts
        // anything that was cancelled here.
        pullRefreshLayout.setRefreshing(false);
        subscriptions.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the first page without invalidating, so the worker's cached reply can be shown.
        updateDisplay(false, false);
    }

    /**
     * Rebuilds both tag maps from the current reply. The server's top-level tags hang under a
     * synthetic "_root" node titled with tagsButtonText (or an empty string), which is where
     * showTree starts.
     */
    private void processFilters() {
        filtersById.clear();
        selectedSubfiltersByNode.clear();
        processFilterNode(new EventTag2.Builder().id("_root").children(serverResponse.tags)
                .value(serverResponse.tagsButtonText != null ? serverResponse.tagsButtonText : "").build()
                , new ArrayDeque<>());
    }

    /**
     * Depth-first walk. parents holds the ids of the node's ancestors, nearest first. A selected
     * node is added to each ancestor's set. For root → A → a1 with a1 selected, visiting a1 sees
     * parents [A, _root], so both sets receive a1.
     */
    private void processFilterNode(final EventTag2 node, final Deque<String> parents) {
        filtersById.put(node.id, node);
        selectedSubfiltersByNode.put(node.id, new HashSet<>());

        if (filtersState != null && filtersState.contains(node.id)) {
            for (final String parent : parents) {
                selectedSubfiltersByNode.get(parent).add(node.id);
            }
        }

        if (node.children != null) {
            // Each node id is pushed before its children are visited and popped afterwards, so
            // parents always holds exactly the current node's ancestors.
            parents.push(node.id);
            for (final EventTag2 subNode : node.children) {
                processFilterNode(subNode, parents);
            }
            parents.pop();
        }
    }

    private void showTree() {
        showTree("_root", new ArrayDeque<>());
    }

    @SuppressWarnings("ConstantConditions")
    private void showTree(String currentId, final Deque<String> parentHint) {
        final EventTag2 node = filtersById.get(currentId);
        if (node == null || node.children == null) {
            Timber.e("Node or Children null");
            return;
        }

        final List<EventTag2> children = node.children;
        // The row lambdas are created before the dialog exists, so they reach it through this
        // holder. It is filled just before show.
        final Holder<AlertDialog> dialogHolder = new Holder<>();

        final CellDefiner<EventTag2> filterCellDefiner = new CellDefiner<>(Baker.of(R.layout.events_2_filter_toggle),
                new int[]{R.id.events_2_filter_thumb_holder, R.id.events_2_filter_title, R.id.events_2_filter_subtitle, R.id.events_2_filter_toggle,
                        R.id.events_2_filter_thumb, R.id.events_2_filter_info_button, R.id.events_2_filter_info_button_holder, R.id.events_2_filter_parent_hint},
                (id, item, viewIt) -> {
                    if (id == R.id.events_2_filter_title) {
                        final TextView title = (TextView) viewIt;
                        title.setText(item.value);
                        // A tag is bold when any of its descendants is selected.
                        title.setTypeface(selectedSubfiltersByNode.get(item.id).isEmpty() ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);
                    } else if (id == R.id.events_2_filter_subtitle) {
                        final Set<String> selectedChildren = selectedSubfiltersByNode.get(item.id);
                        final int selectedCount = selectedChildren.size();
                        viewIt.setVisibility(selectedCount == 0 ? View.GONE : View.VISIBLE);
                        if (selectedCount == 0) {
                            return;
                        }

                        // Several selected descendants show a count, e.g. "3 active filters";
                        // exactly one shows that tag's value.
                        if (selectedCount > 1) {
                            ((TextView) viewIt).setText(selectedCount + " " + getString(R.string.events_2_active_filters));
                        } else {
                            ((TextView) viewIt).setText(filtersById.get(selectedChildren.iterator().next()).value);
                        }

                    } else if (id == R.id.events_2_filter_toggle) {
                        final CompoundButton toggle = (CompoundButton) viewIt;
                        // Only leaf tags have a toggle. Tags with children show the parent hint
                        // and open a nested dialog instead.
                        viewIt.setVisibility(item.children == null ? View.VISIBLE : View.GONE);
                        // The listener is removed before setChecked so that binding the stored
                        // state does not count as a user toggle. It is attached again on a later
                        // pass of the main loop.
                        toggle.setOnCheckedChangeListener(null);
                        toggle.setChecked(selectedSubfiltersByNode.get(node.id).contains(item.id));
                        toggle.post(() -> {
                            // The set holds every ancestor of the item along this dialog path,
                            // plus the current node. Each of them gets the item added or removed
                            // before the filter change triggers a reload.
                            final Set<String> parentSet = new HashSet<>(parentHint);
                            parentSet.add(node.id);
                            toggle.setOnCheckedChangeListener((b, checked) -> {
                                if (checked) {
                                    for (String parent : parentSet) {
                                        selectedSubfiltersByNode.get(parent).add(item.id);
                                    }
                                    addFilter(item.id);
                                } else {
                                    for (String parent : parentSet) {
                                        selectedSubfiltersByNode.get(parent).remove(item.id);
                                    }
                                    removeFilter(item.id);
                                }
                            });
                        });
                    } else if (id == R.id.events_2_filter_thumb) {
                        if (item.thumbnail == null) {
                            return;
                        }
                        // Tag thumbnails are requested from the service with the tag id. A failed
                        // load leaves a transparent image.
                        final Uri thumbUri = buildPicassoRawUri()
                                .appendQueryParameter("action", "get_event_tag_thumbnail")
                                .appendQueryParameter("id", item.id)
                                .build();
                        picasso.load(thumbUri)
                                .placeholder(R.drawable.sdk_transparent)
                                .error(R.drawable.sdk_transparent)
                                .into((ImageView) viewIt);
                    } else if (id == R.id.events_2_filter_thumb_holder) {
                        viewIt.setVisibility(item.thumbnail == null ? View.GONE : View.VISIBLE);
                    } else if (id == R.id.events_2_filter_info_button) {
                        viewIt.setVisibility(View.VISIBLE);
                        viewIt.setOnClickListener(button -> {
                            safeCallOnParent(ValriVikActivity.class, a -> a.openUrl(item.moreInfoUrl));
                        });
                    } else if (id == R.id.events_2_filter_info_button_holder) {
                        viewIt.setVisibility(item.moreInfoUrl == null ? View.GONE : View.VISIBLE);
                    } else if (id == R.id.events_2_filter_parent_hint) {
                        viewIt.setVisibility(item.children == null ? View.GONE : View.VISIBLE);
                    }
                },
                (childItem, viewIt) -> {
                    // Tapping a parent row replaces this dialog with the child's dialog. Tapping a
                    // leaf checks its toggle, which runs the listener above, then closes the
                    // dialog after 400 ms. An already checked leaf stays checked, so the tap adds
                    // nothing.
                    viewIt.setOnClickListener(v -> {
                        if (childItem.children != null) {
                            dialogHolder.value.dismiss();
                            parentHint.push(node.id);
                            showTree(childItem.id, parentHint);
                        } else {
                            ((CompoundButton) viewIt.findViewById(R.id.events_2_filter_toggle)).setChecked(true);
                            viewIt.postDelayed(() -> dialogHolder.value.dismiss(), 400);
                        }
                    });
                });
        assert getContext() != null;
        final AlertDialog filterDialog = DialogUtils.createDialog(getContext(), builder -> {
            builder.setPositiveButton(getString(R.string.sdk_ok), (dialog, which) -> dialog.dismiss());
            final MaterialToolbar toolbar = new MaterialToolbar(getContext());
            toolbar.setTitle(node.value);
            builder.setCustomTitle(toolbar);
            // Only nested dialogs get a back arrow. It reopens the dialog of the id popped from
            // parentHint.
            if (!parentHint.isEmpty()) {
                toolbar.setNavigationContentDescription(org.valrivik.platform.android.R.string.sdk_back);
                toolbar.setNavigationIcon(ThemeUtils.tintDrawableWithAccent(getContext(), R.drawable.sdk_back));
                toolbar.setNavigationOnClickListener(v -> {
                    dialogHolder.value.dismiss();
                    showTree(parentHint.pop(), parentHint);
                });
            }
        }, children, filterCellDefiner);
        filterDialog.setCanceledOnTouchOutside(true);
        dialogHolder.value = filterDialog;
        filterDialog.show();
    }

    /**
     * Offers one toolbar action only when the reply has a button text and either a tag tree or an
     * override link. The link takes precedence and opens a URL; otherwise the action opens the tag
     * dialog. The menu is invalidated either way, so the item also disappears when the conditions
     * stop holding.
     */
    private void buildOptionsMenu() {
        optionsMenuItems.clear();
        if (serverResponse != null && serverResponse.tagsButtonText != null && (serverResponse.tags != null || serverResponse.tagsButtonOverrideLink != null)) {
            optionsMenuItems.add(menu -> {
                menu.setTitle(serverResponse.tagsButtonText);
                menu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (serverResponse.tagsButtonOverrideLink != null) {
                    menu.setOnMenuItemClickListener(item -> {
                        trackEvent("TagsButtonTapped", poolId + "-" + tabId + "-" + serverResponse.tagsButtonText);
                        safeCallOnParent(ValriVikActivity.class, a -> a.openUrl(serverResponse.tagsButtonOverrideLink));
                        return true;
                    });
                } else {
                    menu.setOnMenuItemClickListener(item -> {
                        trackEvent("ShowFilters", poolId + "-" + tabId);
                        showTree();
                        return true;
                    });
                }
            });
        }
        safeCallOnParent(ValriVikActivity.class, AppCompatActivity::invalidateOptionsMenu);
    }

    /**
     * Adds the tag, reloads with the new filter and scrolls back to the top.
     */
    private void addFilter(String id) {
        trackEvent("AddFilter", poolId + "-" + tabId + "-" + id);
        if (filtersState == null) {
            filtersState = new HashSet<>();
        }

        filtersState.add(id);
        updateDisplay(false, false);
        recyclerView.scrollToPosition(0);
    }

    private void removeFilter(String id) {
        trackEvent("RemoveFilter", poolId + "-" + tabId + "-" + id);
        // Expects a non-null filtersState; callers are notice rows and checked toggles, which only
        // exist while some filter is set. An emptied set becomes null.
        filtersState.remove(id);
        if (filtersState.isEmpty()) {
            filtersState = null;
        }
        updateDisplay(false, false);
        recyclerView.scrollToPosition(0);
    }

    /**
     * The request carries poolId, or "-1" when it is missing; the tab id; the selected tags; the
     * user's tickets, or an empty set when the parent provides none; and the favorites. For a page
     * load, skipFirstN is the number of items already loaded, otherwise 0.
     */
    private EventPoolRequest2 buildRequest(boolean loadMore) {
        Set<String> eventTickets = safeFunctionCallOnParent(GlobalContext.class, GlobalContext::getEventTickets);
        return new EventPoolRequest2.Builder()
                .id(poolId == null ? "-1" : poolId)
                .categoryId(tabId)
                .tagIds(filtersState)
                .userTickets(eventTickets == null ? Collections.emptySet() : eventTickets)
                .favoriteEventItemIds(storage.getFavoriteItems())
                .skipFirstN(loadMore ? childrenItems.size() : 0)
                .build();
    }


    /**
     * Requests the first page, or with loadMore the next one. invalidate drops the cached reply
     * first so the call fetches fresh data. The reply is rendered by the observer below, and
     * failures either add an error row to the list or offer a retry.
     */
    private void updateDisplay(boolean invalidate, boolean loadMore) {
        subscriptions.clear();

        final EventPoolRequest2 req = buildRequest(loadMore);

        final ObservableThriftCall<EventPoolReply2> call = worker.methodCall(EventsServiceClient.GetEventPool2Call.class, req);

        final RequestObserver<EventPoolReply2> observer = new RequestObserver<EventPoolReply2>() {

            @Override
            public void onEmit(EventPoolReply2 resp) {
                Timber.v("resp: " + resp);
                // The reply is stored before any rendering, because processFilters,
                // showChildrenItems and buildOptionsMenu all read serverResponse.
                serverResponse = resp;
                processFilters();
                if (resp.eventPool != null) {
                    // The height is in dp and becomes pixels through the screen density; a missing
                    // height stays -1.
                    serverHeight = resp.eventPool.childrenConfig.height == null ? -1 : resp.eventPool.childrenConfig.height;
                    if (serverHeight != -1) {
                        serverHeight = DisplayUtils.dp2px(displayMetrics.density, serverHeight);
                    }
                }
                final String chosenCategoryId;
                // A server-chosen category counts only when the request named none and the reply
                // lists categories. Otherwise null is passed to setTabs.
                if (req.categoryId == null && resp.categories != null && resp.eventPool.categoryId != null) {
                    chosenCategoryId = resp.eventPool.categoryId;
                } else {
                    chosenCategoryId = null;
                }

                if (chosenCategoryId != null) {
                    // Store the cached reply under the category chosen by the server
                    worker.getCache(EventsServiceClient.GetEventPool2Call.class)
                            .modifyKey(req, new EventPoolRequest2.Builder(req).categoryId(resp.eventPool.categoryId).build());
                }
                // When the parent reports that it has taken over the tab change, this reply is not
                // rendered here.
                if (safeFunctionCallOnParent(EventPoolFragment.class, p -> p.setTabs(resp.categories, chosenCategoryId))) {
                    return;
                }
                // Each child's thumbnail becomes a service URI built from its id, replacing the
                // value from the reply.
                List<EventChild2> newItems = Stream.of(resp.eventPool.childrenItems)
                        .map(child -> {
                            final String uri = buildPicassoRawUri().appendQueryParameter("action", "get_event_item_thumbnail")
                                    .appendQueryParameter("id", child.id)
                                    .build()
                                    .toString();
                            return new EventChild2.Builder(child).thumbnail(uri).build();
                        })
                        .collect(Collectors.toList());
                if (loadMore) {
                    // The new page is appended to the items already shown. The merged list is then
                    // written into the cached reply of the same request with skipFirstN 0, so a
                    // later first-page load (e.g. on resume) shows every page loaded so far.
                    childrenItems = Stream.concat(Stream.of(childrenItems), Stream.of(newItems)).collect(Collectors.toList());
                    final ObservableThriftCall<EventPoolReply2> firstPageCall = worker.methodCall(
                            EventsServiceClient.GetEventPool2Call.class,
                            new EventPoolRequest2.Builder(req).skipFirstN(0).build()
                    );
                    firstPageCall.modifyCache(new EventPoolReply2.Builder(resp)
                            .eventPool(new EventPool2.Builder(resp.eventPool)
                                    .childrenItems(childrenItems)
                                    .build()
                            ).build()
                    );
                } else {
                    childrenItems = newItems;
                }
                // The first render uses the previous index. buildSearchIndex renders again once
                // the index covers the new items.
                showChildrenItems(false);
                buildSearchIndex();

                buildOptionsMenu();

                safeCallOnParent(ValriVikActivity.class, a -> a.getSupportActionBar().setTitle(resp.eventPool.title));
            }

            @Override
            public void onGenericError(Throwable e) {
                // A failed page load keeps the loaded items and appends the error row. A failed
                // first load shows a snackbar that retries.
                if (loadMore) {
                    showChildrenItems(true);
                } else {
                    showErrorRetrySnackBar(() -> updateDisplay(false, false));
                }
            }
        };

        subscriptions.add(call.subscribeToWorkingStateChange(new ObservableInterfaceGlue<>(working -> {
            Timber.v(req.categoryId + ": WORK STATE CHANGED: " + working + " " + this);
            // The spinner shows only for first-page loads; paging relies on the footer row
            // instead.
            pullRefreshLayout.setRefreshing(working && !loadMore);
        })));

        // Must happen before subscribeToData, so the subscription does not receive the stale
        // cached reply.
        if (invalidate) {
            call.invalidateCache();
        }

        subscriptions.add(call.subscribeToData(observer));
    }


    /**
     * Wraps a child as a card row, which setCardDefiner's definer binds.
     */
    private Pair<Integer, EventChild2> createPair(EventChild2 child) {
        return new Pair<>(CHILDREN_CELL_TYPE, child);
    }

}
