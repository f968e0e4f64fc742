/*
 * Shows and edits the settings of one group chat: the linked activity card, the dissolve
 * countdown, the mute and pin switches, the announcement, the user's own nickname, the admin list
 * and an exit action. The screen starts from a GroupInfo passed in the intent and draws it at
 * once. It redraws whenever GroupViewModel emits a refreshed GroupInfo, because each emission
 * reruns initView. Switch changes and the exit action go to the view model, and the result
 * observers show toasts and apply the matching RongIM conversation state. The editor screens
 * report back through onActivityResult, which patches the cached GroupInfo and its labels.
 */
package com.fenlatro.simul.view.chat

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.CompoundButton
import androidx.recyclerview.widget.LinearLayoutManager
import app.chat.conversation.MemberAdapter
import app.common.arch.mvvm.ApiException
import app.storage.LoginAccountPrefs
import app.core.viewmodel.EventViewModel
import app.event.ExitGroupEvent
import app.util.DateUtils
import app.util.DimenUtils
import app.util.NavigationRouter
import app.util.TimeUtils
import app.util.ToastUtils
import app.util.buildThumbnailUrl
import app.viewmodel.GroupViewModel
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.GroupInfo
import com.fenlatro.simul.model.Member
import com.fenlatro.simul.model.Msg
import com.fenlatro.simul.view.activity.ActivityDetailActivity
import androidx.lifecycle.Observer
import com.orhanobut.logger.Logger
import com.squareup.picasso.Picasso
import org.greenrobot.eventbus.EventBus
import androidx.core.content.ContextCompat
import androidx.appcompat.app.AlertDialog
import io.rong.imkit.RongIM
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import kotlinx.android.synthetic.main.activity_group_chat_setting.*

class SettingGroupChatActivity : BaseActivity() {

    // Assigned only inside getViewModel, so getViewModel must run before onCreate reaches
    // loadGroupInfo, or this lateinit access throws.
    private lateinit var chatViewModel: GroupViewModel
    // Rebuilt on every initView call, so repeated GroupInfo emissions replace the list rather than
    // append to it.
    private lateinit var groupMembersAdapter: MemberAdapter
    // The single copy of the group's state that every listener reads and mutates; the switch
    // handlers and onActivityResult write into it in place.
    private var groupInfo: GroupInfo? = null

    // Wires every LiveData observer before returning the view model; all observers are bound to
    // this activity's lifecycle.
    override fun getViewModel(): EventViewModel {
        chatViewModel = obtainViewModel(GroupViewModel::class.java)


        chatViewModel.groupInfo.observe(this, Observer<GroupInfo> {
            // Replacing the cached object and rerunning initView redraws the whole screen and
            // re-registers every click and switch listener against the new data.
            groupInfo = it
            initView()
        })

        chatViewModel.lastMsg.observe(this, Observer<Msg> {
            // An empty message means the call succeeded with nothing to report, so a generic
            // success text is shown; otherwise the server's message is shown verbatim.
            if (TextUtils.isEmpty(it.msg)) {
                ToastUtils.showToast("操作成功")
            } else {
                ToastUtils.showToast(it.msg.toString())
            }
        })

        chatViewModel.muteResult.observe(this, Observer<Msg> {
            if (TextUtils.isEmpty(it.msg)) {
                ToastUtils.showToast("操作成功")
            } else {
                ToastUtils.showToast(it.msg.toString())
            }
            // Reads mute from the cached config, which the switch listener already set before
            // calling setMute, so this re-applies the toggled state to RongIM. Both groupInfo and
            // config must be non-null here or it throws.
            if (groupInfo!!.config!!.mute == 1) {
                RongIM.getInstance().setConversationNotificationStatus(Conversation.ConversationType.GROUP, groupInfo!!.group!!.id, Conversation.ConversationNotificationStatus.DO_NOT_DISTURB, DoNotDisturbCallback())
            } else {
                RongIM.getInstance().setConversationNotificationStatus(Conversation.ConversationType.GROUP, groupInfo!!.group!!.id, Conversation.ConversationNotificationStatus.NOTIFY, NotifyCallback())
            }
        })
        chatViewModel.stickieResult.observe(this, Observer<Msg> {
            if (TextUtils.isEmpty(it.msg)) {
                ToastUtils.showToast("操作成功")
            } else {
                ToastUtils.showToast(it.msg.toString())
            }
            // The pin state comes from the cached stickie flag that topSwitch set just before
            // setStickie, so pinning is applied only after the view model reports back.
            RongIM.getInstance().setConversationToTop(Conversation.ConversationType.GROUP, groupInfo!!.group!!.id, groupInfo!!.config!!.stickie == 1, true, TopResultCallback())
        })

        // Fires after the exit dialog's confirm. Local messages are deleted first, then the
        // conversation is removed, and only then is ExitGroupEvent posted and the screen closed.
        // An error at either step leaves the screen open and shows a failure toast.
        chatViewModel.memberAddResult.observe(this, Observer<Msg> {
            RongIM.getInstance().deleteMessages(Conversation.ConversationType.GROUP, groupInfo?.group?.id, object : RongIMClient.ResultCallback<Boolean> {
                override fun onSuccess(result: Boolean?) {
                    RongIM.getInstance().removeConversation(Conversation.ConversationType.GROUP, groupInfo?.group?.id, object : RongIMClient.ResultCallback<Boolean> {
                        override fun onSuccess(result: Boolean?) {
                            EventBus.getDefault().post(ExitGroupEvent(0, null))
                            finish()
                        }

                        override fun onError(errorCode: RongIMClient.ErrorCode?) {
                            ToastUtils.showToast("操作失败")
                        }
                    })
                }

                override fun onError(errorCode: RongIMClient.ErrorCode?) {
                    ToastUtils.showToast("操作失败")
                }

            })
        })

        // Any failed API call shows its code and message, for example "403 : forbidden".
        chatViewModel.error.observe(this, Observer<ApiException> {
            ToastUtils.showToast("${it.code} : ${it.message}")
        })

        return chatViewModel
    }

