/*
 * Shows one survey form as a scrolling list of typed cells, keeps the user's answers in a shared
 * state model, and sends them through a separate submission screen. updateDisplay subscribes to
 * the worker's cached GetFormCall; on the first emission buildRecyclerItems flattens the questions
 * and buttons into cell models, and later cached emissions reuse the stored list. Cell binders
 * read state.getAnswers() through suppliers, while button presses, image uploads and location
 * broadcasts write into it. Results from submission, upload, camera, picker, permission and
 * location settings come back through handlers set on the parent activity in onActivityCreated,
 * keyed by request-id strings. Fused location fixes reach the location cells through a local
 * broadcast.
 */
package org.valrivik.plugin.survey.android;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.annimon.stream.function.Consumer;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.flexbox.JustifyContent;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

import org.json.JSONObject;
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
import org.valrivik.platform.android.utils.DisplayUtils;
import org.valrivik.platform.android.utils.FileUtils;
import org.valrivik.platform.android.utils.ListUtils;
import org.valrivik.plugin.survey.R;
import org.valrivik.plugin.survey.android.io.UploadPictureRequest;
import org.valrivik.plugin.survey.android.utils.DateTimeCellDefiner;
import org.valrivik.plugin.survey.android.utils.DropdownCellDefiner;
import org.valrivik.plugin.survey.android.utils.RadioCellDefiner;
import org.valrivik.plugin.survey.android.utils.SurveyElementDataModel;
import org.valrivik.plugin.survey.android.utils.SurveyStateDataModel;
import org.valrivik.plugin.survey.android.utils.SurveySubelementDataModel;
import org.valrivik.plugin.survey.android.utils.TextCellDefiner;
import org.valrivik.plugin.survey.thrift.SurveyAnswer;
import org.valrivik.plugin.survey.thrift.SurveyButton;
import org.valrivik.plugin.survey.thrift.SurveyButtonType;
import org.valrivik.plugin.survey.thrift.SurveyForm;
import org.valrivik.plugin.survey.thrift.SurveyFormRequest;
import org.valrivik.plugin.survey.thrift.SurveyFormResponse;
import org.valrivik.plugin.survey.thrift.SurveyQuestion;
import org.valrivik.plugin.survey.thrift.SurveyQuestionOption;
import org.valrivik.plugin.survey.thrift.SurveyQuestionType;
import org.valrivik.plugin.survey.thrift.SurveyServiceClient;
import org.valrivik.plugin.survey.thrift.SurveyStatus;
import org.valrivik.plugin.survey.thrift.SurveySubmissionRequest;
import org.valrivik.plugin.survey.thrift.SurveySubmissionResponse;
import org.valrivik.plugin.survey.thrift.SurveyTextInputType;

import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

public class SurveyMainFragment extends ValriVikFragment {

	/**
	 * Keys that route results and permission outcomes back from the parent activity; all six in
	 * this group have a handler set up in onActivityCreated and are passed when the matching
	 * request starts.
	 */
	private static final String SUBMISSION_REQUESTID_KEY = "SUBMISSION_REQUESTID";
	private static final String UPLOADFILE_REQUESTID_KEY = "UPLOADFILE_REQUESTID";
	private static final String TAKEPICTURE_REQUESTID_KEY = "TAKEPICTURE_REQUESTID";
	private static final String PICKFILE_REQUESTID_KEY = "PICKFILE_REQUESTID";
	private static final String ENABLED_LOCATION_REQUESTID_KEY = "LOCATION_PERMISSION_REQUESTID";
	private static final String ENABLED_LOCATION_FROM_SETTINGS_KEY = "LOCATION_PERMISSION_FROM_SETTINGS";
	/**
	 * Bundle key for the list's scroll state, written in onSaveInstanceState and restored in
	 * onCreateView.
	 */
	private static final String STATE_RECYCLERVIEW_KEY = "STATE_RECYCLERVIEW_KEY";
	/**
	 * Local broadcast action that carries location text and coordinates to location cells; the
	 * fused callback, doLocationChecks and the toggle-off path all send it.
	 */
	private static final String LOCATION_UPDATE_BROADCAST = "org.valrivik.plugin.survey.BROADCAST_LOCATION_TEXT";
	private static final String LOCATION_UPDATE_COORD_EXTRA = "LOCATION_RESULT";
	private static final String LOCATION_UPDATE_ACCURACY_EXTRA = "LOCATION_ACCURACY";
	private static final String STATE_FORMID_KEY = "STATE_FORMID_KEY";
	/**
	 * Key for viewUid in saved state, submission args and submission broadcasts, so a broadcast
	 * caused by this same screen can be recognised and skipped.
	 */
	public static final String VIEWUID_KEY = "VIEWUID_KEY";
	/**
	 * Extras that carry which question and which image slot a camera, picker or upload round trip
	 * belongs to; a missing index reads back as 0.
	 */
	private static final String QUESTIONID_EXTRA_KEY = "QUESTIONID_EXTRA";
	private static final String ANSWER_INDEX_EXTRA_KEY = "ANSWER_INDEX_EXTRA_KEY";

	/**
	 * Obtained in onCreate; every form fetch, cache invalidation and cache update goes through its
	 * GetFormCall, keyed by a request built from the form id.
	 */
	private SurveyMainWorker worker = null;

	/**
	 * Main-looper handler; runnable is the pending timed refresh and is non-null only while one is
	 * scheduled.
	 */
	private Handler handler;
	private Runnable runnable;

	/**
	 * Cleared on pause and at the start of each updateDisplay, so only one set of form
	 * subscriptions is live at a time.
	 */
	private CompositeSubscription subscriptions = new CompositeSubscription();

	/**
	 * Null until the first form emission; receivers, result handlers and checkForChanges all test
	 * for this.
	 */
	private SurveyStateDataModel state;

	private RecyclerView recyclerView = null;
	private ColorfulSwipeRefreshLayout pullRefreshLayout = null;

	/**
	 * We need a display metrics to convert dp to px for example
	 */
	private DisplayMetrics displayMetrics;
	/**
	 * And a Picasso to fetch and cache images
	 */
	private Picasso picasso;

	/**
	 * Random per newly created screen and carried through saved state, so the screen keeps the
	 * same identity across recreation.
	 */
	private String viewUid;

	private BroadcastReceiver refreshReceiver;
	private BroadcastReceiver submissionReceiver;
	private LocalBroadcastManager broadcastManager;

	private LocationManager locationManager;
	private LocationRequest locationRequest = null;

	/**
	 * Starts from the DATA_URI "id" query parameter or saved state, then is replaced by the
	 * server's form id in updateCurrentFormId.
	 */
	private String currentFormId;

