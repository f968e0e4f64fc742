// A stand-in for RongCloud IM (io.rong.*), a chat SDK that no registry here serves. No server:
// a conversation as the 2.x kit's list shows it.
package io.rong.imkit.model;

import io.rong.imkit.userinfo.RongUserInfoManager;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;

public class UIConversation {
    private Conversation.ConversationType conversationType;
    private String conversationTargetId;
    private String conversationSenderId;
    private MessageContent messageContent;
    private String uiConversationTitle;
    private long uiConversationTime;
    private int unReadMessageCount;
    private boolean isTop;
    private Conversation.ConversationNotificationStatus notificationStatus;

    public static UIConversation obtain(Conversation conversation) {
        UIConversation ui = new UIConversation();
        ui.conversationType = conversation.getConversationType();
        ui.conversationTargetId = conversation.getTargetId();
        ui.conversationSenderId = conversation.getSenderUserId();
        ui.messageContent = conversation.getLatestMessage();
        ui.uiConversationTime = conversation.getSentTime();
        ui.unReadMessageCount = conversation.getUnreadMessageCount();
        ui.isTop = conversation.isTop();
        ui.notificationStatus = conversation.getNotificationStatus();
        String title = conversation.getConversationTitle();
        if (title == null && ui.conversationType == Conversation.ConversationType.GROUP) {
            Group group = RongUserInfoManager.getInstance().getGroupInfo(ui.conversationTargetId);
            if (group != null) title = group.getName();
        } else if (title == null) {
            UserInfo user = RongUserInfoManager.getInstance().getUserInfo(ui.conversationTargetId);
            if (user != null) title = user.getName();
        }
        ui.uiConversationTitle = title;
        return ui;
    }

    public Conversation.ConversationType getConversationType() { return conversationType; }
    public void setConversationType(Conversation.ConversationType type) { this.conversationType = type; }
    public String getConversationTargetId() { return conversationTargetId; }
    public void setConversationTargetId(String id) { this.conversationTargetId = id; }
    public String getConversationSenderId() { return conversationSenderId; }
    public void setConversationSenderId(String id) { this.conversationSenderId = id; }
    public MessageContent getMessageContent() { return messageContent; }
    public void setMessageContent(MessageContent content) { this.messageContent = content; }
    public String getUIConversationTitle() { return uiConversationTitle; }
    public void setUIConversationTitle(String title) { this.uiConversationTitle = title; }
    public long getUIConversationTime() { return uiConversationTime; }
    public int getUnReadMessageCount() { return unReadMessageCount; }
    public boolean isTop() { return isTop; }
    public Conversation.ConversationNotificationStatus getNotificationStatus() { return notificationStatus; }
}
