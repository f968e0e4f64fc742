/*
 * Shows invite messages in an imkit chat list. newView inflates the item layout once and caches
 * its child views in a ViewHolder stored as the view's tag. bindView later reads that tag back and
 * fills the same views from the message's share data, so newView must have produced any view
 * passed to bindView. getContentSummary supplies fixed summary text, and onItemClick opens the
 * invite detail screen through an implicit intent.
 */
package com.fenlatro.simul.rc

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
import app.util.DateUtils
import app.util.DimenUtils
import app.util.buildThumbnailUrl
import com.fenlatro.simul.R
import com.squareup.picasso.Picasso
import io.rong.imkit.model.ProviderTag
import io.rong.imkit.model.UIMessage
import io.rong.imkit.widget.provider.IContainerItemProvider

/**
 * Links this provider to InviteMessage content, so the chat list uses it for messages of that
 * type.
 */
@ProviderTag(messageContent = InviteMessage::class)
class InviteMessageItemProvider : IContainerItemProvider.MessageProvider<InviteMessage>() {

    override fun newView(context: Context, group: ViewGroup): View {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.item_invite_message, null)
        val holder = ViewHolder()

        holder.avatarImage = view.findViewById(R.id.avatar_image) as ImageView
        holder.nameText = view.findViewById(R.id.nickname_text) as TextView
        holder.inviteText = view.findViewById(R.id.invite_text) as TextView
        holder.activityTimeText = view.findViewById(R.id.activity_time_text) as TextView
        holder.activityVenueText = view.findViewById(R.id.activity_venue_text) as TextView
        holder.activityCoverImage = view.findViewById(R.id.activity_cover_image) as ImageView
        holder.activityNameText = view.findViewById(R.id.activity_name_text) as TextView
        holder.tagsText = view.findViewById(R.id.tags_text) as TextView
        holder.priceText = view.findViewById(R.id.price_text) as TextView
        holder.couponText = view.findViewById(R.id.coupon_text) as TextView

