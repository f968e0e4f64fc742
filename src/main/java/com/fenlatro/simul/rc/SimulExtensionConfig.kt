/*
 * Supplies the conversation input plugins: it takes the default plugin list for the conversation
 * type and target, and removes every FilePlugin before returning that same list, so no
 * file-sending plugin is offered.
 */
package com.fenlatro.simul.rc

import io.rong.imkit.conversation.extension.DefaultExtensionConfig
import io.rong.imkit.conversation.extension.component.plugin.FilePlugin
import io.rong.imkit.conversation.extension.component.plugin.IPluginModule
import io.rong.imlib.model.Conversation

class SimulExtensionConfig: DefaultExtensionConfig(){
    override fun getPluginModules(conversationType: Conversation.ConversationType, targetId: String): MutableList<IPluginModule> {
        val listOfPlugin = super.getPluginModules(conversationType, targetId)
        // Removal goes through the iterator, because removing from the list itself during a
        // for-each loop would throw a concurrent modification error.
        val iterator = listOfPlugin.listIterator()
        while (iterator.hasNext()) {
            val plugin = iterator.next()
            if (plugin is FilePlugin) {
                iterator.remove()
            }
        }
        return listOfPlugin
    }

}
