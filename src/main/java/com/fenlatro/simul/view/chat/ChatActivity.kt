/*
 * Hosts a single private or group chat screen. It reads a user or group id from the launching
 * intent, asks the chat SDK for up to 20 stored messages, and uses that result to pick which loads
 * to start on the two view models. Observers on those view models then fill the toolbar, the menu
 * and the relation summary, and create the conversation fragment on the first info result only.
 * The loaded PrivateInfo or GroupInfo is kept in fields, so the settings results and the
 * outgoing-message hook can use it later. Send and click listeners are set on the chat SDK's
 * shared objects in onCreate and cleared in onDestroy, and an EventBus subscription closes the
 * screen when a group exit event arrives.
 */
package com.fenlatro.simul.view.chat

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.StyleSpan
import android.view.MenuItem
import android.view.View
import androidx.lifecycle.Observer
import app.core.viewmodel.EventViewModel
import app.storage.SimulDataPrefs
import app.storage.LoginAccountPrefs
import app.event.ExitGroupEvent
import app.chat.conversation.MsgTagConversationFragment
import app.util.NavigationRouter
import app.util.formatDate
import app.util.showToast
import app.viewmodel.GroupViewModel
import app.viewmodel.ProfileViewModel
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.Config
import com.fenlatro.simul.model.GroupInfo
import com.fenlatro.simul.model.MsgTag
import com.fenlatro.simul.model.PrivateInfo
import com.fenlatro.simul.rc.RcUserExtraSet
import com.fenlatro.simul.rc.UserInfoExtra
import com.orhanobut.logger.Logger
import io.rong.imkit.RongIM
import io.rong.imkit.plugin.location.AMapPreviewActivity
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message
import io.rong.imlib.model.UserInfo
import io.rong.message.LocationMessage
import io.rong.message.TextMessage
import kotlinx.android.synthetic.main.activity_chat.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ChatActivity : BaseActivity() {
    /**
     * Set from the intent's "user_id" extra. A non-blank value makes this a private chat and takes
     * precedence over groupId.
     */
    private var userId: String? = null
    private var groupId: String? = null
    /**
     * Holds the latest info from the view model observers and stays null until the first result
     * arrives. onActivityResult and the send listener dereference it with !!.
     */
    private var privateInfo: PrivateInfo? = null
    private var groupInfo: GroupInfo? = null

    private lateinit var chatViewModel: GroupViewModel
    private lateinit var userViewModel: ProfileViewModel

    private var hasHistory: Boolean = false

    /**
     * Chosen in onCreate before any load starts. It decides which info the lastMsg observer
     * reloads and which config onActivityResult replaces.
     */
    private var isGroupChat: Boolean = false

    /**
     * Created once, by setupGroupChat or setupPrivateChat. The msgTags observer and both
     * send-listener callbacks use it, so they must not run before that first setup.
     */
    private lateinit var chatFragment: MsgTagConversationFragment

    /**
     * Follow action of the private menu. It is assigned in setupPrivateChat and hidden after a
     * follow succeeds.
     */
    private var followMenuItem: MenuItem? = null

    /**
     * Creates both view models, wires every observer and returns the list. chatViewModel and
     * userViewModel are lateinit and assigned only here, so any use of them, such as in onCreate's
     * history callbacks, needs this method to have run first.
     */
    override fun getViewModelList(): MutableList<EventViewModel> {
        val viewModels = mutableListOf<EventViewModel>()
        userViewModel = obtainViewModel(ProfileViewModel::class.java)
        viewModels.add(userViewModel)
        userViewModel.getRelation().observe(this, Observer { relation ->
            when (relation.rl?.connectionStrength) {
                0 ->
                    rlImage.setImageResource(R.drawable.icon_rl_degree_0)
                1 ->
                    rlImage.setImageResource(R.drawable.icon_rl_degree_1)
                2 ->
                    rlImage.setImageResource(R.drawable.icon_rl_degree_2)
                3 ->
                    rlImage.setImageResource(R.drawable.icon_rl_degree_3)
                4 ->
                    rlImage.setImageResource(R.drawable.icon_rl_degree_4)
                else ->
                    rlImage.visibility = View.GONE
            }
            // Hides the whole relation block and skips every section below only when all sources
            // are empty. Because null == 0 is false, a null commonExp or commonTag keeps the block
            // visible.
            if (relation.commonExp?.commonActivityCount == 0 && relation.commonTag?.commonTagCount == 0 && relation.lastActivity == null
                && (relation.followBUsers == null || relation.followBUsers.isEmpty())
                && (relation.commonFollowBUsers == null || relation.commonFollowBUsers.isEmpty())
                && (relation.honorUsers == null || relation.honorUsers.isEmpty())) {
                common_layout.visibility = View.GONE
                return@Observer
            } else {
                common_layout.visibility = View.VISIBLE
            }

            // Example with users A and B: the text is "TA入选了 @A、@B 的名人堂", bold from index 6
            // through "@B". With four or more users only three are named, and " 等" is added inside
            // the bold range.
            if (relation.honorUsers == null || relation.honorUsers.isEmpty()) {
                ming_ren_tang_layout.visibility = View.GONE
            } else {
                ming_ren_tang_layout.visibility = View.VISIBLE
                // The prefix is 6 characters (T, A, 入, 选, 了, space), so the bold span
                // starts right after it and covers the names.
                val message = SpannableStringBuilder("TA入选了 ")
                (relation.honorUsers.take(3))
                    .forEach { message.append("@" + it.nickname + "、") }
                // Drops the trailing 、 left by the last appended name. Each delete after a forEach
                // below does the same for its own loop.
                message.delete(message.length - 1, message.length)
                if (relation.honorUsers.size > 3) {
                    message.append(" 等")
                }
                message.setSpan(StyleSpan(Typeface.BOLD), 6, message.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                // Appended after the span is set. SPAN_EXCLUSIVE_EXCLUSIVE keeps this suffix out
                // of the bold range.
                message.append(" 的名人堂")
                ming_ren_tang_text.text = message
                // Each section that builds a message overwrites less_common_text. The collapsed
                // line therefore shows the last one built: experience text first, then tags or
                // follows, then the honor text.
                less_common_text.visibility = View.VISIBLE
                less_common_text.text = message
            }

            // Only the first matching branch runs, in this order: shared tags with shared follows,
            // shared tags alone, shared follows alone, then users TA follows. Each branch names at
            // most three entries.
            if (relation.commonTag != null && relation.commonTag.commonTagCount > 0 && relation.commonFollowBUsers != null && !relation.commonFollowBUsers.isEmpty()) {
                common_tag_layout.visibility = View.VISIBLE
                // "你们都喜欢 " is 6 characters, which matches the span start of 6 below.
                val message = SpannableStringBuilder("你们都喜欢 ")
                relation.commonTag?.commonTags?.take(3)
                    ?.forEach { message.append(it.name + "、") }
                message.delete(message.length - 1, message.length)
                message.setSpan(StyleSpan(Typeface.BOLD), 6, message.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                message.append("，你们都关注了 ")
                // Start of the second bold range, taken after "，你们都关注了 " so that label stays
                // plain. Example: tags x and y with follow z give "你们都喜欢 x、y，你们都关注了 z", with "x、y"
                // and "z" bold.
                val endIndex = message.length
                relation.commonFollowBUsers?.take(3)
                    ?.forEach { message.append(it + "、") }
                message.delete(message.length - 1, message.length)
                if (relation.commonFollowBUsers.size > 3) {
                    message.append(" 等 ")
                }
                message.setSpan(StyleSpan(Typeface.BOLD), endIndex, message.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                common_tag_text.text = message
                less_common_text.visibility = View.VISIBLE
                less_common_text.text = message
            } else if (relation.commonTag != null && relation.commonTag.commonTagCount > 0) {
                common_tag_layout.visibility = View.VISIBLE
                val message = SpannableStringBuilder("你们都喜欢 ")
                relation.commonTag?.commonTags?.take(3)
                    ?.forEach { message.append(it.name + "、") }
                message.delete(message.length - 1, message.length)
                // In this branch the " 等" marker depends on commonTagCount, not on the size of the
                // commonTags list.
                if (relation.commonTag.commonTagCount > 3) {
                    message.append(" 等 ")
                }
                message.setSpan(StyleSpan(Typeface.BOLD), 6, message.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                common_tag_text.text = message
                less_common_text.visibility = View.VISIBLE
                less_common_text.text = message
            } else if (relation.commonFollowBUsers != null && !relation.commonFollowBUsers.isEmpty()) {
                common_tag_layout.visibility = View.VISIBLE
                val message = SpannableStringBuilder("你们都关注了 ")

                relation.commonFollowBUsers?.take(3)
                    ?.forEach { message.append(it + "、") }
                message.delete(message.length - 1, message.length)
                if (relation.commonFollowBUsers.size > 3) {
                    message.append(" 等 ")
                }
                // The span starts at 7 because "你们都关注了 " is seven characters long.
                message.setSpan(StyleSpan(Typeface.BOLD), 7, message.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                common_tag_text.text = message
                less_common_text.visibility = View.VISIBLE
                less_common_text.text = message
            } else if (relation.followBUsers != null && !relation.followBUsers.isEmpty()) {
                common_tag_layout.visibility = View.VISIBLE
                // "TA关注了 " is 6 characters, so the span below starts right after it.
                val message = SpannableStringBuilder("TA关注了 ")

                relation.followBUsers?.take(3)
                    ?.forEach { message.append(it + "、") }
                message.delete(message.length - 1, message.length)
                if (relation.followBUsers.size > 3) {
                    message.append(" 等 ")
                }
                message.setSpan(StyleSpan(Typeface.BOLD), 6, message.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                common_tag_text.text = message
                less_common_text.visibility = View.VISIBLE
                less_common_text.text = message
            } else {
                common_tag_layout.visibility = View.GONE
            }

            // A null commonExp is treated like a count of zero.
            if ((relation.commonExp?.commonActivityCount ?: 0) == 0) {
                // With no shared activity, only the last activity is shown, its start time
                // formatted with the pattern yyyy.MM.dd.
                if (relation.lastActivity != null) {
                    common_experience_layout.visibility = View.VISIBLE
                    val message = SpannableStringBuilder("TA最近一次现场在 ")
                    val beginIndex = message.length
                    message.append(relation.lastActivity!!.beginTime.formatDate("yyyy.MM.dd") + " 的 " + relation.lastActivity!!.name)
                    message.setSpan(StyleSpan(Typeface.BOLD), beginIndex, message.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    common_experience_text.text = message
                    less_common_text.visibility = View.VISIBLE
                    less_common_text.text = message
                } else {
                    common_experience_layout.visibility = View.GONE
                }
            } else {
                common_experience_layout.visibility = View.VISIBLE
                // Example with a count of 3: "你们有 3次共同经历", bold from index 4 over the count and
                // label. A last activity adds a second bold range after "，TA最近一次现场在 ".
                val message = SpannableStringBuilder("你们有 ")
                message.append("${relation.commonExp?.commonActivityCount}次共同经历")
                message.setSpan(StyleSpan(Typeface.BOLD), 4, message.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                if (relation.lastActivity != null) {
                    message.append("，TA最近一次现场在 ")
                    val beginIndex = message.length
                    message.append(relation.lastActivity!!.beginTime.formatDate("yyyy.MM.dd") + " 的 " + relation.lastActivity!!.name)
                    message.setSpan(StyleSpan(Typeface.BOLD), beginIndex, message.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                common_experience_text.text = message
                less_common_text.visibility = View.VISIBLE
                less_common_text.text = message
            }
        })
        // API errors from the profile view model are shown as a toast.
        userViewModel.getErrors().observe(this, ChatErrorObserver)
        chatViewModel = obtainViewModel(GroupViewModel::class.java)
        viewModels.add(chatViewModel)
        // Each new last message re-requests the current chat's info. That runs the matching info
        // observer again, refreshing the toolbar and the SDK cache.
        chatViewModel.lastMsg.observe(this, Observer {
            if (isGroupChat) {
                chatViewModel.loadGroupInfo(groupId!!)
            } else {
                chatViewModel.loadPrivateInfo(userId!!)
            }
        })
        chatViewModel.privateInfo.observe(this, Observer {
            privateInfo = it
            // Registers the loaded user with RcUserExtraSet before setupPrivateChat builds the
            // screen. The user must be non-null.
            RcUserExtraSet.setUserInfo(privateInfo!!.user!!)
            setupPrivateChat(it)
        })
        chatViewModel.groupInfo.observe(this, Observer {
            groupInfo = it
            // Copies the member's own group nickname from config onto the group before
            // RcUserExtraSet and the JSON cache see it.
            groupInfo!!.group!!.groupNickname = groupInfo!!.config?.myGroupNickName
            RcUserExtraSet.setGroupInfo(LoginAccountPrefs.user, groupInfo!!.group!!)
            // Caches the whole GroupInfo as JSON under the group id.
            SimulDataPrefs.put(groupInfo!!.group!!.id!!, JSON.toJSONString(groupInfo))
            setupGroupChat(it)
            // Tags are requested only while the string stored under this key is blank.
            // setupGroupChat runs first, so chatFragment exists before the msgTags observer can
            // deliver them.
            if (SimulDataPrefs.getString("app.chat.activity.msgTags").isBlank()) {
                chatViewModel.loadMsgTags(groupInfo!!.group!!.id!!)
            }
        })
        chatViewModel.followStatus.observe(this, Observer {
            showToast(it.msg.toString())
            // A successful follow hides the follow action. followMenuItem is set only by
            // setupPrivateChat, so this needs a private chat.
            followMenuItem!!.isVisible = false
        })
        chatViewModel.msgTags.observe(this, Observer {
            chatFragment.setTags(it)
        })
        chatViewModel.error.observe(this, ChatNoticeObserver)
        return viewModels
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun exitGroupEvent(event: ExitGroupEvent) {
        finish()
    }

    private fun setupGroupChat(groupInfo: GroupInfo) {
        // Example: group "Run" with 12 members gives the title "Run (12)". A missing name or count
        // shows as "null".
        tool_bar.title = groupInfo.group?.name + " (" + groupInfo.st?.memberCount + ")"
        // Clearing before inflating keeps repeated calls from stacking duplicate menu items.
        tool_bar.menu.clear()
        tool_bar.inflateMenu(R.menu.chat_group)
        // Returns false for every item, so the click is not reported as consumed.
        tool_bar.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.action_setting -> {
                    val intent = Intent(this, SettingGroupChatActivity::class.java)
                    intent.putExtra("group_info", groupInfo)
                    // onActivityResult handles this result by resultCode and the "config" extra
                    // alone.
                    startActivityForResult(intent, 512)
                }
                R.id.action_group_search -> {
                    val intent = Intent(this, GroupChatSearchActivity::class.java)
                    intent.putExtra("group_info", groupInfo)
                    startActivity(intent)
                }
            }
            false
        }
        // Pushes the latest name and logo into the SDK's group cache on every call, before the
        // early return below.
        RongIM.getInstance().refreshGroupInfoCache(
            io.rong.imlib.model.Group(groupInfo.group!!.id, groupInfo.group!!.name, Uri.parse(groupInfo.group!!.logo)))
        // Later calls only refresh the toolbar, menu and cache. The fragment is created once per
        // activity instance.
        if (::chatFragment.isInitialized) return
        chatFragment = MsgTagConversationFragment.newInstance(groupInfo = groupInfo)
        val uri = Uri.parse("rong://" + applicationInfo.packageName).buildUpon()
            .appendPath("conversation").appendPath("group")
            .appendQueryParameter("targetId", groupInfo.group?.id).build()
        chatFragment.uri = uri
        val transaction = supportFragmentManager.beginTransaction()
        // replace, not add, so the container holds a single conversation fragment.
        transaction.replace(R.id.chat_fragment, chatFragment)
        transaction.commit()
    }

    private fun setupPrivateChat(privateInfo: PrivateInfo) {
        tool_bar.title = privateInfo.user?.nickname
        tool_bar.menu.clear()
        tool_bar.inflateMenu(R.menu.chat_private)
        followMenuItem = tool_bar.menu.findItem(R.id.action_follow)
        tool_bar.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.action_setting -> {
                    val intent = Intent(this, SettingPrivateChatActivity::class.java)
                    intent.putExtra("private_info", privateInfo)
                    startActivityForResult(intent, 768)
                }
                R.id.action_follow -> {
                    followMenuItem = it
                    chatViewModel.followUser(privateInfo.user!!.id!!)
                }
            }
            false
        }
        // Unlike the relation observer, null and out-of-range strengths fall back to the degree-0
        // icon here instead of hiding it.
        when (privateInfo.rl?.connectionStrength) {
            1 ->
                rlImage.setImageResource(R.drawable.icon_rl_degree_1)
            2 ->
                rlImage.setImageResource(R.drawable.icon_rl_degree_2)
            3 ->
                rlImage.setImageResource(R.drawable.icon_rl_degree_3)
            4 ->
                rlImage.setImageResource(R.drawable.icon_rl_degree_4)
            else ->
                rlImage.setImageResource(R.drawable.icon_rl_degree_0)
        }
        // Follow is offered unless followStatus is 1 or 2. A null rl makes both comparisons false,
        // so the action stays visible.
        followMenuItem!!.isVisible = !(privateInfo.rl?.followStatus == 1 || privateInfo.rl?.followStatus == 2)
        if (::chatFragment.isInitialized) return
        chatFragment = MsgTagConversationFragment.newInstance(privateInfo)
        val uri = Uri.parse("rong://" + applicationInfo.packageName).buildUpon()
            .appendPath("conversation").appendPath("private")
            .appendQueryParameter("targetId", privateInfo.user?.id).build()
        chatFragment.uri = uri
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.chat_fragment, chatFragment)
        transaction.commit()
    }

    /**
     * Only a RESULT_OK carrying a "config" extra replaces the stored config, on whichever info
     * matches isGroupChat. That info must already be loaded.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("config")) {
            val newConfig: Config? = data.getParcelableExtra("config")
            if (isGroupChat) {
                groupInfo!!.config = newConfig
            } else {
                privateInfo!!.config = newConfig
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        // Paired with the unregister call in onDestroy.
        EventBus.getDefault().register(this)
        tool_bar.setNavigationOnClickListener { finish() }
        // Both ids are read, but a non-blank userId wins, so a group id passed alongside it is
        // ignored.
        userId = intent.extras?.getString("user_id")
        groupId = intent.extras?.getString("group_id")
        Logger.d(
            "userId: $userId" +
                    " --- \n" +
                    "groupId: $groupId"
        )

        if (userId.isNullOrBlank().not()) {
            isGroupChat = false
            // Fetches up to 20 stored messages and decides in the callback which loads to start.
            RongIMClient.getInstance()
                .getHistoryMessages(
                    Conversation.ConversationType.PRIVATE,
                    userId,
                    -1,
                    20,
                    object : RongIMClient.ResultCallback<List<Message>> {
                        override fun onSuccess(messages: List<Message>) {
                            if (messages.isEmpty()) {
                                Logger.d("没有历史消息")
                                hasHistory = false
                                // Without history, loadGroupStatus is requested for this user
                                // instead of loadPrivateInfo.
                                chatViewModel.loadGroupStatus(userId!!)
                            } else {
                                Logger.d("有" + messages.size + " 条历史消息")
                                hasHistory = true
                                chatViewModel.loadPrivateInfo(userId!!)
                            }
                            // The relation load runs whether or not history exists, and it also
                            // runs on error.
                            userViewModel!!.loadRelation(userId!!)
                        }

                        override fun onError(errorCode: RongIMClient.ErrorCode) {
                            Logger.d(errorCode.value.toString() + "---" + errorCode.message)
                            chatViewModel.loadPrivateInfo(userId!!)
                            userViewModel.loadRelation(userId!!)
                        }
                    }
                )
        } else if (groupId.isNullOrBlank().not()) {
            isGroupChat = true
            RongIMClient.getInstance()
                .getHistoryMessages(
                    Conversation.ConversationType.GROUP,
                    groupId,
                    -1,
                    20,
                    object : RongIMClient.ResultCallback<List<Message>> {
                        override fun onSuccess(messages: List<Message>) {
                            if (messages.isEmpty()) {
                                Logger.d("没有历史消息")
                                hasHistory = false
                                chatViewModel.loadGroupMsg(groupId!!)
                            } else {
                                Logger.d("有" + messages.size + "条历史消息")
                                hasHistory = true
                                // Pauses the callback's thread for 500 ms before requesting the
                                // group info.
                                Thread.sleep(500L)
                                chatViewModel.loadGroupInfo(groupId!!)
                            }
                        }

                        override fun onError(errorCode: RongIMClient.ErrorCode) {
                            Logger.d(errorCode.value.toString() + "---" + errorCode.message)
                            // On error, group info is loaded just as in the case with history.
                            chatViewModel.loadGroupInfo(groupId!!)
                        }
                    }
                )
        } else {
            showToast("群id或者用户id缺失")
        }

        // Expanding shows every section and makes the summary INVISIBLE, which keeps its space.
        // Collapsing restores the one-line summary.
        expand_collapse_text.setOnClickListener {
            if (more_common_layout.visibility == View.VISIBLE) {
                more_common_layout.visibility = View.GONE
                less_common_text.visibility = View.VISIBLE
                expand_collapse_text.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_open_20, 0)
                expand_collapse_text.text = "展开"
            } else {
                more_common_layout.visibility = View.VISIBLE
                less_common_text.visibility = View.INVISIBLE
                expand_collapse_text.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_close_20, 0)
                expand_collapse_text.text = "收起"
            }
        }

        // Registered on the shared RongIM instance, so it acts on every message sent while it is
        // set. onDestroy removes it.
        RongIM.getInstance().setSendMessageListener(
            object : RongIM.OnSendMessageListener {

                override fun onSend(message: Message): Message {
                    when (message.conversationType) {
                        Conversation.ConversationType.GROUP -> {
                            val selectedTag = chatFragment.selectedTag
                            // Only group text messages with a selected tag get the tag. "[name]"
                            // is prefixed to the text, and the tag object goes into extra as JSON
                            // under "msgTag". Example: tag "A" and text "hi" send "[A]hi".
                            if (message.content is TextMessage && selectedTag != null) {
                                val rcTxtMsg = message.content as TextMessage
                                rcTxtMsg.content = "[" + selectedTag.name + "]" + rcTxtMsg.content
                                val extraJson = JSONObject()
                                extraJson["msgTag"] = selectedTag
                                Logger.d(extraJson.toJSONString())
                                rcTxtMsg.extra = extraJson.toJSONString()
                                // Keeps a per-group list of recent tags with no duplicates and the
                                // latest tag at the end. Example: [a, b, c], after sending with a,
                                // becomes [b, c, a].
                                val msgTags = SimulDataPrefs.getMsgTags("group_msg_tag_" + message.targetId) as MutableList<MsgTag>
                                if (msgTags.contains(selectedTag)) {
                                    msgTags.remove(selectedTag)
                                }
                                msgTags.add(msgTags.size, selectedTag)
                                SimulDataPrefs.putMsgTags("group_msg_tag_" + message.targetId, msgTags)
                            }
                            // Every group message, tagged or not, carries sender info built with
                            // the current group, so groupInfo must be loaded.
                            message.content.userInfo = RcUserExtraSet.buildUserInfo(LoginAccountPrefs.user!!, groupInfo!!.group!!)
                        }
                        Conversation.ConversationType.PRIVATE -> {
                            message.content.userInfo = RcUserExtraSet.buildUserInfo(LoginAccountPrefs.user!!)
                        }
                        else -> {}
                    }
                    return message
                }

                override fun onSent(message: Message?, sentMessageErrorCode: RongIM.SentMessageErrorCode?): Boolean {
                    // Clears the tag after each send result, success or error, so the next message
                    // starts untagged.
                    chatFragment.clearSelectedTag()
                    return false
                }

            }
        )

        // A static listener on RongIM, which onDestroy sets back to null.
        RongIM.setConversationClickListener(
            object : RongIM.ConversationClickListener {
                override fun onUserPortraitClick(
                    context: Context,
                    conversationType: Conversation.ConversationType,
                    userInfo: UserInfo,
                    targetId: String
                ): Boolean {
                    // Opens the profile described by the JSON in userInfo.extra. It returns true
                    // even when extra is empty, so the click is always consumed.
                    if (!TextUtils.isEmpty(userInfo.extra)) {
                        val extra = JSON.parseObject(userInfo.extra, UserInfoExtra::class.java)
                        extra.user?.apply {
                            NavigationRouter.openProfile(this@ChatActivity, this.type.toString(), this.id, this.entityId)
                        }
                    }
                    return true
                }

                override fun onUserPortraitLongClick(context: Context?, type: Conversation.ConversationType?, info: UserInfo?, targetId: String?): Boolean {
                    Logger.d(info?.userId + " - " + info?.name)
                    return false
                }

                override fun onMessageClick(context: Context, view: View, message: Message): Boolean {
                    // Location messages open the map preview with the message content under
                    // "location". Other messages return false.
                    if (message.content is LocationMessage) {
                        val intent = Intent(this@ChatActivity, AMapPreviewActivity::class.java)
                        intent.putExtra("location", message.content)
                        startActivity(intent)
                        return true
                    }
                    return false
                }

                override fun onMessageLinkClick(context: Context?, link: String?, message: Message?): Boolean {
                    return false
                }

                override fun onMessageLongClick(context: Context?, view: View?, message: Message?): Boolean {
                    return false
                }

            }
        )
    }

    /**
     * Detaches both SDK listeners and the EventBus registration, so none of them keeps calling
     * into this activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        RongIM.getInstance().setSendMessageListener(null)
        RongIM.setConversationClickListener(null)
        EventBus.getDefault().unregister(this)
    }

}
