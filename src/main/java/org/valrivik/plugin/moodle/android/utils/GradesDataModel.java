/*
 * Wraps a course-grades response that is fixed at construction, alongside a separate list of grade
 * cells that is set only through setItems.
 */
package org.valrivik.plugin.moodle.android.utils;

import java.util.List;

import org.valrivik.plugin.moodle.thrift.MoodleCourseGradesResponse2;

public class GradesDataModel {
    /**
     * This stays null until setItems is called, and getItems returns the stored list itself.
     */
    private List<GradeParamDataModel> items;

    private final MoodleCourseGradesResponse2 response;

    public GradesDataModel(MoodleCourseGradesResponse2 response) {
        this.response = response;
    }

    public List<GradeParamDataModel> getItems() {
        return items;
    }

    public void setItems(List<GradeParamDataModel> items) {
        this.items = items;
    }

    public MoodleCourseGradesResponse2 getResponse() {
        return response;
    }
}
