// A stand-in for RongCloud IM (io.rong.*), a chat SDK that no registry here serves. No server:
// a conversation as the 5.x kit's list shows it; mCore is the conversation itself.
package io.rong.imkit.conversationlist.model;

import android.content.Context;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;

import io.rong.imlib.model.Conversation;

public class BaseUiConversation {
    public Conversation mCore;
    public String mConversationTitle;
    public Uri mConversationPortrait;
    public Spannable mConversationContent = new SpannableString("");

    public BaseUiConversation(Context context, Conversation conversation) {
        this.mCore = conversation;
        this.mConversationTitle = conversation == null ? null : conversation.getConversationTitle();
    }
}
