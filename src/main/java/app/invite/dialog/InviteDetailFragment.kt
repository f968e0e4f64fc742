/*
 * Shows the detail card of one invitation between two users, built from an InviteDetail that comes
 * in as a fragment argument and is later refreshed through InviteViewModel. All view content
 * except the close button's listener is written by renderInviteDetail. It picks one of three
 * branches from whether the logged-in user sent the invite and whether it was accepted, then fills
 * the shared-interest rows, the action buttons chosen from nextActions, and the activity summary.
 * Each message on InviteViewModel.msg reloads the invite, and each reloaded detail is rendered
 * again, so a status change reaches the screen in two hops. Chat buttons read RongIM history, then
 * call loadPrivateInfo or loadGroupStatus; the privateInfo and groupInfo observers open
 * ChatActivity or a group conversation.
 */
package app.invite.dialog

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import app.base.BaseAndroidXFragment
import app.core.viewmodel.EventViewModel
import app.event.ActivityUpdateEvent
import app.event.BareEvent
import app.event.WantGoActivityUpdateEvent
import app.util.log.LogPrinter
import app.storage.LoginAccountPrefs
import app.storage.SimulDataPrefs
import app.util.DateUtils
import app.util.DimenUtils
import app.util.NavigationRouter
import app.util.ToastUtils
import app.util.buildThumbnailUrl
import app.viewmodel.ActivityViewModel
import app.viewmodel.GroupViewModel
import app.viewmodel.InviteViewModel
import com.makeramen.roundedimageview.RoundedImageView
import com.fenlatro.simul.R
import com.fenlatro.simul.model.Group
import com.fenlatro.simul.model.GroupInfo
import com.fenlatro.simul.model.InviteDetail
import com.fenlatro.simul.rc.RcUserExtraSet
import com.fenlatro.simul.view.activity.ActivityDetailActivity
import com.fenlatro.simul.view.chat.ChatActivity
import com.fenlatro.simul.view.publish.PublishFeelingActivity
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView
import io.rong.imkit.RongIM
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message
import org.greenrobot.eventbus.EventBus

/**
 * The inviteDetail field is the state shared by the render code, the click handlers and the
 * LiveData observers. Observers reload the invite by its id and pick the chat peer from its user
 * ids long after the first render, so it must hold a detail with a non-null invite whenever those
 * observers fire.
 */
class InviteDetailFragment : BaseAndroidXFragment() {
    /**
     * These three are lateinit and are assigned only inside getViewModelList, so every click
     * handler and observer that touches them needs that method to have run first.
     */
    private lateinit var inviteViewModel: InviteViewModel
    private lateinit var activityViewModel: ActivityViewModel
    /**
     * Typed as GroupViewModel but used for both private and group chat lookups: lastMsg,
     * privateInfo and groupInfo are all observed on it.
     */
    private lateinit var chatViewModel: GroupViewModel

    /**
     * Set from the argument bundle in onCreate and replaced by every InviteViewModel.inviteDetail
     * emission. It stays null only when the fragment was created without an "invite_detail"
     * argument.
     */
    private var inviteDetail:InviteDetail?=null
    /**
     * Resolved through requireContext on every read, so it throws if used while the fragment is
     * not attached to a context.
     */
    private val mContext get() = requireContext()

