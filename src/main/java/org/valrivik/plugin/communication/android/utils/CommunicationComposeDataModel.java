/*
 * Turns a draft reply into editable compose fields while keeping the reply itself for reference.
 * The constructor copies the subject, converts the body to plain line breaks, starts the addressee
 * search empty, copies the attachments into a new list and turns the addressee set into directory
 * entries. After that, the setters replace fields as the user edits, and the stored reply stays as
 * it was received.
 */
package org.valrivik.plugin.communication.android.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.valrivik.platform.android.utils.ListUtils;
import org.valrivik.platform.android.utils.StringUtils;
import org.valrivik.plugin.communication.thrift.CommAttachment;
import org.valrivik.plugin.communication.thrift.CommGetDraftReply;
import org.valrivik.plugin.communication.thrift.CommIdentifiableEntry;
import org.valrivik.plugin.directory.thrift.DirectoryEntry;

/**
 * A data model mirroring the data in the {@link CommGetDraftReply}.
 * <ul>
 *     <li>it is not parcelable</li>
 *     <li>it is converted from another thrift object, but {@link #getResponse} can be used to get the original canonical data</li>
 * </ul>
 */
public class CommunicationComposeDataModel {
    /**
     * Kept exactly as received; the editable fields below start from it and then change only
     * through their setters.
     */
    private final CommGetDraftReply response;

    private String subject;
    private String body;
    private String addresseeSearchQuery;
    private List<CommAttachment> attachments;
    private List<DirectoryEntry> directoryEntries;

    public CommunicationComposeDataModel(CommGetDraftReply response) {
        this.response = response;
        // The title is copied without null handling, unlike the body on the next line.
        subject = response.title;
        // A null body becomes empty, and each exact "<br>" becomes a newline, so "Hi<br>there"
        // becomes "Hi\nthere"; other spellings such as "<BR>" are left as they are.
        body = StringUtils.treatNullAsEmpty(response.body).replace("<br>", "\n");
        addresseeSearchQuery = "";
        // A new ArrayList, so adding to or removing from the list returned by getAttachments does
        // not change response.attachments.
        attachments = new ArrayList<>(ListUtils.treatNullAsEmpty(response.attachments));
        directoryEntries = convertToList(response.addressees);
    }

    public CommGetDraftReply getResponse() {
        return response;
    }

    public void setAddresseeSearchQuery(String addresseeSearchQuery) {
        this.addresseeSearchQuery = addresseeSearchQuery;
    }

    public String getAddresseeSearchQuery() {
        return addresseeSearchQuery;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * Stores the given list reference as it is, with no copy.
     */
    public void setDirectoryEntries(List<DirectoryEntry> directoryEntries) {
        this.directoryEntries = directoryEntries;
    }

    /**
     * Returns the live list, so callers edit the model's attachments directly.
     */
    public List<CommAttachment> getAttachments() {
        return attachments;
    }

    public List<DirectoryEntry> getDirectoryEntries() {
        return directoryEntries;
    }

    /**
     * Builds one DirectoryEntry per entry, copying id, title and subtitle and setting an empty
     * url; the list follows the set's iteration order, and a null set gives an empty list.
     */
    private List<DirectoryEntry> convertToList(Set<CommIdentifiableEntry> set) {
        List<DirectoryEntry> list = new ArrayList<>();
        if (set == null) {
            return list;
        }

        for (CommIdentifiableEntry entry : set) {
            list.add(new DirectoryEntry.Builder()
                    .id(entry.id)
                    .title(entry.title)
                    .subtitle(entry.subtitle)
                    .url("")
                    .build());
        }

        return list;
    }
}
