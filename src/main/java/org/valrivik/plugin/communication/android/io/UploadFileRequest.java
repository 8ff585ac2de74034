/*
 * Immutable pair of a message id and the Uri of a file to attach, read by UploadFileCall through
 * its package-private getters. Equality and hash use both values, so two requests for the same
 * file and message are equal.
 */
package org.valrivik.plugin.communication.android.io;

import android.net.Uri;

import java.util.Objects;

/**
 * A local file to attach to a draft message.
 */
public class UploadFileRequest {

    private final String messageId;
    private final Uri file;

    public UploadFileRequest(String messageId, Uri file) {
        this.messageId = messageId;
        this.file = file;
    }

    String getMessageId() {
        return messageId;
    }

    Uri getFile() {
        return file;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UploadFileRequest && Objects.equals(((UploadFileRequest) o).messageId, messageId)
                && ((UploadFileRequest) o).file.equals(file);
    }

    @Override
    public int hashCode() {
        return Objects.hash(messageId, file);
    }
}
