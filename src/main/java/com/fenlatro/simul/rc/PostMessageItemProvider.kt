/*
 * Renders PostMessage items in a Rong IM conversation and opens the post's detail screen on tap.
 * newView inflates the row and caches its child views in a ViewHolder stored as the view's tag.
 * bindView reads that tag back and fills the name, a second line, the avatar and a media area
 * chosen by the post's type. getContentSummary gives a fixed summary text.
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
import app.util.DensityUtils
import app.util.common.tools.buildThumbnailUrl
import com.fenlatro.simul.R
import de.hdodenhof.circleimageview.CircleImageView
import app.log.core.Logger2
import app.image.loader.ImageLoader
import io.rong.imkit.model.ProviderTag
import io.rong.imkit.model.UIMessage
import io.rong.imkit.widget.provider.IContainerItemProvider

@ProviderTag(messageContent = PostMessage::class)
class PostMessageItemProvider: IContainerItemProvider.MessageProvider<PostMessage>() {
    /**
     * Child views are looked up once in newView so that bindView avoids repeated findViewById
     * calls.
     */
    class ViewHolder {
        lateinit var nameText: TextView
        lateinit var activityNameText: TextView
        lateinit var feelingImage: ImageView
        lateinit var playImage: ImageView
        lateinit var textFeelingLayout: LinearLayout
        lateinit var feelingText: TextView
        lateinit var avatarImage: CircleImageView
    }

    override fun newView(context: Context, group: ViewGroup): View {
        val view =
                LayoutInflater.from(context).inflate(R.layout.item_post_message, null)
        val holder = ViewHolder()
        holder.avatarImage = view.findViewById(R.id.avatarImage)
        holder.nameText = view.findViewById(R.id.nameText)
        holder.activityNameText = view.findViewById(R.id.activityNameText)
        holder.feelingImage = view.findViewById(R.id.feedImage)
        holder.playImage = view.findViewById(R.id.playImage)
        holder.textFeelingLayout = view.findViewById(R.id.textFeelingLayout)
        holder.feelingText = view.findViewById(R.id.feelingText)
        // bindView casts this tag back, so it only works on views produced here.
        view.tag = holder
        return view
    }

    override fun bindView(view: View, position: Int, postMessage: PostMessage, message: UIMessage) {
        val holder = view.tag as ViewHolder
        // A missing share, author or nickname all fall back to the same placeholder name.
        holder.nameText.text = postMessage.share?.authorUser?.nickname ?: "无名氏"
        var activityName: String? = null
        // The second line shows the activity name when there is an activity, otherwise the
        // author's vipTitle, and it is hidden when that is null or empty.
        val activity = postMessage.share?.activity
        if (activity != null) {
            holder.activityNameText.text = activity.name
            holder.activityNameText.visibility = View.VISIBLE
        } else {
            activityName = postMessage.share?.authorUser?.vipTitle
            if (!activityName.isNullOrEmpty()) {
                holder.activityNameText.text = activityName
                holder.activityNameText.visibility = View.VISIBLE
            } else {
                holder.activityNameText.visibility = View.GONE
            }
        }
        ImageLoader.get().load(postMessage.share?.authorUser?.avatarUrl)
            .into(holder.avatarImage)

        // Without a share or post, binding stops here and the media views are not touched.
        val post: Post = postMessage.share?.post ?: return

        // Matched against exact upper-case strings; null or any other value goes to the else
        // branch.
        when(post.type) {
            "VIDEO" -> {
                // VIDEO and IMAGE differ only in the play overlay; both hide the text layout and
                // show the thumbnail view.
                holder.playImage.visibility = View.VISIBLE
                holder.textFeelingLayout.visibility = View.GONE
                holder.feelingImage.visibility = View.VISIBLE
                Logger2.debug(post.thumbnailUrl)
                // A null or empty thumbnail skips the load call while the image view still stays
                // visible.
                if (!TextUtils.isEmpty(post.thumbnailUrl)) {
                    ImageLoader.get().load(post.thumbnailUrl).into(holder.feelingImage)
                }
            }
            "IMAGE" -> {
                holder.playImage.visibility = View.GONE
                holder.feelingImage.visibility = View.VISIBLE
                holder.textFeelingLayout.visibility = View.GONE
                if (!TextUtils.isEmpty(post.thumbnailUrl)) {
                    ImageLoader.get().load(post.thumbnailUrl).into(holder.feelingImage)
                }
            }
            "TEXT" -> {
                holder.playImage.visibility = View.GONE
                holder.textFeelingLayout.visibility = View.VISIBLE
                holder.feelingText.text = post.content
                // Text posts also show the activity cover when the share has an activity.
                if (activity != null) {
                    holder.feelingImage.visibility = View.VISIBLE
                    // Width and height are both 210dp converted to pixels and joined by "x"; if
                    // dpToPx returned 630, imageSize is "630x630", passed as both arguments.
                    val imageSize = "${DensityUtils.dpToPx(view.context, 210f)}" + "x" + "${DensityUtils.dpToPx(view.context, 210f)}"
                    ImageLoader.get().load(activity.coverUrl?.buildThumbnailUrl(imageSize, imageSize)).into(holder.feelingImage)
                } else {
                    holder.feelingImage.visibility = View.GONE
                }
            }
            else -> {
                // Unknown or missing type: show only the activity cover, if there is one
                holder.playImage.visibility = View.GONE
                holder.textFeelingLayout.visibility = View.GONE
                if (activity != null) {
                    holder.feelingImage.visibility = View.VISIBLE
                    val imageSize = "${DensityUtils.dpToPx(view.context, 210f)}" + "x" + "${DensityUtils.dpToPx(view.context, 210f)}"
                    ImageLoader.get().load(activity.coverUrl?.buildThumbnailUrl(imageSize, imageSize)).into(holder.feelingImage)
                } else {
                    holder.feelingImage.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Returns the same summary for every post, whatever its type or content.
     */
    override fun getContentSummary(postMessage: PostMessage): Spannable {
        return SpannableString("[动态信息]")
    }

    override fun onItemClick(view: View, position: Int, postMessage: PostMessage, mge: UIMessage?) {
        // An implicit action limited by setPackage to this app, so only its own components can
        // receive it.
        val intent = Intent("com.fenlatro.simul.intent.action.MOMENT_DETAIL")
        intent.setPackage(view.context.packageName)
        // Requires share and post to be non-null. The click is ignored otherwise.
        intent.putExtra("id", (postMessage.share?.post ?: return).id)
        intent.putExtra("type", "POST")

        // Throws ActivityNotFoundException if no component in this package handles the action.
        view.context.startActivity(intent)
    }
}
