/*
 * Renders each Feeling as a small tile in a horizontal list, choosing the tag icons, background
 * image and text from the feeling's type string. Images come from the first media item's
 * thumbnail, or else the activity's cover. They are loaded through Picasso at a 100dp square size
 * with 6dp rounded corners. Each branch of onBindViewHolder sets the visibility of all four
 * overlay views, so a recycled holder does not keep views shown by an earlier binding. Taps go to
 * the supplied listener with the bound position and feeling.
 */
package app.moment.adapter2

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.util.DimenUtils
import app.util.buildImageUrl
import app.widget.transform.RoundedCornersTransform
import com.fenlatro.simul.R
import com.fenlatro.simul.model.Activity
import com.fenlatro.simul.model.Feeling
import com.squareup.picasso.Picasso

/**
 * The feelings list is held by reference, and MemoryAdapter hands in a list it has already
 * stripped of AUDIO entries. The activity is only read, as the source of the cover fallback image.
 */
class FeelingAdapter(context: Context, private val listener: OnItemClickListener, private val feelings: ArrayList<Feeling>, private val activity: Activity): RecyclerView.Adapter<FeelingAdapter.FeelingViewHolder>() {

    /**
     * Looks up the five views once per inflated cell so binds do not repeat findViewById.
     */
    class FeelingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val multipleTagImage : ImageView = itemView.findViewById(R.id.multiple_tag_image)
        val videoTagImage : ImageView = itemView.findViewById(R.id.video_tag_image)
        val bgImage : ImageView = itemView.findViewById(R.id.bgImage)
        val textLayout : LinearLayout = itemView.findViewById(R.id.text_layout)
        val textView : TextView = itemView.findViewById(R.id.text_view)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FeelingViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.cell_moment_feeling, parent, false)
        return FeelingViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return feelings.size
    }

    override fun onBindViewHolder(holder: FeelingViewHolder, position: Int) {

        val feeling = feelings[position]

        // Matching is exact and case-sensitive; any other string, including AUDIO, falls through
        // to the unknown-type branch.
        when (feeling.type) {

            "IMAGE" -> {
                holder.videoTagImage.visibility = View.GONE
                holder.textLayout.visibility = View.GONE
                holder.multipleTagImage.visibility = View.GONE
                holder.bgImage.visibility = View.VISIBLE
                // With no media, the cover is the only image source; with no cover either, the
                // image view is hidden and the tile shows no picture.
                if (feeling.media.isNullOrEmpty()) {
                    if (!TextUtils.isEmpty(activity.coverUrl)) {
                        // Both dimensions use dp2px(100); if that returned 300, the string would
                        // be "300x300" and would be passed as both size arguments.
                        val imageSizeStr = "${DimenUtils.dp2px(100)}x${DimenUtils.dp2px(100)}"
                        Picasso.get().load(activity.coverUrl!!.buildImageUrl(imageSizeStr, imageSizeStr)).transform(
                            RoundedCornersTransform(DimenUtils.dp2px(6))
                        ).into(holder.bgImage)
                    } else {
                        holder.bgImage.visibility = View.GONE
                    }
                } else {
                    // Only the first media item is drawn, so the stack icon marks that more items
                    // exist, e.g. two or more.
                    if (feeling.media!!.size > 1) {
                        holder.multipleTagImage.visibility = View.VISIBLE
                    } else {
                        holder.multipleTagImage.visibility = View.GONE
                    }
                    // Index 0 is reached only after the null-or-empty check above has failed, so
                    // the list has at least one item here.
                    val firstMedia = feeling.media!![0]
                    val imageSizeStr = "${DimenUtils.dp2px(100)}x${DimenUtils.dp2px(100)}"
                    if (!TextUtils.isEmpty(firstMedia.thumbnailUrl)) {
                        Picasso.get().load(firstMedia.thumbnailUrl!!.buildImageUrl(imageSizeStr, imageSizeStr)).transform(
                            RoundedCornersTransform(DimenUtils.dp2px(6))
                        ).into(holder.bgImage)
                    } else {
                        if (!TextUtils.isEmpty(activity.coverUrl)) {
                            Picasso.get().load(activity.coverUrl!!.buildImageUrl(imageSizeStr, imageSizeStr)).transform(
                                RoundedCornersTransform(DimenUtils.dp2px(6))
                            ).into(holder.bgImage)
                        } else {
                            holder.bgImage.visibility = View.GONE
                        }
                    }
                }
            }

            "TEXT" -> {
                holder.videoTagImage.visibility = View.GONE
                holder.multipleTagImage.visibility = View.GONE
                holder.bgImage.visibility = View.VISIBLE
                holder.textLayout.visibility = View.VISIBLE
                if (!TextUtils.isEmpty(activity.coverUrl)) {
                    val imageSizeStr = "${DimenUtils.dp2px(100)}x${DimenUtils.dp2px(100)}"
                    // Unlike the other branches, this call passes an extra "10x10" argument to
                    // buildImageUrl.
                    Picasso.get().load(activity.coverUrl!!.buildImageUrl(imageSizeStr, imageSizeStr, "10x10")).transform(
                        RoundedCornersTransform(DimenUtils.dp2px(6))
                    ).into(holder.bgImage)
                } else {
                    holder.bgImage.visibility = View.GONE
                }
                // The text lies over the cover image; with no cover, the text is shown without any
                // background image.
                holder.textView.text = feeling.content
            }

            "VIDEO" -> {
                val textLayout : LinearLayout = holder.textLayout
                textLayout.visibility = View.GONE
                holder.multipleTagImage.visibility = View.GONE
                // Video tiles show the video icon but never the stack icon, even when several
                // media items exist.
                holder.videoTagImage.visibility = View.VISIBLE
                holder.bgImage.visibility = View.VISIBLE
                if (feeling.media.isNullOrEmpty()) {
                    if (!TextUtils.isEmpty(activity.coverUrl)) {
                        val imageSizeStr = "${DimenUtils.dp2px(100)}x${DimenUtils.dp2px(100)}"
                        Picasso.get().load(activity.coverUrl!!.buildImageUrl(imageSizeStr, imageSizeStr)).transform(
                            RoundedCornersTransform(DimenUtils.dp2px(6))
                        ).into(holder.bgImage)
                    } else {
                        holder.bgImage.visibility = View.GONE
                    }
                } else {
                    val firstMedia = feeling.media!![0]
                    val imageSizeStr = "${DimenUtils.dp2px(100)}x${DimenUtils.dp2px(100)}"
                    if (!TextUtils.isEmpty(firstMedia.thumbnailUrl)) {
                        Picasso.get().load(firstMedia.thumbnailUrl!!.buildImageUrl(imageSizeStr, imageSizeStr)).transform(
                            RoundedCornersTransform(DimenUtils.dp2px(6))
                        ).into(holder.bgImage)
                    } else {
                        if (!TextUtils.isEmpty(activity.coverUrl)) {
                            Picasso.get().load(activity.coverUrl!!.buildImageUrl(imageSizeStr, imageSizeStr)).transform(
                                RoundedCornersTransform(DimenUtils.dp2px(6))
                            ).into(holder.bgImage)
                        } else {
                            holder.bgImage.visibility = View.GONE
                        }
                    }
                }
            }


            // Unknown type
            else -> {
                // Unknown types hide every image view and put a fixed message in the text view
                // instead of the feeling's content.
                holder.multipleTagImage.visibility = View.GONE
                holder.videoTagImage.visibility = View.GONE
                holder.bgImage.visibility = View.GONE
                holder.textLayout.visibility = View.VISIBLE
                holder.textView.text = "此感受类型不识别"
            }


        }

        // The listener is replaced on each bind and captures the position and feeling current at
        // that bind.
        holder.itemView.setOnClickListener {
            listener.onItemClick(position, feeling)
        }

    }

    /**
     * MemoryAdapter supplies the only implementation in this document; it opens the feeling's
     * activity detail.
     */
    interface OnItemClickListener {
        fun onItemClick(position: Int, feeling: Feeling)
    }

}
