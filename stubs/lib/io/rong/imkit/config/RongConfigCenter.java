// A stand-in for RongCloud IM (io.rong.*), a chat SDK that no registry here serves. No server:
// the kit's settings: the conversation screen's message item providers, which draw each message
// whose type they take (the last one added that takes it wins).
package io.rong.imkit.config;

import java.util.ArrayList;
import java.util.List;

import io.rong.imkit.conversation.messgelist.provider.BaseMessageItemProvider;
import io.rong.imkit.model.UiMessage;

public class RongConfigCenter {

    public static class ConversationConfig {
        private final List<BaseMessageItemProvider<?>> providers = new ArrayList<>();

        public void addMessageProvider(BaseMessageItemProvider<?> provider) {
            providers.add(provider);
        }

        /** The provider that draws this message, or null when none takes its type. */
        public BaseMessageItemProvider<?> getMessageProvider(UiMessage message) {
            for (int i = providers.size() - 1; i >= 0; i--) {
                if (providers.get(i).isItemViewType(message)) return providers.get(i);
            }
            return null;
        }
    }

    private static final ConversationConfig CONVERSATION_CONFIG = new ConversationConfig();

    public static ConversationConfig conversationConfig() {
        return CONVERSATION_CONFIG;
    }
}
