/*
 * Renders a shared post as a card in a RongCloud conversation and opens the post's detail screen
 * on tap. isMessageViewType claims PostMessage content, onCreateMessageContentViewHolder inflates
 * the card, and bindMessageContentViewHolder fills it from message.share: author name and avatar,
 * a corner badge, and a cover whose source and overlays depend on share.post.type. The
 * conversation list shows a fixed label instead of the post content, and onItemClick sends the
 * post id to the moment detail screen.
 */
package com.fenlatro.simul.rc.provider

import android.content.Context
import android.content.Intent
import android.text.Spannable
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.fenlatro.simul.R
import com.fenlatro.simul.rc.message.PostMessage
import app.util.ScreenAdapter
import app.util.buildUrl
import com.squareup.picasso.Picasso
import io.rong.imkit.conversation.messgelist.provider.BaseMessageItemProvider
import io.rong.imkit.model.UiMessage
import io.rong.imkit.widget.adapter.IViewProviderListener
import io.rong.imkit.widget.adapter.ViewHolder
import io.rong.imlib.model.MessageContent

/**
 * 动态消息
 */
class PostMessageItemProvider : BaseMessageItemProvider<PostMessage?>() {
    init {
        // Turns off the default content bubble so the inflated card layout is shown on its own.
        mConfig.showContentBubble = false
    }

    override fun isMessageViewType(messageContent: MessageContent?): Boolean {
        // Only PostMessage instances are routed to this provider; null or other content returns
        // false.
        return messageContent is PostMessage
    }

