package app.chat.conversation

import io.rong.imkit.fragment.ConversationListFragment

/**
 * The message tab's list of private and group conversations (MessageFragment sets the uri that
 * names the types). refreshAdapter reloads the rows; MessageFragment calls it whenever the tab
 * comes back into view.
 */
class MsgTagConversationListFragment : ConversationListFragment() {

    fun refreshAdapter() {
        refreshConversationList()
    }
}
