/*
 * Lookup by conversation-type ordinal: GROUP maps to 1, PRIVATE to 2, and every other type stays 0
 * for a switch on the type.
 */
package app.chat.conversation;

import io.rong.imlib.model.Conversation;

public final class PrivateConversationSwitchMap {
    public static final int[] $SwitchMap$io$rong$imlib$model$Conversation$ConversationType = new int[Conversation.ConversationType.values().length];

    static {
        $SwitchMap$io$rong$imlib$model$Conversation$ConversationType[Conversation.ConversationType.GROUP.ordinal()] = 1;
        $SwitchMap$io$rong$imlib$model$Conversation$ConversationType[Conversation.ConversationType.PRIVATE.ordinal()] = 2;
    }
}
