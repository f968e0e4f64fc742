/*
 * Turns a list of Moment records, each of type FEELING or POST, into feed rows. getItemViewType
 * picks one of four holder layouts from the item's media type, and a full bind runs
 * bindMomentHeader for the header, counts and click wiring before filling the media part.
 * updateMoment swaps in a new Moment and passes it as a payload, so the three-argument
 * onBindViewHolder refreshes only simul state, artists, simul users and counts. Taps go to a
 * MomentItemClickListener, and the simul button also posts Messages keyed by adapter position to
 * an optional Handler. Four touch listeners let text views scroll inside scrolling parents.
 */
package app.moment.adapter2

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.os.Message
import android.text.Layout
import android.text.StaticLayout
import android.text.TextUtils
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import androidx.annotation.NonNull
import androidx.annotation.Nullable
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.activity.detail.MediaPagerAdapter
import app.checkin.list.ArtistListAdapter
import app.checkin.list.UserAvatarAdapter
import com.fenlatro.simul.R
import feed.holder.BaseFeedHolder
import feed.holder.TextImageHolder
import feed.holder.VideoControllerHolder
import feed.holder.VideoHolder
import feed.holder.ViewPagerHolder
import app.storage.SimulDataPrefs
import app.text.LinkHighlighter
import app.util.DensityUtils
import app.util.DimenUtils
import app.util.EventTracker
import app.util.FileUtils2
import app.util.buildThumbnailUrl
import com.alibaba.fastjson.JSON
import com.dueeeke.videocontroller.component.TitleView
import com.koudai.styletextview.RichTextView
import com.fenlatro.simul.model.ArtistProfile
import com.fenlatro.simul.model.Moment
import com.fenlatro.simul.model.Zenvanex
import com.fenlatro.simul.model.User
import com.fenlatro.simul.view.moment.HashTagMomentActivity
import com.koudai.styletextview.OnTagContentClickListenter
import com.orhanobut.logger.Logger
import com.squareup.picasso.Picasso

/**
 * The activity and listener are held for the adapter's whole life. The activity is the context for
 * inflating drawables, colors, animations, layouts and intents, and the video title's back button
 * finishes it.
 */
