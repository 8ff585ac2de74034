/*
 * Part of the stand-in server: the communication plugin. It keeps drafts (saved, sent or
 * deleted), stores attachments and serves them back, and answers the other calls from its state.
 * Addressees are people of the directory's seed.
 */
package org.valrivik.standin;

import com.microsoft.thrifty.protocol.Protocol;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.valrivik.plugin.communication.thrift.CommAttachment;
import org.valrivik.plugin.communication.thrift.CommEntriesReply;
import org.valrivik.plugin.communication.thrift.CommEntryIdRequest;
import org.valrivik.plugin.communication.thrift.CommGetDraftReply;
import org.valrivik.plugin.communication.thrift.CommGetDraftRequest;
import org.valrivik.plugin.communication.thrift.CommGlobalSettingsReply;
import org.valrivik.plugin.communication.thrift.CommGlobalSettingsRequest;
import org.valrivik.plugin.communication.thrift.CommGroupSubscriptionRequest;
import org.valrivik.plugin.communication.thrift.CommIdentifiableEntry;
import org.valrivik.plugin.communication.thrift.CommMessageDetails;
import org.valrivik.plugin.communication.thrift.CommMessagePropertiesRequest;
import org.valrivik.plugin.communication.thrift.CommMessageReply;
import org.valrivik.plugin.communication.thrift.CommMessagesRequest;
import org.valrivik.plugin.communication.thrift.CommSaveDraftRequest;
import org.valrivik.plugin.communication.thrift.CommSearchRequest;
import org.valrivik.plugin.communication.thrift.CommStatusCode;
import org.valrivik.plugin.communication.thrift.CommStatusReply;
import org.valrivik.plugin.communication.thrift.CommTabsReply;
import org.valrivik.plugin.communication.thrift.CommTreeReply;
import org.valrivik.plugin.directory.thrift.DirectoryEntry;

public class CommunicationHandler implements StandInServer.Handler {

    private final Map<String, CommGetDraftReply> drafts = new ConcurrentHashMap<>();
    private final Map<String, byte[]> attachments = new ConcurrentHashMap<>();
    private final Map<String, String> attachmentNames = new ConcurrentHashMap<>();
    /** The messages sent, for the tests to look at. */
    public final List<CommSaveDraftRequest> sent = new CopyOnWriteArrayList<>();
    /** The drafts closed by leaving the screen. */
    public final List<String> closed = new CopyOnWriteArrayList<>();

    public CommunicationHandler() {
        drafts.put("d1", draft("Reading group", "Hello,<br>see you on Monday.", Collections.singleton(addressee("p1")),
                Collections.emptyList()));
    }

    private static CommIdentifiableEntry addressee(String id) {
        DirectoryEntry person = DirectoryHandler.find(id);
        return new CommIdentifiableEntry.Builder().id(id).title(person == null ? id : person.title)
                .subtitle(person == null ? null : person.subtitle).build();
    }

    private static CommGetDraftReply draft(String title, String body, Set<CommIdentifiableEntry> to, List<CommAttachment> files) {
        return new CommGetDraftReply.Builder().status(CommStatusCode.OK).title(title).body(body).addressees(to)
                .attachments(files).sender("Student <student@valrivik.example>").addresseeSearchDirectoryId("people")
                .language("en").build();
    }

