/*
 * Shows and edits the settings of a one-to-one chat: the peer's avatar, name, connection-strength
 * icon and activity counts, plus mute and pin-to-top switches. The PrivateInfo passed in the
 * launch intent is read once and shared by every listener. Toggling a switch writes the new flag
 * into that object's config and sends it to the server through GroupViewModel. When the view model
 * reports back, the matching observer applies the same choice to the local RongIM conversation.
 * Leaving by the toolbar arrow or the back key returns the possibly changed config to the caller
 * with RESULT_OK.
 */
package com.fenlatro.simul.view.chat

import android.app.Activity
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.Msg
import com.fenlatro.simul.model.PrivateInfo

import de.hdodenhof.circleimageview.CircleImageView

import androidx.lifecycle.Observer

import com.orhanobut.logger.Logger
import com.squareup.picasso.Picasso

import app.common.arch.mvvm.ApiException
import app.core.viewmodel.EventViewModel
import app.util.NavigationRouter
import app.util.ToastUtils
import app.viewmodel.GroupViewModel

import io.rong.imkit.RongIM
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation

class SettingPrivateChatActivity : BaseActivity() {

    /**
     * Not read until privateInfo is first used in initView, after onCreate, so the launch intent
     * is already there; the parcel is read once and every later read shares that one instance.
     */
    private val privateInfoLazy = lazy {
        intent.getParcelableExtra<PrivateInfo>("private_info")
    }

    /**
     * Set only in getViewModel; the switch listeners call into it, so a toggle before getViewModel
     * has run would throw on the uninitialised property.
     */
    private lateinit var chatViewModel: GroupViewModel

    /**
     * Builds the GroupViewModel and attaches this activity as lifecycle owner to all four of its
     * streams before handing it back.
     */
    override fun getViewModel(): EventViewModel {

        chatViewModel = obtainViewModel(GroupViewModel::class.java)
        chatViewModel.lastMsg.observe(this, ToastMsgObserver)
        // Runs after the server answers a mute request: it shows either a generic success toast or
        // the server's message, then sets the RongIM notification status to match.
        chatViewModel.muteResult.observe(this, object : Observer<Msg> {
            override fun onChanged(msg: Msg) {
                if (TextUtils.isEmpty(msg.msg)) {
                    ToastUtils.showToast("操作成功")
                } else {
                    ToastUtils.showToast(msg.msg.toString())
                }
                // Users of type 0 are addressed by id and all others by entityId; for example type
                // 0 with id "a" and entityId "b" targets "a", and type 1 targets "b". The value
                // may be null here.
                val targetId : String? = if (privateInfoOf(this@SettingPrivateChatActivity)!!.user!!.type == 0) {
                    privateInfoOf(this@SettingPrivateChatActivity)!!.user!!.id
                } else {
                    privateInfoOf(this@SettingPrivateChatActivity)!!.user!!.entityId
                }
                // Uses the stored config flag, and reads the switch only when config is null. With
                // mute 1 the chat becomes DO_NOT_DISTURB. Mute 0, or any value other than 1, gives
                // NOTIFY, and so does a null config with the switch off.
                if ((privateInfoOf(this@SettingPrivateChatActivity)!!.config?.mute
                        ?: if (findViewById<Switch>(R.id.muteSwitch).isChecked) 1 else 0) != 1) {
                    RongIM.getInstance().setConversationNotificationStatus(
                        Conversation.ConversationType.PRIVATE,
                        targetId,
                        Conversation.ConversationNotificationStatus.NOTIFY,
                        NotifyCallback()
                    )
                } else {
                    RongIM.getInstance().setConversationNotificationStatus(
                        Conversation.ConversationType.PRIVATE,
                        targetId,
                        Conversation.ConversationNotificationStatus.DO_NOT_DISTURB,
                        DoNotDisturbCallback()
                    )
                }
            }
        })
        // Runs after the server answers a pin request and mirrors the result into RongIM's
        // conversation order. As with mute, the config flag comes first and the switch is read
        // only when config is null.
        chatViewModel.stickieResult.observe(this, object : Observer<Msg> {
            override fun onChanged(msg: Msg) {
                if (TextUtils.isEmpty(msg.msg)) {
                    ToastUtils.showToast("操作成功")
                } else {
                    ToastUtils.showToast(msg.msg.toString())
                }
                val targetId : String? = if (privateInfoOf(this@SettingPrivateChatActivity)!!.user!!.type == 0) {
                    privateInfoOf(this@SettingPrivateChatActivity)!!.user!!.id
                } else {
                    privateInfoOf(this@SettingPrivateChatActivity)!!.user!!.entityId
                }
                Logger.d("targetId: $targetId")
                RongIM.getInstance().setConversationToTop(
                    Conversation.ConversationType.PRIVATE,
                    targetId,
                    (privateInfoOf(this@SettingPrivateChatActivity)!!.config?.stickie
                        ?: if (findViewById<Switch>(R.id.topSwitch).isChecked) 1 else 0) == 1,
                    true,
                    TopCallback()
                )
            }
        })
        // Server failures come through this stream as ApiException and are shown as a toast.
        chatViewModel.error.observe(this, ErrorObserver)
        return chatViewModel
    }

