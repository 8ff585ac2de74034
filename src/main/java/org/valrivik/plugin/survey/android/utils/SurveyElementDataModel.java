/*
 * Describes one row of the survey list as an 11-slot tuple with no setters. Static factories fill
 * the slots for each cell type, and generic slots such as amount, item type, flag and secondary
 * text take a different meaning per type. The getters cast each slot by position, so a getter
 * reads whatever the factory of that cell type placed there.
 */
package org.valrivik.plugin.survey.android.utils;

import java.util.Vector;

import org.javatuples.Tuple;
import org.valrivik.plugin.survey.android.SurveyMainFragment;

public class SurveyElementDataModel extends Tuple {

    /**
     * Each factory's first argument is the cell type that renderers use to pick a layout; 0 is a
     * spacer, or the no-selection row of a dropdown dialog.
     */
    public static SurveyElementDataModel forSpacer(final int amount) {
        // A spacer carries only its size, in the amount slot.
        return new SurveyElementDataModel(0, null, null, null, null, amount, 0, false, null, false, null);
    }

    public static SurveyElementDataModel forNoSelection(final String questionId, final String title, final boolean disabled) {
        // The disabled argument lands in the flag slot, so this row's getDisabled is false and
        // getFlag holds the value passed.
        return new SurveyElementDataModel(0, questionId, null, title, null, 0, 0, false, null, disabled, null);
    }

    public static SurveyElementDataModel forAnswerText(final String questionId, final String prompt, final int inputType, final int rowCount, final Vector<SurveySubelementDataModel> suggestions, final boolean disabled) {
        // The row count goes in the amount slot; TextCellDefiner uses it as the minimum line count
        // of an answer text cell.
        return new SurveyElementDataModel(SurveyMainFragment.CELL_TYPE_ANSWER_TEXT, questionId, null, prompt, null, rowCount, inputType, disabled, suggestions, false, null);
    }

    /**
     * The thumbnails go in the vector slot; no option id or URL is stored.
     */
    public static SurveyElementDataModel forAnswerImage(final String questionId, final Vector<SurveySubelementDataModel> thumbnails, final boolean disabled) {
        return new SurveyElementDataModel(SurveyMainFragment.CELL_TYPE_ANSWER_IMAGE, questionId, null, null, null, 0, 0, disabled, thumbnails, false, null);
    }

    /**
     * The question type (RADIO or CHECKBOXES value) goes in the item type slot, where
     * RadioCellDefiner compares it, and onCheckedSubmit goes in the flag slot.
     */
    public static SurveyElementDataModel forAnswerRadio(final String questionId, final String answerId, final String prompt, final String url, final int questionType, final boolean disabled, final boolean onCheckedSubmit) {
        return new SurveyElementDataModel(SurveyMainFragment.CELL_TYPE_ANSWER_RADIO, questionId, answerId, prompt, url, 0, questionType, disabled, null, onCheckedSubmit, null);
    }

    public static SurveyElementDataModel forAnswerDropdown(final String questionId, final int inputType, final String prompt, final Vector<SurveySubelementDataModel> answers, final String title, final boolean disabled, final boolean showTitle) {
        // showTitle goes in the flag slot, and the title in the secondary text slot.
        return new SurveyElementDataModel(SurveyMainFragment.CELL_TYPE_ANSWER_DROPDOWN, questionId, null, prompt, null, 0, inputType, disabled, answers, showTitle, title);
    }

    /**
     * The date/time type uses the item type slot and placeholderEnd the secondary text slot.
     */
    public static SurveyElementDataModel forAnswerDateTime(final String questionId, final String prompt, final boolean disabled, final int type, final String placeholderEnd) {
        return new SurveyElementDataModel(SurveyMainFragment.CELL_TYPE_DATE_AND_TIME, questionId, null, prompt, null, 0, type, disabled, null, false, placeholderEnd);
    }

    /**
     * Link rows store the answer id as item id beside the URL.
     */
    public static SurveyElementDataModel forAnswerLink(final String questionId, final String answerId, final String prompt, final String url, final boolean disabled) {
        return new SurveyElementDataModel(SurveyMainFragment.CELL_TYPE_ANSWER_LINK, questionId, answerId, prompt, url, 0, 0, disabled, null, false, null);
    }

    /**
     * Error rows carry only text, so getParentId and getItemId return null.
     */
    public static SurveyElementDataModel forQuestionError(final String prompt) {
        return new SurveyElementDataModel(SurveyMainFragment.CELL_TYPE_QUESTION_ERROR, null, null, prompt, null, 0, 0, false, null, false, null);
    }

