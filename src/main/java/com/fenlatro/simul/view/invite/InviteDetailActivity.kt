/*
 * Shows one invitation between two users for an activity and lets the viewer act on it. Data
 * reaches the screen in one of two ways: an invite id is sent to InviteViewModel.loadInviteDetail
 * and comes back through the inviteDetail observer, or a parcelable detail is bound directly.
 * bindInviteDetail then rebuilds every section from that single detail. Button handlers send
 * status strings through updateInviteStatus. Each reply arrives on inviteViewModel.msg, which
 * reloads the detail and binds it again, so the screen always mirrors the latest server state. The
 * inviteId and inviteDetail fields carry state between these steps. getViewModelList must run
 * before onCreate uses the view models.
 */
package com.fenlatro.simul.view.invite

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.makeramen.roundedimageview.RoundedImageView
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.InviteAction
import com.fenlatro.simul.model.InviteDetail
import com.fenlatro.simul.model.Msg
import com.fenlatro.simul.view.activity.ActivityDetailActivity
import com.fenlatro.simul.view.publish.PublishFeelingActivity
import de.hdodenhof.circleimageview.CircleImageView
import app.common.arch.mvvm.ApiException
import app.storage.LoginAccountPrefs
import app.core.viewmodel.EventViewModel as BaseViewModel
import app.event.ActivityUpdateEvent as ActivityRefreshEvent
import app.event.WantGoActivityUpdateEvent as InviteEvent
import app.util.DateUtils
import app.util.ImageUrlUtils
import app.util.NavigationRouter as NavigationHelper
import app.util.ScreenAdapter
import app.util.ToastUtils
import app.viewmodel.ActivityViewModel
import app.viewmodel.InviteViewModel
import com.squareup.picasso.Picasso
import org.greenrobot.eventbus.EventBus
import androidx.core.content.ContextCompat

/**
 * Screen for one invitation. It works out whether the logged-in user is the inviter or the
 * invitee, then shows that side's cards and the buttons listed in the detail's nextActions.
 */
class InviteDetailActivity : BaseActivity() {
    /**
     * Taken from the invite_id extra or, failing that, from the passed detail's invite id.
     * onInviteMsg reloads with it using !!, so it must be non-null by the time any status message
     * arrives.
     */
    private var inviteId: String? = null
    /**
     * Holds the most recently bound detail, and bindInviteDetail replaces it on every bind.
     * onActivityUpdated reads its activity with !!, so a detail must already be bound before that
     * event fires.
     */
    private var inviteDetail: InviteDetail? = null
    /**
     * Assigned only in getViewModelList. Its msg and error streams feed onActivityUpdated and
     * onErrorToast.
     */
    private lateinit var activityViewModel: ActivityViewModel
    /**
     * Assigned only in getViewModelList. Every invite load and status update in this screen goes
     * through it.
     */
    private lateinit var inviteViewModel: InviteViewModel

    companion object {}

    /**
     * Besides returning both view models, this assigns the two lateinit fields and registers each
     * observer with this activity as owner. Every handler below that reacts to a server reply is
     * reached only through these subscriptions.
     */
    override fun getViewModelList(): List<BaseViewModel>? {
        val listViewModel: MutableList<BaseViewModel> = ArrayList()
        activityViewModel = obtainViewModel(ActivityViewModel::class.java)
        listViewModel.add(activityViewModel)
        // In the shown code, activityViewModel is asked for something only by onAcceptClick, so
        // this fires after an accept with the check box ticked.
        activityViewModel.msg.observe(this) { onActivityUpdated(msg = it) }
        activityViewModel.error.observe(this) { onErrorToast(it) }
        inviteViewModel = obtainViewModel(InviteViewModel::class.java)
        listViewModel.add(inviteViewModel)
        // Every successful load, whether the first one or a reload after a status change, ends up
        // in bindInviteDetail through this observer.
        inviteViewModel.inviteDetail.observe(this) { onInviteDetailLoaded(inviteDetail = it) }
        // Status updates such as ACCEPTED, TICKETED and TICKETREMINDED report back here, and
        // onInviteMsg reloads the detail.
        inviteViewModel.msg.observe(this) { onInviteMsg(msg = it) }
        inviteViewModel.error.observe(this) { onInviteError(it) }
        return listViewModel
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invite_detail)
        // The id takes priority. When it is present the detail is fetched even if a parcelable was
        // also passed, and that parcelable sits in the field unbound until the fetched detail
        // replaces it.
        inviteId = intent.getStringExtra("invite_id")
        inviteDetail = intent.getParcelableExtra("invite_detail")

        // The close icon only finishes the activity and sends no status change.
        findViewById<ImageView>(R.id.close_image).setOnClickListener {
            onBackClick(it)
        }

