/*
 * Holds one sub-item of a row, such as an option, suggestion or thumbnail, as a four-slot tuple:
 * id, display text, URL and an onCheckedSubmit flag, each read back by position.
 */
package org.valrivik.plugin.survey.android.utils;

import org.javatuples.Tuple;

public class SurveySubelementDataModel extends Tuple {

    public SurveySubelementDataModel(final String id, final String value, final String url, final boolean onCheckedSubmit) {
        super(id, value, url, onCheckedSubmit);
    }

    /** Column 0. */
    public String getId() { return (String) getValue(0); }

    public String getText() { return (String) getValue(1); }

    public String getUrl() { return (String) getValue(2); }

    public boolean getOnCheckedSubmit() { return (Boolean) getValue(3); }

    @Override
    public int getSize() { return 4; }
}