    /**
     * The question id is placed in the item id slot, not the parent slot, so getParentId returns
     * null for a title row.
     */
    public static SurveyElementDataModel forQuestionTitle(final String questionId, final String prompt, final String url) {
        return new SurveyElementDataModel(SurveyMainFragment.CELL_TYPE_QUESTION_TITLE, null, questionId, prompt, url, 0, 0, false, null, false, null);
    }

    public static SurveyElementDataModel forQuestionSubtitle(final String prompt) {
        return new SurveyElementDataModel(SurveyMainFragment.CELL_TYPE_QUESTION_SUBTITLE, null, null, prompt, null, 0, 0, false, null, false, null);
    }

    public static SurveyElementDataModel forGroupText(final String groupId, final String prompt, final int inputType, final Vector<SurveySubelementDataModel> suggestions, final boolean disabled, final String linkedQuestionType) {
        // The linked question type lands in the secondary text slot. TextCellDefiner reads it, such
        // as RADIO or CHECKBOXES, to decide how typed text is stored.
        return new SurveyElementDataModel(SurveyMainFragment.CELL_TYPE_GROUP_TEXT, groupId, null, prompt, null, 0, inputType, disabled, suggestions, false, linkedQuestionType);
    }

    /**
     * The options go in the vector slot.
     */
    public static SurveyElementDataModel forGroupRadio(final String groupId, final String prompt, final Vector<SurveySubelementDataModel> options, final boolean disabled) {
        return new SurveyElementDataModel(SurveyMainFragment.CELL_TYPE_GROUP_RADIO, groupId, null, prompt, null, 0, 0, disabled, options, false, null);
    }

    /**
     * supportsOther goes in the flag slot and the question type in the item type slot.
     */
    public static SurveyElementDataModel forLocation(final String questionId, final int questionType, final boolean disabled, final boolean supportsOther) {
        return new SurveyElementDataModel(SurveyMainFragment.CELL_TYPE_LOCATION, questionId, null, null, null, 0, questionType, disabled, null, supportsOther, null);
    }

    public static SurveyElementDataModel forFormDescription(final String prompt) {
        return new SurveyElementDataModel(SurveyMainFragment.CELL_TYPE_FORM_DESCRIPTION, null, null, prompt, null, 0, 0, false, null, false, null);
    }

    /**
     * Button rows store the action as item id, the style in the item type slot and the
     * confirmation text in the secondary text slot.
     */
    public static SurveyElementDataModel forButton(final String action, final String title, final int style, final String confirmation) {
        return new SurveyElementDataModel(SurveyMainFragment.CELL_TYPE_BUTTON, null, action, title, null, 0, style, false, null, false, confirmation);
    }

    /** Column 0. */
    public String getParentId() { return (String) getValue(0); }

    /**
     * Slot 1, because the constructor passes parentId ahead of cellType to the tuple.
     */
    public int getCellType() { return (Integer) getValue(1); }

    public String getItemId() { return (String) getValue(2); }

    public String getText() { return (String) getValue(3); }

    public String getUrl() { return (String) getValue(4); }

    /**
     * Unboxes slot 5; every factory passes an int there, so it is never null.
     */
    public int getAmount() { return (Integer) getValue(5); }

    public int getItemType() { return (Integer) getValue(6); }

    public boolean getDisabled() { return (Boolean) getValue(7); }

    /**
     * Unchecked cast of slot 8, which is null for rows built without a vector.
     */
    @SuppressWarnings("unchecked")
    public Vector<SurveySubelementDataModel> getVector() { return (Vector<SurveySubelementDataModel>) getValue(8); }

    public boolean getFlag() { return (Boolean) getValue(9); }

    public String getSecondaryText() { return (String) getValue(10); }

    private SurveyElementDataModel(
            final int cellType,
            final String parentId,
            final String itemId,
            final String text,
            final String url,
            final int amount,
            final int itemType,
            final boolean disabled,
            final Vector<SurveySubelementDataModel> vector,
            final boolean flag,
            final String secondaryText
    ) {
        // Slot order follows this call, not the parameter order: parent id 0, cell type 1, then
        // the rest as listed.
        super(parentId, cellType, itemId, text, url, amount, itemType, disabled, vector, flag, secondaryText);
    }

    /**
     * Matches the eleven values passed to the tuple.
     */
    @Override
    public int getSize() { return 11; }
}