	private FusedLocationProviderClient fusedLocationProviderClient;
	/**
	 * Non-null exactly while location updates are requested; doLocationChecks uses it as a guard
	 * and turnOffFusedLocationProviderClient clears it.
	 */
	private LocationCallback locationCallback;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps the soft keyboard hidden when the screen opens.
		safeCallOnParent(ValriVikActivity.class, p -> p.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN));

		worker = createOrGetWorker(this, SurveyMainWorker.class);

		displayMetrics = getContext().getResources().getDisplayMetrics();
		picasso = getPicasso();
		locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(getActivity());

		if (savedInstanceState != null) {
			currentFormId = savedInstanceState.getString(STATE_FORMID_KEY);
			viewUid = savedInstanceState.getString(VIEWUID_KEY);
		} else {
			// Arguments must be present here; a missing DATA_URI leaves the form id null for the
			// first request.
			Uri uri = getArguments().getParcelable("DATA_URI");
			currentFormId = uri == null ? null : uri.getQueryParameter("id");
			viewUid = UUID.randomUUID().toString();
		}

		broadcastManager = LocalBroadcastManager.getInstance(getContext());
		// Reacts only to refreshSurvey broadcasts whose SILENT_URI names this form; the intent
		// must carry that URI because it is read without a null check.
		refreshReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (state == null) {
					Timber.e("Got a refresh broadcast while state is null!?");
					return;
				}
				Uri silentUri = intent.getParcelableExtra("SILENT_URI");
				if (!TextUtils.equals(currentFormId, silentUri.getQueryParameter("id"))) {
					return;
				}
				// Any resetAnswers value other than "0", such as "1", throws away local edits and
				// re-seeds answers from the form held in state.
				String reset = silentUri.getQueryParameter("resetAnswers");
				if (reset != null && !reset.equals("0")) {
					state.clearAnswers();
					state.addAnswers(state.getForm().answers);
				}
				// When not resumed, only the cache is invalidated; the next onResume runs
				// updateDisplay(false), which then has nothing cached and fetches fresh data.
				if (isResumed()) {
					// state needs to update
					updateDisplay(true);
				} else {
					// it will be updated later
					((GenericObservableThriftCall) worker.methodCall(SurveyServiceClient.GetFormCall.class, new SurveyFormRequest.Builder().formId(currentFormId).build())).invalidateCache();
				}
			}
		};
		// Handles submissions made by other survey screens; it only invalidates the cached form
		// when the form asks for refreshAfterAnySubmit, and starts no redraw here.
		submissionReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (state == null) {
					Timber.e("Got a submission broadcast while state is null!?");
					return;
				}
				String originUid = intent.getStringExtra(VIEWUID_KEY);
				if (viewUid.equals(originUid)) {
					// updated by this very screen; update already planned for response
					return;
				}
				// A null refreshAfterAnySubmit counts as false.
				if (state.getForm().refreshAfterAnySubmit != null && state.getForm().refreshAfterAnySubmit) {
					((GenericObservableThriftCall) worker.methodCall(SurveyServiceClient.GetFormCall.class, new SurveyFormRequest.Builder().formId(currentFormId).build())).invalidateCache();
				}
			}
		};
		// Both receivers stay registered for the whole fragment lifetime and are unregistered in
		// onDestroy.
		broadcastManager.registerReceiver(refreshReceiver, intentFilterForSilentUri("refreshSurvey"));
		broadcastManager.registerReceiver(submissionReceiver, new IntentFilter("org.valrivik.plugin.survey.BROADCAST_SUBMISSION"));

		// Back presses first run checkForChanges, which shows a discard dialog when the answers
		// differ from the form's own answers.
		safeCallOnParent(ValriVikActivity.class, a -> a.setBackButtonInterceptor(this::checkForChanges));

		setHasOptionsMenu(true);

		// Used only for the timed refresh in scheduleTimer and cancelTimer.
		handler = new Handler(Looper.getMainLooper());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Location updates are stopped and the receivers unregistered here. Dropping the adapter
		// recycles every cell, which unregisters the receivers that the cells hold.
		turnOffFusedLocationProviderClient();
		// The view may never have been created, so the list can still be null here.
		if (recyclerView != null) {
			recyclerView.setAdapter(null);
		}

		// Pairs with the two registrations in onCreate.
		broadcastManager.unregisterReceiver(refreshReceiver);
		broadcastManager.unregisterReceiver(submissionReceiver);
	}

	/**
	 * Unregisters the receivers that a cell keeps in the tags of its views; a rebind registers new
	 * ones.
	 */
	private void unregisterCellReceivers(View view) {
		// Location cells keep their receiver in a view tag; any other tag type is ignored.
		if (view.getTag() instanceof BroadcastReceiver) {
			broadcastManager.unregisterReceiver((BroadcastReceiver) view.getTag());
		}
		// Tags sit on child views of the cell, so the whole view tree is walked depth-first.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unregisterCellReceivers(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Each handler gets the result code, the intent that started the request and the returned
		// intent; only RESULT_OK is acted on, except for location outcomes.
		safeCallOnParent(ValriVikActivity.class, a -> {
			a.setupResultHandler(SUBMISSION_REQUESTID_KEY, (resultCode, intent, resultIntent) -> {
				if (resultCode == Activity.RESULT_OK) {
					// The response bytes are decoded with the same serializer family used to send
					// the request; tries starts at 0 for the wait loop.
					onSubmissionResult(SubmitCallFragment.SUBMISSION_RESPONSE_SERIALIZER.fromByteArray(resultIntent.getByteArrayExtra("SUBMISSION_RESPONSE")), 0);
				}
			});
			a.setupResultHandler(UPLOADFILE_REQUESTID_KEY, (resultCode, intent, resultIntent) -> {
				if (resultCode == Activity.RESULT_OK) {
					String imageUuid = resultIntent.getStringExtra("IMAGE_UUID");
					// For uploads the question id and slot index travel inside the fragment args
					// built in uploadImage, nested under EXTRA_FRAGMENT_ARGS.
					Bundle extra = intent.getBundleExtra(ValriVikActivity.EXTRA_FRAGMENT_ARGS);
					onFileUploaded(extra.getString(QUESTIONID_EXTRA_KEY), extra.getInt(ANSWER_INDEX_EXTRA_KEY, 0), imageUuid, 0);
				}
			});
			a.setupResultHandler(TAKEPICTURE_REQUESTID_KEY, (resultCode, intent, resultIntent) -> {
				if (resultCode == Activity.RESULT_OK) {
					String questionId = intent.getStringExtra(QUESTIONID_EXTRA_KEY);
					int index = intent.getIntExtra(ANSWER_INDEX_EXTRA_KEY, 0);
					trackEvent("UploadPictureFromCamera", currentFormId + "-" + questionId);
					// The camera writes to the EXTRA_OUTPUT URI set on the launching intent, so
					// the picture location is read from that intent, not the result.
					uploadImage(questionId, index, intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
				}
			});
			a.setupResultHandler(PICKFILE_REQUESTID_KEY, (resultCode, intent, resultIntent) -> {
				if (resultCode == Activity.RESULT_OK) {
					String questionId = intent.getStringExtra(QUESTIONID_EXTRA_KEY);
					int index = intent.getIntExtra(ANSWER_INDEX_EXTRA_KEY, 0);
					trackEvent("UploadPictureFromLibrary", currentFormId + "-" + questionId);
					// The picker returns the chosen image URI as the result data.
					uploadImage(questionId, index, resultIntent.getData());
				}
			});
			a.setupPermissionHandler(ENABLED_LOCATION_REQUESTID_KEY, (permissions, grantResults) -> {
				// With permission granted the checks are run again and now go on to the GPS step;
				// otherwise the list is redrawn from the stored answers, which hold no
				// coordinates.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					doLocationChecks();
				} else {
					updateDisplay(false);
				}
			});
			// RESULT_OK means the user switched location on from the system dialog, so the checks
			// are repeated; any other code redraws from the stored answers.
			a.setupResultHandler(ENABLED_LOCATION_FROM_SETTINGS_KEY, (resultCode, intent, resultIntent) -> {
				if (resultCode == Activity.RESULT_OK) {
					doLocationChecks();
				} else {
					updateDisplay(false);
				}
			});
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is built in code: a swipe-to-refresh layout wrapping the list, where a pull
		// forces a reload through updateDisplay(true).
		recyclerView = new RecyclerView(getContext());
		pullRefreshLayout = new ColorfulSwipeRefreshLayout(getContext());
		pullRefreshLayout.addView(recyclerView);
		pullRefreshLayout.setOnRefreshListener(() -> updateDisplay(true));

		safeCallOnParent(ValriVikActivity.class, a -> a.getSupportActionBar().setTitle(""));

		// No spacer type is registered below; the definer given to the constructor is built from
		// getAmount, the number passed to forSpacer.
		RecyclerAdapter<SurveyElementDataModel> adapter = new RecyclerAdapter<>(new SpacerCellDefiner<>(getContext(), SurveyElementDataModel::getAmount));

		adapter.setCellDefinerForType(CELL_TYPE_FORM_DESCRIPTION, new CellDefiner<>(Baker.of(R.layout.survey_2_form_description),
			(model, view) -> ((TextView) view).setText(model.getText())));

		// With an id array the binder is called once for each listed child view, and the id tells
		// which one is being bound.
		adapter.setCellDefinerForType(CELL_TYPE_QUESTION_TITLE, new CellDefiner<>(Baker.of(R.layout.survey_2_question_title),
			new int[]{R.id.survey_2_question_title_text, R.id.survey_2_question_title_info},
			(id, model, view) -> {
				if (id == R.id.survey_2_question_title_text) {
					((TextView) view).setText(model.getText());
				} else if (id == R.id.survey_2_question_title_info) {
					// The info icon is hidden when the question has no more-info URL.
					String url = model.getUrl();
					view.setVisibility(url == null ? View.GONE : View.VISIBLE);
					view.setOnClickListener(v -> {
						trackEvent("TappedQuestionMoreInfoUrl", currentFormId + "-" + model.getItemId());
						safeCallOnParent(ValriVikActivity.class, a -> a.openUrl(url));
					});
				}
			}));

		adapter.setCellDefinerForType(CELL_TYPE_QUESTION_SUBTITLE, new CellDefiner<>(Baker.of(R.layout.survey_2_question_subtitle),
			(model, view) -> ((TextView) view).setText(model.getText())));

		adapter.setCellDefinerForType(CELL_TYPE_QUESTION_ERROR, new CellDefiner<>(Baker.of(R.layout.survey_2_question_error),
			(model, view) -> ((TextView) view).setText(model.getText())));

		// Definers receive state through a supplier so they always read the current object, which
		// onEmit replaces on each emission.
		adapter.setCellDefinerForType(CELL_TYPE_ANSWER_TEXT, new TextCellDefiner(getContext(), () -> state, Baker.of(R.layout.survey_2_answer_text)));

		// The dropdown definer gets a callback for option info links and one that submits with no
		// button id when an option asks for submit-on-check.
		adapter.setCellDefinerForType(CELL_TYPE_ANSWER_DROPDOWN, new DropdownCellDefiner(getContext(), () -> state, (questionId, optionId, url) -> {
			trackEvent("TappedOptionMoreInfoUrl", currentFormId + "-" + questionId + "-" + optionId);
			safeCallOnParent(ValriVikActivity.class, a -> a.openUrl(url));
		}, getResources(), recyclerView, model -> {
			trackEvent("CheckedOnCheckedSubmit", currentFormId + "-" + model.getParentId() + "-" + model.getItemId());
			submitForm(null);
		}));

		adapter.setCellDefinerForType(CELL_TYPE_ANSWER_RADIO, new RadioCellDefiner(getContext(), () -> state, (questionId, optionId, url) -> {
			trackEvent("TappedOptionMoreInfoUrl", currentFormId + "-" + questionId + "-" + optionId);
			safeCallOnParent(ValriVikActivity.class, a -> a.openUrl(url));
		}, model -> {
			// Submits only when the model's flag is set; otherwise the check just stays as an
			// answer.
			if (model.getFlag()) {
				trackEvent("CheckedOnCheckedSubmit", currentFormId + "-" + model.getParentId() + "-" + model.getItemId());
				submitForm(null);
			}
		}));

		// The flexbox is created in code and may be a recycled one, so its children are removed
		// before each bind.
		adapter.setCellDefinerForType(CELL_TYPE_ANSWER_IMAGE, new CellDefiner<>(parent -> new FlexboxLayout(getContext()), (model, view) -> {
			view.setLayoutParams(new FlexboxLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			FlexboxLayout flexbox = (FlexboxLayout) view;
			flexbox.setFlexWrap(FlexWrap.WRAP);
			flexbox.setJustifyContent(JustifyContent.CENTER);
			flexbox.removeAllViews();
			SurveyAnswer answer = state.getAnswers().get(model.getParentId());
			Map<String, String> options;
			// Image settings come from the question options, keyed by option id and read from
			// option text: HEIGHT and WIDTH in dp (default 100) and MAX_NB_OF_ELEMENTS (default
			// 1).
			if (model.getVector() == null) {
				options = Collections.emptyMap();
			} else {
				options = Stream.of(model.getVector()).collect(Collectors.toMap(o -> o.getId(), o -> o.getText()));
			}
			String heightOption = options.get("HEIGHT");
			// Integer.parseInt throws NumberFormatException when HEIGHT, WIDTH or
			// MAX_NB_OF_ELEMENTS text is not a whole number.
			int height = DisplayUtils.dp2px(displayMetrics.density, Integer.parseInt(heightOption == null ? "100" : heightOption));
			String widthOption = options.get("WIDTH");
			int width = DisplayUtils.dp2px(displayMetrics.density, Integer.parseInt(widthOption != null ? widthOption : "100"));
			String style = options.get("STYLE");
			String maxOption = options.get("MAX_NB_OF_ELEMENTS");
			int maxElements = Integer.parseInt(maxOption == null ? "1" : maxOption);
			// One cell per uploaded picture, plus an empty one to add a new picture when editable
			int count = Math.max(Math.min((answer == null ? 0 : answer.answers.size()) + (!model.getDisabled() ? 1 : 0), maxElements), 1);
			// For example 2 pictures, editable, max 3 gives min(3, 3) = 3 slots; 3 pictures with
			// max 3 gives min(4, 3) = 3, so no empty slot; disabled with none gives max(0, 1) = 1
			// camera placeholder.
			for (int i = 0; i < count; i++) {
				LinearLayout cell = (LinearLayout) getLayoutInflater().inflate(R.layout.survey_2_answer_image, null);
				CardView card = cell.findViewById(R.id.survey_2_answer_image_card);
				ViewGroup.LayoutParams params = card.getLayoutParams();
				// CIRCLE style uses the height for both sides and a radius of half the height, so
				// 100 dp becomes a 100 by 100 circle.
				params.width = "CIRCLE".equals(style) ? height : width;
				params.height = height;
				card.setLayoutParams(params);
				card.setCardBackgroundColor(ContextCompat.getColor(getContext(), model.getDisabled() ? R.color.lighter_gray : R.color.background_floating));
				card.setCardElevation(model.getDisabled() ? 0 : DisplayUtils.dp2px(displayMetrics.density, 5));
				card.setEnabled(!model.getDisabled());
				card.setRadius("CIRCLE".equals(style) ? height * 0.5f : 0);
				ImageView image = cell.findViewById(R.id.survey_2_answer_image_element);
				if (answer != null && answer.answers.size() > i) {
					// Stored answers may be server values or upload URIs; convertPicassoUrl gives
					// both a form Picasso can load, resized to the card.
					picasso.load(convertPicassoUrl(answer.answers.get(i), model.getParentId()))
						.placeholder(R.drawable.sdk_transparent)
						.error(R.drawable.sdk_transparent)
						.centerCrop()
						.resize(params.width, params.height)
						.into(image);
				} else {
					image.setImageResource(R.drawable.sdk_camera);
				}
				final int index = i;
				// The index is captured per slot so the menu acts on this position; disabled cells
				// get no click handler.
				cell.setOnClickListener(model.getDisabled() ? null : v -> showImageMenu(cell, model.getParentId(), index));
				flexbox.addView(cell);
			}
		}));

		// The link cell binds its text through the id binder and the card colour and click through
		// the whole-view binder; disabled links do nothing on tap.
		adapter.setCellDefinerForType(CELL_TYPE_ANSWER_LINK, new CellDefiner<>(Baker.of(R.layout.survey_2_answer_link),
			new int[]{R.id.survey_2_answer_link_text},
			(id, model, view) -> ((TextView) view).setText(model.getText()),
			(model, view) -> {
				((CardView) view).setCardBackgroundColor(ContextCompat.getColor(getContext(), model.getDisabled() ? R.color.lighter_gray : R.color.background_floating));
				view.setOnClickListener(model.getDisabled() ? null : v -> {
					trackEvent("TappedOptionOnTapOpenUrl", currentFormId + "-" + model.getParentId() + "-" + model.getItemId());
					safeCallOnParent(ValriVikActivity.class, a -> a.openUrl(model.getUrl()));
				});
			}));

		adapter.setCellDefinerForType(CELL_TYPE_GROUP_TEXT, new TextCellDefiner(getContext(), () -> state, Baker.of(R.layout.survey_2_group_text)));

		// The group radio cell rebuilds its buttons on every bind, using the coloured layout for
		// options found in the stored answer.
		adapter.setCellDefinerForType(CELL_TYPE_GROUP_RADIO, new CellDefiner<>(Baker.of(R.layout.survey_2_group_radio), (model, view) -> {
			((TextView) view.findViewById(R.id.survey_2_group_radio_title)).setText(model.getText());
			ViewGroup buttons = view.findViewById(R.id.survey_2_group_radio_buttons);
			buttons.removeAllViews();
			SurveyAnswer answer = state.getAnswers().get(model.getParentId());
			List<String> selected = answer == null ? Collections.<String>emptyList() : answer.answers;
			for (SurveySubelementDataModel option : model.getVector()) {
				int layout = selected.contains(option.getId()) ? R.layout.survey_2_temp_button_colored : R.layout.survey_2_temp_button;
				MaterialButton button = (MaterialButton) LayoutInflater.from(getContext()).inflate(layout, buttons, false);
				button.setText(option.getText());
				button.setEnabled(!model.getDisabled());
				// A disabled button that is selected is also drawn in bold.
				if (model.getDisabled() && layout == R.layout.survey_2_temp_button_colored) {
					button.setTypeface(null, Typeface.BOLD);
				}
				button.setOnClickListener(v -> {
					// A press replaces the answer with this single option, so the group allows one
					// choice, then rebinds only this cell to recolour the buttons.
					state.getAnswers().put(model.getParentId(), new SurveyAnswer.Builder().answers(Collections.singletonList(option.getId())).build());
					recyclerView.getAdapter().notifyItemChanged(recyclerView.getChildAdapterPosition(view));
				});
				buttons.addView(button);
			}
		}));

		adapter.setCellDefinerForType(CELL_TYPE_BUTTON, new CellDefiner<>(Baker.of(R.layout.survey_2_button),
			new int[]{R.id.survey_2_button_default, R.id.survey_2_button_cancel, R.id.survey_2_button_warning},
			(id, model, view) -> {
				// Only the button matching the type is shown
				int visibleId = buttonTypeToId(SurveyButtonType.findByValue(model.getItemType()));
				view.setVisibility(id == visibleId ? View.VISIBLE : View.GONE);
				((TextView) view).setText(model.getText());
				// The model's secondary text is passed as the confirmation text, so a non-null
				// value makes the press ask first.
				view.setOnClickListener(v -> onButtonPushed(model.getItemId(), model.getSecondaryText()));
			}));

		adapter.setCellDefinerForType(CELL_TYPE_DATE_AND_TIME, new DateTimeCellDefiner(getContext(), () -> state, recyclerView, getResources()));

		// The subtitle and toggle each hold a receiver for location broadcasts in their tag; it is
		// replaced on rebind and removed on recycle and on destroy.
		adapter.setCellDefinerForType(CELL_TYPE_LOCATION, new CellDefiner<>(Baker.of(R.layout.survey_2_answer_location),
			new int[]{R.id.survey_2_answer_location_title, R.id.survey_2_answer_location_subtitle, R.id.survey_2_answer_location_toggle},
			(id, model, view) -> {
				if (id == R.id.survey_2_answer_location_subtitle) {
					SurveyAnswer answer = state.getAnswers().get(model.getParentId());
					// A stored location shows the loading text until the next broadcast brings the
					// accuracy; otherwise the accuracy label ends with "-".
					String text = answer != null && !answer.answers.isEmpty() ? getString(R.string.survey_loading_location)
						: getString(R.string.survey_location_accuracy) + "-";
					((TextView) view).setText(text);
					// Replace the receiver registered by a previous binding of this view
					BroadcastReceiver previous = (BroadcastReceiver) view.getTag();
					if (previous != null) {
						LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(previous);
					}
					BroadcastReceiver receiver = new BroadcastReceiver() {
						@Override
						public void onReceive(Context context, Intent intent) {
							String accuracy = intent.getStringExtra(LOCATION_UPDATE_ACCURACY_EXTRA);
							view.post(() -> ((TextView) view).setText(accuracy));
						}
					};
					view.setTag(receiver);
					LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, new IntentFilter(LOCATION_UPDATE_BROADCAST));
				} else if (id == R.id.survey_2_answer_location_toggle) {
					CompoundButton toggle = (CompoundButton) view;
					// The listener is removed before restoring the checked state, so binding alone
					// does not start or stop location.
					toggle.setOnCheckedChangeListener(null);
					view.setEnabled(!model.getDisabled());
					SurveyAnswer answer = state.getAnswers().get(model.getParentId());
					// Replace the receiver registered by a previous binding of this view
					BroadcastReceiver previous = (BroadcastReceiver) view.getTag();
					if (previous != null) {
						LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(previous);
					}
					BroadcastReceiver receiver = new BroadcastReceiver() {
						@Override
						public void onReceive(Context context, Intent intent) {
							String coordinates = intent.getStringExtra(LOCATION_UPDATE_COORD_EXTRA);
							// A non-empty coordinate string checks the toggle and becomes the only
							// answer; the empty string sent while loading or on turn-off stores an
							// empty answer list.
							if (coordinates != null && !coordinates.equals("")) {
								((CompoundButton) view).setChecked(true);
								state.getAnswers().put(model.getParentId(), new SurveyAnswer.Builder().answers(Collections.singletonList(coordinates)).build());
							} else {
								state.getAnswers().put(model.getParentId(), new SurveyAnswer.Builder().answers(Collections.emptyList()).build());
							}
						}
					};
					view.setTag(receiver);
					LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, new IntentFilter(LOCATION_UPDATE_BROADCAST));
					boolean checked = answer != null && !answer.answers.isEmpty();
					toggle.setChecked(checked);
					// A stored location means the toggle shows checked, so updates are requested
					// again; the locationCallback guard keeps this from starting a second stream.
					if (checked) {
						doLocationChecks();
					}
					toggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
						if (isChecked) {
							doLocationChecks();
						} else {
							// Turning off resets every location cell's subtitle through the
							// broadcast, clears this answer and stops the fused updates.
							LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(LOCATION_UPDATE_BROADCAST)
								.putExtra(LOCATION_UPDATE_ACCURACY_EXTRA, getString(R.string.survey_location_accuracy) + "-")
								.putExtra(LOCATION_UPDATE_COORD_EXTRA, ""));
							state.getAnswers().put(model.getParentId(), new SurveyAnswer.Builder().answers(Collections.emptyList()).build());
							turnOffFusedLocationProviderClient();
						}
					});
				} else if (id == R.id.survey_2_answer_location_title) {
					((TextView) view).setText(getString(R.string.survey_location_title));
				}
			}, (model, view) -> view.setOnClickListener(v -> {
				// A tap anywhere on the cell flips the toggle, which fires the checked listener
				// above.
				if (model.getDisabled()) {
					return;
				}
				CompoundButton toggle = view.findViewById(R.id.survey_2_answer_location_toggle);
				toggle.setChecked(!toggle.isChecked());
			})));

		// The view type is the model's cell type, matching the CELL_TYPE_ constants registered
		// above.
		adapter.setViewTypeMapper(SurveyElementDataModel::getCellType);
		recyclerView.setAdapter(adapter);
		// When a holder is recycled, receivers in its view tags are unregistered; the next bind
		// registers fresh ones.
		recyclerView.setRecyclerListener(holder -> unregisterCellReceivers(holder.itemView));
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

		// Only the layout manager's scroll state is restored here; the items arrive later from
		// onEmit.
		if (savedInstanceState != null) {
			Parcelable listState = savedInstanceState.getParcelable(STATE_RECYCLERVIEW_KEY);
			recyclerView.getLayoutManager().onRestoreInstanceState(listState);
		}

		return pullRefreshLayout;
	}

	/**
	 * Steps in order: without permission it asks for it; with GPS on it starts updates once; with
	 * GPS off it runs a settings check. Outcomes re-enter through the handlers in
	 * onActivityCreated; with no context nothing happens.
	 */
	private void doLocationChecks() {

		if (getContext() != null) {

			// The check is for coarse location while the request asks for fine location; the
			// permission handler runs these checks again once granted.
			if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				// We don't have the location permission yet, request it
				safeCallOnParent(ValriVikActivity.class,
					a -> a.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, ENABLED_LOCATION_REQUESTID_KEY));
			} else {
				if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					// While an update stream exists, further calls do nothing, so there is at most
					// one callback registered.
					if (locationCallback == null) {
						if (locationRequest == null) {
							createLocationRequest();
						}
						// Before the first fix every location cell shows the loading text and
						// stores an empty answer, since the coordinates are empty.
						LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(LOCATION_UPDATE_BROADCAST)
							.putExtra(LOCATION_UPDATE_ACCURACY_EXTRA, getString(R.string.survey_loading_location))
							.putExtra(LOCATION_UPDATE_COORD_EXTRA, ""));
						buildLocationCallback();
						// A null looper makes the fused client deliver callbacks on the calling
						// thread's looper.
						fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback, null);
					}
				} else {
					// Do we need to turn on the GPS?
					createLocationRequest();
					// The settings check needs a request, so a new one is built each time this
					// branch runs.
					LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
					SettingsClient client = LocationServices.getSettingsClient(getActivity());
					Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
					task.addOnSuccessListener(getActivity(), new OnSuccessListener<LocationSettingsResponse>() {
						@Override
						public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
							// We get here when we're already turned on
							doLocationChecks();
						}
					});
					task.addOnFailureListener(getActivity(), new OnFailureListener() {
						@Override
						public void onFailure(@NonNull Exception e) {
							// Only resolvable failures open the system dialog; any other failure
							// leaves location off without a message.
							if (e instanceof ResolvableApiException) {
								final ResolvableApiException resolvable = (ResolvableApiException) e;
								safeCallOnParent(ValriVikActivity.class,
									a -> a.startResolutionForResult(getActivity(), ENABLED_LOCATION_FROM_SETTINGS_KEY, resolvable));
							}
						}
					});
				}
			}
		}
	}

	private void buildLocationCallback() {
		// Each fix is sent to every location cell as JSON coordinates plus an accuracy text;
		// accuracy is truncated, so 12.7 m shows as 12.
		this.locationCallback = new LocationCallback() {
			@Override
			public void onLocationResult(LocationResult locationResult) {
				if (locationResult == null) {
					return;
				}
				// getLastLocation gives the most recent fix of the batch.
				Location location = locationResult.getLastLocation();
				String value = buildLocationString(location.getLatitude(),
					location.getLongitude());
				String accuracy = getString(R.string.survey_location_accuracy) + " " + (int) location.getAccuracy() + " "
					+ getString(R.string.survey_location_accuracy_unit);
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(LOCATION_UPDATE_BROADCAST)
					.putExtra(LOCATION_UPDATE_ACCURACY_EXTRA, accuracy)
					.putExtra(LOCATION_UPDATE_COORD_EXTRA, value));
			}
		};
	}

	private String buildLocationString(double latitude, double longitude) {
		JSONObject value = new JSONObject();
		// JSONObject.put throws JSONException for NaN or infinite values; the object is then
		// returned with only the keys already added, for example "{}".
		try {
			value.put("latitude", latitude);
			value.put("longitude", longitude);
		} catch (Exception e) {
			Timber.e("Failed to store location in JSON object");
		}
		return value.toString();
	}

	/**
	 * Asks for fixes about every 2 s, accepts them as often as every 0.5 s, at high accuracy.
	 */
	private void createLocationRequest() {
		locationRequest = LocationRequest.create();
		locationRequest.setInterval(2000);
		locationRequest.setFastestInterval(500);
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	}

	private void turnOffFusedLocationProviderClient() {
		// Clearing the callback lets the next doLocationChecks start a new stream.
		if (getContext() != null && locationCallback != null) {
			fusedLocationProviderClient.removeLocationUpdates(locationCallback);
			locationCallback = null;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Scroll position, form id and viewUid are all read back in onCreate or onCreateView after
		// recreation.
		outState.putParcelable(STATE_RECYCLERVIEW_KEY, recyclerView.getLayoutManager().onSaveInstanceState());
		outState.putString(STATE_FORMID_KEY, currentFormId);
		outState.putString(VIEWUID_KEY, viewUid);
	}

	@Override
	public void onPause() {
		super.onPause();

		// While paused no form emissions or timed refreshes run; onResume subscribes again with
		// updateDisplay(false), which may be served from cache.
		subscriptions.clear();
		cancelTimer();
	}

	@Override
	public void onResume() {
		super.onResume();

		updateDisplay(false);
	}

	/**
	 * Subscribes to the form data and rebuilds the screen whenever it is emitted.
	 *
	 * @param forceReload Indicates whether the data should be fetched freshly off the server
	 */
	private void updateDisplay(boolean forceReload) {
		// Earlier subscriptions are dropped first so pulls, timers and permission results never
		// stack several observers.
		subscriptions.clear();

		SurveyFormRequest req = new SurveyFormRequest.Builder().formId(currentFormId).build();
		// The call is looked up by a request holding the current form id, the same key used by
		// invalidateCache and modifyCache elsewhere.
		GenericObservableThriftCall<SurveyFormResponse, SurveyStateDataModel> observable =
			worker.methodCall(SurveyServiceClient.GetFormCall.class, req);

		ValriVikFragment.RequestObserver<SurveyStateDataModel> observer = new ValriVikFragment.RequestObserver<SurveyStateDataModel>() {
			@Override
			public void onErrorRetry() {
				// A retry after an error does not force a reload.
				updateDisplay(false);
			}

			@Override
			public void onEmit(SurveyStateDataModel emitted) {
				Timber.v("resp: " + emitted.getResponse());

				RecyclerAdapter<SurveyElementDataModel> adapter = (RecyclerAdapter) recyclerView.getAdapter();
				SurveyStateDataModel prevState = state;
				state = emitted;
				// A freshly fetched state has no items; a cached one already holds the list built
				// earlier, so this separates first build from reuse.
				if (state.getItems() == null) {
					// build the state for the first time
					state.setItems(adapter.getItems());
					// this will not change later on except when answers are submitted
					state.setForm(state.getResponse().form);
					// Stores the built state under the server's form id, which is how later cached
					// emissions come back with items set.
					updateCurrentFormId();
					// The previous state's answers, if any, are passed to addAnswers together with
					// the form's answers when seeding the new state.
					Map<String, SurveyAnswer> oldAnswers = (prevState == null ? null : prevState.getAnswers());
					state.addAnswers(state.getForm().answers, oldAnswers);
					buildRecyclerItems();
				} else if (state.getItems() != adapter.getItems()) {
					// a cached result, we need our recycler list to match
					adapter.setItems(state.getItems());
					// The adapter and state hold one list again, so buildRecyclerItems writes
					// straight into what the adapter shows.
					state.setItems(adapter.getItems());
				}

				// Rescheduled on every emission, so a form that keeps sending a refresh time keeps
				// refreshing.
				scheduleTimer();

				safeCallOnParent(ValriVikActivity.class, a -> a.getSupportActionBar().setTitle(state.getForm().title));

				buildOptionsMenu();

				adapter.notifyDataSetChanged();
			}
		};

		// The working-state glue drives the pull-to-refresh spinner.
		subscriptions.add(observable.subscribeToWorkingStateChange(ObservableThriftCall.getGlueFor(pullRefreshLayout)));
		if (forceReload) {
			// The cache is invalidated before the data subscription, so that subscription triggers
			// a fetch instead of getting the stale value.
			observable.invalidateCache();
		}
		subscriptions.add(observable.subscribeToData(observer));
	}

	/**
	 * Clears the list shared with the adapter and refills it in display order: description,
	 * spacer, then per question its title, subtitle, error, spacer, answer cells and spacer, then
	 * the buttons not shown in the top bar.
	 */
	private void buildRecyclerItems() {
		List<SurveyElementDataModel> items = state.getItems();
		SurveyForm form = state.getForm();
		items.clear();

		if (form.description != null) {
			items.add(SurveyElementDataModel.forFormDescription(form.description));
		}

		// For example a RADIO question with three options, one of them with onTapOpenUrl, plus
		// allowOther gives title, spacer, two radio cells, one link cell, an Other text cell and a
		// spacer.
		items.add(SurveyElementDataModel.forSpacer(10));
		for (final SurveyQuestion question : form.questions) {
			// Boolean.TRUE.equals treats a null flag as false, as for the other optional flags
			// below.
			boolean questionDisabled = Boolean.TRUE.equals(question.disabled);
			items.add(SurveyElementDataModel.forQuestionTitle(question.id, question.title, question.moreInfoUrl));
			if (question.subtitle != null) {
				items.add(SurveyElementDataModel.forQuestionSubtitle(question.subtitle));
			}
			if (form.errors != null && form.errors.get(question.id) != null) {
				items.add(SurveyElementDataModel.forQuestionError(form.errors.get(question.id)));
			}
			items.add(SurveyElementDataModel.forSpacer(6));
			if (question.type == SurveyQuestionType.TEXT || question.type == SurveyQuestionType.PARAGRAPH) {
				// TEXT gets one line and PARAGRAPH five.
				int maxLines = question.type == SurveyQuestionType.TEXT ? 1 : 5;
				items.add(SurveyElementDataModel
					.forAnswerText(question.id, question.placeholder, inputTypeToInt(question.inputType), maxLines, optionsToVector(question.options), questionDisabled));
			} else if (question.type == SurveyQuestionType.RADIO || question.type == SurveyQuestionType.CHECKBOXES) {
				// A null options list is treated as empty, giving no answer cells.
				for (final SurveyQuestionOption option : ListUtils.treatNullAsEmpty(question.options)) {
					// An option with onTapOpenUrl becomes a link cell instead of a selectable one.
					if (option.onTapOpenUrl != null) {
						items.add(SurveyElementDataModel
							.forAnswerLink(question.id, option.id, option.value, option.onTapOpenUrl, questionDisabled));
					} else {
						boolean onCheckedSubmit = Boolean.TRUE.equals(option.onCheckedSubmit);
						// The question type value is passed so the same radio cell serves both
						// RADIO and CHECKBOXES.
						items.add(SurveyElementDataModel
							.forAnswerRadio(question.id, option.id, option.value, option.moreInfoUrl, question.type.value, questionDisabled, onCheckedSubmit));
					}
				}
				// The Other field is a text cell tied to the same question id, with the type name
				// passed along.
				if (Boolean.TRUE.equals(question.allowOther)) {
					// Add Other
					items.add(SurveyElementDataModel
						.forGroupText(question.id, getString(R.string.sdk_other), inputTypeToInt(question.inputType), optionsToVector(question.options), questionDisabled,
							question.type.name()));
				}
			} else if (question.type == SurveyQuestionType.DROPDOWN || question.type == SurveyQuestionType.MULTI_SELECTION) {
				String placeholderText = question.placeholder != null ? question.placeholder : getString(R.string.survey_dropdown_noselection);
				// The last argument is false for a top-level dropdown and true for one inside a
				// group, as in the group branch below.
				items.add(SurveyElementDataModel.forAnswerDropdown(question.id, question.type.value, placeholderText, optionsToVector(question.options), question.title, questionDisabled, false));
			} else if (question.type == SurveyQuestionType.IMAGE) {
				items.add(SurveyElementDataModel.forAnswerImage(question.id, optionsToVector(question.options), questionDisabled));
			} else if (question.type == SurveyQuestionType.GROUP) {
				// Add subquestions
				for (final SurveyQuestion subquestion : ListUtils.treatNullAsEmpty(question.subquestions)) {
					// Inside a group only TEXT, RADIO, DROPDOWN, MULTI_SELECTION, TIME, DATE and
					// DATE_TIME subquestions get a cell; any other type is skipped.
					boolean subquestionDisabled = Boolean.TRUE.equals(subquestion.disabled);
					if (subquestion.type == SurveyQuestionType.TEXT) {
						items.add(SurveyElementDataModel
							.forGroupText(subquestion.id, subquestion.title, inputTypeToInt(subquestion.inputType), optionsToVector(subquestion.options), subquestionDisabled, null));
					} else if (subquestion.type == SurveyQuestionType.RADIO) {
						items.add(SurveyElementDataModel.forGroupRadio(subquestion.id, subquestion.title, optionsToVector(subquestion.options), subquestionDisabled));
					} else if (subquestion.type == SurveyQuestionType.DROPDOWN || subquestion.type == SurveyQuestionType.MULTI_SELECTION) {
						String placeholderText = subquestion.placeholder != null ? subquestion.placeholder : getString(R.string.survey_dropdown_noselection);
						items.add(SurveyElementDataModel.forAnswerDropdown(subquestion.id, subquestion.type.value, placeholderText, optionsToVector(subquestion.options), subquestion.title, subquestionDisabled, true));
					} else if (subquestion.type == SurveyQuestionType.TIME || subquestion.type == SurveyQuestionType.DATE || subquestion.type == SurveyQuestionType.DATE_TIME) {
						// Unlike the top-level case, the title is passed a second time as the last
						// argument.
						items.add(SurveyElementDataModel.forAnswerDateTime(subquestion.id, subquestion.title, subquestionDisabled, subquestion.type.value, subquestion.title));
					}
				}
			} else if (question.type == SurveyQuestionType.TIME || question.type == SurveyQuestionType.DATE || question.type == SurveyQuestionType.DATE_TIME) {
				items.add(SurveyElementDataModel.forAnswerDateTime(question.id, question.title, questionDisabled, question.type.value, null));
			} else if (question.type == SurveyQuestionType.LOCATION) {
				items.add(SurveyElementDataModel.forLocation(question.id, question.type.value, questionDisabled, false));
			}

			items.add(SurveyElementDataModel.forSpacer(12));
		}
		for (SurveyButton button : form.buttons) {
			// Buttons flagged for the top bar become menu items in buildOptionsMenu instead of
			// cells.
			if (!Boolean.TRUE.equals(button.showInTopBar)) {
				items.add(SurveyElementDataModel
					.forButton(button.id, button.value, button.type.value, button.confirmation));
			}
		}
	}

	/**
	 * Rebuilds the inherited options-menu item list from the current form; with no state or form
	 * the list is just emptied.
	 */
	private void buildOptionsMenu() {
		optionsMenuItems.clear();
		if (state != null && state.getForm() != null) {
			for (final SurveyButton button : state.getForm().buttons) {
				if (button.showInTopBar != null && button.showInTopBar) {
					// We treat each of these as an independent option
					optionsMenuItems.add(menuItem -> {
						menuItem.setTitle(button.value);
						menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
						menuItem.setOnMenuItemClickListener(item -> {
							onButtonPushed(button.id, button.confirmation);
							return true;
						});
					});
				}
			}
		}
		// The parent activity re-creates its menu, which applies the list just built.
		safeCallOnParent(ValriVikActivity.class, ValriVikActivity::invalidateOptionsMenu);
	}

	/**
	 * Method to compare answers to the original clean state answers
	 *
	 * @return True if there are unsaved changes and a confirmation dialog was shown
	 */
	private boolean checkForChanges() {
		if (state == null) {
			Timber.e("We could not check for changes");
			return false;
		}
		// Forms that set ignoreUnsavedChanges never ask, and back proceeds.
		if (state.getForm().ignoreUnsavedChanges != null && state.getForm().ignoreUnsavedChanges) {
			return false;
		}

		boolean hasChanges = false;
		// Collects ids of questions and their subquestions, then compares answers as sets, so
		// order and duplicates are ignored and a missing answer equals an empty one; ["b","a"]
		// against ["a","b"] counts as unchanged.
		Set<String> ids = new HashSet<>();
		ids.addAll(Stream.of(state.getForm().questions).map(question -> question.id).collect(Collectors.toList()));
		Stream.of(state.getForm().questions).forEach(question -> {
			if (question.subquestions != null) {
				ids.addAll(Stream.of(question.subquestions).map(subquestion -> subquestion.id).collect(Collectors.toList()));
			}
		});

		for (String id : ids) {
			Set<String> answers = new HashSet<>();
			if (state.getAnswers().get(id) != null) {
				answers.addAll(state.getAnswers().get(id).answers);
			}
			Set<String> formAnswers = new HashSet<>();
			SurveyAnswer formAnswer = state.getForm().answers == null ? null : state.getForm().answers.get(id);
			if (formAnswer != null) {
				formAnswers.addAll(formAnswer.answers);
			}

			if (!answers.equals(formAnswers)) {
				hasChanges = true;
				break;
			}
		}

		if (hasChanges) {
			// Advise the users not to forget to press send if they want the changes to be applied
			trackEvent("BackTappedToBeConfirmed", currentFormId);
			// Stay only closes the dialog, so the screen stays open.
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.ValriVikDialogTheme);
			builder.setMessage(R.string.survey_confirm_discard_changes);
			builder.setPositiveButton(R.string.survey_stay, (dialog, which) -> {
				dialog.dismiss();
			});
			// Leave resets the answers to the form's own, then asks the activity to go back.
			builder.setNegativeButton(R.string.survey_leave, (dialog, which) -> {
				trackEvent("BackTappedConfirmed", currentFormId);
				state.clearAnswers();
				state.addAnswers(state.getForm().answers);
				safeCallOnParent(ValriVikActivity.class, ValriVikActivity::onBackPressed);
			});
			builder.show();
		}
		return hasChanges;
	}

	private void onButtonPushed(String buttonId, String confirmation) {
		trackEvent("ButtonTapped", currentFormId + "-" + buttonId);
		// A non-null confirmation text asks first and submits only on a yes; otherwise submission
		// is immediate.
		if (confirmation != null) {
			DialogUtils.confirm(getContext(), null, confirmation, result -> {
				if (result) {
					trackEvent("ButtonTappedConfirmed", currentFormId + "-" + buttonId);
					submitForm(buttonId);
				}
			});
		} else {
			submitForm(buttonId);
		}
	}

	/**
	 * A result may arrive before any state exists; the call is then retried every 100 ms on the
	 * main looper, and tries only feeds the log.
	 */
	private void onSubmissionResult(SurveySubmissionResponse response, int tries) {
		if (state == null) {
			// We wait 100ms here
			Timber.e("We had to wait #" + tries);
			new Handler(Looper.getMainLooper()).postDelayed(() -> onSubmissionResult(response, tries + 1), 100);
			return;
		}
		// Update UI with the given form
		safeCallOnParent(ValriVikActivity.class, a -> {

			// A returned URL is opened; the alert snackbar is shown only when there is no URL.
			if (response.url != null) {
				a.openUrl(response.url);
			}

			if (response.form == null) {
				// When no form was passed, we just finish instead
				a.finish();
			} else {
				state.setForm(response.form);
				// Same as in updateDisplay
				updateCurrentFormId();

				// A rejected submission keeps the user's answers; any other status starts from an
				// empty answer map.
				if (response.status != SurveyStatus.SUBMISSION_REJECTED) {
					// Clear all previous answers
					state.clearAnswers();
				}
				// The response form's answers are seeded together with a copy of the current
				// answers, taken before addAnswers runs.
				state.addAnswers(response.form.answers, new HashMap<>(state.getAnswers()));

				// Cells and top-bar buttons are rebuilt because the form itself was replaced.
				buildRecyclerItems();
				buildOptionsMenu();

				recyclerView.getAdapter().notifyDataSetChanged();

				if (response.alert != null && response.url == null) {
					Snackbar.make(recyclerView, response.alert, BaseTransientBottomBar.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * The server may answer with a different form id, so later fetches, cache writes and the
	 * refresh receiver's id check use the new one.
	 */
	private void updateCurrentFormId() {
		// Store the state in the cache under the current form id
		currentFormId = state.getForm().id; // @note must be set before the cache update below
		((GenericObservableThriftCall) worker.methodCall(SurveyServiceClient.GetFormCall.class, new SurveyFormRequest.Builder().formId(currentFormId).build())).modifyCache(state);
	}

	/**
	 * Stores an uploaded image as an upload URI at the given slot, replacing a picture already
	 * there; without state or list it retries every 100 ms.
	 */
	private void onFileUploaded(String id, int position, String uuid, int tries) {
		if (state != null && recyclerView != null) {
			SurveyAnswer prev = state.getAnswers().get(id);
			List<String> answers = new ArrayList<>();
			if (prev != null) {
				answers.addAll(prev.answers);
				// First check if there was a previous uuid with the same position
				if (prev.answers.size() > position) {
					// The old image is evicted from Picasso's cache before its slot is freed; with
					// [A, B] and position 1 the result is [A, new], with position 2 it is [A, B,
					// new].
					picasso.invalidate(prev.answers.get(position));
					answers.remove(position);
				}
			}
			// The URI carries the form id and upload uuid, and convertPicassoUrl later returns it
			// unchanged because it contains this authority.
			answers.add(position, buildPicassoRawUri()
				.authority("raw-picasso-volatile.valrivik.org")
				.appendQueryParameter("action", "get_temporary_image")
				.appendQueryParameter("form_id", currentFormId)
				.appendQueryParameter("uuid", uuid)
				.toString());

			state.getAnswers().put(id, new SurveyAnswer.Builder().answers(answers).build());
			recyclerView.getAdapter().notifyDataSetChanged();
		} else {
			// Wait state to be refreshed
			Timber.e("We had to wait #" + tries);
			new Handler(Looper.getMainLooper()).postDelayed(() -> onFileUploaded(id, position, uuid, tries + 1), 100);
		}
	}

	/**
	 * Sends the current answers and the clicked button id, null for submit-on-check, to
	 * SubmitCallFragment; the response returns through the SUBMISSION_REQUESTID_KEY handler.
	 */
	private void submitForm(String clickedButtonId) {
		SurveySubmissionRequest submission = new SurveySubmissionRequest.Builder().formId(state.getForm().id).answers(state.getAnswers()).buttonId(clickedButtonId).build();
		Bundle args = new Bundle();
		args.putByteArray("SUBMISSION_REQUEST", SubmitCallFragment.SUBMISSION_REQUEST_SERIALIZER.toByteArray(submission));
		// viewUid travels with the request so the submission broadcast from this screen is skipped
		// by submissionReceiver.
		args.putString(VIEWUID_KEY, viewUid);
		safeCallOnParent(ValriVikActivity.class, p -> p.startGenericActivityForResult(SubmitCallFragment.class, args, true, true, SUBMISSION_REQUESTID_KEY));
	}

	/**
	 * Builds the picture menu for one slot: take a photo when a camera app exists, pick from the
	 * library always, and remove when the slot holds a picture.
	 */
	private void showImageMenu(View anchor, String id, int index) {
		List<Consumer<MenuItem>> options = new ArrayList<>();
		// Add take new picture option
		if (new Intent(MediaStore.ACTION_IMAGE_CAPTURE).resolveActivity(getContext().getPackageManager()) != null) {
			options.add(item -> {
				item.setTitle(R.string.survey_take_new_picture);
				item.setOnMenuItemClickListener(clickedItem -> {
					// The photo goes to a temp file in the cache dir, shared through a
					// FileProvider whose authority is the package name plus
					// ".survey_image_provider".
					File capture = FileUtils.createTempFile(getContext(), FileUtils.Location.CACHE_DIR, "survey_public_pics", "temp_camera_capture", ".jpg");
					Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".survey_image_provider", capture);
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
					intent.putExtra(QUESTIONID_EXTRA_KEY, id);
					intent.putExtra(ANSWER_INDEX_EXTRA_KEY, index);
					// The camera app needs write access to the content URI to save the photo into
					// it.
					intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					safeCallOnParent(ValriVikActivity.class, a -> a.startActivityForResult(intent, TAKEPICTURE_REQUESTID_KEY));
					return true;
				});
			});
		}

		// Add pick existing picture option
		options.add(item -> {
			// The question id and slot travel on the launching intent and are read back by the
			// PICKFILE_REQUESTID_KEY handler.
			item.setTitle(R.string.survey_pick_existing_picture);
			item.setOnMenuItemClickListener(clickedItem -> {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				intent.putExtra(QUESTIONID_EXTRA_KEY, id);
				intent.putExtra(ANSWER_INDEX_EXTRA_KEY, index);
				safeCallOnParent(ValriVikActivity.class, a -> a.startActivityForResult(intent, PICKFILE_REQUESTID_KEY));
				return true;
			});
		});
		// Remove is offered only when the answer list has an entry at this index.
		if (state.getAnswers().get(id) != null && state.getAnswers().get(id).answers.size() > index) {
			// Add delete picture option (obviously, only when there is one)
			options.add(item -> {
				item.setTitle(R.string.survey_remove_picture);
				item.setOnMenuItemClickListener(clickedItem -> {
					List<String> answers = new ArrayList<>(state.getAnswers().get(id).answers);
					answers.remove(index);
					state.getAnswers().put(id, new SurveyAnswer.Builder().answers(answers).build());
					// The anchor sits inside the flexbox, which is the list item view, so its
					// parent gives the adapter position to rebind.
					recyclerView.getAdapter().notifyItemChanged(recyclerView.getChildAdapterPosition((View)anchor.getParent()));
					return true;
				});
			});
		}
		PopupMenu popup = new PopupMenu(anchor.getContext(), anchor);
		for (Consumer<MenuItem> option : options) {
			// Each item is added with a placeholder title that the consumer then replaces.
			option.accept(popup.getMenu().add("dummy"));
		}
		popup.show();
	}

	/**
	 * Launches the upload screen for this file under the current form; the question id and index
	 * in args return through EXTRA_FRAGMENT_ARGS to the upload handler.
	 */
	private void uploadImage(String id, int index, Uri file) {
		Bundle args = new Bundle();
		args.putSerializable("FILE_UPLOAD", new UploadPictureRequest(currentFormId, file));
		args.putString(QUESTIONID_EXTRA_KEY, id);
		args.putInt(ANSWER_INDEX_EXTRA_KEY, index);
		safeCallOnParent(ValriVikActivity.class, p -> p.startGenericActivityForResult(FileUploadFragment.class, args, true, true, UPLOADFILE_REQUESTID_KEY));
	}

	/**
	 * Server answer values are wrapped in a get_question_image URI with form, question and answer,
	 * so Picasso can fetch them through the raw scheme.
	 */
	private String convertPicassoUrl(String url, String questionId) {
		// If the URL is already of our custom type, return it as is
		if (url.contains("raw-picasso-volatile.valrivik.org")) {
			return url;
		}
		return buildPicassoRawUri()
			.authority("raw-picasso-volatile.valrivik.org")
			.appendQueryParameter("action", "get_question_image")
			.appendQueryParameter("form_id", currentFormId)
			.appendQueryParameter("question_id", questionId)
			.appendQueryParameter("answer", url)
			.build().toString();
	}

	/**
	 * Turns question options into cell sub-models with id, value, info URL and submit-on-check
	 * flag; a null list gives an empty vector.
	 */
	private static Vector<SurveySubelementDataModel> optionsToVector(List<SurveyQuestionOption> options) {
		if (options == null) {
			return new Vector<>();
		}
		return new Vector<>(Stream.of(options)
			.map(option -> new SurveySubelementDataModel(option.id, option.value, option.moreInfoUrl, Boolean.TRUE.equals(option.onCheckedSubmit)))
			.collect(Collectors.toList()));
	}

	/**
	 * An unhandled type is logged and shown as the default button.
	 */
	private static int buttonTypeToId(SurveyButtonType type) {
		switch (type) {
			case DEFAULT:
				return R.id.survey_2_button_default;
			case CANCEL:
				return R.id.survey_2_button_cancel;
			case WARNING:
				return R.id.survey_2_button_warning;
			default:
				Timber.e("Unknown button type");
				return R.id.survey_2_button_default;
		}
	}

	/**
	 * A missing input type falls back to CAPITALIZE_SENTENCES.
	 */
	private static int inputTypeToInt(SurveyTextInputType inputType) {
		if (inputType == null) {
			inputType = SurveyTextInputType.CAPITALIZE_SENTENCES;
		}
		return inputType.value;
	}

	/**
	 * Removes the pending refresh, if any, and marks none pending.
	 */
	private void cancelTimer() {
		if (runnable != null) {
			handler.removeCallbacks(runnable);
			runnable = null;
		}
	}

	/**
	 * refreshAt is absolute epoch milliseconds; a time 30 000 ms ahead refreshes in 30 s, and a
	 * past time gives a negative delay, so it runs as soon as possible.
	 */
	private void scheduleTimer() {
		cancelTimer();
		if (state.getRefreshAt() != null) {
			runnable = () -> updateDisplay(true);
			// The refresh forces a reload, and its emission calls scheduleTimer again.
			handler.postDelayed(runnable, state.getRefreshAt() - System.currentTimeMillis());
		}
	}

	/**
	 * Cell types
	 */
	public static final int CELL_TYPE_FORM_DESCRIPTION = 10;
	/**
	 * Values returned by SurveyElementDataModel.getCellType; each one is registered to a definer
	 * in onCreateView.
	 */
	public static final int CELL_TYPE_QUESTION_TITLE = 11;
	public static final int CELL_TYPE_QUESTION_SUBTITLE = 12;
	public static final int CELL_TYPE_QUESTION_ERROR = 13;
	public static final int CELL_TYPE_ANSWER_IMAGE = 14;
	public static final int CELL_TYPE_ANSWER_RADIO = 15;
	public static final int CELL_TYPE_ANSWER_DROPDOWN = 16;
	public static final int CELL_TYPE_ANSWER_TEXT = 17;
	public static final int CELL_TYPE_ANSWER_LINK = 18;
	public static final int CELL_TYPE_GROUP_TEXT = 19;
	public static final int CELL_TYPE_GROUP_RADIO = 20;
	public static final int CELL_TYPE_BUTTON = 22;
	public static final int CELL_TYPE_DATE_AND_TIME = 23;
	public static final int CELL_TYPE_LOCATION = 24;

	@Override
	protected String provideScreenName() {
		// Fixed screen name given to the base fragment.
		return "/survey";
	}
}
