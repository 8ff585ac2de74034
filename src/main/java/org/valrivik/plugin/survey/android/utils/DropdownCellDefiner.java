/*
 * Draws a survey cell for dropdown and multi-selection questions and opens a selection dialog on
 * tap. The binder matches stored answer ids against the element's options. It shows the single
 * chosen option's text, a count of chosen items, or the placeholder. showDropDown builds a dialog
 * holding a RecyclerView of option rows drawn by RadioCellDefiner, with the same state supplier,
 * plus a no-selection row for dropdowns. Dismissing the dialog rebinds the cell, and options
 * carrying the flag are passed to the given consumer.
 */
package org.valrivik.plugin.survey.android.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.SparseArray;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.annimon.stream.function.Consumer;
import com.annimon.stream.function.Supplier;
import com.google.android.material.appbar.MaterialToolbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.valrivik.platform.android.ui.Baker;
import org.valrivik.platform.android.ui.CellDefiner;
import org.valrivik.platform.android.ui.RecyclerAdapter;
import org.valrivik.platform.android.ui.SpacerCellDefiner;
import org.valrivik.platform.android.utils.lambdas.TriConsumer;
import org.valrivik.plugin.survey.R;
import org.valrivik.plugin.survey.android.SurveyMainFragment;
import org.valrivik.plugin.survey.thrift.SurveyAnswer;
import org.valrivik.plugin.survey.thrift.SurveyQuestionType;

/**
 * Defines the logic for drawing the dropdown cell.
 */
public class DropdownCellDefiner extends CellDefiner<SurveyElementDataModel> {
    /**
     * Converts a question type into the item type of its dialog rows: multi-selection rows become
     * checkboxes and dropdown rows radios; other types pass through unchanged through the default
     * in the lookup below.
     */
    private static SparseArray<Integer> DIALOG_ITEM_TYPES = new SparseArray<Integer>() {{
        put(SurveyQuestionType.MULTI_SELECTION.value, SurveyQuestionType.CHECKBOXES.value);
        put(SurveyQuestionType.DROPDOWN.value, SurveyQuestionType.RADIO.value);
    }};
    /**
     * Kept so showDropDown can give the same state supplier to the dialog's cell definers.
     */
    private Supplier<SurveyStateDataModel> state;

    /**
     * Creates the cell definer.
     *
     * @param context   The context to use to get resources.
     * @param state     The supplier for up-to-date state.
     * @param onClickInfoHandler Opens the more-info url of an option.
     * @param resources The resources used to obtain text to write.
     * @param recyclerView The view whose adapter is notified when the cell is updated.
     * @param consumer  Called with a chosen option that is flagged.
     */
    public DropdownCellDefiner(
            final Context context,
            final Supplier<SurveyStateDataModel> state,
            final TriConsumer<String, String, String> onClickInfoHandler,
            final Resources resources,
            final RecyclerView recyclerView,
            final Consumer<SurveyElementDataModel> consumer
    ) {
        super(Baker.of(R.layout.survey_2_answer_dropdown));
        this.state = state;
        setMainCellViewBinder((data, cell) -> {
            final TextView title = cell.findViewById(R.id.survey_2_answer_dropdown_title);
            // The title shows the secondary text, and only for flagged elements.
            title.setVisibility(data.getFlag() ? View.VISIBLE : View.GONE);
            title.setText(data.getSecondaryText());
            final CardView background = cell.findViewById(R.id.survey_2_answer_dropdown_card);
            final int backgroundColor = data.getDisabled() ? R.color.lighter_gray : R.color.background_floating;
            background.setCardBackgroundColor(ContextCompat.getColor(context, backgroundColor));
            // Disabled cells are greyed and their taps do nothing; otherwise a fresh dialog is
            // built on each tap.
            background.setOnClickListener(v -> {
                if (data.getDisabled()) {
                    return;
                }
                final DialogInterface.OnDismissListener dismisser =
                        dialog -> recyclerView.getAdapter().notifyItemChanged(recyclerView.getChildAdapterPosition(cell));
                showDropDown(
                        context,
                        data.getParentId(),
                        data.getSecondaryText(),
                        data.getItemType(),
                        onClickInfoHandler,
                        dismisser,
                        data.getVector(),
                        consumer,
                        data.getText()
                );
            });
            final TextView text = cell.findViewById(R.id.survey_2_answer_dropdown_text);
            final SurveyAnswer answer = state.get().getAnswers().get(data.getParentId());
            // Maps option id to display text, both to filter answers and to label a single choice.
            final Map<String, String> map =
                    Stream.of(data.getVector()).collect(Collectors.toMap(
                            SurveySubelementDataModel::getId,
                            SurveySubelementDataModel::getText
                    ));
            // Stored ids that are not among this element's options are dropped, so they neither
            // show nor count.
            final List<String> list = answer == null
                    ? new ArrayList<>()
                    : Stream.of(answer.answers).filter(map::containsKey).collect(Collectors.toList());

            text.setTypeface(null, list.isEmpty() ? Typeface.ITALIC : Typeface.NORMAL);
            // With exactly one match its text is shown; otherwise the count goes into
            // survey_n_items_selected, so three matches give the plural string with 3. An empty
            // list shows getText in italics instead.
            final String answerString =
                    list.size() == 1 ? map.get(list.get(0)) : resources.getString(R.string.survey_n_items_selected, list.size());
            text.setText(list.isEmpty() ? data.getText() : answerString);
        });
    }

