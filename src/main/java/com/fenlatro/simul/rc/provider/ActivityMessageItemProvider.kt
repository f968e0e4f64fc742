/*
 * Renders a chat message that carries a shared activity as a card drawn without the usual content
 * bubble. The card shows the title, the time range, a cover image and a city and venue line. All
 * values come from the message's share.activity and share.venue objects. Tapping the card sends an
 * implicit intent that is limited to this app's package and carries the activity id. The
 * conversation-list summary is a fixed bracketed label.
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
import app.util.DateUtils
import app.util.formatTimeRange
import app.util.ImageUrlUtils
import app.util.buildUrl
import app.util.resize
import app.util.resizeUrl
import app.util.resizeImageUrl
import com.fenlatro.simul.R
import com.fenlatro.simul.rc.message.ActivityMessage
import io.rong.imkit.conversation.messgelist.provider.BaseMessageItemProvider
import io.rong.imkit.model.UiMessage
import io.rong.imkit.widget.adapter.IViewProviderListener
import io.rong.imkit.widget.adapter.ViewHolder
import io.rong.imlib.model.MessageContent

class ActivityMessageItemProvider : BaseMessageItemProvider<ActivityMessage>() {

    init {
        // The card layout is shown on its own, so the standard bubble behind message content is
        // turned off for every item this provider renders.
        mConfig.showContentBubble = false
    }

    /**
     * This provider claims only ActivityMessage contents, so other message types go to other
     * providers.
     */
    override fun isMessageViewType(messageContent: MessageContent?): Boolean {
        return messageContent is ActivityMessage
    }

    override fun onCreateMessageContentViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.rc_item_invite_message, parent, false)

        return ViewHolder(view.getContext(), view)
    }

    override fun bindMessageContentViewHolder(
        holder: ViewHolder?,
        parentHolder: ViewHolder?,
        data: ActivityMessage?,
        uiMessage: UiMessage?,
        position: Int,
        list: MutableList<UiMessage>?,
        listener: IViewProviderListener<UiMessage>?
    ) {
        val activity = data?.share?.activity
        // The title is set even when activity is null, in which case a null text is passed to the
        // view.
        holder?.setText(R.id.invite_title_tv, activity?.name)

        // The date and cover are bound only when an activity object is present.
        if (activity != null) {
            holder?.setText(
                R.id.invite_date_tv,
                DateUtils.formatTimeRange(activity.beginTime!!, activity.endTime!!, false)
            )

            // A null, empty or whitespace-only cover URL falls back to the bundled default
            // drawable instead of loading a URL.
            if (activity.coverUrl.isNullOrBlank()) {
                holder?.setImageResource(R.id.invite_cover_siv, R.drawable.default_image)
            } else {
                // The size string is built as "WxH" from 210dp and 280dp. For example, if dpToPx
                // returns 420 and 560, the string is "420x560", and that same string is passed as
                // both size arguments to resize.
                val size =
                    (ScreenAdapter.dpToPx(210)).toString() + "x" + (ScreenAdapter.dpToPx(280))
                holder?.setImageUri(
                    R.id.invite_cover_siv,
                    Uri.parse(ImageUrlUtils.resize(activity.coverUrl!!, size, size))
                )
            }
        }

        val venue = data?.share?.venue

        if (venue != null) {
            // A missing city or name becomes an empty string, so the separator is always shown, as
            // in " · Hall A".
            holder?.setText(R.id.invite_location_tv, "${venue.city ?: ""} · ${venue.name ?: ""}")
        }
    }

    override fun getSummarySpannable(context: Context, message: ActivityMessage): Spannable {
        return SpannableString("[活动信息]")
    }

    override fun onItemClick(
        holder: ViewHolder?,
        data: ActivityMessage?,
        uiMessage: UiMessage?,
        position: Int,
        list: MutableList<UiMessage>?,
        listener: IViewProviderListener<UiMessage>?
    ): Boolean {
        // The action is set with setPackage, so only a component inside this app can receive it.
        // The id extra is null when the share has no activity.
        val intent = Intent("com.fenlatro.simul.intent.action.ACTIVITY_DETAIL")
        intent.setPackage(holder?.context?.packageName)
        intent.putExtra("activity_id", data?.share?.activity?.id)
        holder?.context?.startActivity(intent)
        return false
    }
}