    companion object{
        // Packs the detail as a Parcelable under the key "invite_detail", the same key onCreate
        // reads back, so the two must be changed together.
        fun newInstance(inviteDetail:InviteDetail):InviteDetailFragment{
            val fragment = InviteDetailFragment()
            val bundle =Bundle()
            bundle.putParcelable("invite_detail",inviteDetail)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Creates the three view models in turn, adds each to the returned list and wires their
     * LiveData to this fragment as lifecycle owner. Each observer either re-renders, reloads the
     * invite, or moves on to another screen.
     */
    override fun getViewModelList(): MutableList<EventViewModel>? {
        val list = ArrayList<EventViewModel>()

        activityViewModel = getViewModel(ActivityViewModel::class.java)
        list.add(activityViewModel)
        // Fires for any message on the activity view model. It posts an ActivityUpdateEvent
        // carrying the current activity and a WantGoActivityUpdateEvent, and it needs
        // inviteDetail.activity to be non-null when a message arrives.
        activityViewModel.msg.observe(this){
            EventBus.getDefault().post(ActivityUpdateEvent(5, inviteDetail?.activity!!, null))
            EventBus.getDefault().post(WantGoActivityUpdateEvent(6,null))
        }
        activityViewModel.error.observe(this, ErrorToastObserverOne)

        inviteViewModel = getViewModel(InviteViewModel::class.java)
        list.add(inviteViewModel)
        // Stores the fresh detail first so later observers and click handlers read the same data
        // that was just rendered.
        inviteViewModel.inviteDetail.observe(this){
            inviteDetail = it
            renderInviteDetail(it)
        }
        // A toast is shown only when the message text contains "提醒对方" ("remind the other party").
        // All other messages are silent, but every message still causes a reload.
        inviteViewModel.msg.observe(this){
            if(it.msg?.contains("提醒对方") == true){
                ToastUtils.showToast("${it.msg}")
            }
            // Reloads by the id of the stored invite, which feeds the inviteDetail observer above
            // and so re-renders the whole card.
            inviteViewModel.loadInviteDetail(inviteDetail?.invite?.id!!)
        }
        inviteViewModel.error.observe(this, ErrorToastObserverTwo)

        chatViewModel = getViewModel(GroupViewModel::class.java)
        list.add(chatViewModel)
        // The peer is whichever side of the invite is not the logged-in user. Example: logged-in
        // id 7, inviteUserId 7 and invitedUserId 9 give 9, and logged-in id 9 gives 7.
        chatViewModel.lastMsg.observe(this){
            val id = if (inviteDetail?.invite?.inviteUserId==LoginAccountPrefs.getUser()?.id){
                inviteDetail?.invite?.invitedUserId
            } else{
                inviteDetail?.invite?.inviteUserId
            }
            chatViewModel.loadPrivateInfo(id!!)
        }
        // Registers the peer with RcUserExtraSet before opening ChatActivity, so the chat screen
        // starts with that user's info already set. The "user_id" extra carries the same user's
        // id.
        chatViewModel.privateInfo.observe(this){
            RcUserExtraSet.setUserInfo(it.user!!)
            this.startActivity(
                Intent(mContext, ChatActivity::class.java).putExtra("user_id", it.user?.id)
            )
            // Posted after each navigation away from this card, the same as the other handlers
            // that start another screen.
            EventBus.getDefault().post(BareEvent(0,null))
        }
        // Wraps the one GroupInfo it receives in a new list and overwrites the activity's groups
        // with it. Element 0 of that list is therefore always the group just received.
        chatViewModel.groupInfo.observe(this){
            val groups = ArrayList<GroupInfo>()
            groups.add(it)
            inviteDetail?.activity?.groups = groups
            startGroupConversation(inviteDetail?.activity?.groups!![0].group)
            EventBus.getDefault().post(BareEvent(0,null))
        }
        chatViewModel.error.observe(this, ErrorToastObserverThree)
        return list
    }

    /**
     * Restores the detail passed to newInstance. With no arguments, inviteDetail stays null and
     * onViewCreated renders nothing until the view model emits.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
              inviteDetail = it.getParcelable("invite_detail")
        }
    }

    /**
     * Inflates fragment_invite_detail. renderInviteDetail later looks up every view by id in this
     * layout.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_invite_detail, container, false)
    }

    /**
     * Rendering must wait until this point, because renderInviteDetail reaches every view through
     * requireView, which throws before onCreateView has returned a view.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ImageView>(R.id.close_image).setOnClickListener(PostDismissClickListener)
        // Shows the argument copy right away; a later inviteDetail emission renders over it.
        inviteDetail?.let {
            renderInviteDetail(it)
        }
    }

    /**
     * Writes the whole card from one InviteDetail in four passes: the invite section for the
     * viewer's role, the shared-interest rows, the action buttons from nextActions, and the
     * activity block. Views keep any state a pass does not set. Listeners and visibilities from an
     * earlier render stay in place unless a later pass overwrites them. The activity block needs
     * beginTime, endTime and, when a cover exists, coverUrl to be non-null.
     */
    fun renderInviteDetail(it: InviteDetail?) {
        // The viewer is the inviter when ids match. If both the inviteUser id and the logged-in id
        // are null, they compare equal too and this branch is taken.
        if (it?.inviteUser?.id == LoginAccountPrefs.getUser()?.id){
            requireView().findViewById<LinearLayout>(R.id.not_accept_layout).visibility= View.GONE
            requireView().findViewById<LinearLayout>(R.id.accept_layout).visibility= View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.activity_follow_layout).visibility= View.GONE
            requireView().findViewById<TextView>(R.id.invite_tip_text).visibility= View.VISIBLE
            requireView().findViewById<TextView>(R.id.invite_tip_text).text=it?.statusMsg

            // Null, empty and whitespace-only URLs all fall back to the default avatar without a
            // network load.
            if (it?.inviteUser?.avatarUrl.isNullOrBlank()) {
                requireView().findViewById<CircleImageView>(R.id.invite_avatar_image).setImageResource(
                    R.drawable.base_drawable_avatar_default
                )
            } else {
                // The size string is the same number on both sides of "x". For example, if
                // DimenUtils.dp(50) returned 150, the string would be "150x150", passed as both
                // buildThumbnailUrl arguments.
                val size = StringBuilder("${DimenUtils.dp(50)}")
                    .append("x")
                    .append("${DimenUtils.dp(50)}")
                    .toString()
                // Picasso shows the default avatar while loading and keeps it if the load fails.
                Picasso.get().load(
                    it?.inviteUser?.avatarUrl()!!.buildThumbnailUrl(
                        size,
                        size
                    )
                )
                    .placeholder(R.drawable.base_drawable_avatar_default)
                    .error(R.drawable.base_drawable_avatar_default)
                    .into(requireView().findViewById<CircleImageView>(R.id.invite_avatar_image))
            }
            // toString on a nullable nickname means a missing nickname is shown as the text
            // "null".
            requireView().findViewById<TextView>(R.id.invite_nickname_text).text=it?.inviteUser?.nickname.toString()
            // The invite word is wrapped in curly quotes; a null word becomes the text "null"
            // inside them.
            requireView().findViewById<TextView>(R.id.invite_word_text).text="“" + it?.invite?.inviteWord + "”"
            //邀请人买票状态
            when(it?.invite?.inviteTicketStatus){
                // Status 1 shows "已购买" (bought). Every other value, including null, goes to the
                // "购买" (buy) styling below.
                1->{
                    requireView().findViewById<TextView>(R.id.invite_2_text).text="已购买"
                    // Only the exact platform string "SIMUL" gets the green bought styling. Any
                    // other platform, and null, gets the neutral style with a left platform icon,
                    // a right arrow and a click listener.
                    when(it?.invite?.inviteTicketPlatform){
                        "SIMUL"->{
                            requireView().findViewById<TextView>(R.id.invite_2_text).setBackgroundResource(R.drawable.base_shape_round_corner_12dp_solid_ebf7f2)
                            requireView().findViewById<TextView>(R.id.invite_2_text).setTextColor(ContextCompat.getColor(mContext, R.color.base_color_1fc88a))
                            requireView().findViewById<TextView>(R.id.invite_2_text).setCompoundDrawablesWithIntrinsicBounds(R.drawable.invite_ic_bought_green,0,0,0)
                        }
                        else->{
                            requireView().findViewById<TextView>(R.id.invite_2_text).setBackgroundResource(R.drawable.base_shape_round_corner_12dp_solid_f8f8f9)
                            requireView().findViewById<TextView>(R.id.invite_2_text).setTextColor(ContextCompat.getColor(mContext, R.color.base_color_444545))
                            requireView().findViewById<TextView>(R.id.invite_2_text).setCompoundDrawablesWithIntrinsicBounds(R.drawable.invite_ic_other_platform,0,R.drawable.invite_ic_arrow,0)
                            // The listener is set only in this branch and never cleared elsewhere,
                            // so it survives a later render that changes the status.
                            requireView().findViewById<TextView>(R.id.invite_2_text).setOnClickListener(BoughtElsewhereClickListener)
                        }
                    }
                }
                else->{
                    // Clears both compound drawables so icons from an earlier bought render do not
                    // remain.
                    requireView().findViewById<TextView>(R.id.invite_2_text).text="购买"
                    requireView().findViewById<TextView>(R.id.invite_2_text).setBackgroundResource(R.drawable.base_shape_round_corner_12dp_solid_f8f8f9)
                    requireView().findViewById<TextView>(R.id.invite_2_text).setTextColor(ContextCompat.getColor(mContext, R.color.base_color_aeafaf))
                    requireView().findViewById<TextView>(R.id.invite_2_text).setCompoundDrawablesWithIntrinsicBounds(0,0,0,0)
                }
            }

            // Feeling status 1 reuses the green bought styling; every other value uses the grey
            // style.
            when(it?.invite?.inviteFeelingStatus){
                1->{
                    requireView().findViewById<TextView>(R.id.invite_3_text).text="已感受"

                    requireView().findViewById<TextView>(R.id.invite_3_text).setBackgroundResource(R.drawable.base_shape_round_corner_12dp_solid_ebf7f2)
                    requireView().findViewById<TextView>(R.id.invite_3_text).setTextColor(ContextCompat.getColor(mContext, R.color.base_color_1fc88a))
                    requireView().findViewById<TextView>(R.id.invite_3_text).setCompoundDrawablesWithIntrinsicBounds(R.drawable.invite_ic_bought_green,0,0,0)

                }
                else->{
                    requireView().findViewById<TextView>(R.id.invite_3_text).text="感受"

                    requireView().findViewById<TextView>(R.id.invite_3_text).setBackgroundResource(R.drawable.base_shape_round_corner_12dp_solid_f8f8f9)
                    requireView().findViewById<TextView>(R.id.invite_3_text).setTextColor(ContextCompat.getColor(mContext, R.color.base_color_aeafaf))
                    requireView().findViewById<TextView>(R.id.invite_3_text).setCompoundDrawablesWithIntrinsicBounds(0,0,0,0)
                }
            }
            // The same avatar loading as above, applied to the invited user's image view.
            if (it?.invitedUser?.avatarUrl.isNullOrBlank()) {
                requireView().findViewById<CircleImageView>(R.id.invited_avatar_image).setImageResource(
                    R.drawable.base_drawable_avatar_default
                )
            } else {
                val sizeInviteUser = StringBuilder("${DimenUtils.dp(50)}")
                    .append("x")
                    .append("${DimenUtils.dp(50)}")
                    .toString()
                Picasso.get().load(
                    it?.invitedUser?.avatarUrl()!!.buildThumbnailUrl(
                        sizeInviteUser,
                        sizeInviteUser
                    )
                )
                    .placeholder(R.drawable.base_drawable_avatar_default)
                    .error(R.drawable.base_drawable_avatar_default)
                    .into(requireView().findViewById<CircleImageView>(R.id.invited_avatar_image))
            }
            // The invited user's name, shown as the text "null" when it is missing, the same as
            // the inviter's name.
            requireView().findViewById<TextView>(R.id.invited_nickname_text).text=it?.invitedUser?.nickname.toString()

            // Mirrors the inviter's ticket block for the invited user, using the invited-side
            // fields and views.
            when(it?.invite?.invitedTicketStatus){//1:已购买
                1->{
                    requireView().findViewById<TextView>(R.id.invited_2_text).text="已购买"
                    when(it?.invite?.invitedTicketPlatform){
                        "SIMUL"->{
                            requireView().findViewById<TextView>(R.id.invited_2_text).setBackgroundResource(R.drawable.base_shape_round_corner_12dp_solid_ebf7f2)
                            requireView().findViewById<TextView>(R.id.invited_2_text).setTextColor(ContextCompat.getColor(mContext, R.color.base_color_1fc88a))
                            requireView().findViewById<TextView>(R.id.invited_2_text).setCompoundDrawablesWithIntrinsicBounds(R.drawable.invite_ic_bought_green,0,0,0)
                        }
                        else->{
                            requireView().findViewById<TextView>(R.id.invited_2_text).setBackgroundResource(R.drawable.base_shape_round_corner_12dp_solid_f8f8f9)
                            requireView().findViewById<TextView>(R.id.invited_2_text).setTextColor(ContextCompat.getColor(mContext, R.color.base_color_444545))
                            requireView().findViewById<TextView>(R.id.invited_2_text).setCompoundDrawablesWithIntrinsicBounds(R.drawable.invite_ic_other_platform,0,R.drawable.invite_ic_arrow,0)
                            // As on the inviter side, this listener is only ever added, never
                            // removed.
                            requireView().findViewById<TextView>(R.id.invited_2_text).setOnClickListener(AuthorElsewhereClickListener)
                        }
                    }
                }
                else->{
                    requireView().findViewById<TextView>(R.id.invited_2_text).text="购买"

                    requireView().findViewById<TextView>(R.id.invited_2_text).setBackgroundResource(R.drawable.base_shape_round_corner_12dp_solid_f8f8f9)
                    requireView().findViewById<TextView>(R.id.invited_2_text).setTextColor(ContextCompat.getColor(mContext, R.color.base_color_aeafaf))
                    requireView().findViewById<TextView>(R.id.invited_2_text).setCompoundDrawablesWithIntrinsicBounds(0,0,0,0)
                }
            }

            // Invited-side feeling status, styled the same way as the inviter's.
            when(it?.invite?.invitedFeelingStatus){
                1->{
                    requireView().findViewById<TextView>(R.id.invited_3_text).text="已感受"

                    requireView().findViewById<TextView>(R.id.invited_3_text).setBackgroundResource(R.drawable.base_shape_round_corner_12dp_solid_ebf7f2)
                    requireView().findViewById<TextView>(R.id.invited_3_text).setTextColor(ContextCompat.getColor(mContext, R.color.base_color_1fc88a))
                    requireView().findViewById<TextView>(R.id.invited_3_text).setCompoundDrawablesWithIntrinsicBounds(R.drawable.invite_ic_bought_green,0,0,0)
                }
                else->{
                    requireView().findViewById<TextView>(R.id.invited_3_text).text="感受"

                    requireView().findViewById<TextView>(R.id.invited_3_text).setBackgroundResource(R.drawable.base_shape_round_corner_12dp_solid_f8f8f9)
                    requireView().findViewById<TextView>(R.id.invited_3_text).setTextColor(ContextCompat.getColor(mContext, R.color.base_color_aeafaf))
                    requireView().findViewById<TextView>(R.id.invited_3_text).setCompoundDrawablesWithIntrinsicBounds(0,0,0,0)
                }
            }
            //用户是否接受邀请
            when(it?.invite?.inviteAccepted){
                // Only the value 1 counts as accepted; null and every other value show the waiting
                // state.
                1->{
                    requireView().findViewById<TextView>(R.id.invited_state_text).text="我已接受邀请"
                    // Uses the framework black constant rather than a color resource, unlike the
                    // grey waiting state.
                    requireView().findViewById<TextView>(R.id.invited_state_text).setTextColor(Color.BLACK)
                    requireView().findViewById<TextView>(R.id.invited_1_text).text="已接受"
                    requireView().findViewById<TextView>(R.id.invited_1_text).setTextColor(ContextCompat.getColor(mContext, R.color.base_color_1fc88a))
                    requireView().findViewById<TextView>(R.id.invited_1_text).setBackgroundResource(R.drawable.base_shape_round_corner_12dp_solid_ebf7f2)
                    requireView().findViewById<TextView>(R.id.invited_1_text).setCompoundDrawablesWithIntrinsicBounds(R.drawable.invite_ic_bought_green,0,0,0)
                }
                else->{
                    // "等待接受邀请" (waiting for acceptance) in grey, with a neutral "接受" chip and no
                    // icon.
                    requireView().findViewById<TextView>(R.id.invited_state_text).text="等待接受邀请"
                    requireView().findViewById<TextView>(R.id.invited_state_text).setTextColor(ContextCompat.getColor(mContext, R.color.base_color_8e8b8b))
                    requireView().findViewById<TextView>(R.id.invited_1_text).text="接受"
                    requireView().findViewById<TextView>(R.id.invited_1_text).setTextColor(ContextCompat.getColor(mContext, R.color.base_color_aeafaf))
                    requireView().findViewById<TextView>(R.id.invited_1_text).setBackgroundResource(R.drawable.base_shape_round_corner_12dp_solid_f8f8f9)
                    requireView().findViewById<TextView>(R.id.invited_1_text).setCompoundDrawablesWithIntrinsicBounds(0,0,0,0)
                }
            }
        }else{
            // The viewer is the invited user, or anyone who is not the inviter. Once accepted,
            // they get the same accept_layout as the inviter.
            if (it?.invite?.inviteAccepted==1){
                requireView().findViewById<LinearLayout>(R.id.not_accept_layout).visibility= View.GONE
                requireView().findViewById<LinearLayout>(R.id.accept_layout).visibility= View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.activity_follow_layout).visibility= View.GONE
                requireView().findViewById<TextView>(R.id.invite_tip_text).visibility= View.VISIBLE
                // statusMsg is shown in the tip line here, as in the inviter branch.
                requireView().findViewById<TextView>(R.id.invite_tip_text).text=it?.statusMsg
                if (it?.inviteUser?.avatarUrl.isNullOrBlank()) {
                    requireView().findViewById<CircleImageView>(R.id.invite_avatar_image).setImageResource(
                        R.drawable.base_drawable_avatar_default
                    )
                } else {
                    val size = StringBuilder("${DimenUtils.dp(50)}")
                        .append("x")
                        .append("${DimenUtils.dp(50)}")
                        .toString()
                    Picasso.get().load(
                        it?.inviteUser?.avatarUrl()!!.buildThumbnailUrl(
                            size,
                            size
                        )
                    )
                        .placeholder(R.drawable.base_drawable_avatar_default)
                        .error(R.drawable.base_drawable_avatar_default)
                        .into(requireView().findViewById<CircleImageView>(R.id.invite_avatar_image))
                }
                requireView().findViewById<TextView>(R.id.invite_nickname_text).text=it?.inviteUser?.nickname.toString()
                requireView().findViewById<TextView>(R.id.invite_word_text).text="“" + it?.invite?.inviteWord + "”"

                // This branch runs only when inviteAccepted is 1, so the acceptance chip is always
                // set to accepted. invited_state_text is never written here and keeps whatever it
                // held before.
                requireView().findViewById<TextView>(R.id.invited_1_text).text="已接受"
                requireView().findViewById<TextView>(R.id.invited_1_text).setBackgroundResource(R.drawable.base_shape_round_corner_12dp_solid_ebf7f2)
                requireView().findViewById<TextView>(R.id.invited_1_text).setTextColor(ContextCompat.getColor(mContext, R.color.base_color_1fc88a))
                requireView().findViewById<TextView>(R.id.invited_1_text).setCompoundDrawablesWithIntrinsicBounds(R.drawable.invite_ic_bought_green,0,0,0)
                //邀请人买票状态
                when(it?.invite?.inviteTicketStatus){
                    // Same ticket rules as the inviter branch: 1 is bought, and the platform
                    // decides green versus neutral.
                    1->{
                        requireView().findViewById<TextView>(R.id.invite_2_text).text="已购买"
                        // A non-matching or null platform gets the other-platform icon and arrow;
                        // only this branch adds a click listener.
                        when(it?.invite?.inviteTicketPlatform){
                            "SIMUL"->{
                                requireView().findViewById<TextView>(R.id.invite_2_text).setBackgroundResource(R.drawable.base_shape_round_corner_12dp_solid_ebf7f2)
                                requireView().findViewById<TextView>(R.id.invite_2_text).setTextColor(ContextCompat.getColor(mContext, R.color.base_color_1fc88a))
                                requireView().findViewById<TextView>(R.id.invite_2_text).setCompoundDrawablesWithIntrinsicBounds(R.drawable.invite_ic_bought_green,0,0,0)
                            }
                            else->{
                                requireView().findViewById<TextView>(R.id.invite_2_text).setBackgroundResource(R.drawable.base_shape_round_corner_12dp_solid_f8f8f9)
                                requireView().findViewById<TextView>(R.id.invite_2_text).setTextColor(ContextCompat.getColor(mContext, R.color.base_color_444545))
                                requireView().findViewById<TextView>(R.id.invite_2_text).setCompoundDrawablesWithIntrinsicBounds(R.drawable.invite_ic_other_platform,0,R.drawable.invite_ic_arrow,0)
                                requireView().findViewById<TextView>(R.id.invite_2_text).setOnClickListener(AuthorElsewhereAltClickListener)
                            }
                        }
                    }
                    else->{
                        requireView().findViewById<TextView>(R.id.invite_2_text).text="购买"
                        requireView().findViewById<TextView>(R.id.invite_2_text).setBackgroundResource(R.drawable.base_shape_round_corner_12dp_solid_f8f8f9)
                        requireView().findViewById<TextView>(R.id.invite_2_text).setTextColor(ContextCompat.getColor(mContext, R.color.base_color_aeafaf))
                        requireView().findViewById<TextView>(R.id.invite_2_text).setCompoundDrawablesWithIntrinsicBounds(0,0,0,0)
                    }
                }

                // The inviter's feeling chip, with the same two-way styling as in the inviter
                // branch.
                when(it?.invite?.inviteFeelingStatus){
                    1->{
                        requireView().findViewById<TextView>(R.id.invite_3_text).text="已感受"

                        requireView().findViewById<TextView>(R.id.invite_3_text).setBackgroundResource(R.drawable.base_shape_round_corner_12dp_solid_ebf7f2)
                        requireView().findViewById<TextView>(R.id.invite_3_text).setTextColor(ContextCompat.getColor(mContext, R.color.base_color_1fc88a))
                        requireView().findViewById<TextView>(R.id.invite_3_text).setCompoundDrawablesWithIntrinsicBounds(R.drawable.invite_ic_bought_green,0,0,0)

                    }
                    else->{
                        requireView().findViewById<TextView>(R.id.invite_3_text).text="感受"

                        requireView().findViewById<TextView>(R.id.invite_3_text).setBackgroundResource(R.drawable.base_shape_round_corner_12dp_solid_f8f8f9)
                        requireView().findViewById<TextView>(R.id.invite_3_text).setTextColor(ContextCompat.getColor(mContext, R.color.base_color_aeafaf))
                        requireView().findViewById<TextView>(R.id.invite_3_text).setCompoundDrawablesWithIntrinsicBounds(0,0,0,0)
                    }
                }

                // The invited user's avatar, with the same blank-URL fallback.
                if (it?.invitedUser?.avatarUrl.isNullOrBlank()) {
                    requireView().findViewById<CircleImageView>(R.id.invited_avatar_image).setImageResource(
                        R.drawable.base_drawable_avatar_default
                    )
                } else {
                    val sizeInviteUser = StringBuilder("${DimenUtils.dp(50)}")
                        .append("x")
                        .append("${DimenUtils.dp(50)}")
                        .toString()
                    Picasso.get().load(
                        it?.invitedUser?.avatarUrl()!!.buildThumbnailUrl(
                            sizeInviteUser,
                            sizeInviteUser
                        )
                    )
                        .placeholder(R.drawable.base_drawable_avatar_default)
                        .error(R.drawable.base_drawable_avatar_default)
                        .into(requireView().findViewById<CircleImageView>(R.id.invited_avatar_image))
                }
                requireView().findViewById<TextView>(R.id.invited_nickname_text).text=it?.invitedUser?.nickname.toString()
                // The invited user's ticket chip, with the same rules as above.
                when(it?.invite?.invitedTicketStatus){//1:已购买
                    1->{
                        requireView().findViewById<TextView>(R.id.invited_2_text).text="已购买"
                        when(it?.invite?.invitedTicketPlatform){
                            "SIMUL"->{
                                requireView().findViewById<TextView>(R.id.invited_2_text).setBackgroundResource(R.drawable.base_shape_round_corner_12dp_solid_ebf7f2)
                                requireView().findViewById<TextView>(R.id.invited_2_text).setTextColor(ContextCompat.getColor(mContext, R.color.base_color_1fc88a))
                                requireView().findViewById<TextView>(R.id.invited_2_text).setCompoundDrawablesWithIntrinsicBounds(R.drawable.invite_ic_bought_green,0,0,0)
                            }
                            else->{
                                requireView().findViewById<TextView>(R.id.invited_2_text).setBackgroundResource(R.drawable.base_shape_round_corner_12dp_solid_f8f8f9)
                                requireView().findViewById<TextView>(R.id.invited_2_text).setTextColor(ContextCompat.getColor(mContext, R.color.base_color_444545))
                                requireView().findViewById<TextView>(R.id.invited_2_text).setCompoundDrawablesWithIntrinsicBounds(R.drawable.invite_ic_other_platform,0,R.drawable.invite_ic_arrow,0)
                                requireView().findViewById<TextView>(R.id.invited_2_text).setOnClickListener(BoughtElsewhereAltClickListener)
                            }
                        }
                    }
                    else->{
                        requireView().findViewById<TextView>(R.id.invited_2_text).text="购买"

                        requireView().findViewById<TextView>(R.id.invited_2_text).setBackgroundResource(R.drawable.base_shape_round_corner_12dp_solid_f8f8f9)
                        requireView().findViewById<TextView>(R.id.invited_2_text).setTextColor(ContextCompat.getColor(mContext, R.color.base_color_aeafaf))
                        requireView().findViewById<TextView>(R.id.invited_2_text).setCompoundDrawablesWithIntrinsicBounds(0,0,0,0)
                    }
                }

                // The invited user's feeling chip, set here the same way as in the inviter branch.
                when(it?.invite?.invitedFeelingStatus){
                    1->{
                        requireView().findViewById<TextView>(R.id.invited_3_text).text="已感受"

                        requireView().findViewById<TextView>(R.id.invited_3_text).setBackgroundResource(R.drawable.base_shape_round_corner_12dp_solid_ebf7f2)
                        requireView().findViewById<TextView>(R.id.invited_3_text).setTextColor(ContextCompat.getColor(mContext, R.color.base_color_1fc88a))
                        requireView().findViewById<TextView>(R.id.invited_3_text).setCompoundDrawablesWithIntrinsicBounds(R.drawable.invite_ic_bought_green,0,0,0)
                    }
                    else->{
                        requireView().findViewById<TextView>(R.id.invited_3_text).text="感受"

                        requireView().findViewById<TextView>(R.id.invited_3_text).setBackgroundResource(R.drawable.base_shape_round_corner_12dp_solid_f8f8f9)
                        requireView().findViewById<TextView>(R.id.invited_3_text).setTextColor(ContextCompat.getColor(mContext, R.color.base_color_aeafaf))
                        requireView().findViewById<TextView>(R.id.invited_3_text).setCompoundDrawablesWithIntrinsicBounds(0,0,0,0)
                    }
                }

            }else{
                // Not accepted and not the inviter: the accept section is swapped for
                // not_accept_layout with the follow row. The tip text is hidden here, though the
                // zero-action case further down can show it again.
                requireView().findViewById<LinearLayout>(R.id.not_accept_layout).visibility= View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.accept_layout).visibility= View.GONE
                requireView().findViewById<LinearLayout>(R.id.activity_follow_layout).visibility= View.VISIBLE
                requireView().findViewById<TextView>(R.id.invite_tip_text).visibility= View.GONE


                // This branch shows the inviter in avatar_image and nickname_text, not the
                // invite_* views used by the other branches.
                if (it?.inviteUser?.avatarUrl.isNullOrBlank()) {
                    requireView().findViewById<CircleImageView>(R.id.avatar_image).setImageResource(
                        R.drawable.base_drawable_avatar_default
                    )
                } else {
                    val size = StringBuilder("${DimenUtils.dp(50)}")
                        .append("x")
                        .append("${DimenUtils.dp(50)}")
                        .toString()
                    Picasso.get().load(
                        it?.inviteUser?.avatarUrl()!!.buildThumbnailUrl(
                            size,
                            size
                        )
                    )
                        .placeholder(R.drawable.base_drawable_avatar_default)
                        .error(R.drawable.base_drawable_avatar_default)
                        .into(requireView().findViewById<CircleImageView>(R.id.avatar_image))
                }

                requireView().findViewById<TextView>(R.id.nickname_text).text=it?.inviteUser?.nickname.toString()

                // The lambda captures this render's detail, so a tap opens the inviter's profile
                // as it was when the card was drawn. A null type is passed as the text "null".
                requireView().findViewById<FrameLayout>(R.id.user_profile_layout).setOnClickListener { _ ->
                    NavigationRouter.openProfile(
                        this.activity,
                        it?.inviteUser?.type.toString(),
                        it?.inviteUser?.id,
                        it?.inviteUser?.entityId
                    )
                }
            }
        }
        // The empty picture shows only when all six relation signals are absent. Null counts are
        // treated as 0, and null lists as empty.
        if ((it?.userRelation?.commonExp?.commonActivityCount ?: 0)==0&&(it?.userRelation?.commonTag?.commonTagCount ?: 0)==0
            &&it?.userRelation?.lastActivity==null&&it?.userRelation?.followBUsers.isNullOrEmpty()
            &&it?.userRelation?.commonFollowBUsers.isNullOrEmpty()&&it?.userRelation?.honorUsers.isNullOrEmpty()){
            requireView().findViewById<ImageView>(R.id.empty_common_image).visibility= View.VISIBLE
        }else{
            requireView().findViewById<ImageView>(R.id.empty_common_image).visibility= View.GONE
            // The experience row shows when there is at least one shared activity or a last
            // activity. Which of the two sentences is built depends on the count.
            if ((it?.userRelation?.commonExp?.commonActivityCount ?: 0)>0||it?.userRelation?.lastActivity!=null) {
                requireView().findViewById<LinearLayout>(R.id.common_experience_layout).visibility =
                    View.VISIBLE
                if ((it?.userRelation?.commonExp?.commonActivityCount ?: 0) > 0) {
                    // Index 4 skips the "你们有 " prefix of four characters, so the count onward is
                    // bold. Example: count 3 gives "你们有 3次共同经历" with "3次共同经历" in bold.
                    val commonExperienceSpan =
                        SpannableStringBuilder("你们有 ${it?.userRelation?.commonExp?.commonActivityCount}次共同经历").apply {
                            setSpan(
                                StyleSpan(Typeface.BOLD),
                                4,
                                length,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                        }
                    // The first span is EXCLUSIVE_EXCLUSIVE, so text appended after it does not
                    // become bold.
                    if (it?.userRelation?.lastActivity != null) {
                        commonExperienceSpan.append(
                            "，TA最近一次现场在 ").run {
                            // start is read after the comma clause is appended, so only the date
                            // and activity name are bolded.
                            val start = commonExperienceSpan.length
                            append(
                                "${DateUtils.formatDate(
                                    it?.userRelation?.lastActivity?.beginTime!!,
                                    "yyyy.MM.dd"
                                )}" + " 的 " + "${it?.userRelation?.lastActivity?.name}"
                            )
                            setSpan(
                                StyleSpan(Typeface.BOLD),
                                start,
                                length,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                        }
                    }
                    requireView().findViewById<TextView>(R.id.common_experience_text)
                        .setText(commonExperienceSpan)
                } else {
                    // Reached only when the count is 0, so the condition above guarantees
                    // lastActivity is non-null here.
                    val commonExperienceSpan = SpannableStringBuilder("TA最近一次现场在 ")
                    val start = commonExperienceSpan.length
                    commonExperienceSpan.append(
                        DateUtils.formatDate(
                            it?.userRelation?.lastActivity?.beginTime!!,
                            "yyyy.MM.dd"
                        ) + " 的 " + "${it?.userRelation?.lastActivity?.name}"
                    )
                    // Bold starts after the fixed prefix, covering only the date and activity
                    // name.
                    commonExperienceSpan.setSpan(StyleSpan(Typeface.BOLD), start, commonExperienceSpan.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    requireView().findViewById<TextView>(R.id.common_experience_text)
                        .setText(commonExperienceSpan)
                }
            }else{
                requireView().findViewById<LinearLayout>(R.id.common_experience_layout).visibility = View.GONE
            }
            // Common tags and common follows together make one sentence: tags in bold, then the
            // follow list in plain text. Up to three items of each are listed, and this case never
            // adds "等" (etc.).
            if ((it?.userRelation?.commonTag?.commonTagCount ?: 0)>0&&!it?.userRelation?.commonFollowBUsers.isNullOrEmpty()){
                requireView().findViewById<LinearLayout>(R.id.common_tag_layout).visibility = View.VISIBLE
                val commonSpan = SpannableStringBuilder("你们都喜欢 ").apply {
                    // Each item is followed by "、", and the delete after the loop removes the last
                    // character. That relies on at least one item having been appended, so the
                    // removed character is the trailing separator.
                    it?.userRelation?.commonTag?.commonTags?.take(3)?.forEach {
                        append("${it.name}、")
                    }
                    delete(length - 1, length)
                    // Index 6 is the length of "你们都喜欢 ". Example: tags A, B, C, D give "你们都喜欢
                    // A、B、C", with "A、B、C" bold.
                    setSpan(StyleSpan(Typeface.BOLD), 6, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    // Added after the span is set, so the follow clause and the names after it are
                    // not bold.
                    append("，你们都关注了")
                    it?.userRelation?.commonFollowBUsers?.take(3)?.forEach {
                            append("$it、")
                    }
                    delete(length - 1, length)
                }

                requireView().findViewById<TextView>(R.id.common_tag_text).setText(commonSpan)
            }else if ((it?.userRelation?.commonTag?.commonTagCount ?: 0)>0){
                requireView().findViewById<LinearLayout>(R.id.common_tag_layout).visibility = View.VISIBLE
                val commonSpan = SpannableStringBuilder("你们都喜欢 ").apply {
                    it?.userRelation?.commonTag?.commonTags?.take(3)?.forEach {
                        append("${it.name}、")
                    }
                    delete(length-1,length)
                    // "等" is appended before setSpan, so it is included in the bold range.
                    if ((it?.userRelation?.commonTag?.commonTags?.size ?: 0) > 3) {
                        append("等")
                    }
                    setSpan(StyleSpan(Typeface.BOLD), 6, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }

                requireView().findViewById<TextView>(R.id.common_tag_text).setText(commonSpan)
            }else if (!it?.userRelation?.commonFollowBUsers.isNullOrEmpty()){
                requireView().findViewById<LinearLayout>(R.id.common_tag_layout).visibility = View.VISIBLE
                val commonSpan = SpannableStringBuilder("你们都关注了 ").apply {
                    it?.userRelation?.commonFollowBUsers?.take(3)?.forEach {
                        append("$it、")
                    }
                    delete(length-1,length)
                    if ((it?.userRelation?.commonFollowBUsers?.size ?: 0) > 3) {
                        append("等")
                    }
                    setSpan(StyleSpan(Typeface.BOLD), 7, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }

                requireView().findViewById<TextView>(R.id.common_tag_text).setText(commonSpan)
            }else if (!it?.userRelation?.followBUsers.isNullOrEmpty()){
                requireView().findViewById<LinearLayout>(R.id.common_tag_layout).visibility = View.VISIBLE
                val commonSpan = SpannableStringBuilder("TA关注了 ").apply {
                    it?.userRelation?.followBUsers?.take(3)?.forEach {
                        append("$it、")
                    }
                    delete(length-1,length)
                    if ((it?.userRelation?.followBUsers?.size ?: 0) > 3) {
                        // Unlike the two cases above, the "等" here is padded with spaces, and it
                        // falls inside the bold range because it is appended before setSpan.
                        append(" 等 ")
                    }
                    setSpan(StyleSpan(Typeface.BOLD), 6, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }

                requireView().findViewById<TextView>(R.id.common_tag_text).setText(commonSpan)
            }else{
                requireView().findViewById<LinearLayout>(R.id.common_tag_layout).visibility = View.GONE
            }

            // The honor row depends only on honorUsers. It is toggled independently of the tag and
            // experience rows.
            if (it?.userRelation?.honorUsers.isNullOrEmpty()){
                requireView().findViewById<LinearLayout>(R.id.ming_ren_tang_layout).visibility = View.GONE
            }else{
                requireView().findViewById<LinearLayout>(R.id.ming_ren_tang_layout).visibility = View.VISIBLE
                val mingRenTang = SpannableStringBuilder("TA入选了 ").apply {
                    it?.userRelation?.honorUsers?.take(3)?.forEach {
                        // Each honoree is written as "@nickname、". As above, the trailing
                        // separator is removed after the loop.
                        append("@${it.nickname}、")
                    }
                    delete(length-1,length)
                    // The span is set before " 等 " and "的名人堂" are appended, so only the "@" names
                    // are bold. Example: four honorees give "TA入选了 @a、@b、@c 等 的名人堂".
                    setSpan(StyleSpan(Typeface.BOLD), 6, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    if ((it?.userRelation?.honorUsers?.size ?: 0) > 3) {
                        append(" 等 ")
                    }
                    append("的名人堂")
                }
                requireView().findViewById<TextView>(R.id.ming_ren_tang_text).setText(mingRenTang)
            }

        }

        //action
        when(it?.nextActions?.size){
            // Two actions: the first decides between the accept and record-feeling buttons, and
            // the second adds chat or remind. Both whens run in order, so a button touched by both
            // ends up with the second one's text and listener.
            2->{
                requireView().findViewById<LinearLayout>(R.id.button_layout).visibility=View.VISIBLE
                // An unknown first action hides the whole button row, and the second when never
                // makes the row visible again.
                when(it?.nextActions?.get(0)?.action){
                    "ACCEPTINVITE"-> {
                        requireView().findViewById<Button>(R.id.action1_button).visibility=View.VISIBLE
                        requireView().findViewById<Button>(R.id.action1_button).text="接受邀请"
                        // The lambda captures this render's detail, so it updates the invite id
                        // that was shown when the button was drawn.
                        requireView().findViewById<Button>(R.id.action1_button).setOnClickListener { _ ->
                            inviteViewModel.updateInviteStatus(it?.invite?.id!!,"ACCEPTED")
                            // The checkbox is read at click time, not at render time. When ticked,
                            // the activity details are also requested after the status update.
                            if (requireView().findViewById<CheckBox>(R.id.check_box).isChecked){
                                activityViewModel.loadActivityDetailSimple(it?.activity?.activity?.id!!)
                            }
                        }
                    }
                    "RECORDFEELING"->{
                        requireView().findViewById<Button>(R.id.action1_button).visibility=View.GONE
                        requireView().findViewById<Button>(R.id.action2_button).visibility=View.VISIBLE
                        requireView().findViewById<Button>(R.id.action2_button).text="记录现场感受"
                        // enable is read once at render time. A later render replaces the whole
                        // listener, so the closure always matches the background chosen here.
                        var  enable = it?.nextActions?.get(0)?.enable?:0
                        if (enable==1){
                            requireView().findViewById<Button>(R.id.action2_button).setBackgroundResource(R.drawable.base_button_shape_12dp_filled)
                        }else{
                            requireView().findViewById<Button>(R.id.action2_button).setBackgroundResource(R.drawable.base_button_shape_12dp_aeafaf)
                        }
                        requireView().findViewById<Button>(R.id.action2_button).setCompoundDrawablesWithIntrinsicBounds(R.drawable.invite_ic_feeling,0,0,0)
                        // Only enable 1 opens PublishFeelingActivity; 0 or a missing value shows
                        // the "活动还没开始" (activity not started) toast.
                        requireView().findViewById<Button>(R.id.action2_button).setOnClickListener { _ ->
                            if (enable == 1){
                                startActivity(Intent(mContext, PublishFeelingActivity::class.java).putExtra("activity_id",it?.activity?.activity?.id))
                                EventBus.getDefault().post(BareEvent(0, null))
                            }else{
                                ToastUtils.showToast("活动还没开始")
                            }
                        }
                    }
                    else->{
                        requireView().findViewById<LinearLayout>(R.id.button_layout).visibility=View.GONE
                    }
                }
                // The second action is read from index 1. Any action other than the two handled
                // here hides the button row.
                when(it?.nextActions?.get(1)?.action){
                    "CHAT"->{
                        requireView().findViewById<Button>(R.id.action2_button).visibility=View.VISIBLE
                        requireView().findViewById<Button>(R.id.action2_button).text="先聊一聊"
                        // The "other_login" preference blocks chat with a toast saying the account
                        // is logged in on another client.
                        requireView().findViewById<Button>(R.id.action2_button).setOnClickListener { _ ->
                            if (SimulDataPrefs.getBoolean("other_login",false)){
                                ToastUtils.showToast("该账号已在其他客户端登录，暂不能聊天")
                            }else {
                                // The peer id is picked the same way as in the lastMsg observer.
                                // The call passes -1 and a count of 20, so at most 20 messages
                                // come back.
                                RongIMClient.getInstance().getHistoryMessages(
                                    Conversation.ConversationType.PRIVATE, if (it?.invite?.inviteUserId==LoginAccountPrefs.getUser()?.id){
                                        it?.invite?.invitedUserId
                                    } else{
                                        it?.invite?.inviteUserId
                                    }, -1, 20,
                                    object : RongIMClient.ResultCallback<List<Message>> {
                                        override fun onSuccess(messages: List<Message>) {
                                            // An empty history leads to loadGroupStatus; any
                                            // existing message leads to loadPrivateInfo. Both take
                                            // the peer id resolved again inside the callback.
                                            if (messages.isEmpty()) {
                                                LogPrinter.info("没有历史消息")
                                                chatViewModel.loadGroupStatus(if (it?.invite?.inviteUserId==LoginAccountPrefs.getUser()?.id){
                                                    it?.invite?.invitedUserId!!
                                                } else{
                                                    it?.invite?.inviteUserId!!
                                                })
                                            } else {
                                                LogPrinter.info("有" + messages.size + " 条历史消息")
                                                chatViewModel.loadPrivateInfo(if (it?.invite?.inviteUserId==LoginAccountPrefs.getUser()?.id){
                                                    it?.invite?.invitedUserId!!
                                                } else{
                                                    it?.invite?.inviteUserId!!
                                                })
                                            }
                                        }

                                        // A failed history query is only logged, so the tap has no
                                        // visible effect.
                                        override fun onError(errorCode: RongIMClient.ErrorCode) {
                                            LogPrinter.info(errorCode.value.toString() + "---" + errorCode.message)
                                        }
                                    }
                                )
                            }
                        }
                    }
                    "REMINDTICKET"->{
                        // Tapping sends the "TICKETREMINDED" status. The msg observer then reloads
                        // and re-renders the invite.
                        requireView().findViewById<Button>(R.id.action3_button).visibility=View.VISIBLE
                        requireView().findViewById<Button>(R.id.action3_button).text="提醒TA购买"
                        requireView().findViewById<Button>(R.id.action3_button).setOnClickListener { _ ->
                            inviteViewModel.updateInviteStatus(it?.invite?.id!!,"TICKETREMINDED")
                        }
                    }
                    else->{
                        requireView().findViewById<LinearLayout>(R.id.button_layout).visibility=View.GONE
                    }
                }
            }
            // One action: each case sets the visibility of all three buttons itself, except
            // ACCEPTINVITE and GOTICKET, which leave one button's text or listener from before.
            1->{
                requireView().findViewById<LinearLayout>(R.id.button_layout).visibility=View.VISIBLE
                when(it?.nextActions?.get(0)?.action){
                    "ACCEPTINVITE"->{
                            requireView().findViewById<Button>(R.id.action1_button).visibility=View.VISIBLE
                            requireView().findViewById<Button>(R.id.action1_button).text="接受邀请"
                        // Same accept handling as in the two-action case, with the checkbox read
                        // when the button is pressed.
                        requireView().findViewById<Button>(R.id.action1_button).setOnClickListener { _ ->
                            inviteViewModel.updateInviteStatus(it?.invite?.id!!,"ACCEPTED")
                            if (requireView().findViewById<CheckBox>(R.id.check_box).isChecked){
                                activityViewModel.loadActivityDetailSimple(it?.activity?.activity?.id!!)
                            }
                        }
                        // action2_button is shown without a text or listener, so it keeps whatever
                        // it already had from the layout or an earlier render.
                        requireView().findViewById<Button>(R.id.action2_button).visibility=View.VISIBLE
                        requireView().findViewById<Button>(R.id.action3_button).visibility=View.GONE
                    }
                    "GOTICKET"->{
                            // "立即报名" (sign up now) opens the activity detail screen for this
                            // invite's activity and then posts the BareEvent.
                            requireView().findViewById<Button>(R.id.action1_button).visibility=View.VISIBLE
                            requireView().findViewById<Button>(R.id.action1_button).text="立即报名"
                        requireView().findViewById<Button>(R.id.action1_button).setOnClickListener { _ ->
                            ActivityDetailActivity.start(mContext,it?.activity?.activity?.id,null)
                            EventBus.getDefault().post(BareEvent(0,null))
                        }
                        requireView().findViewById<Button>(R.id.action2_button).visibility=View.GONE
                        requireView().findViewById<Button>(R.id.action3_button).visibility=View.VISIBLE
                        requireView().findViewById<Button>(R.id.action3_button).text="已在别处购买"
                        // The status becomes "TICKETED" only after the positive button of a
                        // confirmation dialog. The dialog says the change cannot be undone.
                        requireView().findViewById<Button>(R.id.action3_button).setOnClickListener { _ ->
                            AlertDialog.Builder(mContext).run {
                                setTitle("你确定已经购买了吗？")
                                setMessage("应约状态修改后不能撤回喔～")
                                // The negative choice is handled by NoOpClickListener.
                                setNegativeButton("暂不", NoOpClickListener)
                                setPositiveButton("确定") { _, _ ->
                                    inviteViewModel.updateInviteStatus(it?.invite?.id!!,"TICKETED")
                                }
                                // run returns the AlertDialog from create(), and show() is then
                                // called on it.
                                create()
                            }.show()
                        }
                    }
                    "CHAT"->{
                            // A single CHAT action hides the other two buttons and sets up the
                            // same history-based chat flow as the two-action case.
                            requireView().findViewById<Button>(R.id.action1_button).visibility=View.GONE
                            requireView().findViewById<Button>(R.id.action3_button).visibility=View.GONE
                            requireView().findViewById<Button>(R.id.action2_button).visibility=View.VISIBLE
                            requireView().findViewById<Button>(R.id.action2_button).text="先聊一聊"
                            // The same "other_login" check and peer resolution as in the
                            // two-action chat button.
                            requireView().findViewById<Button>(R.id.action2_button).setOnClickListener { _ ->
                                if (SimulDataPrefs.getBoolean("other_login",false)){
                                    ToastUtils.showToast("该账号已在其他客户端登录，暂不能聊天")
                                }else {
                                    RongIMClient.getInstance().getHistoryMessages(
                                        Conversation.ConversationType.PRIVATE, if (it?.invite?.inviteUserId==LoginAccountPrefs.getUser()?.id){
                                            it?.invite?.invitedUserId
                                        } else{
                                            it?.invite?.inviteUserId
                                        }, -1, 20,
                                        object : RongIMClient.ResultCallback<List<Message>> {
                                            override fun onSuccess(messages: List<Message>) {
                                                if (messages.isEmpty()) {
                                                    LogPrinter.info("没有历史消息")
                                                    chatViewModel.loadGroupStatus(if (it?.invite?.inviteUserId==LoginAccountPrefs.getUser()?.id){
                                                        it?.invite?.invitedUserId!!
                                                    } else{
                                                        it?.invite?.inviteUserId!!
                                                    })
                                                } else {
                                                    LogPrinter.info("有" + messages.size + " 条历史消息")
                                                    chatViewModel.loadPrivateInfo(if (it?.invite?.inviteUserId==LoginAccountPrefs.getUser()?.id){
                                                        it?.invite?.invitedUserId!!
                                                    } else{
                                                        it?.invite?.inviteUserId!!
                                                    })
                                                }
                                            }

                                            override fun onError(errorCode: RongIMClient.ErrorCode) {
                                                LogPrinter.info(errorCode.value.toString() + "---" + errorCode.message)
                                            }
                                        }
                                    )
                                }
                            }
                    }
                    "RECORDFEELING"->{
                            // Same record-feeling button as in the two-action case, with action1
                            // and action3 hidden.
                            requireView().findViewById<Button>(R.id.action1_button).visibility=View.GONE
                            requireView().findViewById<Button>(R.id.action3_button).visibility=View.GONE
                            requireView().findViewById<Button>(R.id.action2_button).visibility=View.VISIBLE
                            requireView().findViewById<Button>(R.id.action2_button).text="记录现场感受"
                        // The enable flag of the only action, defaulting to 0 when missing.
                        var  enable = it?.nextActions?.get(0)?.enable?:0
                        if (enable==1){
                            requireView().findViewById<Button>(R.id.action2_button).setBackgroundResource(R.drawable.base_button_shape_12dp_filled)
                        }else{
                            requireView().findViewById<Button>(R.id.action2_button).setBackgroundResource(R.drawable.base_button_shape_12dp_aeafaf)
                        }
                        requireView().findViewById<Button>(R.id.action2_button).setCompoundDrawablesWithIntrinsicBounds(R.drawable.invite_ic_feeling,0,0,0)
                        requireView().findViewById<Button>(R.id.action2_button).setOnClickListener { _ ->
                            if (enable == 1){
                                startActivity(Intent(mContext, PublishFeelingActivity::class.java).putExtra("activity_id",it?.activity?.activity?.id))
                                EventBus.getDefault().post(BareEvent(0, null))
                            }else{
                                ToastUtils.showToast("活动还没开始")
                            }
                        }
                    }
                    "REMINDTICKET"->{
                            // Only the remind button stays visible; tapping it sends
                            // "TICKETREMINDED".
                            requireView().findViewById<Button>(R.id.action1_button).visibility=View.GONE
                            requireView().findViewById<Button>(R.id.action2_button).visibility=View.GONE
                            requireView().findViewById<Button>(R.id.action3_button).visibility=View.VISIBLE
                            requireView().findViewById<Button>(R.id.action3_button).text="提醒TA购买"
                            requireView().findViewById<Button>(R.id.action3_button).setOnClickListener { _ ->
                                inviteViewModel.updateInviteStatus(it?.invite?.id!!,"TICKETREMINDED")
                            }
                    }
                    else->{
                        // Unrecognized single actions are logged by name before the row is hidden.
                        LogPrinter.warn(it?.nextActions?.get(0)?.action)
                        requireView().findViewById<LinearLayout>(R.id.button_layout).visibility=View.GONE
                    }
                }
            }
            // With no next action, the button row and the follow row are hidden and statusMsg is
            // shown instead.
            0->{
                // This runs after the invite section, so it overrides the VISIBLE follow row and
                // GONE tip text set in the not-accepted branch.
                requireView().findViewById<LinearLayout>(R.id.button_layout).visibility=View.GONE
                requireView().findViewById<LinearLayout>(R.id.activity_follow_layout).visibility= View.GONE
                requireView().findViewById<TextView>(R.id.invite_tip_text).visibility= View.VISIBLE
                requireView().findViewById<TextView>(R.id.invite_tip_text).text=it?.statusMsg
            }
            else->{
                // Covers a null nextActions list, because its size is then null, and any size
                // above two.
                requireView().findViewById<LinearLayout>(R.id.button_layout).visibility=View.GONE
            }
        }
        //activity
        requireView().findViewById<TextView>(R.id.activity_time_text).text=DateUtils.formatDateRange(it?.activity?.activity?.beginTime!!,it?.activity?.activity?.endTime!!,false)
        // Missing city or venue name values appear as the text "null" around the separator.
        requireView().findViewById<TextView>(R.id.activity_venue_text).text="${it?.activity?.venue?.city}" + "  ·  " + "${it?.activity?.venue?.name}"
        // A blank cover URL uses the default activity background without a network load.
        if (it?.activity?.activity?.coverUrl.isNullOrBlank()) {
            requireView().findViewById<RoundedImageView>(R.id.activity_cover_image).setImageResource(
                R.drawable.base_background_dafult_activity
            )
        } else {
            // Unlike the avatars, the two dimensions differ. For example, dp values of 180 and 240
            // give "180x240", passed as both buildThumbnailUrl arguments.
            val size = StringBuilder("${DimenUtils.dp(60)}")
                .append("x")
                .append("${DimenUtils.dp(80)}")
                .toString()
            Picasso.get().load(
                it?.activity?.activity?.coverUrl!!.buildThumbnailUrl(
                    size,
                    size
                )
            )
                .placeholder(R.drawable.base_background_dafult_activity)
                .error(R.drawable.base_background_dafult_activity)
                .into(requireView().findViewById<RoundedImageView>(R.id.activity_cover_image))
        }
        requireView().findViewById<TextView>(R.id.activity_name_text).text=it?.activity?.activity?.name
        // The tag line text comes straight from the activity's showFormatTag().
        requireView().findViewById<TextView>(R.id.tags_text).text=it?.activity?.activity?.showFormatTag()

        // Price is shown only for simulTicket 1 with status "SOLDOUT" or "ONSALE"; every other
        // combination hides it.
        if (it?.activity?.price?.simulTicket==1){
            when(it?.activity?.price?.ticketStatus) {
                "SOLDOUT"-> {
                    // Sold out shows the price in grey with the sold-out icon on the right. On
                    // sale clears that icon and uses green.
                    requireView().findViewById<TextView>(R.id.price_text).setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.activity_ic_sold_out,0)
                    requireView().findViewById<TextView>(R.id.price_text).visibility=View.VISIBLE
                    requireView().findViewById<TextView>(R.id.price_text).setTextColor(ContextCompat.getColor(mContext, R.color.base_color_999999))
                    // Equality is checked on the minPrice and maxPrice properties, but the text
                    // uses minPrice() and maxPrice(). Example: values 80 and 280 give "¥" +
                    // minPrice() + " - ¥" + maxPrice().
                    requireView().findViewById<TextView>(R.id.price_text).text =
                        if (it?.activity?.price?.minPrice == it?.activity?.price?.maxPrice) {
                            "¥" + it?.activity?.price?.minPrice()
                        } else {
                            "¥" + it?.activity?.price?.minPrice() + " - " + "¥" + it?.activity?.price?.maxPrice()
                        }
                }
                "ONSALE"-> {
                    requireView().findViewById<TextView>(R.id.price_text).setCompoundDrawablesWithIntrinsicBounds(0,0,0,0)
                    requireView().findViewById<TextView>(R.id.price_text).visibility=View.VISIBLE
                    requireView().findViewById<TextView>(R.id.price_text).setTextColor(ContextCompat.getColor(mContext, R.color.base_color_1fc88a))
                    requireView().findViewById<TextView>(R.id.price_text).text =
                        if (it?.activity?.price?.minPrice == it?.activity?.price?.maxPrice) {
                            "¥" + it?.activity?.price?.minPrice()
                        } else {
                            "¥" + it?.activity?.price?.minPrice() + " - " + "¥" + it?.activity?.price?.maxPrice()
                        }
                }
                else->{
                    requireView().findViewById<TextView>(R.id.price_text).visibility=View.GONE
                }
            }
        }else{
            requireView().findViewById<TextView>(R.id.price_text).visibility=View.GONE
        }
        // The coupon label shows only when simulCoupon is exactly 1.
        if (it?.activity?.activity?.simulCoupon==1){
            requireView().findViewById<TextView>(R.id.coupon_text).visibility=View.VISIBLE
        }else{
            requireView().findViewById<TextView>(R.id.coupon_text).visibility=View.GONE
        }

    }
    /**
     * Needs a non-null group. It registers the logged-in user and the group with RcUserExtraSet,
     * then starts a RongIM group conversation with the group's id and name. The id is also passed
     * in the bundle under "group_id".
     */
    fun startGroupConversation(group: Group?) {
        RcUserExtraSet.setGroupInfo(LoginAccountPrefs.getUser(), group!!)
        val bundle = Bundle()
        bundle.putString("group_id", group.id)
        RongIM.getInstance().startConversation(
            activity,
            Conversation.ConversationType.GROUP,
            group.id,
            group.name,
            bundle )
    }
    /**
     * Only delegates to the superclass; no view references are held in fields, so there is nothing
     * to release here.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

}
