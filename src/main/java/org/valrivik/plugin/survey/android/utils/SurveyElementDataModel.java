package org.valrivik.plugin.survey.android.utils;

import java.util.Vector;

import org.javatuples.Tuple;

/**
 * Immutable row model stored as an 11-value tuple. The getters read by position, so the order
 * given to super must match them.
 */
public class SurveyElementDataModel extends Tuple {

    /**
     * The number in each factory's first argument is the cell type that renderers use to pick a
     * layout. TextCellDefiner, for example, treats 17 as an answer text cell and 19 as a group
     * text cell.
     */
    public static SurveyElementDataModel forSpacer(final int amount) {
        // The spacer's size is held in the amount slot.
        return new SurveyElementDataModel(0, null, null, null, null, amount, 0, false, null, false, null);
    }

    public static SurveyElementDataModel forNoSelection(final String questionId, final String title, final boolean disabled) {
        return new SurveyElementDataModel(0, questionId, null, title, null, 0, 0, false, null, disabled, null);
    }

    public static SurveyElementDataModel forAnswerText(final String questionId, final String prompt, final int inputType, final int rowCount, final Vector<SurveySubelementDataModel> suggestions, final boolean disabled) {
        // The row count goes in the amount slot; TextCellDefiner uses it as the minimum line count
        // for cell type 17.
        return new SurveyElementDataModel(17, questionId, null, prompt, null, rowCount, inputType, disabled, suggestions, false, null);
    }

    public static SurveyElementDataModel forAnswerImage(final String questionId, final Vector<SurveySubelementDataModel> thumbnails, final boolean disabled) {
        return new SurveyElementDataModel(14, questionId, null, null, null, 0, 0, disabled, thumbnails, false, null);
    }

    /**
     * questionType is expected to be a SurveyQuestionType value such as RADIO or CHECKBOXES;
     * RadioCellDefiner shows a control only for those two.
     */
    public static SurveyElementDataModel forAnswerRadio(final String questionId, final String answerId, final String prompt, final String url, final int questionType, final boolean disabled, final boolean addOther) {
        return new SurveyElementDataModel(15, questionId, answerId, prompt, url, 0, questionType, disabled, null, addOther, null);
    }

    public static SurveyElementDataModel forAnswerDropdown(final String questionId, final int inputType, final String prompt, final Vector<SurveySubelementDataModel> answers, final String addOther, final boolean disabled, final boolean allowZeroAnswers) {
        // allowZeroAnswers goes in the flag slot, and addOther in the secondary text slot.
        return new SurveyElementDataModel(16, questionId, null, prompt, null, 0, inputType, disabled, answers, allowZeroAnswers, addOther);
    }

    public static SurveyElementDataModel forAnswerDateTime(final String questionId, final String prompt, final boolean disabled, final int type, final String placeholderEnd) {
        return new SurveyElementDataModel(23, questionId, null, prompt, null, 0, type, disabled, null, false, placeholderEnd);
    }

    public static SurveyElementDataModel forAnswerLink(final String questionId, final String answerId, final String prompt, final String url, final boolean disabled) {
        return new SurveyElementDataModel(18, questionId, answerId, prompt, url, 0, 0, disabled, null, false, null);
    }

    public static SurveyElementDataModel forQuestionError(final String prompt) {
        return new SurveyElementDataModel(13, null, null, prompt, null, 0, 0, false, null, false, null);
    }

    public static SurveyElementDataModel forQuestionTitle(final String questionId, final String prompt, final String url) {
        // The question id sits in the item id slot, not the parent slot, so getParentId is null
        // for titles.
        return new SurveyElementDataModel(11, null, questionId, prompt, url, 0, 0, false, null, false, null);
    }

    public static SurveyElementDataModel forQuestionSubtitle(final String prompt) {
        return new SurveyElementDataModel(12, null, null, prompt, null, 0, 0, false, null, false, null);
    }

    public static SurveyElementDataModel forGroupText(final String groupId, final String prompt, final int inputType, final Vector<SurveySubelementDataModel> suggestions, final boolean disabled, final String others) {
        // others lands in the secondary text slot. TextCellDefiner reads it as the linked question
        // type, such as RADIO or CHECKBOXES, to decide how typed text is stored.
        return new SurveyElementDataModel(19, groupId, null, prompt, null, 0, inputType, disabled, suggestions, false, others);
    }

    public static SurveyElementDataModel forGroupRadio(final String groupId, final String prompt, final Vector<SurveySubelementDataModel> options, final boolean disabled) {
        return new SurveyElementDataModel(20, groupId, null, prompt, null, 0, 0, disabled, options, false, null);
    }

    public static SurveyElementDataModel forLocation(final String questionId, final int questionType, final boolean disabled, final boolean supportsOther) {
        return new SurveyElementDataModel(24, questionId, null, null, null, 0, questionType, disabled, null, supportsOther, null);
    }

    public static SurveyElementDataModel forFormDescription(final String prompt) {
        return new SurveyElementDataModel(10, null, null, prompt, null, 0, 0, false, null, false, null);
    }

    public static SurveyElementDataModel forButton(final String action, final String title, final int style, final String titleOnSuccess) {
        // The action goes in the item id slot and the button style in the item type slot.
        return new SurveyElementDataModel(22, null, action, title, null, 0, style, false, null, false, titleOnSuccess);
    }

    /** Column 0. */
    public String getParentId() { return (String) getValue(0); }

    /**
     * Position 1, even though the constructor takes cellType first. super receives parentId first.
     */
    public int getCellType() { return (Integer) getValue(1); }

    public String getItemId() { return (String) getValue(2); }

    public String getText() { return (String) getValue(3); }

    public String getUrl() { return (String) getValue(4); }

    public int getAmount() { return (Integer) getValue(5); }

    public int getItemType() { return (Integer) getValue(6); }

    /**
     * Throws if the slot holds null. Every factory passes a real boolean.
     */
    public boolean getDisabled() { return (Boolean) getValue(7); }

    @SuppressWarnings("unchecked")
    public Vector<SurveySubelementDataModel> getVector() { return (Vector<SurveySubelementDataModel>) getValue(8); }

    public boolean getFlag() { return (Boolean) getValue(9); }

    public String getSecondaryText() { return (String) getValue(10); }

    private SurveyElementDataModel(
            final int cellType,
            final String parentId,
            final String itemId,
            final String format,
            final String url,
            final int amount,
            final int itemType,
            final boolean disabled,
            final Vector<SurveySubelementDataModel> vector,
            final boolean flag,
            final String placeholderEnd
    ) {
        // Argument order here is the tuple order the getters depend on.
        super(parentId, cellType, itemId, format, url, amount, itemType, disabled, vector, flag, placeholderEnd);
    }

    @Override
    public int getSize() { return 11; }
}
