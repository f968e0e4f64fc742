// A stand-in for RongCloud IM (io.rong.*), a chat SDK that no registry here serves. No server:
// the kit's context: holds the listeners the app set on RongIM.
package io.rong.imkit;

public class RongContext {
    private static final RongContext INSTANCE = new RongContext();

    private RongIM.ConversationClickListener conversationClickListener;
    private RongIM.ConversationBehaviorListener conversationBehaviorListener;
    private RongIM.ConversationListBehaviorListener conversationListBehaviorListener;

    public static RongContext getInstance() {
        return INSTANCE;
    }

    public RongIM.ConversationClickListener getConversationClickListener() { return conversationClickListener; }

    public void setConversationClickListener(RongIM.ConversationClickListener listener) { this.conversationClickListener = listener; }

    public RongIM.ConversationBehaviorListener getConversationBehaviorListener() { return conversationBehaviorListener; }

    public void setConversationBehaviorListener(RongIM.ConversationBehaviorListener listener) { this.conversationBehaviorListener = listener; }

    public RongIM.ConversationListBehaviorListener getConversationListBehaviorListener() { return conversationListBehaviorListener; }

    public void setConversationListBehaviorListener(RongIM.ConversationListBehaviorListener listener) { this.conversationListBehaviorListener = listener; }
}
