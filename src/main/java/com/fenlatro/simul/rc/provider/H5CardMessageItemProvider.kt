/*
 * Renders an H5CardMessage as a link card with a title and cover image, and opens the linked page
 * when the card is tapped. After isMessageViewType selects this provider, the card layout is
 * inflated per holder and bindMessageContentViewHolder fills it from share.h5CardDict. A tap wraps
 * the dict's url and title into a Navigation and sends it to an activity resolved by a custom
 * action. The chat-list summary is built from the sender's name, not from the card.
 */
package com.fenlatro.simul.rc.provider

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Spannable
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.ViewGroup

import com.fenlatro.simul.R
import com.fenlatro.simul.model.Navigation
import com.fenlatro.simul.rc.message.H5CardMessage

import app.util.ScreenAdapter
import app.util.ImageUrlUtils
import app.util.buildUrl
import app.util.resize
import app.util.resizeUrl
import app.util.resizeImageUrl

import io.rong.imkit.conversation.messgelist.provider.BaseMessageItemProvider
import io.rong.imkit.model.UiMessage
import io.rong.imkit.widget.adapter.IViewProviderListener
import io.rong.imkit.widget.adapter.ViewHolder
import io.rong.imlib.model.MessageContent

class H5CardMessageItemProvider : BaseMessageItemProvider<H5CardMessage>() {

    init {
        // Disables the inherited content bubble so only the card layout is drawn.
        mConfig.showContentBubble = false
    }

    override fun isMessageViewType(messageContent: MessageContent?): Boolean {
        return messageContent is H5CardMessage
    }

    override fun onCreateMessageContentViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder? {
        val view = LayoutInflater.from(parent?.context).inflate(R.layout.h5_card_message_card_item, parent, false)
        return ViewHolder(view.context, view)
    }

    override fun bindMessageContentViewHolder(holder: ViewHolder?,
                                              parentHolder: ViewHolder?,
                                              data: H5CardMessage?,
                                              message: UiMessage?,
                                              position: Int,
                                              messages: MutableList<UiMessage>?,
                                              listener: IViewProviderListener<UiMessage>?) {
        val h5CardDict = data?.share?.h5CardDict
        holder?.setText(R.id.topic_title, h5CardDict?.title)
        val coverPath = h5CardDict?.coverUrl
        // A null, empty or blank cover URL shows the bundled placeholder. Otherwise the URL is
        // sized with a "WxH" string from ScreenAdapter.size(210), for example "420x420" if that
        // call returned 420.
        if (coverPath.isNullOrBlank()) {
            holder?.setImageResource(R.id.topic_img, R.drawable.ic_xiangqing_fengmian_zhanwei)
        } else {
            val size = ScreenAdapter.size(210).toString() + "x" + ScreenAdapter.size(210).toString()
            holder?.setImageUri(R.id.topic_img, Uri.parse(ImageUrlUtils.buildUrl(coverPath, size, size)))
        }
    }

    override fun getSummarySpannable(context: Context, message: H5CardMessage): Spannable {
        // Reads message.userInfo.name with no null check, so userInfo must be present on the
        // message; the summary is "@" plus that name followed by fixed text.
        return SpannableString("@${message.userInfo.name}：分享了一个链接")
    }

    override fun onItemClick(holder: ViewHolder?,
                             data: H5CardMessage?,
                             message: UiMessage?,
                             position: Int,
                             messages: MutableList<UiMessage>?,
                             listener: IViewProviderListener<UiMessage>?): Boolean {
        val h5CardDict = data?.share?.h5CardDict
        val intent = Intent("com.fenlatro.simul.intent.action.H5_DETAIL")
        intent.setPackage(holder?.context?.packageName)
        // The first two constructor arguments are null and the rest are the fixed "H5" string, the
        // dict's url and its title. Null dict values pass through as they are. putExtra requires
        // Navigation to be Parcelable or Serializable.
        val navigation = Navigation(null, null, "H5", h5CardDict?.url, h5CardDict?.title)
        intent.putExtra("navigation", navigation)
        holder?.context?.startActivity(intent)
        return false
    }
}
