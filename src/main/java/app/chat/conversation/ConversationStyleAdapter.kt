package app.chat.conversation

import android.content.Context
import io.rong.imkit.widget.adapter.ConversationListAdapter

/**
 * The rows of the share sheet's conversation list (ConversationShareFragment).
 */
class ConversationStyleAdapter(context: Context) : ConversationListAdapter(context)
