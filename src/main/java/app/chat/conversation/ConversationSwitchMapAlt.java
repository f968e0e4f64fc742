/*
 * Lookup by conversation-type ordinal with the same numbering as its siblings: GROUP is 1, PRIVATE
 * is 2, and all other types read 0.
 */
package app.chat.conversation;

import io.rong.imlib.model.Conversation;

public final class ConversationSwitchMapAlt {
    public static final int[] $SwitchMap$io$rong$imlib$model$Conversation$ConversationType = new int[Conversation.ConversationType.values().length];

    static {
        $SwitchMap$io$rong$imlib$model$Conversation$ConversationType[Conversation.ConversationType.GROUP.ordinal()] = 1;
        $SwitchMap$io$rong$imlib$model$Conversation$ConversationType[Conversation.ConversationType.PRIVATE.ordinal()] = 2;
    }
}
