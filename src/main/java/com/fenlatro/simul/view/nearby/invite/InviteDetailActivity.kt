/*
 * Shows one invitation to an event between the signed-in user and one other person, and lets
 * either side act on it. The invite comes either from an id, which is loaded through
 * InviteViewModel, or from a full InviteDetail passed in the intent. bindDetail picks a layout by
 * who is viewing and whether the invite is accepted, then fills both parties' badges, the
 * shared-interest rows, the action buttons and the event card. Button taps send status changes
 * through InviteViewModel or ActivityViewModel. Each message that comes back from InviteViewModel
 * reloads the same invite, so the screen is rebuilt from fresh data rather than patched in place.
 */
package com.fenlatro.simul.view.nearby.invite

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.makeramen.roundedimageview.RoundedImageView
import com.fenlatro.simul.R
import app.storage.LoginAccountPrefs
import com.fenlatro.simul.common.view.BaseActivity
import app.core.viewmodel.EventViewModel
import app.event.ActivityUpdateEvent
import app.event.WantGoActivityUpdateEvent
import com.fenlatro.simul.model.InviteDetail
import com.fenlatro.simul.model.Msg
import app.util.DateUtils
import app.util.DimenUtils
import app.util.NavigationRouter
import app.util.ToastUtils
import com.fenlatro.simul.util.buildThumbnailUrl
import com.fenlatro.simul.view.activity.ActivityDetailActivity
import com.fenlatro.simul.view.publish.PublishFeelingActivity
import app.viewmodel.ActivityViewModel
import app.viewmodel.InviteViewModel
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView
import com.orhanobut.logger.Logger
import org.greenrobot.eventbus.EventBus

/**
 * Views are looked up with findViewById every time they are touched and no references are cached.
 * This lets bindDetail run again on each reload and simply overwrite text, colours, drawables and
 * visibility. Anything a branch does not set keeps its value from the layout XML or from an
 * earlier bind.
 */
class InviteDetailActivity: BaseActivity() {

