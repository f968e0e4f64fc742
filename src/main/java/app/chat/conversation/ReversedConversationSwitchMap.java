/*
 * Lookup by conversation-type ordinal with the numbers swapped from the sibling tables: PRIVATE is
 * 1 and GROUP is 2, so their case numbers cannot be mixed.
 */
package app.chat.conversation;

import io.rong.imlib.model.Conversation;

public final class ReversedConversationSwitchMap {
    public static final int[] $SwitchMap$io$rong$imlib$model$Conversation$ConversationType = new int[Conversation.ConversationType.values().length];

    static {
        $SwitchMap$io$rong$imlib$model$Conversation$ConversationType[Conversation.ConversationType.PRIVATE.ordinal()] = 1;
        $SwitchMap$io$rong$imlib$model$Conversation$ConversationType[Conversation.ConversationType.GROUP.ordinal()] = 2;
    }
}
