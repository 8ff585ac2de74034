/*
 * Value object that identifies one page thumbnail by document id and page. equals and hashCode
 * compare both fields, so two requests for the same page of the same document are equal.
 */
package org.valrivik.plugin.cloudprint.android.io;

/**
 * One page of an uploaded document, counted from 1.
 */
public class DownloadThumbRequest {

    private final long documentId;
    private final int page;

    public DownloadThumbRequest(long documentId, int page) {
        this.documentId = documentId;
        this.page = page;
    }

    /**
     * Package-private, so only classes in this package can read it.
     */
    long getDocumentId() {
        return documentId;
    }

    int getPage() {
        return page;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DownloadThumbRequest && ((DownloadThumbRequest) o).documentId == documentId
                && ((DownloadThumbRequest) o).page == page;
    }

    @Override
    public int hashCode() {
        // Combines both fields: document 1, page 2 gives 1 * 31 + 2 = 33.
        return Long.hashCode(documentId) * 31 + page;
    }
}