    fun initView() {
        // The toolbar is set up before the null check so that the back navigation still works when
        // no group data is available.
        tool_bar.title = "群聊资料"
        tool_bar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })

        if (groupInfo == null) return

        // The activity card is filled only when the group has a linked activity; otherwise those
        // views keep their previous or layout contents.
        val activity = groupInfo?.activity

        activity?.run {
            if (!activity.coverUrl.isNullOrBlank()) {
                // The size string is built from pixel sizes; at a density of 2 it becomes
                // "150x200", and the same string is passed as both arguments of buildThumbnailUrl.
                val imageSize = "${DimenUtils.dp2px(75)}x${DimenUtils.dp2px(100)}"
                Picasso.get().load(activity.coverUrl!!.buildThumbnailUrl(imageSize, imageSize))
                    .into(activityCoverImage)
            }

            activityNameText.text = activity.name
            if (groupInfo!!.venue != null) {
                // When there is a venue, the date range is followed directly by "city·name" with
                // no separator between the two parts.
                activityTimeText.text = DateUtils.formatDateRange(activity.beginTime, activity.endTime, true) + "${groupInfo!!.venue!!.city}·${groupInfo!!.venue!!.name}"
            } else {
                activityTimeText.text = DateUtils.formatDateRange(activity.beginTime, activity.endTime, true)
            }
        }


        // Milliseconds until dismissal. For example, a dismissTime two hours ahead gives
        // 7,200,000, which lands in the first branch and shows the hours and minutes in red.
        val countDown = groupInfo!!.group!!.dismissTime - System.currentTimeMillis()
        if (countDown > 0 && countDown < 86400000) {
            count_down_time.visibility = View.VISIBLE
            count_down_time.text = "距解散还有 ${TimeUtils.formatDuration(countDown, "HH 小时 mm 分钟")}"
            count_down_time.setTextColor(ContextCompat.getColor(getContext(), R.color.red))
        } else if (countDown > 86400000) {
            count_down_time.visibility = View.INVISIBLE
        } else {
            count_down_time.text = "群聊已解散"
            count_down_time.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dis, 0, 0, 0)
            count_down_time.setTextColor(ContextCompat.getColor(getContext(), R.color.grey4))
            count_down_time.visibility = View.VISIBLE
        }

        // Listeners are detached before isChecked is set in code so that restoring the saved state
        // does not fire setMute or setStickie.
        muteSwitch.setOnCheckedChangeListener(null)
        topSwitch.setOnCheckedChangeListener(null)
        if (groupInfo!!.config != null) {
            // A null mute or stickie counts as off. If config is null, the switches keep whatever
            // state they already had.
            muteSwitch.isChecked = groupInfo!!.config!!.mute != null && groupInfo!!.config!!.mute == 1
            topSwitch.isChecked = groupInfo!!.config!!.stickie != null && groupInfo!!.config!!.stickie == 1
        }

        // Turning mute on or off changes the cached config first, then sends the change to the
        // view model and applies the RongIM notification status right away; muteResult applies it
        // again once the server answers.
        muteSwitch.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                muteSwitch.isChecked = isChecked
                if (isChecked) {
                    groupInfo!!.config!!.mute = 1
                    chatViewModel.setMute(1, groupInfo?.group?.id!!, "GROUP")
                    RongIM.getInstance().setConversationNotificationStatus(Conversation.ConversationType.GROUP, groupInfo?.group?.id!!, Conversation.ConversationNotificationStatus.DO_NOT_DISTURB, MuteOnCallback())
                } else {
                    groupInfo!!.config!!.mute = 0
                    chatViewModel.setMute(0, groupInfo!!.group!!.id!!, "GROUP")
                    RongIM.getInstance().setConversationNotificationStatus(Conversation.ConversationType.GROUP, groupInfo?.group?.id!!, Conversation.ConversationNotificationStatus.NOTIFY, MuteOffCallback())
                }
            }
        })

        // Unlike mute, pinning changes only the cache and the view model here; the RongIM pin is
        // applied in the stickieResult observer.
        topSwitch.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                topSwitch.isChecked = isChecked
                if (isChecked) {
                    groupInfo!!.config!!.stickie = 1
                    chatViewModel.setStickie(1, groupInfo!!.group!!.id!!, "GROUP")
                } else {
                    groupInfo!!.config!!.stickie = 0
                    chatViewModel.setStickie(0, groupInfo!!.group!!.id!!, "GROUP")
                }
            }
        })

        activityDetailLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val self = this@SettingGroupChatActivity
                self.getContext()
                // The activity id may be null when the group has no linked activity; it is passed
                // through unchanged.
                ActivityDetailActivity.start(self, groupInfo?.activity?.id, null)
            }

        })

        noticeText.text = groupInfo?.announcement?.text
        groupNickNameText.text = groupInfo?.config?.myGroupNickName


        // Falls back to the bundled default avatar when the announcement author has no avatar URL.
        if (!TextUtils.isEmpty(groupInfo?.announcementAuthorUser?.user?.avatarUrl)) {
            Picasso.get().load(groupInfo?.announcementAuthorUser?.user?.avatarUrl).into(adminAvatarImage)
        } else {
            adminAvatarImage.setImageResource(R.drawable.default_avatar_pic)
        }

        groupMemberCountText.text = "群成员 ${groupInfo?.st?.memberCount}"

        allGroupMemberText.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(this@SettingGroupChatActivity, GroupMembersActivity::class.java)
                intent.putExtra("group_info", groupInfo)
                startActivity(intent)
            }
        })

        groupNicknameLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(this@SettingGroupChatActivity, ModifyGroupNicknameActivity::class.java)
                intent.putExtra("group_info", groupInfo)
                startActivityForResult(intent, 0x100)
            }
        })

        // A new layout manager and adapter are created on each call, and only the admins are
        // listed on this screen. The full member list opens from allGroupMemberText.
        val layoutManager = LinearLayoutManager(this)
        groupMumberRecyclerView.layoutManager = layoutManager
        groupMembersAdapter = MemberAdapter(this, memberClickListener)
        groupMumberRecyclerView.adapter = groupMembersAdapter
        groupMembersAdapter.appendMembers(groupInfo?.admins)

        // ADMIN may edit the announcement and cannot exit. Any other role type gets the exit
        // action. A null role only hides the edit icon and leaves exitGroupText as it was.
        groupInfo?.run {
            if (role != null) {
                if ("ADMIN" == role?.type) {
                    editNoticeImage.visibility = View.VISIBLE
                    editNoticeImage.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            val intent = Intent(this@SettingGroupChatActivity, ModifyGroupNoticeActivity::class.java)
                            intent.putExtra("group_info", groupInfo)
                            startActivityForResult(intent, 0x101)
                        }
                    })

                    exitGroupText.visibility = View.GONE
                } else {
                    editNoticeImage.visibility = View.GONE
                    exitGroupText.visibility = View.VISIBLE
                    exitGroupText.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            val builder = AlertDialog.Builder(this@SettingGroupChatActivity)
                            builder.setMessage("退出后不会通知群聊中其它成员，且不会再接收此群群聊消息")
                            builder.setNegativeButton("取消", DialogInterface.OnClickListener { _, _ -> })
                            builder.setPositiveButton("确定", object : DialogInterface.OnClickListener {
                                override fun onClick(dialog: DialogInterface?, which: Int) {
                                    // Confirming sends the group id and the logged-in user's id to
                                    // addMembers. The reply arrives through memberAddResult, whose
                                    // observer clears the local conversation and closes the
                                    // screen.
                                    chatViewModel.addMembers(groupInfo!!.group!!.id!!, arrayOf(LoginAccountPrefs.user?.id!!));

                                }

                            })
                            builder.create().show()
                        }
                    })
                }
            } else {
                editNoticeImage.visibility = View.GONE
            }

        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only successful results that carry data are applied. The request codes match the ones
        // used when the nickname editor and the notice editor are opened.
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == 0x100) {
                val nickName = data.getStringExtra("nickname")
                // An empty nickname is ignored, so the old nickname stays in place.
                if (!TextUtils.isEmpty(nickName)) {
                    // Writing into the cached config means that later intents built from groupInfo
                    // carry the new nickname.
                    this.groupInfo!!.config!!.myGroupNickName = nickName
                    groupNickNameText.text = groupInfo!!.config!!.myGroupNickName
                }
            } else if (requestCode == 0x101) {
                val announcement = data.getStringExtra("announcement")
                if (!TextUtils.isEmpty(announcement)) {
                    // If the group has no announcement object, the new text is not stored in the
                    // cache but is still shown in the label.
                    this.groupInfo!!.announcement?.text = announcement
                    noticeText.text = announcement
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_chat_setting)
        // The screen needs a parcelable GroupInfo under "group_info" with a group id; without it,
        // the loadGroupInfo call below throws.
        groupInfo = intent.getParcelableExtra("group_info")
        // Draws the data from the intent at once, then loadGroupInfo fetches fresh data, which
        // reaches the groupInfo observer and redraws the screen.
        initView()
        chatViewModel.loadGroupInfo(groupInfo!!.group!!.id!!)
    }

    /**
     * MuteOnCallback and MuteOffCallback have identical bodies. Only the strings passed to Logger.d
     * differ between success and error.
     */
    private class MuteOnCallback : RongIMClient.ResultCallback<Conversation.ConversationNotificationStatus> {
        override fun onSuccess(conversationNotificationStatus: Conversation.ConversationNotificationStatus) {
            Logger.d("设置成功")
        }

        override fun onError(errorCode: RongIMClient.ErrorCode?) {
            Logger.d("设置失败")
        }
    }

    private class MuteOffCallback : RongIMClient.ResultCallback<Conversation.ConversationNotificationStatus> {
        override fun onSuccess(conversationNotificationStatus: Conversation.ConversationNotificationStatus) {
            Logger.d("设置成功")
        }

        override fun onError(errorCode: RongIMClient.ErrorCode?) {
            Logger.d("设置失败")
        }
    }

    // The pin result is discarded, so neither success nor failure reaches the user.
    private class TopResultCallback : RongIMClient.ResultCallback<Boolean> {
        override fun onSuccess(isTop: Boolean) {

        }

        override fun onError(errorCode: RongIMClient.ErrorCode) {

        }
    }

    // Used by muteResult when it restores normal notifications; both outcomes are ignored.
    private class NotifyCallback : RongIMClient.ResultCallback<Conversation.ConversationNotificationStatus> {
        override fun onSuccess(conversationNotificationStatus: Conversation.ConversationNotificationStatus) {

        }

        override fun onError(errorCode: RongIMClient.ErrorCode) {

        }
    }

    // Used by muteResult when it enables do-not-disturb; both outcomes are ignored.
    private class DoNotDisturbCallback : RongIMClient.ResultCallback<Conversation.ConversationNotificationStatus> {
        override fun onSuccess(conversationNotificationStatus: Conversation.ConversationNotificationStatus) {

        }

        override fun onError(errorCode: RongIMClient.ErrorCode) {

        }
    }

    // Initialized with the activity instance, before onCreate runs, so it is ready when initView
    // passes it to the adapter. A click opens the tapped admin's profile by user type, id and
    // entity id.
    private val memberClickListener = object : MemberAdapter.OnMemberClickListener {
        override fun onMemberClick(position: Int, member: Member) {
            NavigationRouter.openProfile(this@SettingGroupChatActivity, member.user?.type.toString(), member.user?.id, member.user?.entityId)
        }
    }
}
