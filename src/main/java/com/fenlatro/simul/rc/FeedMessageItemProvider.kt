/*
 * Renders FeedMessage contents as chat list items and opens an activity-detail screen on tap.
 * newView inflates the layout and caches its child views in a ViewHolder stored as the view's tag.
 * bindView reads that tag back, so every bound view must come from newView. bindView picks the
 * shown image, play overlay and text block from the feeling's type string, and onItemClick sends
 * an app-scoped intent with the activity id and feeling model.
 */
package com.fenlatro.simul.rc

import android.content.Context
import android.content.Intent
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.fenlatro.simul.R
import de.hdodenhof.circleimageview.CircleImageView
import com.orhanobut.logger.Logger
import com.squareup.picasso.Picasso
import io.rong.imkit.model.ProviderTag
import io.rong.imkit.model.UIMessage
import io.rong.imkit.widget.provider.IContainerItemProvider

@ProviderTag(messageContent = FeedMessage::class)
class FeedMessageItemProvider : IContainerItemProvider.MessageProvider<FeedMessage>() {

    /**
     * Caches the item's child views so binding skips repeated findViewById lookups; the fields are
     * lateinit, so reading one that newView did not set throws.
     */
    class ViewHolder {
        lateinit var nameText: TextView
        lateinit var activityNameText: TextView
        lateinit var avatarImage: CircleImageView
        lateinit var feelingImage: ImageView
        lateinit var playImage: ImageView
        lateinit var textFeelingLayout: LinearLayout
        lateinit var feelingText: TextView
    }

    override fun newView(context: Context, group: ViewGroup): View {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.item_feed_message, null)
        val viewHolder = ViewHolder()

        viewHolder.avatarImage = view.findViewById(R.id.avatarImage)
        viewHolder.nameText = view.findViewById(R.id.nameText)
        viewHolder.activityNameText = view.findViewById(R.id.activityNameText)
        // The feelingImage field is bound to the feedImage id; it shows either a media thumbnail
        // or the activity image, depending on type.
        viewHolder.feelingImage = view.findViewById(R.id.feedImage)
        viewHolder.playImage = view.findViewById(R.id.playImage)
        viewHolder.textFeelingLayout = view.findViewById(R.id.textFeelingLayout)
        viewHolder.feelingText = view.findViewById(R.id.feelingText)

        view.tag = viewHolder
        return view
    }

    override fun bindView(view: View, position: Int, feedMessage: FeedMessage, message: UIMessage) {
        // A view not made by newView has no ViewHolder tag, and this cast then throws.
        val holder = view.tag as ViewHolder

        holder.nameText.text = feedMessage.userModel?.nickname
        holder.activityNameText.text = feedMessage.activityName

        Picasso.get().load(feedMessage.userModel?.avatarUrl)
                .into(holder.avatarImage)

        val feelingModel = feedMessage.feelModel
        // With no feeling model, none of the views below are touched, so they keep whatever image,
        // visibility and text they had before.
        if (feelingModel != null) {
            Logger.d("media: ${feelingModel.media}")
            val feelType = feelingModel.type
            // Matching is on exact, case-sensitive strings; a null or unknown type falls to the
            // else branch.
            when (feelType) {
                "VIDEO" -> {
                    holder.playImage.visibility = View.VISIBLE
                    holder.textFeelingLayout.visibility = View.GONE
                    // The thumbnail loads only when the first media entry has a non-empty URL; a
                    // null media list or entry yields null and skips the load, leaving the
                    // previous image in place.
                    if (!TextUtils.isEmpty(feelingModel.media?.get(0)?.thumbnailUrl)) {
                        Picasso.get().load(feelingModel.media?.get(0)?.thumbnailUrl)
                                .into(holder.feelingImage)
                    }
                }
                "IMAGE" -> {
                    holder.playImage.visibility = View.GONE
                    holder.textFeelingLayout.visibility = View.GONE
                    if (!TextUtils.isEmpty(feelingModel.media?.get(0)?.thumbnailUrl)) {
                        Picasso.get().load(feelingModel.media?.get(0)?.thumbnailUrl)
                                .into(holder.feelingImage)
                    }
                }
                "TEXT" -> {
                    holder.playImage.visibility = View.GONE
                    holder.textFeelingLayout.visibility = View.VISIBLE
                    holder.feelingText.text = feelingModel.content
                    Picasso.get().load(feedMessage.activityUrl)
                            .into(holder.feelingImage)
                }
                else -> {
                    // Any other type hides both overlays and shows the activity image alone.
                    holder.playImage.visibility = View.GONE
                    holder.textFeelingLayout.visibility = View.GONE
                    Picasso.get().load(feedMessage.activityUrl)
                            .into(holder.feelingImage)
                }
            }
        }
    }

    override fun getContentSummary(feedMessage: FeedMessage): Spannable {
        return SpannableString("[感受信息]")
    }

    override fun onItemClick(view: View, position: Int, feedMessage: FeedMessage, message: UIMessage?) {
        val intent = Intent("com.fenlatro.simul.intent.action.ACTIVITY_DETAIL")
        // Limiting the action to this app's package makes only its own components eligible; if
        // none matches, startActivity throws ActivityNotFoundException.
        intent.setPackage(view.context.packageName)
        intent.putExtra("activity_id", feedMessage.activityId)
        intent.putExtra("feeling", feedMessage.feelModel)
        Logger.d("activityId--->${feedMessage.activityId}")
        Logger.d("feeling--->${feedMessage.feelModel}")
        view.context.startActivity(intent)
    }
}
