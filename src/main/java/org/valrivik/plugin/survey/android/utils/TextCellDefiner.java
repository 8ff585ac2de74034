/*
 * Binds a text input row for answer-text and group-text cells and writes typed text into the
 * shared answer map, but only while the field has focus. When the row is linked to a question
 * through its secondary text, CHECKBOXES keeps the checked options plus one free-text value. RADIO
 * replaces the answer, broadcasts the text so the radio rows uncheck, and clears the field when a
 * predefined option is broadcast. Unlinked rows store the text as a single answer and may offer
 * suggestions.
 */
package org.valrivik.plugin.survey.android.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.annimon.stream.function.Supplier;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.valrivik.platform.android.ui.Baker;
import org.valrivik.platform.android.ui.CellDefiner;
import org.valrivik.plugin.survey.R;
import org.valrivik.plugin.survey.android.SurveyMainFragment;
import org.valrivik.plugin.survey.thrift.SurveyAnswer;
import org.valrivik.plugin.survey.thrift.SurveyQuestionType;
import org.valrivik.plugin.survey.thrift.SurveyTextInputType;

import timber.log.Timber;

public class TextCellDefiner extends CellDefiner<SurveyElementDataModel> {

    /**
     * Read on every bind and every keystroke, so writes always go to the current state object.
     */
    private Supplier<SurveyStateDataModel> state;

    public TextCellDefiner(final Context context, final Supplier<SurveyStateDataModel> state, final Baker.Iface baker) {
        super(baker);
        this.state = state;
        this.setMainCellViewBinder((model, view) -> {
            final TextView textView = view.findViewById(R.id.survey_2_answer_text_input);

            /* For big text views (answer text cells). */
            final int minLines = model.getCellType() == SurveyMainFragment.CELL_TYPE_ANSWER_TEXT ? model.getAmount() : 1;
            textView.setMinLines(minLines);
            textView.setMaxLines(minLines == 1 ? 1 : Integer.MAX_VALUE);

            // findByValue may return null for an unknown value, which convertInputType logs.
            final int inputType = convertInputType(SurveyTextInputType.findByValue(model.getItemType()));
            textView.setInputType(minLines > 1 ? InputType.TYPE_TEXT_FLAG_MULTI_LINE | inputType : inputType);
            textView.setEnabled(!model.getDisabled());

            /* Group text cells show the prompt on the wrapper. */
            if (model.getCellType() == SurveyMainFragment.CELL_TYPE_GROUP_TEXT) {
                ((TextInputLayout)view.findViewById(R.id.survey_2_answer_text_input_wrapper)).setHint(model.getText());
            } else {
                textView.setHint(model.getText());
            }

            /* It is possible to initialize the data-model without any known answer. */
            final SurveyAnswer answer = state.get().getAnswers().get(model.getParentId());
            // A copy, so removing options below does not change the stored answer.
            final List<String> linkedAnswers = answer == null ? new LinkedList<>() : new LinkedList<>(answer.answers);

            // Option ids are collected only for linked rows with a non-empty vector; otherwise the
            // set is empty.
            final Set<String> options =
                    model.getSecondaryText() == null
                    || model.getVector() == null || model.getVector().isEmpty()
                    ? new HashSet<>()
                    : Stream.of(model.getVector()).map(SurveySubelementDataModel::getId).collect(Collectors.toSet());
            // Leaves only free text. Example: stored answers [opt1, "hello"] with options {opt1}
            // gives ["hello"], which the field shows.
            linkedAnswers.removeAll(options);

            textView.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    // A fresh watcher is attached on each focus gain, so text set while unfocused,
                    // including the initial text below, writes nothing.
                    final TextListener listener = new TextListener();
                    listener.setSelectedQuestion(model.getParentId(), model.getSecondaryText(), options, context);
                    textView.addTextChangedListener(listener);

                    /* Kept in the tag so it can be removed when the focus is lost. */
                    view.setTag(listener);

                } else {
                    // The watcher sits in the row view's tag, while the radio receiver sits in the
                    // text view's tag.
                    final TextListener listener = (TextListener) view.getTag();
                    if (listener != null)
                        textView.removeTextChangedListener(listener);
                }
            });
            // Shows the first free-text answer, or clears the field.
            textView.setText(linkedAnswers.size() > 0 ? linkedAnswers.get(0) : null);

            /* Auto-completion from the suggestions when the field is not linked to a parent question. */
            final ArrayAdapter adapter =
                    model.getSecondaryText() == null && model.getVector() != null
                    ? new ArrayAdapter<>(
                    context,
                    android.R.layout.simple_dropdown_item_1line,
                    Stream.of(model.getVector()).map(SurveySubelementDataModel::getText).collect(Collectors.toList()))
                    : null;
            ((MaterialAutoCompleteTextView)textView).setAdapter(adapter);

