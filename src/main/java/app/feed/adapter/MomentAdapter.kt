/*
 * Shows a feed of moments in a RecyclerView, where each moment is either a post or a feeling,
 * drawn as a tile with a background image, optional text, a multiple-image or video tag, a small
 * avatar and a count. Data enters only through appendMoments, which adds to the end and notifies
 * just the inserted range. onBindViewHolder reads the moment type, walks the nested nullable
 * objects and the inner content type, then picks which views show and which image URL Picasso
 * loads. When there is nothing better it falls back to the activity cover or hides the image. The
 * POST and FEELING branches repeat the same steps on different objects, so a change to one usually
 * needs the same change in the other.
 */
package app.feed.adapter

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
import com.fenlatro.simul.R
import com.fenlatro.simul.model.Moment
import com.squareup.picasso.Picasso

class MomentAdapter(context: Context, val listener: OnMomentClickListener) : RecyclerView.Adapter<MomentAdapter.MomentViewHolder>() {

    /**
     * Grows only through appendMoments, since nothing in this class removes or replaces items, so
     * existing rows keep their positions.
     */
    private val moments: MutableList<Moment> = mutableListOf()

    /**
     * Takes the old size as the insertion start before adding. For example, 10 existing moments
     * plus 5 new ones gives notifyItemRangeInserted(10, 5), so only the new rows get bound; an
     * empty list notifies a zero-length range.
     */
    fun appendMoments(moments: List<Moment>) {
        val positionStart = this.moments.size
        this.moments.addAll(moments)
        notifyItemRangeInserted(positionStart, moments.size)
    }


