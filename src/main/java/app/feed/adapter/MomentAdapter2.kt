/*
 * Shows a scrolling feed of moments, each a user header (avatar and name) over a body that depends
 * on the moment's kind and its content type. Moments come in through addMoments, which appends
 * them and announces only the new positions, and leave through clear, which drops them all.
 * onBindViewHolder first resets the views, then picks a branch by moment type ("POST" or
 * "FEELING") and by inner unit type ("AUDIO", "TEXT", "IMAGE", "VIDEO"), loading images with
 * Picasso. Taps on a bound row go to the single optional listener set through
 * setOnItemClickListener.
 */
package app.feed.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.util.DensityUtils
import app.util.ImageUrlBuilder
import com.fenlatro.simul.R
import com.fenlatro.simul.model.Moment
import de.hdodenhof.circleimageview.CircleImageView
import com.squareup.picasso.Picasso

/**
 * All moments share one layout and one view type, so a holder can be rebound to a moment of any
 * kind and type.
 */
class MomentAdapter2(private val context: Context) :
    RecyclerView.Adapter<MomentAdapter2.MomentViewHolder>() {

    /**
     * Backing list that onBindViewHolder reads by position and getItemCount sizes. It grows only
     * through addMoments and empties only through clear, and each change is followed by a notify
     * call so the RecyclerView stays in step with it.
     */
    private val moments = mutableListOf<Moment>()
    /**
     * Stays null until setOnItemClickListener is called, and row taps do nothing until then. The
     * click lambdas read this field at tap time, so a listener set after rows were bound still
     * receives their clicks.
     */
    private var listener: OnMomentClickListener? = null

    /**
     * A fun interface, so callers can pass a Kotlin lambda instead of an object.
     */
    fun interface OnMomentClickListener {
        fun onMomentClick(moment: Moment, position: Int)
    }

    /**
     * Replaces any earlier listener, because only one is kept.
     */
    fun setOnItemClickListener(onItemClickListener: OnMomentClickListener) {
        this.listener = onItemClickListener
    }

    fun addMoments(list: List<Moment>) {
        // The size before appending is the first new position. With 10 moments and 5 added,
        // positions 10 to 14 are announced as inserted and the existing rows are not rebound. An
        // empty list announces a range of zero.
        val size = moments.size
        moments.addAll(list)
        notifyItemRangeInserted(size, list.size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MomentViewHolder {
        // attachToRoot is false because the RecyclerView attaches the row itself. The parent is
        // still passed so the layout params of the row apply.
        return MomentViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_feed_moment_layout2, parent, false)
        )
    }

    override fun onBindViewHolder(holder: MomentViewHolder, position: Int) {
        val moment = moments[position]

        // Fallback name, used only when the nickname is null. An empty nickname is shown as it is.
        val default = "无名氏"
        // Each row starts from an empty state, so nothing from an earlier moment remains.
        holder.itemView.setOnClickListener(null)
        // A load still pending for the moment previously bound to this holder is cancelled, so a
        // slow download cannot land in this row after the new avatar is set.
        Picasso.get().cancelRequest(holder.avatarImage)
        holder.avatarImage.setImageResource(R.drawable.ic_default_avatar)
        holder.nameText.text = null
        holder.contentText.visibility = View.GONE
        holder.textMomentLayout.visibility = View.GONE
        holder.videoTagImage.visibility = View.GONE
        // The same applies to the body image. Its drawable is then cleared, so a branch that loads
        // nothing leaves it blank.
        Picasso.get().cancelRequest(holder.momentImage)
        holder.momentImage.setImageDrawable(null)
        // A type other than "POST" or "FEELING" leaves the row in its reset state with no click
        // handler.
        when (moment.type) {

            "POST" -> {
                // A null post skips the whole body and the click handler. A null user leaves the
                // default avatar and the empty name from the reset.
                moment.post?.let { item ->
                    item.user?.let { user ->
                        user.avatarUrl.takeIf { !it.isNullOrEmpty() }?.let {
                            // The elvis branch runs only when the URL is null or empty, because a
                            // let that loads returns Unit rather than null. For example, an
                            // avatarUrl of "" shows ic_default_avatar.
                            Picasso.get().load(it).into(holder.avatarImage)
                        } ?: holder.avatarImage.setImageResource(R.drawable.ic_default_avatar)
                        holder.nameText.text = user.nickname ?: default
                    }

                    // Non-empty content goes into contentText. The "TEXT" branch below hides
                    // contentText again and shows the same content in momentText instead.
                    item.post?.let { unit ->
                        if (unit.content.isNullOrEmpty()) {
                            holder.contentText.visibility = View.GONE

                        } else {
                            holder.contentText.visibility = View.VISIBLE
                            holder.contentText.text = unit.content
                        }
                        // An unknown unit type keeps the visibilities from the reset, so only the
                        // header and any content text appear.
                        when (unit.type) {
                            "AUDIO" -> {

                                holder.textMomentLayout.visibility = View.GONE
                                holder.videoTagImage.visibility = View.GONE
                                holder.momentImage.visibility = View.GONE
                                // The activity cover is requested through ImageUrlBuilder at a
                                // 65dp square, converted to pixels for this device. Nothing loads
                                // when the activity is null or its coverUrl is null or empty.
                                item.activity?.coverUrl.takeIf { !it.isNullOrEmpty() }?.let {
                                    Picasso.get().load(
                                        ImageUrlBuilder.buildImageUrl(
                                            it,
                                            DensityUtils.dpToPx(context, 65f),
                                            DensityUtils.dpToPx(context, 65f),
                                            false, 0, 20, 20
                                        )
                                    ).into(holder.momentImage)
                                }
                            }
                            "TEXT" -> {
                                holder.videoTagImage.visibility = View.GONE
                                holder.momentImage.visibility = View.GONE
                                holder.contentText.visibility = View.GONE
                                holder.textMomentLayout.visibility = View.VISIBLE

                                holder.momentText.text = unit.content

                                item.activity?.coverUrl.takeIf { !it.isNullOrEmpty() }?.let {
                                    Picasso.get().load(
                                        ImageUrlBuilder.buildImageUrl(
                                            it,
                                            DensityUtils.dpToPx(context, 65f),
                                            DensityUtils.dpToPx(context, 65f),
                                            false, 0, 20, 20
                                        )
                                    ).into(holder.momentImage)
                                }

                            }

                            "IMAGE" -> {
                                holder.textMomentLayout.visibility = View.GONE
                                holder.videoTagImage.visibility = View.GONE
                                holder.momentImage.visibility = View.VISIBLE
                                // The first media entry's thumbnail loads only when the media list
                                // is non-empty and that thumbnail URL is non-empty. Otherwise
                                // momentImage stays visible but blank.
                                unit.media.takeIf { !it.isNullOrEmpty() }?.let {
                                    it[0].thumbnailUrl.takeIf { url -> !url.isNullOrEmpty() }?.let { thumbnailUrl ->
                                        Picasso.get().load(thumbnailUrl)
                                            .into(holder.momentImage)
                                    }
                                }
                            }

                            "VIDEO" -> {
                                holder.textMomentLayout.visibility = View.GONE
                                // The video tag appears over the thumbnail only for "VIDEO" units.
                                holder.videoTagImage.visibility = View.VISIBLE
                                holder.momentImage.visibility = View.VISIBLE
                                unit.media.takeIf { !it.isNullOrEmpty() }?.let {
                                    it[0].thumbnailUrl.takeIf { url -> !url.isNullOrEmpty() }?.let {
                                        Picasso.get().load(it)
                                            .into(holder.momentImage)
                                    }
                                }
                            }
                            else -> {

                            }
                        }
                    }
                    // This handler is set after the body is bound, and only when the post is
                    // present. The lambda passes the moment object and the position the row was
                    // bound at.
                    holder.itemView.setOnClickListener {
                        listener?.onMomentClick(moment, position)
                    }
                }
            }

            "FEELING" -> {
                // Follows the same steps as the "POST" branch, but reads the user and the unit
                // from the feeling. A null feeling leaves the row in its reset state with no click
                // handler.
                moment.feeling?.let { item ->
                    item.user?.let { user ->
                        user.avatarUrl.takeIf { !it.isNullOrEmpty() }?.let {
                            Picasso.get().load(it)
                                .into(holder.avatarImage)
                        } ?: holder.avatarImage.setImageResource(R.drawable.ic_default_avatar)
                        holder.nameText.text = user.nickname
                            ?: default
                    }

                    item.feeling?.let { unit ->
                        if (unit.content.isNullOrEmpty()) {
                            holder.contentText.visibility = View.GONE

                        } else {
                            holder.contentText.visibility = View.VISIBLE
                            holder.contentText.text = unit.content
                        }

                        when (unit.type) {
                            "AUDIO" -> {
                                holder.textMomentLayout.visibility = View.GONE
                                holder.videoTagImage.visibility = View.GONE
                                item.activity?.coverUrl.takeIf { !it.isNullOrEmpty() }?.let {
                                    Picasso.get().load(
                                        ImageUrlBuilder.buildImageUrl(
                                            it,
                                            DensityUtils.dpToPx(context, 65f),
                                            DensityUtils.dpToPx(context, 65f),
                                            false, 0, 20, 20
                                        )
                                    ).into(holder.momentImage)
                                }
                            }
                            "TEXT" -> {
                                holder.videoTagImage.visibility = View.GONE
                                holder.momentImage.visibility = View.GONE
                                holder.contentText.visibility = View.GONE
                                holder.textMomentLayout.visibility = View.VISIBLE
                                holder.momentText.text = unit.content

                                item.activity?.coverUrl.takeIf { !it.isNullOrEmpty() }?.let {
                                    Picasso.get().load(
                                        ImageUrlBuilder.buildImageUrl(
                                            it,
                                            DensityUtils.dpToPx(context, 65f),
                                            DensityUtils.dpToPx(context, 65f),
                                            false, 0, 20, 20
                                        )
                                    ).into(holder.momentImage)
                                }
                            }
                            "IMAGE" -> {
                                holder.textMomentLayout.visibility = View.GONE
                                holder.videoTagImage.visibility = View.GONE
                                holder.momentImage.visibility = View.VISIBLE
                                // Only the first media thumbnail is loaded. Empty media leaves the
                                // image empty.
                                unit.media.takeIf { !it.isNullOrEmpty() }?.let {
                                    it[0].thumbnailUrl.takeIf { url -> !url.isNullOrEmpty() }?.let {
                                        Picasso.get().load(it)
                                            .into(holder.momentImage)
                                    }
                                }
                            }
                            "VIDEO" -> {
                                holder.textMomentLayout.visibility = View.GONE
                                holder.videoTagImage.visibility = View.VISIBLE
                                holder.momentImage.visibility = View.VISIBLE
                                unit.media.takeIf { !it.isNullOrEmpty() }?.let {
                                    it[0].thumbnailUrl.takeIf { url -> !url.isNullOrEmpty() }?.let {
                                        Picasso.get().load(it)
                                            .into(holder.momentImage)
                                    }
                                }
                            }
                            else -> {

                            }
                        }
                    }
                    holder.itemView.setOnClickListener {
                        listener?.onMomentClick(moment, position)
                    }
                }
            }

        }
    }

    override fun getItemCount(): Int = moments.size

    fun clear() {
        moments.clear()
        // Every row is removed at once, so the whole data set is announced as changed rather than
        // as a removed range.
        notifyDataSetChanged()
    }

    /**
     * Each child view is looked up once when the row is inflated, and binding reuses these
     * references. Because the class is nested rather than inner, it holds no reference to the
     * adapter.
     */
    class MomentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatarImage: CircleImageView = itemView.findViewById(R.id.avatar_image)
        val nameText: TextView = itemView.findViewById(R.id.name_text)
        val contentText: TextView = itemView.findViewById(R.id.content_text)

        val momentText: TextView = itemView.findViewById(R.id.moment_text)
        /**
         * This one image view serves every body type: it receives the activity cover for "AUDIO"
         * and "TEXT" units and the first thumbnail for "IMAGE" and "VIDEO" units.
         */
        val momentImage: ImageView = itemView.findViewById(R.id.simul_moment_image)
        val videoTagImage: ImageView = itemView.findViewById(R.id.video_tag_image)
        /**
         * This container is made visible only for "TEXT" units, whose content is written into
         * momentText.
         */
        val textMomentLayout: LinearLayout = itemView.findViewById(R.id.text_moment_layout)

    }
}
