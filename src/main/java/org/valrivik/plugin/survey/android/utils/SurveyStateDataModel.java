/*
 * Holds the mutable state of one loaded form: the response, the row list, the chosen form and a
 * map of answers keyed by question id. Cell definers reach it through a supplier and replace map
 * entries as the user answers. The refresh time is fixed when the object is built.
 */
package org.valrivik.plugin.survey.android.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.valrivik.plugin.survey.thrift.SurveyAnswer;
import org.valrivik.plugin.survey.thrift.SurveyForm;
import org.valrivik.plugin.survey.thrift.SurveyFormResponse;

public class SurveyStateDataModel {

    private List<SurveyElementDataModel> items;
    /**
     * Returned as is, so callers put answers directly into this map.
     */
    private final Map<String, SurveyAnswer> answers = new HashMap<>();
    private final SurveyFormResponse response;
    private final Long refreshAt;

    /** Not known at construction time; set later. */
    private SurveyForm form;

    public SurveyStateDataModel(final SurveyFormResponse response) {
        this.response = response;
        // Example: reloadAfterMillis 60000 gives now + 60000; it stays null when the form sets no
        // reload.
        this.refreshAt = response.form.reloadAfterMillis != null
                ? Long.valueOf(System.currentTimeMillis() + response.form.reloadAfterMillis)
                : null;
    }

    public List<SurveyElementDataModel> getItems() {
        return items;
    }

    public void setItems(List<SurveyElementDataModel> items) {
        this.items = items;
    }

    public Map<String, SurveyAnswer> getAnswers() {
        return answers;
    }

    /**
     * Later maps override earlier ones for the same question id; null maps are skipped.
     */
    public void addAnswers(final Map<String, SurveyAnswer>... mapsOfAnswers) {
        for (final Map<String, SurveyAnswer> answersMap : mapsOfAnswers) {
            if (answersMap != null) {
                this.answers.putAll(answersMap);
            }
        }
    }

    public void clearAnswers() {
        this.answers.clear();
    }

    public SurveyForm getForm() {
        return form;
    }

    public void setForm(final SurveyForm form) {
        this.form = form;
    }

    public SurveyFormResponse getResponse() {
        return response;
    }

    public Long getRefreshAt() {
        return refreshAt;
    }
}
