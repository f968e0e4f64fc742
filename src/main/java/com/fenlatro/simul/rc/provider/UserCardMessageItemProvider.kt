/*
 * Renders a user-card chat message as a card without the standard content bubble, and supplies its
 * summary text and tap behaviour. The chat kit routes UserCardMessage content here through
 * isMessageViewType. It inflates the layout once per holder in onCreateMessageContentViewHolder,
 * then calls bindMessageContentViewHolder for each row, which reads the nested share.userCardDict
 * and sets the card's text, images and visibility. Each bound view is set in both its shown and
 * hidden cases, so a recycled row does not keep the previous card's visibility. Tapping a card
 * starts a profile screen by implicit intent, carrying the card's user id.
 */
package com.fenlatro.simul.rc.provider

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Spannable
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.ViewGroup
import app.util.ScreenAdapter
import app.util.ImageUrlUtils
import app.util.buildUrl
import app.util.resize
import app.util.resizeUrl
import app.util.resizeImageUrl
import com.fenlatro.simul.R
import com.fenlatro.simul.rc.message.UserCardMessage
import io.rong.imkit.conversation.messgelist.provider.BaseMessageItemProvider
import io.rong.imkit.model.UiMessage
import io.rong.imkit.widget.adapter.IViewProviderListener
import io.rong.imkit.widget.adapter.ViewHolder
import io.rong.imlib.model.MessageContent

class UserCardMessageItemProvider : BaseMessageItemProvider<UserCardMessage>() {

    init {
        // With the bubble off, the inflated card layout draws its own background instead of being
        // wrapped in the kit's message bubble.
        mConfig.showContentBubble = false
    }

    override fun isMessageViewType(messageContent: MessageContent?): Boolean =
        messageContent is UserCardMessage

    override fun onCreateMessageContentViewHolder(group: ViewGroup?, viewType: Int): ViewHolder {
        // attachToRoot is false because the list adds the row itself; the parent is still passed
        // so the layout params of the XML root are kept.
        val itemView = LayoutInflater.from(group?.context)
            .inflate(R.layout.rc_item_user_card_message, group, false)
        return ViewHolder(itemView.context, itemView)
    }

