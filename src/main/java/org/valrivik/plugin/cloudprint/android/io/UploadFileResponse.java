package org.valrivik.plugin.cloudprint.android.io;

/**
 * The server's id of an uploaded document.
 */
public class UploadFileResponse {

    /**
     * Parsed from the text body of the upload response.
     */
    private final long documentId;

    public UploadFileResponse(long documentId) {
        this.documentId = documentId;
    }

    public long getDocumentId() {
        return documentId;
    }
}