    /**
     * Holders are recycled, so each branch below sets the visibility of every tag, text and image
     * view it relies on. A view that a branch leaves alone keeps whatever the previous binding
     * gave it.
     */
    override fun onBindViewHolder(holder: MomentViewHolder, position: Int) {

        val moment = moments[position]

        // The lambda captures position and moment as they were at this bind, and the listener
        // receives those values later.
        holder.itemView.setOnClickListener {
            listener.onMomentClick(position, moment)
        }

        // Only "POST" and "FEELING" have branches; for any other type, only the click listener
        // above is set on this holder.
        when (moment.type) {
            "POST" -> {
                // 动态的显示逻辑
                // 获取 post 对象

                val post = moment.post

                // Everything in the POST branch reads from post; when post is null, the tile is
                // reset to an empty text tile with a placeholder avatar and a blank count.
                if (post != null) {

                    val pureStPost = post.post

                    if (pureStPost != null) {

                        // The inner type picks the layout: TEXT shows text over a cover, IMAGE and
                        // VIDEO show only a picture, and any other value shows a fixed notice.
                        when (pureStPost.type) {
                            "TEXT" -> {
                                // 动态类型是文字
                                // 显示文字部分

                                holder.multipleTagImage.visibility = View.GONE
                                holder.videoTagImage.visibility = View.GONE

                                holder.textLayout.visibility = View.VISIBLE
                                // Set visible first because a recycled holder may have it hidden;
                                // the cover check below hides it again when there is nothing to
                                // load.
                                holder.bgImage.visibility = View.VISIBLE

                                // The background is the activity cover, requested with an extra
                                // "10x10" argument that the IMAGE and VIDEO branches don't pass.
                                // With no cover, the image is hidden and only the text shows.
                                if (post.activity != null && !TextUtils.isEmpty(post.activity?.coverUrl)) {
                                    // The size string is built from DimenUtils.dp(100) twice; for
                                    // example, a return of 275 gives "275x275", which is used for
                                    // both size arguments.
                                    val size = "" + DimenUtils.dp(100) + "x" + DimenUtils.dp(100)
                                    Picasso.get()
                                            .load(buildImageUrl(post.activity?.coverUrl!!, size, size, "10x10"))
                                            .into(holder.bgImage)
                                } else {
                                    holder.bgImage.visibility = View.GONE
                                }

                                holder.textView.text = pureStPost.content

                            }

                            "IMAGE" -> {
                                // 动态类型是图片
                                // 只显示图片部分

                                holder.videoTagImage.visibility = View.GONE

                                // Text is hidden rather than cleared, so the text from an earlier
                                // binding stays in textView but can't be seen.
                                holder.textLayout.visibility = View.GONE

                                holder.bgImage.visibility = View.VISIBLE


                                // The image source falls back in this order: the first media
                                // item's thumbnailUrl, then the activity coverUrl, then no image
                                // at all.
                                if (!pureStPost.media.isNullOrEmpty()) {

                                    // The multiple tag marks more than one media item. For
                                    // example, 3 items show the tag, yet the tile draws only item
                                    // 0.
                                    if (pureStPost.media!!.size > 1) {
                                        holder.multipleTagImage.visibility = View.VISIBLE
                                    } else {
                                        holder.multipleTagImage.visibility = View.GONE
                                    }

                                    val media = pureStPost.media!![0]

                                    // TextUtils.isEmpty is true for both null and "", so a missing
                                    // thumbnail also falls back to the cover.
                                    if (TextUtils.isEmpty(media.thumbnailUrl)) {

                                        if (post.activity != null && !TextUtils.isEmpty(post.activity?.coverUrl)) {

                                            val size = "" + DimenUtils.dp(100) + "x" + DimenUtils.dp(100)

                                            Picasso.get()
                                                    .load(buildImageUrl(post.activity?.coverUrl!!, size, size))
                                                    .into(holder.bgImage)

                                        } else {
                                            holder.bgImage.visibility = View.GONE
                                        }

                                    } else {
                                        val size = "" + DimenUtils.dp(100) + "x" + DimenUtils.dp(100)
                                        Picasso.get()
                                                .load(buildImageUrl(media.thumbnailUrl!!, size, size))
                                                .into(holder.bgImage)
                                    }

                                } else {
                                    // With no media there is nothing to count, so the multiple tag
                                    // is hidden before the cover is tried.
                                    holder.multipleTagImage.visibility = View.GONE

                                    if (post.activity != null && !TextUtils.isEmpty(post.activity?.coverUrl)) {

                                        val size = "" + DimenUtils.dp(100) + "x" + DimenUtils.dp(100)

                                        Picasso.get()
                                                .load(buildImageUrl(post.activity?.coverUrl!!, size, size))
                                                .into(holder.bgImage)

                                    } else {
                                        holder.bgImage.visibility = View.GONE
                                    }
                                }

                            }

                            "VIDEO" -> {
                                // 动态类型为视频
                                // 只显示视频，需要显示缩略图

                                holder.multipleTagImage.visibility = View.GONE

                                holder.textLayout.visibility = View.GONE

                                // Video tiles show the video tag and never the multiple tag,
                                // whatever the media count; the image fallback chain below matches
                                // IMAGE.
                                holder.videoTagImage.visibility = View.VISIBLE

                                holder.bgImage.visibility = View.VISIBLE

                                if (!pureStPost.media.isNullOrEmpty()) {

                                    val media = pureStPost.media!![0]

                                    if (TextUtils.isEmpty(media.thumbnailUrl)) {

                                        if (post.activity != null && !TextUtils.isEmpty(post.activity?.coverUrl)) {

                                            val size = "" + DimenUtils.dp(100) + "x" + DimenUtils.dp(100)

                                            Picasso.get()
                                                    .load(buildImageUrl(post.activity!!.coverUrl!!, size, size))
                                                    .into(holder.bgImage)

                                        } else {
                                            holder.bgImage.visibility = View.GONE
                                        }

                                    } else {
                                        val size = "" + DimenUtils.dp(100) + "x" + DimenUtils.dp(100)
                                        Picasso.get()
                                                .load(buildImageUrl(media.thumbnailUrl!!, size, size))
                                                .into(holder.bgImage)
                                    }

                                } else {
                                    if (post.activity != null && !TextUtils.isEmpty(post.activity?.coverUrl)) {

                                        val size = "" + DimenUtils.dp(100) + "x" + DimenUtils.dp(100)

                                        Picasso.get()
                                                .load(buildImageUrl(post.activity?.coverUrl!!, size, size))
                                                .into(holder.bgImage)

                                    } else {
                                        holder.bgImage.visibility = View.GONE
                                    }
                                }

                            }

                            else -> {
                                // 动态类型不识别

                                holder.multipleTagImage.visibility = View.GONE
                                // Unknown inner types show only the fixed notice text, with every
                                // image and tag hidden.
                                holder.videoTagImage.visibility = View.GONE
                                holder.bgImage.visibility = View.GONE

                                holder.textLayout.visibility = View.VISIBLE

                                holder.textView.text = "此动态类型不识别"

                            }
                        }

                    } else {

                        // PureStPost 为 Null

                        holder.multipleTagImage.visibility = View.GONE
                        // An inner post of null gets the same notice treatment, but the avatar and
                        // count below are still filled from post.
                        holder.videoTagImage.visibility = View.GONE
                        holder.bgImage.visibility = View.GONE

                        holder.textLayout.visibility = View.VISIBLE

                        holder.textView.text = "此动态为Null"

                    }

                    // 显示用户头像
                    if (post.user != null) {

                        // An empty avatarUrl first cancels any Picasso load still aimed at this
                        // recycled view, then sets the placeholder, so a late result can't replace
                        // it.
                        if (TextUtils.isEmpty(post.user?.avatarUrl)) {
                            Picasso.get().cancelRequest(holder.avatarImage)
                            holder.avatarImage.setImageResource(R.drawable.avatar_placeholder_default)
                        } else {
                            // The avatar is requested at 15dp per side, using the same "WxH"
                            // string form as the background.
                            val avatarSize = "" + DimenUtils.dp(15) + "x" + DimenUtils.dp(15)

                            Picasso.get()
                                    .load(buildImageUrl(post.user!!.avatarUrl!!, avatarSize, avatarSize))
                                    .into(holder.avatarImage)
                        }
                    } else {
                        holder.avatarImage.setImageResource(R.drawable.avatar_placeholder_default)
                    }

                    // 显示模拟值

                    if (post.st != null) {
                        // The count is totalSimulVal from st; with no st the tile shows "1", while
                        // a null post leaves it blank.
                        holder.simulCountText.text = post.st!!.totalSimulVal.toString()
                    } else {
                        holder.simulCountText.text = "1"
                    }

                    // 至此 moment 条目的显示结束

                } else {
                    // Moment 下的 Post 为 Null

                    holder.multipleTagImage.visibility = View.GONE
                    // Text, avatar and count are cleared too, since this holder may still carry
                    // another moment's values.
                    holder.videoTagImage.visibility = View.GONE
                    holder.bgImage.visibility = View.GONE

                    holder.textLayout.visibility = View.VISIBLE
                    holder.textView.text = ""
                    holder.avatarImage.setImageResource(R.drawable.avatar_placeholder_default)
                    holder.simulCountText.text = ""

                }

            }

            "FEELING" -> {
                // 感受相关的显示逻辑

                val momentFeeling = moment.feeling

                // Follows the same steps as POST, read from moment.feeling. The inner feeling
                // supplies type, content and media, while the outer momentFeeling supplies
                // activity, user and st.
                if (momentFeeling != null) {

                    // 获取 Feeling
                    val feeling = momentFeeling.feeling

                    if (feeling != null) {
                        when (feeling.type) {
                            "TEXT" -> {
                                // 感受类型是文字
                                // 显示文字部分

                                holder.multipleTagImage.visibility = View.GONE
                                holder.videoTagImage.visibility = View.GONE

                                holder.textLayout.visibility = View.VISIBLE
                                holder.bgImage.visibility = View.VISIBLE

                                // Uses the same cover rule as the POST text case, including the
                                // extra "10x10" argument.
                                if (momentFeeling.activity != null && !TextUtils.isEmpty(momentFeeling.activity?.coverUrl)) {
                                    val size = "" + DimenUtils.dp(100) + "x" + DimenUtils.dp(100)
                                    Picasso.get()
                                            .load(buildImageUrl(momentFeeling.activity?.coverUrl!!, size, size, "10x10"))
                                            .into(holder.bgImage)
                                } else {
                                    holder.bgImage.visibility = View.GONE
                                }

                                holder.textView.text = feeling.content

                            }

                            "IMAGE" -> {
                                // 感受类型是图片
                                // 只显示第一张图片

                                holder.videoTagImage.visibility = View.GONE

                                holder.textLayout.visibility = View.GONE

                                holder.bgImage.visibility = View.VISIBLE


                                // Uses the same fallback chain as POST images: first thumbnail,
                                // then activity cover, then a hidden image.
                                if (!feeling.media.isNullOrEmpty()) {

                                    if (feeling.media!!.size > 1) {
                                        holder.multipleTagImage.visibility = View.VISIBLE
                                    } else {
                                        holder.multipleTagImage.visibility = View.GONE
                                    }

                                    val media = feeling.media!![0]

                                    if (TextUtils.isEmpty(media.thumbnailUrl)) {

                                        if (momentFeeling.activity != null && !TextUtils.isEmpty(momentFeeling.activity?.coverUrl)) {

                                            val size = "" + DimenUtils.dp(100) + "x" + DimenUtils.dp(100)

                                            Picasso.get()
                                                    .load(buildImageUrl(momentFeeling.activity?.coverUrl!!, size, size))
                                                    .into(holder.bgImage)

                                        } else {
                                            holder.bgImage.visibility = View.GONE
                                        }

                                    } else {
                                        val size = "" + DimenUtils.dp(100) + "x" + DimenUtils.dp(100)
                                        Picasso.get()
                                                .load(buildImageUrl(media.thumbnailUrl!!, size, size))
                                                .into(holder.bgImage)
                                    }

                                } else {
                                    holder.multipleTagImage.visibility = View.GONE

                                    if (momentFeeling.activity != null && !TextUtils.isEmpty(momentFeeling.activity?.coverUrl)) {

                                        val size = "" + DimenUtils.dp(100) + "x" + DimenUtils.dp(100)

                                        Picasso.get()
                                                .load(buildImageUrl(momentFeeling.activity?.coverUrl!!, size, size))
                                                .into(holder.bgImage)

                                    } else {
                                        holder.bgImage.visibility = View.GONE
                                    }
                                }

                            }

                            "VIDEO" -> {
                                // 感受类型为视频
                                // 只显示第一帧视频，需要显示缩略图

                                holder.multipleTagImage.visibility = View.GONE

                                holder.textLayout.visibility = View.GONE

                                // As with POST videos, the multiple tag stays hidden whatever the
                                // media count.
                                holder.videoTagImage.visibility = View.VISIBLE

                                holder.bgImage.visibility = View.VISIBLE

                                if (!feeling.media.isNullOrEmpty()) {

                                    val media = feeling.media!![0]

                                    if (TextUtils.isEmpty(media.thumbnailUrl)) {

                                        if (momentFeeling.activity != null && !TextUtils.isEmpty(momentFeeling.activity?.coverUrl)) {

                                            val size = "" + DimenUtils.dp(100) + "x" + DimenUtils.dp(100)

                                            Picasso.get()
                                                    .load(buildImageUrl(momentFeeling.activity!!.coverUrl!!, size, size))
                                                    .into(holder.bgImage)

                                        } else {
                                            holder.bgImage.visibility = View.GONE
                                        }

                                    } else {
                                        val size = "" + DimenUtils.dp(100) + "x" + DimenUtils.dp(100)
                                        Picasso.get()
                                                .load(buildImageUrl(media.thumbnailUrl!!, size, size))
                                                .into(holder.bgImage)
                                    }

                                } else {
                                    if (momentFeeling.activity != null && !TextUtils.isEmpty(momentFeeling.activity?.coverUrl)) {

                                        val size = "" + DimenUtils.dp(100) + "x" + DimenUtils.dp(100)

                                        Picasso.get()
                                                .load(buildImageUrl(momentFeeling.activity?.coverUrl!!, size, size))
                                                .into(holder.bgImage)

                                    } else {
                                        holder.bgImage.visibility = View.GONE
                                    }
                                }

                            }

                            else -> {
                                // 感受类型不识别

                                holder.multipleTagImage.visibility = View.GONE
                                // Unrecognized feeling types show only the fixed notice, with all
                                // images and tags hidden.
                                holder.videoTagImage.visibility = View.GONE
                                holder.bgImage.visibility = View.GONE

                                holder.textLayout.visibility = View.VISIBLE

                                holder.textView.text = "此感受类型不识别"

                            }
                        }
                    } else {

                        // Feeling 为 Null

                        holder.multipleTagImage.visibility = View.GONE
                        // When feeling is null, the avatar and count below are still taken from
                        // momentFeeling.
                        holder.videoTagImage.visibility = View.GONE
                        holder.bgImage.visibility = View.GONE

                        holder.textLayout.visibility = View.VISIBLE

                        holder.textView.text = "此感受为Null"

                    }

                    // 显示用户头像
                    if (momentFeeling.user != null) {

                        // Mirrors the POST avatar path: cancel, then set the placeholder, so a
                        // pending load can't land on top of it.
                        if (TextUtils.isEmpty(momentFeeling.user?.avatarUrl)) {
                            Picasso.get().cancelRequest(holder.avatarImage)
                            holder.avatarImage.setImageResource(R.drawable.avatar_placeholder_default)
                        } else {
                            val avatarSize = "" + DimenUtils.dp(15) + "x" + DimenUtils.dp(15)

                            Picasso.get()
                                    .load(buildImageUrl(momentFeeling.user!!.avatarUrl!!, avatarSize, avatarSize))
                                    .into(holder.avatarImage)
                        }
                    } else {
                        holder.avatarImage.setImageResource(R.drawable.avatar_placeholder_default)
                    }

                    // 显示模拟值

                    if (momentFeeling.st != null) {
                        // Same count rule as POST: totalSimulVal when st is present, otherwise
                        // "1".
                        holder.simulCountText.text = momentFeeling.st!!.totalSimulVal.toString()
                    } else {
                        holder.simulCountText.text = "1"
                    }

                    // 至此 moment 条目的显示结束
                } else {

                    // 如果 moment 下的 feeling 为空

                    holder.multipleTagImage.visibility = View.GONE
                    // Resets every view when the moment has no feeling, so nothing from a recycled
                    // binding stays visible.
                    holder.videoTagImage.visibility = View.GONE
                    holder.bgImage.visibility = View.GONE

                    holder.textLayout.visibility = View.VISIBLE
                    holder.textView.text = ""
                    holder.avatarImage.setImageResource(R.drawable.avatar_placeholder_default)
                    holder.simulCountText.text = ""

                }
            }
        }
    }

    /**
     * Inflates the same layout for every row and ignores viewType, so all moments share one holder
     * type.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MomentViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_moment_simuled, parent, false)
        return MomentViewHolder(view)
    }

    override fun getItemCount(): Int {
        return moments.size
    }

    /**
     * Looks up each child view once when the holder is created, so a bind doesn't search the view
     * tree again.
     */
    class MomentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val bgImage: ImageView = itemView.findViewById(R.id.bgImage)
        val multipleTagImage: ImageView = itemView.findViewById(R.id.multiple_tag_image)
        val videoTagImage: ImageView = itemView.findViewById(R.id.video_tag_image)
        val textLayout: LinearLayout = itemView.findViewById(R.id.text_layout)
        val textView: TextView = itemView.findViewById(R.id.text_view)
        val avatarImage: ImageView = itemView.findViewById(R.id.avatar_image)
        var simulCountText: TextView = itemView.findViewById(R.id.simul_count_text)


    }

    /**
     * Receives the bind-time position and the moment of a tapped row.
     */
    interface OnMomentClickListener {
        fun onMomentClick(position: Int, moment: Moment)
    }
}
