/*
 * Binds one option row of a RADIO or CHECKBOXES question: its text, an info button, and either a
 * checkbox toggle or a radio indicator. Answers live in the shared state map keyed by question id.
 * A checkbox rewrites that question's whole selection set, while a radio replaces it with one
 * option id and broadcasts that id locally, with the question id as category. Each radio row
 * registers a receiver, kept in the indicator's tag, that checks or unchecks its indicator from
 * that broadcast. The receiver is unregistered on rebind, because row views are recycled.
 */
package org.valrivik.plugin.survey.android.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.util.Consumer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.annimon.stream.function.Supplier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.valrivik.platform.android.ui.Baker;
import org.valrivik.platform.android.ui.CellDefiner;
import org.valrivik.platform.android.utils.lambdas.TriConsumer;
import org.valrivik.plugin.survey.R;
import org.valrivik.plugin.survey.thrift.SurveyAnswer;
import org.valrivik.plugin.survey.thrift.SurveyQuestionType;

public class RadioCellDefiner extends CellDefiner<SurveyElementDataModel> {


    /**
     * Action shared with TextCellDefiner.
     */
    public static final String BROADCAST_RADIO = "org.valrivik.plugin.survey.BROADCAST_RADIO";
    /**
     * Extra holding the selected option id; TextCellDefiner may send it as null when its text is
     * cleared, which unchecks every indicator of the question.
     */
    public static final String BROADCAST_ANSWER_KEY = "ANSWER";