    /**
     * Id used for the first load and for every reload after a message from InviteViewModel. It
     * comes from the "invite_id" extra or, failing that, from the id inside the parcelled detail.
     */
    private var inviteId: String ?= null
    /**
     * Last detail handed to bindDetail. The ActivityViewModel message observer reads its activity
     * when posting update events, so a detail must be bound before that observer fires.
     */
    private var inviteDetail: InviteDetail ?= null
    /**
     * Both view models are lateinit and are assigned only in getViewModels. Reading either one
     * before that throws UninitializedPropertyAccessException.
     */
    private lateinit var inviteViewModel: InviteViewModel
    private lateinit var activityViewModel: ActivityViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invite_detail)

        // A non-blank "invite_id" extra takes priority over a parcelled "invite_detail". If both
        // are present, the parcel is stored in the field but not bound, and the screen waits for
        // the loaded detail instead.
        inviteId = intent.getStringExtra("invite_id")
        inviteDetail = intent.getParcelableExtra("invite_detail")

        findViewById<ImageView>(R.id.close_image).setOnClickListener {
            finish()
        }

        // isNullOrBlank treats null, an empty string and whitespace alike, so any of them falls
        // back to the parcelled detail.
        if(inviteId.isNullOrBlank()){
            if(inviteDetail != null){
                // Copies the id out of the parcel because the message observer reloads with
                // inviteId!! after each status change. If the parcel's invite or its id is null,
                // inviteId stays null.
                inviteId = inviteDetail?.invite?.id
                bindDetail(inviteDetail!!)
            }else {
                // With neither extra, nothing is loaded: the screen stays open on the bare layout
                // and only shows a toast.
                ToastUtils.showToast("参数缺失")
            }
        }else{
           // Relies on getViewModels having assigned inviteViewModel before this point. The result
           // arrives later through the getInviteDetail observer, which calls bindDetail.
           inviteViewModel.loadInviteDetail(inviteId!!)
        }
    }

    /**
     * Rebuilds the whole screen from one InviteDetail and may run many times during the screen's
     * life. There are three views. The inviter gets accept_layout with both parties' badges. An
     * invitee who has not accepted gets not_accept_layout showing only the inviter's card. An
     * invitee who has accepted gets accept_layout like the inviter. After that come the relation
     * rows, the buttons chosen by nextActions, and the event card.
     */
    private fun bindDetail(data: InviteDetail){
        // Stored first so that the ActivityViewModel observer reads the invite now on screen.
        inviteDetail = data

        // The ids are compared with ==, so if the inviter's id and the stored user's id are both
        // null, the viewer counts as the inviter.
        if(data.inviteUser?.id == LoginAccountPrefs.getUser()?.id){
            findViewById<LinearLayout>(R.id.not_accept_layout).visibility = View.GONE
            findViewById<LinearLayout>(R.id.accept_layout).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.activity_follow_layout).visibility = View.GONE
            findViewById<TextView>(R.id.invite_tip_text).visibility = View.VISIBLE
            findViewById<TextView>(R.id.invite_tip_text).text = data.statusMsg

            // A null or blank avatarUrl sets the default drawable directly. Otherwise Picasso
            // loads a thumbnail and shows the same default drawable while loading and on error.
            if(data.inviteUser?.avatarUrl.isNullOrBlank()){
                findViewById<CircleImageView>(R.id.invite_avatar_image).setImageResource(R.drawable.avatar_default_icon)
            } else {
                // Joins the DimenUtils.toPx(50) value twice around an "x"; if it returned 150, the
                // string would be "150x150". The same string is passed as both size arguments of
                // buildThumbnailUrl.
                val size = "${DimenUtils.toPx(50)}x${DimenUtils.toPx(50)}"
                Picasso.get().load(buildThumbnailUrl(data.inviteUser?.avatarUrl()!!, size, size)).apply {
                    placeholder(R.drawable.avatar_default_icon)
                    error(R.drawable.avatar_default_icon)
                }.into(findViewById<CircleImageView>(R.id.invite_avatar_image))
            }
            // String templates render a null nickname as the text "null".
            findViewById<TextView>(R.id.invite_nickname_text).text = "${data.inviteUser?.nickname}"
            // Wraps the invite word in curly quotes; a null word shows as a quoted "null".
            findViewById<TextView>(R.id.invite_word_text).text = "“${data.invite?.inviteWord}”"

            // A status flag counts as done only when it equals exactly 1. A value of 0, any other
            // number, or null (including a missing invite) all give the grey, iconless badge.
            if(data.invite?.inviteTicketStatus != 1){
                findViewById<TextView>(R.id.invite_2_text).text = "购买"
                findViewById<TextView>(R.id.invite_2_text).setBackgroundResource(R.drawable.white_disabled_stroke_update_bg)
                findViewById<TextView>(R.id.invite_2_text).setTextColor(ContextCompat.getColor(this,R.color.gray_1))
                findViewById<TextView>(R.id.invite_2_text).setCompoundDrawablesWithIntrinsicBounds(0,0,0,0)
            }else{
                findViewById<TextView>(R.id.invite_2_text).text = "已购买"
                // A bought ticket whose platform is exactly "SIMUL" gets black text and the member
                // icon. Any other platform, null included, gets lighter grey text, a check icon, a
                // right arrow and a listener that only shows a toast.
                if(data.invite?.inviteTicketPlatform == "SIMUL"){
                    findViewById<TextView>(R.id.invite_2_text).setBackgroundResource(R.drawable.white_gray_5c_stroke_bg)
                    findViewById<TextView>(R.id.invite_2_text).setTextColor(ContextCompat.getColor(this,R.color.black))
                    findViewById<TextView>(R.id.invite_2_text).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_huiyuan,0,0,0)
                }else{
                    findViewById<TextView>(R.id.invite_2_text).setBackgroundResource(R.drawable.white_disabled_stroke_update_bg)
                    findViewById<TextView>(R.id.invite_2_text).setTextColor(ContextCompat.getColor(this,R.color.gray_d4))
                    findViewById<TextView>(R.id.invite_2_text).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_gougou,0,R.drawable.ic_arrow_right,0)
                    // The listener is a stateless singleton, so the same instance is reused on
                    // every rebind. Other branches do not clear it.
                    findViewById<TextView>(R.id.invite_2_text).setOnClickListener(BoughtElsewhereClickListener)
                }
            }

            // The inviter's feeling badge follows the same rule: only a status of 1 gets the
            // filled style and icon.
            if(data.invite?.inviteFeelingStatus != 1){
                findViewById<TextView>(R.id.invite_3_text).text = "感受"
                findViewById<TextView>(R.id.invite_3_text).setBackgroundResource(R.drawable.white_disabled_stroke_update_bg)
                findViewById<TextView>(R.id.invite_3_text).setTextColor(ContextCompat.getColor(this,R.color.gray_1))
                findViewById<TextView>(R.id.invite_3_text).setCompoundDrawablesWithIntrinsicBounds(0,0,0,0)
            }else{
                findViewById<TextView>(R.id.invite_3_text).text = "已感受"
                findViewById<TextView>(R.id.invite_3_text).setBackgroundResource(R.drawable.white_gray_5c_stroke_bg)
                findViewById<TextView>(R.id.invite_3_text).setTextColor(ContextCompat.getColor(this,R.color.black))
                findViewById<TextView>(R.id.invite_3_text).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_huiyuan,0,0,0)
            }

            // Same avatar rule as for the inviter, this time for the invited user's image view.
            if(data.invitedUser?.avatarUrl.isNullOrBlank()){
                findViewById<CircleImageView>(R.id.invited_avatar_image).setImageResource(R.drawable.avatar_default_icon)
            } else {
                val size = "${DimenUtils.toPx(50)}x${DimenUtils.toPx(50)}"
                Picasso.get().load(buildThumbnailUrl(data.invitedUser?.avatarUrl()!!, size, size)).apply {
                    placeholder(R.drawable.avatar_default_icon)
                    error(R.drawable.avatar_default_icon)
                }.into(findViewById<CircleImageView>(R.id.invited_avatar_image))
            }
            findViewById<TextView>(R.id.invited_nickname_text).text = "${data.invitedUser?.nickname}"

            // The invited party's ticket badge mirrors the inviter's. Only the toast attached for
            // another platform is worded about the other person.
            if(data.invite?.invitedTicketStatus != 1){
                findViewById<TextView>(R.id.invited_2_text).text = "购买"
                findViewById<TextView>(R.id.invited_2_text).setBackgroundResource(R.drawable.white_disabled_stroke_update_bg)
                findViewById<TextView>(R.id.invited_2_text).setTextColor(ContextCompat.getColor(this,R.color.gray_1))
                findViewById<TextView>(R.id.invited_2_text).setCompoundDrawablesWithIntrinsicBounds(0,0,0,0)
            }else{
                findViewById<TextView>(R.id.invited_2_text).text = "已购买"
                if(data.invite?.invitedTicketPlatform == "SIMUL"){
                    findViewById<TextView>(R.id.invited_2_text).setBackgroundResource(R.drawable.white_gray_5c_stroke_bg)
                    findViewById<TextView>(R.id.invited_2_text).setTextColor(ContextCompat.getColor(this,R.color.black))
                    findViewById<TextView>(R.id.invited_2_text).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_huiyuan,0,0,0)
                }else{
                    findViewById<TextView>(R.id.invited_2_text).setBackgroundResource(R.drawable.white_disabled_stroke_update_bg)
                    findViewById<TextView>(R.id.invited_2_text).setTextColor(ContextCompat.getColor(this,R.color.gray_d4))
                    findViewById<TextView>(R.id.invited_2_text).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_gougou,0,R.drawable.ic_arrow_right,0)
                    findViewById<TextView>(R.id.invited_2_text).setOnClickListener(ElsewherePurchaseTipClickListener)
                }
            }

            if(data.invite?.invitedFeelingStatus != 1){
                findViewById<TextView>(R.id.invited_3_text).text = "感受"
                findViewById<TextView>(R.id.invited_3_text).setBackgroundResource(R.drawable.white_disabled_stroke_update_bg)
                findViewById<TextView>(R.id.invited_3_text).setTextColor(ContextCompat.getColor(this,R.color.gray_1))
                findViewById<TextView>(R.id.invited_3_text).setCompoundDrawablesWithIntrinsicBounds(0,0,0,0)
            }else{
                findViewById<TextView>(R.id.invited_3_text).text = "已感受"
                findViewById<TextView>(R.id.invited_3_text).setBackgroundResource(R.drawable.white_gray_5c_stroke_bg)
                findViewById<TextView>(R.id.invited_3_text).setTextColor(ContextCompat.getColor(this,R.color.black))
                findViewById<TextView>(R.id.invited_3_text).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_huiyuan,0,0,0)
            }

            // In the inviter's view, acceptance changes only the status line and the first badge.
            // Not accepted shows a grey waiting line and a plain badge. Accepted shows black text
            // and the icon.
            if(data.invite?.inviteAccepted != 1){
                findViewById<TextView>(R.id.invited_state_text).text = "等待接受邀请"
                findViewById<TextView>(R.id.invited_state_text).setTextColor(ContextCompat.getColor(this,R.color.gray_38))
                findViewById<TextView>(R.id.invited_1_text).text = "接受"
                findViewById<TextView>(R.id.invited_1_text).setTextColor(ContextCompat.getColor(this,R.color.gray_1))
                findViewById<TextView>(R.id.invited_1_text).setBackgroundResource(R.drawable.white_disabled_stroke_update_bg)
                findViewById<TextView>(R.id.invited_1_text).setCompoundDrawablesWithIntrinsicBounds(0,0,0,0)
            }else{
                findViewById<TextView>(R.id.invited_state_text).text = "我已接受邀请"
                findViewById<TextView>(R.id.invited_state_text).setTextColor(Color.BLACK)
                findViewById<TextView>(R.id.invited_1_text).text = "已接受"
                findViewById<TextView>(R.id.invited_1_text).setTextColor(ContextCompat.getColor(this,R.color.black))
                findViewById<TextView>(R.id.invited_1_text).setBackgroundResource(R.drawable.white_gray_5c_stroke_bg)
                findViewById<TextView>(R.id.invited_1_text).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_huiyuan,0,0,0)
            }
        }else{
            // For a viewer who is not the inviter, acceptance chooses the layout. Before accepting
            // they see the inviter's card and activity_follow_layout, and the tip text is hidden.
            if(data.invite?.inviteAccepted != 1){
                findViewById<LinearLayout>(R.id.not_accept_layout).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.accept_layout).visibility = View.GONE
                findViewById<LinearLayout>(R.id.activity_follow_layout).visibility = View.VISIBLE
                findViewById<TextView>(R.id.invite_tip_text).visibility = View.GONE

                if(data.inviteUser?.avatarUrl.isNullOrBlank()){
                    findViewById<CircleImageView>(R.id.avatar_image).setImageResource(R.drawable.avatar_default_icon)
                } else {
                    val size = "${DimenUtils.toPx(50)}x${DimenUtils.toPx(50)}"
                    Picasso.get().load(buildThumbnailUrl(data.inviteUser?.avatarUrl()!!, size, size)).apply {
                        placeholder(R.drawable.avatar_default_icon)
                        error(R.drawable.avatar_default_icon)
                    }.into(findViewById<CircleImageView>(R.id.avatar_image))
                }
                findViewById<TextView>(R.id.nickname_text).text = "${data.inviteUser?.nickname}"
                // The user type goes through a template, so a null type is passed as the text
                // "null". The id and entityId are passed as they are.
                findViewById<FrameLayout>(R.id.user_profile_layout).setOnClickListener {
                    NavigationRouter.openProfile(this, "${data.inviteUser?.type}", data.inviteUser?.id, data.inviteUser?.entityId)
                }
            }else{
                // After accepting, the invitee sees the same two-sided layout as the inviter, with
                // the status message in the tip text.
                findViewById<LinearLayout>(R.id.not_accept_layout).visibility = View.GONE
                findViewById<LinearLayout>(R.id.accept_layout).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.activity_follow_layout).visibility = View.GONE
                findViewById<TextView>(R.id.invite_tip_text).visibility = View.VISIBLE
                findViewById<TextView>(R.id.invite_tip_text).text = data.statusMsg

                if(data.inviteUser?.avatarUrl.isNullOrBlank()){
                    findViewById<CircleImageView>(R.id.invite_avatar_image).setImageResource(R.drawable.avatar_default_icon)
                } else {
                    val size = "${DimenUtils.toPx(50)}x${DimenUtils.toPx(50)}"
                    Picasso.get().load(buildThumbnailUrl(data.inviteUser?.avatarUrl()!!, size, size)).apply {
                        placeholder(R.drawable.avatar_default_icon)
                        error(R.drawable.avatar_default_icon)
                    }.into(findViewById<CircleImageView>(R.id.invite_avatar_image))
                }
                findViewById<TextView>(R.id.invite_nickname_text).text = "${data.inviteUser?.nickname}"
                findViewById<TextView>(R.id.invite_word_text).text = "“${data.invite?.inviteWord}”"

                // The accepted badge is set without a check because this branch is reached only
                // when inviteAccepted equals 1.
                findViewById<TextView>(R.id.invited_1_text).text = "已接受"
                findViewById<TextView>(R.id.invited_1_text).setTextColor(ContextCompat.getColor(this,R.color.black))
                findViewById<TextView>(R.id.invited_1_text).setBackgroundResource(R.drawable.white_gray_5c_stroke_bg)
                findViewById<TextView>(R.id.invited_1_text).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_huiyuan,0,0,0)

                // From here on, the badges repeat the rules of the inviter's view. Only the toast
                // listeners for tickets bought on another platform differ.
                if(data.invite?.inviteTicketStatus != 1){
                    findViewById<TextView>(R.id.invite_2_text).text = "购买"
                    findViewById<TextView>(R.id.invite_2_text).setBackgroundResource(R.drawable.white_disabled_stroke_update_bg)
                    findViewById<TextView>(R.id.invite_2_text).setTextColor(ContextCompat.getColor(this,R.color.gray_1))
                    findViewById<TextView>(R.id.invite_2_text).setCompoundDrawablesWithIntrinsicBounds(0,0,0,0)
                }else{
                    findViewById<TextView>(R.id.invite_2_text).text = "已购买"
                    if(data.invite?.inviteTicketPlatform == "SIMUL"){
                        findViewById<TextView>(R.id.invite_2_text).setBackgroundResource(R.drawable.white_gray_5c_stroke_bg)
                        findViewById<TextView>(R.id.invite_2_text).setTextColor(ContextCompat.getColor(this,R.color.black))
                        findViewById<TextView>(R.id.invite_2_text).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_huiyuan,0,0,0)
                    }else{
                        findViewById<TextView>(R.id.invite_2_text).setBackgroundResource(R.drawable.white_disabled_stroke_update_bg)
                        findViewById<TextView>(R.id.invite_2_text).setTextColor(ContextCompat.getColor(this,R.color.gray_d4))
                        findViewById<TextView>(R.id.invite_2_text).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_gougou,0,R.drawable.ic_arrow_right,0)
                        findViewById<TextView>(R.id.invite_2_text).setOnClickListener(PurchasedElsewhereClickListener)
                    }
                }

                if(data.invite?.inviteFeelingStatus != 1){
                    findViewById<TextView>(R.id.invite_3_text).text = "感受"
                    findViewById<TextView>(R.id.invite_3_text).setBackgroundResource(R.drawable.white_disabled_stroke_update_bg)
                    findViewById<TextView>(R.id.invite_3_text).setTextColor(ContextCompat.getColor(this,R.color.gray_1))
                    findViewById<TextView>(R.id.invite_3_text).setCompoundDrawablesWithIntrinsicBounds(0,0,0,0)
                }else{
                    findViewById<TextView>(R.id.invite_3_text).text = "已感受"
                    findViewById<TextView>(R.id.invite_3_text).setBackgroundResource(R.drawable.white_gray_5c_stroke_bg)
                    findViewById<TextView>(R.id.invite_3_text).setTextColor(ContextCompat.getColor(this,R.color.black))
                    findViewById<TextView>(R.id.invite_3_text).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_huiyuan,0,0,0)
                }

                if(data.invitedUser?.avatarUrl.isNullOrBlank()){
                    findViewById<CircleImageView>(R.id.invited_avatar_image).setImageResource(R.drawable.avatar_default_icon)
                } else {
                    val size = "${DimenUtils.toPx(50)}x${DimenUtils.toPx(50)}"
                    Picasso.get().load(buildThumbnailUrl(data.invitedUser?.avatarUrl()!!, size, size)).apply {
                        placeholder(R.drawable.avatar_default_icon)
                        error(R.drawable.avatar_default_icon)
                    }.into(findViewById<CircleImageView>(R.id.invited_avatar_image))
                }
                findViewById<TextView>(R.id.invited_nickname_text).text = "${data.invitedUser?.nickname}"

                if(data.invite?.invitedTicketStatus != 1){
                    findViewById<TextView>(R.id.invited_2_text).text = "购买"
                    findViewById<TextView>(R.id.invited_2_text).setBackgroundResource(R.drawable.white_disabled_stroke_update_bg)
                    findViewById<TextView>(R.id.invited_2_text).setTextColor(ContextCompat.getColor(this,R.color.gray_1))
                    findViewById<TextView>(R.id.invited_2_text).setCompoundDrawablesWithIntrinsicBounds(0,0,0,0)
                }else{
                    findViewById<TextView>(R.id.invited_2_text).text = "已购买"
                    if(data.invite?.invitedTicketPlatform == "SIMUL"){
                        findViewById<TextView>(R.id.invited_2_text).setBackgroundResource(R.drawable.white_gray_5c_stroke_bg)
                        findViewById<TextView>(R.id.invited_2_text).setTextColor(ContextCompat.getColor(this,R.color.black))
                        findViewById<TextView>(R.id.invited_2_text).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_huiyuan,0,0,0)
                    }else{
                        findViewById<TextView>(R.id.invited_2_text).setBackgroundResource(R.drawable.white_disabled_stroke_update_bg)
                        findViewById<TextView>(R.id.invited_2_text).setTextColor(ContextCompat.getColor(this,R.color.gray_d4))
                        findViewById<TextView>(R.id.invited_2_text).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_gougou,0,R.drawable.ic_arrow_right,0)
                        findViewById<TextView>(R.id.invited_2_text).setOnClickListener(ElsewhereTipClickListener)
                    }
                }

                if(data.invite?.invitedFeelingStatus != 1){
                    findViewById<TextView>(R.id.invited_3_text).text = "感受"
                    findViewById<TextView>(R.id.invited_3_text).setBackgroundResource(R.drawable.white_disabled_stroke_update_bg)
                    findViewById<TextView>(R.id.invited_3_text).setTextColor(ContextCompat.getColor(this,R.color.gray_1))
                    findViewById<TextView>(R.id.invited_3_text).setCompoundDrawablesWithIntrinsicBounds(0,0,0,0)
                }else{
                    findViewById<TextView>(R.id.invited_3_text).text = "已感受"
                    findViewById<TextView>(R.id.invited_3_text).setBackgroundResource(R.drawable.white_gray_5c_stroke_bg)
                    findViewById<TextView>(R.id.invited_3_text).setTextColor(ContextCompat.getColor(this,R.color.black))
                    findViewById<TextView>(R.id.invited_3_text).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_huiyuan,0,0,0)
                }
            }
        }

        // The placeholder image shows only when all six relation sources are empty: both counts
        // missing or 0, no last activity, and all three user lists null or empty. A null
        // userRelation passes every test, so it also shows the placeholder and none of the rows.
        if((data.userRelation?.commonExp?.commonActivityCount ?: 0) == 0 && (data.userRelation?.commonTag?.commonTagCount ?: 0) == 0
            && data.userRelation?.lastActivity == null && data.userRelation?.followBUsers.isNullOrEmpty()
            && data.userRelation?.commonFollowBUsers.isNullOrEmpty() && data.userRelation?.honorUsers.isNullOrEmpty()){
            findViewById<ImageView>(R.id.empty_common_image).visibility = View.VISIBLE
        }else{
            findViewById<ImageView>(R.id.empty_common_image).visibility = View.GONE

            // The experience row appears when the shared-activity count is above 0 or a last
            // activity exists. Elvis binds tighter than >, so a null count compares as 0.
            if(data.userRelation?.commonExp?.commonActivityCount ?: 0 > 0 || data.userRelation?.lastActivity != null) {
                findViewById<LinearLayout>(R.id.common_experience_layout).visibility = View.VISIBLE
                if(data.userRelation?.commonExp?.commonActivityCount ?: 0 >0){
                    // "你们有 " is four characters including its trailing space, so the bold span
                    // from index 4 covers just the appended count phrase.
                    val commonExperienceSpan = SpannableStringBuilder("你们有 ")
                    commonExperienceSpan.append("${data.userRelation?.commonExp?.commonActivityCount}次共同经历")
                    // SPAN_EXCLUSIVE_EXCLUSIVE stops the bold from spreading to text appended
                    // later, so the connecting phrase after it stays regular.
                    commonExperienceSpan.setSpan(StyleSpan(Typeface.BOLD), 4, commonExperienceSpan.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    if(data.userRelation?.lastActivity != null){
                        commonExperienceSpan.append("，TA最近一次现场在 ")
                        // The start is recorded before appending, so the second bold covers only
                        // the date and activity name.
                        val lastActivityStart = commonExperienceSpan.length
                        // Needs beginTime to be non-null whenever lastActivity is present. The
                        // date uses the pattern "yyyy.MM.dd" and is followed by the activity name;
                        // a null name prints as "null".
                        commonExperienceSpan.append("${DateUtils.formatDate(data.userRelation?.lastActivity!!.beginTime!!, "yyyy.MM.dd")} 的 ${data.userRelation?.lastActivity?.name}")
                        commonExperienceSpan.setSpan(StyleSpan(Typeface.BOLD), lastActivityStart, commonExperienceSpan.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                    findViewById<TextView>(R.id.common_experience_text).text = commonExperienceSpan
                }else {
                    // Reached only when the count is 0 and lastActivity is non-null, so this row
                    // holds just the last-activity sentence with the date and name in bold.
                    val commonExperienceSpan = SpannableStringBuilder("TA最近一次现场在 ")
                    val lastActivityStart = commonExperienceSpan.length
                    commonExperienceSpan.append("${DateUtils.formatDate(data.userRelation?.lastActivity?.beginTime!!, "yyyy.MM.dd")} 的 ${data.userRelation?.lastActivity?.name}")
                    commonExperienceSpan.setSpan(StyleSpan(Typeface.BOLD), lastActivityStart, commonExperienceSpan.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    findViewById<TextView>(R.id.common_experience_text).text = commonExperienceSpan
                }
            }else{
                findViewById<LinearLayout>(R.id.common_experience_layout).visibility = View.GONE
            }

            // Four cases are tried in order. Tags and common follows together give one combined
            // sentence. Then tags alone, then common follows alone, then the followBUsers list. If
            // none apply, the row is hidden. The tag test uses commonTagCount above 0, not a
            // non-empty commonTags list.
            if(data.userRelation?.commonTag?.commonTagCount ?: 0 > 0 && !data.userRelation?.commonFollowBUsers.isNullOrEmpty()){
                findViewById<LinearLayout>(R.id.common_tag_layout).visibility = View.VISIBLE
                val commonTagSpan = SpannableStringBuilder("你们都喜欢 ")
                // Appends at most three tag names, each followed by the separator. The delete that
                // follows drops the last character, so tags A, B, C, D become "A、B、C". This
                // assumes at least one name was appended; otherwise the delete removes the
                // prefix's trailing space instead.
                data.userRelation?.commonTag?.commonTags?.take(3)?.forEach {
                    commonTagSpan.append("${it.name}、")
                }
                commonTagSpan.delete(commonTagSpan.length - 1, commonTagSpan.length)
                // "你们都喜欢 " is six characters, so index 6 is the start of the first tag name.
                commonTagSpan.setSpan(StyleSpan(Typeface.BOLD), 6, commonTagSpan.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                // Appended after the span is set; because the span is exclusive at its end, this
                // phrase is not bold.
                commonTagSpan.append("，你们都关注了")
                val followStart = commonTagSpan.length
                data.userRelation?.commonFollowBUsers?.take(3)?.forEach {
                    commonTagSpan.append("${it}、")
                }
                commonTagSpan.delete(commonTagSpan.length - 1, commonTagSpan.length)
                // The suffix depends on the full list size, not on how many names are shown. With
                // five entries, three names appear, followed by the suffix.
                if((data.userRelation?.commonFollowBUsers?.size ?: 0) > 3){
                    commonTagSpan.append("等")
                }
                commonTagSpan.setSpan(StyleSpan(Typeface.BOLD), followStart, commonTagSpan.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                findViewById<TextView>(R.id.common_tag_text).text = commonTagSpan
            }else if((data.userRelation?.commonTag?.commonTagCount ?: 0) > 0){
                findViewById<LinearLayout>(R.id.common_tag_layout).visibility = View.VISIBLE
                val commonTagSpan = SpannableStringBuilder("你们都喜欢 ")
                data.userRelation?.commonTag?.commonTags?.take(3)?.forEach {
                    commonTagSpan.append("${it.name}、")
                }
                commonTagSpan.delete(commonTagSpan.length - 1, commonTagSpan.length)
                if((data.userRelation?.commonTag?.commonTagCount ?: 0) > 3){
                    commonTagSpan.append("等")
                }
                commonTagSpan.setSpan(StyleSpan(Typeface.BOLD), 6, commonTagSpan.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                findViewById<TextView>(R.id.common_tag_text).text = commonTagSpan
            }else if(!data.userRelation?.commonFollowBUsers.isNullOrEmpty()){
                findViewById<LinearLayout>(R.id.common_tag_layout).visibility = View.VISIBLE

                val commonTagSpan = SpannableStringBuilder("你们都关注了 ")
                data.userRelation?.commonFollowBUsers?.take(3)?.forEach {
                    commonTagSpan.append("${it}、")
                }
                commonTagSpan.delete(commonTagSpan.length - 1, commonTagSpan.length)
                if((data.userRelation?.commonFollowBUsers?.size ?: 0) > 3){
                    commonTagSpan.append("等")
                }
                // "你们都关注了 " is seven characters, so the bold span starts at 7.
                commonTagSpan.setSpan(StyleSpan(Typeface.BOLD), 7, commonTagSpan.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                findViewById<TextView>(R.id.common_tag_text).text = commonTagSpan
            } else if(!data.userRelation?.followBUsers.isNullOrEmpty()){
                findViewById<LinearLayout>(R.id.common_tag_layout).visibility = View.VISIBLE

                val commonTagSpan = SpannableStringBuilder("TA关注了 ")
                data.userRelation?.followBUsers?.take(3)?.forEach {
                    commonTagSpan.append("${it}、")
                }
                commonTagSpan.delete(commonTagSpan.length - 1, commonTagSpan.length)
                if((data.userRelation?.followBUsers?.size ?: 0) > 3){
                    commonTagSpan.append(" 等 ")
                }
                // "TA关注了 " is six characters, so bold starts at 6. The spaced suffix appended
                // above falls inside the bold span.
                commonTagSpan.setSpan(StyleSpan(Typeface.BOLD), 6, commonTagSpan.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                findViewById<TextView>(R.id.common_tag_text).text = commonTagSpan
            }else{
                findViewById<LinearLayout>(R.id.common_tag_layout).visibility = View.GONE
            }

            // The honour row is decided on its own, independent of the experience and tag rows.
            if(data.userRelation?.honorUsers.isNullOrEmpty()){
                findViewById<LinearLayout>(R.id.ming_ren_tang_layout).visibility = View.GONE
            }else{
                findViewById<LinearLayout>(R.id.ming_ren_tang_layout).visibility = View.VISIBLE
                val mingRenTangSpan = SpannableStringBuilder("TA入选了 ")
                data.userRelation?.honorUsers?.take(3)?.forEach {
                    // Each entry is shown as "@" plus its nickname; a null nickname prints as
                    // "null".
                    mingRenTangSpan.append("@${it.nickname}、")
                }
                mingRenTangSpan.delete(mingRenTangSpan.length - 1, mingRenTangSpan.length)
                // "TA入选了 " is six characters, so bold starts at 6. The span is set before the
                // suffix and closing phrase, and being exclusive it leaves both in regular weight.
                mingRenTangSpan.setSpan(StyleSpan(Typeface.BOLD), 6, mingRenTangSpan.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                if((data.userRelation?.honorUsers?.size ?: 0) > 3){
                    mingRenTangSpan.append("等")
                }
                mingRenTangSpan.append("的名人堂")
                findViewById<TextView>(R.id.ming_ren_tang_text).text = mingRenTangSpan
            }
        }

        // The action buttons depend on how many next actions the invite offers
        when (data.nextActions?.size) {
            // With two actions, the first decides action1 or action2 and the second fills action2
            // or action3. The row is made visible once, before both checks, so an unknown first or
            // second action leaves the whole row hidden. Buttons not touched keep their earlier
            // visibility.
            2 -> {
                findViewById<LinearLayout>(R.id.button_layout).visibility = View.VISIBLE
                when(data.nextActions?.get(0)?.action){
                    "ACCEPTINVITE" ->{
                        findViewById<Button>(R.id.action1_button).visibility = View.VISIBLE
                        findViewById<Button>(R.id.action1_button).text = "接受邀请"
                        findViewById<Button>(R.id.action1_button).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                        findViewById<Button>(R.id.action1_button).setOnClickListener {
                            // Accepting sends "ACCEPTED". If the check box is ticked, it also
                            // cancels the activity through ActivityViewModel, whose message
                            // observer then posts the update events. Both calls unwrap ids with
                            // !!, so the invite id and the activity id must be present.
                            inviteViewModel.updateInviteStatus(data.invite?.id!!, "ACCEPTED")

                            if(findViewById<CheckBox>(R.id.check_box).isChecked){
                                activityViewModel.cancelActivity(data.activity?.activity?.id!!)
                            }
                        }
                    }
                    "RECORDFEELING" ->{
                        findViewById<Button>(R.id.action1_button).visibility = View.GONE
                        findViewById<Button>(R.id.action2_button).visibility = View.VISIBLE
                        findViewById<Button>(R.id.action2_button).text = "记录现场感受"
                        // enable is read with null as 0, so only exactly 1 gives the yellow
                        // background. The button stays clickable either way, and the tap checks
                        // the same flag again.
                        if((data.nextActions?.get(0)?.enable ?: 0) == 1){
                            findViewById<Button>(R.id.action2_button).setBackgroundResource(R.drawable.accent_yellow_button_bg)
                        }else{
                            findViewById<Button>(R.id.action2_button).setBackgroundResource(R.drawable.gray_disabled_button_bg)
                        }
                        findViewById<Button>(R.id.action2_button).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_add,0,0,0)
                        findViewById<Button>(R.id.action2_button).setOnClickListener {
                            if((data.nextActions?.get(0)?.enable ?: 0) == 1){
                                // Finishes after launching, so backing out of the publish screen
                                // does not return here.
                                startActivity(Intent(this, PublishFeelingActivity::class.java).putExtra("activity_id", data.activity?.activity?.id))
                                finish()
                            }else{
                                ToastUtils.showToast("活动还没开始")
                            }
                        }
                    }else ->{
                        findViewById<LinearLayout>(R.id.button_layout).visibility = View.GONE
                    }
                }

                // The second action is read from index 1 and changes only action2 or action3. It
                // does not show the row again.
                when(data.nextActions?.get(1)?.action){
                    "CHAT" ->{
                        findViewById<Button>(R.id.action2_button).visibility = View.VISIBLE
                        findViewById<Button>(R.id.action2_button).text = "先聊一聊"
                        // The "CHAT" button only closes this screen; nothing else is started here.
                        findViewById<Button>(R.id.action2_button).setOnClickListener {
                            finish()
                        }
                    }
                    "REMINDTICKET" ->{
                        findViewById<Button>(R.id.action3_button).visibility = View.VISIBLE
                        findViewById<Button>(R.id.action3_button).text = "提醒TA购买"
                        findViewById<Button>(R.id.action3_button).setOnClickListener {
                            // Sends "TICKETREMINDED". The resulting message may show a toast and
                            // always triggers a reload, which rebuilds the buttons from the new
                            // nextActions.
                            inviteViewModel.updateInviteStatus(data.invite?.id!!, "TICKETREMINDED")
                        }
                    }
                    else ->{
                        findViewById<LinearLayout>(R.id.button_layout).visibility = View.GONE
                    }
                }
            }
            // With one action, every known branch makes the row visible itself and sets which of
            // the three buttons appear.
            1 -> {
                when(data.nextActions?.get(0)?.action){
                    "GOTICKET" ->{
                        // simulTicket is compared with != 0, so both 1 and null take the sign-up
                        // branch. Only exactly 0 leaves the single bought-elsewhere button.
                        if(data.nextActions?.get(0)?.simulTicket != 0){
                            findViewById<LinearLayout>(R.id.button_layout).visibility = View.VISIBLE

                            findViewById<Button>(R.id.action1_button).visibility = View.VISIBLE
                            findViewById<Button>(R.id.action1_button).text = "立即报名"
                            findViewById<Button>(R.id.action1_button).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_go, 0)

                            findViewById<Button>(R.id.action1_button).setOnClickListener {
                                // Opens the event's detail screen with the activity id and null as
                                // the second argument, then finishes this one.
                                ActivityDetailActivity.start(this,data.activity?.activity?.id,null)
                                finish()
                            }

                            findViewById<Button>(R.id.action2_button).visibility = View.GONE

                            findViewById<Button>(R.id.action3_button).visibility = View.VISIBLE
                            findViewById<Button>(R.id.action3_button).text = "已在别处购买"
                            findViewById<Button>(R.id.action3_button).setOnClickListener {
                                // Asks for confirmation first. The negative button only dismisses,
                                // and only the positive button sends "TICKETED" through the view
                                // model.
                                AlertDialog.Builder(this).apply {
                                    setTitle("你确定已经购买了吗？")

                                    setMessage("应约状态修改后不能撤回噢～")

                                    setNegativeButton("暂不") { dialog, _ -> dialog.dismiss() }

                                    setPositiveButton("确定") { _, _ ->
                                        inviteViewModel.updateInviteStatus(data.invite?.id!!, "TICKETED")
                                    }
                                }.create().show()
                            }
                        }else{
                            // Without the sign-up option, the bought-elsewhere choice moves to
                            // action2 with its icons cleared, and action3 is hidden.
                            findViewById<LinearLayout>(R.id.button_layout).visibility = View.VISIBLE

                            findViewById<Button>(R.id.action1_button).visibility = View.GONE

                            findViewById<Button>(R.id.action2_button).visibility = View.VISIBLE
                            findViewById<Button>(R.id.action2_button).text = "已在别处购买"
                            findViewById<Button>(R.id.action2_button).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                            findViewById<Button>(R.id.action2_button).setOnClickListener {
                                AlertDialog.Builder(this).apply {
                                    setTitle("你确定已经购买了吗？")

                                    setMessage("应约状态修改后不能撤回噢～")

                                    setNegativeButton("暂不") { dialog, _ -> dialog.dismiss() }

                                    setPositiveButton("确定") { _, _ ->
                                        inviteViewModel.updateInviteStatus(data.invite?.id!!, "TICKETED")
                                    }
                                }.create().show()
                            }

                            findViewById<Button>(R.id.action3_button).visibility = View.GONE
                        }
                    }
                    "REMINDTICKET" ->{
                        // Only the reminder button is shown. It sends the same "TICKETREMINDED"
                        // status as in the two-action case.
                        findViewById<LinearLayout>(R.id.button_layout).visibility = View.VISIBLE

                        findViewById<Button>(R.id.action1_button).visibility = View.GONE

                        findViewById<Button>(R.id.action2_button).visibility = View.GONE

                        findViewById<Button>(R.id.action3_button).visibility = View.VISIBLE
                        findViewById<Button>(R.id.action3_button).text = "提醒TA购买"
                        findViewById<Button>(R.id.action3_button).setOnClickListener {
                            inviteViewModel.updateInviteStatus(data.invite?.id!!, "TICKETREMINDED")
                        }
                    }
                    "RECORDFEELING" ->{
                        // Same enable rule as the two-action case. The other two buttons are
                        // hidden so only the feeling button remains.
                        findViewById<LinearLayout>(R.id.button_layout).visibility = View.VISIBLE

                        findViewById<Button>(R.id.action1_button).visibility = View.GONE

                        findViewById<Button>(R.id.action3_button).visibility = View.GONE

                        findViewById<Button>(R.id.action2_button).visibility = View.VISIBLE
                        findViewById<Button>(R.id.action2_button).text = "记录现场感受"

                        if((data.nextActions?.get(0)?.enable ?: 0) == 1){
                            findViewById<Button>(R.id.action2_button).setBackgroundResource(R.drawable.accent_yellow_button_bg)
                        }else{
                            findViewById<Button>(R.id.action2_button).setBackgroundResource(R.drawable.gray_disabled_button_bg)
                        }
                        findViewById<Button>(R.id.action2_button).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_add,0,0,0)

                        findViewById<Button>(R.id.action2_button).setOnClickListener {
                            if((data.nextActions?.get(0)?.enable ?: 0) == 1){
                                startActivity(Intent(this, PublishFeelingActivity::class.java).putExtra("activity_id", data.activity?.activity?.id))
                                finish()
                            }else{
                                ToastUtils.showToast("活动还没开始")
                            }
                        }
                    }
                    "CHAT" ->{
                        // Only a button that closes the screen is shown.
                        findViewById<LinearLayout>(R.id.button_layout).visibility = View.VISIBLE

                        findViewById<Button>(R.id.action1_button).visibility = View.GONE

                        findViewById<Button>(R.id.action3_button).visibility = View.GONE

                        findViewById<Button>(R.id.action2_button).visibility = View.VISIBLE
                        findViewById<Button>(R.id.action2_button).text = "先聊一聊"
                        findViewById<Button>(R.id.action2_button).setOnClickListener {
                            finish()
                        }
                    }
                    "ACCEPTINVITE" ->{
                        // action2 is made visible here with no new text or listener, so it keeps
                        // whatever the layout or an earlier bind gave it.
                        findViewById<LinearLayout>(R.id.button_layout).visibility = View.VISIBLE

                        findViewById<Button>(R.id.action1_button).visibility = View.VISIBLE
                        findViewById<Button>(R.id.action1_button).text = "接受邀请"
                        findViewById<Button>(R.id.action1_button).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                        findViewById<Button>(R.id.action1_button).setOnClickListener {
                            inviteViewModel.updateInviteStatus(data.invite?.id!!, "ACCEPTED")

                            if(findViewById<CheckBox>(R.id.check_box).isChecked){
                                activityViewModel.cancelActivity(data.activity?.activity?.id!!)
                            }
                        }

                        findViewById<Button>(R.id.action2_button).visibility = View.VISIBLE

                        findViewById<Button>(R.id.action3_button).visibility = View.GONE
                    }
                    else -> {
                        // An unrecognised single action is logged through Logger before the row is
                        // hidden.
                        Logger.d(data.nextActions?.get(0)?.action)
                        findViewById<LinearLayout>(R.id.button_layout).visibility = View.GONE
                    }
                }

            }
            // With no actions, the status message goes into the tip text and the button row is
            // hidden.
            0 -> {
                findViewById<LinearLayout>(R.id.button_layout).visibility = View.GONE
                findViewById<LinearLayout>(R.id.activity_follow_layout).visibility = View.GONE
                findViewById<TextView>(R.id.invite_tip_text).visibility = View.VISIBLE
                findViewById<TextView>(R.id.invite_tip_text).text = data.statusMsg
            }
            else -> {
                // Any other count hides the row. This includes a null nextActions, whose size is
                // null and matches no numbered branch.
                findViewById<LinearLayout>(R.id.button_layout).visibility = View.GONE
            }
        }

        // The event card is filled for every viewer. Begin and end times are unwrapped with !!, so
        // the detail must carry an activity with both times; false is passed as the third
        // argument.
        findViewById<TextView>(R.id.activity_time_text).text = DateUtils.formatDateRange(
            data.activity?.activity?.beginTime!!,
            data.activity?.activity?.endTime!!,
            false
        )
        // City and venue name are joined by a middle dot with two spaces on each side; null parts
        // print as "null".
        findViewById<TextView>(R.id.activity_venue_text).text = "${data.activity?.venue?.city}  ·  ${data.activity?.venue?.name}"
        if(data.activity?.activity?.coverUrl.isNullOrBlank()){
            findViewById<RoundedImageView>(R.id.activity_cover_image).setImageResource(R.drawable.activity_card_default_image)
        } else {
            // The cover size string is built from the toPx values for 60 and 80 and is passed as
            // both size arguments.
            val size = "${DimenUtils.toPx(60)}x${DimenUtils.toPx(80)}"
            Picasso.get().load(buildThumbnailUrl(data.activity?.activity?.coverUrl!!, size, size)).apply {
                placeholder(R.drawable.activity_card_default_image)
                error(R.drawable.activity_card_default_image)
            }.into(findViewById<RoundedImageView>(R.id.activity_cover_image))
        }
        findViewById<TextView>(R.id.activity_name_text).text = data.activity?.activity?.name
        findViewById<TextView>(R.id.tags_text).text = data.activity?.activity?.showFormatTag()

        // A price is shown only when simulTicket is exactly 1 and ticketStatus is "SOLDOUT" or
        // "ONSALE". Any other status, or a missing price, hides it.
        if(data.activity?.price?.simulTicket == 1){
            when(data.activity?.price?.ticketStatus){
                "SOLDOUT" ->{
                    findViewById<TextView>(R.id.price_text).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_soldout, 0)
                    findViewById<TextView>(R.id.price_text).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.price_text).setTextColor(ContextCompat.getColor(this,R.color.gray_2))
                    // The equality test compares the minPrice and maxPrice properties, while the
                    // text uses the minPrice() and maxPrice() functions. Equal values give one
                    // figure such as "¥80"; otherwise a range such as "¥80 - ¥200".
                    findViewById<TextView>(R.id.price_text).text = if(data.activity?.price?.minPrice == data.activity?.price?.maxPrice) {
                        "¥${data.activity?.price?.minPrice()}"
                    }else{
                        "¥${data.activity?.price?.minPrice()} - ¥${data.activity?.price?.maxPrice()}"
                    }
                }
                "ONSALE" ->{
                    findViewById<TextView>(R.id.price_text).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                    findViewById<TextView>(R.id.price_text).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.price_text).setTextColor(ContextCompat.getColor(this,R.color.black))
                    findViewById<TextView>(R.id.price_text).text = if(data.activity?.price?.minPrice == data.activity?.price?.maxPrice) {
                        "¥${data.activity?.price?.minPrice()}"
                    }else{
                        "¥${data.activity?.price?.minPrice()} - ¥${data.activity?.price?.maxPrice()}"
                    }
                }
                else ->{
                    findViewById<TextView>(R.id.price_text).visibility = View.GONE
                }
            }
        }else{
            findViewById<TextView>(R.id.price_text).visibility = View.GONE
        }

        // The coupon tag is visible only when simulCoupon is exactly 1; null or any other value
        // hides it.
        if(data.activity?.activity?.simulCoupon != 1){
            findViewById<TextView>(R.id.coupon_text).visibility = View.GONE
        }else{
            findViewById<TextView>(R.id.coupon_text).visibility = View.VISIBLE
        }

    }

    /**
     * Creates both view models through getViewModel, registers their observers with this activity
     * as lifecycle owner, and returns them in a list. This is where the two lateinit fields get
     * their values.
     */
    override fun getViewModels(): List<EventViewModel>? {
        val viewModels = ArrayList<EventViewModel>()

        activityViewModel = getViewModel(ActivityViewModel::class.java)
        viewModels.add(activityViewModel)
        // Any message from ActivityViewModel triggers two EventBus posts; in this file, the only
        // call that can produce one is cancelActivity.
        activityViewModel.getMsg().observe(
            this,
            Observer<Msg> {
                // The current activity is unwrapped with !!, so a bound detail with an activity is
                // required. The 5 and 6 are passed through as given.
                EventBus.getDefault().post(ActivityUpdateEvent(5, inviteDetail?.activity!!, null))
                EventBus.getDefault().post(WantGoActivityUpdateEvent(6, null))
            })
        // Errors from ActivityViewModel are only shown as a toast.
        activityViewModel.getError().observe(this, InviteErrorObserver)

        inviteViewModel = getViewModel(InviteViewModel::class.java)
        viewModels.add(inviteViewModel)
        // Every detail emitted, from the first load or a later reload, rebuilds the screen through
        // bindDetail.
        inviteViewModel.getInviteDetail().observe(this,
            Observer<InviteDetail> {
                bindDetail(it)
            })
        inviteViewModel.getMsg().observe(this,
            Observer<Msg> {
                // A toast appears only when the message text is non-null and contains "提醒对方".
                // Every message, shown or not, then causes a reload.
                if(it.msg != null && it.msg?.contains("提醒对方")!!){
                    ToastUtils.showToast("${it.msg}")
                }
                // The reload depends on inviteId, which onCreate fills from the extra or from the
                // parcelled detail.
                inviteViewModel.loadInviteDetail(inviteId!!)
            })
        // InviteViewModel errors are only shown as a toast and leave the screen as it is.
        inviteViewModel.getError().observe(this, InviteFailureObserver)

        return viewModels
    }

    /**
     * The four listener objects are stateless singletons that differ only in their toast text.
     * Each is attached to a ticket badge bought on another platform in one role and branch.
     */
    private object BoughtElsewhereClickListener: View.OnClickListener{
        override fun onClick(v: View?) {
            ToastUtils.showToast("该用户通过线下票务平台购买，暂无法查看电子票")
        }
    }

    private object PurchasedElsewhereClickListener:View.OnClickListener{
        override fun onClick(v: View?) {
            ToastUtils.showToast("该活动通过线下票务平台购买，暂无法查看电子票")
        }
    }

    private object ElsewherePurchaseTipClickListener: View.OnClickListener{
        override fun onClick(v: View?) {
            ToastUtils.showToast("TA已经在别处购买，暂无法查看电子票，多联系TA吧")
        }
    }

    private object ElsewhereTipClickListener: View.OnClickListener{
        override fun onClick(v: View?) {
            ToastUtils.showToast("TA已经在别处购买，你无法查看电子票")
        }
    }

    /**
     * "$t" renders a null value as the text "null", so the toast still shows.
     */
    private object InviteErrorObserver: Observer<Any?>{
        override fun onChanged(t: Any?) {
            ToastUtils.showToast("$t")
        }
    }

    /**
     * Same toast behaviour as the other observer, attached to InviteViewModel errors.
     */
    private object InviteFailureObserver: Observer<Any?>{
        override fun onChanged(t: Any?) {
            ToastUtils.showToast("$t")
        }
    }
}
