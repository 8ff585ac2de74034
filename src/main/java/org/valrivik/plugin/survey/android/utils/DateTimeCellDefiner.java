/*
 * Draws a survey cell for date, time and date-time questions and edits its answer through picker
 * dialogs. The binder reads the current answer from the shared state by parent id and formats the
 * stored server string for display. A tap opens the matching picker. showDatePicker and
 * showTimePicker write the result back into the state's answers map as a one-element SurveyAnswer,
 * then run a callback that refreshes this cell's adapter position. For date-time questions the
 * date picker chains into the time picker, passing the chosen date as a prefix.
 */
package org.valrivik.plugin.survey.android.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.annimon.stream.function.Supplier;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.valrivik.platform.android.ui.Baker;
import org.valrivik.platform.android.ui.CellDefiner;
import org.valrivik.platform.android.utils.DateFormatUtils;
import org.valrivik.platform.android.utils.DialogUtils;
import org.valrivik.platform.android.utils.SimplerDateFormat;
import org.valrivik.plugin.survey.R;
import org.valrivik.plugin.survey.thrift.SurveyAnswer;
import org.valrivik.plugin.survey.thrift.SurveyQuestionType;

/**
 * Defines the logic for drawing the date/time cell.
 */
public class DateTimeCellDefiner extends CellDefiner<SurveyElementDataModel> {
    /**
     * These formats define how answers are stored: a date alone, a time alone, or both joined by
     * one space.
     */
    private static final SimplerDateFormat SERVER_DATE_FORMAT = new SimplerDateFormat("yyyy-MM-dd");
    private static final SimplerDateFormat SERVER_TIME_FORMAT = new SimplerDateFormat("HH:mm:ss");
    /**
     * Of the three formats, only this one is public.
     */
    public static final SimplerDateFormat SERVER_DATE_AND_TIME_FORMAT = new SimplerDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Constructor.
     *
     * @param context       The context used to fetch resources.
     * @param state         The supplier for up-to-date state.
     * @param recyclerView  The view whose adapter is refreshed after the answers change.
     * @param resources     The resources used to obtain text.
     */
    public DateTimeCellDefiner(
            final Context context,
            final Supplier<SurveyStateDataModel> state,
            final RecyclerView recyclerView,
            final Resources resources
    ) {
        // Reuses the dropdown cell layout, with the delete button and the triangle swapped by
        // answer state.
        super(Baker.of(R.layout.survey_2_answer_dropdown));
        setMainCellViewBinder((data, cell) -> {
            final TextView title = cell.findViewById(R.id.survey_2_answer_dropdown_title);
            // The title view is shown only when the element has secondary text, though its content
            // comes from getText.
            title.setVisibility(data.getSecondaryText() == null ? View.GONE : View.VISIBLE);
            title.setText(data.getText());
            final TextView text = cell.findViewById(R.id.survey_2_answer_dropdown_text);
            // A question with no entry in the answers map counts as unanswered and shows the
            // no-selection text in italics.
            final SurveyAnswer answer = state.get().getAnswers().get(data.getParentId());
            final List<String> list =
                    answer == null ? new ArrayList<>() : Stream.of(answer.answers).collect(Collectors.toList());
            text.setTypeface(null, list.isEmpty() ? Typeface.ITALIC : Typeface.NORMAL);
            final String none = resources.getString(R.string.survey_dropdown_noselection);
            // Only the first stored answer is shown. It is parsed with the format that matches the
            // item type: DATE uses the date format, TIME the time format, and any other type the
            // combined format.
            text.setText(list.isEmpty() ? none
                    : data.getItemType() == SurveyQuestionType.DATE.value ? DateFormatUtils.formatDate(
                            context,
                            SERVER_DATE_FORMAT.parse(list.get(0)).getTime()
                    )
                    : data.getItemType() == SurveyQuestionType.TIME.value ? DateFormatUtils.formatTime(
                            context,
                            SERVER_TIME_FORMAT.parse(list.get(0)).getTime())
                    : DateFormatUtils.formatDateTime(
                            context,
                            SERVER_DATE_AND_TIME_FORMAT.parse(list.get(0)).getTime())
            );
            // The delete button appears only once an answer exists, and the triangle only while
            // none does.
            cell.findViewById(R.id.survey_answer_dropdown_delete).setVisibility(list.isEmpty() ? View.GONE : View.VISIBLE);
            cell.findViewById(R.id.survey_2_answer_dropdown_triangle).setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
            cell.findViewById(R.id.survey_answer_dropdown_delete).setOnClickListener(v -> {
                // Deleting removes the whole answer entry and rebinds just this cell.
                state.get().getAnswers().remove(data.getParentId());
                recyclerView.getAdapter().notifyItemChanged(recyclerView.getChildAdapterPosition(cell));
            });
            final CardView background = cell.findViewById(R.id.survey_2_answer_dropdown_card);
            // Disabled cells are drawn grey, and the click handler below ignores their taps.
            final int backgroundColor = data.getDisabled() ? R.color.lighter_gray : R.color.background_floating;
            background.setCardBackgroundColor(ContextCompat.getColor(context, backgroundColor));
            background.setOnClickListener(v -> {
                if (data.getDisabled()) {
                    return;
                }
                // The list was captured at bind time; after any change the callback rebinds the
                // cell, which captures the new value.
                final String answerString = list.isEmpty() ? null : list.get(0);
                final Runnable callback =
                        () -> recyclerView.getAdapter().notifyItemChanged(recyclerView.getChildAdapterPosition(cell));
                // DATE opens only the date picker, TIME only the time picker with no date prefix,
                // and any other type opens the date picker in date-time mode.
                if (data.getItemType() == SurveyQuestionType.DATE.value) {
                    showDatePicker(context, data.getParentId(), state, callback, answerString, false);
                } else if (data.getItemType() == SurveyQuestionType.TIME.value) {
                    showTimePicker(context, data.getParentId(), state, callback, answerString, null);
                } else {
                    showDatePicker(context, data.getParentId(), state, callback, answerString, true);
                }
            });
        });
    }

