/*
 * Shows the grades of one course as a pull-to-refresh list backed by the shared MoodleMainWorker.
 * onResume and pull-to-refresh both go through updateDisplay, which subscribes to the grades call.
 * Its observer fills the adapter's list through buildGradeList, and each row's cell type selects
 * the layout and binding. Clicking a collapsed grade switches it to the expanded type, and
 * clicking an expanded grade switches it back. Subscriptions are cleared on pause, and the list
 * scroll state is saved and restored when the fragment is recreated.
 */
package org.valrivik.plugin.moodle.android;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.valrivik.platform.android.core.ValriVikActivity;
import org.valrivik.platform.android.core.ValriVikFragment;
import org.valrivik.platform.android.io.GenericObservableThriftCall;
import org.valrivik.platform.android.io.ObservableThriftCall;
import org.valrivik.platform.android.ui.Baker;
import org.valrivik.platform.android.ui.CellDefiner;
import org.valrivik.platform.android.ui.ColorfulSwipeRefreshLayout;
import org.valrivik.platform.android.ui.RecyclerAdapter;
import org.valrivik.platform.android.ui.SpacerCellDefiner;
import org.valrivik.platform.android.utils.StringUtils;
import org.valrivik.plugin.moodle.R;
import org.valrivik.plugin.moodle.android.utils.GradeParamDataModel;
import org.valrivik.plugin.moodle.android.utils.GradesDataModel;
import org.valrivik.plugin.moodle.thrift.MoodleCourseGradesResponse2;
import org.valrivik.plugin.moodle.thrift.MoodleGrade2;
import org.valrivik.plugin.moodle.thrift.MoodleServiceClient;
import org.valrivik.plugin.moodle.thrift.MoodleSimpleIdRequest;

import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

public class MoodleGradesFragment extends ValriVikFragment {

    /**
     * Bundle key under which the layout manager's scroll state is saved.
     */
    private static final String STATE_RECYCLERVIEW_KEY = "STATE_RECYCLERVIEW_KEY";

    /**
     * Holds the two subscriptions of the latest updateDisplay. Clearing it on pause and before
     * each refresh keeps at most one pair active.
     */
    private final CompositeSubscription subscriptions;
    private MoodleMainWorker worker = null;
    private RecyclerView recyclerView = null;
    private ColorfulSwipeRefreshLayout pullRefreshLayout = null;
    private String courseId;

