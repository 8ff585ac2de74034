package org.valrivik.plugin.survey.android.io;

import android.net.Uri;

import java.io.Serializable;
import java.util.Objects;

/**
 * A picture to upload as the answer to a question of a form. The Uri is kept as text, so the
 * request is Serializable.
 */
public class UploadPictureRequest implements Serializable {

    private final String formId;
    private final String file;

    public UploadPictureRequest(String formId, Uri file) {
        this.formId = formId;
        // A null file throws here. A null formId is accepted, and equals handles it.
        this.file = file.toString();
    }

    String getFormId() {
        return formId;
    }

    Uri getFile() {
        // Parsed again on every call.
        return Uri.parse(file);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UploadPictureRequest && Objects.equals(((UploadPictureRequest) o).formId, formId)
                && ((UploadPictureRequest) o).file.equals(file);
    }

    @Override
    public int hashCode() {
        return Objects.hash(formId, file);
    }
}