            /* Unregister the receiver of a previously bound model, since views are recycled. When the
               field is linked to a radio question, its text is cleared whenever one of the predefined
               options gets selected. */
            BroadcastReceiver receiver = (BroadcastReceiver)textView.getTag();
            // Views are recycled, so a receiver from the previous model is unregistered before a
            // new one is chosen.
            if (receiver != null) LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);

            // Only RADIO-linked rows listen; for any other row the tag becomes null.
            receiver = SurveyQuestionType.RADIO.name().equals(model.getSecondaryText()) ? new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    /* One of the predefined options was selected: clear the text. */
                    if (options.contains(intent.getStringExtra(RadioCellDefiner.BROADCAST_ANSWER_KEY))) {
                        textView.post(() -> {
                            // Dropping focus first removes the watcher, so clearing the text does
                            // not store an empty answer or broadcast null, which would uncheck the
                            // option just selected.
                            textView.clearFocus();
                            textView.setText(null);
                        });
                    }
                }
            } : null;
            if (receiver != null) {
                // Scoped by category to the linked question, as the radio rows are.
                final IntentFilter filter = new IntentFilter(RadioCellDefiner.BROADCAST_RADIO);
                filter.addCategory(model.getParentId());
                LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
            }
            textView.setTag(receiver);
        });
    }

    /**
     * Maps the survey input type to Android input flags; null or an unhandled value is logged and
     * gives 0, InputType.TYPE_NULL.
     */
    private static int convertInputType(final SurveyTextInputType inputType) {
        if (inputType == null) {
            Timber.e("Unknown input type");
            return 0;
        }
        switch (inputType) {
            case NUMBER:
                return InputType.TYPE_CLASS_NUMBER;
            case DECIMAL:
                return InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER;
            case PASSWORD:
                return InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT;
            case PHONE:
                return InputType.TYPE_CLASS_PHONE;
            case EMAIL:
                return InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT;
            case URL:
                return InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_CLASS_TEXT;
            case CAPITALIZE_CHARACTERS:
                return InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_CLASS_TEXT;
            case CAPITALIZE_SENTENCES:
                return InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT;
            case CAPITALIZE_WORDS:
                return InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_CLASS_TEXT;
            case CAPITALIZE_NOTHING:
                return InputType.TYPE_CLASS_TEXT;
            default:
                Timber.e("Unknown input type");
                return 0;
        }
    }

    /**
     * setSelectedQuestion must be called before the watcher is attached, because every field it
     * reads is set there.
     */
    private class TextListener implements TextWatcher {

        private String currentQuestionId;
        private String type;
        private Set<String> options;
        private Context context;

        public void setSelectedQuestion(final String currentQuestionId, final String type, final Set<String> options, final Context context) {
            this.currentQuestionId = currentQuestionId;
            this.type = type;
            this.options = options;
            this.context = context;
        }

        @Override
        public void onTextChanged(final CharSequence s, int start, int before, int count) {
            if (SurveyQuestionType.CHECKBOXES.name().equals(this.type)) {
                /* Make a copy of the latest answer, and modify it. This keeps the other selected
                 * checkboxes. */
                final SurveyAnswer answer = TextCellDefiner.this.state.get().getAnswers().get(this.currentQuestionId);
                // Example: stored [opt1, opt2, "old"] with options {opt1, opt2, opt3} gives [opt1,
                // opt2] after retainAll, then typing "new" adds it; an empty field leaves only the
                // options.
                final Set<String> selection = answer == null ? new HashSet<>() : new HashSet<>(answer.answers);

                /* Remove previously added result. */
                selection.retainAll(this.options);

                /* Add back the new value. */
                if (s.length() > 0) selection.add(s.toString());

                TextCellDefiner.this.state.get().getAnswers().put(
                        this.currentQuestionId,
                        new SurveyAnswer.Builder()
                                .answers(new ArrayList<>(selection))
                                .build());
            }

            else if (SurveyQuestionType.RADIO.name().equals(this.type)) {
                /* Write the result to the radiobutton group. */
                final List<String> selection = s.length() > 0 ? Collections.singletonList(s.toString()) : Collections.emptyList();
                TextCellDefiner.this.state.get().getAnswers().put(
                        this.currentQuestionId,
                        new SurveyAnswer.Builder()
                                .answers(selection)
                                .build());

                /* Inform all the children that this radiobutton group has changed value. */
                LocalBroadcastManager.getInstance(this.context).sendBroadcast(
                        new Intent(RadioCellDefiner.BROADCAST_RADIO)
                                .addCategory(this.currentQuestionId)
                                .putExtra(RadioCellDefiner.BROADCAST_ANSWER_KEY, s.length() > 0 ? s.toString() : null));

            }

            /* Plain text question: a single answer, or none when the text is empty. */
            else {
                final List<String> sequence = s.length() == 0 ? Collections.emptyList() : Collections.singletonList(s.toString());
                TextCellDefiner.this.state.get().getAnswers().put(
                        this.currentQuestionId,
                        new SurveyAnswer.Builder()
                                .answers(sequence)
                                .build());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }
    }
}
