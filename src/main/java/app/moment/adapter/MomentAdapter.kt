/*
 * Feeds a RecyclerView with a mixed list of moments, turning each Moment's type string into one of
 * four row layouts and binding its nested data into the matching holder class. MomentAdapter owns
 * the list: appendMoments, removeMoment, updateMoment and clear change it and send the matching
 * RecyclerView notifications, and updateMoment's payload leads to a partial bind that refreshes
 * only counters, simul state and a few listeners. Row taps go to a MomentActionListener. Favorite
 * taps from a logged-in user are counted across all rows in clickCount and lastClickTime and
 * posted as Messages to a Handler from setHandler, so that call must come before the first such
 * tap. The zenvanex config, the text width and the simul cap are read once at construction.
 */
package app.moment.adapter

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Message
import android.text.Layout
import android.text.StaticLayout
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSON
import com.koudai.styletextview.RichTextView
import com.fenlatro.simul.R
import com.fenlatro.simul.model.Artist
import com.fenlatro.simul.model.ArtistProfile
import com.fenlatro.simul.model.Moment
import com.fenlatro.simul.model.Zenvanex
import com.fenlatro.simul.model.User
import com.fenlatro.simul.view.moment.HashTagMomentActivity

import com.orhanobut.logger.Logger
import com.squareup.picasso.Picasso
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration

import app.activity.holder.ActivityViewHolder
import app.activity.holder.BaseViewHolder
import app.activity.holder.CardViewHolder
import app.activity.holder.CompactViewHolder
import app.activity.holder.FeedViewHolder
import app.checkin.list.ArtistListAdapter
import app.checkin.list.SizedUserAvatarAdapter
import app.storage.LoginAccountPrefs
import app.storage.SimulDataPrefs
import app.text.LinkHighlighter
import app.ui.tagpick.adapter.AvatarAdapter
import app.util.DateUtils
import app.util.DensityUtils
import app.util.DimenUtils
import app.util.FileUtils2
import app.util.TimeUtils
import app.util.buildThumbnailUrl
import app.util.EventTracker

import java.util.ArrayList

/**
 * Holds the only copy of the row list and all favorite-tap bookkeeping. Each public mutator ends
 * in a RecyclerView notify call, and RecyclerView expects those calls on the main thread, so the
 * mutators should be called from there.
 */
