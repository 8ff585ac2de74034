/*
 * Prepares a message reply for display. The title, folder and buttons are copied by reference, and
 * each message is wrapped together with two per-message UI flags.
 */
package org.valrivik.plugin.communication.android.utils;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import java.util.List;

import org.valrivik.plugin.communication.thrift.CommMessageDetails;
import org.valrivik.plugin.communication.thrift.CommMessageFolder;
import org.valrivik.plugin.communication.thrift.CommMessageReply;
import org.valrivik.plugin.communication.thrift.CommTappableText;

public class CommunicationMessageDataModel {
    public String title;
    public CommMessageFolder folder;
    public List<CommTappableText> buttons;
    public List<MessageWrapper> messages;

    public CommunicationMessageDataModel(CommMessageReply reply) {
        title = reply.title;
        folder = reply.folder;
        buttons = reply.buttons;
        // One wrapper per message, in the reply's order.
        messages = Stream.of(reply.messages).map(MessageWrapper::new).collect(Collectors.toList());
    }

    public static class MessageWrapper {
        public CommMessageDetails messageDetails;
        /**
         * Starts from the server's collapsed flag; the UI can toggle it afterwards.
         */
        public boolean messageCollapsed;
        public boolean messageInfoExpanded;

        public MessageWrapper(CommMessageDetails messageDetails) {
            this.messageDetails = messageDetails;
            // collapsed is a nullable Boolean, so both null and false leave the message expanded.
            messageCollapsed = Boolean.TRUE.equals(this.messageDetails.collapsed);
            // Message info always starts hidden.
            messageInfoExpanded = false;
        }
    }
}
