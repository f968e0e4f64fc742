/*
 * Renders a plain notification message whose only content is its message text. The text is shown
 * in the notification layout and reused unchanged as the conversation-list summary. The class
 * builds on BaseNotificationMessageItemProvider rather than setting display options itself, and
 * adds no click handling of its own.
 */
package com.fenlatro.simul.rc.provider

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.ViewGroup
import com.fenlatro.simul.R
import com.fenlatro.simul.rc.message.SimulNtfMessage
import io.rong.imkit.conversation.messgelist.provider.BaseNotificationMessageItemProvider
import io.rong.imkit.model.UiMessage
import io.rong.imkit.widget.adapter.IViewProviderListener
import io.rong.imkit.widget.adapter.ViewHolder
import io.rong.imlib.model.MessageContent

class SimulNtfMessageItemProvider :
    BaseNotificationMessageItemProvider<SimulNtfMessage?>() {

    override fun isMessageViewType(messageContent: MessageContent?): Boolean {
        return messageContent is SimulNtfMessage
    }

    override fun onCreateMessageContentViewHolder(
        parent: ViewGroup?,
        viewType: Int
    ): ViewHolder? {
        val view = LayoutInflater.from(parent?.context)
            .inflate(R.layout.ntf_message_item_provider, parent, false)
        return ViewHolder(view.context, view)
    }

    override fun bindMessageContentViewHolder(
        holder: ViewHolder?,
        parentHolder: ViewHolder?,
        message: SimulNtfMessage?,
        uiMessage: UiMessage?,
        position: Int,
        list: List<UiMessage?>?,
        listener: IViewProviderListener<UiMessage?>?
    ) {
        // Writes the text on every bind, so a reused holder never shows the previous message.
        holder?.setText(R.id.message_content_tv, message?.message)
    }

    override fun getSummarySpannable(context: Context, message: SimulNtfMessage): Spannable {
        // Unlike the other providers here, the summary is the message text itself, not a fixed
        // label.
        return SpannableString(message.message)
    }
}
