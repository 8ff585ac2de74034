/*
 * Shows a directory search screen that loads its settings from the server, then lets the user
 * search the directory and open entries. Each resume calls getConfig through the worker. Its
 * response builds the options menu and starts a debounced watch on the search field. Non-empty
 * text leads to requestQueryResults and then showQueryResult, and empty text leads to showHistory,
 * which lists stored recents and pinned entries. The callbacks share config, searchQuery,
 * paginationCookie and currentResults, and config must be loaded before cells are bound or history
 * is shown. Thumbnails wait until the first card's height is measured. A local "refreshDirectory"
 * broadcast for the same directory resets the worker's caches and fetches the config again.
 */
package org.valrivik.plugin.directory.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.annimon.stream.function.Consumer;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.jakewharton.rxbinding.widget.RxTextView;
import com.jakewharton.rxbinding.widget.TextViewTextChangeEvent;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.javatuples.Pair;
import org.valrivik.platform.android.core.GlobalContext;
import org.valrivik.platform.android.core.ValriVikActivity;
import org.valrivik.platform.android.core.ValriVikFragment;
import org.valrivik.platform.android.io.ObservableThriftCall;
import org.valrivik.platform.android.ui.Baker;
import org.valrivik.platform.android.ui.CellDefiner;
import org.valrivik.platform.android.ui.ColorfulSwipeRefreshLayout;
import org.valrivik.platform.android.ui.RecyclerAdapter;
import org.valrivik.platform.android.ui.SpacerCellDefiner;
import org.valrivik.platform.android.utils.BitmapUtils;
import org.valrivik.platform.android.utils.DisplayUtils;
import org.valrivik.platform.android.utils.ObservableInterfaceGlue;
import org.valrivik.platform.android.utils.StringUtils;
import org.valrivik.plugin.directory.R;
import org.valrivik.plugin.directory.thrift.DirectoryButton;
import org.valrivik.plugin.directory.thrift.DirectoryConfig;
import org.valrivik.plugin.directory.thrift.DirectoryConfigRequest;
import org.valrivik.plugin.directory.thrift.DirectoryConfigResponse;
import org.valrivik.plugin.directory.thrift.DirectoryEntry;
import org.valrivik.plugin.directory.thrift.DirectorySearchRequest2;
import org.valrivik.plugin.directory.thrift.DirectorySearchResponse2;
import org.valrivik.plugin.directory.thrift.DirectoryServiceClient;
import org.valrivik.plugin.directory.thrift.DirectoryStatusCode;
import org.valrivik.plugin.directory.thrift.DirectoryThumbnailStyle;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

/**
 * An SDK fragment with a search box connected to the directory server and a list
 * of persons to display.
 */
public class DirectoryGenericFragment extends ValriVikFragment {

  /**
   * Created in onCreate; every server call here goes through it, and the refresh receiver resets
   * its config and search cache.
   */
  protected DirectoryMainWorker worker = null;

  /**
   * Taken from the "dirId" query parameter of DATA_URI or from saved state; sent in every request,
   * stored in the analytics bundle and compared with incoming refresh broadcasts.
   */
  protected String directoryId = null;

  /**
   * Holds the latest debounced text of the search field, or the "q" URI parameter before the
   * config arrives; updateDisplayFromConfig puts a non-empty value back into the field.
   */
  private String searchQuery = null;

  private EditText searchField;

  private final static String STATE_RECYCLERVIEW_KEY = "STATE_RECYCLERVIEW_KEY";

  private final static String STATE_SEARCH_QUERY_KEY = "STATE_SEARCH_QUERY_KEY";

  private final static String INPUT_METHOD_STATE_KEY = "INPUT_METHOD_STATE_KEY";

  private final static String DIRECTORY_ID = "dirId";

  private RecyclerView recyclerView;

  /**
   * Cookie of the last search page; non-null means more pages exist and a load-more cell is shown.
   * It is reset on pause, on each new text event and when the server reports it stale.
   */
  private String paginationCookie = null;

  private ColorfulSwipeRefreshLayout pullRefreshLayout;

  /**
   * Saved with the instance state so that, after recreation, the config response opens the
   * keyboard again.
   */
  private boolean softKeyboardShown = false;

  /**
   * All results shown for the current query, across pages; showQueryResult iterates it, so it must
   * be set before that call.
   */
  private List<DirectoryEntry> currentResults = null;