    override fun bindMessageContentViewHolder(
        holder: ViewHolder?,
        parentHolder: ViewHolder?,
        content: UserCardMessage?,
        uiMessage: UiMessage?,
        position: Int,
        list: MutableList<UiMessage>?,
        listener: IViewProviderListener<UiMessage>?,
    ) {
        // All later reads go through this possibly-null card; when content, share or the card is
        // null, the name is set to null and the fallbacks below apply: no album badge, default
        // images, and hidden mask, VIP and gender views.
        val userCard = content?.share?.userCardDict
        holder?.setText(R.id.tv_name, userCard?.name)

        // A missing album size counts as 0; for example albumSize 5 shows "+5", while 0 or a
        // negative value hides the badge.
        val albumSize = userCard?.albumSize ?: 0
        if (albumSize > 0){
            holder?.setVisible(R.id.tv_album_size, true)
            holder?.setText(R.id.tv_album_size, "+${userCard?.albumSize}")
        }else{
            holder?.setVisible(R.id.tv_album_size, false)
        }

        // Blank or missing avatar URLs fall back to the bundled default image instead of being
        // parsed into a Uri.
        if (userCard?.avatarUrl.isNullOrBlank()){
            holder?.setImageResource(R.id.iv_avatar, R.drawable.default_avatar)
        }else{
            holder?.setImageUri(R.id.iv_avatar, Uri.parse(userCard?.avatarUrl))
        }

        // Only blur exactly equal to 1 shows the mask overlay; the same flag also changes the
        // cover URL below.
        if (userCard?.blur == 1){
            holder?.setVisible(R.id.iv_mask, true)
        }else{
            holder?.setVisible(R.id.iv_mask, false)
        }

        if (userCard?.coverUrl.isNullOrBlank()){
            holder?.setImageResource(R.id.iv_cover, R.drawable.default_cover)
        }else{
            // The size string is built from the cover's dp dimensions in pixels, e.g. if dpToPx
            // returns 660 and 462 the string is "660x462"; the same string is passed for both size
            // arguments.
            val size = "${ScreenAdapter.dpToPx(220)}x${ScreenAdapter.dpToPx(154)}"
            // A non-blank coverUrl implies userCard is non-null, which is why userCard.blur needs
            // no safe call here; a blurred card passes the extra "50x20" argument, others pass
            // null.
            val userCoverUrl = ImageUrlUtils.buildUrl(userCard?.coverUrl!!, size, size, if (userCard.blur == 1) "50x20" else null)
            holder?.setImageUri(R.id.iv_cover, Uri.parse(userCoverUrl))
        }

        // Only vipLevel 2 shows the badge; any other level, including null, hides both the icon
        // and the title. Inside this branch userCard is known to be non-null.
        if (userCard?.vipLevel == 2){
            holder?.setVisible(R.id.iv_vip, true)
            holder?.setImageResource(R.id.iv_vip, R.drawable.vip_lv2)

            if (userCard.vipTitle.isNullOrBlank()){
                holder?.setVisible(R.id.tv_vip_title, false)
            }else{
                holder?.setVisible(R.id.tv_vip_title, true)
                holder?.setText(R.id.tv_vip_title, userCard.vipTitle)
            }
        }else{
            holder?.setVisible(R.id.iv_vip, false)
            holder?.setVisible(R.id.tv_vip_title, false)
        }

        // A null card or an unknown sex code falls to else, which hides the gender icon; inside
        // cases 1, 2 and 3 userCard is smart-cast non-null, and sexLight equal to 1 picks the
        // second drawable of each pair.
        when(userCard?.sex){
            1 -> {
                holder?.setVisible(R.id.iv_gender, true)
                if (userCard.sexLight != 1){
                    holder?.setImageResource(R.id.iv_gender, R.drawable.male_dark)
                }else{
                    holder?.setImageResource(R.id.iv_gender, R.drawable.male)
                }

                // The signature is hidden when blank; otherwise its background matches the gender,
                // and the !! below is reached only after the blank check.
                if (userCard.sign.isNullOrBlank()){
                    holder?.setVisible(R.id.tv_sign, false)
                }else{
                    holder?.setVisible(R.id.tv_sign, true)
                    holder?.setBackgroundRes(R.id.tv_sign, R.drawable.boy_sign_bg)
                    holder?.setText(R.id.tv_sign, userCard.sign!!)
                }
            }
            2 -> {
                holder?.setVisible(R.id.iv_gender, true)
                if (userCard.sexLight != 1){
                    holder?.setImageResource(R.id.iv_gender, R.drawable.girl_dark)
                }else{
                    holder?.setImageResource(R.id.iv_gender, R.drawable.girl)
                }

                if (userCard.sign.isNullOrBlank()){
                    holder?.setVisible(R.id.tv_sign, false)
                }else{
                    holder?.setVisible(R.id.tv_sign, true)
                    holder?.setBackgroundRes(R.id.tv_sign, R.drawable.girl_sign_bg)
                    holder?.setText(R.id.tv_sign, userCard.sign!!)
                }
            }
            3 -> {
                holder?.setVisible(R.id.iv_gender, true)
                if (userCard.sexLight != 1){
                    holder?.setImageResource(R.id.iv_gender, R.drawable.gender)
                }else{
                    holder?.setImageResource(R.id.iv_gender, R.drawable.gender_light)
                }

                if (userCard.sign.isNullOrBlank()){
                    holder?.setVisible(R.id.tv_sign, false)
                }else{
                    holder?.setVisible(R.id.tv_sign, true)
                    holder?.setBackgroundRes(R.id.tv_sign, R.drawable.unknown_sign_bg)
                    holder?.setText(R.id.tv_sign, userCard.sign!!)
                }
            }
            else -> {
                holder?.setVisible(R.id.iv_gender, false)
                // Here userCard can still be null, so safe calls remain; a null card counts as
                // blank and hides the signature before the !! line is reached.
                if (userCard?.sign.isNullOrBlank()){
                    holder?.setVisible(R.id.tv_sign, false)
                }else{
                    holder?.setVisible(R.id.tv_sign, true)
                    holder?.setBackgroundRes(R.id.tv_sign, R.drawable.unknown_sign_bg)
                    holder?.setText(R.id.tv_sign, userCard?.sign!!)
                }
            }
        }
    }

    override fun getSummarySpannable(context: Context, content: UserCardMessage): Spannable {
        // The summary takes the sender name from the message's userInfo, prefixes it with @, and
        // appends fixed text.
        return SpannableString("@${content.userInfo.name}：推荐了一位朋友")
    }

    override fun onItemClick(
        holder: ViewHolder?,
        content: UserCardMessage?,
        uiMessage: UiMessage?,
        position: Int,
        list: MutableList<UiMessage>?,
        listener: IViewProviderListener<UiMessage>?,
    ): Boolean {
        // The custom action is restricted to this app's package, so only this app can resolve the
        // intent; user_id is null when the card is missing.
        val intent = Intent("com.fenlatro.simul.intent.action.USER_PROFILE")
        intent.setPackage(holder?.context?.packageName)
        val userId = content?.share?.userCardDict?.id
        intent.putExtra("user_id", userId)
        holder?.context?.startActivity(intent)
        return false
    }
}
