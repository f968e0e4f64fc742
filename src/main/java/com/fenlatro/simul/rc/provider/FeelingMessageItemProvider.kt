/*
 * Renders a FeelingMessage as a card in the chat list and opens a detail screen when the card is
 * tapped. The kit calls isMessageViewType to pick this provider. onCreateMessageContentViewHolder
 * then inflates the card layout, and bindMessageContentViewHolder fills it from the message's
 * share payload: author name and avatar, activity name, and a cover picked by the feeling's type.
 * Every lookup uses safe calls, so a missing share, author or feeling leaves the texts null and
 * falls back to placeholder images.
 */
package com.fenlatro.simul.rc.provider

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Spannable
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import com.fenlatro.simul.R
import com.fenlatro.simul.rc.message.FeelingMessage

import app.util.ScreenAdapter
import app.util.ImageUrlUtils
import app.util.buildUrl
import app.util.resize
import app.util.resizeUrl
import app.util.resizeImageUrl
import app.util.ImageLoader

import io.rong.imkit.conversation.messgelist.provider.BaseMessageItemProvider
import io.rong.imkit.model.UiMessage
import io.rong.imkit.widget.adapter.IViewProviderListener
import io.rong.imkit.widget.adapter.ViewHolder
import io.rong.imlib.model.MessageContent

class FeelingMessageItemProvider : BaseMessageItemProvider<FeelingMessage>() {

    init {
        // Turns off the inherited config's content bubble so the card layout is drawn without the
        // kit's bubble around it.
        mConfig.showContentBubble = false
    }

    override fun isMessageViewType(messageContent: MessageContent?): Boolean {
        return messageContent is FeelingMessage
    }

    override fun onCreateMessageContentViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder? {
        // attachToRoot is false because the list adds the view itself, but the parent is still
        // passed so the layout's root params are resolved against it.
        val view = LayoutInflater.from(parent?.context).inflate(R.layout.feeling_message_card_item, parent, false)
        return ViewHolder(view.context, view)
    }

    override fun bindMessageContentViewHolder(holder: ViewHolder?,
                                              parentHolder: ViewHolder?,
                                              data: FeelingMessage?,
                                              message: UiMessage?,
                                              position: Int,
                                              messages: MutableList<UiMessage>?,
                                              listener: IViewProviderListener<UiMessage>?) {
        holder?.setText(R.id.tv_name, data?.share?.authorUser?.nickname)
        holder?.setText(R.id.tv_activity_name, data?.share?.activity?.name)

        val avatarUrl = data?.share?.authorUser?.avatarUrl
        // isNullOrBlank treats null, empty and whitespace-only URLs alike, so any of them shows
        // the bundled default avatar and no URL is requested.
        if (avatarUrl.isNullOrBlank()) {
            holder?.setImageResource(R.id.iv_avatar, R.mipmap.default_avatar)
        } else {
            // Builds a "WxH" string from ScreenAdapter.size(30) for both sides; if that call
            // returned 90 the string is "90x90", passed as both size arguments of buildUrl.
            val avatarSize = ScreenAdapter.size(30).toString() + "x" + ScreenAdapter.size(30).toString()
            holder?.setImageUri(R.id.iv_avatar, Uri.parse(ImageUrlUtils.buildUrl(avatarUrl, avatarSize, avatarSize)))
        }

        // Holders are reused across messages of different feeling types, so every branch below
        // sets both visibilities to keep no state from the previous item.
        val playBtn = holder?.getView<ImageView>(R.id.btn_play)
        val textLayout = holder?.getView<LinearLayout>(R.id.ll_text)
        val cover = holder?.getView<ImageView>(R.id.iv_cover)

        val feeling = data?.share?.feeling
        // A null feeling or null type falls to the else branch, as does any type string other than
        // the three listed.
        when (feeling?.type) {
            "TEXT" -> {
                playBtn?.visibility = View.GONE
                // TEXT is the only branch that shows the text block, and its cover comes from the
                // activity rather than from the feeling.
                textLayout?.visibility = View.VISIBLE
                holder?.setText(R.id.tv_text, feeling?.content)
                val coverUrl = data?.share?.activity?.coverUrl
                if (coverUrl.isNullOrBlank()) {
                    cover?.setImageResource(R.drawable.ic_xiangqing_fengmian_zhanwei)
                } else {
                    val coverSize = ScreenAdapter.size(220).toString() + "x" + ScreenAdapter.size(220).toString()
                    ImageLoader.getInstance().load(ImageUrlUtils.buildUrl(coverUrl, coverSize, coverSize)).into(cover)
                }
            }
            "IMAGE" -> {
                playBtn?.visibility = View.GONE
                textLayout?.visibility = View.GONE
                // IMAGE and VIDEO both draw the feeling's thumbnailUrl and differ only in the play
                // button.
                val imgUrl = feeling?.thumbnailUrl
                if (imgUrl.isNullOrBlank()) {
                    cover?.setImageResource(R.drawable.ic_xiangqing_fengmian_zhanwei)
                } else {
                    val imgSize = ScreenAdapter.size(220).toString() + "x" + ScreenAdapter.size(220).toString()
                    ImageLoader.getInstance().load(ImageUrlUtils.buildUrl(imgUrl, imgSize, imgSize)).into(cover)
                }
            }
            "VIDEO" -> {
                playBtn?.visibility = View.VISIBLE
                textLayout?.visibility = View.GONE
                val thumbnailUrl = feeling?.thumbnailUrl
                if (thumbnailUrl.isNullOrBlank()) {
                    cover?.setImageResource(R.drawable.ic_xiangqing_fengmian_zhanwei)
                } else {
                    val videoSize = ScreenAdapter.size(220).toString() + "x" + ScreenAdapter.size(220).toString()
                    ImageLoader.getInstance().load(ImageUrlUtils.buildUrl(thumbnailUrl, videoSize, videoSize)).into(cover)
                }
            }
            else -> {
                playBtn?.visibility = View.GONE
                textLayout?.visibility = View.GONE
                // Unknown types use the activity cover like TEXT but keep the text block hidden.
                val coverUrl = data?.share?.activity?.coverUrl
                if (coverUrl.isNullOrBlank()) {
                    cover?.setImageResource(R.drawable.ic_xiangqing_fengmian_zhanwei)
                } else {
                    val coverSize = ScreenAdapter.size(220).toString() + "x" + ScreenAdapter.size(220).toString()
                    ImageLoader.getInstance().load(ImageUrlUtils.buildUrl(coverUrl, coverSize, coverSize)).into(cover)
                }
            }
        }
    }

    override fun getSummarySpannable(context: Context, message: FeelingMessage): Spannable {
        // Returns the same fixed label for every feeling message without reading its fields.
        return SpannableString("[感受信息]")
    }

    override fun onItemClick(holder: ViewHolder?,
                             data: FeelingMessage?,
                             message: UiMessage?,
                             position: Int,
                             messages: MutableList<UiMessage>?,
                             listener: IViewProviderListener<UiMessage>?): Boolean {
        // The target activity is resolved by this action string, and setPackage limits resolution
        // to this app's own package.
        val intent = Intent("com.fenlatro.simul.intent.action.MOMENT_DETAIL")
        intent.setPackage(holder?.context?.packageName)
        val id = data?.share?.feeling?.id
        intent.putExtra("moment_id", id)
        intent.putExtra("moment_type", "FEELING")
        holder?.context?.startActivity(intent)
        return false
    }
}