  /**
   * Holds the two subscriptions of the single call in progress; getConfig and requestQueryResults
   * clear it first, so callbacks of an older call stop arriving.
   */
  private final CompositeSubscription subscriptions = new CompositeSubscription();

  /**
   * Kept apart from subscriptions so that clearing them for a new request does not stop watching
   * the search field.
   */
  private Subscription searchBarSubscription = null;

  protected DirectoryGenericMainStorage storage = null;

  private DisplayMetrics displayMetrics;

  private Picasso picasso;

  private View mainView;

  /**
   * Null until the first config response; showHistory, cell binding and gotMeasuredHeight
   * dereference it.
   */
  private DirectoryConfig config = null;

  /**
   * Set when the URI carries a "q" query: the field and reset button are disabled, the reset
   * button stays hidden, the keyboard is not opened automatically and clicked entries are not
   * added to history.
   */
  private boolean disableSearch = false;

  private LocalBroadcastManager broadcastManager;

  private BroadcastReceiver refreshReceiver;

  private InputMethodManager inputMethodManager;

  /**
   * Carries the directory id under "dirId" for each trackEvent and for storage creation.
   */
  private Bundle analyticsCustomParams;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mainView = inflater.inflate(R.layout.directory_2_main, container, false);

    // Setup Toolbar
    MaterialToolbar toolbar = mainView.findViewById(R.id.directory_2_toolbar);
    // Runs only through safeCallOnParent, so the toolbar becomes the action bar when the parent is
    // a ValriVikActivity.
    safeCallOnParent(ValriVikActivity.class, mainActivity -> {
      mainActivity.setSupportActionBar(toolbar);
      mainActivity.setupBackButton(toolbar);
    });

    // Init recyclerview
    recyclerView = new RecyclerView(getContext());

    // Wrap the recycler view in the refresh layout
    pullRefreshLayout = new ColorfulSwipeRefreshLayout(getContext());
    // The refresh layout wraps the list so its spinner can show that a call is running; disabling
    // it blocks the pull gesture, while setRefreshing still drives the spinner.
    pullRefreshLayout.addView(recyclerView);
    pullRefreshLayout.setEnabled(false);

    // Add recycler view to the main view
    ViewGroup resultContainer = mainView.findViewById(R.id.sdk_search_result_container);
    // Clears whatever the layout placed in the container before adding the list.
    resultContainer.removeAllViews();
    resultContainer.addView(pullRefreshLayout);

    // Hide fragment until we have a response from the server
    mainView.findViewById(R.id.sdk_search_bar_wrapper).setVisibility(View.GONE);

    // Reset button for search query
    ImageView resetButton = mainView.findViewById(R.id.sdk_search_bar_reset_button);
    // Clearing the text also fires a text event that leads to showHistory after the debounce, but
    // calling showHistory here updates the list at once.
    resetButton.setOnClickListener(v -> {
      showKeyboard(true);
      showHistory();
    });

    // Items are pairs of cell type and entry; the entry is null for every cell type except recent
    // and directory entries.
    final RecyclerAdapter<Pair<Integer, DirectoryEntry>> adapter = new RecyclerAdapter<>();
    adapter.setCellDefinerForType(CELL_TYPE_CLEAR_ALL, new CellDefiner<>(
            Baker.of(R.layout.directory_2_main_header), (item, view) -> {

      MaterialButton clearAllButton = view.findViewById(R.id.directory_2_header);
      clearAllButton.setText(getString(R.string.directory_clear_all));
      // Clear-all empties stored history, removes this header at index 0, then removes recent
      // cells from the top until another type or the end is reached. Example: [CLEAR_ALL, RECENT,
      // RECENT, HEADER, ENTRY] becomes [HEADER, ENTRY].
      clearAllButton.setOnClickListener(v -> {
        trackEvent("ClearHistory", null, analyticsCustomParams);
        storage.clearHistory();
        adapter.onItemDismiss(0);
        while (!adapter.getItems().isEmpty() && adapter.getItems().get(0).getValue0() == CELL_TYPE_RECENT_ENTRY) {
          adapter.onItemDismiss(0);
        }
      });

      TextView title = view.findViewById(R.id.directory_2_recents_title);
      title.setText(getString("recents"));
      title.setVisibility(View.VISIBLE);
    }));

