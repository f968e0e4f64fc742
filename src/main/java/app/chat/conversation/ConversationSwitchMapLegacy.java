/*
 * Builds three identical lookup tables over Rong conversation types, each mapping GROUP's ordinal
 * to 1 and PRIVATE's to 2 and leaving every other type at 0. The first table is sized in its
 * declaration. The other two are final fields without an initializer, so the static block must
 * create each one before filling it.
 */
package app.chat.conversation;

import io.rong.imlib.model.Conversation;

public final class ConversationSwitchMapLegacy {
    public static final int[] $SwitchMap$io$rong$imlib$model$Conversation$ConversationType = new int[Conversation.ConversationType.values().length];
    public static final int[] $SwitchMap$io$rong$imlib$model$Conversation$ConversationType$;
    public static final int[] $SwitchMap$io$rong$imlib$model$Conversation$ConversationType$$;

    static {
        // The two constants are read once into locals and reused for all three tables.
        Conversation.ConversationType groupType = Conversation.ConversationType.GROUP;
        $SwitchMap$io$rong$imlib$model$Conversation$ConversationType[groupType.ordinal()] = 1;
        Conversation.ConversationType privateType = Conversation.ConversationType.PRIVATE;
        $SwitchMap$io$rong$imlib$model$Conversation$ConversationType[privateType.ordinal()] = 2;
        $SwitchMap$io$rong$imlib$model$Conversation$ConversationType$ = new int[Conversation.ConversationType.values().length];
        $SwitchMap$io$rong$imlib$model$Conversation$ConversationType$[groupType.ordinal()] = 1;
        $SwitchMap$io$rong$imlib$model$Conversation$ConversationType$[privateType.ordinal()] = 2;
        $SwitchMap$io$rong$imlib$model$Conversation$ConversationType$$ = new int[Conversation.ConversationType.values().length];
        $SwitchMap$io$rong$imlib$model$Conversation$ConversationType$$[groupType.ordinal()] = 1;
        $SwitchMap$io$rong$imlib$model$Conversation$ConversationType$$[privateType.ordinal()] = 2;
    }
}