        // With a null or blank id the parcelable is used instead. For example, an empty invite_id
        // plus an invite_detail binds the parcel and copies its invite id into inviteId so later
        // reloads work. With neither extra, the toast reports a missing parameter ("参数缺失") and the
        // layout stays unbound.
        if (inviteId.isNullOrBlank()) {
            inviteDetail?.let {
                inviteId = it.invite?.id
                bindInviteDetail(it)
            } ?: ToastUtils.showToast("参数缺失")
        } else {
            // inviteViewModel is lateinit and is assigned only in getViewModelList, which must
            // have run before this line. The result arrives through inviteViewModel.inviteDetail
            // and is bound in onInviteDetailLoaded.
            inviteViewModel.loadInviteDetail(inviteId!!)
        }
    }

    /**
     * Closes the screen. The view argument is not read.
     */
    private fun onBackClick(view: View?) {
        finish()
    }

    /**
     * Shows the error text from a failed invite load or status update. The current layout is left
     * as it was.
     */
    private fun onInviteError(error: ApiException) {
        ToastUtils.showToast(error.message.toString())
    }

    /**
     * Only a message containing "提醒对方" ("remind the other party") is shown as a toast. Every
     * message, toasted or not, triggers a full reload, so the bound detail reflects the status the
     * server now holds.
     */
    private fun onInviteMsg(msg: Msg) {
        if (msg.msg != null && msg.msg.contains("提醒对方")) {
            ToastUtils.showToast(msg.msg.toString())
        }
        //重新刷新页面
        inviteViewModel.loadInviteDetail(inviteId!!)
    }

    private fun onInviteDetailLoaded(inviteDetail: InviteDetail) {
        bindInviteDetail(inviteDetail)
    }

    /**
     * Rebuilds the whole screen from one detail in four passes: the user cards chosen by role and
     * acceptance, the shared-relation texts, the action buttons from nextActions, and the activity
     * card with price and coupon. It runs again on the same views after each reload, so any view a
     * branch does not set keeps what an earlier bind or the layout gave it.
     */
    fun bindInviteDetail(inviteDetail: InviteDetail) {
        this.inviteDetail = inviteDetail
        // The viewer counts as the inviter when the inviter's id equals the stored login user's
        // id. If both ids are null they compare equal, and this branch is taken as well.
        if (inviteDetail.inviteUser?.id == LoginAccountPrefs.getUser()?.id) {
            // 当前用户是邀请人
            findViewById<LinearLayout>(R.id.not_accept_layout).visibility = View.GONE
            findViewById<LinearLayout>(R.id.accept_layout).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.activity_follow_layout).visibility = View.GONE
            findViewById<TextView>(R.id.invite_tip_text).visibility = View.VISIBLE
            findViewById<TextView>(R.id.invite_tip_text).text = inviteDetail.statusMsg

            // A null or blank avatar URL uses the default drawable directly instead of starting a
            // Picasso load.
            if (inviteDetail.inviteUser?.avatarUrl.isNullOrBlank()) {
                findViewById<CircleImageView>(R.id.invite_avatar_image).setImageResource(R.drawable.ic_default_avatar)
            } else {
                // The size string is the pixel value for 50dp on both sides. If dp2px(50) returned
                // 150, wh would be "150x150", and it is passed to resize as both size arguments.
                val wh = "${ScreenAdapter.dp2px(50)}x${ScreenAdapter.dp2px(50)}"
                // Picasso shows the placeholder while loading and the same default avatar if the
                // load fails, so the view is never left empty.
                Picasso.get().load(
                    ImageUrlUtils.resize(
                        inviteDetail.inviteUser?.avatarUrl()!!,
                        wh,
                        wh
                    )
                ).placeholder(R.drawable.ic_default_avatar).error(R.drawable.ic_default_avatar)
                    .into(findViewById<CircleImageView>(R.id.invite_avatar_image))
            }
            findViewById<TextView>(R.id.invite_nickname_text).text = inviteDetail.inviteUser?.nickname.toString()

            // The same invite word, wrapped in Chinese quote marks, fills both text views because
            // only one of the two layouts is visible at a time.
            findViewById<TextView>(R.id.invite_text).text = "“${inviteDetail.invite?.inviteWord}”"
            findViewById<TextView>(R.id.invite_word_text).text = "“${inviteDetail.invite?.inviteWord}”"

            //邀请人购票及感受状态
            onInviteTicketState(inviteDetail, true)

            //被邀请人状态
            if (inviteDetail.invitedUser?.avatarUrl.isNullOrBlank()) {
                findViewById<CircleImageView>(R.id.invited_avatar_image).setImageResource(R.drawable.ic_default_avatar)
            } else {
                val wh = "${ScreenAdapter.dp2px(50)}x${ScreenAdapter.dp2px(50)}"
                Picasso.get().load(
                    ImageUrlUtils.resize(
                        inviteDetail.invitedUser?.avatarUrl()!!,
                        wh,
                        wh
                    )
                ).placeholder(R.drawable.ic_default_avatar).error(R.drawable.ic_default_avatar)
                    .into(findViewById<CircleImageView>(R.id.invited_avatar_image))

            }
            findViewById<TextView>(R.id.invited_nickname_text).text = inviteDetail.invitedUser?.nickname.toString()

            //判断被邀请人的购票状态
            onInvitedTicketState(inviteDetail, true)

            // Only the value 1 counts as accepted. Null or any other value shows the grey "等待接受邀请"
            // (waiting for acceptance) state with no icon.
            if (inviteDetail.invite?.inviteAccepted == 1) {
                findViewById<TextView>(R.id.invited_state_text).text = "我已接受邀请"
                findViewById<TextView>(R.id.invited_state_text).setTextColor(Color.BLACK)
                findViewById<TextView>(R.id.invited_1_text).text = "已接受"
                findViewById<TextView>(R.id.invited_1_text).setTextColor(ContextCompat.getColor(getContext(), R.color.base_color_1fc88a))
                findViewById<TextView>(R.id.invited_1_text).setBackgroundResource(R.drawable.base_shape_round_corner_12dp_solid_ebf7f2)
                findViewById<TextView>(R.id.invited_1_text).setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.invite_ic_bought_green,
                    0,
                    0,
                    0
                )
            } else {
                // For the waiting state, the compound drawable is cleared below so a green tick
                // from an earlier bind does not linger.
                findViewById<TextView>(R.id.invited_state_text).text = "等待接受邀请"
                findViewById<TextView>(R.id.invited_state_text).setTextColor(
                    ContextCompat.getColor(
                        getContext(),
                        R.color.base_color_8e8b8b
                    )
                )
                findViewById<TextView>(R.id.invited_1_text).text = "接受"
                findViewById<TextView>(R.id.invited_1_text).setTextColor(ContextCompat.getColor(getContext(), R.color.base_color_aeafaf))
                findViewById<TextView>(R.id.invited_1_text).setBackgroundResource(R.drawable.base_shape_round_corner_12dp_solid_f8f8f9)
                findViewById<TextView>(R.id.invited_1_text).setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    0,
                    0,
                    0
                )
            }


        } else {
            // 当前用户是被邀请人
            if (inviteDetail.invite?.inviteAccepted == 1) {
                // An invitee who has accepted sees the same two-row layout as the inviter, with
                // the tip showing the status message.
                findViewById<LinearLayout>(R.id.not_accept_layout).visibility = View.GONE
                findViewById<LinearLayout>(R.id.accept_layout).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.activity_follow_layout).visibility = View.GONE
                findViewById<TextView>(R.id.invite_tip_text).visibility = View.VISIBLE
                findViewById<TextView>(R.id.invite_tip_text).text = inviteDetail.statusMsg

                if (inviteDetail.inviteUser?.avatarUrl.isNullOrBlank()) {
                    findViewById<CircleImageView>(R.id.invite_avatar_image).setImageResource(R.drawable.ic_default_avatar)
                } else {
                    val wh = "${ScreenAdapter.dp2px(50)}x${ScreenAdapter.dp2px(50)}"
                    Picasso.get().load(
                        ImageUrlUtils.resize(
                            inviteDetail.inviteUser?.avatarUrl()!!,
                            wh,
                            wh
                        )
                    ).placeholder(R.drawable.ic_default_avatar).error(R.drawable.ic_default_avatar)
                        .into(findViewById<CircleImageView>(R.id.invite_avatar_image))
                }
                findViewById<TextView>(R.id.invite_nickname_text).text = inviteDetail.inviteUser?.nickname.toString()

                findViewById<TextView>(R.id.invite_text).text = "“${inviteDetail.invite?.inviteWord}”"
                findViewById<TextView>(R.id.invite_word_text).text = "“${inviteDetail.invite?.inviteWord}”"

                // This branch runs only when inviteAccepted is 1, so the invitee's accepted chip
                // is set to its green, ticked state with no waiting alternative.
                findViewById<TextView>(R.id.invited_1_text).text = "已接受"
                findViewById<TextView>(R.id.invited_1_text).setBackgroundResource(R.drawable.base_shape_round_corner_12dp_solid_ebf7f2)
                findViewById<TextView>(R.id.invited_1_text).setTextColor(ContextCompat.getColor(getContext(), R.color.base_color_1fc88a))
                findViewById<TextView>(R.id.invited_1_text).setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.invite_ic_bought_green,
                    0,
                    0,
                    0
                )

                //邀请人购票及感受状态
                onInviteTicketState(inviteDetail, false)

                //被邀请人状态
                if (inviteDetail.invitedUser?.avatarUrl.isNullOrBlank()) {
                    findViewById<CircleImageView>(R.id.invited_avatar_image).setImageResource(R.drawable.ic_default_avatar)
                } else {
                    val wh = "${ScreenAdapter.dp2px(50)}x${ScreenAdapter.dp2px(50)}"
                    Picasso.get().load(
                        ImageUrlUtils.resize(
                            inviteDetail.invitedUser?.avatarUrl()!!,
                            wh,
                            wh
                        )
                    ).placeholder(R.drawable.ic_default_avatar).error(R.drawable.ic_default_avatar)
                        .into(findViewById<CircleImageView>(R.id.invited_avatar_image))

                }
                findViewById<TextView>(R.id.invited_nickname_text).text = inviteDetail.invitedUser?.nickname.toString()

                //判断被邀请人的购票状态
                onInvitedTicketState(inviteDetail, false)

            } else {
                // An invitee who has not accepted sees only the inviter's header with the follow
                // option. The two-row layout and the tip are hidden.
                findViewById<LinearLayout>(R.id.not_accept_layout).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.accept_layout).visibility = View.GONE
                findViewById<LinearLayout>(R.id.activity_follow_layout).visibility = View.VISIBLE
                findViewById<TextView>(R.id.invite_tip_text).visibility = View.GONE

                if (inviteDetail.inviteUser?.avatarUrl.isNullOrBlank()) {
                    // This header uses avatar_image and nickname_text, which are different views
                    // from the invite_* ones used in the two-row layout.
                    findViewById<CircleImageView>(R.id.avatar_image).setImageResource(R.drawable.ic_default_avatar)
                } else {
                    val wh = "${ScreenAdapter.dp2px(50)}x${ScreenAdapter.dp2px(50)}"
                    Picasso.get().load(
                        ImageUrlUtils.resize(
                            inviteDetail.inviteUser?.avatarUrl()!!,
                            wh,
                            wh
                        )
                    ).placeholder(R.drawable.ic_default_avatar).error(R.drawable.ic_default_avatar)
                        .into(findViewById<CircleImageView>(R.id.avatar_image))
                }
                findViewById<TextView>(R.id.nickname_text).text = inviteDetail.inviteUser?.nickname.toString()

                // Tapping the inviter's header opens their profile through onUserProfileClick.
                findViewById<FrameLayout>(R.id.user_profile_layout).setOnClickListener {
                    onUserProfileClick(inviteDetail, it)
                }
            }
        }

        // The empty picture is shown only when every relation module is absent: both counts null
        // or 0, no last activity, and all three user lists null or empty. Any one present hides
        // the picture and builds the sections below. Only commonTagCount is checked here, not the
        // commonTags list itself.
        if ((inviteDetail.userRelation?.commonExp?.commonActivityCount ?: 0) == 0 &&
            (inviteDetail.userRelation?.commonTag?.commonTagCount ?: 0) == 0 &&
            inviteDetail.userRelation?.lastActivity == null &&
            (inviteDetail.userRelation?.followBUsers.isNullOrEmpty() &&
                    inviteDetail.userRelation?.commonFollowBUsers.isNullOrEmpty() &&
                    inviteDetail.userRelation?.honorUsers.isNullOrEmpty())
        ) {
            /*
            当以上模块都不存在时，显示空图
             */
            findViewById<ImageView>(R.id.empty_common_image).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.empty_common_image).visibility = View.GONE

            // The experience row appears when there is at least one shared activity or a known
            // last activity. Either one alone is enough.
            if ((inviteDetail.userRelation?.commonExp?.commonActivityCount
                    ?: 0) > 0 || (inviteDetail.userRelation?.lastActivity != null)
            ) {
                //有共同经历或最近一次现场
                findViewById<LinearLayout>(R.id.common_experience_layout).visibility = View.VISIBLE
                if ((inviteDetail.userRelation?.commonExp?.commonActivityCount
                        ?: 0) > 0
                ) {
                    //显示共同经历
                    var span = SpannableStringBuilder()
                    // Elvis binds tighter than >, so a null count is read as 0 here.
                    if (inviteDetail.userRelation?.commonExp?.commonActivityCount ?: 0 > 0) {
                        // "你们有 " is four characters long, so the bold span starting at 4 covers
                        // the count and its suffix. For example, a count of 3 gives "你们有 3次共同经历"
                        // with "3次共同经历" in bold.
                        span = SpannableStringBuilder("你们有 ")
                        span.append("${inviteDetail.userRelation?.commonExp?.commonActivityCount}次共同经历")
                        span.setSpan(
                            StyleSpan(Typeface.BOLD),
                            4,
                            span.length,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )

                    }

                    // The last-activity clause is appended to the same text, after a comma, so one
                    // TextView holds both facts.
                    if (inviteDetail.userRelation?.lastActivity != null) {
                        span.append("，TA最近一次现场在 ")
                        // The start is taken after the lead-in, so only the date (formatted as
                        // yyyy.MM.dd) and the activity name are bold.
                        var start = span.length
                        span.append(
                            "${
                                DateUtils.formatDate(
                                    inviteDetail.userRelation?.lastActivity!!.beginTime,
                                    "yyyy.MM.dd"
                                )
                            } 的 ${
                                inviteDetail.userRelation?.lastActivity!!.name
                            }"
                        )
                        span.setSpan(
                            StyleSpan(Typeface.BOLD),
                            start,
                            span.length,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }

                    findViewById<TextView>(R.id.common_experience_text).text =
                        span

                } else {
                    //没有共同经历时
                    var span = SpannableStringBuilder("TA最近一次现场在 ")
                    var start = span.length
                    span.append("${DateUtils.formatDate(inviteDetail.userRelation?.lastActivity?.beginTime!!, "yyyy.MM.dd")} 的 ${inviteDetail.userRelation?.lastActivity?.name}")
                    span.setSpan(
                        StyleSpan(Typeface.BOLD),
                        start,
                        span.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    findViewById<TextView>(R.id.common_experience_text).text =
                        span
                }
            } else {
                findViewById<LinearLayout>(R.id.common_experience_layout).visibility = View.GONE
            }

            // The tag row picks the first match in priority order: shared tags together with
            // shared follows, shared tags alone, shared follows alone, then users the other person
            // follows. If none match, the row is hidden.
            if (inviteDetail.userRelation?.commonTag?.commonTagCount ?: 0 > 0 &&
                !inviteDetail.userRelation?.commonFollowBUsers.isNullOrEmpty()
            ) {
                findViewById<LinearLayout>(R.id.common_tag_layout).visibility = View.VISIBLE
                //显示tag和共同关注
                var span = SpannableStringBuilder("你们都喜欢 ")
                // Up to three tag names are appended, each followed by "、", and the delete below
                // drops the trailing one. For example, tags A and B give "你们都喜欢 A、B".
                inviteDetail.userRelation?.commonTag?.commonTags?.take(3)?.forEach {
                    span.append("${it.name}、")
                }
                span.delete(span.length - 1, span.length)

                // "你们都喜欢 " is six characters long, so bold begins at the first tag name.
                span.setSpan(
                    StyleSpan(Typeface.BOLD),
                    6,
                    span.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )

                // The follow list starts right after "了" with no space, and its bold start is
                // taken from the current length.
                span.append("，你们都关注了")
                val start = span.length
                inviteDetail.userRelation?.commonFollowBUsers?.take(3)?.forEach {
                    span.append("${it}、")
                }
                span.delete(span.length - 1, span.length)
                // "等" ("and others") marks more than three followed names. It is appended before
                // the span end is read, so it is bold too.
                if ((inviteDetail.userRelation?.commonFollowBUsers?.size
                        ?: 0) > 3
                ) {
                    span.append("等")
                }
                span.setSpan(
                    StyleSpan(Typeface.BOLD),
                    start,
                    span.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                findViewById<TextView>(R.id.common_tag_text).text = span
            } else if (inviteDetail.userRelation?.commonTag?.commonTagCount ?: 0 > 0) {
                findViewById<LinearLayout>(R.id.common_tag_layout).visibility = View.VISIBLE
                //显示tag
                var span = SpannableStringBuilder("你们都喜欢 ")
                inviteDetail.userRelation?.commonTag?.commonTags?.take(3)?.forEach {
                    span.append("${it.name}、")
                }
                span.delete(span.length - 1, span.length)

                // Here "等" depends on commonTagCount rather than the size of the list, so a count
                // above 3 adds it even if fewer names were returned.
                if (inviteDetail.userRelation?.commonTag?.commonTagCount ?: 0 > 3) {
                    span.append("等")
                }

                // Bold starts at 6, the length of "你们都喜欢 ", and runs to the end including any "等".
                span.setSpan(
                    StyleSpan(Typeface.BOLD),
                    6,
                    span.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                findViewById<TextView>(R.id.common_tag_text).text = span
            } else if (!inviteDetail.userRelation?.commonFollowBUsers.isNullOrEmpty()) {
                findViewById<LinearLayout>(R.id.common_tag_layout).visibility = View.VISIBLE
                //显示共同关注
                var span = SpannableStringBuilder("你们都关注了 ")
                inviteDetail.userRelation?.commonFollowBUsers?.take(3)?.forEach {
                    span.append("${it}、")
                }
                span.delete(span.length - 1, span.length)
                if (  (inviteDetail.userRelation?.commonFollowBUsers?.size
                        ?: 0) > 3
                ) {
                    span.append("等")
                }
                // Bold starts at 7, the length of "你们都关注了 ", so it covers the names and any "等".
                span.setSpan(
                    StyleSpan(Typeface.BOLD),
                    7,
                    span.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )

                findViewById<TextView>(R.id.common_tag_text).text =
                    span
            } else if (!inviteDetail.userRelation?.followBUsers.isNullOrEmpty()) {
//                显示关注他人
                findViewById<LinearLayout>(R.id.common_tag_layout).visibility = View.VISIBLE
                // "TA关注了 " is six characters long, matching the bold start of 6 below. This
                // variant appends " 等 " with spaces around it.
                var span = SpannableStringBuilder("TA关注了 ")
                inviteDetail.userRelation?.followBUsers?.take(3)?.forEach {
                    span.append("${it}、")
                }
                span.delete(span.length - 1, span.length)
                if (  (inviteDetail.userRelation?.followBUsers?.size
                        ?: 0) > 3
                ) {
                    span.append(" 等 ")
                }

                span.setSpan(
                    StyleSpan(Typeface.BOLD),
                    6,
                    span.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )

                findViewById<TextView>(R.id.common_tag_text).text =
                    span
            } else {
//                隐藏标签
                findViewById<LinearLayout>(R.id.common_tag_layout).visibility = View.GONE
            }

            if (inviteDetail.userRelation?.honorUsers.isNullOrEmpty()) {
                findViewById<LinearLayout>(R.id.ming_ren_tang_layout).visibility = View.GONE
            } else {
                findViewById<LinearLayout>(R.id.ming_ren_tang_layout).visibility = View.VISIBLE
                //显示名人堂
                var span = SpannableStringBuilder("TA入选了 ")
                // Each honour user is shown as "@nickname" followed by "、", up to three, and the
                // delete drops the trailing "、".
                inviteDetail.userRelation?.honorUsers?.take(3)?.forEach {
                    span.append("@${it.nickname}、")
                }
                span.delete(span.length - 1, span.length)
                // The start is taken before "等" and "的名人堂" are added, so only the "@" names are
                // bold. For example, users X and Y give "TA入选了 @X、@Y的名人堂" with "@X、@Y" in bold.
                val start = span.length
                span.setSpan(
                    StyleSpan(Typeface.BOLD),
                    6,
                    start,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )

                if (  (inviteDetail.userRelation?.honorUsers?.size
                        ?: 0) > 3
                ) {
                    span.append("等")
                }

                span.append("的名人堂")
                findViewById<TextView>(R.id.ming_ren_tang_text).text =
                    span
            }
        }

        val nextActions = inviteDetail.nextActions
        // The branch follows the list size. A null list gives a null size, which matches none of
        // 2, 1 or 0 and falls to else, hiding the button row just as three or more actions do.
        when (nextActions?.size) {
            2 -> {
                findViewById<LinearLayout>(R.id.button_layout).visibility = View.VISIBLE
                //两个next 动作
                val firstAction = inviteDetail.nextActions!![0]
                // In a pair, the first action fills action1 (accept) or action2 (record feeling).
                // The second fills action3 (remind) or action2 (chat). If both RECORDFEELING and
                // CHAT come, CHAT's text and listener replace those on action2 because it runs
                // second.
                when (firstAction.action) {
                    "ACCEPTINVITE" -> {
                        /*接受邀请
                        */
                        findViewById<Button>(R.id.action1_button).visibility = View.VISIBLE
                        findViewById<Button>(R.id.action1_button).text = "接受邀请"
                        findViewById<Button>(R.id.action1_button).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)

                        findViewById<Button>(R.id.action1_button).setOnClickListener {
                            onAcceptClick(inviteDetail, it)
                        }
                    }
                    "RECORDFEELING" -> {
                        /*记录现场感受*/
                        findViewById<Button>(R.id.action1_button).visibility = View.GONE
                        findViewById<Button>(R.id.action2_button).visibility = View.VISIBLE
                        findViewById<Button>(R.id.action2_button).text = "记录现场感受"
                        findViewById<Button>(R.id.action2_button).setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.invite_ic_feeling,
                            0,
                            0,
                            0
                        )
                        // Elvis binds tighter than ==, so a null enable is treated as 0 and gets
                        // the grey background. The click handler applies the same test.
                        if (firstAction.enable ?: 0 == 1) {
                            findViewById<Button>(R.id.action2_button).setBackgroundResource(R.drawable.base_button_shape_12dp_filled)
                        } else {
                            findViewById<Button>(R.id.action2_button).setBackgroundResource(R.drawable.base_button_shape_12dp_aeafaf)
                        }
                        findViewById<Button>(R.id.action2_button).setOnClickListener {
                            onRecordFeelingClick(firstAction, inviteDetail, it)
                        }
                    }
                    else -> {
                        // An unknown first action hides the whole row. Because the second block
                        // below never makes the row visible again, one unknown action in a pair
                        // hides the buttons for both.
                        findViewById<LinearLayout>(R.id.button_layout).visibility = View.GONE
                    }
                }

                val secondAction = inviteDetail.nextActions!![1]
                when (secondAction.action) {
                    "REMINDTICKET" -> {
                        /*提醒购票*/
                        findViewById<Button>(R.id.action3_button).visibility = View.VISIBLE
                        findViewById<Button>(R.id.action3_button).text = "提醒TA购买"


                        findViewById<Button>(R.id.action3_button).setOnClickListener {
                            onRemindInviteeClick(inviteDetail, it)
                        }
                    }
                    "CHAT" -> {
                        /*先聊一聊*/
                        findViewById<Button>(R.id.action2_button).visibility = View.VISIBLE
                        findViewById<Button>(R.id.action2_button).text = "先聊一聊"
                        findViewById<Button>(R.id.action2_button).setOnClickListener {
                            onChatClick(it)
                        }
                    }
                    else -> {
                        // An unknown second action also hides the row, even when the first action
                        // already set up its button.
                        findViewById<LinearLayout>(R.id.button_layout).visibility = View.GONE
                    }
                }
            }
            1 -> {
                findViewById<LinearLayout>(R.id.button_layout).visibility = View.VISIBLE
                //一个next 动作
                val firstAction = inviteDetail.nextActions!![0]
                // With a single action, each case sets the visibility of all the buttons it
                // involves itself, so that leftovers from a previous two-action bind are hidden.
                when (firstAction.action) {
                    "REMINDTICKET" -> {
                        /*提醒购票*/
                        findViewById<Button>(R.id.action1_button).visibility = View.GONE
                        findViewById<Button>(R.id.action2_button).visibility = View.GONE
                        findViewById<Button>(R.id.action3_button).visibility = View.VISIBLE
                        findViewById<Button>(R.id.action3_button).text = "提醒TA购买"
                        findViewById<Button>(R.id.action3_button).setOnClickListener {
                            onRemindInviteeClick(inviteDetail, it)
                        }
                    }

                    "GOTICKET" -> {
                        /*购票*/
                        if (firstAction.simulTicket == 0) {
                            //去别处购买
                            findViewById<Button>(R.id.action1_button).visibility = View.GONE
                            findViewById<Button>(R.id.action2_button).visibility = View.VISIBLE
                            findViewById<Button>(R.id.action2_button).text = "已在别处购买"
                            findViewById<Button>(R.id.action2_button).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                            findViewById<Button>(R.id.action2_button).setOnClickListener {
                                showPurchaseConfirm(inviteDetail, it)
                            }
                            findViewById<Button>(R.id.action3_button).visibility = View.GONE
                        } else {
                            // "立即报名" ("sign up now") carries a trailing go-arrow icon and opens
                            // the activity detail. The bought-elsewhere choice moves to action3
                            // and opens its own confirmation dialog.
                            findViewById<Button>(R.id.action1_button).visibility = View.VISIBLE
                            findViewById<Button>(R.id.action1_button).text = "立即报名"
                            findViewById<Button>(R.id.action1_button).setCompoundDrawablesWithIntrinsicBounds(
                                0,
                                0,
                                R.drawable.invite_ic_go,
                                0
                            )
                            findViewById<Button>(R.id.action1_button).setOnClickListener {
                                onSignUpClick(inviteDetail, it)
                            }
                            findViewById<Button>(R.id.action2_button).visibility = View.GONE
                            findViewById<Button>(R.id.action3_button).visibility = View.VISIBLE
                            findViewById<Button>(R.id.action3_button).text = "已在别处购买"
                            findViewById<Button>(R.id.action3_button).setOnClickListener {
                                showOtherPlatformDialog(inviteDetail, it)
                            }
                        }
                    }

                    "RECORDFEELING" -> {
                        /*记录现场感受*/
                        findViewById<Button>(R.id.action1_button).visibility = View.GONE
                        findViewById<Button>(R.id.action3_button).visibility = View.GONE
                        findViewById<Button>(R.id.action2_button).visibility = View.VISIBLE
                        findViewById<Button>(R.id.action2_button).text = "记录现场感受"
                        // The background follows the same enable test as onRecordFeelingClick, so
                        // a grey button shows the not-started toast instead of opening the publish
                        // page.
                        if (firstAction.enable ?: 0 == 1) {
                            findViewById<Button>(R.id.action2_button).setBackgroundResource(R.drawable.base_button_shape_12dp_filled)
                        } else {
                            findViewById<Button>(R.id.action2_button).setBackgroundResource(R.drawable.base_button_shape_12dp_aeafaf)
                        }
                        findViewById<Button>(R.id.action2_button).setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.invite_ic_feeling,
                            0,
                            0,
                            0
                        )
                        findViewById<Button>(R.id.action2_button).setOnClickListener {
                            onRecordFeelingClick(firstAction, inviteDetail, it)
                        }
                    }

                    "CHAT" -> {
                        /*先聊一聊*/
                        findViewById<Button>(R.id.action1_button).visibility = View.GONE
                        findViewById<Button>(R.id.action3_button).visibility = View.GONE
                        findViewById<Button>(R.id.action2_button).visibility = View.VISIBLE
                        findViewById<Button>(R.id.action2_button).text = "先聊一聊"
                        findViewById<Button>(R.id.action2_button).setOnClickListener {
                            onChatClick(it)
                        }
                    }

                    "ACCEPTINVITE" -> {
                        /*接受邀请*/
                        findViewById<Button>(R.id.action1_button).visibility = View.VISIBLE
                        findViewById<Button>(R.id.action1_button).text = "接受邀请"
                        findViewById<Button>(R.id.action1_button).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                        findViewById<Button>(R.id.action1_button).setOnClickListener {
                            onAcceptClick(inviteDetail, it)
                        }
                        findViewById<Button>(R.id.action2_button).visibility = View.VISIBLE
                        findViewById<Button>(R.id.action3_button).visibility = View.GONE
                    }
                    else -> {
                        // The unrecognised action name is logged before the row is hidden, which
                        // helps trace new server action strings.
                        com.orhanobut.logger.Logger.d(firstAction.action)
                        findViewById<LinearLayout>(R.id.button_layout).visibility = View.GONE
                    }
                }

            }
            // With zero actions the button row is hidden. The status message takes the place of
            // the follow option.
            0 -> {
                findViewById<LinearLayout>(R.id.button_layout).visibility = View.GONE
                findViewById<LinearLayout>(R.id.activity_follow_layout).visibility = View.GONE
                findViewById<TextView>(R.id.invite_tip_text).visibility = View.VISIBLE
                findViewById<TextView>(R.id.invite_tip_text).text = inviteDetail.statusMsg
            }
            else -> {
                findViewById<LinearLayout>(R.id.button_layout).visibility = View.GONE
            }
        }


        // Both times use !!, so a detail without an activity or without a begin or end time throws
        // here. This runs after the user and button sections have already been bound.
        findViewById<TextView>(R.id.activity_time_text).text =
            DateUtils.formatDateRange(
                inviteDetail.activity?.activity?.beginTime!!,
                inviteDetail.activity?.activity?.endTime!!,
                false
            )
        // The city and venue name are joined by a middle dot with two spaces on each side. A
        // missing value is interpolated as the text "null".
        findViewById<TextView>(R.id.activity_venue_text).text =
            "${inviteDetail.activity?.venue?.city}  ·  ${inviteDetail.activity?.venue?.name}"

        if (inviteDetail.activity?.activity?.coverUrl.isNullOrBlank()) {
            findViewById<RoundedImageView>(R.id.activity_cover_image).setImageResource(R.drawable.base_background_dafult_activity)
        } else {
            // The cover is requested at 60dp by 80dp in pixels. If dp2px returned 180 and 240, wh
            // would be "180x240", passed as both size arguments.
            val wh = "${ScreenAdapter.dp2px(60)}x${ScreenAdapter.dp2px(80)}"
            Picasso.get().load(
                (ImageUrlUtils.resize(
                    inviteDetail.activity?.activity?.coverUrl!!,
                    wh,
                    wh
                ))
            ).placeholder(
                R.drawable.base_background_dafult_activity
            ).error(R.drawable.base_background_dafult_activity)
                .into(findViewById<RoundedImageView>(R.id.activity_cover_image))
        }

        findViewById<TextView>(R.id.activity_name_text).text = inviteDetail.activity?.activity?.name

        findViewById<TextView>(R.id.tags_text).text = inviteDetail.activity?.activity?.showFormatTag()

        // A price is shown only when the price object exists and simulTicket is 1. The ticket
        // status then picks the style, and any status other than SOLDOUT or ONSALE hides it.
        if (inviteDetail.activity?.price != null && inviteDetail.activity?.price!!.simulTicket == 1) {
            when (inviteDetail.activity?.price?.ticketStatus) {
                "SOLDOUT" -> {
                    findViewById<TextView>(R.id.price_text).setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        0,
                        R.drawable.activity_ic_sold_out,
                        0
                    )
                    // A sold-out price stays visible in grey with a sold-out icon on the right,
                    // while an on-sale price is green with no icon.
                    findViewById<TextView>(R.id.price_text).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.price_text).setTextColor(ContextCompat.getColor(getContext(), R.color.base_color_999999))
                    // Equal minimum and maximum give a single "¥" amount. Otherwise a "¥min -
                    // ¥max" range is shown, with both parts formatted by minPrice() and
                    // maxPrice().
                    findViewById<TextView>(R.id.price_text).text =
                        if (inviteDetail.activity?.price?.minPrice == inviteDetail.activity?.price?.maxPrice) {
                            "¥${inviteDetail.activity?.price?.minPrice()}"
                        } else {
                            "¥${inviteDetail.activity?.price?.minPrice()} - ¥${inviteDetail.activity?.price?.maxPrice()}"
                        }
                }
                "ONSALE" -> {
                    findViewById<TextView>(R.id.price_text).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                    findViewById<TextView>(R.id.price_text).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.price_text).setTextColor(ContextCompat.getColor(getContext(), R.color.base_color_1fc88a))
                    findViewById<TextView>(R.id.price_text).text =
                        if (inviteDetail.activity?.price?.minPrice == inviteDetail.activity?.price?.maxPrice) {
                            "¥${inviteDetail.activity?.price?.minPrice()}"
                        } else {
                            "¥${inviteDetail.activity?.price?.minPrice()} - ¥${inviteDetail.activity?.price?.maxPrice()}"
                        }
                }
                else -> {
                    findViewById<TextView>(R.id.price_text).visibility = View.GONE
                }
            }
        } else {
            findViewById<TextView>(R.id.price_text).visibility = View.GONE
        }

        // The coupon badge is shown only when simulCoupon is exactly 1. Null or any other value
        // hides it.
        if (inviteDetail.activity?.activity?.simulCoupon == 1) {
            findViewById<TextView>(R.id.coupon_text).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.coupon_text).visibility = View.GONE
        }
    }

    /**
     * Styles the invitee's two chips: purchase (invited_2_text) and feeling (invited_3_text). The
     * value 1 means done, and anything else, null included, shows the grey pending chip with no
     * icon. selfIsInviter only chooses which toast a click shows on the other-platform chip.
     */
    private fun onInvitedTicketState(inviteDetail: InviteDetail, selfIsInviter: Boolean) {
        //判断被邀请人的购票状态
        if (inviteDetail.invite?.invitedTicketStatus == 1) {
            findViewById<TextView>(R.id.invited_2_text).text = "已购买"
            // Only the exact string SIMUL gets the green ticked chip. A null or any other platform
            // gets the other-platform icon, an arrow, and a click handler.
            if (inviteDetail.invite?.invitedTicketPlatform == "SIMUL") {
                findViewById<TextView>(R.id.invited_2_text).setBackgroundResource(R.drawable.base_shape_round_corner_12dp_solid_ebf7f2)
                findViewById<TextView>(R.id.invited_2_text).setTextColor(ContextCompat.getColor(getContext(), R.color.base_color_1fc88a))
                findViewById<TextView>(R.id.invited_2_text).setCompoundDrawablesWithIntrinsicBounds(R.drawable.invite_ic_bought_green, 0, 0, 0)
            } else {
//              去别处购买的
                findViewById<TextView>(R.id.invited_2_text).setBackgroundResource(R.drawable.base_shape_round_corner_12dp_solid_f8f8f9)
                findViewById<TextView>(R.id.invited_2_text).setTextColor(ContextCompat.getColor(getContext(), R.color.base_color_444545))
                findViewById<TextView>(R.id.invited_2_text).setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.invite_ic_other_platform,
                    0,
                    R.drawable.invite_ic_arrow,
                    0
                )
                // The inviter is told the invitee says they bought on another platform. The
                // invitee, looking at their own chip, is told they bought on another platform.
                findViewById<TextView>(R.id.invited_2_text).setOnClickListener {
                    if (selfIsInviter) {
                        onInvitedPurchasedTipClick(it)
                    } else {
                        onBoughtElsewhereClick(it)
                    }
                }
            }

        } else {
            findViewById<TextView>(R.id.invited_2_text).text = "购买"
            findViewById<TextView>(R.id.invited_2_text).setBackgroundResource(R.drawable.base_shape_round_corner_12dp_solid_f8f8f9)
            findViewById<TextView>(R.id.invited_2_text).setTextColor(ContextCompat.getColor(getContext(), R.color.base_color_aeafaf))
            //无图标
            findViewById<TextView>(R.id.invited_2_text).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }

        //判断被邀请人的感受状态
        if (inviteDetail.invite?.invitedFeelingStatus == 1) {
            findViewById<TextView>(R.id.invited_3_text).text = "已感受"
            findViewById<TextView>(R.id.invited_3_text).setBackgroundResource(R.drawable.base_shape_round_corner_12dp_solid_ebf7f2)
            findViewById<TextView>(R.id.invited_3_text).setTextColor(ContextCompat.getColor(getContext(), R.color.base_color_1fc88a))
            //有 图标
            findViewById<TextView>(R.id.invited_3_text).setCompoundDrawablesWithIntrinsicBounds(R.drawable.invite_ic_bought_green, 0, 0, 0)
        } else {
            findViewById<TextView>(R.id.invited_3_text).text = "感受"
            findViewById<TextView>(R.id.invited_3_text).setBackgroundResource(R.drawable.base_shape_round_corner_12dp_solid_f8f8f9)
            findViewById<TextView>(R.id.invited_3_text).setTextColor(ContextCompat.getColor(getContext(), R.color.base_color_aeafaf))
            //无图标
            findViewById<TextView>(R.id.invited_3_text).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }
    }

    /**
     * Mirrors onInvitedTicketState for the inviter's chips, invite_2_text and invite_3_text. It
     * tests the platform with != SIMUL, and the other-platform toasts swap sides as selfIsInviter
     * decides.
     */
    private fun onInviteTicketState(inviteDetail: InviteDetail, selfIsInviter: Boolean) {

        if (inviteDetail.invite?.inviteTicketStatus == 1) {
            findViewById<TextView>(R.id.invite_2_text).text = "已购买"
            if (inviteDetail.invite?.inviteTicketPlatform != "SIMUL") {
//              去别处购买的
                findViewById<TextView>(R.id.invite_2_text).setBackgroundResource(R.drawable.base_shape_round_corner_12dp_solid_f8f8f9)
                findViewById<TextView>(R.id.invite_2_text).setTextColor(
                    ContextCompat.getColor(
                        getContext(),
                        R.color.base_color_444545
                    )
                )
                findViewById<TextView>(R.id.invite_2_text).setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.invite_ic_other_platform,
                    0,
                    R.drawable.invite_ic_arrow,
                    0
                )
                // The inviter viewing their own chip gets the "bought on another platform" toast.
                // The invitee viewing the inviter's chip gets the "TA says bought elsewhere"
                // toast.
                findViewById<TextView>(R.id.invite_2_text).setOnClickListener {
                    if (selfIsInviter) {
                        onOtherPlatformTipClick(it)
                    } else {
                        onInvitedPurchasedToastClick(it)
                    }
                }
            } else {
                findViewById<TextView>(R.id.invite_2_text).setBackgroundResource(R.drawable.base_shape_round_corner_12dp_solid_ebf7f2)
                findViewById<TextView>(R.id.invite_2_text).setTextColor(ContextCompat.getColor(getContext(), R.color.base_color_1fc88a))
                findViewById<TextView>(R.id.invite_2_text).setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.invite_ic_bought_green,
                    0,
                    0,
                    0
                )
            }
        } else {
            findViewById<TextView>(R.id.invite_2_text).text = "购买"
            findViewById<TextView>(R.id.invite_2_text).setBackgroundResource(R.drawable.base_shape_round_corner_12dp_solid_f8f8f9)
            findViewById<TextView>(R.id.invite_2_text).setTextColor(ContextCompat.getColor(getContext(), R.color.base_color_aeafaf))
            findViewById<TextView>(R.id.invite_2_text).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)

        }

        if (inviteDetail.invite?.inviteFeelingStatus == 1) {
            findViewById<TextView>(R.id.invite_3_text).text = "已感受"
            findViewById<TextView>(R.id.invite_3_text).setBackgroundResource(R.drawable.base_shape_round_corner_12dp_solid_ebf7f2)
            findViewById<TextView>(R.id.invite_3_text).setTextColor(ContextCompat.getColor(getContext(), R.color.base_color_1fc88a))
            findViewById<TextView>(R.id.invite_3_text).setCompoundDrawablesWithIntrinsicBounds(R.drawable.invite_ic_bought_green, 0, 0, 0)
        } else {
            findViewById<TextView>(R.id.invite_3_text).text = "感受"
            findViewById<TextView>(R.id.invite_3_text).setBackgroundResource(R.drawable.base_shape_round_corner_12dp_solid_f8f8f9)
            findViewById<TextView>(R.id.invite_3_text).setTextColor(ContextCompat.getColor(getContext(), R.color.base_color_aeafaf))
            findViewById<TextView>(R.id.invite_3_text).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }
    }

    /**
     * The status change comes back through inviteViewModel.msg, which reloads the page.
     */
    private fun onRemindInviteeClick(inviteDetail: InviteDetail, view: View) {
        // The invite id is required here through !!. TICKETREMINDED is the status string sent to
        // the server.
        inviteViewModel.updateInviteStatus(inviteDetail.invite?.id!!, "TICKETREMINDED")
    }

    private fun onUserProfileClick(inviteDetail: InviteDetail, view: View) {
        // The inviter's type is turned into text with toString before being passed, alongside the
        // inviter's id and entityId.
        NavigationHelper.openProfile(
            this,
            inviteDetail.inviteUser?.type.toString(),
            inviteDetail.inviteUser?.id,
            inviteDetail.inviteUser?.entityId
        )
    }

    /**
     * Sends ACCEPTED. When the check box in the not-accepted layout is ticked, it also calls
     * activityViewModel.cancelActivity with the activity id. Both requests go out without waiting
     * for each other, and their replies arrive through separate observers.
     */
    private fun onAcceptClick(inviteDetail: InviteDetail, view: View) {
        inviteViewModel.updateInviteStatus(inviteDetail.invite?.id!!, "ACCEPTED")
        if (findViewById<CheckBox>(R.id.check_box).isChecked) {
            //关注活动
            activityViewModel.cancelActivity(inviteDetail.activity?.activity?.id!!)
        }
    }

    private fun onRecordFeelingClick(
        nextAction: InviteAction,
        inviteDetail: InviteDetail,
        view: View
    ) {
        // Only enable == 1 opens PublishFeelingActivity with the activity id and closes this
        // screen. Otherwise a toast says the event has not started yet ("活动还没开始").
        if ((nextAction.enable ?: 0 == 1)) {
            //可以记录现场感受,去发布现场感受页
            startActivity(
                Intent(getContext(), PublishFeelingActivity::class.java).putExtra(
                    "activity_id",
                    inviteDetail.activity?.activity?.id
                )
            )
            finish()
        } else {
            ToastUtils.showToast("活动还没开始")
        }
    }

    /**
     * The chat button only closes this screen and starts nothing else.
     */
    private fun onChatClick(view: View) {
        finish()
    }

    private fun onSignUpClick(inviteDetail: InviteDetail, view: View) {
        // Opens the activity detail with its id and a null third argument, then closes this screen
        // so returning does not land on a stale invite.
        ActivityDetailActivity.start(getContext(), inviteDetail.activity?.activity?.id, null)
        finish()
    }

    /**
     * Used when the inviter taps the invitee's other-platform chip. It shares its toast text with
     * onInvitedPurchasedToastClick.
     */
    private fun onInvitedPurchasedTipClick(view: View) {
        //被邀请人已在其他平台购票的提示
        ToastUtils.showToast("TA表示已在其它平台购买，咱也不敢问")
    }

    /**
     * Used when the invitee taps the inviter's other-platform chip, with the same text as
     * onInvitedPurchasedTipClick.
     */
    private fun onInvitedPurchasedToastClick(view: View) {
        //邀请人已在其他平台购票的提示
        ToastUtils.showToast("TA表示已在其它平台购买，咱也不敢问")
    }

    /**
     * Used when the invitee taps their own other-platform chip, with the same text as
     * onOtherPlatformTipClick.
     */
    private fun onBoughtElsewhereClick(v: View) {
        //已在其他平台购票
        ToastUtils.showToast("在其他平台购买过啦")
    }

    /**
     * Used when the inviter taps their own other-platform chip.
     */
    private fun onOtherPlatformTipClick(v: View) {
// 已在别处购票的提示
        ToastUtils.showToast("在其他平台购买过啦")
    }

    /**
     * Asks whether the ticket was really bought and warns that the changed status cannot be taken
     * back. Only "确定" (confirm) sends TICKETED. "暂不" (not now) does nothing beyond the dialog's
     * own dismissal.
     */
    private fun showPurchaseConfirm(inviteDetail: InviteDetail, view: View) {
        androidx.appcompat.app.AlertDialog.Builder(getContext()).apply {
            //   confirm dialog
            setTitle("你确定已经购买了吗？")
            setMessage("应约状态修改后不能撤回噢～")
            setNegativeButton("暂不") { dialog: DialogInterface?, which: Int ->
                // 取消购票，弹框消失
                onPurchaseCancelClick(dialog, which)
            }
            setPositiveButton("确定") { dialog, which ->
                // 修改应约状态为已购票（TICKETED）
                onPurchaseConfirmed(inviteDetail, dialog, which)
            }
        }.create().show()
    }

    /**
     * Left empty on purpose in effect: the AlertDialog closes itself on a button press, so
     * cancelling needs no extra step.
     */
    private fun onPurchaseCancelClick(dialog: DialogInterface?, which: Int) {

    }

    /**
     * The TICKETED reply comes back through inviteViewModel.msg, which reloads and rebinds the
     * screen.
     */
    private fun onPurchaseConfirmed(
        inviteDetail: InviteDetail,
        dialog: DialogInterface?,
        which: Int
    ) {
        //走接口变更应约状态
        inviteViewModel.updateInviteStatus(inviteDetail.invite?.id!!, "TICKETED")

    }

    /**
     * Same text and outcome as showPurchaseConfirm. It is opened from action3 in the sign-up
     * layout, whereas the other dialog is opened from action2 in the single-button layout.
     */
    private fun showOtherPlatformDialog(inviteDetail: InviteDetail, view: View) {
        androidx.appcompat.app.AlertDialog.Builder(getContext()).apply {
            //   confirm dialog
            setTitle("你确定已经购买了吗？")
            setMessage("应约状态修改后不能撤回噢～")
            setNegativeButton("暂不") { dialog: DialogInterface?, which: Int ->

                onOtherPurchaseCancelClick(dialog, which)
            }
            setPositiveButton("确定") { dialog, which ->
                //修改应约状态为已购票（TICKETED）
                onOtherPurchaseConfirmed(inviteDetail, dialog, which)
            }
        }.create().show()
    }

    /**
     * Does nothing. The dialog dismisses itself when the button is pressed.
     */
    private fun onOtherPurchaseCancelClick(dialog: DialogInterface?, which: Int) {

    }

    /**
     * Sends the same TICKETED status as onPurchaseConfirmed, and the reply reloads the screen the
     * same way.
     */
    private fun onOtherPurchaseConfirmed(
        inviteDetail: InviteDetail,
        dialog: DialogInterface?,
        which: Int
    ) {
        //走接口变更应约状态
        inviteViewModel.updateInviteStatus(inviteDetail.invite?.id!!, "TICKETED")
    }


    /**
     * Shows errors from activityViewModel as a toast, in the same way onInviteError does for
     * invite requests.
     */
    private fun onErrorToast(error: ApiException) {
        ToastUtils.showToast(error.message.toString())
    }

    /**
     * Posts two EventBus events carrying the codes 5 and 6, with the current activity in the
     * first. inviteDetail and its activity must be non-null here because of the !!.
     */
    private fun onActivityUpdated(msg: Msg) {
        EventBus.getDefault().post(ActivityRefreshEvent(5, inviteDetail?.activity!!, null))
        EventBus.getDefault().post(InviteEvent(6, null))
    }
}