    public MoodleGradesFragment() {
        subscriptions = new CompositeSubscription();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        worker = ValriVikFragment.createOrGetWorker(this, MoodleMainWorker.class);
        // The fragment must be created with an arguments Bundle; otherwise getArguments() returns
        // null and this line throws.
        courseId = getArguments().getString("ARG_COURSE_ID_KEY");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // recyclerView is still null if the view was never created.
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
            recyclerView.removeAllViews();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        recyclerView = new RecyclerView(getContext());
        pullRefreshLayout = new ColorfulSwipeRefreshLayout(getContext());
        pullRefreshLayout.addView(recyclerView);
        // A pull always forces fresh data by passing invalidateCache = true.
        pullRefreshLayout.setOnRefreshListener(() -> updateDisplay(true));

        // The definer given to the constructor renders the global grade. buildGradeList adds that
        // grade as CELL_TYPE_GRADE_ALWAYS_EXPANDED, the only type not given a definer below.
        final RecyclerAdapter<GradeParamDataModel> adapter = new RecyclerAdapter<>( // Global Grade
                new CellDefiner<>(Baker.of(R.layout.moodle_2_grade_card_expanded),
                        new int[]{
                                R.id.moodle_2_grade_title,
                                R.id.moodle_2_grade_value,
                                R.id.moodle_2_grade_weight,
                                R.id.moodle_2_grade_expand,
                                R.id.moodle_2_grade_range,
                                R.id.moodle_2_grade_contribution,
                                R.id.moodle_2_grade_feedback},
                        (viewId, item, view) -> {
                            // The global row shows a fixed bold, all-caps label instead of the
                            // grade's own title.
                            if (viewId == R.id.moodle_2_grade_title) {
                                TextView viewText = (TextView) view;
                                viewText.setTypeface(null, Typeface.BOLD);
                                viewText.setAllCaps(true);
                                viewText.setText(getString(R.string.moodle_grade_global));
                            } else if (viewId == R.id.moodle_2_grade_value) {
                                ((TextView) view).setText(item.getGrade().grade);
                            } else if (viewId == R.id.moodle_2_grade_expand) {
                                // The expand icon is hidden but still takes its space. This
                                // definer sets no click listener, so the global row can never
                                // collapse.
                                view.setVisibility(View.INVISIBLE);
                            } else if (viewId == R.id.moodle_2_grade_weight) {
                                ((TextView) view).setText(getContentOrDash(item.getGrade().weight));
                            } else if (viewId == R.id.moodle_2_grade_range) {
                                ((TextView) view).setText(getContentOrDash(item.getGrade().range));
                            } else if (viewId == R.id.moodle_2_grade_contribution) {
                                ((TextView) view).setText(getContentOrDash(item.getGrade().courseContribution));
                            } else if (viewId == R.id.moodle_2_grade_feedback) {
                                ((TextView) view).setText(item.getGrade().feedback);
                            }
                        },
                        (item, view) -> {
                            // A null feedback hides the feedback section, but an empty string
                            // still shows it. The values section is hidden only when weight, range
                            // and contribution are all null. If weight is "" and the other two are
                            // null, the section shows and all three fields read "-".
                            int visibility = (item.getGrade().feedback == null) ? View.GONE : View.VISIBLE;
                            view.findViewById(R.id.moodle_2_grade_expandable_part_feedback).setVisibility(visibility);

                            visibility = (!gradeWithNoValues(item.getGrade())) ? View.VISIBLE : View.GONE;
                            view.findViewById(R.id.moodle_2_grade_expandable_part_values).setVisibility(visibility);
                        }));

        adapter.setCellDefinerForType(CELL_TYPE_GRADE_EXPANDED, new CellDefiner<>( // Individual Grade - EXPANDED
                Baker.of(R.layout.moodle_2_grade_card_expanded),
                new int[]{
                        R.id.moodle_2_grade_title,
                        R.id.moodle_2_grade_value,
                        R.id.moodle_2_grade_weight,
                        R.id.moodle_2_grade_range,
                        R.id.moodle_2_grade_contribution,
                        R.id.moodle_2_grade_feedback},
                (viewId, item, view) -> {
                    // Binds like the global row, except the title comes from the grade itself and
                    // there is no expand icon binding.
                    if (viewId == R.id.moodle_2_grade_title) {
                        ((TextView) view).setText(item.getGrade().title);
                    } else if (viewId == R.id.moodle_2_grade_value) {
                        ((TextView) view).setText(item.getGrade().grade);
                    } else if (viewId == R.id.moodle_2_grade_weight) {
                        ((TextView) view).setText(getContentOrDash(item.getGrade().weight));
                    } else if (viewId == R.id.moodle_2_grade_range) {
                        ((TextView) view).setText(getContentOrDash(item.getGrade().range));
                    } else if (viewId == R.id.moodle_2_grade_contribution) {
                        ((TextView) view).setText(getContentOrDash(item.getGrade().courseContribution));
                    } else if (viewId == R.id.moodle_2_grade_feedback) {
                        ((TextView) view).setText(item.getGrade().feedback);
                    }
                },
                (item, view) -> {
                    int visibility = (item.getGrade().feedback == null) ? View.GONE : View.VISIBLE;
                    view.findViewById(R.id.moodle_2_grade_expandable_part_feedback).setVisibility(visibility);

                    visibility = (!gradeWithNoValues(item.getGrade())) ? View.VISIBLE : View.GONE;
                    view.findViewById(R.id.moodle_2_grade_expandable_part_values).setVisibility(visibility);

                    // Collapse whenever user clicks on an expanded grade
                    view.setOnClickListener(v -> {
                        // The position is read from the row's view when the click happens, so it
                        // matches where the row currently sits.
                        int oldGradePosition = recyclerView.getChildAdapterPosition(view);
                        // Changing the item's cell type makes the view type mapper return the
                        // collapsed type, so notifyItemChanged rebinds the row with the collapsed
                        // layout.
                        item.setCellType(CELL_TYPE_GRADE_COLLAPSED);
                        adapter.notifyItemChanged(oldGradePosition);
                    });
                }));

        adapter.setCellDefinerForType(CELL_TYPE_GRADE_COLLAPSED, new CellDefiner<>( // Individual Grade - COLLAPSED
                Baker.of(R.layout.moodle_2_grade_card_collapsed),
                new int[]{
                        R.id.moodle_2_grade_title,
                        R.id.moodle_2_grade_value},
                (viewId, item, view) -> {
                    if (viewId == R.id.moodle_2_grade_title) {
                        ((TextView) view).setText(item.getGrade().title);
                    } else if (viewId == R.id.moodle_2_grade_value) {
                        ((TextView) view).setText(item.getGrade().grade);
                    }
                },
                (item, view) -> {
                    // Set expand/collapse icon
                    view.findViewById(R.id.moodle_2_grade_expand).setVisibility(gradeIsNotExpandable(item.getGrade()) ? View.INVISIBLE : View.VISIBLE);

                    if (!gradeIsNotExpandable(item.getGrade())) { // Only set onClick is grade is expandable
                        view.setOnClickListener(v -> {
                            // Sends the "ShowGradeDetails" event with the grade title before the
                            // row is expanded.
                            trackEvent("ShowGradeDetails", item.getGrade().title);

                            int oldGradePosition = recyclerView.getChildAdapterPosition(view);
                            item.setCellType(CELL_TYPE_GRADE_EXPANDED);
                            adapter.notifyItemChanged(oldGradePosition);

                            // Scroll row to visible area
                            recyclerView.post(() -> {
                                final Rect rect = new Rect();
                                final View viewGrade = recyclerView.findViewHolderForAdapterPosition(oldGradePosition).itemView;
                                viewGrade.getDrawingRect(rect);
                                recyclerView.requestChildRectangleOnScreen(viewGrade, rect, false /* immediate */);
                            });
                        });
                    } else {
                        // A recycled row drops the handler of the grade it showed before
                        view.setOnClickListener(null);
                    }
                }));

        // Shown when the course has no grades. The layout's root is the TextView, and it takes the
        // dummy grade's title.
        adapter.setCellDefinerForType(CELL_TYPE_NO_GRADES, new CellDefiner<>(
                Baker.of(R.layout.sdk_2_no_results),
                (item, view) -> ((TextView) view).setText(item.getGrade().title)));

        adapter.setCellDefinerForType(CELL_TYPE_SPACER, new SpacerCellDefiner<>(getContext(), item -> 7));

        // An item's cell type is its view type, which is how a change made with setCellType
        // switches the layout of a row.
        adapter.setViewTypeMapper(GradeParamDataModel::getCellType);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // The saved scroll state is handed to the layout manager when the view is built, before
        // new data arrives.
        if(savedInstanceState != null) {
            Parcelable recyclerViewState = savedInstanceState.getParcelable(STATE_RECYCLERVIEW_KEY);
            recyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);
        }

