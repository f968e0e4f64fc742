/*
 * Renders a shared organisation card (artist, venue or brand, chosen by the card's numeric type)
 * as a chat list item, builds its one-line conversation summary, and opens the matching profile
 * screen on tap. Binding reads the card from the message's share payload and branches once on type
 * to set the logo shape, VIP badge and info line. Images are loaded after the branch, so the
 * type-specific placeholders apply in every case. The distance text reads the last located
 * coordinates from SimulDataPrefs, so it only shows once those have been stored as non-zero.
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
import app.storage.SimulDataPrefs
import app.util.ImageUrlUtils
import app.util.buildUrl
import app.util.resize
import app.util.resizeUrl
import app.util.resizeImageUrl
import app.util.ScreenAdapter
import com.amap.api.maps.AMapUtils
import com.amap.api.maps.model.LatLng
import com.makeramen.roundedimageview.RoundedImageView
import com.fenlatro.simul.R
import com.fenlatro.simul.rc.message.OrgCardMessage
import com.squareup.picasso.Picasso
import io.rong.imkit.conversation.messgelist.provider.BaseMessageItemProvider
import io.rong.imkit.model.UiMessage
import io.rong.imkit.widget.adapter.IViewProviderListener
import io.rong.imkit.widget.adapter.ViewHolder
import io.rong.imlib.model.MessageContent

public class OrgCardMessageItemProvider : BaseMessageItemProvider<OrgCardMessage>() {

    /**
     * Turns off the content bubble for items from this provider.
     */
    init {
        mConfig.showContentBubble = false
    }

    override fun isMessageViewType(messageContent: MessageContent?): Boolean {
        return messageContent is OrgCardMessage
    }

    override fun onCreateMessageContentViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder? {
        // The view is inflated with attachToRoot false because the list adapter attaches it
        // through the returned holder.
        val view = LayoutInflater.from(parent?.context).inflate(R.layout.rc_org_share_message_item, parent, false)
        return ViewHolder(view.context, view)
    }

    override fun bindMessageContentViewHolder(holder: ViewHolder?, parentHolder: ViewHolder?, message: OrgCardMessage?, uiMessage: UiMessage?, position: Int, list: MutableList<UiMessage>?, listener: IViewProviderListener<UiMessage>?) {
        // Every value read below is null-safe, so a message without a share payload or card still
        // binds, and it falls into the else branch.
        val card = message?.share?.orgCardDict

        holder?.setText(R.id.title, card?.name)
        val logo = holder?.getView<RoundedImageView>(R.id.logo)
        val cover = holder?.getView<ImageView>(R.id.cover)
        val vipLevel = holder?.getView<ImageView>(R.id.vip_level)
        val info = holder?.getView<TextView>(R.id.info)

        val type = card?.type
        val latitude = card?.latitude
        val longitude = card?.longitude
        // Every branch sets the badge visibility, the info text and its colour, so a recycled view
        // never keeps state from a previously bound card.
        when (type) {
            1 -> {
                logo?.setOval(true)
                if (card?.vipLevel == 1) {
                    vipLevel?.setImageResource(R.drawable.icon_vip)
                    vipLevel?.visibility = View.VISIBLE
                } else {
                    vipLevel?.visibility = View.GONE
                }
                if (card?.activityName.isNullOrBlank()) {
                    // The colour is set in both outcomes of this check because the view may still
                    // carry the red colour from an earlier card.
                    info?.let { it.setTextColor(ContextCompat.getColor(it.context, R.color.color_99)) }
                    if (card?.tags.isNullOrBlank()) {
                        info?.setText("前往主页，查看更多")
                    }
                     else {
                        info?.setText(card?.tags)
                    }
                } else {
                    info?.setText("近期：${card?.activityName}")
                    info?.let { it.setTextColor(ContextCompat.getColor(it.context, R.color.color_red_b9)) }
                }
            }
            2 -> {
                logo?.setOval(false)
                if (card?.vipLevel == 1) {
                    vipLevel?.setImageResource(R.drawable.icon_vip_2)
                    vipLevel?.visibility = View.VISIBLE
                } else {
                    vipLevel?.visibility = View.GONE
                }
                // Distance in km between the last located position and the venue
                var distance: String? = null
                // A coordinate of exactly 0.0, on either the venue or the stored located position,
                // is treated as missing, so no distance is computed in that case.
                if (latitude != null && longitude != null &&
                        latitude != 0.0 && longitude != 0.0
                        && SimulDataPrefs.getDouble( "located_latitude") != 0.0
                        && SimulDataPrefs.getDouble( "located_longitude") != 0.0) {
                    val located = LatLng(SimulDataPrefs.getDouble( "located_latitude"), SimulDataPrefs.getDouble( "located_longitude"), false)
                    // The straight-line distance comes back in metres and is divided by 1000, then
                    // formatted to one decimal. For example, 2345 m becomes "2.3km".
                    distance = String.format("%.1f",(AMapUtils.calculateLineDistance(located, LatLng(latitude, longitude, false)) / 1000)) + "km"
                }
                // A positive recent count takes priority over the plain distance. With distance
                // "2.3km" and a count of 5, the text is "2.3km · " followed by the count sentence
                // containing 5, shown in red.
                if ((card?.recentActivityCount ?: 0) > 0) {
                    val sb = StringBuilder()
                    if (!distance.isNullOrBlank()) {
                        sb.append(distance).append(" · ")
                    }
                    sb.append("最近两周有")
                            .append(card?.recentActivityCount)
                            .append("场活动")
                    info?.setText(sb)
                    info?.let { it.setTextColor(ContextCompat.getColor(it.context, R.color.color_red_b9)) }
                } else {
                    info?.let { it.setTextColor(ContextCompat.getColor(it.context, R.color.color_99)) }
                    // With no recent activity, the grey info line shows the distance alone if
                    // there is one, or else the shared go-to-homepage prompt.
                    if (distance.isNullOrBlank()) {
                        info?.setText("前往主页，查看更多")
                    }
                    else {
                        info?.setText(distance)
                    }
                }
            }
            3 -> {
                logo?.setOval(false)
                if (card?.vipLevel == 1) {
                    vipLevel?.setImageResource(R.drawable.icon_vip_3)
                    vipLevel?.visibility = View.VISIBLE
                } else {
                    vipLevel?.visibility = View.GONE
                }
                if (card?.activityName.isNullOrBlank()) {
                    info?.let { it.setTextColor(ContextCompat.getColor(it.context, R.color.color_99)) }
                    // A brand with no recent activity shows its participant count if that count is
                    // positive, and otherwise the same homepage prompt as the other types.
                    if ((card?.participateCount ?: 0) > 0) {
                        info?.setText("${card?.participateCount}人 去过现场")
                    } else {
                        info?.setText("前往主页，查看更多")
                    }
                } else {
                    info?.setText("近期：${card?.activityName}")
                    info?.let { it.setTextColor(ContextCompat.getColor(it.context, R.color.color_red_b9)) }
                }
            }
            else -> {
                // Unknown or null types get an oval logo, no badge and an empty info line, which
                // clears text left over from a recycled view.
                logo?.setOval(true)
                vipLevel?.visibility = View.GONE
                info?.setText("")
            }
        }
        // Only artists (type 1) get the avatar-style cover fallback. Every other type, including
        // unknown ones, uses the picture fallback.
        val defaultImageRes = if (type == 1) R.drawable.icon_org_share_cover_avatar else R.drawable.icon_org_share_cover_pic
        val avatarImageRes = when (type) {
            1 -> R.drawable.icon_org_share_logo_avatar
            2 -> R.drawable.icon_org_share_logo_venue
            3 -> R.drawable.icon_org_share_logo_brand
            else -> R.drawable.icon_org_share_logo_venue
        }
        // A null or blank logo URL skips Picasso and sets the fallback drawable directly. That
        // guard is also what makes the non-null assertion in the else branch hold.
        if (card?.logoUrl.isNullOrBlank()) {
            logo?.setImageResource(avatarImageRes)
        } else {
            // The requested size is a "WxH" pixel string. For example, if dpToPx(50) returns 150,
            // the string is "150x150".
            val size = "${ScreenAdapter.dpToPx( 50)}x${ScreenAdapter.dpToPx( 50)}"
            Picasso.get()
                    .load(ImageUrlUtils.resizeImageUrl( card?.logoUrl!!, size, size))
                    .placeholder(avatarImageRes)
                    .error(avatarImageRes)
                    .into(logo)
        }
        // The cover follows the same rule as the logo, at a 220 by 154 dp target size.
        if (card?.coverUrl.isNullOrBlank()) {
            cover?.setImageResource(defaultImageRes)
        } else {
            val size = "${ScreenAdapter.dpToPx( 220)}x${ScreenAdapter.dpToPx( 154)}"
            Picasso.get()
                    .load(ImageUrlUtils.resizeImageUrl( card?.coverUrl!!, size, size))
                    .placeholder(defaultImageRes)
                    .error(defaultImageRes)
                    .into(cover)
        }


    }

    override fun getSummarySpannable(context: Context, message: OrgCardMessage): Spannable {
        val type = message.share?.orgCardDict?.type
        val summary = when (type) {
            1 -> {
                "分享了一位艺术家"
            }
            2 -> {
                "分享了一个场地"
            }
            3 -> {
                "分享了一个品牌"
            }
            else -> {
                "分享了一位朋友"
            }
        }
        return SpannableString("@${message.userInfo.name}：$summary")
    }

    override fun onItemClick(holder: ViewHolder?, message: OrgCardMessage?, uiMessage: UiMessage?, position: Int, list: MutableList<UiMessage>?, listener: IViewProviderListener<UiMessage>?): Boolean {
        val card = message?.share?.orgCardDict
        // Each known type sends an action-based intent limited to this app's own package, with the
        // card id under a type-specific extra key. Unknown or null types do nothing on tap.
        when (card?.type) {
            1 -> {
                val intent = Intent("com.fenlatro.simul.intent.action.ARTIST_PROFILE")
                intent.`package` = holder?.context?.packageName
                intent.putExtra("artist_id", card?.id)
                holder?.context?.startActivity(intent)
            }
            2 -> {
                val intent = Intent("com.fenlatro.simul.intent.action.VENUE_PROFILE")
                intent.`package` = holder?.context?.packageName
                intent.putExtra("venue_id", card?.id)
                holder?.context?.startActivity(intent)
            }
            3 -> {
                val intent = Intent("com.fenlatro.simul.intent.action.BRAND_PROFILE")
                intent.`package` = holder?.context?.packageName
                intent.putExtra("brand_id", card?.id)
                holder?.context?.startActivity(intent)
            }
        }
        // False is returned for every type, including the ones that just started an activity.
        return false
    }

}