    fun initView() {

        val toolbar = findViewById<Toolbar>(R.id.tool_bar)

        toolbar.setTitle("聊天设置")
        // Does the same as onBackPressed, so the caller gets the config back whichever way the
        // screen is closed.
        toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The switch listeners change config in place, so this extra carries the latest
                // mute and stickie values, not the ones first passed in.
                intent.putExtra("config", privateInfoOf(this@SettingPrivateChatActivity)?.config)
                this@SettingPrivateChatActivity.setResult(Activity.RESULT_OK, intent)
                finish()
            }
        })

        // Without PrivateInfo the header, the switches and their listeners are all left unset;
        // only the report action is wired.
        if (privateInfo != null) {
            if (privateInfo!!.user != null) {
                Picasso.get().load(privateInfo!!.user!!.avatarUrl).into(findViewById<CircleImageView>(R.id.avatarImage))
                findViewById<TextView>(R.id.nameText).text = privateInfo!!.user!!.nickname
            }

            // Icon beside the name shows the connection strength
            if (privateInfo!!.rl != null) {
                // Strengths 1 to 4 get their own icon. Any other value, 0 or negative for example,
                // falls back to ic_rl_0.
                when (privateInfo!!.rl!!.connectionStrength) {
                    1 -> findViewById<TextView>(R.id.nameText).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_rl_1, 0)
                    2 -> findViewById<TextView>(R.id.nameText).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_rl_2, 0)
                    3 -> findViewById<TextView>(R.id.nameText).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_rl_3, 0)
                    4 -> findViewById<TextView>(R.id.nameText).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_rl_4, 0)
                    else -> findViewById<TextView>(R.id.nameText).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_rl_0, 0)
                }
            }
            if (privateInfo!!.st != null) {
                // Shows the peer's feeling count and simuled count side by side, split by a middle
                // dot.
                findViewById<TextView>(R.id.statusText).text = "${privateInfo!!.st!!.feelingCount}条感受 · ${privateInfo!!.st!!.simuledCount}条被同感"
            }

            findViewById<LinearLayout>(R.id.profileLayout).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // The type is passed as a string, and each argument may be null if user or any
                    // field is missing.
                    NavigationRouter.openProfile(
                        this@SettingPrivateChatActivity,
                        privateInfoOf(this@SettingPrivateChatActivity)?.user?.type?.toString(),
                        privateInfoOf(this@SettingPrivateChatActivity)?.user?.id,
                        privateInfoOf(this@SettingPrivateChatActivity)?.user?.entityId
                    )
                }
            })

            // The saved state is applied before any listener is attached, so filling in the
            // switches here sends no setMute or setStickie request.
            if (privateInfo!!.config != null) {
                findViewById<Switch>(R.id.muteSwitch).isChecked = privateInfo!!.config!!.mute == 1
                findViewById<Switch>(R.id.topSwitch).isChecked = privateInfo!!.config!!.stickie == 1
            }

            findViewById<Switch>(R.id.muteSwitch).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    findViewById<Switch>(R.id.muteSwitch).isChecked = isChecked
                    // Same id choice as in the observers, but asserted non-null, so a missing id
                    // or entityId throws at toggle time.
                    val targetId = if (privateInfoOf(this@SettingPrivateChatActivity)!!.user!!.type == 0) {
                        privateInfoOf(this@SettingPrivateChatActivity)!!.user!!.id!!
                    } else {
                        privateInfoOf(this@SettingPrivateChatActivity)!!.user!!.entityId!!
                    }
                    // The flag is stored before the request is sent. The muteResult observer then
                    // reads it to pick the RongIM status, which keeps the local state in step with
                    // what was asked for.
                    if (isChecked) {
                        privateInfoOf(this@SettingPrivateChatActivity)!!.config?.mute = 1
                        this@SettingPrivateChatActivity.chatViewModel.setMute(1, targetId, "PRIVATE")
                    } else {
                        privateInfoOf(this@SettingPrivateChatActivity)!!.config?.mute = 0
                        this@SettingPrivateChatActivity.chatViewModel.setMute(0, targetId, "PRIVATE")
                    }
                }
            })

            findViewById<Switch>(R.id.topSwitch).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    findViewById<Switch>(R.id.topSwitch).isChecked = isChecked
                    val targetId = if (privateInfoOf(this@SettingPrivateChatActivity)!!.user!!.type == 0) {
                        privateInfoOf(this@SettingPrivateChatActivity)!!.user!!.id!!
                    } else {
                        privateInfoOf(this@SettingPrivateChatActivity)!!.user!!.entityId!!
                    }
                    // Follows the same sequence as mute: store stickie, send it to the server, and
                    // let the stickieResult observer pin or unpin the conversation in RongIM.
                    if (isChecked) {
                        privateInfoOf(this@SettingPrivateChatActivity)!!.config?.stickie = 1
                        this@SettingPrivateChatActivity.chatViewModel.setStickie(1, targetId, "PRIVATE")
                    } else {
                        privateInfoOf(this@SettingPrivateChatActivity)!!.config?.stickie = 0
                        this@SettingPrivateChatActivity.chatViewModel.setStickie(0, targetId, "PRIVATE")
                    }
                }
            })

            findViewById<Switch>(R.id.dropBlackListSwitch).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    findViewById<Switch>(R.id.dropBlackListSwitch).isChecked = isChecked
                }
            })
        }

        // This listener is wired even when PrivateInfo is missing.
        findViewById<TextView>(R.id.reportText).setOnClickListener(ReportClickListener)
    }

    override fun onBackPressed() {
        // privateInfo may be null here, and then the "config" extra is null.
        intent.putExtra("config", privateInfo?.config)
        setResult(Activity.RESULT_OK, intent)
        finish()
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting_private_chat)
        initView()
    }

    /**
     * A stateless singleton, so one instance serves every activity; clicking only shows a fixed
     * toast.
     */
    object ReportClickListener: View.OnClickListener{
        override fun onClick(v: View?) {
            ToastUtils.showToast("举报成功")
        }
    }

    /**
     * Receives the outcome of setConversationToTop and only logs it; the UI does not change.
     */
    class TopCallback: RongIMClient.ResultCallback<Boolean> {
        override fun onSuccess(result: Boolean) {
            Logger.d("stickie result: $result")
        }
        override fun onError(errorCode: RongIMClient.ErrorCode) {
            Logger.d("errorCode: $errorCode")
        }
    }

    /**
     * Used when mute is 1; the result and any error code are only logged.
     */
    class DoNotDisturbCallback : RongIMClient.ResultCallback<Conversation.ConversationNotificationStatus> {
        override fun onSuccess(result: Conversation.ConversationNotificationStatus) {
            Logger.d("mute result: $result")
        }
        override fun onError(errorCode: RongIMClient.ErrorCode) {
            Logger.d("mute errorCode: $errorCode")
        }
    }

    /**
     * Used when mute is anything but 1; its logging is the same as DoNotDisturbCallback's.
     */
    class NotifyCallback : RongIMClient.ResultCallback<Conversation.ConversationNotificationStatus> {
        override fun onSuccess(result: Conversation.ConversationNotificationStatus) {
            Logger.d("mute result: $result")
        }
        override fun onError(errorCode: RongIMClient.ErrorCode) {
            Logger.d("mute errorCode: $errorCode")
        }
    }

    /**
     * Shows each message the view model sends on lastMsg as a toast.
     */
    object ToastMsgObserver : Observer<Msg> {
        override fun onChanged(msg: Msg) {
            ToastUtils.showToast(msg.msg.toString())
        }
    }

    object ErrorObserver : Observer<ApiException> {
        override fun onChanged(error: ApiException) {
            ToastUtils.showToast(error.message.toString())
        }
    }

    companion object {
        /**
         * The anonymous listener objects reach the activity's private delegated property through
         * this helper.
         */
        private fun privateInfoOf(activity: SettingPrivateChatActivity) = activity.privateInfo
    }

    /**
     * Delegates to privateInfoLazy, so every read returns the same parcel-built instance and the
     * config changes made by the switches are kept.
     */
    private val privateInfo: PrivateInfo? by privateInfoLazy
}
