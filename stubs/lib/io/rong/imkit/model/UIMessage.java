// A stand-in for RongCloud IM (io.rong.*), a chat SDK that no registry here serves. No server:
// a message as the 2.x kit's list shows it.
package io.rong.imkit.model;

import android.text.SpannableStringBuilder;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.TextMessage;

public class UIMessage {
    private Message message;
    private SpannableStringBuilder textMessageContent;

    public static UIMessage obtain(Message message) {
        UIMessage ui = new UIMessage();
        ui.message = message;
        if (message.getContent() instanceof TextMessage) {
            String text = ((TextMessage) message.getContent()).getContent();
            ui.textMessageContent = new SpannableStringBuilder(text == null ? "" : text);
        }
        return ui;
    }

    public Message getMessage() { return message; }
    public void setMessage(Message message) { this.message = message; }
    public MessageContent getContent() { return message.getContent(); }
    public void setContent(MessageContent content) { message.setContent(content); }
    public Message.MessageDirection getMessageDirection() { return message.getMessageDirection(); }
    public Conversation.ConversationType getConversationType() { return message.getConversationType(); }
    public String getTargetId() { return message.getTargetId(); }
    public String getObjectName() { return message.getObjectName(); }
    public String getSenderUserId() { return message.getSenderUserId(); }
    public int getMessageId() { return message.getMessageId(); }
    public long getSentTime() { return message.getSentTime(); }
    public UserInfo getUserInfo() { return message.getContent() == null ? null : message.getContent().getUserInfo(); }
    public SpannableStringBuilder getTextMessageContent() { return textMessageContent; }
    public void setTextMessageContent(SpannableStringBuilder text) { this.textMessageContent = text; }
}