        // Keeping the holder in the tag lets bindView skip the findViewById lookups on each bind;
        // bindView's cast depends on it.
        view.tag = holder
        return view
    }

    override fun bindView(
        view: View,
        position: Int,
        inviteMessage: InviteMessage,
        message: UIMessage
    ) {
        // The cast only works for views created by newView above.
        val holder = view.tag as ViewHolder

        val inviteUser = inviteMessage.share?.inviteUser
        // A missing or blank avatar URL shows the default icon directly, without starting a
        // Picasso request.
        if (inviteUser?.avatarUrl == null || inviteUser.avatarUrl.isNullOrBlank()) {
            holder.avatarImage.setImageResource(R.drawable.ic_unknown_avatar)
        } else {
            // The size string is built from dpToPx, so if dpToPx(50) returns 150, the string is
            // "150x150".
            val size = DimenUtils.dpToPx(50).toString() + "x" + DimenUtils.dpToPx(50)
            // The default avatar serves as both placeholder while loading and fallback on error;
            // the non-null assertion follows from the blank check above.
            Picasso.get().load(buildThumbnailUrl(inviteMessage.share?.inviteUser?.avatarUrl!!, size, size)).apply {
                placeholder(R.drawable.ic_unknown_avatar)
                error(R.drawable.ic_unknown_avatar)
            }.into(holder.avatarImage)
        }

        // Any null link in the chain yields an empty name rather than leaving the recycled view's
        // old text.
        holder.nameText.text = inviteMessage.share?.inviteUser?.nickname?.toString() ?: ""
        holder.inviteText.text = "“" + inviteMessage.share?.invite?.inviteWord + "”"

        val beginTime = inviteMessage.share?.activity?.beginTime
        val endTime = inviteMessage.share?.activity?.endTime
        // A date range needs both ends; if either is missing the time line is blanked.
        holder.activityTimeText.text = if (beginTime != null && endTime != null) {
            DateUtils.formatDateRange(beginTime, endTime, false)
        } else {
            ""
        }
        holder.activityVenueText.text = inviteMessage.share?.venue?.city + "  ·  " + inviteMessage.share?.venue?.name

        if (inviteMessage.share?.activity?.coverUrl == null || inviteMessage.share?.activity?.coverUrl.isNullOrBlank()) {
            holder.activityCoverImage.setImageResource(R.drawable.ic_loading_failed)
        } else {
            // Built from 60dp by 80dp, for example "180x240" when dpToPx scales by 3, and passed
            // as both size arguments.
            val size = DimenUtils.dpToPx(60).toString() + "x" + DimenUtils.dpToPx(80)
            Picasso.get().load(buildThumbnailUrl(inviteMessage.share?.activity?.coverUrl!!, size, size)).apply {
                placeholder(R.drawable.ic_loading_failed)
                error(R.drawable.ic_loading_failed)
            }.into(holder.activityCoverImage)
        }

        holder.activityNameText.text = inviteMessage.share?.activity?.name
        holder.tagsText.text = inviteMessage.share?.activity?.showFormatTag()

        val priceInfo = inviteMessage.share?.price
        // Price is shown only for items flagged with simulTicket equal to 1.
        if (priceInfo?.simulTicket != null && priceInfo.simulTicket == 1) {
            // ONSALE and SOLDOUT share the same text format and differ only in icon and colour;
            // any other status hides the price.
            when (priceInfo.ticketStatus) {
                "ONSALE" -> {
                    // Clears any icon a reused view kept from an earlier SOLDOUT binding.
                    holder.priceText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                    holder.priceText.visibility = View.VISIBLE
                    holder.priceText.setTextColor(ContextCompat.getColor(view.context, R.color.colorText4))
                    // Equal bounds show one amount, such as "¥80"; otherwise a range such as "¥80
                    // - ¥280" is shown.
                    holder.priceText.text = if (priceInfo.minPrice == priceInfo.maxPrice) {
                        "¥" + priceInfo.minPrice()
                    } else {
                        "¥" + priceInfo.minPrice() + " - ¥" + priceInfo.maxPrice()
                    }
                }
                "SOLDOUT" -> {
                    // Places the grey outline icon at the end (right) of the price text.
                    holder.priceText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error_outline_grey_24dp, 0)
                    holder.priceText.visibility = View.VISIBLE
                    holder.priceText.setTextColor(ContextCompat.getColor(view.context, R.color.colorText6))
                    holder.priceText.text = if (priceInfo.minPrice == priceInfo.maxPrice) {
                        "¥" + priceInfo.minPrice()
                    } else {
                        "¥" + priceInfo.minPrice() + " - ¥" + priceInfo.maxPrice()
                    }
                }
                else -> {
                    holder.priceText.visibility = View.GONE
                }
            }
        } else {
            holder.priceText.visibility = View.GONE
        }

        val simulCoupon = inviteMessage.share?.activity?.simulCoupon
        // Only a value of exactly 1 shows the coupon badge; null or any other value hides it.
        if (simulCoupon == 1) {
            holder. couponText.visibility = View.VISIBLE
        } else {
            holder.couponText.visibility = View.GONE
        }
    }

    override fun getContentSummary(inviteMessage: InviteMessage): Spannable {
        // The summary is the same for every invite, whatever the message holds.
        return SpannableString("[Hello！我想和你约现场！]")
    }

    /**
     * 处理 item 点击事件，打开邀约详情
     *
     * @param view          view
     * @param position      位置
     * @param inviteMessage inviteMessage
     * @param mge           message
     */
    override fun onItemClick(view: View, position: Int, inviteMessage: InviteMessage, mge: UIMessage?) {
        // setPackage on the next line keeps this implicit action resolving only to activities in
        // this app.
        val intent = Intent("com.fenlatro.simul.view.nearby.invite.INVITE_DETAIL")
        intent.setPackage(view.context.packageName)
        intent.putExtra("invite_id", inviteMessage.share?.invite?.id)
        view.context.startActivity(intent)
    }

    /**
     * Fields are lateinit and assigned only in newView; reading one before that throws.
     */
    class ViewHolder {
        lateinit var avatarImage: ImageView
        lateinit var nameText: TextView
        lateinit var inviteText: TextView
        lateinit var activityTimeText: TextView
        lateinit var activityVenueText: TextView
        lateinit var activityCoverImage: ImageView
        lateinit var activityNameText: TextView
        lateinit var  tagsText: TextView
        lateinit var priceText: TextView
        lateinit var couponText: TextView
    }
}
