// A stand-in for RongCloud IM (io.rong.*), a chat SDK that no registry here serves. No server:
// holds the extension config that decides a conversation's "+" panel entries.
package io.rong.imkit.conversation.extension;

import java.util.List;

import io.rong.imkit.conversation.extension.component.plugin.IPluginModule;
import io.rong.imlib.model.Conversation;

public class RongExtensionManager {
    private static final RongExtensionManager INSTANCE = new RongExtensionManager();

    private DefaultExtensionConfig extensionConfig = new DefaultExtensionConfig();

    public static RongExtensionManager getInstance() {
        return INSTANCE;
    }

    public void setExtensionConfig(DefaultExtensionConfig config) {
        this.extensionConfig = config;
    }

    public DefaultExtensionConfig getExtensionConfig() {
        return extensionConfig;
    }

    /** The "+" panel entries of a conversation, as the config gives them. */
    public List<IPluginModule> getPluginModules(Conversation.ConversationType type, String targetId) {
        return extensionConfig.getPluginModules(type, targetId);
    }
}