    override fun onCreateMessageContentViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent?.context)
            .inflate(R.layout.post_message_item_provider, parent, false)
        return ViewHolder(view.context, view)
    }

    override fun bindMessageContentViewHolder(
        holder: ViewHolder?,
        parentHolder: ViewHolder?,
        postMessage: PostMessage?,
        uiMessage: UiMessage?,
        position: Int,
        list: List<UiMessage?>?,
        listener: IViewProviderListener<UiMessage?>?
    ) {
        // Every view is written on each bind, including cleared or placeholder values, because
        // holders are reused and would otherwise keep the previous message's text, image or
        // visibility.
        holder?.setText(R.id.sender_name_tv, postMessage?.share?.authorUser?.nickname)

        // The activity name takes precedence over the author's VIP title for the corner badge;
        // when neither is present the badge text is cleared.
        if(postMessage?.share?.activity != null) {
            holder?.setText(R.id.corner_mark, postMessage?.share?.activity?.name)
        } else if(postMessage?.share?.authorUser?.vipTitle.isNullOrEmpty().not()) {
            holder?.setText(R.id.corner_mark, postMessage?.share?.authorUser?.vipTitle)
        } else {
            holder?.setText(R.id.corner_mark, "")
        }
        val avatarIv = holder?.getView<ImageView>(R.id.sender_portrait_iv)
        avatarIv?.let {
            // A null or blank avatar URL falls back to the default portrait, so the non-null
            // assertion in the else branch only runs on a non-blank URL.
            if (postMessage?.share?.authorUser?.avatarUrl.isNullOrBlank()) {
                it.setImageResource(R.drawable.default_headline_portrait)
            } else {
                // The avatar size comes from ScreenAdapter with a base of 30 and is passed to
                // buildUrl as both width and height.
                val imageSize = ScreenAdapter.imageSize(30)
                val size = imageSize + "x" + imageSize
                Picasso.get()
                    .load(buildUrl(postMessage?.share?.authorUser?.avatarUrl!!, size, size))
                    .into(it)
            }
        }

        val playIconIv = holder?.getView<ImageView>(R.id.player_icon_iv)
        val contentTv = holder?.getView<LinearLayout>(R.id.media_layout)
        val coverIv = holder?.getView<ImageView>(R.id.cover_iv)
        // Type decides the overlays and the cover source: VIDEO shows the play icon, TEXT shows
        // the text block, and IMAGE and any other or null type show neither. VIDEO and IMAGE take
        // the cover from the post thumbnail, while TEXT and the fallback take it from the activity
        // cover, with a blank URL giving the placeholder. For example, type "TEXT" with no
        // activity cover shows the content text over the placeholder image.
        when (postMessage?.share?.post?.type) {
            "VIDEO" -> {
                playIconIv?.visibility = View.VISIBLE
                contentTv?.visibility = View.GONE
                if (postMessage.share?.post?.thumbnailUrl.isNullOrBlank()) {
                    coverIv?.setImageResource(R.drawable.cover_default_place_holder)
                } else {
                    // Covers use a base size of 220, again passed as both dimensions.
                    val imageSize = ScreenAdapter.imageSize(220)
                    val size = imageSize + "x" + imageSize
                    Picasso.get()
                        .load(buildUrl(postMessage.share?.post?.thumbnailUrl!!, size, size))
                        .into(coverIv)
                }
            }
            "IMAGE" -> {
                playIconIv?.visibility = View.GONE
                contentTv?.visibility = View.GONE
                if (postMessage.share?.post?.thumbnailUrl.isNullOrBlank()) {
                    coverIv?.setImageResource(R.drawable.cover_default_place_holder)
                } else {
                    val imageSize = ScreenAdapter.imageSize(220)
                    val size = imageSize + "x" + imageSize
                    Picasso.get()
                        .load(buildUrl(postMessage.share?.post?.thumbnailUrl!!, size, size))
                        .into(coverIv)
                }
            }
            "TEXT" -> {
                playIconIv?.visibility = View.GONE
                contentTv?.visibility = View.VISIBLE
                // content_tv is only written here; in the other branches it keeps stale text, but
                // its layout is hidden.
                holder?.setText(R.id.content_tv, postMessage.share?.post?.content)
                if (postMessage.share?.activity?.coverUrl.isNullOrBlank()) {
                    coverIv?.setImageResource(R.drawable.cover_default_place_holder)
                } else {
                    val imageSize = ScreenAdapter.imageSize(220)
                    val size = imageSize + "x" + imageSize
                    Picasso.get()
                        .load(
                            buildUrl(
                                postMessage.share?.activity?.coverUrl!!,
                                size,
                                size
                            )
                        )
                        .into(coverIv)
                }
            }
            else -> {
                // Also reached when share, post or type is null, which is why postMessage is still
                // accessed with safe calls here.
                playIconIv?.visibility = View.GONE
                contentTv?.visibility = View.GONE
                if (postMessage?.share?.activity?.coverUrl.isNullOrBlank()) {
                    coverIv?.setImageResource(R.drawable.cover_default_place_holder)
                } else {
                    val imageSize = ScreenAdapter.imageSize(220)
                    val size = imageSize + "x" + imageSize
                    Picasso.get()
                        .load(
                            buildUrl(
                                postMessage?.share?.activity?.coverUrl!!,
                                size,
                                size
                            )
                        )
                        .into(coverIv)
                }
            }
        }
    }

    // 消息会话列表显示
    override fun getSummarySpannable(context: Context, message: PostMessage): Spannable {
        // The conversation list preview is the same fixed label for every post, whatever its
        // content.
        return SpannableString("[动态信息]")
    }

    override fun onItemClick(
        holder: ViewHolder?,
        postMessage: PostMessage?,
        uiMessage: UiMessage?,
        position: Int,
        list: List<UiMessage?>?,
        listener: IViewProviderListener<UiMessage?>?
    ): Boolean {
        // An implicit action intent limited to this app's package, so only an activity of the same
        // package can receive it.
        val intent = Intent("com.fenlatro.simul.intent.action.MOMENT_DETAIL")
        intent.setPackage(holder?.context?.packageName)
        // id is null when share or post is missing; it is sent together with the fixed type
        // "POST".
        intent.putExtra("id", postMessage?.share?.post?.id)
        intent.putExtra("type", "POST")
        holder?.context?.startActivity(intent)
        return false
    }
}
