/*
 * Maps each Rong IM conversation type, by ordinal, to a switch case number: PRIVATE gives 1, GROUP
 * gives 2, and every other type reads 0.
 */
package app.message.tab;

import io.rong.imlib.model.Conversation;

/**
 * <pre>
 * ordinal lookup for switches over the conversation type
 * </pre>
 */
public final class ConversationTypeMap {
  /**
   * Sized from values(), so indexing with any type's ordinal() stays in range.
   */
  public static final int[] $SwitchMap$io$rong$imlib$model$Conversation$ConversationType = new int[Conversation.ConversationType.values().length];

  static {
    $SwitchMap$io$rong$imlib$model$Conversation$ConversationType[Conversation.ConversationType.PRIVATE.ordinal()] = 1;
    $SwitchMap$io$rong$imlib$model$Conversation$ConversationType[Conversation.ConversationType.GROUP.ordinal()] = 2;
  }
}