    /**
     * The state supplier is read again on every bind and every change rather than cached;
     * onAnswerChanged runs only after the answer map has been updated.
     */
    public RadioCellDefiner(
            final Context context,
            final Supplier<SurveyStateDataModel> state,
            final TriConsumer</* question */ String, /* option */ String, /* url */ String> onClickInfoHandler,
            final Consumer<SurveyElementDataModel> onAnswerChanged
    ) {
        // The id array lists the child views handled by the lambda below, which branches on the id
        // it is given.
        super(Baker.of(R.layout.survey_2_answer_radio),
                new int[]{
                        R.id.survey_2_answer_radio_text,
                        R.id.survey_2_answer_radio_info,
                        R.id.survey_2_answer_radio_toggle,
                        R.id.survey_2_answer_radio_indicator,
                },
                (id, model, view) -> {
                    if (id == R.id.survey_2_answer_radio_text) {

                        final TextView textView = (TextView) view;
                        textView.setText(model.getText());
                        // Disabled options are drawn gray but still show their text.
                        textView.setTextColor(ContextCompat.getColor(context, model.getDisabled()
                                ? R.color.darker_gray
                                : R.color.primary_text_light));
                    } else if (id == R.id.survey_2_answer_radio_info) {

                        // The info button appears only when the option has a URL; its click passes
                        // question id, option id and URL to the handler.
                        view.setVisibility(model.getUrl() == null
                                ? View.GONE
                                : View.VISIBLE);
                        view.setOnClickListener(v -> onClickInfoHandler.accept(model.getParentId(), model.getItemId(), model.getUrl()));
                    } else if (id == R.id.survey_2_answer_radio_toggle) {

                        // Hidden by default and shown only for CHECKBOXES. The old listener is
                        // cleared first, so the setChecked call below does not write the initial
                        // state back or fire onAnswerChanged for a recycled view.
                        view.setVisibility(View.GONE);
                        final CompoundButton toggle = (CompoundButton) view;
                        toggle.setOnCheckedChangeListener(null);
                        if (model.getItemType() == SurveyQuestionType.CHECKBOXES.value) {
                            view.setVisibility(View.VISIBLE);
                            view.setEnabled(!model.getDisabled());

                            final SurveyAnswer answer = state.get().getAnswers().get(model.getParentId());
                            /* Initialize button state from the current data model. */
                            toggle.setChecked(answer != null && answer.answers.contains(model.getItemId()));

                            /* The selection is shared between the checkboxes of a question, so it is
                             * read back from the state on each change. */
                            toggle.setOnCheckedChangeListener((b, isChecked) -> {
                                /* Make a copy of the latest known selection, and modify it. */
                                {
                                    final SurveyAnswer current = state.get().getAnswers().get(model.getParentId());
                                    // Example: stored answers [a, b], unchecking b gives {b
                                    // removed} = [a]. The HashSet drops duplicates but does not
                                    // keep the stored order.
                                    final Set<String> selection = current == null ? new HashSet<>() : new HashSet<>(current.answers);
                                    if (isChecked) {
                                        selection.add(model.getItemId());
                                    } else {
                                        selection.remove(model.getItemId());
                                    }
                                    // A new SurveyAnswer replaces the entry rather than mutating
                                    // the old list, so any answer read earlier stays unchanged.
                                    state.get().getAnswers().put(
                                            model.getParentId(),
                                            new SurveyAnswer.Builder()
                                                    .answers(new ArrayList<>(selection))
                                                    .build());
                                }
                                onAnswerChanged.accept(model);
                            });
                        }
                    } else if (id == R.id.survey_2_answer_radio_indicator) {

                        view.setVisibility(View.GONE);

                        final CompoundButton indicator = (CompoundButton) view;
                        // Same reset as the toggle, so initialising the indicator cannot write
                        // state or broadcast.
                        indicator.setOnCheckedChangeListener(null);
                        if (model.getItemType() == SurveyQuestionType.RADIO.value) {
                            view.setVisibility(View.VISIBLE);
                            view.setEnabled(!model.getDisabled());

                            final SurveyAnswer answer = state.get().getAnswers().get(model.getParentId());
                            indicator.setChecked(answer != null && answer.answers.contains(model.getItemId()));

                            // Only a check writes state. Unchecking comes from the receiver when a
                            // sibling is chosen and leaves the sibling's answer in place.
                            indicator.setOnCheckedChangeListener((b, isChecked) -> {
                                if (isChecked) {
                                    state.get().getAnswers().put(
                                            model.getParentId(),
                                            new SurveyAnswer.Builder()
                                                    .answers(Collections.singletonList(model.getItemId()))
                                                    .build());
                                    // The category scopes the broadcast to one question, so only
                                    // that question's radio rows and its linked text field receive
                                    // it.
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(BROADCAST_RADIO)
                                            .addCategory(model.getParentId())
                                            .putExtra(BROADCAST_ANSWER_KEY, model.getItemId()));
                                    onAnswerChanged.accept(model);
                                }
                            });

                            // We have to unregister previous listeners because of CellDefiner recycling
                            final BroadcastReceiver receiver = (BroadcastReceiver) view.getTag();
                            if (receiver != null) LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);

                            {
                                final BroadcastReceiver newReceiver = new BroadcastReceiver() {
                                    @Override
                                    public void onReceive(final Context context, final Intent intent) {
                                        // Example: broadcast option b, so row b sets checked and
                                        // rows a and c uncheck. The setChecked is posted to the
                                        // view's queue, so it runs after the current event
                                        // finishes.
                                        final boolean isSelected = model.getItemId().equals(intent.getStringExtra(BROADCAST_ANSWER_KEY));
                                        view.post(() -> indicator.setChecked(isSelected));
                                    }
                                };
                                // The tag lets the next bind, radio or not, find and unregister
                                // this receiver.
                                view.setTag(newReceiver);
                                final IntentFilter filter = new IntentFilter(BROADCAST_RADIO);
                                filter.addCategory(model.getParentId());
                                // The intent carries exactly the question id as category and the
                                // filter lists it, so broadcasts for other questions do not match.
                                LocalBroadcastManager.getInstance(context).registerReceiver(newReceiver, filter);
                            }
                        } else if (view.getTag() != null) {
                            // A row that is no longer a radio drops the receiver of the radio it was
                            LocalBroadcastManager.getInstance(context).unregisterReceiver((BroadcastReceiver) view.getTag());
                            view.setTag(null);
                        }
                    }
                },
                (model, view) -> {
                    view.setOnClickListener(v -> {
                        // Disabled rows ignore clicks on the whole row.
                        if (model.getDisabled()) return;
                        if (model.getItemType() == SurveyQuestionType.CHECKBOXES.value) {
                            final CompoundButton toggle = v.findViewById(R.id.survey_2_answer_radio_toggle);
                            // Flipping the toggle fires its listener above, which writes the new
                            // selection.
                            toggle.setChecked(!toggle.isChecked());
                        } else if (model.getItemType() == SurveyQuestionType.RADIO.value) {
                            // The radio state is not written here: the row's own receiver checks
                            // its indicator, whose listener stores the answer, broadcasts again
                            // and calls onAnswerChanged. The second broadcast finds the indicator
                            // already checked, so no further change fires.
                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(BROADCAST_RADIO)
                                    .addCategory(model.getParentId())
                                    .putExtra(BROADCAST_ANSWER_KEY, model.getItemId()));
                        }
                    });
                });
    }
}