        return pullRefreshLayout;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_RECYCLERVIEW_KEY, recyclerView.getLayoutManager().onSaveInstanceState());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops updates while paused; onResume subscribes again through updateDisplay.
        subscriptions.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming reuses cached data, while a pull-to-refresh invalidates it.
        updateDisplay(false);
    }

    private void updateDisplay(boolean invalidateCache) {
        // Drops the previous subscriptions so a refresh or a retry never leaves two observers on
        // the list.
        subscriptions.clear();

        final MoodleSimpleIdRequest request = new MoodleSimpleIdRequest.Builder().id(courseId).build();
        // The call is found by class on the worker. Its data is a GradesDataModel that wraps the
        // response and the row list built from it.
        GenericObservableThriftCall<MoodleCourseGradesResponse2, GradesDataModel> call =
                worker.methodCall(MoodleServiceClient.GetMoodleGradesCall.class, request);

        RequestObserver<GradesDataModel> observer = new RequestObserver<GradesDataModel>() {
            @Override
            public void onErrorRetry() {
                // A retry reuses the cache, like onResume does.
                updateDisplay(false);
            }

            @SuppressWarnings("unchecked")
            @Override
            public void onEmit(GradesDataModel gradesModel) {
                Timber.v("resp: " + gradesModel);

                // The action bar title becomes the course title, set only if the parent is a
                // ValriVikActivity.
                safeCallOnParent(ValriVikActivity.class, parent -> parent.getSupportActionBar().setTitle(gradesModel.getResponse().courseTitle));

                RecyclerAdapter<GradeParamDataModel> gradeAdapter = (RecyclerAdapter<GradeParamDataModel>) recyclerView.getAdapter();
                // Items are null when this model has not been shown yet. The adapter's own list is
                // then attached to the model and filled in place, so a later emission of the same
                // model skips the rebuild.
                if (gradesModel.getItems() == null) { // Data received from worker
                    gradesModel.setItems(gradeAdapter.getItems());
                    buildGradeList(gradesModel.getResponse(), gradesModel.getItems());
                } else if (gradesModel.getItems() != gradeAdapter.getItems()) { // Data model holds the items of another adapter
                    gradeAdapter.setItems(gradesModel.getItems());
                    gradesModel.setItems(gradeAdapter.getItems());
                }
                // The adapter is notified in every case, even when the list is unchanged.
                gradeAdapter.notifyDataSetChanged();
            }
        };

        // Invalidation is done before the subscriptions below are added.
        if (invalidateCache) {
            call.invalidateCache();
        }

        // Links the refresh spinner of pullRefreshLayout to the call's working state.
        subscriptions.add(call.subscribeToWorkingStateChange(ObservableThriftCall.getGlueFor(pullRefreshLayout)));
        subscriptions.add(call.subscribeToData(observer));
    }

    /**
     * Builds the rows in place in the adapter's list. Two grades plus a global grade give spacer,
     * collapsed, collapsed, global, spacer (5 rows). A global grade alone gives spacer, global,
     * spacer. With neither, the rows are the no-grades row and then a spacer. resp.grades must be
     * non-null, since isEmpty and the loop call it directly.
     */
    private void buildGradeList(MoodleCourseGradesResponse2 resp, List<GradeParamDataModel> items) {
        items.clear();
        if (resp.grades.isEmpty() && resp.globalGrade == null) { // No grades published yet in this course
            items.add(new GradeParamDataModel(CELL_TYPE_NO_GRADES, buildDummyGrade(getString(R.string.moodle_grade_no_grades))));
        } else { // At least individual course grades published
            items.add(new GradeParamDataModel(CELL_TYPE_SPACER, null));
            for (MoodleGrade2 grade : resp.grades) {
                items.add(new GradeParamDataModel(CELL_TYPE_GRADE_COLLAPSED, grade));
            }
        }
        if (resp.globalGrade != null) {
            items.add(new GradeParamDataModel(CELL_TYPE_GRADE_ALWAYS_EXPANDED, resp.globalGrade));
        }
        items.add(new GradeParamDataModel(CELL_TYPE_SPACER, null));
    }

    private String getContentOrDash(String value) {
        // Any value that StringUtils.treatEmptyAsNull turns into null is shown as "-"; any other
        // value is shown unchanged.
        return StringUtils.treatEmptyAsNull(value) == null ? "-" : value;
    }

    private boolean gradeWithNoValues(MoodleGrade2 grade) {
        // Only null counts as missing here, so an empty string keeps the values section visible.
        return grade.courseContribution == null && grade.weight == null && grade.range == null;
    }

    private boolean gradeIsNotExpandable(MoodleGrade2 grade) {
        // A grade is expandable when it has feedback or at least one of the three values.
        return gradeWithNoValues(grade) && grade.feedback == null;
    }

    private MoodleGrade2 buildDummyGrade(final String title) {
        // This grade only carries text for the no-grades row, whose binder reads nothing but the
        // title.
        return new MoodleGrade2.Builder().title(title).grade("6.0").build();
    }

    /**
     * View type ids returned by GradeParamDataModel::getCellType; each is registered with a
     * definer above, and type 0 uses the constructor's definer.
     */
    private static final int CELL_TYPE_GRADE_ALWAYS_EXPANDED = 0;
    private static final int CELL_TYPE_GRADE_EXPANDED = 1;
    private static final int CELL_TYPE_GRADE_COLLAPSED = 2;
    private static final int CELL_TYPE_NO_GRADES = 3;
    private static final int CELL_TYPE_SPACER = 4;

    @Override
    protected String provideScreenName() {
        return "/moodle/grades";
    }
}