    /**
     * The calendar starts at the current time, or at the stored answer when one exists, so the
     * picker opens on it.
     */
    static void showDatePicker(
            final Context context,
            final String parentId,
            final Supplier<SurveyStateDataModel> state,
            final Runnable callback,
            final String answer,
            final boolean isDateTimeFormat
    ) {
        final Calendar calendar = Calendar.getInstance();
        if (answer != null) {
            final Date date =
                    (isDateTimeFormat ? SERVER_DATE_AND_TIME_FORMAT : SERVER_DATE_FORMAT).parse(answer);
            calendar.setTime(date);
        }
        DialogUtils.showDatePicker(context, calendar, picked -> {
            // In date-time mode nothing is stored yet: the time part after the space of the old
            // answer preloads the time picker, and the picked date becomes the prefix written with
            // the time.
            if (isDateTimeFormat) {
                DateTimeCellDefiner.showTimePicker(
                        context,
                        parentId,
                        state,
                        callback,
                        answer == null ? null : answer.split(" ")[1],
                        SERVER_DATE_FORMAT.format(picked.getTime())
                );
            } else {
                // A date-only pick replaces any earlier answer with a one-element list.
                state.get().getAnswers().put(parentId, new SurveyAnswer.Builder()
                        .answers(Collections.singletonList(
                                SERVER_DATE_FORMAT.format(picked.getTime())
                        )).build());
                callback.run();
            }
        });
    }

    /**
     * datePrefix is null for time-only questions; for date-time questions it holds the already
     * formatted date.
     */
    static void showTimePicker(
            final Context context,
            final String parentId,
            final Supplier<SurveyStateDataModel> state,
            final Runnable callback,
            final String answer,
            final String datePrefix
    ) {
        final Calendar calendar = Calendar.getInstance();
        if (answer != null) {
            // The stored time string preloads the picker; it must match the time format.
            final Date date = SERVER_TIME_FORMAT.parse(answer);
            calendar.setTime(date);
        }
        DialogUtils.showTimePicker(context, calendar, picked -> {
            // A prefix in the date format plus a space plus the time in the time format gives
            // exactly the combined format that the binder and showDatePicker parse.
            final String newAnswer = datePrefix != null
                    ? datePrefix + " " + SERVER_TIME_FORMAT.format(picked.getTime())
                    : SERVER_TIME_FORMAT.format(picked.getTime());
            state.get().getAnswers().put(parentId, new SurveyAnswer.Builder()
                    .answers(Collections.singletonList(newAnswer)).build());
            callback.run();
        });
    }
}
