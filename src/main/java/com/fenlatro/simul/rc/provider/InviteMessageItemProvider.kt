/*
 * Renders an invitation chat message as a card in the conversation list, through the chat kit's
 * message provider hooks. The kit asks isMessageViewType whether a message's content belongs here,
 * inflates the card in onCreateMessageContentViewHolder, then fills it per message in
 * bindMessageContentViewHolder from the nested share object: inviter, invite word, activity dates,
 * venue, cover, tag, price and coupon. A tap sends an in-app intent carrying the invite id, and
 * conversation-list summaries get a fixed text whatever the message holds.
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
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.fenlatro.simul.R
import com.fenlatro.simul.rc.message.InviteMessage
import com.fenlatro.simul.rc.model.Price
import app.util.DateUtils
import app.util.formatTimeRange
import app.util.ImageUrlUtils
import app.util.buildUrl
import app.util.resize
import app.util.resizeUrl
import app.util.resizeImageUrl
import app.util.ScreenUtils
import com.squareup.picasso.Picasso
import io.rong.imkit.conversation.messgelist.provider.BaseMessageItemProvider
import io.rong.imkit.model.UiMessage
import io.rong.imkit.widget.adapter.IViewProviderListener
import io.rong.imkit.widget.adapter.ViewHolder
import io.rong.imlib.model.MessageContent

class InviteMessageItemProvider :BaseMessageItemProvider<InviteMessage>() {

    init {
        // The card draws its own background, so the kit's content bubble is turned off for every
        // message this provider handles.
        mConfig.showContentBubble = false
    }

    override fun isMessageViewType(messageContent: MessageContent?): Boolean {
        // A null or any other content type returns false, so only InviteMessage content reaches
        // the bind and click methods.
        return messageContent  is InviteMessage
    }

    override fun onCreateMessageContentViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder? {
         var view: View = LayoutInflater.from(parent?.context).inflate(R.layout.rc_ex_message_item_sharte_resume, parent, false)
         return ViewHolder(view.context,view)
     }

    override fun bindMessageContentViewHolder(holder: ViewHolder?, parentHolder: ViewHolder?, message: InviteMessage?, uiMessage: UiMessage?, position: Int, list: List<UiMessage>?, listener: IViewProviderListener<UiMessage>?) {
        holder?.setText(R.id.tv_message_title, message?.share?.inviteUser?.nickname)
        val ivAvatar = holder?.getView(R.id.strategyIvImg) as ImageView?
        if (message?.share?.inviteUser?.avatarUrl.isNullOrBlank()) {
            ivAvatar?.setImageResource(R.drawable.icon_default_avatar)
        } else {
            // Builds a "WxH" size string for the resize helper; if dp2px(50) returned 150, this
            // would be "150x150".
            val imageSize = ScreenUtils.dp2px(50).toString() + "x" + ScreenUtils.dp2px(50).toString()
            Picasso.get()
                .load(ImageUrlUtils.resizeUrl(message?.share?.inviteUser?.avatarUrl!!,imageSize,imageSize))
                .placeholder(R.drawable.icon_default_avatar)
                .error(R.drawable.icon_default_avatar)
                .into(ivAvatar)
        }
        holder?.setText(R.id.tv_title, "“" + message?.share?.invite?.inviteWord + "”")
        // Without the activity or either of its times the date line is empty.
        val beginTime = message?.share?.activity?.beginTime
        val endTime = message?.share?.activity?.endTime
        holder?.setText(R.id.tv_date, if (beginTime != null && endTime != null) "“" + DateUtils.formatTimeRange(beginTime, endTime, false) + "”" else "")
        // A missing venue gives an empty line, while a venue with no city but the name "Hall"
        // gives "  ·  Hall", because each missing part becomes empty and the separator stays.
        holder?.setText(R.id.tv_address, message?.share?.venue?.let { (it.city ?: "") + "  ·  " + (it.name ?: "") } ?: "")

        val ivActivityImg = holder?.getView(R.id.ivActivityImg) as ImageView?
        if (message?.share?.activity?.coverUrl.isNullOrBlank()) {
            ivActivityImg?.setImageResource(R.drawable.img_default)
        } else {
            // The 60 by 80 dp box becomes, for example, "180x240" if dp2px returns 180 and 240,
            // and the same string is passed as both size arguments.
            val imageSize = ScreenUtils.dp2px(60).toString() + "x" + ScreenUtils.dp2px(80).toString()
            Picasso.get()
                .load(ImageUrlUtils.resizeUrl(message?.share?.activity?.coverUrl!!, imageSize, imageSize))
                .placeholder(R.drawable.img_default)
                .error(R.drawable.img_default)
                .into(ivActivityImg)
        }
        holder?.setText(R.id.tvActivityName, message?.share?.activity?.name)
        holder?.setText(R.id.tvTag, message?.share?.activity?.showFormatTag())

            var price: Price? = message?.share?.price
        var tv_price: TextView? = holder?.getView(R.id.tv_price) as TextView?
            if (price != null) {
                // A price shows only when simulTicket is 1 and the status is SOLDOUT (red, with a
                // trailing triangle icon) or ONSALE (orange, no icon); every other case hides the
                // view.
                if (price?.simulTicket == 1) {
                    if (price.ticketStatus == "SOLDOUT") {
                        // Each branch sets the icon, visibility and colour explicitly so a reused
                        // holder does not keep the previous message's look.
                        tv_price?.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_triangle, 0)
                        tv_price?.visibility = View.VISIBLE
                        tv_price?.setTextColor(ContextCompat.getColor(holder!!.context,R.color.app_fns_red))
                        // Matching min and max fields show one amount, such as "¥80"; otherwise a
                        // range such as "¥80 - ¥120" is shown.
                        tv_price?.text = if (price.minPrice == price.maxPrice) "¥" + price.minPrice() else "¥" + price.minPrice() + " - ¥" + price.maxPrice()
                    } else if (price.ticketStatus == "ONSALE") {
                        tv_price?.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                        tv_price?.visibility = View.VISIBLE
                        tv_price?.setTextColor(ContextCompat.getColor(holder!!.context,R.color.app_orange))
                        tv_price?.text = if (price.minPrice == price.maxPrice) "¥" + price.minPrice() else "¥" + price.minPrice() + " - ¥" + price.maxPrice()
                    } else {
                        tv_price?.visibility = View.GONE
                    }
                } else {
                    tv_price?.visibility = View.GONE
                }
            } else {
                tv_price?.visibility = View.GONE
            }

        var tvCoupon: TextView? = holder?.getView(R.id.tvCoupon) as TextView?
        if (message?.share?.activity?.simulCoupon == 1) {
                tvCoupon?.visibility = View.VISIBLE
            } else {
                tvCoupon?.visibility = View.GONE
            }

    }

    override fun onItemClick(holder: ViewHolder?, message: InviteMessage?, uiMessage: UiMessage?, position: Int, list: List<UiMessage>?, listener: IViewProviderListener<UiMessage>?): Boolean {
        val intent = Intent("com.fenlatro.simul.view.invite.INVITE_DETAIL")
        // Limiting the intent to the app's own package keeps the implicit action from resolving to
        // another app.
        intent.setPackage(holder?.context?.packageName)
        // A null invite id is still put into the extras, so the receiving screen must handle a
        // missing or null value.
        intent.putExtra("invite_id",message?.share?.invite?.id)
        holder?.context?.startActivity(intent)
        return false
    }

    override fun getSummarySpannable(context: Context, message: InviteMessage): Spannable {
        // The same fixed text is returned for every invite message, whatever it holds.
        return SpannableString("[Hello！我想和你约现场！]")
    }


}