    adapter.setCellDefinerForType(CELL_TYPE_RECENT_ENTRY, directoryCellDefiner(true, adapter));

    adapter.setCellDefinerForType(CELL_TYPE_DIRECTORY_ENTRY, directoryCellDefiner(false, adapter));

    adapter.setCellDefinerForType(CELL_TYPE_NO_RESULT, new CellDefiner<>(
            Baker.of(R.layout.sdk_2_no_results), (item, view)
            -> ((TextView) view).setText(getString(R.string.directory_no_results_found))));

    // Binding this cell, which happens when it scrolls into view, asks for the next page with the
    // current cookie. Posting defers the request until the current layout pass is over.
    adapter.setCellDefinerForType(CELL_TYPE_LOAD_MORE, new CellDefiner<>(
            Baker.of(R.layout.sdk_2_loading_more), (item, view)
            -> recyclerView.post(() -> requestQueryResults(true))));

    adapter.setCellDefinerForType(CELL_TYPE_LOAD_ERROR, new CellDefiner<>(
            Baker.of(R.layout.directory_2_error_loading), new int[]{
                    R.id.directory_2_error_text,
                    R.id.directory_2_error_action,
            }, (id, item, view) -> {
              if (id == R.id.directory_2_error_text) {
                ((TextView) view).setText(getString(R.string.sdk_error));
              } else if (id == R.id.directory_2_error_action) {
                ((MaterialButton) view).setText(getString(R.string.sdk_load_more));
                // showQueryResult(false) puts the load-more cell back in place of the error cell
                // when a cookie exists, then the next page is requested again.
                view.setOnClickListener(v -> {
                  showQueryResult(false);
                  requestQueryResults(true);
                });
              }
            }));

    // Reuses the clear-all header layout with its button hidden, titled by the config's pinned
    // section title when one is set.
    adapter.setCellDefinerForType(CELL_TYPE_DIRECTORY_HEADER, new CellDefiner<>(
            Baker.of(R.layout.directory_2_main_header), (item, view) -> {
      view.findViewById(R.id.directory_2_header).setVisibility(View.GONE);
      TextView title = view.findViewById(R.id.directory_2_recents_title);
      if (config.pinnedSectionTitle != null) {
        title.setText(config.pinnedSectionTitle);
        title.setVisibility(View.VISIBLE);
      } else {
        title.setVisibility(View.GONE);
      }
    }));

    // The spacer is the last cell of each result list; its size function returns 7 for every item.
    adapter.setCellDefinerForType(CELL_TYPE_SPACER, new SpacerCellDefiner<>(getContext(),
            (itm) -> 7));

    // The view type of each item is the cell type in the first value of its pair.
    adapter.setViewTypeMapper(Pair::getValue0);

    searchField = mainView.findViewById(R.id.sdk_search_bar_input_text);
    // disableSearch was already set in onCreate, which runs before this method.
    if (disableSearch) {
      searchField.setEnabled(false);
      resetButton.setEnabled(false);
    }

    // Tapping the field opens the keyboard and keeps the text, with the cursor at the end.
    searchField.setOnClickListener(v -> showKeyboard(false));