class MomentAdapter(@param:NonNull @field:NonNull
                    private val activity: Activity, @param:NonNull @field:NonNull
                    private val listener: MomentItemClickListener) : RecyclerView.Adapter<BaseFeedHolder>() {

    /**
     * Backing list whose order equals the adapter positions. addMoments appends to it,
     * removeMoment drops entries and updateMoment replaces entries, both matching by the post or
     * feeling id.
     */
    private val moments = ArrayList<Moment>()
    /**
     * One decoration instance is shared by every artist recycler. It is added only when a recycler
     * has none, so a recycled row does not stack a second divider.
     */
    private val divider: DividerItemDecoration
    /**
     * Width used to measure feeling and post text for the three-line truncation in
     * createStaticLayout. It is the screen width minus 32dp, not the measured width of the text
     * view.
     */
    private val contentWidth: Int
    /**
     * Read only by loadZenvanexImage, which looks up the first theme and the mapping entry for a
     * name.
     */
    private val zenvanex: Zenvanex?
    private val maxSimulVal = SimulDataPrefs.getString("user.privilege.maxSimulVal", "0").toInt()

    /**
     * Row callbacks. Every position argument is the adapter position captured when the row was
     * bound, not one looked up at tap time.
     */
    interface MomentItemClickListener {
        fun onUserClick(@NonNull user: User)

        fun onArtistClick(@NonNull artist: ArtistProfile)

        fun onMediaClick(@NonNull moment: Moment, position: Int)

        fun onLikeClick(@NonNull moment: Moment, position: Int)

        fun onSimulUsersClick(@NonNull moment: Moment)

        fun onMomentClick(@NonNull moment: Moment)

        fun onCommentClick(position: Int, @NonNull data: Moment)

        fun onSimulClick(position: Int, @NonNull moment: Moment)

        fun onShareClick(@NonNull moment: Moment)

        fun onLinkClick(position: Int, @NonNull moment: Moment)
    }

    /**
     * The divider drawable is set once here and reused for every artist recycler the adapter
     * decorates.
     */
    init {
        divider = DividerItemDecoration(activity, DividerItemDecoration.HORIZONTAL)
        divider.setDrawable(ContextCompat.getDrawable(activity, R.drawable.list_divider_tiny)!!)
        val dm = activity.resources.displayMetrics
        // For example, a 1080 px wide screen at density 3 loses 32dp = 96 px, which leaves
        // contentWidth = 984 px.
        contentWidth = dm.widthPixels - DensityUtils.dp2px(activity, 32f)
        // Parsed once from the cached zenvanex.json. It can be null or lack themes or mapping, and
        // loadZenvanexImage then hides the image.
        zenvanex = JSON.parseObject(FileUtils2.readCacheFile(activity, "zenvanex.json"), Zenvanex::class.java)
    }

    /**
     * The count follows the backing list directly, so addMoments, removeMoment and updateMoment
     * must each notify after changing it.
     */
    override fun getItemCount(): Int {
        return moments.size
    }

    /**
     * Maps each row to the code that onCreateViewHolder understands. 0 means no type or an unknown
     * type, 1 is IMAGE, 2 is AUDIO, 3 is VIDEO and 4 is any other media type. Both 0 and 4 fall to
     * the else branch there and get a TextImageHolder.
     */
    override fun getItemViewType(position: Int): Int {
        val moment = moments[position]
        // A null type gets code 0 before the when below runs, and so does any type other than
        // FEELING and POST.
        if (moment.type == null) {
            return 0
        }

        val type: String?
        when (moment.type) {
            "FEELING" -> type = moment.feeling?.feeling?.type
            "POST" -> type = moment.post?.post?.type
            else -> return 0
        }

        // The media type is compared ignoring case, so "image" and "Image" also give 1. A null
        // type fails all three checks and ends at 4.
        if ("IMAGE".equals(type, ignoreCase = true)) {
            return 1
        }

        if ("AUDIO".equals(type, ignoreCase = true)) {
            return 2
        }

        if ("VIDEO".equals(type, ignoreCase = true)) {
            return 3
        }

        // Reached for a null or unrecognised media type, for example a text-only feeling. It
        // renders the same way as code 0.
        return 4
    }

    /**
     * The start index is read before addAll so that the inserted range begins at the old size.
     * With 10 rows and 5 new moments this notifies positions 10 to 14. An empty list notifies a
     * range of 0 items.
     */
    fun addMoments(moments: List<Moment>) {
        val start = this.moments.size
        this.moments.addAll(moments)
        notifyItemRangeInserted(start, moments.size)
    }

    /**
     * Binds everything both row types share: the simul button state, avatar, name and VIP mark,
     * the emotion or zenvanex image, simul users, counts, the truncated text and all click
     * listeners. Each listener captures this bind's moment and position, so a row must be rebound
     * after positions shift.
     */
    private fun bindMomentHeader(holder: BaseFeedHolder, @NonNull moment: Moment, position: Int) {
        //所有的内容数据都放在了这个特定的header里面
        when (moment.type) {
            "FEELING" -> {
                // header
                val preview = moment.feeling
                // isSimul == 1 is the only value that shows the "on" icon and colored count. Any
                // other value or a missing simul shows the "off" icon with white text.
                if (preview?.simul != null && preview.simul?.isSimul == 1) {
                    holder.simulImage.setImageResource(R.drawable.moment_favorite_on)
                    holder.simulCount.setTextColor(ContextCompat.getColor(activity, R.color.simul_favorite_on))
                } else {
                    holder.simulImage.setImageResource(R.drawable.moment_favorite_off)
                    holder.simulCount.setTextColor(Color.WHITE)
                }

                // A blank or null avatar URL falls back to the default drawable. Otherwise a
                // thumbnail URL for a 45dp square is loaded with Picasso.
                var imageUrl = preview?.user?.avatarUrl
                if (imageUrl.isNullOrBlank()) {
                    holder.avatar.setImageResource(R.drawable.avatar_default)
                } else {
                    // The size string is width "x" height in pixels. If dp2px(45) gives 135, the
                    // string is "135x135" and it is passed as both size arguments.
                    val size = "${DimenUtils.dp2px(45)}x${DimenUtils.dp2px(45)}"
                    imageUrl = buildThumbnailUrl(preview?.user?.avatarUrl()!!, size, size)
                    Picasso.get().load(imageUrl).into(holder.avatar)
                }

                holder.authorName.text = moment.feeling?.user?.nickname
                // vipLevel 1 puts the VIP badge to the right of the name and vipLevel 2 puts the
                // gray mark there. Any other level, or no level, clears the drawables. The title
                // is shown only for levels 1 and 2 and only when it is not blank.
                if (preview?.user?.vipLevel != null) {
                    if (preview.user?.vipLevel == 1) {
                        holder.authorName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_vip_badge, 0)
                        if (preview.user?.vipTitle.isNullOrBlank()) {
                            holder.vipTitle.visibility = View.GONE
                        } else {
                            holder.vipTitle.visibility = View.VISIBLE
                            holder.vipTitle.text = preview.user?.vipTitle
                        }
                    } else if (preview.user?.vipLevel == 2) {
                        holder.authorName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_mark_gray_white, 0)
                        if (preview.user?.vipTitle.isNullOrBlank()) {
                            holder.vipTitle.visibility = View.GONE
                        } else {
                            holder.vipTitle.visibility = View.VISIBLE
                            holder.vipTitle.text = preview.user?.vipTitle
                        }
                    } else {
                        holder.authorName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                        holder.vipTitle.visibility = View.GONE
                    }
                } else {
                    holder.authorName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                    holder.vipTitle.visibility = View.GONE
                }

                // Feeling rows never show the link box or the activity text. They are hidden
                // explicitly because a recycled holder may still show them from a POST row.
                holder.linkLayout.visibility = View.GONE
                holder.activityText.visibility = View.GONE
                // artist
                holder.artistRecycler.visibility = View.VISIBLE
                // A new horizontal layout manager and a new artist adapter are built on each bind
                // and replace those from any earlier bind of this holder.
                val layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
                holder.artistRecycler.setLayoutManager(layoutManager)
                if (holder.artistRecycler.getItemDecorationCount() == 0) {
                    holder.artistRecycler.addItemDecoration(divider)
                }
                // An artist whose id is blank or null has no page of its own, so the tap goes to
                // onMomentClick for the whole moment. Any other artist goes to onArtistClick.
                val artistListAdapter = ArtistListAdapter(activity, moment.feeling?.artists, false, object : ArtistListAdapter.OnArtistClickListener {
                    override fun onArtistClick(@NonNull artist: ArtistProfile, index: Int) {
                        if (artist.artist?.id.isNullOrBlank()) {
                            // 目前艺人没有详情
                            listener.onMomentClick(moment)
                        } else {
                            listener.onArtistClick(artist)
                        }
                    }
                })
                holder.artistRecycler.setAdapter(artistListAdapter)

                // 状态
                if (moment.feeling?.feeling?.emotion.isNullOrBlank()) {
                    holder.emotionText.visibility = View.GONE
                    loadZenvanexImage(holder.zenvanexImage, moment.feeling?.feeling?.zenvanex)
                } else {
                    holder.emotionText.visibility = View.VISIBLE
                    holder.emotionText.setText(moment.feeling?.feeling?.emotion)
                    holder.zenvanexImage.visibility = View.GONE
                }

                // same feeling count
                if (preview?.simulUsers.isNullOrEmpty()) {
                    holder.simulUserRecycler.visibility = View.GONE
                    holder.simulUserCount.visibility = View.GONE
                } else {
                    holder.simulUserRecycler.visibility = View.VISIBLE
                    val userLayoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
                    holder.simulUserRecycler.setLayoutManager(userLayoutManager)
                    val userAvatarAdapter = UserAvatarAdapter(object : UserAvatarAdapter.OnAvatarClickListener {
                        override fun onAvatarClick(@NonNull user: User, index: Int) {
                            listener.onSimulUsersClick(moment)
                        }
                    })
                    holder.simulUserRecycler.setAdapter(userAvatarAdapter)
                    userAvatarAdapter.setUsers(preview?.simulUsers!!)
                    holder.simulUserCount.visibility = View.VISIBLE
                    // The label is the simul count followed by a fixed suffix, with 0 used when
                    // the count is missing.
                    holder.simulUserCount.setText("${preview?.st?.simulCount ?: 0}人同感")
                }

                // Visibility depends on simulCount, but the number shown is totalSimulVal. A row
                // with simulCount 0 hides the number whatever totalSimulVal holds.
                val simulCount = preview?.st?.simulCount ?: 0
                if (simulCount > 0) {
                    holder.simulCount.visibility = View.VISIBLE
                    holder.simulCount.setText("${preview?.st?.totalSimulVal}")
                } else {
                    holder.simulCount.visibility = View.GONE
                }

                // A count of zero or a missing count shows an empty string instead of "0".
                val commentCount = preview?.st?.commentCount ?: 0
                if (commentCount > 0) {
                    holder.commentCount.setText("${preview?.st?.commentCount}")
                } else {
                    holder.commentCount.setText("")
                }

                // content
                if (preview?.feeling?.content.isNullOrBlank()) {
                    holder.feelingText.visibility = View.GONE
                    holder.expandCollapse.visibility = View.GONE
                } else {
                    if (holder is TextImageHolder) {
                        holder.feelingText.visibility = View.GONE
                        holder.expandCollapse.visibility = View.GONE
                    } else {
                        holder.feelingText.visibility = View.VISIBLE
                        // setText goes before the link style and before the scroll movement
                        // method. The touch listener lets the text scroll without the surrounding
                        // list taking the gesture.
                        holder.feelingText.setText(preview?.feeling?.content?.trim())
                        holder.feelingText.addRichTextStyle(LinkHighlighter())
                        holder.feelingText.setMovementMethod(ScrollingMovementMethod.getInstance())
                        holder.feelingText.setOnTouchListener(FeelingTextTouchListener)
                        // Every '#' is stripped from the tapped tag before it is compared with
                        // each hashtag name. Each matching entry starts HashTagMomentActivity, so
                        // duplicate names start it more than once.
                        holder.feelingText.setOnTagContentClickListenter(object : OnTagContentClickListenter {
                            override fun onClick(position: Int, tag: String) {
                                if (preview != null && preview.hashtags != null) {
                                    for (hashTagItem in preview.hashtags!!) {
                                        if (tag.replace("#", "") == hashTagItem.hashtag?.name) {
                                            val intent = Intent(activity, HashTagMomentActivity::class.java)
                                            intent.putExtra("hash_tag_item", hashTagItem)
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                            activity.startActivity(intent)
                                        }
                                    }
                                }
                            }
                        })
                        // The full trimmed text is laid out at the row width so its line count can
                        // be checked before anything is shown.
                        val layout = createStaticLayout(holder.feelingText, preview?.feeling?.content?.trim()!!)
                        if (layout.lineCount > 3) {
                            val content = preview?.feeling?.content?.trim()
                            var expandedFeelingContent = content!!.substring(0, layout.getLineEnd(2)).trim()
                            val contentSummary = "$expandedFeelingContent..."
                            var summaryLayout = createStaticLayout(holder.feelingText, contentSummary)
                            while (summaryLayout.lineCount > 3) {
                                val end = expandedFeelingContent.length - 1
                                // An empty string gives end == -1. Breaking here avoids calling
                                // substring(0, -1) and keeps the "..." summary as it is.
                                if (end == -1) break
                                expandedFeelingContent = expandedFeelingContent.substring(0, end)
                                summaryLayout = createStaticLayout(holder.feelingText, "$expandedFeelingContent...")
                            }

                            // The collapse branch of the toggle restores this exact summary.
                            val finalExpandedFeelingContent = expandedFeelingContent
                            holder.feelingText.setContentText("$expandedFeelingContent...")
                            holder.feelingText.applyStyles()
                            holder.expandCollapse.visibility = View.VISIBLE
                            // Local to this bind and captured by the toggle listener. It is true
                            // while the summary and the down icon are shown, so every rebind
                            // starts the row collapsed again.
                            var rowContentExpanded = true
                            holder.expandCollapse.setImageResource(R.drawable.list_icon_down)
                            // Each tap swaps between the full trimmed content with the up icon and
                            // the "..." summary with the down icon, and re-applies the rich styles
                            // after each swap.
                            holder.expandCollapse.setOnClickListener { v ->
                                if (rowContentExpanded) {
                                    holder.feelingText.setContentText(content)
                                    holder.feelingText.applyStyles()
                                    rowContentExpanded = false
                                    holder.expandCollapse.setImageResource(R.drawable.list_icon_up)
                                } else {
                                    holder.feelingText.setContentText("$finalExpandedFeelingContent...")
                                    holder.feelingText.applyStyles()
                                    rowContentExpanded = true
                                    holder.expandCollapse.setImageResource(R.drawable.list_icon_down)
                                }
                            }
                        } else {
                            // Three lines or fewer are shown whole, and the toggle is hidden so it
                            // does not carry over from a recycled row.
                            holder.feelingText.setContentText(preview?.feeling?.content?.trim())
                            holder.feelingText.applyStyles()
                            holder.expandCollapse.visibility = View.GONE
                        }
                    }
                }

                // The avatar tap, the "more" tap (which calls onLikeClick) and the share tap only
                // forward to the listener with this bind's moment and position.
                holder.avatar.setOnClickListener { view -> listener.onUserClick(preview?.user!!) }
                holder.more.setOnClickListener { v -> listener.onLikeClick(moment, position) }
                holder.share.setOnClickListener { view -> listener.onShareClick(moment) }
                // Each tap raises the adapter-wide clickNumber, drops any pending message for this
                // position and posts a new one 500 ms later carrying the moment. A tap within 500
                // ms of lastClickTime counts as quick. Only slow taps move lastClickTime, so with
                // taps at 0, 200, 400 and 600 ms, the middle two are quick and 600 is slow again.
                // clickNumber keeps growing across bursts and rows until resetClickState.
                holder.simulImage.setOnClickListener { view ->
                    clickNumber++
                    if (clickHandler != null && clickHandler!!.hasMessages(position)) {
                        clickHandler!!.removeMessages(position)
                    }
                    var message = Message()
                    message.what = position
                    message.obj = moment

                    clickHandler?.sendMessageDelayed(message, 500)
                    if (System.currentTimeMillis() - lastClickTime < 500) {
                        // 快速点击
                        if (clickNumber >= 3) {
                            // The effect starts from the third counted tap on, and then on every
                            // further quick tap, because clickNumber is not reset here.
                            EventTracker.showZenvanexEffect(activity, preview?.feeling?.zenvanex, holder.containerLayout)
                        }

                        // With the stored default "0" for maxSimulVal, any curSimulVal of 0 or
                        // more counts as at the limit.
                        val curSimulVal = preview?.simul?.curSimulVal ?: 0
                        // At the limit, the delayed message is replaced by an immediate one that
                        // has no obj and only the position, and the count bubble is stopped and
                        // hidden.
                        if (curSimulVal >= maxSimulVal) {
                            if (clickHandler != null && clickHandler!!.hasMessages(position)) {
                                clickHandler!!.removeMessages(position)
                            }
                            message = Message()
                            message.what = position
                            clickHandler?.sendMessage(message)

                            // The running scale animation is cleared before hiding, so its end
                            // callback does not act on a bubble that is already hidden.
                            holder.curSimulCountLayout.clearAnimation()
                            holder.curSimulCountLayout.visibility = View.INVISIBLE
                        } else {
                            if (clickHandler != null && clickHandler!!.hasMessages(position)) {
                                clickHandler!!.removeMessages(position)
                            }
                            // Below the limit, the pending message is posted again with the
                            // moment, so the 500 ms wait restarts from this tap.
                            message = Message()
                            message.what = position
                            message.obj = moment
                            clickHandler?.sendMessageDelayed(message, 500)

                            holder.curSimulCountLayout.visibility = View.VISIBLE
                            // The bubble shows the adapter-wide tap count, not a count kept for
                            // this row.
                            holder.curSimulCountText.text = clickNumber.toString()
                            val animation = AnimationUtils.loadAnimation(activity, R.anim.simul_val_scale)
                            animation.setAnimationListener(object : Animation.AnimationListener {
                                override fun onAnimationStart(animation: Animation) {

                                }

                                override fun onAnimationEnd(animation: Animation) {
                                    // The bubble hides 500 ms after the scale animation ends. A
                                    // newer tap in that time shows it again, but this delayed hide
                                    // still runs.
                                    holder.curSimulCountLayout.postDelayed({ holder.curSimulCountLayout.visibility = View.INVISIBLE }, 500)
                                }

                                override fun onAnimationRepeat(animation: Animation) {

                                }
                            })
                            holder.curSimulCountLayout.startAnimation(animation)
                        }
                        Logger.d("这是第${clickNumber}次快速点击")
                    } else {
                        // This tap opens a new quick-tap window measured from now.
                        lastClickTime = System.currentTimeMillis()
                        val curSimulVal = preview?.simul?.curSimulVal ?: 0
                        // Unlike the quick-tap path, the delayed message posted above stays queued
                        // here, and an immediate message without obj is added beside it.
                        if (curSimulVal >= maxSimulVal) {
                            message = Message()
                            message.what = position
                            clickHandler!!.sendMessage(message)

                            holder.curSimulCountLayout.clearAnimation()
                            holder.curSimulCountLayout.visibility = View.INVISIBLE
                        } else {
                            holder.curSimulCountLayout.visibility = View.VISIBLE
                            holder.curSimulCountText.setText(clickNumber.toString())
                            val animation = AnimationUtils.loadAnimation(activity, R.anim.simul_val_scale)
                            animation.setAnimationListener(object : Animation.AnimationListener {
                                override fun onAnimationStart(animation: Animation) {

                                }

                                override fun onAnimationEnd(animation: Animation) {
                                    holder.curSimulCountLayout.postDelayed({ holder.curSimulCountLayout.visibility = View.INVISIBLE }, 500)
                                }

                                override fun onAnimationRepeat(animation: Animation) {

                                }
                            })
                            holder.curSimulCountLayout.startAnimation(animation)
                        }
                    }
                    // The listener is told after the handler work on every tap, quick or slow, at
                    // the limit or below it.
                    listener.onSimulClick(position, moment)
                }
                holder.commentCount.setOnClickListener { view -> listener.onCommentClick(position, moment) }
            }
            "POST" -> {
                // header
                val preview = moment.post
                if (preview?.simul != null && preview.simul?.isSimul == 1) {
                    holder.simulImage.setImageResource(R.drawable.moment_favorite_on)
                    holder.simulCount.setTextColor(ContextCompat.getColor(activity, R.color.simul_favorite_on))
                } else {
                    holder.simulImage.setImageResource(R.drawable.moment_favorite_off)
                    holder.simulCount.setTextColor(Color.WHITE)
                }

                var imageUrl = preview?.user?.avatarUrl
                if (imageUrl.isNullOrBlank()) {
                    holder.avatar.setImageResource(R.drawable.avatar_default)
                } else {
                    val size = "${DimenUtils.dp2px(45)}x${DimenUtils.dp2px(45)}"
                    imageUrl = buildThumbnailUrl(preview?.user?.avatarUrl()!!, size, size)
                    Picasso.get().load(imageUrl).into(holder.avatar)
                }

                holder.authorName.text = preview?.user?.nickname
                if (preview?.user?.vipLevel != null) {
                    if (preview.user?.vipLevel == 1) {
                        holder.authorName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_vip_badge, 0)
                        if (preview.user?.vipTitle.isNullOrBlank()) {
                            holder.vipTitle.visibility = View.GONE
                        } else {
                            holder.vipTitle.visibility = View.VISIBLE
                            holder.vipTitle.text = preview.user?.vipTitle
                        }
                    } else if (preview.user?.vipLevel == 2) {
                        holder.authorName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_mark_gray_white, 0)
                        if (preview.user?.vipTitle.isNullOrBlank()) {
                            holder.vipTitle.visibility = View.GONE
                        } else {
                            holder.vipTitle.visibility = View.VISIBLE
                            holder.vipTitle.text = preview.user?.vipTitle
                        }
                    } else {
                        holder.authorName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                        holder.vipTitle.visibility = View.GONE
                    }
                } else {
                    holder.authorName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                    holder.vipTitle.visibility = View.GONE
                }

                // Posts carry no artist list, so the strip is hidden in case a recycled FEELING
                // row left it showing.
                holder.artistRecycler.visibility = View.GONE

                // The activity line shows the activity name after a fixed prefix, and tapping it
                // reports the whole moment.
                if (preview?.activity != null) {
                    holder.activityText.visibility = View.VISIBLE
                    holder.activityText.text = "相关活动：${preview.activity?.name}"
                    holder.activityText.setOnClickListener { v -> listener.onMomentClick(moment) }
                } else {
                    holder.activityText.visibility = View.GONE
                }

                // same feeling count
                if (preview?.simulUsers.isNullOrEmpty()) {
                    holder.simulUserRecycler.visibility = View.GONE
                    holder.simulUserCount.visibility = View.GONE
                } else {
                    holder.simulUserRecycler.visibility = View.VISIBLE
                    val userLayoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
                    holder.simulUserRecycler.setLayoutManager(userLayoutManager)
                    val userAvatarAdapter = UserAvatarAdapter(object : UserAvatarAdapter.OnAvatarClickListener {
                        override fun onAvatarClick(@NonNull user: User, index: Int) {
                            listener.onSimulUsersClick(moment)
                        }
                    })
                    holder.simulUserRecycler.setAdapter(userAvatarAdapter)
                    userAvatarAdapter.setUsers(preview?.simulUsers!!)
                    holder.simulUserCount.visibility = View.VISIBLE
                    holder.simulUserCount.text = "${preview?.st?.simulCount ?: 0}人同感"
                }

                val simulCount = preview?.st?.simulCount ?: 0
                if (simulCount > 0) {
                    holder.simulCount.visibility = View.VISIBLE
                    holder.simulCount.setText("${preview?.st?.totalSimulVal}")
                } else {
                    holder.simulCount.visibility = View.GONE
                }

                val commentCount = preview?.st?.commentCount ?: 0
                if (commentCount > 0) {
                    holder.commentCount.setText("${preview?.st?.commentCount}")
                } else {
                    holder.commentCount.setText("")
                }

                // content
                if (preview?.post?.content.isNullOrBlank()) {
                    holder.feelingText.visibility = View.GONE
                    holder.expandCollapse.visibility = View.GONE
                } else {
                    if (holder is TextImageHolder) {
                        holder.feelingText.visibility = View.GONE
                        holder.expandCollapse.visibility = View.GONE
                    } else {
                        holder.feelingText.visibility = View.VISIBLE
                        holder.feelingText.setText(preview?.post?.content?.trim())
                        holder.feelingText.addRichTextStyle(LinkHighlighter())
                        holder.feelingText.setMovementMethod(ScrollingMovementMethod.getInstance())
                        // PostTextTouchListener works one level up, on the direct parent, while
                        // the feeling text listener works on the grandparent.
                        holder.feelingText.setOnTouchListener(PostTextTouchListener)
                        holder.feelingText.setOnTagContentClickListenter(object : OnTagContentClickListenter {
                            override fun onClick(position: Int, tag: String) {
                                // Posts keep their tags in hashTags, spelled with a capital T, and
                                // feelings keep them in hashtags. The matching itself is the same.
                                if (preview != null && preview.hashTags != null) {
                                    for (hashTagItem in preview.hashTags!!) {
                                        if (tag.replace("#", "") == hashTagItem.hashtag?.name) {
                                            val intent = Intent(activity, HashTagMomentActivity::class.java)
                                            intent.putExtra("hash_tag_item", hashTagItem)
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                            activity.startActivity(intent)
                                        }
                                    }
                                }
                            }
                        })
                        // This is the same three-line truncation as the FEELING branch. It keeps
                        // its own expand state for each row as well.
                        val layout = createStaticLayout(holder.feelingText, preview?.post?.content?.trim()!!)
                        if (layout.lineCount > 3) {
                            val content = preview?.post?.content?.trim()
                            var expandedFeelingContent = content!!.substring(0, layout.getLineEnd(2)).trim()
                            val contentSummary = "$expandedFeelingContent..."
                            var summaryLayout = createStaticLayout(holder.feelingText, contentSummary)
                            while (summaryLayout.lineCount > 3) {
                                val end = expandedFeelingContent.length - 1
                                if (end == -1) break
                                expandedFeelingContent = expandedFeelingContent.substring(0, end)
                                summaryLayout = createStaticLayout(holder.feelingText, "$expandedFeelingContent...")
                            }

                            val finalExpandedFeelingContent = expandedFeelingContent
                            holder.feelingText.setContentText("$expandedFeelingContent...")
                            holder.feelingText.applyStyles()
                            holder.expandCollapse.visibility = View.VISIBLE
                            var rowContentExpanded = true
                            holder.expandCollapse.setImageResource(R.drawable.list_icon_down)
                            holder.expandCollapse.setOnClickListener { view ->
                                if (rowContentExpanded) {
                                    holder.feelingText.setContentText(content)
                                    holder.feelingText.applyStyles()
                                    rowContentExpanded = false
                                    holder.expandCollapse.setImageResource(R.drawable.list_icon_up)
                                } else {
                                    holder.feelingText.setContentText("$finalExpandedFeelingContent...")
                                    holder.feelingText.applyStyles()
                                    rowContentExpanded = true
                                    holder.expandCollapse.setImageResource(R.drawable.list_icon_down)
                                }
                            }
                        } else {
                            holder.feelingText.setContentText(preview?.post?.content?.trim())
                            holder.feelingText.applyStyles()
                            holder.expandCollapse.visibility = View.GONE
                        }
                    }
                }

                // link
                if (preview?.links.isNullOrEmpty()) {
                    holder.linkLayout.visibility = View.GONE
                } else {
                    holder.linkLayout.visibility = View.VISIBLE
                    val link = preview?.links!![0]
                    if (TextUtils.isEmpty(link.title)) {
                        holder.linkText.text = link.url
                    } else {
                        holder.linkText.text = link.title
                    }

                    // read flag
                    if ("AUDIO" == link.type) {
                        if (SimulDataPrefs.getBoolean(link.id!!, false)) {
                            holder.typeImage.setImageResource(R.drawable.extra_pause_button)
                        } else {
                            holder.typeImage.setImageResource(R.drawable.extra_play_button)
                        }
                    } else if ("VIDEO" == link.type) {
                        holder.typeImage.setImageResource(R.drawable.ic_video)
                    } else if ("WEIBO" == link.platform) {
                        holder.typeImage.setImageResource(R.drawable.ic_play_weibo_app)
                    } else {
                        holder.typeImage.setImageResource(R.drawable.ic_play_wx_app)
                    }

                    holder.linkLayout.setOnClickListener(View.OnClickListener {
                        listener.onLinkClick(position, moment)
                        // For AUDIO links, each tap flips the stored flag for this link id and
                        // swaps the icon to match. The listener is told first.
                        if ("AUDIO" == link.type) {
                            if (!SimulDataPrefs.getBoolean(link.id!!, false)) {
                                holder.typeImage.setImageResource(R.drawable.extra_pause_button)
                                SimulDataPrefs.put(link.id!!, true)
                            } else {
                                holder.typeImage.setImageResource(R.drawable.extra_play_button)
                                SimulDataPrefs.put(link.id!!, false)
                            }
                        }

                    })
                }

                // 状态
                if (preview?.post?.emotion.isNullOrBlank()) {
                    holder.emotionText.visibility = View.GONE
                    loadZenvanexImage(holder.zenvanexImage, preview?.post?.zenvanex)
                } else {
                    holder.emotionText.visibility = View.VISIBLE
                    holder.emotionText.setText(preview?.post?.emotion)
                    holder.zenvanexImage.visibility = View.GONE
                }

                holder.avatar.setOnClickListener { view -> listener.onUserClick(preview?.user!!) }
                holder.more.setOnClickListener { v -> listener.onLikeClick(moment, position) }
                holder.share.setOnClickListener { view -> listener.onShareClick(moment) }
                // Same tap counting, message keying, quick-tap window and limit handling as the
                // FEELING branch above. The only difference is that the zenvanex comes from the
                // post.
                holder.simulImage.setOnClickListener { view ->
                    clickNumber++
                    if (clickHandler != null && clickHandler!!.hasMessages(position)) {
                        clickHandler!!.removeMessages(position)
                    }
                    var message = Message()
                    message.what = position
                    message.obj = moment

                    clickHandler?.sendMessageDelayed(message, 500)
                    if (System.currentTimeMillis() - lastClickTime < 500) {
                        // 快速点击
                        if (clickNumber >= 3) {
                            EventTracker.showZenvanexEffect(activity, preview?.post?.zenvanex, holder.containerLayout)
                        }

                        val curSimulVal = preview?.simul?.curSimulVal ?: 0
                        if (curSimulVal >= maxSimulVal) {
                            if (clickHandler != null && clickHandler!!.hasMessages(position)) {
                                clickHandler!!.removeMessages(position)
                            }
                            message = Message()
                            message.what = position
                            clickHandler?.sendMessage(message)

                            holder.curSimulCountLayout.clearAnimation()
                            holder.curSimulCountLayout.visibility = View.INVISIBLE
                        } else {
                            if (clickHandler != null && clickHandler!!.hasMessages(position)) {
                                clickHandler!!.removeMessages(position)
                            }
                            message = Message()
                            message.what = position
                            message.obj = moment
                            clickHandler?.sendMessageDelayed(message, 500)

                            holder.curSimulCountLayout.visibility = View.VISIBLE
                            holder.curSimulCountText.text = clickNumber.toString()
                            val animation = AnimationUtils.loadAnimation(activity, R.anim.simul_val_scale)
                            animation.setAnimationListener(object : Animation.AnimationListener {
                                override fun onAnimationStart(animation: Animation) {

                                }

                                override fun onAnimationEnd(animation: Animation) {
                                    holder.curSimulCountLayout.postDelayed({ holder.curSimulCountLayout.visibility = View.INVISIBLE }, 500)
                                }

                                override fun onAnimationRepeat(animation: Animation) {

                                }
                            })
                            holder.curSimulCountLayout.startAnimation(animation)
                        }
                        Logger.d("这是第${clickNumber}次快速点击")
                    } else {
                        lastClickTime = System.currentTimeMillis()
                        val curSimulVal = preview?.simul?.curSimulVal ?: 0
                        if (curSimulVal >= maxSimulVal) {
                            message = Message()
                            message.what = position
                            clickHandler?.sendMessage(message)

                            holder.curSimulCountLayout.clearAnimation()
                            holder.curSimulCountLayout.visibility = View.INVISIBLE
                        } else {
                            holder.curSimulCountLayout.visibility = View.VISIBLE
                            holder.curSimulCountText.setText(clickNumber.toString())
                            val animation = AnimationUtils.loadAnimation(activity, R.anim.simul_val_scale)
                            animation.setAnimationListener(object : Animation.AnimationListener {
                                override fun onAnimationStart(animation: Animation) {

                                }

                                override fun onAnimationEnd(animation: Animation) {
                                    holder.curSimulCountLayout.postDelayed({ holder.curSimulCountLayout.visibility = View.INVISIBLE }, 500)
                                }

                                override fun onAnimationRepeat(animation: Animation) {

                                }
                            })
                            holder.curSimulCountLayout.startAnimation(animation)
                        }
                    }
                    listener.onSimulClick(position, moment)
                }
                // The comment count view doubles as the button that opens comments for this
                // position.
                holder.commentCount.setOnClickListener { view -> listener.onCommentClick(position, moment) }
            }
        }
    }

    /**
     * Lays out text with the view's own paint and line spacing so that line counts match what the
     * view will draw. The width is contentWidth minus the view's horizontal padding, for example
     * 984 - 24 - 24 = 936 px. includepad is false.
     */
    private fun createStaticLayout(@NonNull textView: RichTextView, @NonNull content: String): Layout {
        return StaticLayout(content, textView.paint, contentWidth - textView.paddingLeft - textView.paddingRight,
                Layout.Alignment.ALIGN_NORMAL, textView.lineSpacingMultiplier, textView.lineSpacingExtra, false)
    }

    /**
     * Removes every entry whose id matches the argument's id, using the argument's type to choose
     * the post id or the feeling id. If that id is null, entries whose id path is also null
     * compare equal and are removed.
     */
    fun removeMoment(@NonNull moment: Moment) {
        var position = 0
        val iterator = moments.iterator()
        while (iterator.hasNext()) {
            val existingMoment = iterator.next()
            val preview = existingMoment.feeling
            val postPreview = existingMoment.post
            // An argument whose type is neither POST nor FEELING matches nothing, and the list is
            // left as it is.
            if ("POST" == moment.type) {
                if (moment.post?.post?.id == postPreview?.post?.id) {
                    iterator.remove()
                    notifyItemRemoved(position)
                    // position is not advanced after a removal, so it stays the current index in
                    // the shrunken list. With A, B, C, D where B and C match, B is removed at 1
                    // and C, now at 1, is also reported as removed at 1.
                    continue
                }
            } else if ("FEELING" == moment.type) {
                if (moment.feeling?.feeling?.id == preview?.feeling?.id) {
                    iterator.remove()
                    notifyItemRemoved(position)
                    continue
                }
            }

            position++
        }
    }

    @Nullable
    fun getMomentOrNull(position: Int): Moment? {
        return if (position < itemCount) moments[position] else null

    }

    // callback
    override fun onBindViewHolder(holder: BaseFeedHolder, position: Int) {
        Logger.d("onBindViewHolder no payloads")
        val moment = moments[position]
        bindMomentHeader(holder, moment, position)
        when (moment.type) {
            "FEELING" -> {
                val preview = moment.feeling
                // Text rows show the whole content in contentText with no truncation. feelingText
                // and its toggle stay hidden, as bindMomentHeader already set them.
                if (holder is TextImageHolder) {
                    holder.feelingText.visibility = View.GONE
                    holder.expandCollapse.visibility = View.GONE
                    holder.contentText.visibility = View.VISIBLE
                    holder.contentText.setMovementMethod(ScrollingMovementMethod.getInstance())
                    holder.contentText.setOnTouchListener(FeelingMediaTouchListener)
                    holder.contentText.addRichTextStyle(LinkHighlighter())
                    holder.contentText.setOnTagContentClickListenter(object : OnTagContentClickListenter {
                        override fun onClick(position: Int, tag: String) {
                            if (preview != null && preview.hashtags != null) {
                                for (hashTagItem in preview.hashtags!!) {
                                    if (tag.replace("#", "") == hashTagItem.hashtag?.name) {
                                        val intent = Intent(activity, HashTagMomentActivity::class.java)
                                        intent.putExtra("hash_tag_item", hashTagItem)
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        activity.startActivity(intent)
                                    }
                                }
                            }
                        }
                    })
                    holder.contentText.setContentText(preview?.feeling?.content?.trim())
                    holder.contentText.applyStyles()
                    // A feeling linked to an activity with a cover gets that cover as a
                    // screen-sized background. Without one, any pending Picasso load is cancelled
                    // and the image cleared, so a recycled row neither keeps nor later receives an
                    // old cover.
                    if (!preview?.activity?.coverUrl.isNullOrBlank()) {
                        val entitySize = DimenUtils.getScreenWidth().toString() + "x" + DimenUtils.getScreenHeight()
                        val url = buildThumbnailUrl(preview?.activity?.coverUrl!!, entitySize, entitySize, "20x10")
                        Picasso.get().load(url).into(holder.backgroundImage)
                    } else {
                        Picasso.get().cancelRequest(holder.backgroundImage)
                        holder.backgroundImage.setImageDrawable(null)
                    }
                } else if (holder is ViewPagerHolder) {
                    // A new pager adapter over the feeling's media is set on each bind. A tap on
                    // any page reports the moment and this row's position.
                    val pagerAdapter = MediaPagerAdapter(activity, preview?.feeling?.media, object : MediaPagerAdapter.OnPhotoClickListener {
                        override fun onClick() {
                            listener.onMediaClick(moment, position)
                        }
                    })
                    holder.viewPager.setAdapter(pagerAdapter)
                } else if (holder is VideoControllerHolder) {
                    val controller = TitleView(activity)
                    controller.setTitle(preview?.activity?.name)
                    controller.findViewById<View>(R.id.back).setOnClickListener { view -> activity.finish() }
                    holder.videoController.addControlComponent(controller)
                    val playUrl = preview?.feeling?.media?.get(0)?.url
                    if (!playUrl.isNullOrBlank()) {
                        holder.videoView.setUrl(playUrl)
                        holder.videoView.setLooping(true)
                        holder.videoController.setOnClickListener { view -> listener.onMediaClick(moment, position) }
                    }
                }
            }
            "POST" -> {
                val preview = moment.post
                if (holder is TextImageHolder) {
                    holder.feelingText.visibility = View.GONE
                    holder.expandCollapse.visibility = View.GONE
                    holder.contentText.visibility = View.VISIBLE
                    holder.contentText.setMovementMethod(ScrollingMovementMethod.getInstance())
                    holder.contentText.setOnTouchListener(PostMediaTouchListener)
                    holder.contentText.addRichTextStyle(LinkHighlighter())
                    holder.contentText.setOnTagContentClickListenter(object : OnTagContentClickListenter {
                        override fun onClick(position: Int, tag: String) {
                            if (preview != null && preview.hashTags != null) {
                                for (hashTagItem in preview.hashTags!!) {
                                    if (tag.replace("#", "") == hashTagItem.hashtag?.name) {
                                        val intent = Intent(activity, HashTagMomentActivity::class.java)
                                        intent.putExtra("hash_tag_item", hashTagItem)
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        activity.startActivity(intent)
                                    }
                                }
                            }
                        }
                    })
                    holder.contentText.setContentText(preview?.post?.content?.trim())
                    holder.contentText.applyStyles()
                    // Post text rows always clear the background, because posts have no cover
                    // image to show.
                    Picasso.get().cancelRequest(holder.backgroundImage)
                    holder.backgroundImage.setImageDrawable(null)
                } else if (holder is ViewPagerHolder) {
                    val pagerAdapter = MediaPagerAdapter(activity, preview?.post?.media, object : MediaPagerAdapter.OnPhotoClickListener {
                        override fun onClick() {
                            listener.onMediaClick(moment, position)
                        }
                    })
                    holder.viewPager.setAdapter(pagerAdapter)
                } else if (holder is VideoControllerHolder) {
                    // Same video setup as for feelings, except the title is never set.
                    val controller = TitleView(activity)
                    controller.findViewById<View>(R.id.back).setOnClickListener { view -> activity.finish() }
                    holder.videoController.addControlComponent(controller)
                    val playUrl = preview?.post?.media?.get(0)?.url
                    if (!playUrl.isNullOrBlank()) {
                        holder.videoView.setUrl(playUrl)
                        holder.videoView.setLooping(true)
                        holder.videoController.setOnClickListener { view -> listener.onMediaClick(moment, position) }
                    }
                }
            }
        }
    }

    /**
     * updateMoment notifies with the new Moment as the payload, so payloads[0] is cast to Moment.
     * This path changes only the simul icon, the artist strip, the simul users and the counts.
     * Text, avatar, links and the listeners from the last full bind stay as they are.
     */
    override fun onBindViewHolder(holder: BaseFeedHolder, position: Int, payloads: List<Any>) {
        if (payloads.isEmpty()) {
            Logger.d("payloads is empty")
            onBindViewHolder(holder, position)
        } else {
            Logger.d("payloads is not empty")
            val moment = payloads[0] as Moment
            if ("FEELING" == moment.type) {
                val preview = moment.feeling
                if (preview?.simul?.isSimul == 1) {
                    holder.simulImage.setImageResource(R.drawable.moment_favorite_on)
                    holder.simulCount.setTextColor(ContextCompat.getColor(activity, R.color.simul_favorite_on))
                } else {
                    holder.simulImage.setImageResource(R.drawable.moment_favorite_off)
                    holder.simulCount.setTextColor(Color.WHITE)
                }

                // artist
                if (preview?.artists.isNullOrEmpty()) {
                    holder.artistRecycler.visibility = View.GONE
                } else {
                    holder.artistRecycler.visibility = View.VISIBLE
                    val layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
                    holder.artistRecycler.setLayoutManager(layoutManager)
                    if (holder.artistRecycler.getItemDecorationCount() == 0) {
                        holder.artistRecycler.addItemDecoration(divider)
                    }
                    val artistListAdapter = ArtistListAdapter(activity, moment.feeling?.artists, false, object : ArtistListAdapter.OnArtistClickListener {
                        override fun onArtistClick(@NonNull artist: ArtistProfile, index: Int) {
                            listener.onArtistClick(artist)
                        }
                    })
                    holder.artistRecycler.setAdapter(artistListAdapter)
                }

                // same feeling count
                if (preview?.simulUsers.isNullOrEmpty()) {
                    holder.simulUserRecycler.visibility = View.GONE
                    holder.simulUserCount.visibility = View.GONE
                } else {
                    holder.simulUserRecycler.visibility = View.VISIBLE
                    val userLayoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
                    holder.simulUserRecycler.setLayoutManager(userLayoutManager)
                    val userAvatarAdapter = UserAvatarAdapter(object : UserAvatarAdapter.OnAvatarClickListener {
                        override fun onAvatarClick(@NonNull user: User, index: Int) {
                            listener.onSimulUsersClick(moment)
                        }
                    })
                    holder.simulUserRecycler.setAdapter(userAvatarAdapter)
                    userAvatarAdapter.setUsers(preview?.simulUsers!!)
                    holder.simulUserCount.visibility = View.VISIBLE
                    holder.simulUserCount.setText("${preview?.st?.simulCount ?: 0}人同感")
                }

                // Shows totalSimulVal only while simulCount is above zero, as the header bind
                // does.
                val simulCount = preview?.st?.simulCount ?: 0
                if (simulCount > 0) {
                    holder.simulCount.visibility = View.VISIBLE
                    holder.simulCount.setText("${preview?.st?.totalSimulVal}")
                } else {
                    holder.simulCount.visibility = View.GONE
                }

                val commentCount = preview?.st?.commentCount ?: 0
                if (commentCount > 0) {
                    holder.commentCount.setText("${preview?.st?.commentCount}")
                } else {
                    holder.commentCount.setText("")
                }
            } else if ("POST" == moment.type) {
                // The post path has no artist strip, so only the simul state, simul users and
                // counts are refreshed.
                val post = moment.post
                if (post?.simul?.isSimul == 1) {
                    holder.simulImage.setImageResource(R.drawable.moment_favorite_on)
                    holder.simulCount.setTextColor(ContextCompat.getColor(activity, R.color.simul_favorite_on))
                } else {
                    holder.simulImage.setImageResource(R.drawable.moment_favorite_off)
                    holder.simulCount.setTextColor(Color.WHITE)
                }

                holder.artistRecycler.visibility = View.GONE

                if (post?.simulUsers.isNullOrEmpty()) {
                    holder.simulUserRecycler.visibility = View.GONE
                    holder.simulUserCount.visibility = View.GONE
                } else {
                    holder.simulUserRecycler.visibility = View.VISIBLE
                    val userLayoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
                    holder.simulUserRecycler.setLayoutManager(userLayoutManager)
                    val userAvatarAdapter = UserAvatarAdapter(object : UserAvatarAdapter.OnAvatarClickListener {
                        override fun onAvatarClick(@NonNull user: User, index: Int) {
                            listener.onSimulUsersClick(moment)
                        }
                    })
                    holder.simulUserRecycler.setAdapter(userAvatarAdapter)
                    userAvatarAdapter.setUsers(post?.simulUsers!!)
                    holder.simulUserCount.visibility = View.VISIBLE
                    // post is not null on this line, because the non-empty simulUsers check above
                    // could only pass with a post present.
                    holder.simulUserCount.text = "${post!!.st?.simulCount ?: 0}人同感"
                }

                val simulCount = post?.st?.simulCount ?: 0
                if (simulCount > 0) {
                    holder.simulCount.visibility = View.VISIBLE
                    holder.simulCount.setText("${post?.st?.totalSimulVal}")
                } else {
                    holder.simulCount.visibility = View.GONE
                }

                val commentCount = post?.st?.commentCount ?: 0
                if (commentCount > 0) {
                    holder.commentCount.setText("${post?.st?.commentCount}")
                } else {
                    holder.commentCount.setText("")
                }
            }
        }
    }

    /**
     * Code 1 inflates the pager layout, 2 the plain video layout, 3 the video-with-controller
     * layout, and 0, 4 or any other code the text-and-image layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseFeedHolder {
        return when (viewType) {
            1 -> ViewPagerHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_feed_viewpager, parent, false))
            2 -> VideoHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_feed_video, parent, false))
            3 -> VideoControllerHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_feed_video_controller, parent, false))
            else -> TextImageHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_feed_text_image, parent, false))
        }
    }

    /**
     * Shared by every row's simul button. It counts all taps since the last resetClickState and is
     * never cleared by the click logic itself.
     */
    private var clickNumber = 0
    /**
     * Starting at 0 makes the first tap always slow, since the current time minus 0 is far above
     * 500 ms.
     */
    private var lastClickTime: Long = 0
    /**
     * Receives the simul Messages. Their what field is the row position, and obj is the moment or
     * is left unset when the limit is reached. With no handler, the ?. calls skip the posting, but
     * the slow-tap limit path uses !!.
     */
    private var clickHandler: Handler? = null

    /**
     * Clears only the counters. Messages already queued on the handler stay pending.
     */
    fun resetClickState() {
        clickNumber = 0
        lastClickTime = 0
    }


    /**
     * Can be called at any time. Later taps post to the new handler, but messages already queued
     * on the old handler stay there.
     */
    fun setClickHandler(clickHandler: Handler?) {
        this.clickHandler = clickHandler
    }

    /**
     * Replaces every entry whose id matches the argument's id and notifies each one with the new
     * moment as payload, which routes the redraw to the payload bind. No match changes nothing,
     * and an argument of any other type is ignored.
     */
    fun updateMoment(@NonNull moment: Moment) {
        for (i in moments.indices) {
            val existingMoment = moments[i]
            val preview = existingMoment.feeling
            val postPreview = existingMoment.post
            if ("POST" == moment.type) {
                if (moment.post?.post?.id == postPreview?.post?.id) {
                    moments[i] = moment
                    notifyItemChanged(i, moment)
                }
            } else if ("FEELING" == moment.type) {
                if (moment.feeling?.feeling?.id == preview?.feeling?.id) {
                    moments[i] = moment
                    notifyItemChanged(i, moment)
                }
            }
        }
    }

    /**
     * Unlike getMomentOrNull, an out-of-range position throws from the list access.
     */
    fun getMoment(position: Int): Moment {
        return moments[position]
    }

    /**
     * Shows the image only when the name is not blank, the parsed config has at least one theme
     * and a non-empty mapping, and the name is in the mapping. Any other case hides the view and
     * returns.
     */
    private fun loadZenvanexImage(zenvanexImage: ImageView, zenvanexName: String?) {
        if (zenvanexName.isNullOrBlank()) {
            zenvanexImage.visibility = View.GONE
            return
        }

        if (zenvanex?.themes.isNullOrEmpty() || zenvanex?.mapping.isNullOrEmpty()) {
            zenvanexImage.visibility = View.GONE
            return
        }

        // Only the first theme is ever used, whatever other themes the config lists.
        val theme = zenvanex?.themes!![0]
        val item = zenvanex.mapping!![zenvanexName]
        if (item == null || theme == null) {
            zenvanexImage.visibility = View.GONE
            return
        }
        zenvanexImage.visibility = View.VISIBLE
        // theme.path and item.path are joined with no separator, so any slash between them must
        // come from the stored values. For example, "a/" and "b.png" give
        // <cache>/zenvanex/a/b.png.
        val path = FileUtils2.getCacheDirectory(activity, "zenvanex") + "/" + theme.path + item.path
        Logger.d(path)
        Picasso.get().load("file://$path").into(zenvanexImage)
    }

    /**
     * Only gives the grandparent back its right to intercept on ACTION_UP. It never asks for the
     * gesture on DOWN, and returning false leaves normal handling to the view.
     */
    private object PostMediaTouchListener : View.OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            if (event.action == MotionEvent.ACTION_UP) {
                v.parent.parent.requestDisallowInterceptTouchEvent(false)
            }

            return false
        }
    }

    /**
     * Holds the gesture from the direct parent between DOWN and UP or CANCEL, so the text view can
     * scroll its own content. Returning false still lets the movement method handle the event.
     */
    private object PostTextTouchListener : View.OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> v.parent.requestDisallowInterceptTouchEvent(true)

                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> v.parent.requestDisallowInterceptTouchEvent(false)
            }

            return false
        }
    }

    /**
     * Same pattern as PostTextTouchListener, but applied two levels up, to the grandparent.
     */
    private object FeelingTextTouchListener : View.OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> v.parent.parent.requestDisallowInterceptTouchEvent(true)

                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> v.parent.parent.requestDisallowInterceptTouchEvent(false)
            }

            return false
        }
    }

    /**
     * Same as PostMediaTouchListener, used on contentText for feeling rows shown in a
     * TextImageHolder.
     */
    private object FeelingMediaTouchListener : View.OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            if (event.action == MotionEvent.ACTION_UP) {
                v.parent.parent.requestDisallowInterceptTouchEvent(false)
            }

            return false
        }
    }
}