class MomentAdapter(val context: Context) :
    RecyclerView.Adapter<BaseViewHolder>() {

    /**
     * Receives every row action. Until setItemClickListener is called, each `?.` call site below
     * does nothing, and taps are then dropped with no error.
     */
    private var itemClickListener: MomentActionListener? = null
    /**
     * Counts favorite taps across all rows, not per row, so taps on two different rows add to the
     * same number. Only resetClickState puts it back to 0. During a fast tap, a value of 3 or more
     * triggers the zenvanex effect.
     */
    private var clickCount = 0
    // 上次点击的时间
    private var lastClickTime: Long = 0
    /**
     * Must be set through setHandler before a logged-in user taps a favorite button; reading it
     * earlier throws UninitializedPropertyAccessException. Every Message sent to it carries the
     * row's adapter position in what, which is how pending messages for one row are found and
     * replaced.
     */
    private lateinit var handler: Handler
    /**
     * Replaced with a new adapter on every activity-row bind, so it only refers to the adapter of
     * the activity row bound most recently, not to any particular row.
     */
    private lateinit var momentActivityArtistAdapter: ArtistProfileAdapter
    /**
     * Like momentActivityArtistAdapter, this field is reassigned on each activity-row bind that
     * has followed users and keeps only the latest adapter.
     */
    private lateinit var followedUserAdapter: AvatarAdapter

    /**
     * Backing list for every position-based call: an index here is the adapter position. Each
     * change to it is paired with a notify call so RecyclerView's view of the positions stays in
     * step.
     */
    private val moments = ArrayList<Moment>()

    // 文本可用的最大宽度
    private val maxTextWidth: Int

    /**
     * Read when a VIDEO row is bound, to preset its volume toggle. It changes only through
     * setVolumeOn, which then rebinds every row.
     */
    private var volumeOn = true
    /**
     * Not read by the rows: each bound row's expand button keeps its own local flag of this name.
     * It starts true, and while it is true a tap shows the full text.
     */
    private var expanded = true

    /**
     * Raw text of zenvanex.json as read from the cache in init. Nothing outside init reads it;
     * zenvanexConfig is built from it.
     */
    private val zenvanexJson: String
    /**
     * Parsed once from the cached file. When it is null, bindZenvanexImage hides every zenvanex image.
     */
    private val zenvanexConfig: Zenvanex?

    private val maxSimulCount: Int

    /**
     * Runs once at construction, so the text width, the zenvanex config and the simul cap stay
     * fixed for the adapter's lifetime. A later change in screen width, in the cached file or in
     * the stored preference is only seen by a newly built adapter.
     */
    init {
        val metrics = context.resources.displayMetrics
        // Width available to text: the screen width in pixels minus 32dp of margin. Example: on a
        // 1080px-wide screen where dpToPx(context, 32f) returns 96, maxTextWidth is 984.
        maxTextWidth = metrics.widthPixels - DensityUtils.dpToPx(context, 32f)

        // The file is read inside the constructor, before any row is bound, on whatever thread
        // builds the adapter.
        zenvanexJson = FileUtils2.readCacheFile(context, "zenvanex.json")
        // Parsed once here, so a zenvanex.json written to the cache after the adapter is built is
        // not seen by this adapter.
        zenvanexConfig = JSON.parseObject(zenvanexJson, Zenvanex::class.java)
        // The cap that each row's curSimulVal is compared with in the favorite handler.
        // Integer.parseInt throws NumberFormatException if the stored value is not a plain
        // integer. When the key is missing the default "0" applies, and then no curSimulVal of 0
        // or more is below the cap, so every tap takes the at-cap path.
        maxSimulCount = Integer.parseInt(
            SimulDataPrefs.getString("user.privilege.maxSimulVal", "0"))
    }

    /**
     * View-type codes: getItemViewType returns them and onCreateViewHolder switches on them, so
     * both must change together.
     */
    companion object {
        private const val VIEW_NONE = 0
        private const val VIEW_FEELING = 1
        private const val VIEW_POST = 2
        private const val VIEW_SIMUL = 3
        private const val VIEW_ACTIVITY = 4

        /**
         * Milliseconds within which a favorite tap counts as a fast repeat of the last slow tap.
         * The delayed messages and the pop-up hide delay use their own literal 500, not this
         * constant.
         */
        private const val CLICK_INTERVAL = 500
    }

    /**
     * Empties the list and redraws all rows. notifyDataSetChanged is used because no removed range
     * is computed.
     */
    fun clear() {
        moments.clear()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = moments.size

    /**
     * Maps the moment's type string to a view type. Any other string, including null, gives
     * VIEW_NONE, which onCreateViewHolder inflates as a simul row. Example: "POST" gives 2, which
     * becomes list_item_moment_post with a CardViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        return when (moments[position].type) {
            "FEELING" -> VIEW_FEELING
            "SIMUL" -> VIEW_SIMUL
            "POST" -> VIEW_POST
            "ACTIVITY" -> VIEW_ACTIVITY
            else -> VIEW_NONE
        }
    }

    /**
     * Appends at the end and reports only the inserted range, so existing rows are not rebound.
     * Example: with 10 rows and 4 new moments, notifyItemRangeInserted(10, 4). An empty list gives
     * a count of 0. The parameter shadows the field, so this.moments is the adapter's list.
     */
    fun appendMoments(moments: List<Moment>) {
        val oldIndex = this.moments.size
        this.moments.addAll(moments)
        notifyItemRangeInserted(oldIndex, moments.size)
    }

    /**
     * Measures content the way it would wrap inside target, using the target's paint, padding and
     * line spacing against maxTextWidth instead of the view's current width, so it works before
     * the view is laid out. Example: maxTextWidth 984 with 16px padding on each side gives a wrap
     * width of 952. The last argument, false, leaves the font's extra top and bottom padding out
     * of the layout.
     */
    fun buildStaticLayout(target: RichTextView, content: String): Layout {
        return StaticLayout(
            content,
            target.paint,
            maxTextWidth - target.paddingLeft - target.paddingRight,
            Layout.Alignment.ALIGN_NORMAL,
            target.lineSpacingMultiplier,
            target.lineSpacingExtra,
            false
        )
    }

    /**
     * Removes the first row whose feeling id (for a FEELING oldMoment) or post id (for a POST
     * oldMoment) equals oldMoment's; other types never remove anything. Ids are compared through
     * nullable chains, so a null id on oldMoment equals any row whose chain is also null, such as
     * a row of another type.
     */
    fun removeMoment(oldMoment: Moment) {
        moments.forEachIndexed { index, moment ->
            when (oldMoment.type) {
                "FEELING" -> {
                    if (moment.feeling?.feeling?.id == oldMoment.feeling?.feeling?.id) {
                        moments.removeAt(index)
                        notifyItemRemoved(index)
                        Logger.d("删除了" + oldMoment.feeling?.feeling?.id)
                        // Non-local return out of removeMoment. It ends the loop right after the
                        // structural change; letting forEachIndexed move its iterator over the
                        // modified ArrayList would throw ConcurrentModificationException. Because
                        // of it at most one row is removed per call.
                        return
                    }
                }
                "POST" -> {
                    if (moment.post?.post?.id == oldMoment.post?.post?.id) {
                        moments.removeAt(index)
                        notifyItemRemoved(index)
                        Logger.d("删除了" + oldMoment.post?.post?.id)
                        return
                    }
                }
            }
        }
    }

    /**
     * Plain index access: throws IndexOutOfBoundsException for any index outside 0 until
     * itemCount.
     */
    fun getMoment(index: Int): Moment {
        return moments[index]
    }

    // 表情评论
    fun bindZenvanexImage(target: ImageView, text: String?) {
        // Shows target only when text is a key in the config's mapping and the config has at least
        // one theme; the first theme is the only one ever used. Every other case, including empty
        // or null text, sets GONE, which a recycled holder needs to drop an image from an earlier
        // row.
        if (TextUtils.isEmpty(text)) {
            target.visibility = View.GONE
        } else {
            if (zenvanexConfig != null && !zenvanexConfig.themes.isNullOrEmpty() && zenvanexConfig.mapping != null) {
                val theme = zenvanexConfig.themes!![0]
                // Uses text as the exact map key, with no trimming or case change.
                val item = zenvanexConfig.mapping!![text]
                if (item != null) {
                    target.visibility = View.VISIBLE
                    val fontHome = FileUtils2.getCacheDirectory(context, "zenvanex")
                    // The path is the zenvanex cache directory, then the theme path and the item
                    // path joined with no separator between them, so any separator has to be part
                    // of one of those two values.
                    val fontPath = "$fontHome/${theme.path}${item.path}"
                    Logger.d(fontPath)
                    Picasso.get().load("file://${fontPath}").into(target)
                } else {
                    target.visibility = View.GONE
                }
            } else {
                target.visibility = View.GONE
            }
        }
    }

    /**
     * Holders are reused across rows, so listeners are set again on every bind. Each one captures
     * this row's moment and the position it had at bind time, except the favorite button, which
     * reads the holder's current position on each tap.
     */
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        // Writes the row position, not the value from getItemViewType, into the holder's viewType
        // field, so anything reading holder.viewType gets this row's position.
        holder.viewType = position

        // The holder's class, picked in onCreateViewHolder from this same moment's type, decides
        // the branch below. If the nested object that branch needs (feeling, post, simul or
        // activity) is null, nothing is bound and the holder keeps what it showed for its previous
        // row.
        val moment = moments[position]
        if (holder is FeedViewHolder) {
            // Binds a FEELING row. The paired VISIBLE and GONE branches below exist because a
            // recycled holder may last have shown a different row, and any view not set here keeps
            // that earlier state.
            moment.feeling?.let { feelingPreview ->
                val reasons = feelingPreview.reasons
                // Only the first reason's msg is shown; the separator line follows the same
                // visibility as the reason text.
                if (reasons.isNullOrEmpty()) {
                    holder.recommendReasonText.visibility = View.GONE
                    holder.recommendReasonLineText.visibility = View.GONE
                } else {
                    holder.recommendReasonText.visibility = View.VISIBLE
                    holder.recommendReasonLineText.visibility = View.VISIBLE
                    holder.recommendReasonText.text = feelingPreview.reasons?.get(0)?.msg
                }

                // When user is null the whole author block is skipped, leaving the avatar, name,
                // badge and avatar listener from the holder's previous row.
                feelingPreview.user?.let { user ->
                    if (TextUtils.isEmpty(user.avatarUrl)) {
                        holder.avatarImage.setImageResource(R.drawable.ic_avatar_1)
                    } else {
                        Picasso.get()
                            .load(user.avatarUrl)
                            .into(holder.avatarImage)
                    }
                    // Captures this row's user, so the callback gets the author bound here even
                    // after the holder is reused.
                    holder.avatarImage.setOnClickListener {
                        // 用户信息被点击
                        itemClickListener?.onUserClick(user)
                    }
                    holder.authorNameText.text = user.nickname
                    // vipLevel 2 draws the VIP badge at the right end of the name and 1 draws the
                    // gray mark; any other value clears the compound drawable, which a recycled
                    // holder needs. In levels 1 and 2 the vip title shows only when it is
                    // non-empty.
                    when (user.vipLevel) {
                        2 -> {
                            holder.authorNameText.setCompoundDrawablesWithIntrinsicBounds(
                                0, 0, R.drawable.ic_vip_badge, 0)
                            if (TextUtils.isEmpty(user.vipTitle)) {
                                holder.vipTitleText.visibility = View.GONE
                            } else {
                                holder.vipTitleText.visibility = View.VISIBLE
                                holder.vipTitleText.text = user.vipTitle
                            }
                        }

                        1 -> {
                            holder.authorNameText.setCompoundDrawablesWithIntrinsicBounds(
                                0, 0, R.drawable.ic_mark_gray_white, 0)
                            if (TextUtils.isEmpty(user.vipTitle)) {
                                holder.vipTitleText.visibility = View.GONE
                            } else {
                                holder.vipTitleText.visibility = View.VISIBLE
                                holder.vipTitleText.text = user.vipTitle
                            }
                        }
                        else -> {
                            // 没认证
                            holder.authorNameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                            holder.vipTitleText.visibility = View.GONE
                        }
                    }
                }

                val feeling = feelingPreview.feeling
                if (feeling != null) {
                    // A feeling with empty content hides both the text and the expand button.
                    if (TextUtils.isEmpty(feeling.content)) {
                        holder.feelingText.visibility = View.GONE
                        holder.expandCollapseButton.visibility = View.GONE
                    } else {
                        // 针对文本类: 不单独显示文本, 放在文本卡片中展示
                        if ("TEXT" == feeling.type) {
                            holder.feelingText.visibility = View.GONE
                            holder.expandCollapseButton.visibility = View.GONE
                        } else {
                            holder.feelingText.visibility = View.VISIBLE
                            holder.feelingText.text = feeling.content
                            // Registers the link style; the text is then set through
                            // setContentText followed by applyStyles. The same pairing is kept
                            // every time the text changes below, including both sides of the
                            // expand toggle.
                            holder.feelingText.addRichTextStyle(LinkHighlighter())
                            // The tapped text has every '#' removed and is compared with each
                            // hashtag's name; each match starts HashTagMomentActivity with that
                            // item as an extra. Example: a tap on "#live#" becomes "live" and
                            // matches a hashtag named live. FLAG_ACTIVITY_NEW_TASK lets
                            // startActivity work from a context that is not an Activity. An item
                            // with a null hashtag throws at the !!.
                            holder.feelingText.setOnTagContentClickListenter { _, text ->
                                if (!feelingPreview.hashtags.isNullOrEmpty()) {
                                    for (item in feelingPreview.hashtags!!) {
                                        if (text.replace("#", "") == item.hashtag!!.name) {
                                            val intent = Intent(context, HashTagMomentActivity::class.java).apply {
                                                putExtra("hash_tag_item", item)
                                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                            }
                                            context.startActivity(intent)
                                        }
                                    }
                                }
                            }
                            holder.feelingText.setContentText(feeling.content!!.trim())
                            holder.feelingText.applyStyles()
                            // Built from the same trimmed string as fullText below, so the
                            // character offsets it returns index into fullText.
                            val staticLayout = buildStaticLayout(holder.feelingText, feeling.content.trim())
                            // 超过三行时折叠, 末尾补省略号
                            if (staticLayout.lineCount > 3) {
                                holder.expandCollapseButton.visibility = View.VISIBLE

                                val fullText = feeling.content.trim()
                                // getLineEnd(2) is the character offset just past the third line.
                                // Example: lines ending at offsets 28, 55 and 81 give shortText as
                                // the first 81 characters of fullText, trimmed.
                                val shortText = staticLayout.getLineEnd(2).let { fullText.substring(0, it) }.trim()
                                // The same cut with "..." appended. The ellipsis alone can push
                                // the text onto a fourth line, which the check below catches by
                                // measuring again.
                                var displayText = staticLayout.getLineEnd(2).let { fullText.substring(0, it) }.trim() + "..."
                                var staticLayout2 = buildStaticLayout(holder.feelingText, displayText)
                                if (staticLayout2.lineCount > 3) {
                                    var substring = shortText
                                    displayText = substring + "..."
                                    // Drops one trailing character per pass and measures again
                                    // until the text plus "..." fits in three lines. Example: if
                                    // shortText plus "..." wraps to four lines and removing three
                                    // characters makes it fit, the loop runs three times. If
                                    // shortText runs out, displayText ends as "..." alone.
                                    while (substring.isNotEmpty() && staticLayout2.lineCount > 3) {
                                        substring = substring.substring(0, substring.length - 1)
                                        displayText = substring + "..."
                                        staticLayout2 = buildStaticLayout(holder.feelingText, displayText)
                                    }
                                }
                                holder.feelingText.setContentText(displayText)
                                holder.feelingText.applyStyles()

                                // A local flag captured by the click listener below, so each bind
                                // starts collapsed with the down arrow; true means the next tap
                                // expands.
                                var expanded = true
                                holder.expandCollapseButton.setImageResource(R.drawable.list_icon_down)
                                // Switches between fullText and displayText and swaps the arrow
                                // icon. Both strings are fixed at bind time, so a later change to
                                // the moment does not reach this listener.
                                holder.expandCollapseButton.setOnClickListener {
                                    if (expanded) {
                                        holder.feelingText.setContentText(fullText)
                                        holder.feelingText.applyStyles()

                                        expanded = false
                                        holder.expandCollapseButton.setImageResource(R.drawable.list_icon_up)
                                    } else {
                                        holder.feelingText.setContentText(displayText)
                                        holder.feelingText.applyStyles()

                                        expanded = true
                                        holder.expandCollapseButton.setImageResource(R.drawable.list_icon_down)
                                    }
                                }
                            } else {
                                holder.feelingText.setContentText(feeling.content!!.trim())
                                holder.feelingText.applyStyles()
                                holder.expandCollapseButton.visibility = View.GONE
                            }
                        }
                    }
                } else {
                    holder.expandCollapseButton.visibility = View.GONE
                }

                // 艺人列表, 末尾追加活动名称
                holder.artistRecyclerView.visibility = View.VISIBLE
                // A new horizontal LinearLayoutManager is set on every bind of this holder.
                holder.artistRecyclerView.layoutManager =
                    LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                // Adds the divider only once per RecyclerView. Holders are rebound many times, and
                // each addItemDecoration call would stack another divider.
                if (holder.artistRecyclerView.itemDecorationCount == 0) {
                    val divider = DividerItemDecoration(context, LinearLayoutManager.HORIZONTAL)
                    val drawable = ContextCompat.getDrawable(context, R.drawable.list_divider_tiny)
                    divider.setDrawable(drawable!!)
                    holder.artistRecyclerView.addItemDecoration(divider)
                }
                var artistProfiles: ArrayList<ArtistProfile>
                if (feelingPreview.artists.isNullOrEmpty()) {
                    artistProfiles = ArrayList<ArtistProfile>()
                } else {
                    // This is the moment's own list, not a copy, so the add below changes the data
                    // model as well. The contains check keeps a rebind from appending a second
                    // activity entry, as far as ArtistProfile's equality treats two such entries
                    // as equal.
                    artistProfiles = feelingPreview.artists!!
                }
                // An extra entry carrying only the activity name, placed last in the artist strip;
                // its name is null when the preview has no activity.
                val artist = Artist(name = feelingPreview.activity?.name)
                val artistProfile = ArtistProfile(artist)
                if (!artistProfiles.contains(artistProfile)) {
                    artistProfiles.add(artistProfile)
                }
                holder.artistRecyclerView.adapter = ArtistListAdapter(
                    context,
                    artistProfiles,
                    true,
                    object : ArtistListAdapter.OnArtistClickListener {
                        // Entries whose artist has an id go to onArtistClick; an entry with a null
                        // id goes to onFeelingPreviewClick with the whole preview. A null artist
                        // throws at the !!.
                        override fun onArtistClick(artist: ArtistProfile, position: Int) {
                            if (artist.artist!!.id != null) {
                                itemClickListener?.onArtistClick(artist)
                            } else {
                                itemClickListener?.onFeelingPreviewClick(feelingPreview)
                            }
                        }
                    }
                )

                // With no simul users the placeholder image and fixed waiting text are shown and
                // the avatar list is hidden. Otherwise the count text uses st.simulCount, or 0
                // when st is null.
                if (feelingPreview.simulUsers.isNullOrEmpty()) {
                    holder.noSimulUserImage.visibility = View.VISIBLE
                    holder.simulUserCountText.text = "等待你的同感..."
                    holder.simulUserRecyclerView.visibility = View.GONE
                } else {
                    holder.noSimulUserImage.visibility = View.GONE

                    // 已有n人点了同感
                    holder.simulUserCountText.text = "${feelingPreview.st?.simulCount ?: 0}人同感"
                    // 显示同感用户头像列表
                    holder.simulUserRecyclerView.visibility = View.VISIBLE
                    holder.simulUserRecyclerView.layoutManager =
                        LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                    val adapter = SizedUserAvatarAdapter(object : SizedUserAvatarAdapter.OnUserClickListener {
                        // Inside onUserClick, position is the tapped avatar's index within the
                        // avatar list and shadows the row position, so onMomentComment receives
                        // that index with the moment.
                        override fun onUserClick(user: User, position: Int) {
                            itemClickListener?.onMomentComment(moment, position)
                        }
                    })
                    holder.simulUserRecyclerView.adapter = adapter
                    adapter.setUsers(feelingPreview.simulUsers!!)
                }

                // 创建时间
                if (moment.createTime != null) {
                    // formatTimeAgo renders createTime relative to the current time; a null
                    // createTime hides the view.
                    holder.timeText.visibility = View.VISIBLE
                    holder.timeText.text =
                        TimeUtils.formatTimeAgo(moment.createTime!!)
                } else {
                    holder.timeText.visibility = View.GONE
                }

                // 点同感用户总次数 & 是否点过同感
                val st = feelingPreview.st
                // A missing st and a total of 0 both hide the counter; any other value, including
                // a negative one, is shown as is.
                if (st == null || st.totalSimulVal == 0) {
                    holder.simulCountText.visibility = View.GONE
                } else {
                    holder.simulCountText.visibility = View.VISIBLE
                    holder.simulCountText.text = feelingPreview.st?.totalSimulVal.toString()
                }
                // isSimul == 1 means the current user has already given a simul, and only then are
                // the icon and counter switched to the "on" drawable and color. Any other value,
                // including a null simul, shows "off".
                if (feelingPreview.simul?.isSimul == 1) {
                    // 已经点过同感
                    holder.favoriteIcon.setImageResource(R.drawable.moment_favorite_on)
                    holder.simulCountText.setTextColor(
                        ContextCompat.getColor(context,
                            R.color.simul_favorite_on)
                    )
                } else {
                    // 没有点过同感
                    holder.favoriteIcon.setImageResource(R.drawable.moment_favorite_off)
                    holder.simulCountText.setTextColor(
                        ContextCompat.getColor(context,
                            R.color.simul_favorite_off)
                    )
                }

                // 没有心情文字时展示 Zenvanex 表情
                if (feeling?.emotion.isNullOrEmpty()) {
                    holder.simulEmotionText.visibility = View.GONE
                    // feeling may be null here; then bindZenvanexImage gets null text and hides
                    // the image.
                    bindZenvanexImage(holder.zenvanexImage, feeling?.zenvanex)
                } else {
                    holder.simulEmotionText.visibility = View.VISIBLE
                    holder.zenvanexImage.visibility = View.GONE
                    holder.simulEmotionText.text = feeling?.emotion
                }

                // 评论数
                val commentSt = feelingPreview.st
                // A zero or missing comment count blanks the text instead of showing 0.
                if (commentSt != null && commentSt.commentCount != 0) {
                    holder.commentCountText.text = commentSt.commentCount.toString()
                } else {
                    holder.commentCountText.text = ""
                }

                // 点击同感按钮, 连续快速点击会累计同感次数
                holder.favoriteIcon.setOnClickListener {
                    // Read on each tap so the message id follows the row's current place after
                    // inserts or removals. It is RecyclerView.NO_POSITION (-1) while the holder
                    // has no position.
                    val position = holder.adapterPosition
                    val user = LoginAccountPrefs.getUser()
                    // Only a login that SimulDataPrefs accepts counts the tap and sends messages;
                    // the onMomentMore call after this block runs on every tap either way.
                    if (SimulDataPrefs.isValidLogin(user?.id)) {
                        clickCount++
                        // 取消上次发出的延时信息
                        if (handler.hasMessages(position)) {
                            // Drops any pending message for this row before sending a new one 500
                            // ms out, so a burst of taps on one row leaves a single delayed
                            // message carrying the moment, delivered 500 ms after the last tap.
                            handler.removeMessages(position)
                        }
                        val message = Message()
                        message.what = position
                        message.obj = moment
                        handler.sendMessageDelayed(message, 500)
                        // 如果按两次按钮的间隔小于指定毫秒
                        if (System.currentTimeMillis() - lastClickTime < CLICK_INTERVAL) {
                            // The zenvanex effect plays from the third counted tap on, with an
                            // empty string when the feeling or its zenvanex is absent.
                            if (clickCount >= 3) {
                                val zenvanex = feeling?.zenvanex ?: ""
                                EventTracker.showZenvanexEffect(context, zenvanex, holder.contentFooterLayout)
                            }
                            // Below the cap the delayed message is sent again and the running
                            // count pops up with the shake animation. At or over the cap, a
                            // message with no obj is sent at once and the pop-up is removed.
                            if (feelingPreview.simul!!.curSimulVal < maxSimulCount) {
                                // 取消上次发出的延时信息
                                if (handler.hasMessages(position)) {
                                    handler.removeMessages(position)
                                }
                                val msg = Message()
                                msg.what = position
                                msg.obj = moment
                                handler.sendMessageDelayed(msg, 500)
                                holder.curSimulCountLayout.visibility = View.VISIBLE
                                // Shows clickCount, the adapter-wide count, not a count for this
                                // row.
                                holder.curSimulCountText.text = clickCount.toString()
                                val animation =
                                    AnimationUtils.loadAnimation(context,
                                        R.anim.shake)
                                animation.setAnimationListener(object : Animation.AnimationListener {
                                    override fun onAnimationStart(animation: Animation?) {

                                    }

                                    // After the shake ends, the pop-up is hidden 500 ms later
                                    // through the view's own message queue.
                                    override fun onAnimationEnd(animation: Animation?) {
                                        holder.curSimulCountLayout.postDelayed({
                                            holder.curSimulCountLayout.visibility = View.GONE
                                        }, 500)
                                    }

                                    override fun onAnimationRepeat(animation: Animation?) {

                                    }

                                })
                                holder.curSimulCountLayout.startAnimation(animation)

                            } else {
                                // 取消上次发出的延时信息
                                if (handler.hasMessages(position)) {
                                    handler.removeMessages(position)
                                }
                                val msg = Message()
                                msg.what = position
                                // This immediate message has what set to the position but no obj,
                                // unlike the delayed ones, which carry the moment.
                                handler.sendMessage(msg)
                                holder.curSimulCountLayout.clearAnimation()
                                holder.curSimulCountLayout.visibility = View.GONE
                            }
                            Logger.d("这是第" + clickCount + "次快速点击")
                        } else {
                            // 当前的点击时间为上一次点击的时间
                            lastClickTime = System.currentTimeMillis()
                            // A slow tap below the cap starts a new fast-tap window and shows the
                            // count pop-up; curSimulVal counts as 0 when simul is null.
                            if ((feelingPreview.simul?.curSimulVal ?: 0) < maxSimulCount) {
                                holder.curSimulCountLayout.visibility = View.VISIBLE
                                holder.curSimulCountText.text = clickCount.toString()
                                val animation =
                                    AnimationUtils.loadAnimation(context,
                                        R.anim.shake)
                                animation.setAnimationListener(object : Animation.AnimationListener {
                                    override fun onAnimationStart(animation: Animation?) {

                                    }

                                    override fun onAnimationEnd(animation: Animation?) {
                                        holder.curSimulCountLayout.postDelayed({
                                            holder.curSimulCountLayout.clearAnimation()
                                            holder.curSimulCountLayout.visibility = View.GONE
                                        }, 500)
                                    }

                                    override fun onAnimationRepeat(animation: Animation?) {

                                    }

                                })
                                holder.curSimulCountLayout.startAnimation(animation)
                            } else {
                                // At or over the cap on a slow tap, the delayed message sent above
                                // stays queued and this immediate one is sent as well, so the
                                // handler receives both.
                                val msg = Message()
                                msg.what = position
                                handler.sendMessage(msg)
                                holder.curSimulCountLayout.clearAnimation()
                                holder.curSimulCountLayout.visibility = View.GONE
                            }
                        }
                    }
                    // Runs on every tap, logged in or not, with the position read at the top of
                    // this listener.
                    itemClickListener?.onMomentMore(moment, position)
                }

                // 点击评论按钮
                holder.commentCountText.setOnClickListener {
                    itemClickListener?.onMomentPin(moment, position)
                }

                holder.badgeIcon.setOnClickListener {
                    itemClickListener?.onMomentImageClick(moment, position)
                }
                holder.shareIcon.setOnClickListener {
                    itemClickListener?.onMomentUnlike(moment, position)
                }

                // feeling.type picks which of the three media layouts is shown, and each branch
                // hides the other two. A type other than TEXT, VIDEO or IMAGE changes none of
                // them.
                if (feeling != null) {
                    when (feeling.type) {
                        "TEXT" -> {
                            holder.videoLayout.visibility = View.GONE
                            holder.imageLayout.visibility = View.GONE
                            holder.textLayout.visibility = View.VISIBLE

                            // 有活动封面时作为文本背景
                            if (!TextUtils.isEmpty(feelingPreview.activity?.coverUrl)) {
                                holder.textBgImage.visibility = View.VISIBLE
                                // Thumbnail size passed to buildThumbnailUrl as a "WxH" string of
                                // pixels. Example: if DimenUtils.toPx(345) returned 1035, sizeText
                                // would be "1035x1035".
                                val sizeText = "${DimenUtils.toPx(345)}x${DimenUtils.toPx(345)}"
                                val coverUrl = feelingPreview.activity?.coverUrl!!.buildThumbnailUrl(sizeText, sizeText)
                                val creator = Picasso.get().load(coverUrl)
                                // The same placeholder is shown while loading and when loading
                                // fails.
                                creator.placeholder(R.drawable.list_placeholder_thumbnail)
                                creator.error(R.drawable.list_placeholder_thumbnail)
                                creator.into(holder.textBgImage)
                            } else {
                                holder.textBgImage.visibility = View.GONE
                            }
                            // Text feelings show their content in the text card's contentText,
                            // with the same link style and hashtag handling as feelingText but
                            // without the three-line collapse.
                            holder.contentText.text = feeling.content
                            holder.contentText.addRichTextStyle(LinkHighlighter())
                            holder.contentText.setOnClickListener {
                                itemClickListener?.onMomentLike(moment, position)
                            }

                            holder.contentText.setOnTagContentClickListenter { _, text ->
                                if (!feelingPreview.hashtags.isNullOrEmpty()) {
                                    for (item in feelingPreview.hashtags!!) {
                                        if (text.replace("#", "") == item.hashtag!!.name) {
                                            val intent = Intent(context, HashTagMomentActivity::class.java).apply {
                                                putExtra("hash_tag_item", item)
                                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                            }
                                            context.startActivity(intent)
                                        }
                                    }
                                }
                            }
                            holder.contentText.setContentText(feeling.content!!.trim())
                            holder.contentText.applyStyles()

                            // Taps on the text card and on the text inside it both call
                            // onMomentLike.
                            holder.textLayout.setOnClickListener {
                                itemClickListener?.onMomentLike(moment, position)
                            }
                        }
                        "VIDEO" -> {
                            holder.textLayout.visibility = View.GONE
                            holder.imageLayout.visibility = View.GONE
                            holder.videoLayout.visibility = View.VISIBLE

                            // 视频预览图片
                            if (!feeling.media.isNullOrEmpty()) {
                                if (!feeling.media[0].thumbnailUrl.isNullOrBlank()) {
                                    val sizeText =
                                        "${DimenUtils.toPx(345)}x${DimenUtils.toPx(345)}"
                                    val coverUrl =
                                        feeling.media[0].thumbnailUrl!!.buildThumbnailUrl(
                                            sizeText, sizeText)
                                    val creator = Picasso.get().load(coverUrl)
                                    creator.placeholder(R.drawable.list_placeholder_thumbnail)
                                    creator.error(R.drawable.list_placeholder_thumbnail)
                                    creator.into(holder.playerCover)
                                }
                            }
                            // 设置声音播放静音状态
                            holder.volumeToggleButton.isChecked = volumeOn
                            // Reports each toggle with its new checked state; volumeOn itself only
                            // changes through setVolumeOn.
                            holder.volumeToggleButton.setOnCheckedChangeListener { _, isChecked ->
                                itemClickListener?.onMomentVisibilityChanged(moment, position, isChecked)
                            }

                            holder.followText.setOnClickListener {
                                itemClickListener?.onMomentLike(moment, position)
                            }
                        }
                        "IMAGE" -> {
                            holder.textLayout.visibility = View.GONE
                            holder.videoLayout.visibility = View.GONE
                            holder.imageLayout.visibility = View.VISIBLE

                            // multipleImageTag shows only for two or more media items. The pager
                            // adapter is built from feelingPreview with the post argument null,
                            // and only when there is media.
                            if (feeling.media.isNullOrEmpty()) {
                                holder.multipleImageTag.visibility = View.GONE
                            } else {
                                if (feeling.media.size == 1) {
                                    holder.multipleImageTag.visibility = View.GONE
                                } else {
                                    holder.multipleImageTag.visibility = View.VISIBLE
                                }
                                val adapter = MediaPagerAdapter(context, feelingPreview, null)
                                holder.imageViewPager.adapter = adapter
                            }
                            holder.imageViewPager.setOnClickListener {
                                itemClickListener?.onMomentLike(moment, position)
                            }
                        }
                    }
                }
            }
        }
        //帖子
        else if (holder is CardViewHolder) {
            // Binds a POST row with the same rules as the FEELING branch, plus an external link
            // card and an activity card. Hashtags come from post.hashTags, and the author name
            // falls back to a fixed default when nickname is null.
            moment.post?.let { post ->

                val reasons = post.reasons
                if (reasons.isNullOrEmpty()) {
                    holder.recommendReasonText.visibility = View.GONE
                    holder.recommendReasonLineText.visibility = View.GONE
                } else {
                    holder.recommendReasonText.visibility = View.VISIBLE
                    holder.recommendReasonLineText.visibility = View.VISIBLE
                    holder.recommendReasonText.text = post.reasons!![0].msg
                }

                post.user?.let { user ->
                    if (TextUtils.isEmpty(user.avatarUrl)) {
                        holder.avatarImage.setImageResource(R.drawable.ic_avatar_1)
                    } else {
                        Picasso.get()
                            .load(user.avatarUrl)
                            .into(holder.avatarImage)
                    }
                    holder.avatarImage.setOnClickListener {
                        // 用户信息被点击
                        itemClickListener?.onUserClick(user)
                    }
                    holder.authorNameText.text = user.nickname ?: "无名氏"
                    when (user.vipLevel) {
                        2 -> {
                            holder.authorNameText.setCompoundDrawablesWithIntrinsicBounds(
                                0, 0, R.drawable.ic_vip_badge, 0)
                            if (TextUtils.isEmpty(user.vipTitle)) {
                                holder.vipTitleText.visibility = View.GONE
                            } else {
                                holder.vipTitleText.visibility = View.VISIBLE
                                holder.vipTitleText.text = user.vipTitle
                            }
                        }

                        1 -> {
                            holder.authorNameText.setCompoundDrawablesWithIntrinsicBounds(
                                0, 0, R.drawable.ic_mark_gray_white, 0)
                            if (TextUtils.isEmpty(user.vipTitle)) {
                                holder.vipTitleText.visibility = View.GONE
                            } else {
                                holder.vipTitleText.visibility = View.VISIBLE
                                holder.vipTitleText.text = user.vipTitle
                            }
                        }
                        else -> {
                            // 没认证
                            holder.authorNameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                            holder.vipTitleText.visibility = View.GONE
                        }
                    }
                }

                val postBody = post.post
                if (postBody != null) {
                    // Uses isNullOrBlank, unlike isEmpty in the feeling branch, so whitespace-only
                    // content also hides the text and the expand button.
                    if (postBody.content.isNullOrBlank()) {
                        holder.feelingText.visibility = View.GONE
                        holder.expandCollapseButton.visibility = View.GONE
                    } else {
                        // 针对文本类: 不单独显示文本, 放在文本卡片中展示
                        if ("TEXT" == postBody.type) {
                            holder.feelingText.visibility = View.GONE
                            holder.expandCollapseButton.visibility = View.GONE
                        } else {
                            holder.feelingText.visibility = View.VISIBLE
                            holder.feelingText.text = postBody.content
                            holder.feelingText.addRichTextStyle(LinkHighlighter())

                            holder.feelingText.setOnTagContentClickListenter { _, text ->
                                if (!post.hashTags.isNullOrEmpty()) {
                                    for (item in post.hashTags!!) {
                                        if (text.replace("#", "") == item.hashtag!!.name) {
                                            val intent = Intent(context, HashTagMomentActivity::class.java).apply {
                                                putExtra("hash_tag_item", item)
                                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                            }
                                            context.startActivity(intent)
                                        }
                                    }
                                }
                            }
                            holder.feelingText.setContentText(postBody.content!!.trim())
                            holder.feelingText.applyStyles()
                            // Same three-line collapse as the feeling branch, see the trace there.
                            // The layout is built from the trimmed content, so getLineEnd(2)
                            // indexes into fullText.
                            val staticLayout =
                                buildStaticLayout(holder.feelingText, postBody.content!!.trim())

                            // 超过三行时折叠, 末尾补省略号
                            if (staticLayout.lineCount > 3) {
                                holder.expandCollapseButton.visibility = View.VISIBLE

                                val fullText = postBody.content!!.trim()
                                val shortText = staticLayout.getLineEnd(2).let { fullText.substring(0, it) }.trim()
                                var displayText = staticLayout.getLineEnd(2).let { fullText.substring(0, it) }.trim() + "..."

                                var staticLayout2 =
                                    buildStaticLayout(holder.feelingText, displayText)
                                if (staticLayout2.lineCount > 3) {
                                    var substring = shortText

                                    displayText = substring + "..."

                                    while (substring.isNotEmpty() && staticLayout2.lineCount > 3) {
                                        substring =
                                            substring.substring(0, substring.length - 1)
                                        displayText = substring + "..."

                                        staticLayout2 =
                                            buildStaticLayout(holder.feelingText, displayText)
                                    }
                                }
                                holder.feelingText.setContentText(displayText)
                                holder.feelingText.applyStyles()
                                // 展开或折叠全部文本内容
                                var expanded = true
                                holder.expandCollapseButton.setImageResource(R.drawable.list_icon_down)
                                holder.expandCollapseButton.setOnClickListener {
                                    if (expanded) {
                                        holder.feelingText.setContentText(fullText)
                                        holder.feelingText.applyStyles()

                                        expanded = false
                                        holder.expandCollapseButton.setImageResource(R.drawable.list_icon_up)
                                    } else {
                                        holder.feelingText.setContentText(displayText)
                                        holder.feelingText.applyStyles()

                                        expanded = true
                                        holder.expandCollapseButton.setImageResource(R.drawable.list_icon_down)
                                    }
                                }

                            } else {
                                holder.feelingText.setContentText(postBody.content!!.trim())
                                holder.feelingText.applyStyles()

                                holder.expandCollapseButton.visibility = View.GONE
                            }
                        }
                    }
                }
                // 外部链接
                val links = post.links
                // Only the first link is shown; its title falls back to the url when the title is
                // empty.
                if (links.isNullOrEmpty()) {
                    holder.linkLayout.visibility = View.GONE
                } else {
                    holder.linkLayout.visibility = View.VISIBLE
                    holder.linkLayout.setOnClickListener {
                        itemClickListener?.onMomentFavorite(moment, position)
                    }
                    val extra = links[0]
                    holder.linkTitleText.text =
                        if (!TextUtils.isEmpty(extra.title)) extra.title else extra.url
                    if (TextUtils.isEmpty(extra.authorName)) {
                        holder.linkAuthorText.visibility = View.GONE
                    } else {
                        holder.linkAuthorText.visibility = View.VISIBLE
                        holder.linkAuthorText.text = extra.authorName
                    }
                    if (TextUtils.isEmpty(extra.thumbanailUrl)) {
                        holder.extraIcon.setImageResource(R.drawable.ic_avatar_1)
                    } else {
                        // Scales the link thumbnail into a 35dp square with centerCrop;
                        // onlyScaleDown keeps Picasso from enlarging an image that is already
                        // smaller than that.
                        val creator = Picasso.get().load(extra.thumbanailUrl)
                        creator.resize(DensityUtils.dpToPx(context, 35f),
                            DensityUtils.dpToPx(context, 35f))
                        creator.onlyScaleDown()
                        creator.centerCrop()
                        creator.into(holder.extraIcon)
                    }
                    holder.extraIcon.setOnClickListener {
                        itemClickListener?.onMomentShare(moment, position)
                    }
                    // The link's type picks the tag icon. AUDIO with a resourceUrl shows play or
                    // pause from a stored flag, VIDEO shows the video icon, and other types choose
                    // between two app icons by platform.
                    if ("AUDIO" == extra.type) {
                        if (TextUtils.isEmpty(extra.resourceUrl)) {
                            holder.linkTypeTagImage.visibility = View.GONE
                        } else {
                            holder.linkTypeTagImage.visibility = View.VISIBLE
                            // A null link id throws here. The playing state is read with
                            // SimulDataPrefs.getBoolean using this id as the key, so each link
                            // keeps its own flag.
                            val id = extra.id!!
                            val playing = SimulDataPrefs.getBoolean(id)
                            Logger.d(extra.title + " playing state is " + playing)
                            if (playing) {
                                holder.linkTypeTagImage.setImageResource(R.drawable.extra_pause_button)
                            } else {
                                holder.linkTypeTagImage.setImageResource(R.drawable.extra_play_button)
                            }
                        }
                    } else if ("VIDEO" == extra.type) {
                        holder.linkTypeTagImage.setImageResource(R.drawable.ic_video)
                    } else {
                        if ("WEIBO" == extra.platform) {
                            holder.linkTypeTagImage.setImageResource(R.drawable.ic_play_weibo_app)
                        } else {
                            holder.linkTypeTagImage.setImageResource(R.drawable.ic_play_wx_app)
                        }
                    }
                }

                // 关联活动信息
                val activity = post.activity
                // With no activity the card is hidden; otherwise it shows the cover, name and a
                // date line built from the venue.
                if (activity == null) {
                    holder.rtActivityLayout.visibility = View.GONE
                } else {
                    holder.rtActivityLayout.visibility = View.VISIBLE
                    if (!TextUtils.isEmpty(activity.coverUrl)) {
                        val sizeText = "${DimenUtils.toPx(45)}x${DimenUtils.toPx(60)}"
                        val coverUrl = activity.coverUrl!!.buildThumbnailUrl(sizeText, sizeText)
                        Picasso.get()
                            .load(coverUrl)
                            .into(holder.cardImage)
                    }
                    holder.rtActivityNameText.text = activity.name

                    // Without a venue the line is just the date range. With one it is the city, a
                    // bullet and then the range; a venue with a null city puts the text "null" in
                    // front.
                    if (post.venue == null) {
                        holder.rtActivityTimeText.text =
                            DateUtils.formatDateRange(activity.beginTime, activity.endTime, false)
                    } else {
                        holder.rtActivityTimeText.text = "${post.venue?.city} \u2022 " +
                                DateUtils.formatDateRange(activity.beginTime, activity.endTime, false)
                    }

                    // Tapping the activity card calls onMomentHide with the bind-time position.
                    holder.rtActivityLayout.setOnClickListener {
                        itemClickListener?.onMomentHide(moment, position)
                    }
                }

                if (post.simulUsers.isNullOrEmpty()) {
                    holder.noSimulUserImage.visibility = View.VISIBLE
                    holder.simulUserCountText.text = "等待你的同感..."
                    holder.simulUserRecyclerView.visibility = View.GONE
                } else {
                    holder.noSimulUserImage.visibility = View.GONE

                    // 已有n人点了同感
                    holder.simulUserCountText.text = "${post.st?.simulCount ?: 0}人同感"

                    // 显示同感用户头像列表
                    holder.simulUserRecyclerView.visibility = View.VISIBLE
                    holder.simulUserRecyclerView.layoutManager =
                        LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                    val adapter = SizedUserAvatarAdapter(object : SizedUserAvatarAdapter.OnUserClickListener {
                        override fun onUserClick(user: User, position: Int) {
                            itemClickListener?.onMomentComment(moment, position)
                        }
                    })
                    holder.simulUserRecyclerView.adapter = adapter
                    adapter.setUsers(post.simulUsers!!)
                }

                // 创建时间
                if (moment.createTime != null) {
                    holder.timeText.visibility = View.VISIBLE
                    holder.timeText.text =
                        TimeUtils.formatTimeAgo(moment.createTime!!)
                } else {
                    holder.timeText.visibility = View.GONE
                }

                // 点同感用户总次数 & 是否点过同感
                post.st?.let {
                    if (it.totalSimulVal == 0) {
                        holder.simulCountText.visibility = View.GONE
                    } else {
                        holder.simulCountText.visibility = View.VISIBLE
                        holder.simulCountText.text = post.st?.totalSimulVal.toString()
                    }
                } ?: let {
                    holder.simulCountText.visibility = View.GONE
                }
                if (post.simul?.isSimul == 1) {
                    // 已经点过同感
                    holder.favoriteIcon.setImageResource(R.drawable.moment_favorite_on)
                    holder.simulCountText.setTextColor(
                        ContextCompat.getColor(context,
                            R.color.simul_favorite_on)
                    )
                } else {
                    // 没有点过同感
                    holder.favoriteIcon.setImageResource(R.drawable.moment_favorite_off)
                    holder.simulCountText.setTextColor(
                        ContextCompat.getColor(context,
                            R.color.simul_favorite_off)
                    )
                }

                // 没有心情文字时展示 Zenvanex 表情
                if (postBody?.emotion.isNullOrEmpty()) {
                    holder.simulEmotionText.visibility = View.GONE
                    bindZenvanexImage(holder.zenvanexImage, postBody?.zenvanex)
                } else {
                    holder.simulEmotionText.visibility = View.VISIBLE
                    holder.simulEmotionText.text = postBody?.emotion
                    holder.zenvanexImage.visibility = View.GONE
                }

                // 评论数
                val commentSt = post.st
                if (commentSt != null && commentSt.commentCount != 0) {
                    holder.commentCountText.text = commentSt.commentCount.toString()
                } else {
                    holder.commentCountText.text = ""
                }

                // 点击同感按钮, 连续快速点击会累计同感次数
                holder.favoriteIcon.setOnClickListener {
                    val position = holder.adapterPosition
                    val user = LoginAccountPrefs.getUser()
                    if (SimulDataPrefs.isValidLogin(user?.id)) {
                        clickCount++
                        // 取消上次发出的延时信息
                        if (handler.hasMessages(position)) {
                            handler.removeMessages(position)
                        }
                        val message = Message()
                        message.what = position
                        message.obj = moment
                        handler.sendMessageDelayed(message, 500)
                        // 如果按两次按钮的间隔小于指定毫秒
                        if (System.currentTimeMillis() - lastClickTime < CLICK_INTERVAL) {
                            if (clickCount >= 3) {
                                // The effect uses the post body's zenvanex, or an empty string
                                // when it is absent.
                                val zenvanex = post.post?.zenvanex ?: ""
                                EventTracker.showZenvanexEffect(context, zenvanex, holder.contentFooterLayout)
                            }

                            // Here a null simul counts as 0, so the cap check runs even without
                            // simul data.
                            if ((post.simul?.curSimulVal ?: 0) < maxSimulCount) {
                                // 取消上次发出的延时信息
                                if (handler.hasMessages(position)) {
                                    handler.removeMessages(position)
                                }
                                val msg = Message()
                                msg.what = position
                                msg.obj = moment
                                handler.sendMessageDelayed(msg, 500)
                                holder.curSimulCountLayout.visibility = View.VISIBLE
                                holder.curSimulCountText.text = clickCount.toString()
                                val animation =
                                    AnimationUtils.loadAnimation(context,
                                        R.anim.shake)
                                animation.setAnimationListener(object : Animation.AnimationListener {
                                    override fun onAnimationStart(animation: Animation?) {

                                    }

                                    override fun onAnimationEnd(animation: Animation?) {
                                        holder.curSimulCountLayout.postDelayed({
                                            holder.curSimulCountLayout.visibility = View.GONE
                                        }, 500)
                                    }

                                    override fun onAnimationRepeat(animation: Animation?) {

                                    }

                                })
                                holder.curSimulCountLayout.startAnimation(animation)

                            } else {
                                // 取消上次发出的延时信息
                                if (handler.hasMessages(position)) {
                                    handler.removeMessages(position)
                                }
                                val msg = Message()
                                msg.what = position
                                handler.sendMessage(msg)
                                holder.curSimulCountLayout.clearAnimation()
                                holder.curSimulCountLayout.visibility = View.GONE
                            }
                            Logger.d("这是第" + clickCount + "次快速点击")
                        } else {
                            // 当前的点击时间为上一次点击的时间
                            lastClickTime = System.currentTimeMillis()
                            if ((post.simul?.curSimulVal ?: 0) < maxSimulCount) {
                                holder.curSimulCountLayout.visibility = View.VISIBLE
                                holder.curSimulCountText.text = clickCount.toString()
                                val animation =
                                    AnimationUtils.loadAnimation(context,
                                        R.anim.shake)
                                animation.setAnimationListener(object : Animation.AnimationListener {
                                    override fun onAnimationStart(animation: Animation?) {

                                    }

                                    override fun onAnimationEnd(animation: Animation?) {
                                        holder.curSimulCountLayout.postDelayed({
                                            holder.curSimulCountLayout.clearAnimation()
                                            holder.curSimulCountLayout.visibility = View.GONE
                                        }, 500)
                                    }

                                    override fun onAnimationRepeat(animation: Animation?) {

                                    }

                                })
                                holder.curSimulCountLayout.startAnimation(animation)
                            } else {
                                val msg = Message()
                                msg.what = position
                                handler.sendMessage(msg)
                                holder.curSimulCountLayout.clearAnimation()
                                holder.curSimulCountLayout.visibility = View.GONE
                            }
                        }
                    }
                    itemClickListener?.onMomentMore(moment, position)
                }

                // 点击评论按钮
                holder.commentCountText.setOnClickListener {
                    itemClickListener?.onMomentPin(moment, position)
                }

                holder.badgeIcon.setOnClickListener {
                    itemClickListener?.onMomentImageClick(moment, position)
                }
                holder.shareIcon.setOnClickListener {
                    itemClickListener?.onMomentUnlike(moment, position)
                }

                // Same media switch as the feeling branch, driven by postBody.type.
                if (postBody != null) {
                    when (postBody.type) {
                        "TEXT" -> {
                            holder.videoLayout.visibility = View.GONE
                            holder.imageLayout.visibility = View.GONE

                            holder.textLayout.visibility = View.VISIBLE

                            // 有活动封面时作为文本背景
                            if (!TextUtils.isEmpty(post.activity?.coverUrl)) {
                                Logger.d(post.activity?.coverUrl)
                                holder.textBgImage.visibility = View.VISIBLE
                                val sizeText =
                                    "${DimenUtils.toPx(345)}x${DimenUtils.toPx(345)}"
                                // Same 345-square request as the feeling branch, with an extra
                                // "10x10" third argument passed through to buildThumbnailUrl.
                                val coverUrl =
                                    post.activity?.coverUrl!!.buildThumbnailUrl(sizeText,
                                        sizeText,
                                        "10x10")
                                val creator = Picasso.get().load(coverUrl)
                                creator.placeholder(R.drawable.list_placeholder_thumbnail)
                                creator.error(R.drawable.list_placeholder_thumbnail)
                                creator.into(holder.textBgImage)
                            } else {
                                holder.textBgImage.visibility = View.GONE
                            }
                            holder.contentText.text = postBody.content
                            holder.contentText.addRichTextStyle(LinkHighlighter())

                            holder.contentText.setOnClickListener {
                                itemClickListener?.onMomentLike(moment, position)
                            }

                            holder.contentText.setOnTagContentClickListenter { _, text ->
                                if (!post.hashTags.isNullOrEmpty()) {
                                    for (item in post.hashTags!!) {
                                        if (text.replace("#", "") == item.hashtag!!.name) {
                                            val intent = Intent(context, HashTagMomentActivity::class.java).apply {
                                                putExtra("hash_tag_item", item)
                                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                            }
                                            context.startActivity(intent)
                                        }
                                    }
                                }
                            }
                            holder.contentText.setContentText(postBody.content!!.trim())
                            holder.contentText.applyStyles()

                            holder.textLayout.setOnClickListener {
                                itemClickListener?.onMomentLike(moment, position)
                            }
                        }
                        "VIDEO" -> {
                            holder.textLayout.visibility = View.GONE
                            holder.imageLayout.visibility = View.GONE
                            holder.videoLayout.visibility = View.VISIBLE

                            // 视频预览图片
                            if (!postBody.media.isNullOrEmpty()) {
                                if (!postBody.media!![0].thumbnailUrl.isNullOrBlank()) {
                                    val sizeText =
                                        "${DimenUtils.toPx(345)}x${DimenUtils.toPx(345)}"
                                    val coverUrl =
                                        postBody.media!![0].thumbnailUrl!!.buildThumbnailUrl(
                                            sizeText, sizeText)
                                    val creator = Picasso.get().load(coverUrl)
                                    creator.placeholder(R.drawable.list_placeholder_thumbnail)
                                    creator.error(R.drawable.list_placeholder_thumbnail)
                                    creator.into(holder.playerCover)
                                }
                            }
                            // 设置声音播放静音状态
                            holder.volumeToggleButton.isChecked = volumeOn
                            holder.volumeToggleButton.setOnCheckedChangeListener { _, isChecked ->
                                itemClickListener?.onMomentVisibilityChanged(moment, position, isChecked)
                            }

                            holder.followText.setOnClickListener {
                                itemClickListener?.onMomentLike(moment, position)
                            }
                        }
                        "IMAGE" -> {
                            holder.textLayout.visibility = View.GONE
                            holder.videoLayout.visibility = View.GONE
                            holder.imageLayout.visibility = View.VISIBLE

                            if (postBody.media.isNullOrEmpty()) {
                                holder.multipleImageTag.visibility = View.GONE
                            } else {
                                if (postBody.media!!.size == 1) {
                                    holder.multipleImageTag.visibility = View.GONE
                                } else {
                                    holder.multipleImageTag.visibility = View.VISIBLE
                                }
                                // Pager built from the post, with the feeling argument null.
                                val adapter = MediaPagerAdapter(context, null, post)
                                holder.imageViewPager.adapter = adapter
                            }
                            holder.imageViewPager.setOnClickListener {
                                itemClickListener?.onMomentLike(moment, position)
                            }
                        }
                    }
                }
            }

        }
        // 同感
        else {

            // Reached by every holder that is neither a FeedViewHolder nor a CardViewHolder: SIMUL
            // rows and unknown types use CompactViewHolder, ACTIVITY rows use ActivityViewHolder.
            // A CompactViewHolder row whose simul is null binds nothing.
            val simul = moment.simul
            if (holder is CompactViewHolder) {
                if (simul != null) {

                    // Binds the simulating user's name, with a fixed default when nickname is
                    // null, plus the avatar, avatar listener and badge.
                    simul.user?.let { user ->
                        holder.simulAuthorNameText.text = user.nickname ?: "路人甲"

                        if (TextUtils.isEmpty(user.avatarUrl)) {
                            holder.avatarImage.setImageResource(R.drawable.ic_avatar_1)
                        } else {
                            Picasso.get()
                                .load(user.avatarUrl)
                                .into(holder.avatarImage)
                        }
                        holder.avatarImage.setOnClickListener {
                            // 用户信息被点击
                            itemClickListener?.onUserClick(user)
                        }

                        when (user.vipLevel) {
                            2 -> {
                                holder.simulAuthorNameText.setCompoundDrawablesWithIntrinsicBounds(
                                    0, 0, R.drawable.ic_vip_badge, 0)
                                if (TextUtils.isEmpty(user.vipTitle)) {
                                    holder.vipTitleText.visibility = View.GONE
                                } else {
                                    holder.vipTitleText.visibility = View.VISIBLE
                                    holder.vipTitleText.text = user.vipTitle
                                }
                            }

                            1 -> {
                                holder.simulAuthorNameText.setCompoundDrawablesWithIntrinsicBounds(
                                    0, 0, R.drawable.ic_mark_gray_white, 0)
                                if (TextUtils.isEmpty(user.vipTitle)) {
                                    holder.vipTitleText.visibility = View.GONE
                                } else {
                                    holder.vipTitleText.visibility = View.VISIBLE
                                    holder.vipTitleText.text = user.vipTitle
                                }
                            }
                            else -> {
                                // 没认证
                                holder.simulAuthorNameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                                holder.vipTitleText.visibility = View.GONE
                            }
                        }
                    }

                    // Tapping the header area calls onMomentReport.
                    holder.infoLayout.setOnClickListener {
                        itemClickListener?.onMomentReport(moment, position)
                    }

                    // simuledUser's nickname fills feelingAuthorNameText, which the summary line
                    // further down reads back.
                    simul.simuledUser?.let { simuledUser ->
                        holder.feelingAuthorNameText.text = simuledUser.nickname
                        if (TextUtils.isEmpty(simuledUser.avatarUrl)) {
                            holder.secondAvatar.setImageResource(R.drawable.ic_avatar_1)
                        } else {
                            Picasso.get()
                                .load(simuledUser.avatarUrl)
                                .into(holder.secondAvatar)
                        }
                    }

                    val st = simul.st
                    // The link to more items shows only when simulItemCount is above 1, and it
                    // calls onMomentDelete with the moment.
                    if (st != null && st.simulItemCount > 1) {
                        holder.moreText.visibility = View.VISIBLE
                        holder.moreText.text = "更多Ta近期同感过的"
                        holder.moreText.setOnClickListener {
                            itemClickListener?.onMomentDelete(moment)
                        }
                    } else {
                        holder.moreText.visibility = View.GONE
                    }

                    // A simuled feeling takes precedence, and a simuled post is used only when
                    // there is no feeling. With neither, the content views keep their previous
                    // state.
                    val simuledFeeling = simul.simuledFeeling
                    val simuledPost = simul.simuledPost
                    // 被同感的现场
                    if (simuledFeeling != null) {
                        // feelingText gets the raw content for every type; the type switch below
                        // only decides which extra views show.
                        holder.feelingText.text = simuledFeeling.feeling?.content
                        simuledFeeling.feeling?.let { feeling ->
                            when (feeling.type) {
                                "TEXT" -> {
                                    holder.audioLayout.visibility = View.GONE
                                    holder.videoTagImage.visibility = View.GONE
                                    holder.textLayout.visibility = View.VISIBLE

                                    // TEXT: the cover comes from the activity when one exists with
                                    // a non-blank coverUrl, requested at 65 square with a "20x20"
                                    // third argument.
                                    if (simuledFeeling.activity != null) {
                                        if (!simuledFeeling.activity!!.coverUrl.isNullOrBlank()) {
                                            holder.feelingImage.visibility = View.VISIBLE
                                            val sizeText =
                                                "${DimenUtils.toPx(65)}x${DimenUtils.toPx(65)}"
                                            val coverUrl =
                                                simuledFeeling.activity?.coverUrl!!.buildThumbnailUrl(
                                                    sizeText,
                                                    sizeText,
                                                    "20x20")
                                            Picasso.get()
                                                .load(coverUrl)
                                                .into(holder.feelingImage)
                                        } else {
                                            holder.feelingImage.visibility = View.GONE
                                        }
                                    } else {
                                        holder.feelingImage.visibility = View.GONE
                                    }
                                    holder.contentText.text = feeling.content
                                }
                                "AUDIO" -> {
                                    holder.textLayout.visibility = View.GONE
                                    holder.videoTagImage.visibility = View.GONE
                                    holder.audioLayout.visibility = View.VISIBLE

                                    if (simuledFeeling.activity != null) {
                                        if (!simuledFeeling.activity?.coverUrl.isNullOrBlank()) {
                                            holder.feelingImage.visibility = View.VISIBLE
                                            val sizeText =
                                                "${DimenUtils.toPx(65)}x${DimenUtils.toPx(65)}"
                                            val coverUrl =
                                                simuledFeeling.activity?.coverUrl!!.buildThumbnailUrl(
                                                    sizeText,
                                                    sizeText)
                                            Picasso.get()
                                                .load(coverUrl)
                                                .into(holder.feelingImage)
                                        } else {
                                            holder.feelingImage.visibility = View.GONE
                                        }
                                    } else {
                                        holder.feelingImage.visibility = View.GONE
                                    }
                                    // Shows the first media item's duration followed by a closing
                                    // quote mark. This needs at least one media item: a null list
                                    // throws at !! and an empty one at [0].
                                    holder.durationText.text = "${feeling.media!![0].duration}”"
                                }
                                "IMAGE" -> {
                                    holder.textLayout.visibility = View.GONE
                                    holder.audioLayout.visibility = View.GONE
                                    holder.videoTagImage.visibility = View.GONE
                                    holder.feelingImage.visibility = View.VISIBLE

                                    // IMAGE shows feelingImage and reloads it only when the first
                                    // media item has a thumbnail.
                                    if (!feeling.media.isNullOrEmpty()
                                        && !TextUtils.isEmpty(feeling.media[0].thumbnailUrl)) {
                                        val sizeText = "${DimenUtils.toPx(65)}x${
                                            DimenUtils.toPx(65)
                                        }"
                                        val coverUrl =
                                            feeling.media[0].thumbnailUrl!!.buildThumbnailUrl(
                                                sizeText,
                                                sizeText)
                                        Picasso.get()
                                            .load(coverUrl)
                                            .into(holder.feelingImage)
                                    }
                                }
                                "VIDEO" -> {
                                    holder.textLayout.visibility = View.GONE
                                    holder.audioLayout.visibility = View.GONE
                                    // VIDEO adds the video tag over the same kind of thumbnail as
                                    // IMAGE.
                                    holder.videoTagImage.visibility = View.VISIBLE
                                    holder.feelingImage.visibility = View.VISIBLE

                                    if (!feeling.media.isNullOrEmpty()) {
                                        if (!feeling.media[0].thumbnailUrl.isNullOrBlank()) {
                                            val sizeText = "${DimenUtils.toPx(65)}x${
                                                DimenUtils.toPx(65)
                                            }"
                                            val coverUrl =
                                                feeling.media[0].thumbnailUrl!!.buildThumbnailUrl(
                                                    sizeText,
                                                    sizeText)
                                            Picasso.get()
                                                .load(coverUrl)
                                                .into(holder.feelingImage)
                                        }
                                    }
                                }
                            }
                        }
                        // Reads back the name set from simuledUser above, so this line has to stay
                        // after that block. When simuledUser is null, the name is whatever the
                        // holder held before.
                        holder.simulFeelingText.text = "同感了 @" +
                                "${holder.feelingAuthorNameText.text}" + " 发布的现场"
                    } else if (simuledPost != null) {
                        // 被同感的动态
                        holder.feelingText.text = simuledPost.post?.content
                        simuledPost.post?.let { postBody ->
                            when (postBody.type) {
                                "TEXT" -> {
                                    holder.audioLayout.visibility = View.GONE
                                    holder.videoTagImage.visibility = View.GONE
                                    holder.textLayout.visibility = View.VISIBLE

                                    if (simuledPost.activity != null) {
                                        if (!TextUtils.isEmpty(simuledPost.activity!!.coverUrl)) {
                                            holder.feelingImage.visibility = View.VISIBLE
                                            val sizeText =
                                                "${DimenUtils.toPx(65)}x${DimenUtils.toPx(65)}"
                                            val coverUrl =
                                                simuledPost.activity?.coverUrl!!.buildThumbnailUrl(
                                                    sizeText,
                                                    sizeText,
                                                    "20x20")
                                            Picasso.get()
                                                .load(coverUrl)
                                                .into(holder.feelingImage)
                                        }
                                    } else {
                                        holder.feelingImage.visibility = View.GONE
                                    }
                                    holder.contentText.text = postBody.content
                                }
                                "AUDIO" -> {
                                    holder.textLayout.visibility = View.GONE
                                    holder.videoTagImage.visibility = View.GONE
                                    holder.audioLayout.visibility = View.VISIBLE

                                    if (simuledPost.activity != null) {
                                        if (!simuledPost.activity?.coverUrl.isNullOrBlank()) {
                                            holder.feelingImage.visibility = View.VISIBLE
                                            val sizeText =
                                                "${DimenUtils.toPx(65)}x${DimenUtils.toPx(65)}"
                                            val coverUrl = simuledPost.activity?.coverUrl!!
                                                .buildThumbnailUrl(sizeText, sizeText)
                                            Picasso.get()
                                                .load(coverUrl)
                                                .into(holder.feelingImage)
                                        } else {
                                            holder.feelingImage.visibility = View.GONE
                                        }
                                    } else {
                                        holder.feelingImage.visibility = View.GONE
                                    }
                                    holder.durationText.text = "${postBody.media!![0].duration}”"
                                }
                                "IMAGE" -> {
                                    holder.textLayout.visibility = View.GONE
                                    holder.audioLayout.visibility = View.GONE
                                    holder.videoTagImage.visibility = View.GONE
                                    holder.feelingImage.visibility = View.VISIBLE

                                    if (!postBody.media.isNullOrEmpty()) {
                                        if (!postBody.media!![0].thumbnailUrl.isNullOrBlank()) {
                                            val sizeText =
                                                "${DimenUtils.toPx(65)}x${DimenUtils.toPx(65)}"
                                            val coverUrl = postBody.media!![0].thumbnailUrl!!.buildThumbnailUrl(
                                                sizeText,
                                                sizeText)
                                            Picasso.get()
                                                .load(coverUrl)
                                                .into(holder.feelingImage)
                                        }
                                    }
                                }
                                "VIDEO" -> {
                                    holder.textLayout.visibility = View.GONE
                                    holder.audioLayout.visibility = View.GONE
                                    holder.videoTagImage.visibility = View.VISIBLE
                                    holder.feelingImage.visibility = View.VISIBLE

                                    if (!postBody.media.isNullOrEmpty()) {
                                        if (!TextUtils.isEmpty(postBody.media!![0].thumbnailUrl)) {
                                            val sizeText =
                                                "${DimenUtils.toPx(65)}x${DimenUtils.toPx(65)}"
                                            val coverUrl = postBody.media!![0].thumbnailUrl!!.buildThumbnailUrl(
                                                sizeText,
                                                sizeText)
                                            Picasso.get()
                                                .load(coverUrl)
                                                .into(holder.feelingImage)
                                        }
                                    }
                                }
                            }
                        }
                        // Same read-back of feelingAuthorNameText as the feeling case, with the
                        // wording for a post.
                        holder.simulFeelingText.text = "同感了 @" + "${holder.feelingAuthorNameText.text}" + " 发布的动态"
                    }

                    // 创建时间
                    if (moment.createTime != null) {
                        holder.timeText.visibility = View.VISIBLE
                        holder.timeText.text =
                            TimeUtils.formatTimeAgo(moment.createTime!!)
                    } else {
                        holder.timeText.visibility = View.GONE
                    }
                }
            }
            // 活动
            else if (holder is ActivityViewHolder) {
                // Binds an ACTIVITY row: name, cover, tag, date range, venue, ticket price, coupon
                // flag, artist strip and followed users. Nothing is bound when moment.activity is
                // null.
                val activity = moment.activity
                if (activity != null) {
                    holder.nameText.text = activity.activity?.name

                    // Requested cover size is 120 by 160 via DimenUtils.toPx. A blank coverUrl
                    // skips loading, and a failed load shows the activity placeholder.
                    val sizeText = "${DimenUtils.toPx(120)}x${DimenUtils.toPx(160)}"
                    if (!activity.activity?.coverUrl.isNullOrBlank()) {
                        val coverUrl =
                            activity.activity?.coverUrl!!.buildThumbnailUrl(sizeText, sizeText)
                        val creator = Picasso.get().load(coverUrl)
                        creator.error(R.drawable.list_placeholder_activity)
                        creator.into(holder.coverImage)
                    }

                    // The time line below requires the inner activity, its beginTime and its
                    // endTime to be non-null, or the !! throws. It passes true to formatDateRange,
                    // where the post card passes false.
                    holder.tagText.text = activity.activity?.showFormatTag()
                    // 时间
                    holder.timeText.text = DateUtils.formatDateRange(
                        activity.activity?.beginTime!!,
                        activity.activity?.endTime!!, true)
                    // 地点
                    holder.venueText.text = "${activity.venue?.city} \u00B7 ${activity.venue?.name}"

                    // 价格数据
                    activity.price?.let { price ->
                        // 支持购票
                        if (price.simulTicket == 1) {
                            holder.priceText.visibility = View.VISIBLE
                            // The price shows only when simulTicket is 1 and the status is ONSALE
                            // or SOLDOUT. ONSALE clears the drawable and uses the "on" color;
                            // SOLDOUT adds the sold-out mark and its own color. Other statuses and
                            // a null price hide it.
                            when (price.ticketStatus) {
                                "ONSALE" -> {
                                    holder.priceText.setCompoundDrawablesWithIntrinsicBounds(
                                        0, 0, 0, 0)
                                    holder.priceText.visibility = View.VISIBLE
                                    holder.priceText.setTextColor(
                                        ContextCompat.getColor(context, R.color.simul_favorite_on))
                                    // Equal minPrice and maxPrice properties give a single price,
                                    // otherwise a range. The comparison uses the properties while
                                    // the text uses the minPrice() and maxPrice() calls. Example:
                                    // if those render as 180 and 380, the text is "¥180 - ¥380".
                                    holder.priceText.text =
                                        if (price.minPrice == price.maxPrice) "¥${price.minPrice()}" else "¥${price.minPrice()} - ¥${price.maxPrice()}"

                                }
                                "SOLDOUT" -> {
                                    holder.priceText.setCompoundDrawablesWithIntrinsicBounds(
                                        0, 0, R.drawable.mark_no_ticket, 0)
                                    holder.priceText.visibility = View.VISIBLE
                                    holder.priceText.setTextColor(
                                        ContextCompat.getColor(context,
                                            R.color.simul_sold_out))
                                    holder.priceText.text =
                                        if (price.minPrice == price.maxPrice) "¥${price.minPrice()}" else "¥${price.minPrice()} - ¥${price.maxPrice()}"

                                }
                                else -> {
                                    holder.priceText.visibility = View.GONE
                                }
                            }
                        } else {
                            holder.priceText.visibility = View.GONE
                        }
                    } ?: let {
                        holder.priceText.visibility = View.GONE
                    }

                    // 优惠券
                    if (activity.activity?.simulCoupon == 1) {
                        holder.couponText.visibility = View.VISIBLE
                    } else {
                        holder.couponText.visibility = View.GONE
                    }

                    // With no artists both the section title and the strip are hidden.
                    if (activity.artists.isNullOrEmpty()) {
                        holder.artistSectionText.visibility = View.GONE
                        holder.artistRecyclerView.visibility = View.GONE
                    } else {
                        holder.artistSectionText.visibility = View.VISIBLE
                        holder.artistRecyclerView.visibility = View.VISIBLE

                        // 艺人列表
                        holder.artistRecyclerView.layoutManager =
                            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                        if (holder.artistRecyclerView.itemDecorationCount == 0) {
                            val divider =
                                DividerItemDecoration(context, LinearLayoutManager.HORIZONTAL)
                            val drawable =
                                ContextCompat.getDrawable(context, R.drawable.list_divider_small_2)
                            divider.setDrawable(drawable!!)
                            holder.artistRecyclerView.addItemDecoration(divider)
                        }

                        // A new ArtistProfileAdapter is made on every bind; its clicks go straight
                        // to onArtistClick with the profile.
                        momentActivityArtistAdapter =
                            ArtistProfileAdapter(object : ArtistProfileAdapter.OnItemClickListener {
                                override fun onItemClick(artist: ArtistProfile) {
                                    itemClickListener?.onArtistClick(artist)
                                }
                            })
                        holder.artistRecyclerView.adapter = momentActivityArtistAdapter
                        momentActivityArtistAdapter.setData(activity.artists!!)
                    }

                    if (activity.followUsers.isNullOrEmpty()) {
                        holder.followedUsersLayout.visibility = View.GONE
                    } else {
                        holder.followedUsersLayout.visibility = View.VISIBLE
                        holder.followedUsersLayout.setOnClickListener {
                            itemClickListener?.onMomentSave(moment, position)
                        }
                        // One follower shows that nickname; more show the first nickname with
                        // st.wantGoUserCount, and that count reads "null" in the text when st is
                        // null.
                        if (activity.followUsers?.size == 1) {
                            holder.followedUsersText.text =
                                "${activity.followUsers?.get(0)?.nickname} 已加入想去"
                        } else {
                            holder.followedUsersText.text =
                                "${activity.followUsers?.get(0)?.nickname} 等${activity.st?.wantGoUserCount}人已加入想去"
                        }
                        holder.followedUsersRecyclerView.layoutManager =
                            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                        if (holder.followedUsersRecyclerView.itemDecorationCount == 0) {
                            val divider =
                                DividerItemDecoration(context, LinearLayoutManager.HORIZONTAL)
                            val drawable =
                                ContextCompat.getDrawable(context, R.drawable.list_divider_small)
                            divider.setDrawable(drawable!!)
                            holder.followedUsersRecyclerView.addItemDecoration(divider)
                        }
                        followedUserAdapter =
                            AvatarAdapter(context, object : AvatarAdapter.OnAvatarClickListener {
                                override fun onAvatarClick(user: User, position: Int) {
                                    // As with the simul avatars, position here is the avatar's
                                    // index within the followed-user list and is passed to
                                    // onMomentSave with the moment; a tap on the layout itself
                                    // passes the row position.
                                    itemClickListener?.onMomentSave(moment, position)
                                }
                            })
                        holder.followedUsersRecyclerView.adapter = followedUserAdapter
                        followedUserAdapter.setUsers(activity.followUsers!!)
                    }

                    // Tapping the info area calls onMomentHide.
                    holder.infoLayout.setOnClickListener {
                        itemClickListener?.onMomentHide(moment, position)
                    }
                }
            }
        }
    }

    /**
     * Partial bind for notifyItemChanged with a payload. An empty payload list means a full bind.
     * Otherwise only payloads[0] is looked at, and changes happen only when it is a Moment of type
     * FEELING or POST: favorite icon and color, counts, simul avatars and the comment, badge and
     * share listeners. Every other view, including the favorite button's listener, keeps what the
     * last full bind set.
     */
    override fun onBindViewHolder(
        holder: BaseViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        } else {
            if (payloads[0] is Moment) {
                val newMoment = payloads[0] as Moment
                when (newMoment.type) {
                    "FEELING" -> {
                        // The cast throws ClassCastException if this row's holder is not a
                        // FeedViewHolder; updateMoment only sends a FEELING payload to a row it
                        // matched by feeling id.
                        holder as FeedViewHolder
                        newMoment.feeling?.let {
                            if (it.simul?.isSimul == 1) {
                                holder.favoriteIcon.setImageResource(R.drawable.moment_favorite_on)
                                holder.simulCountText.setTextColor(
                                    ContextCompat.getColor(context, R.color.simul_favorite_on))
                            } else {
                                holder.favoriteIcon.setImageResource(R.drawable.moment_favorite_off)
                                holder.simulCountText.setTextColor(
                                    ContextCompat.getColor(context, R.color.simul_favorite_off))
                            }
                            // 同感总数与评论数
                            it.st?.let { items ->
                                if (items.totalSimulVal > 0) {
                                    holder.simulCountText.visibility = View.VISIBLE
                                    holder.simulCountText.text = items.totalSimulVal.toString()
                                } else {
                                    holder.simulCountText.visibility = View.GONE
                                }
                                if (items.commentCount != 0) {
                                    holder.commentCountText.text = items.commentCount.toString()
                                } else {
                                    holder.commentCountText.text = ""
                                }
                            } ?: let {
                                holder.simulCountText.visibility = View.GONE
                                holder.commentCountText.text = ""
                            }
                            if (it.simulUsers.isNullOrEmpty()) {
                                holder.noSimulUserImage.visibility = View.VISIBLE
                                holder.simulUserCountText.text = "等待你的同感..."
                                holder.simulUserRecyclerView.visibility = View.GONE
                            } else {
                                holder.noSimulUserImage.visibility = View.GONE
                                holder.simulUserCountText.text = "${it.st?.simulCount ?: 0}人同感"
                                holder.simulUserRecyclerView.visibility = View.VISIBLE
                                holder.simulUserRecyclerView.layoutManager =
                                    LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL,
                                        false)
                                val adapter = SizedUserAvatarAdapter(object : SizedUserAvatarAdapter.OnUserClickListener {
                                    override fun onUserClick(user: User, position: Int) {
                                        // position inside onUserClick is again the avatar's index
                                        // within the avatar list, not the row position.
                                        itemClickListener?.onMomentComment(newMoment, position)
                                    }
                                })
                                holder.simulUserRecyclerView.adapter = adapter
                                adapter.setUsers(it.simulUsers!!)
                            }
                            // These listeners capture newMoment and the position passed to this
                            // call, replacing the ones set by the last full bind.
                            holder.commentCountText.setOnClickListener {
                                itemClickListener?.onMomentPin(newMoment, position)
                            }

                            holder.badgeIcon.setOnClickListener {
                                itemClickListener?.onMomentImageClick(newMoment, position)
                            }

                            holder.shareIcon.setOnClickListener {
                                itemClickListener?.onMomentUnlike(newMoment, position)
                            }

                        }
                    }

                    "POST" -> {
                        // Same cast rule as the FEELING case, for a CardViewHolder; the refresh
                        // below mirrors that case.
                        holder as CardViewHolder
                        newMoment.post?.let {
                            if (it.simul?.isSimul == 1) {
                                holder.favoriteIcon.setImageResource(R.drawable.moment_favorite_on)
                                holder.simulCountText.setTextColor(
                                    ContextCompat.getColor(context, R.color.simul_favorite_on))
                            } else {
                                holder.favoriteIcon.setImageResource(R.drawable.moment_favorite_off)
                                holder.simulCountText.setTextColor(
                                    ContextCompat.getColor(context, R.color.simul_favorite_off))
                            }

                            // 同感总数与评论数
                            it.st?.let { items ->
                                if (items.totalSimulVal > 0) {
                                    holder.simulCountText.visibility = View.VISIBLE
                                    holder.simulCountText.text = items.totalSimulVal.toString()
                                } else {
                                    holder.simulCountText.visibility = View.GONE
                                }
                                if (items.commentCount != 0) {
                                    holder.commentCountText.text = items.commentCount.toString()
                                } else {
                                    holder.commentCountText.text = ""
                                }
                            } ?: let {
                                holder.simulCountText.visibility = View.GONE
                                holder.commentCountText.text = ""
                            }
                            if (it.simulUsers.isNullOrEmpty()) {
                                holder.noSimulUserImage.visibility = View.VISIBLE
                                holder.simulUserCountText.text = "等待你的同感..."
                                holder.simulUserRecyclerView.visibility = View.GONE
                            } else {
                                holder.noSimulUserImage.visibility = View.GONE
                                holder.simulUserCountText.text = "${it.st?.simulCount ?: 0}人同感"
                                holder.simulUserRecyclerView.visibility = View.VISIBLE
                                holder.simulUserRecyclerView.layoutManager =
                                    LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL,
                                        false)
                                val adapter = SizedUserAvatarAdapter(object : SizedUserAvatarAdapter.OnUserClickListener {
                                    override fun onUserClick(user: User, position: Int) {
                                        itemClickListener?.onMomentComment(newMoment, position)
                                    }
                                })
                                holder.simulUserRecyclerView.adapter = adapter
                                adapter.setUsers(it.simulUsers!!)
                            }
                            holder.commentCountText.setOnClickListener {
                                itemClickListener?.onMomentPin(newMoment, position)
                            }

                            holder.badgeIcon.setOnClickListener {
                                itemClickListener?.onMomentImageClick(newMoment, position)
                            }

                            holder.shareIcon.setOnClickListener {
                                itemClickListener?.onMomentUnlike(newMoment, position)
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * Inflates one layout per view type. VIEW_NONE and any unexpected value reuse the simul layout
     * with a CompactViewHolder, so getItemViewType's fallback still gets a holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return when (viewType) {
            VIEW_FEELING -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_moment_feeling, parent, false)
                FeedViewHolder(view)
            }
            VIEW_POST -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_moment_post, parent, false)
                CardViewHolder(view)
            }
            VIEW_SIMUL -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_moment_simul, parent, false)
                CompactViewHolder(view)
            }
            VIEW_ACTIVITY -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_moment_activity, parent, false)
                ActivityViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_moment_simul, parent, false)
                CompactViewHolder(view)
            }
        }
    }

    /**
     * Returns the fast-tap state to its start: the next favorite tap is slow, and clickCount
     * restarts from 1.
     */
    fun resetClickState() {
        clickCount = 0
        lastClickTime = 0
    }

    /**
     * Must run before any logged-in favorite tap, because the handler field is lateinit.
     */
    fun setHandler(handler: Handler) {
        this.handler = handler
    }

    fun setItemClickListener(listener: MomentActionListener) {
        itemClickListener = listener
    }

    /**
     * Stores the new volume state and rebinds every row so VIDEO toggles pick it up. Handler()
     * with no Looper argument uses the calling thread's Looper, so the caller's thread must have
     * one, and the refresh runs on a later turn of that Looper instead of inside this call.
     */
    fun setVolumeOn(volumeOn: Boolean) {
        this.volumeOn = volumeOn
        Handler().post {
            notifyDataSetChanged()
        }
    }

    /**
     * Replaces every row whose feeling id or post id matches newMoment's, not only the first one;
     * other types are ignored. Setting an element does not change the list's structure, so the
     * iterator does not throw and the loop runs to the end.
     */
    fun updateMoment(newMoment: Moment) {
        moments.forEachIndexed { index, moment ->
            when (newMoment.type) {
                "FEELING" -> {
                    if (moment.feeling?.feeling?.id == newMoment.feeling?.feeling?.id) {
                        moments[index] = newMoment
                        // Sends newMoment as the payload so the three-argument onBindViewHolder
                        // refreshes only the counters and related views. If RecyclerView delivers
                        // an empty payload list instead, that overload does a full bind.
                        notifyItemChanged(index, newMoment)
                    }
                }
                "POST" -> {
                    if (moment.post?.post?.id == newMoment.post?.post?.id) {
                        moments[index] = newMoment
                        notifyItemChanged(index, newMoment)
                    }
                }
            }
        }
    }
}