    recyclerView.setItemAnimator(new DefaultItemAnimator());
    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    recyclerView.setAdapter(adapter);
    // Starting to drag the list hides the keyboard.
    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
          hideKeyboard();
        }
      }
    });

    // Restore old searchfield state
    if (savedInstanceState != null) {
      // Restored values overwrite the query and directory id that onCreate parsed from the
      // arguments, but the analytics bundle keeps the directory id read from the arguments.
      Parcelable listState = savedInstanceState.getParcelable(STATE_RECYCLERVIEW_KEY);
      recyclerView.getLayoutManager().onRestoreInstanceState(listState);
      searchQuery = savedInstanceState.getString(STATE_SEARCH_QUERY_KEY);
      directoryId = savedInstanceState.getString(DIRECTORY_ID);
      softKeyboardShown = savedInstanceState.getBoolean(INPUT_METHOD_STATE_KEY);
    }

    // The search key only closes the keyboard; searching is driven by debounced text changes.
    searchField.setOnEditorActionListener((v, actionId, e) -> {
      if (actionId == EditorInfo.IME_ACTION_SEARCH) {
        hideKeyboard();
        return true;
      }
      return false;
    });

    // A plain title until the config response sets the directory's own title.
    safeCallOnParent(ValriVikActivity.class, mainActivity -> mainActivity.getSupportActionBar().setTitle(R.string.directory_plugin_name));

    return mainView;
  }

  /**
   * With clear true the field is emptied, which leads to the history view; otherwise the cursor
   * moves to the end of the existing text.
   */
  private void showKeyboard(boolean clear) {
    softKeyboardShown = true;
    searchField.requestFocus();
    if (clear) {
      searchField.setText("");
    } else {
      searchField.setSelection(searchField.getText().length());
    }
    inputMethodManager.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT);
  }

  private void hideKeyboard() {
    softKeyboardShown = false;
    searchField.clearFocus();
    inputMethodManager.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
  }

  /**
   * Expects an arguments bundle; getParcelable on a missing bundle throws.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Each query parameter is read only when present, so absent ones leave the fields null; a "q"
    // parameter also locks the search field.
    Uri data = getArguments().getParcelable("DATA_URI");
    if (data != null) {
      if (data.getQueryParameter(DIRECTORY_ID) != null) {
        directoryId = data.getQueryParameter(DIRECTORY_ID);
      }
      if (data.getQueryParameter("q") != null) {
        searchQuery = data.getQueryParameter("q");
        disableSearch = true;
      }
    }

    worker = createOrGetWorker(this, DirectoryMainWorker.class);

    analyticsCustomParams = new Bundle();
    analyticsCustomParams.putString(DIRECTORY_ID, directoryId);
    storage = GlobalContext.createOrGetStorage((ValriVikActivity) getActivity(),
            DirectoryGenericMainStorage.class, analyticsCustomParams);

    picasso = getPicasso();

    inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    displayMetrics = getContext().getResources().getDisplayMetrics();

    broadcastManager = LocalBroadcastManager.getInstance(getContext());
    // Ignores broadcasts whose SILENT_URI carries another directory id (TextUtils.equals treats
    // two nulls as equal). Otherwise it stops the field watch and resets the worker caches, and it
    // refetches the config only when resumed, since onResume fetches it anyway.
    refreshReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        Uri silentData = intent.getParcelableExtra("SILENT_URI");
        if (!TextUtils.equals(directoryId, silentData.getQueryParameter(DIRECTORY_ID))) {
          return;
        }
        if (searchBarSubscription != null) {
          searchBarSubscription.unsubscribe();
        }
        worker.initializeConfigAndSearchCache();
        if (isResumed()) {
          getConfig();
        }
      }
    };
    // Registered in onCreate and unregistered in onDestroy, so broadcasts also arrive while the
    // fragment is paused.
    broadcastManager.registerReceiver(refreshReceiver, intentFilterForSilentUri("refreshDirectory"));

    setHasOptionsMenu(true);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // Unregister global LocalBroadcastReceiver
    broadcastManager.unregisterReceiver(refreshReceiver);
    // Avoid memory leak from RecyclerView
    if (recyclerView != null) {
      // Detaching the adapter drops its reference to the list.
      recyclerView.setAdapter(null);
      recyclerView.removeAllViews();
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // Fetch from cache or server
    getConfig();
  }

  @Override
  public void onPause() {
    // The keyboard is hidden directly rather than through hideKeyboard, so softKeyboardShown keeps
    // its value for the saved state and the next config response.
    super.onPause();
    paginationCookie = null;
    subscriptions.clear();
    inputMethodManager.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
    if (searchBarSubscription != null) {
      searchBarSubscription.unsubscribe();
    }
  }

  /**
   * Thumbnail loads queued until the card height is known; the list also serves as the lock for
   * measuredHeight.
   */
  private final List<Runnable> todoTasks = new LinkedList<>();

  /**
   * Null until the first card reports its height, then fixed for the life of the fragment.
   */
  private Integer measuredHeight = null;

  /**
   * Replaced by a circle transformation sized to the measured height when the thumbnail style is
   * CIRCLE.
   */
  private Transformation thumbnailTransformation = BitmapUtils.createCircleTransformation(0);

  /**
   * Only the first call has any effect. It stores the height, builds the circle transformation if
   * needed, runs the queued loads in order and empties the queue, all under the lock.
   */
  private void gotMeasuredHeight(int newHeight) {
    synchronized (todoTasks) {
      if (measuredHeight != null) {
        return;
      } else {
        measuredHeight = newHeight;
      }
      if (config.thumbnailStyle == DirectoryThumbnailStyle.CIRCLE) {
        thumbnailTransformation = BitmapUtils.createCircleTransformation(measuredHeight);
      }

      for (Runnable r : todoTasks) r.run();
      todoTasks.clear();
    }
  }

  /**
   * Each event starts a new query at page one by dropping the cookie, stores the text and tells
   * onSuccess whether it is non-empty.
   */
  private Observer<TextViewTextChangeEvent> createSearchBarObserver(Consumer<Boolean> onSuccess) {
    return new Observer<TextViewTextChangeEvent>() {
      @Override
      public void onCompleted() {
        // nop
      }

      @Override
      public void onError(Throwable e) {
        // this should not happen
        Timber.e(e, "the search bar observer encountered an error");
      }

      @Override
      public void onNext(TextViewTextChangeEvent textViewTextChangeEvent) {
        paginationCookie = null;
        searchQuery = textViewTextChangeEvent.text().toString();
        onSuccess.accept(searchQuery.length() > 0); // true when there is a query to search for
      }
    };
  }

  /**
   * Expects the view to exist, since it reads the list's layout manager.
   */
  @Override
  public void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);
    // Put RV layout in Bundle
    bundle.putParcelable(STATE_RECYCLERVIEW_KEY, recyclerView.getLayoutManager().onSaveInstanceState());

    bundle.putString(STATE_SEARCH_QUERY_KEY, searchQuery);
    bundle.putString(DIRECTORY_ID, directoryId);
    bundle.putBoolean(INPUT_METHOD_STATE_KEY, softKeyboardShown);
  }

  /**
   * Fetches the directory config. Clearing subscriptions first cancels any search in progress; the
   * spinner follows the call's working state.
   */
  private void getConfig() {
    subscriptions.clear();

    DirectoryConfigRequest request = new DirectoryConfigRequest.Builder().
            directoryId(directoryId).build();
    ObservableThriftCall observable = worker.methodCall(
            DirectoryServiceClient.GetDirectoryConfigCall.class, request);
    RequestObserver<DirectoryConfigResponse> observer = new RequestObserver<DirectoryConfigResponse>() {

      @Override
      public void onEmit(DirectoryConfigResponse result) {
        config = result.config;

        // Without a config the search bar stays hidden and nothing else is set up.
        if (config == null) {
          return;
        }

        buildOptionsMenu(config.buttons);
        recyclerView.setVisibility(View.VISIBLE);

        // Query the server with a debouncing search bar
        searchBarSubscription = RxTextView.textChangeEvents(searchField)
                .debounce(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(createSearchBarObserver((hasQuery) -> {
                  if (hasQuery) {
                    trackEvent("Search", searchQuery, analyticsCustomParams);
                    mainView.findViewById(R.id.sdk_search_bar_reset_button).setVisibility(disableSearch ? View.GONE : View.VISIBLE);
                    requestQueryResults(false);
                  } else {
                    mainView.findViewById(R.id.sdk_search_bar_reset_button).setVisibility(View.GONE);
                    showHistory();
                  }
                }));

        // Opens the keyboard when it was open before, or when search is allowed and there are no
        // pinned items to look at.
        if (softKeyboardShown
                || (!disableSearch && (config.pinnedItems == null || config.pinnedItems.isEmpty()))) {
          showKeyboard(false);
        }

        updateDisplayFromConfig(result);
      }

      @Override
      public void onFromCacheBecauseError() {
      }

      @Override
      public void onErrorRetry() {
        // Retrying repeats the whole config request.
        getConfig();
      }

    };

    subscriptions.add(observable.subscribeToWorkingStateChange(
            ObservableThriftCall.getGlueFor(pullRefreshLayout)));
    subscriptions.add(observable.subscribeToData(observer));
  }

  /**
   * Reveals the search bar with the config's hint and title. Setting a stored query, for example
   * "q=smith" from the URI, fires a text event that searches after the debounce; an empty query
   * shows history at once.
   */
  private void updateDisplayFromConfig(DirectoryConfigResponse result) {
    // Show title and search hint
    EditText searchField = mainView.findViewById(R.id.sdk_search_bar_input_text);
    searchField.setHint(result.config.placeholder);
    mainView.findViewById(R.id.sdk_search_bar_wrapper).setVisibility(View.VISIBLE);
    safeCallOnParent(ValriVikActivity.class, mainActivity -> mainActivity.getSupportActionBar().setTitle(result.config.title));

    // Search the db for user entry
    if (StringUtils.treatEmptyAsNull(searchQuery) != null) {
      searchField.setText(searchQuery);
    } else {
      showHistory();
    }
  }

  /**
   * Request the query results to the server. If they are available in cache,
   * use them.
   */
  private void requestQueryResults(final boolean loadMore) {
    subscriptions.clear();

    final DirectorySearchRequest2 request = new DirectorySearchRequest2.Builder().
            directoryId(directoryId).query(searchQuery).paginationCookie(paginationCookie).build();
    final ObservableThriftCall observable = worker.methodCall(
            DirectoryServiceClient.SearchGenericDirectoryCall.class, request);
    RequestObserver<DirectorySearchResponse2> observer = new RequestObserver<DirectorySearchResponse2>() {
      @Override
      public void onEmit(DirectorySearchResponse2 result) {
        // A stale cookie drops the cached response for this request and for the same query without
        // a cookie, then searches again from page one with loadMore false.
        if (result.status == DirectoryStatusCode.STALE_PAGINATION_COOKIE) {
          // Invalidate stale cache
          observable.invalidateCache();
          paginationCookie = null;
          ObservableThriftCall observableNoCookie = worker.methodCall(
                  DirectoryServiceClient.SearchGenericDirectoryCall.class,
                  new DirectorySearchRequest2.Builder(request).paginationCookie(null).build());
          observableNoCookie.invalidateCache();
          // Try again but don't use cookie
          requestQueryResults(false);
          return;
        }

        // For a next page, the results are appended and the cached first-page response is
        // rewritten to hold every page so far. Example: 20 results plus 20 more gives 40 cached
        // under the cookie-less request, together with the newest cookie.
        paginationCookie = result.paginationCookie;
        if (loadMore) {
          currentResults = Stream.concat(Stream.of(currentResults), Stream.of(result.results)).collect(Collectors.toList());
          // Update  cache
          observable.invalidateCache();
          ObservableThriftCall observableNoCookie = worker.methodCall(
                  DirectoryServiceClient.SearchGenericDirectoryCall.class,
                  new DirectorySearchRequest2.Builder(request).paginationCookie(null).build());
          observableNoCookie.modifyCache(new DirectorySearchResponse2
                  .Builder(result).results(currentResults).build());
        } else {
          currentResults = result.results;
        }

        showQueryResult(false);
      }

      @Override
      public void onGenericError(Throwable error) {
        // A failed next page leaves the results in place and adds an error cell; a failed first
        // page offers a retry through a snackbar.
        if (loadMore) {
          showQueryResult(true);
        } else {
          showErrorRetrySnackBar(() -> {
            requestQueryResults(false);
          });
        }
      }
    };

    // The spinner shows only for first-page requests; a next page has its own loading cell.
    subscriptions.add(observable.subscribeToWorkingStateChange(
            new ObservableInterfaceGlue<Boolean>(b -> pullRefreshLayout.setRefreshing(b && !loadMore))));
    subscriptions.add(observable.subscribeToData(observer));
  }

  /**
   * Show the search result list
   */
  private void showQueryResult(boolean loadError) {
    List<Pair<Integer, DirectoryEntry>> data = new ArrayList<>();
    for (DirectoryEntry entry : currentResults) {
      data.add(new Pair<>(CELL_TYPE_DIRECTORY_ENTRY, entry));
    }

    if (loadError)
      data.add(new Pair<>(CELL_TYPE_LOAD_ERROR, null));
    else if (paginationCookie != null)
      data.add(new Pair<>(CELL_TYPE_LOAD_MORE, null));
    else if (data.isEmpty())
      data.add(new Pair<>(CELL_TYPE_NO_RESULT, null));

    data.add(new Pair<>(CELL_TYPE_SPACER, null));

    RecyclerAdapter<Pair<Integer, DirectoryEntry>> adapter =
            (RecyclerAdapter<Pair<Integer, DirectoryEntry>>) recyclerView.getAdapter();
    adapter.setItems(data);
    adapter.notifyDataSetChanged();
  }

  /**
   * Lists recents when enabled, headed by clear-all only if any exist, then pinned entries under
   * their header. No spacer is added here.
   */
  private void showHistory() {
    // Load recents from db
    List<Pair<Integer, DirectoryEntry>> data = new ArrayList<>();
    if (config.enableRecents) {
      // With pinned items present only 5 recents are shown, otherwise up to the storage's limit.
      int limit = config.pinnedItems == null || config.pinnedItems.isEmpty() ? DirectoryGenericMainStorage.HISTORY_LIMIT : 5;
      List<DirectoryEntry> history = storage.getHistory(limit);
      if (!history.isEmpty()) {
        data.add(new Pair<>(CELL_TYPE_CLEAR_ALL, null));
        for (DirectoryEntry d : history) {
          data.add(new Pair<>(CELL_TYPE_RECENT_ENTRY, d));
        }
      }
    }

    // Add pinned items
    if (config.pinnedItems != null && !config.pinnedItems.isEmpty()) {
      data.add(new Pair<>(CELL_TYPE_DIRECTORY_HEADER, null));
      for (DirectoryEntry d : config.pinnedItems) {
        data.add(new Pair<>(CELL_TYPE_DIRECTORY_ENTRY, d));
      }
    }

    RecyclerAdapter<Pair<Integer, DirectoryEntry>> adapter =
            (RecyclerAdapter<Pair<Integer, DirectoryEntry>>) recyclerView.getAdapter();
    adapter.setItems(data);
    adapter.notifyDataSetChanged();
  }

  /**
   * Replaces the options menu items with one always-shown action per server button that opens its
   * URL; expects a non-null list. invalidateOptionsMenu makes the activity rebuild the menu.
   */
  private void buildOptionsMenu(List<DirectoryButton> buttonList) {
    optionsMenuItems.clear();
    for (DirectoryButton button : buttonList) {
      optionsMenuItems.add((item) -> {
        item.setTitle(button.title);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setOnMenuItemClickListener((o) -> {
          trackEvent("ButtonClicked", button.url, analyticsCustomParams);
          safeCallOnParent(ValriVikActivity.class, mainActivity -> mainActivity.openUrl(button.url));
          return true;
        });
      });
    }
    safeCallOnParent(ValriVikActivity.class, AppCompatActivity::invalidateOptionsMenu);
  }

  /**
   * A CellDefiner for a membre person cell.
   */
  private CellDefiner<Pair<Integer, DirectoryEntry>> directoryCellDefiner(final boolean removable, RecyclerAdapter<Pair<Integer, DirectoryEntry>> adapter) {
    return new CellDefiner<>(Baker.of(R.layout.directory_2_main_card), new int[]{R.id.directory_2_entry_title,
            R.id.directory_2_entry_subtitle, R.id.directory_2_entry_picture_wrapper,
            R.id.directory_2_title_dummy, R.id.directory_2_subtitle_dummy}, (id, item, v) -> {

      // Title
      if (id == R.id.directory_2_entry_title) {
        TextView tv = (TextView) v;
        tv.setText(item.getValue1().title);
        tv.setMaxLines(getMaxLinesTitle());

        // Subtitle
      } else if (id == R.id.directory_2_entry_subtitle) {
        TextView tv = (TextView) v;
        tv.setText(item.getValue1().subtitle);
        v.setVisibility(item.getValue1().subtitle == null ? View.GONE : View.VISIBLE);
        tv.setMaxLines(getMaxLinesSubtitle());

        // Picture
      } else if (id == R.id.directory_2_entry_picture_wrapper) {
        // Sizes the picture wrapper and image to a measuredHeight square. CIRCLE adds 5 dp
        // padding, SQUARE none, and NONE hides both views and skips loading.
        Runnable loadImage = () -> {
          ViewGroup.LayoutParams params = v.getLayoutParams();
          params.width = measuredHeight;
          params.height = measuredHeight;
          v.setLayoutParams(params);

          ImageView iv = v.findViewById(R.id.directory_2_entry_picture);
          params = iv.getLayoutParams();
          params.width = measuredHeight;
          params.height = measuredHeight;
          iv.setLayoutParams(params);
          iv.setVisibility(View.VISIBLE);
          v.setVisibility(View.VISIBLE);
          if (config.thumbnailStyle == DirectoryThumbnailStyle.CIRCLE) {
            int padding = DisplayUtils.dp2px(displayMetrics.density, 5);
            iv.setPadding(padding, padding, padding, padding);
          } else if (config.thumbnailStyle == DirectoryThumbnailStyle.SQUARE) {
            iv.setPadding(0, 0, 0, 0);
          } else if (config.thumbnailStyle == DirectoryThumbnailStyle.NONE) {
            iv.setVisibility(View.GONE);
            v.setVisibility(View.GONE);
            return;
          }

          // Requests the SMALL thumbnail for the entry's thumbnail id, center-cropped to the
          // measured square, then applies the current transformation.
          Uri uri = buildPicassoRawUri("directory", variant)
                  .appendQueryParameter("action", "get_thumbnail")
                  .appendQueryParameter("id", item.getValue1().thumbnailId)
                  .appendQueryParameter("size", "SMALL").build();
          picasso.load(uri).centerCrop().resize(measuredHeight, measuredHeight)
                  .transform(thumbnailTransformation).into(iv);
        };
        // Checking under the lock keeps a load from being queued after gotMeasuredHeight has
        // already drained the queue.
        synchronized (todoTasks) {
          if (measuredHeight != null) {
            loadImage.run();
          } else {
            todoTasks.add(loadImage);
          }
        }

        // Dummys for measurement
      } else if (id == R.id.directory_2_subtitle_dummy) {
        TextView tv = (TextView) v;
        tv.setText("");
        tv.setMinLines(getMaxLinesSubtitle());
      } else if (id == R.id.directory_2_title_dummy) {
        TextView tv = (TextView) v;
        tv.setText("");
        tv.setMinLines(getMaxLinesTitle());
      }
    }, (item, v) -> {
      // Remove button, card
      ImageView removeButton = v.findViewById(R.id.directory_2_search_title_remove);
      removeButton.setVisibility(removable ? View.VISIBLE : View.GONE);
      // The position is read at click time; NO_POSITION means the card is no longer in the
      // adapter, so nothing is removed.
      removeButton.setOnClickListener((btn) -> {
        int position = recyclerView.getChildAdapterPosition(v);
        if (position == RecyclerView.NO_POSITION) {
          return;
        }
        trackEvent("DeleteHistoryEntry", item.getValue1().title, analyticsCustomParams);
        storage.removeFromHistory(item.getValue1().id);
        adapter.onItemDismiss(position);
        // Remove header if it's now an orphan
        if (storage.getHistory(1).isEmpty()) {
          // With no history left, the clear-all header, which showHistory always puts at index 0,
          // is removed too.
          adapter.onItemDismiss(0);
        }
      });
      v.setOnClickListener((o) -> handlePersonOnClick(item.getValue1(), removable));

      // Get the measured height of the card (used throughout this fragment)
      v.getViewTreeObserver().addOnPreDrawListener(new android.view.ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
          v.getViewTreeObserver().removeOnPreDrawListener(this);
          gotMeasuredHeight(v.getMeasuredHeight());
          return true;
        }
      });
    });
  }

  /**
   * Cell type ids double as adapter view types; the spacer uses 99.
   */
  private final static int CELL_TYPE_CLEAR_ALL = 0;

  private final static int CELL_TYPE_RECENT_ENTRY = 1;

  private final static int CELL_TYPE_DIRECTORY_ENTRY = 2;

  private final static int CELL_TYPE_NO_RESULT = 3;

  private final static int CELL_TYPE_LOAD_MORE = 4;

  private final static int CELL_TYPE_LOAD_ERROR = 5;

  private final static int CELL_TYPE_DIRECTORY_HEADER = 6;

  private final static int CELL_TYPE_SPACER = 99;

  /**
   * Falls back to 2 title lines and 1 subtitle line when the config leaves them null.
   */
  private int getMaxLinesTitle() {
    return config.maxLinesTitle == null ? 2 : config.maxLinesTitle;
  }

  private int getMaxLinesSubtitle() {
    return config.maxLinesSubtitle == null ? 1 : config.maxLinesSubtitle;
  }

  /**
   * Tracks the view, records the entry in history unless search is disabled, then opens the
   * entry's URL through the parent activity.
   */
  protected void handlePersonOnClick(DirectoryEntry entry, boolean recent) {
    trackEvent(recent ? "ViewRecentEntry" : "ViewEntry", entry.title, analyticsCustomParams);
    if (!disableSearch) {
      storage.addToHistory(entry);
    }
    safeCallOnParent(ValriVikActivity.class, mainActivity -> mainActivity.openUrl(entry.url));
  }

  @Override
  protected String provideScreenName() {
    return "/directory/search";
  }

}
