/*
 * Renders ActivityMessage entries in the chat list. newView inflates the item layout and stores a
 * ViewHolder in the view's tag. bindView reads that holder and fills in the activity's name, date
 * range, cover thumbnail and venue line. When there is no activity it clears those fields instead.
 * onItemClick opens the detail screen with the activity id, and getContentSummary supplies fixed
 * summary text.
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
import com.fenlatro.simul.R
import app.util.DateUtils
import app.util.DensityUtils
import lib.utils.common.helper.buildThumbnailUrl
import lib.image.loader.ImageLoader
import io.rong.imkit.model.ProviderTag
import io.rong.imkit.model.UIMessage
import io.rong.imkit.widget.provider.IContainerItemProvider

@ProviderTag(messageContent = ActivityMessage::class)
class ActivityMessageItemProvider : IContainerItemProvider.MessageProvider<ActivityMessage>() {

    override fun newView(context: Context, group: ViewGroup): View {
        val view = LayoutInflater.from(context).inflate(R.layout.item_activity_message, null)
        view.findViewById<TextView>(R.id.name_text).let {
            val holder = ViewHolder()
            holder.nameText = it
            holder.timeText = view.findViewById(R.id.time_text)
            holder.addressText = view.findViewById(R.id.address_text)
            holder.coverImage = view.findViewById(R.id.cover_image)
            // bindView casts view.tag to ViewHolder, so it relies on the view having been created
            // here.
            view.tag = holder
        }
        return view
    }

    override fun bindView(view: View, position: Int, activityMessage: ActivityMessage, message: UIMessage) {
        val activityHolder = view.tag as ViewHolder
        val share = activityMessage.share
        val activity = share?.activity
        activity?.let {
            activityHolder.nameText.text = it.name
            // Both beginTime and endTime must be non-null at this point.
            activityHolder.timeText.text = DateUtils.formatDateRange(it.beginTime!!, it.endTime!!, false)
            val px1 = DensityUtils.dpToPx(view.context, 210f)
            val px2 = DensityUtils.dpToPx(view.context, 280f)
            // The same pixel size string is passed as both size arguments of buildThumbnailUrl. A
            // null coverUrl hands null to the loader.
            val placeHolderSize = "${px1}x${px2}"
            val coverUrl = it.coverUrl?.let { it1 -> buildThumbnailUrl(it1, placeHolderSize, placeHolderSize) }
            ImageLoader.instance().load(coverUrl).into(activityHolder.coverImage)
        } ?: kotlin.run {
            activityHolder.nameText.text = ""
            activityHolder.timeText.text = ""
            activityHolder.coverImage.setImageResource(0)
        }

        val venue = activityMessage.share?.venue
        // City "X" with a null venue name gives "X · ". A null venue gives an empty line.
        activityHolder.addressText.text = if (venue == null) "" else "${venue.city ?: ""} · ${venue.name ?: ""}"
    }

    override fun getContentSummary(activityMessage: ActivityMessage): Spannable {
        return SpannableString("[活动信息]")
    }

    override fun onItemClick(view: View, position: Int, activityMessage: ActivityMessage, mge: UIMessage?) {
        val intent = Intent("com.fenlatro.simul.intent.action.ACTIVITY_DETAIL")
        // Limits the implicit intent to this app's own package.
        intent.setPackage(view.context.packageName)
        // The extra is null when share or its activity is missing.
        intent.putExtra("activity_id", activityMessage.share?.activity?.id)
        view.context.startActivity(intent)
    }

    /**
     * Holds the item's views, filled in once in newView and reused in bindView.
     */
    class ViewHolder {
        lateinit var nameText: TextView
        lateinit var timeText: TextView
        lateinit var addressText: TextView
        lateinit var coverImage: ImageView
    }
}