    private void showDropDown(
            final Context context,
            final String parentId,
            final String question,
            final int itemType,
            final TriConsumer<String, String, String> onClickInfoHandler,
            final DialogInterface.OnDismissListener dismisser,
            final Vector<SurveySubelementDataModel> answers,
            final Consumer<SurveyElementDataModel> consumer,
            final String none
    ) {
        // The dialog's content is a RecyclerView, with a toolbar carrying the question as its
        // title.
        final RecyclerView recyclerView = new RecyclerView(context);
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.ValriVikDialogTheme);
        final MaterialToolbar toolbar = new MaterialToolbar(context);
        toolbar.setTitle(question);
        builder.setView(recyclerView);
        builder.setCustomTitle(toolbar);
        // Only multi-selection dialogs get an OK button; its empty handler relies on the dialog's
        // default dismissal, while radio picks close the dialog below.
        if (itemType == SurveyQuestionType.MULTI_SELECTION.value) {
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            });
        }
        // The adapter is built with a SpacerCellDefiner, and real rows get definers registered per
        // view type further down.
        final RecyclerAdapter<SurveyElementDataModel> adapter =
                new RecyclerAdapter<>(new SpacerCellDefiner(
                        context,
                        data -> 7
                ));
        // Each row's view type comes from its cell type and is matched against the definers
        // registered for CELL_TYPE_ANSWER_RADIO and 0.
        adapter.setViewTypeMapper(SurveyElementDataModel::getCellType);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        final List<SurveyElementDataModel> data = adapter.getItems();
        if (itemType == SurveyQuestionType.DROPDOWN.value) {
            // Dropdowns start with a no-selection row labelled with the cell's placeholder; it is
            // flagged when any option has onCheckedSubmit set.
            data.add(SurveyElementDataModel.forNoSelection(
                    parentId,
                    none,
                    answers != null && Stream.of(answers).anyMatch(SurveySubelementDataModel::getOnCheckedSubmit)
            ));
        }
        // Each option becomes a row model with checked set to false, typed as a radio or checkbox
        // by the table above.
        Stream.of(answers)
                .forEach(item -> data.add(SurveyElementDataModel.forAnswerRadio(
                        parentId,
                        item.getId(),
                        item.getText(),
                        item.getUrl(),
                        DIALOG_ITEM_TYPES.get(itemType, itemType),
                        /*checked=*/
                        false,
                        item.getOnCheckedSubmit()
                )));
        // The dismiss listener is set before create so the built dialog carries it.
        builder.setOnDismissListener(dismisser);
        final AlertDialog dialog = builder.create();
        // Registered after the dialog exists because the selection lambda must capture it to
        // dismiss it.
        adapter.setCellDefinerForType(
                SurveyMainFragment.CELL_TYPE_ANSWER_RADIO,
                new RadioCellDefiner(context, state, onClickInfoHandler, selected -> {
                    // A flagged option is handed to the outer consumer. Radio rows close the
                    // dialog after one pick; checkbox rows leave it open.
                    if (selected.getFlag()) {
                        consumer.accept(selected);
                    }
                    if (selected.getItemType() == SurveyQuestionType.RADIO.value) {
                        dialog.dismiss();
                    }
                })
        );
        final Consumer<SurveyElementDataModel> noSelectionConsumer = selected -> {
            // Clearing stores an empty answer list rather than removing the entry, so the cell
            // then shows its placeholder.
            state.get().getAnswers().put(parentId, new SurveyAnswer.Builder()
                    .answers(Collections.emptyList()).build());
            if (selected.getFlag()) {
                consumer.accept(selected);
            }
            // The dialog is always dismissed, which also triggers the cell refresh.
            dialog.dismiss();
        };
        // View type 0 gets an inline definer that reuses the radio layout to draw the no-selection
        // row.
        adapter.setCellDefinerForType(
                0,
                new CellDefiner<>(
                        Baker.of(R.layout.survey_2_answer_radio),
                        new int[]{
                                R.id.survey_2_answer_radio_text,
                                R.id.survey_2_answer_radio_info,
                                R.id.survey_2_answer_radio_toggle,
                                R.id.survey_2_answer_radio_indicator
                        },
                        (id, dataModel, view) -> {
                            // The text view shows the placeholder in italics, the indicator is set
                            // up below, and the info and toggle views are hidden.
                            if (id == R.id.survey_2_answer_radio_text) {
                                ((TextView) view).setText(none);
                                ((TextView) view).setTypeface(null, Typeface.ITALIC);
                            } else if (id == R.id.survey_2_answer_radio_indicator) {
                                // The indicator is checked when there is no answer entry or its
                                // list is empty, matching what a clear stores.
                                final SurveyAnswer answer = state.get().getAnswers().get(parentId);
                                ((CompoundButton) view).setChecked(answer == null || answer.answers.isEmpty());
                                view.setOnClickListener(v -> {
                                    // Tapping the indicator clears the answer just as tapping the
                                    // row itself does through the last argument.
                                    noSelectionConsumer.accept(dataModel);
                                });
                            } else {
                                view.setVisibility(View.GONE);
                            }
                        },
                        dataModel -> noSelectionConsumer.accept(dataModel)
                )
        );
        // The dialog is only shown here; answers change through the row definers, and the cell
        // refreshes on dismissal.
        dialog.show();
    }
}