    @Override
    public StandInServer.Reply call(String method, Protocol args, StandInServer.Exchange exchange) throws IOException {
        switch (method) {
            case "getDraft": {
                String id = StandInServer.readRequest(args, CommGetDraftRequest.ADAPTER).messageId;
                return new StandInServer.Reply(CommGetDraftReply.ADAPTER,
                        drafts.computeIfAbsent(id, ignored -> draft("", "", Collections.emptySet(), Collections.emptyList())));
            }
            case "saveDraft":
                return status(save(StandInServer.readRequest(args, CommSaveDraftRequest.ADAPTER)));
            case "getCommGlobalSettings":
                StandInServer.readArgs(args, Collections.emptyMap());
                return new StandInServer.Reply(CommGlobalSettingsReply.ADAPTER, new CommGlobalSettingsReply.Builder().status(CommStatusCode.OK).build());
            case "setCommGlobalSettings":
                StandInServer.readRequest(args, CommGlobalSettingsRequest.ADAPTER);
                return status(new CommStatusReply.Builder().status(CommStatusCode.OK).build());
            case "getCommTabs":
                StandInServer.readArgs(args, Collections.emptyMap());
                return new StandInServer.Reply(CommTabsReply.ADAPTER, new CommTabsReply.Builder().build());
            case "getCommMessages":
            case "getCommGroup":
                StandInServer.readRequest(args, CommMessagesRequest.ADAPTER);
                return entries();
            case "searchCommMessages":
            case "searchCommGroups":
                StandInServer.readRequest(args, CommSearchRequest.ADAPTER);
                return entries();
            case "getCommGroups":
                StandInServer.readArgs(args, Collections.emptyMap());
                return entries();
            case "getCommMessage": {
                StandInServer.readRequest(args, CommEntryIdRequest.ADAPTER);
                List<CommMessageDetails> messages = new ArrayList<>();
                for (CommSaveDraftRequest message : sent) {
                    messages.add(new CommMessageDetails.Builder().collapsed(messages.size() < sent.size() - 1).build());
                }
                return new StandInServer.Reply(CommMessageReply.ADAPTER, new CommMessageReply.Builder().status(CommStatusCode.OK)
                        .title("Sent messages").messages(messages).build());
            }
            case "updateCommMessageProperties":
                StandInServer.readRequest(args, CommMessagePropertiesRequest.ADAPTER);
                return status(new CommStatusReply.Builder().status(CommStatusCode.OK).build());
            case "updateCommGroupSubscription":
                StandInServer.readRequest(args, CommGroupSubscriptionRequest.ADAPTER);
                return status(new CommStatusReply.Builder().status(CommStatusCode.OK).build());
            case "browseCommGroups":
                StandInServer.readArgs(args, Collections.emptyMap());
                return new StandInServer.Reply(CommTreeReply.ADAPTER, new CommTreeReply.Builder().status(CommStatusCode.OK).build());
            default:
                return null;
        }
    }

    private StandInServer.Reply entries() {
        return new StandInServer.Reply(CommEntriesReply.ADAPTER, new CommEntriesReply.Builder().status(CommStatusCode.OK).build());
    }

    private static StandInServer.Reply status(CommStatusReply reply) {
        return new StandInServer.Reply(CommStatusReply.ADAPTER, reply);
    }

    private CommStatusReply save(CommSaveDraftRequest request) {
        if (Boolean.TRUE.equals(request.deleteDraft)) {
            drafts.remove(request.messageId);
            return new CommStatusReply.Builder().status(CommStatusCode.OK).build();
        }
        Set<CommIdentifiableEntry> to = new HashSet<>();
        for (String id : request.addressees == null ? Collections.<String>emptySet() : request.addressees) {
            to.add(addressee(id));
        }
        if (Boolean.TRUE.equals(request.sendMessage) && to.isEmpty()) {
            return new CommStatusReply.Builder().status(CommStatusCode.USER_ERROR).errorMessage("Add at least one addressee.").build();
        }
        List<CommAttachment> files = new ArrayList<>();
        for (String id : request.attachmentIds == null ? Collections.<String>emptyList() : request.attachmentIds) {
            files.add(new CommAttachment.Builder().id(id).name(attachmentNames.getOrDefault(id, id)).build());
        }
        if (Boolean.TRUE.equals(request.sendMessage)) {
            drafts.remove(request.messageId);
            sent.add(request);
        } else {
            drafts.put(request.messageId, draft(request.title, request.body, to, files));
            if (Boolean.TRUE.equals(request.closedDraft)) {
                closed.add(request.messageId);
            }
        }
        return new CommStatusReply.Builder().status(CommStatusCode.OK).build();
    }

    @Override
    public byte[] raw(String action, StandInServer.Exchange exchange) throws IOException {
        if ("upload_attachment".equals(action)) {
            String id = UUID.randomUUID().toString();
            attachments.put(id, exchange.body);
            attachmentNames.put(id, exchange.query.getOrDefault("name", id));
            return id.getBytes(StandardCharsets.US_ASCII);
        } else if ("download_attachment".equals(action)) {
            String id = exchange.query.get("id");
            exchange.setResponseHeader("Content-Disposition", "attachment; filename=\"" + attachmentNames.get(id) + "\"");
            return attachments.get(id);
        } else if ("download_message".equals(action)) {
            int index = Integer.parseInt(exchange.query.getOrDefault("id", "0"));
            CommSaveDraftRequest message = index < sent.size() ? sent.get(index) : null;
            return message == null ? null
                    : ("<html><body><h1>" + message.title + "</h1>" + message.body + "</body></html>").getBytes(StandardCharsets.UTF_8);
        }
        return null;
    }
}
