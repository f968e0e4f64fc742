/*
 * Renders SimulNtfMessage as a centered line of text with no portrait or progress indicator.
 * newView inflates the row and caches its TextView in a ViewHolder stored as the view's tag.
 * bindView reads that tag back, so it works only on views made by newView.
 */
package com.fenlatro.simul.rc

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.fenlatro.simul.R
import io.rong.imkit.model.ProviderTag
import io.rong.imkit.model.UIMessage
import io.rong.imkit.widget.provider.IContainerItemProvider

@ProviderTag(
    messageContent = SimulNtfMessage::class,
    showProgress = false,
    showSummaryWithName = false,
    showPortrait = false,
    centerInHorizontal = true
)
public class SimulNtfMessageItemProvider : IContainerItemProvider.MessageProvider<SimulNtfMessage>() {

    class ViewHolder {
        lateinit var msgText: TextView
    }

    override fun newView(context: Context, group: ViewGroup): View {
        val v = LayoutInflater.from(context).inflate(R.layout.item_simul_ntf_message, null)
        val holder = ViewHolder()
        holder.msgText = v.findViewById(R.id.rc_msg)
        v.tag = holder
        return v
    }

    override fun bindView(
        view: View,
        position: Int,
        simulNtfMessage: SimulNtfMessage,
        message: UIMessage
    ) {
        val holder = view.tag as ViewHolder
        // Only the message field is shown, and a null message leaves the text empty.
        holder.msgText.text = simulNtfMessage.message
    }

    override fun getContentSummary(simulNtfMessage: SimulNtfMessage): Spannable? {
        // The summary is a fixed label that does not depend on the message content.
        return SpannableString("[通知消息]")
    }

    override fun onItemClick(view: View, position: Int, simulNtfMessage: SimulNtfMessage, mge: UIMessage?) {

    }


}
