/*
 * Shows a RecyclerView list of NoticeItem rows, choosing one of ten row layouts per item from the
 * item's template type string. getItemViewType turns that string into a number, onCreateViewHolder
 * inflates the layout for that number into a holder subclass, and onBindViewHolder first fills the
 * fields every row shares (unread tag, name, content, relative time) and then runs a per-holder
 * branch that loads avatar and thumbnail images with Picasso and wires clicks to
 * OnNoticeClickListener. The items list is the only state; addItems appends, clear empties it and
 * markAllRead zeroes each status, and each then sends the matching RecyclerView notification so
 * visible rows are rebound. Every click callback receives the position and item captured when the
 * row was last bound.
 */
package app.message.tab

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.fenlatro.simul.R
import com.fenlatro.simul.model.NoticeItem

import de.hdodenhof.circleimageview.CircleImageView

import app.util.DensityUtils
import app.util.TimeUtils
import app.util.buildThumbnailUrl
import com.squareup.picasso.Picasso

/**
 * The context is used for inflation, color lookup and dp-to-pixel conversion during binding, and
 * the listener receives every click any row can produce.
 */
class NoticeAdapter(
        val context: Context,
        val listener: OnNoticeClickListener
) : RecyclerView.Adapter<NoticeAdapter.NoticeViewHolder>() {
    /**
     * Backing list for all rows; position n in the RecyclerView is items[n]. It is public, so any
     * change made from outside must be followed by a notify call, or the adapter's counts and the
     * list will disagree; addItems, clear and markAllRead already pair each change with its
     * notification.
     */
    val items = arrayListOf<NoticeItem>()

    /**
     * Appends and reports only the new range, so rows already on screen are not rebound. Example:
     * with 10 items and a list of 5, the new rows sit at positions 10 to 14 and the call is
     * notifyItemRangeInserted(10, 5); an empty list yields a count of 0.
     */
    fun addItems(list: List<NoticeItem>) {
        // Taken before addAll, because afterwards items.size already counts the new entries and
        // would point past them.
        val oldSize = items.size
        items.addAll(list)
        notifyItemRangeInserted(oldSize, list.size)
    }

    /**
     * Empties the list and asks for a full refresh, since there is no longer any range of old
     * positions to report individually.
     */
    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    /**
     * Base holder for every row type. onBindViewHolder sets unreadTag, nameText, contentText and
     * timeText on every holder before it looks at the subclass, so every layout inflated in
     * onCreateViewHolder has to contain these ids; avatar is used by every subclass except
     * MinimalHolder.
     */
    open class NoticeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val unreadTag = itemView.findViewById<ImageView>(R.id.unread_notice_tag)
        val avatar = itemView.findViewById<CircleImageView>(R.id.avatar_image)
        val nameText = itemView.findViewById<TextView>(R.id.name_text)
        val contentText = itemView.findViewById<TextView>(R.id.content_text)
        val timeText = itemView.findViewById<TextView>(R.id.time_text)
    }

    /**
     * Holder for view type 8 (vh_item_notice_media). It has the text, audio, video-tag and
     * multi-tag views used by the thumbnail-type switch, but keeps no thumbnailLayout or footnote
     * field, so its binding wires only the whole-row click.
     */
    class MediaHolder(itemView: View) : NoticeViewHolder(itemView) {
        init {
            // The thumbnail card is looked up but not kept
            val thumbnailLayout: CardView = itemView.findViewById(R.id.thumbnail_layout)
        }
        val thumbnailImage = itemView.findViewById<ImageView>(R.id.thumbnail_image)
        val videoTagImage = itemView.findViewById<ImageView>(R.id.video_tag_image)
        val multiTagImage = itemView.findViewById<ImageView>(R.id.multi_tag_image)
        val textLayout = itemView.findViewById<LinearLayout>(R.id.text_layout)
        val textView = itemView.findViewById<TextView>(R.id.text_view)
        val audioLayout = itemView.findViewById<LinearLayout>(R.id.audio_layout)
        val durationText = itemView.findViewById<TextView>(R.id.duration_text)
    }

    /**
     * Holder for view type 6. It has the same thumbnail-switch views as MediaHolder plus
     * footnoteText and thumbnailLayout; a click on the layout goes to onMoreClick.
     */
    class TextThumbHolder(itemView: View) : NoticeViewHolder(itemView) {
        val thumbnailLayout = itemView.findViewById<CardView>(R.id.thumbnail_layout)
        val thumbnailImage = itemView.findViewById<ImageView>(R.id.thumbnail_image)
        val videoTagImage = itemView.findViewById<ImageView>(R.id.video_tag_image)
        val multiTagImage = itemView.findViewById<ImageView>(R.id.multi_tag_image)
        val textLayout = itemView.findViewById<LinearLayout>(R.id.text_layout)
        val textView = itemView.findViewById<TextView>(R.id.text_view)
        val footnoteText = itemView.findViewById<TextView>(R.id.footnote_text)
        val audioLayout = itemView.findViewById<LinearLayout>(R.id.audio_layout)
        val durationText = itemView.findViewById<TextView>(R.id.duration_text)
    }

    /**
     * Holder for view type 2. Its single extra view is the button whose label, colors, visibility
     * and click depend on the follow status in the item's extra data.
     */
    class FollowHolder(itemView: View) : NoticeViewHolder(itemView) {
        val followButton = itemView.findViewById<Button>(R.id.follow_state)
    }

    /**
     * Holder for view type 1. It has the thumbnail-switch views and thumbnailLayout but no
     * footnote.
     */
    class ThumbnailHolder(itemView: View) : NoticeViewHolder(itemView) {
        val thumbnailLayout = itemView.findViewById<CardView>(R.id.thumbnail_layout)
        val thumbnailImage = itemView.findViewById<ImageView>(R.id.thumbnail_image)
        val videoTagImage = itemView.findViewById<ImageView>(R.id.video_tag_image)
        val multiTagImage = itemView.findViewById<ImageView>(R.id.multi_tag_image)
        val textLayout = itemView.findViewById<LinearLayout>(R.id.text_layout)
        val textView = itemView.findViewById<TextView>(R.id.text_view)
        val audioLayout = itemView.findViewById<LinearLayout>(R.id.audio_layout)
        val durationText = itemView.findViewById<TextView>(R.id.duration_text)
    }

    /**
     * Holder for view type 3. Along with the thumbnail-switch views and a footnote,
     * simulCountImage shows a level badge picked from the item's simul value.
     */
    class SimulHolder(itemView: View) : NoticeViewHolder(itemView) {
        val footnoteText = itemView.findViewById<TextView>(R.id.footnote_text)
        val thumbnailLayout = itemView.findViewById<CardView>(R.id.thumbnail_layout)
        val thumbnailImage = itemView.findViewById<ImageView>(R.id.thumbnail_image)
        val videoTagImage = itemView.findViewById<ImageView>(R.id.video_tag_image)
        val multiTagImage = itemView.findViewById<ImageView>(R.id.multi_tag_image)
        val textLayout = itemView.findViewById<LinearLayout>(R.id.text_layout)
        val textView = itemView.findViewById<TextView>(R.id.text_view)
        val audioLayout = itemView.findViewById<LinearLayout>(R.id.audio_layout)
        val durationText = itemView.findViewById<TextView>(R.id.duration_text)
        val simulCountImage = itemView.findViewById<ImageView>(R.id.simul_count_image)
    }

    /**
     * Holder for view type 5. Its thumbnail is loaded directly from the URL with no media-type
     * switch, so it has no tag, text or audio views.
     */
    class FootnoteThumbHolder(itemView: View) : NoticeViewHolder(itemView) {
        val footnoteText = itemView.findViewById<TextView>(R.id.footnote_text)
        val thumbnailLayout = itemView.findViewById<CardView>(R.id.thumbnail_layout)
        val thumbnailImage = itemView.findViewById<ImageView>(R.id.thumbnail_image)
    }

    /**
     * Holder for view type 7: shared fields and avatar plus a footnote line.
     */
    class FootnoteHolder(itemView: View) : NoticeViewHolder(itemView) {
        val footnoteText = itemView.findViewById<TextView>(R.id.footnote_text)
    }

    /**
     * Holder for view type 4; binding adds only a 35dp avatar and the avatar and row clicks.
     */
    class PlainHolder(itemView: View) : NoticeViewHolder(itemView)

    /**
     * Holder for view type 9; binding adds only a 50dp avatar and the avatar and row clicks.
     */
    class EmptyHolder(itemView: View) : NoticeViewHolder(itemView)

    /**
     * Fallback holder for view type 0, used for any template type that is not matched. Binding
     * sets only the shared fields and the row click, and the avatar is never loaded.
     */
    class MinimalHolder(itemView: View) : NoticeViewHolder(itemView) {
        init {
            // The footnote view is looked up but not kept
            val footnoteText: TextView = itemView.findViewById(R.id.footnote_text)
        }
    }

    /**
     * Turns the template's type string into a view type number from 1 to 9. A null template, a
     * null type or any other string gives 0. Example: "NoticeTemp06" gives 6, which
     * onCreateViewHolder turns into a TextThumbHolder; "NoticeTemp10" gives 0 and a MinimalHolder.
     */
    override fun getItemViewType(position: Int): Int {
        return when (items[position].template?.type) {
            "NoticeTemp01" -> 1
            "NoticeTemp02" -> 2
            "NoticeTemp03" -> 3
            "NoticeTemp04" -> 4
            "NoticeTemp05" -> 5
            "NoticeTemp06" -> 6
            "NoticeTemp07" -> 7
            "NoticeTemp08" -> 8
            "NoticeTemp09" -> 9
            else -> 0
        }
    }

    /**
     * Each number from getItemViewType maps to exactly one layout and one holder class, so a
     * layout change must stay in step with the fields its holder looks up. RecyclerView reuses a
     * holder only for rows of the same view type.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NoticeViewHolder {
        return when (viewType) {
            1 -> {
                // attachToRoot is false because RecyclerView adds the view itself; passing parent
                // still lets the layout's root take its layout params from the list.
                val view = LayoutInflater.from(context).inflate(R.layout.vh_item_notice_thumbnail, parent, false)
                ThumbnailHolder(view)
            }
            2 -> {
                val view = LayoutInflater.from(context).inflate(R.layout.vh_item_notice_follow, parent, false)
                FollowHolder(view)
            }
            3 -> {
                val view = LayoutInflater.from(context).inflate(R.layout.vh_item_notice_simul, parent, false)
                SimulHolder(view)
            }
            4 -> {
                val view = LayoutInflater.from(context).inflate(R.layout.vh_item_notice_plain, parent, false)
                PlainHolder(view)
            }
            5 -> {
                val view = LayoutInflater.from(context).inflate(R.layout.vh_item_notice_footnote_thumb, parent, false)
                FootnoteThumbHolder(view)
            }
            6 -> {
                val view = LayoutInflater.from(context).inflate(R.layout.vh_item_notice_text_thumb, parent, false)
                TextThumbHolder(view)
            }
            7 -> {
                val view = LayoutInflater.from(context).inflate(R.layout.vh_item_notice_footnote, parent, false)
                FootnoteHolder(view)
            }
            8 -> {
                val view = LayoutInflater.from(context).inflate(R.layout.vh_item_notice_media, parent, false)
                MediaHolder(view)
            }
            9 -> {
                val view = LayoutInflater.from(context).inflate(R.layout.vh_item_notice_empty, parent, false)
                EmptyHolder(view)
            }
            else -> {
                // Reached for view type 0 and any value not listed above.
                val view = LayoutInflater.from(context).inflate(R.layout.vh_item_notice_minimal, parent, false)
                MinimalHolder(view)
            }
        }
    }

    /**
     * Row count is exactly the size of the backing list.
     */
    override fun getItemCount() = items.size

    /**
     * Runs on every bind, including when a recycled holder is reused, so each view that a branch
     * may hide or change is set again here rather than left from the row it showed before.
     */
    override fun onBindViewHolder(holder: NoticeViewHolder, position: Int) {
        val item = items[position]

        // Status 0 means the notice has been read
        if (item.view?.status == 0) {
            holder.unreadTag.visibility = View.GONE
        } else {
            // Any status other than 0 shows the tag. Both states are set so a recycled row that
            // was unread does not keep its tag once it is read.
            holder.unreadTag.visibility = View.VISIBLE
        }

        // A null title or content is shown as empty text, which also clears text left in a
        // recycled row.
        holder.nameText.text = item.view?.title
        holder.contentText.text = item.view?.content

        // Throws when view or createTime is null. Once this line has passed, the compiler treats
        // item.view as non-null, which is why the branches below read item.view.header and
        // item.view.thumbnail without a safe call on view.
        val time = item.view?.createTime!!.toLong()
        holder.timeText.text = TimeUtils.formatTimeAgo(time)

        // Branches on the holder's subclass. The subclasses are siblings with no subtype relation,
        // so exactly one branch matches and their order does not matter.
        when (holder) {
            is NoticeAdapter.MediaHolder -> {
                // The avatar is loaded only when both header and its url are present; otherwise
                // the avatar is left as it was. Inside let, url is smart-cast to non-null, so it
                // is used without !!.
                item.view.header?.url?.let {
                    // The size string is the converted value written twice around an "x". Example:
                    // if dpToPx returns 80 for 40dp, imgSize is "80x80", passed as both arguments
                    // to buildThumbnailUrl.
                    val imgSize = "${DensityUtils.dpToPx(context, 40f)}x${DensityUtils.dpToPx(context, 40f)}"
                    Picasso.get().load(item.view.header.url.buildThumbnailUrl(imgSize, imgSize)).into(holder.avatar)
                }

                // Chooses what the thumbnail area shows. A null thumbnail or a type other than
                // TEXT, AUDIO, IMAGE or VIDEO matches no branch, so every view in the area keeps
                // the visibility and content it had before.
                when (item.view.thumbnail?.type) {
                    "TEXT" -> {
                        // TEXT shows the text block over the image and hides the audio block and
                        // both tags; the thumbnail's text goes into textView.
                        holder.textLayout.visibility = View.VISIBLE
                        holder.audioLayout.visibility = View.GONE
                        with(holder) {
                            videoTagImage.visibility = View.GONE
                            multiTagImage.visibility = View.GONE
                        }
                        // isEmpty is true for both null and "", so either case hides the image
                        // instead of loading it.
                        if (TextUtils.isEmpty(item.view.thumbnail.url)) {
                            holder.thumbnailImage.visibility = View.GONE
                        } else {
                            holder.thumbnailImage.visibility = View.VISIBLE
                            val imgSize = "${DensityUtils.dpToPx(context, 65f)}x${DensityUtils.dpToPx(context, 65f)}"
                            // The !! calls cannot fail here, because the else branch is reached
                            // only when url is non-empty.
                            Picasso.get().load(item.view.thumbnail!!.url!!.buildThumbnailUrl(imgSize, imgSize)).into(holder.thumbnailImage)
                        }
                        holder.textView.text = item.view.thumbnail.text
                    }

                    "AUDIO" -> {
                        // AUDIO shows the audio block instead of the text block, and the
                        // thumbnail's text goes into durationText.
                        holder.textLayout.visibility = View.GONE
                        holder.audioLayout.visibility = View.VISIBLE
                        with(holder) {
                            videoTagImage.visibility = View.GONE
                            multiTagImage.visibility = View.GONE
                        }
                        if (TextUtils.isEmpty(item.view.thumbnail.url)) {
                            holder.thumbnailImage.visibility = View.GONE
                        } else {
                            holder.thumbnailImage.visibility = View.VISIBLE
                            val imgSize = "${DensityUtils.dpToPx(context, 65f)}x${DensityUtils.dpToPx(context, 65f)}"
                            Picasso.get().load(item.view.thumbnail!!.url!!.buildThumbnailUrl(imgSize, imgSize)).into(holder.thumbnailImage)
                        }
                        holder.durationText.text = item.view.thumbnail.text
                    }

                    "IMAGE" -> {
                        // IMAGE shows the multi tag only together with a loaded image: an empty
                        // URL hides both, a non-empty URL shows both.
                        holder.textLayout.visibility = View.GONE
                        holder.audioLayout.visibility = View.GONE
                        holder.videoTagImage.visibility = View.GONE
                        if (TextUtils.isEmpty(item.view.thumbnail.url)) {
                            holder.thumbnailImage.visibility = View.GONE
                            holder.multiTagImage.visibility = View.GONE
                        } else {
                            holder.thumbnailImage.visibility = View.VISIBLE
                            holder.multiTagImage.visibility = View.VISIBLE
                            val imgSize = "${DensityUtils.dpToPx(context, 65f)}x${DensityUtils.dpToPx(context, 65f)}"
                            Picasso.get().load(item.view.thumbnail!!.url!!.buildThumbnailUrl(imgSize, imgSize)).into(holder.thumbnailImage)
                        }
                    }

                    "VIDEO" -> {
                        // VIDEO always shows the video tag and hides the multi tag, whether or not
                        // an image is loaded.
                        holder.textLayout.visibility = View.GONE
                        holder.audioLayout.visibility = View.GONE
                        holder.videoTagImage.visibility = View.VISIBLE
                        holder.multiTagImage.visibility = View.GONE
                        if (TextUtils.isEmpty(item.view.thumbnail.url)) {
                            holder.thumbnailImage.visibility = View.GONE
                        } else {
                            holder.thumbnailImage.visibility = View.VISIBLE
                            val imgSize = "${DensityUtils.dpToPx(context, 65f)}x${DensityUtils.dpToPx(context, 65f)}"
                            Picasso.get().load(item.view.thumbnail!!.url!!.buildThumbnailUrl(imgSize, imgSize)).into(holder.thumbnailImage)
                        }
                    }
                }

                // The lambda captures the position and item of this bind. Items are only appended,
                // so a bound row keeps its position until the next rebind or clear.
                holder.itemView.setOnClickListener {
                    listener.onItemClick(position, item)
                }
            }

            is NoticeAdapter.TextThumbHolder -> {
                // Same avatar and thumbnail-switch steps as the media branch, plus the footnote
                // and separate avatar and thumbnail-area clicks.
                item.view.header?.url?.let {
                    val imgSize = "${DensityUtils.dpToPx(context, 40f)}x${DensityUtils.dpToPx(context, 40f)}"
                    Picasso.get().load(item.view.header.url.buildThumbnailUrl(imgSize, imgSize)).into(holder.avatar)
                }

                when (item.view.thumbnail?.type) {
                    "TEXT" -> {
                        holder.textLayout.visibility = View.VISIBLE
                        holder.audioLayout.visibility = View.GONE
                        with(holder) {
                            videoTagImage.visibility = View.GONE
                            multiTagImage.visibility = View.GONE
                        }
                        if (TextUtils.isEmpty(item.view.thumbnail.url)) {
                            holder.thumbnailImage.visibility = View.GONE
                        } else {
                            holder.thumbnailImage.visibility = View.VISIBLE
                            val imgSize = "${DensityUtils.dpToPx(context, 65f)}x${DensityUtils.dpToPx(context, 65f)}"
                            Picasso.get().load(item.view.thumbnail!!.url!!.buildThumbnailUrl(imgSize, imgSize)).into(holder.thumbnailImage)
                        }
                        holder.textView.text = item.view.thumbnail.text
                    }

                    "AUDIO" -> {
                        holder.textLayout.visibility = View.GONE
                        holder.audioLayout.visibility = View.VISIBLE
                        with(holder) {
                            videoTagImage.visibility = View.GONE
                            multiTagImage.visibility = View.GONE
                        }
                        if (TextUtils.isEmpty(item.view.thumbnail.url)) {
                            holder.thumbnailImage.visibility = View.GONE
                        } else {
                            holder.thumbnailImage.visibility = View.VISIBLE
                            val imgSize = "${DensityUtils.dpToPx(context, 65f)}x${DensityUtils.dpToPx(context, 65f)}"
                            Picasso.get().load(item.view.thumbnail!!.url!!.buildThumbnailUrl(imgSize, imgSize)).into(holder.thumbnailImage)
                        }
                        holder.durationText.text = item.view.thumbnail.text
                    }

                    "IMAGE" -> {
                        holder.textLayout.visibility = View.GONE
                        holder.audioLayout.visibility = View.GONE
                        holder.videoTagImage.visibility = View.GONE
                        if (TextUtils.isEmpty(item.view.thumbnail.url)) {
                            holder.thumbnailImage.visibility = View.GONE
                            holder.multiTagImage.visibility = View.GONE
                        } else {
                            holder.thumbnailImage.visibility = View.VISIBLE
                            holder.multiTagImage.visibility = View.VISIBLE
                            val imgSize = "${DensityUtils.dpToPx(context, 65f)}x${DensityUtils.dpToPx(context, 65f)}"
                            Picasso.get().load(item.view.thumbnail!!.url!!.buildThumbnailUrl(imgSize, imgSize)).into(holder.thumbnailImage)
                        }
                    }

                    "VIDEO" -> {
                        holder.textLayout.visibility = View.GONE
                        holder.audioLayout.visibility = View.GONE
                        holder.videoTagImage.visibility = View.VISIBLE
                        holder.multiTagImage.visibility = View.GONE
                        if (TextUtils.isEmpty(item.view.thumbnail.url)) {
                            holder.thumbnailImage.visibility = View.GONE
                        } else {
                            holder.thumbnailImage.visibility = View.VISIBLE
                            val imgSize = "${DensityUtils.dpToPx(context, 65f)}x${DensityUtils.dpToPx(context, 65f)}"
                            Picasso.get().load(item.view.thumbnail!!.url!!.buildThumbnailUrl(imgSize, imgSize)).into(holder.thumbnailImage)
                        }
                    }
                }

                // Set on every bind; a null footnote shows as empty text.
                holder.footnoteText.text = item.view.footnote

                // The avatar, the row and the thumbnail area each report a different callback; a
                // tap is handled by the innermost view that has a listener, so a tap on the avatar
                // goes only to onAvatarClick.
                holder.avatar.setOnClickListener {
                    listener.onAvatarClick(position, item)
                }
                holder.itemView.setOnClickListener {
                    listener.onItemClick(position, item)
                }
                // The thumbnail card goes to onMoreClick, not to onItemClick.
                holder.thumbnailLayout.setOnClickListener {
                    listener.onMoreClick(position, item)
                }
            }

            is NoticeAdapter.FollowHolder -> {
                item.view.header?.url?.let {
                    val imgSize = "${DensityUtils.dpToPx(context, 40f)}x${DensityUtils.dpToPx(context, 40f)}"
                    Picasso.get().load(item.view.header.url.buildThumbnailUrl(imgSize, imgSize)).into(holder.avatar)
                }

                // 关注状态
                val followStatus = item.extra?.rl?.followStatus

                // Statuses 0, 1 and 3 share the first button style, 2 uses the second, and null or
                // any other value hides the button. Example: status 3 shows the first label with
                // white text on bg_1v9; status 5 hides the button.
                if (followStatus == 0
                        || followStatus == 1
                        || followStatus == 3) {
                    with(holder.followButton) {
                        visibility = View.VISIBLE
                        text = "关注Ta"
                        setTextColor(Color.WHITE)
                        setBackgroundResource(R.drawable.bg_1v9)
                        // Both visible states report through onFollowClick; the listener does not
                        // tell the status apart, so the callback has to read it from the item.
                        setOnClickListener { listener.onFollowClick(position, item) }
                    }
                } else if (followStatus == 2) {
                    // Status 2 shows the second label in gray3 on bg_gray0.
                    with(holder.followButton) {
                        visibility = View.VISIBLE
                        text = "互相关注"
                        setTextColor(ContextCompat.getColor(context, R.color.gray3))
                        setBackgroundResource(R.drawable.bg_gray0)
                        setOnClickListener { listener.onFollowClick(position, item) }
                    }
                } else {
                    // A gone view takes no taps, so the listener left from an earlier bind cannot
                    // fire while the button is hidden.
                    holder.followButton.visibility = View.GONE
                }

                holder.avatar.setOnClickListener { listener.onAvatarClick(position, item) }
                holder.itemView.setOnClickListener { listener.onItemClick(position, item) }
            }

            is NoticeAdapter.ThumbnailHolder -> {
                // Same steps as the text-thumbnail branch without the footnote.
                item.view.header?.url?.let {
                    val imgSize = "${DensityUtils.dpToPx(context, 40f)}x${DensityUtils.dpToPx(context, 40f)}"
                    Picasso.get().load(item.view.header.url.buildThumbnailUrl(imgSize, imgSize)).into(holder.avatar)
                }

                when (item.view.thumbnail?.type) {
                    "TEXT" -> {
                        holder.textLayout.visibility = View.VISIBLE
                        holder.audioLayout.visibility = View.GONE
                        with(holder) {
                            videoTagImage.visibility = View.GONE
                            multiTagImage.visibility = View.GONE
                        }
                        if (TextUtils.isEmpty(item.view.thumbnail.url)) {
                            holder.thumbnailImage.visibility = View.GONE
                        } else {
                            holder.thumbnailImage.visibility = View.VISIBLE
                            val imgSize = "${DensityUtils.dpToPx(context, 65f)}x${DensityUtils.dpToPx(context, 65f)}"
                            Picasso.get().load(item.view.thumbnail!!.url!!.buildThumbnailUrl(imgSize, imgSize)).into(holder.thumbnailImage)
                        }
                        holder.textView.text = item.view.thumbnail.text
                    }

                    "AUDIO" -> {
                        holder.textLayout.visibility = View.GONE
                        holder.audioLayout.visibility = View.VISIBLE
                        with(holder) {
                            videoTagImage.visibility = View.GONE
                            multiTagImage.visibility = View.GONE
                        }
                        if (TextUtils.isEmpty(item.view.thumbnail.url)) {
                            holder.thumbnailImage.visibility = View.GONE
                        } else {
                            holder.thumbnailImage.visibility = View.VISIBLE
                            val imgSize = "${DensityUtils.dpToPx(context, 65f)}x${DensityUtils.dpToPx(context, 65f)}"
                            Picasso.get().load(item.view.thumbnail!!.url!!.buildThumbnailUrl(imgSize, imgSize)).into(holder.thumbnailImage)
                        }
                        holder.durationText.text = item.view.thumbnail.text
                    }

                    "IMAGE" -> {
                        holder.textLayout.visibility = View.GONE
                        holder.audioLayout.visibility = View.GONE
                        holder.videoTagImage.visibility = View.GONE
                        if (TextUtils.isEmpty(item.view.thumbnail.url)) {
                            holder.thumbnailImage.visibility = View.GONE
                            holder.multiTagImage.visibility = View.GONE
                        } else {
                            holder.thumbnailImage.visibility = View.VISIBLE
                            holder.multiTagImage.visibility = View.VISIBLE
                            val imgSize = "${DensityUtils.dpToPx(context, 65f)}x${DensityUtils.dpToPx(context, 65f)}"
                            Picasso.get().load(item.view.thumbnail!!.url!!.buildThumbnailUrl(imgSize, imgSize)).into(holder.thumbnailImage)
                        }
                    }

                    "VIDEO" -> {
                        // Sets the same four visibilities as the other VIDEO branches, only in a
                        // different order; the result is the same.
                        holder.textLayout.visibility = View.GONE
                        holder.audioLayout.visibility = View.GONE
                        holder.multiTagImage.visibility = View.GONE
                        holder.videoTagImage.visibility = View.VISIBLE
                        if (TextUtils.isEmpty(item.view.thumbnail.url)) {
                            holder.thumbnailImage.visibility = View.GONE
                        } else {
                            holder.thumbnailImage.visibility = View.VISIBLE
                            val imgSize = "${DensityUtils.dpToPx(context, 65f)}x${DensityUtils.dpToPx(context, 65f)}"
                            Picasso.get().load(item.view.thumbnail!!.url!!.buildThumbnailUrl(imgSize, imgSize)).into(holder.thumbnailImage)
                        }
                    }
                }

                holder.avatar.setOnClickListener { listener.onAvatarClick(position, item) }
                holder.itemView.setOnClickListener { listener.onItemClick(position, item) }
                holder.thumbnailLayout.setOnClickListener { listener.onMoreClick(position, item) }
            }

            is NoticeAdapter.SimulHolder -> {
                // Binds the avatar and footnote, then the level badge, then the same thumbnail
                // switch and three clicks as the thumbnail branches.
                item.view.header?.url?.let {
                    val imgSize = "${DensityUtils.dpToPx(context, 40f)}x${DensityUtils.dpToPx(context, 40f)}"
                    Picasso.get().load(item.view.header.url.buildThumbnailUrl(imgSize, imgSize)).into(holder.avatar)
                }

                holder.footnoteText.text = item.view.footnote

                // Level badge for the simul value; unknown values use the highest one
                val simulVal = item.extra?.simul?.simulVal

                // Values 1 to 20 pick the drawable with the same number. Example: 7 gives level7,
                // while 25, 0, a negative value or null gives level20.
                when (simulVal) {
                    1 -> holder.simulCountImage.setImageResource(R.drawable.level1)
                    2 -> holder.simulCountImage.setImageResource(R.drawable.level2)
                    3 -> holder.simulCountImage.setImageResource(R.drawable.level3)
                    4 -> holder.simulCountImage.setImageResource(R.drawable.level4)
                    5 -> holder.simulCountImage.setImageResource(R.drawable.level5)
                    6 -> holder.simulCountImage.setImageResource(R.drawable.level6)
                    7 -> holder.simulCountImage.setImageResource(R.drawable.level7)
                    8 -> holder.simulCountImage.setImageResource(R.drawable.level8)
                    9 -> holder.simulCountImage.setImageResource(R.drawable.level9)
                    10 -> holder.simulCountImage.setImageResource(R.drawable.level10)
                    11 -> holder.simulCountImage.setImageResource(R.drawable.level11)
                    12 -> holder.simulCountImage.setImageResource(R.drawable.level12)
                    13 -> holder.simulCountImage.setImageResource(R.drawable.level13)
                    14 -> holder.simulCountImage.setImageResource(R.drawable.level14)
                    15 -> holder.simulCountImage.setImageResource(R.drawable.level15)
                    16 -> holder.simulCountImage.setImageResource(R.drawable.level16)
                    17 -> holder.simulCountImage.setImageResource(R.drawable.level17)
                    18 -> holder.simulCountImage.setImageResource(R.drawable.level18)
                    19 -> holder.simulCountImage.setImageResource(R.drawable.level19)
                    20 -> holder.simulCountImage.setImageResource(R.drawable.level20)
                    else -> holder.simulCountImage.setImageResource(R.drawable.level20)
                }

                // Same thumbnail switch as in the other thumbnail-bearing holders.
                when (item.view.thumbnail?.type) {
                    "TEXT" -> {
                        holder.textLayout.visibility = View.VISIBLE
                        holder.audioLayout.visibility = View.GONE
                        with(holder) {
                            videoTagImage.visibility = View.GONE
                            multiTagImage.visibility = View.GONE
                        }
                        if (TextUtils.isEmpty(item.view.thumbnail.url)) {
                            holder.thumbnailImage.visibility = View.GONE
                        } else {
                            holder.thumbnailImage.visibility = View.VISIBLE
                            val imgSize = "${DensityUtils.dpToPx(context, 65f)}x${DensityUtils.dpToPx(context, 65f)}"
                            Picasso.get().load(item.view.thumbnail!!.url!!.buildThumbnailUrl(imgSize, imgSize)).into(holder.thumbnailImage)
                        }
                        holder.textView.text = item.view.thumbnail.text
                    }

                    "AUDIO" -> {
                        holder.textLayout.visibility = View.GONE
                        holder.audioLayout.visibility = View.VISIBLE
                        with(holder) {
                            videoTagImage.visibility = View.GONE
                            multiTagImage.visibility = View.GONE
                        }
                        if (TextUtils.isEmpty(item.view.thumbnail.url)) {
                            holder.thumbnailImage.visibility = View.GONE
                        } else {
                            holder.thumbnailImage.visibility = View.VISIBLE
                            val imgSize = "${DensityUtils.dpToPx(context, 65f)}x${DensityUtils.dpToPx(context, 65f)}"
                            Picasso.get().load(item.view.thumbnail!!.url!!.buildThumbnailUrl(imgSize, imgSize)).into(holder.thumbnailImage)
                        }
                        holder.durationText.text = item.view.thumbnail.text
                    }

                    "IMAGE" -> {
                        holder.textLayout.visibility = View.GONE
                        holder.audioLayout.visibility = View.GONE
                        holder.videoTagImage.visibility = View.GONE
                        if (TextUtils.isEmpty(item.view.thumbnail.url)) {
                            holder.thumbnailImage.visibility = View.GONE
                            holder.multiTagImage.visibility = View.GONE
                        } else {
                            holder.thumbnailImage.visibility = View.VISIBLE
                            holder.multiTagImage.visibility = View.VISIBLE
                            val imgSize = "${DensityUtils.dpToPx(context, 65f)}x${DensityUtils.dpToPx(context, 65f)}"
                            Picasso.get().load(item.view.thumbnail!!.url!!.buildThumbnailUrl(imgSize, imgSize)).into(holder.thumbnailImage)
                        }
                    }

                    "VIDEO" -> {
                        holder.textLayout.visibility = View.GONE
                        holder.audioLayout.visibility = View.GONE
                        holder.videoTagImage.visibility = View.VISIBLE
                        holder.multiTagImage.visibility = View.GONE
                        if (TextUtils.isEmpty(item.view.thumbnail.url)) {
                            holder.thumbnailImage.visibility = View.GONE
                        } else {
                            holder.thumbnailImage.visibility = View.VISIBLE
                            val imgSize = "${DensityUtils.dpToPx(context, 65f)}x${DensityUtils.dpToPx(context, 65f)}"
                            Picasso.get().load(item.view.thumbnail!!.url!!.buildThumbnailUrl(imgSize, imgSize)).into(holder.thumbnailImage)
                        }
                    }
                }

                holder.avatar.setOnClickListener { listener.onAvatarClick(position, item) }
                holder.itemView.setOnClickListener { listener.onItemClick(position, item) }
                holder.thumbnailLayout.setOnClickListener { listener.onMoreClick(position, item) }
            }

            is NoticeAdapter.PlainHolder -> {
                // This layout's avatar is requested at 35dp instead of 40dp.
                item.view.header?.url?.let {
                    val imgSize = "${DensityUtils.dpToPx(context, 35f)}x${DensityUtils.dpToPx(context, 35f)}"
                    Picasso.get().load(item.view.header.url.buildThumbnailUrl(imgSize, imgSize)).into(holder.avatar)
                }

                holder.avatar.setOnClickListener { listener.onAvatarClick(position, item) }
                holder.itemView.setOnClickListener { listener.onItemClick(position, item) }
            }

            is NoticeAdapter.EmptyHolder -> {
                // This layout's avatar is requested at 50dp.
                item.view.header?.url?.let {
                    val imgSize = "${DensityUtils.dpToPx(context, 50f)}x${DensityUtils.dpToPx(context, 50f)}"
                    Picasso.get().load(item.view.header.url.buildThumbnailUrl(imgSize, imgSize)).into(holder.avatar)
                }

                holder.avatar.setOnClickListener { listener.onAvatarClick(position, item) }
                holder.itemView.setOnClickListener { listener.onItemClick(position, item) }
            }

            is NoticeAdapter.FootnoteThumbHolder -> {
                // Loads the avatar, sets the footnote, then loads the thumbnail without checking
                // its type.
                item.view.header?.url?.let {
                    val imgSize = "${DensityUtils.dpToPx(context, 40f)}x${DensityUtils.dpToPx(context, 40f)}"
                    Picasso.get().load(item.view.header.url.buildThumbnailUrl(imgSize, imgSize)).into(holder.avatar)
                }

                holder.footnoteText.text = item.view.footnote
                // Runs only when the thumbnail and its url are non-null. An empty string still
                // reaches Picasso here, and no visibility is changed, so the image view stays as
                // the layout or the last bind left it.
                item.view.thumbnail?.url?.let {
                    // Width and height differ here: 45dp and 60dp are converted separately and
                    // joined as "WxH", and the same string is passed as both arguments. Example:
                    // conversions of 90 and 120 give "90x120".
                    val imgSize = "${DensityUtils.dpToPx(context, 45f)}x${DensityUtils.dpToPx(context, 60f)}"
                    Picasso.get().load(item.view.thumbnail.url.buildThumbnailUrl(imgSize, imgSize)).into(holder.thumbnailImage)
                }

                holder.avatar.setOnClickListener { listener.onAvatarClick(position, item) }
                holder.itemView.setOnClickListener { listener.onItemClick(position, item) }
                holder.thumbnailLayout.setOnClickListener { listener.onMoreClick(position, item) }
            }

            is NoticeAdapter.FootnoteHolder -> {
                // Avatar and footnote only; there is no avatar listener, so a tap on the avatar
                // counts as a row tap.
                item.view.header?.url?.let {
                    val imgSize = "${DensityUtils.dpToPx(context, 40f)}x${DensityUtils.dpToPx(context, 40f)}"
                    Picasso.get().load(item.view.header.url.buildThumbnailUrl(imgSize, imgSize)).into(holder.avatar)
                }

                // Set on every bind; a null footnote shows as empty text.
                holder.footnoteText.text = item.view.footnote

                holder.itemView.setOnClickListener { listener.onItemClick(position, item) }
            }

            is NoticeAdapter.MinimalHolder -> {
                // Only the row click is wired; the shared fields were already set above.
                holder.itemView.setOnClickListener { listener.onItemClick(position, item) }
            }
        }
    }

    /**
     * Callbacks for row interactions, each given the bound position and item. onFollowClick comes
     * only from FollowHolder, and onMoreClick only from the thumbnail card of the text-thumbnail,
     * thumbnail, simul and footnote-thumbnail holders. onAvatarClick comes from every holder
     * except the media, footnote and minimal ones. onItemClick comes from every row type.
     */
    interface OnNoticeClickListener {
        fun onAvatarClick(position: Int, item: NoticeItem)
        fun onFollowClick(position: Int, item: NoticeItem)
        fun onMoreClick(position: Int, item: NoticeItem)
        fun onItemClick(position: Int, item: NoticeItem)
    }

    /**
     * Sets status 0 on each loaded item, the value onBindViewHolder treats as read, then rebinds
     * everything so every unread tag is hidden.
     */
    fun markAllRead() {
        items.forEach {
            // Items with a null view are skipped by the safe call.
            it.view?.status = 0
        }

        // A full refresh, because the status may have changed at any position.
        notifyDataSetChanged()
    }
}
