// A stand-in for RongCloud IM (io.rong.*), a chat SDK that no registry here serves. No server:
// the kit's settings: the conversation screen's message item providers, which draw each message
// whose type they take (the last one added that takes it wins), and the 2.x kit's message templates,
// one per message type.
package io.rong.imkit.config;

import java.util.ArrayList;
import java.util.List;

import io.rong.imkit.conversation.messgelist.provider.BaseMessageItemProvider;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UiMessage;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.model.MessageContent;

public class RongConfigCenter {

    public static class ConversationConfig {
        private final List<BaseMessageItemProvider<?>> providers = new ArrayList<>();

        public void addMessageProvider(BaseMessageItemProvider<?> provider) {
            providers.add(provider);
        }

        private final java.util.Map<Class<?>, IContainerItemProvider.MessageProvider<?>> templates = new java.util.HashMap<>();

        /** A 2.x provider (RongIM.registerMessageTemplate), for the type its @ProviderTag names. */
        public void addMessageTemplate(IContainerItemProvider.MessageProvider<?> provider) {
            templates.put(provider.getClass().getAnnotation(ProviderTag.class).messageContent(), provider);
        }

        /** The 2.x provider that draws this content, or null. */
        public IContainerItemProvider.MessageProvider<?> getMessageTemplate(MessageContent content) {
            return content == null ? null : templates.get(content.getClass());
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
