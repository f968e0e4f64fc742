/*
 * Customises each row of the conversation list before handing it to the base provider's binding,
 * which is called last. Private chats get a round 40dp portrait and a skill badge. The badge is
 * chosen from the type and vipLevel fields of the other participant's user-info extra JSON. Group
 * chats get a 45x60dp rectangular portrait and a dismissal status line. The status is computed
 * from group JSON stored in SimulDataPrefs under the group id, compared with the current time.
 * Group rows also get a horizontal strip of message tags, read from the same prefs under a key
 * built from the target id. Other conversation types are passed straight to the base binding.
 */
package com.fenlatro.simul.rc.provider

import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.storage.SimulDataPrefs
import app.storage.LoginAccountPrefs as UserManager
import app.util.ScreenAdapter
import app.chat.conversation.MsgTagAdapter
import app.util.DateUtils
import app.util.log.Logger
import com.alibaba.fastjson.JSON
import com.makeramen.roundedimageview.RoundedImageView
import com.fenlatro.simul.R
import com.fenlatro.simul.rc.UserInfoExtra
import io.rong.imkit.conversationlist.model.BaseUiConversation
import io.rong.imkit.conversationlist.provider.BaseConversationProvider
import io.rong.imkit.userinfo.RongUserInfoManager
import io.rong.imkit.widget.adapter.IViewProviderListener
import io.rong.imkit.widget.adapter.ViewHolder
import io.rong.imlib.model.Conversation

class CustomConversationProvider : BaseConversationProvider() {
    override fun bindViewHolder(
        viewHolder: ViewHolder?,
        uiConversation: BaseUiConversation?,
        position: Int,
        list: List<BaseUiConversation?>?,
        iViewProviderListener: IViewProviderListener<BaseUiConversation?>?
    ) {
        // The portrait must be a RoundedImageView. Its layout params are copied into a new
        // RelativeLayout.LayoutParams, edited, and assigned back. Params of any other type are
        // copied through the generic ViewGroup.LayoutParams constructor.
        val photo: RoundedImageView = viewHolder?.getView(R.id.rc_conversation_portrait) as RoundedImageView
        val params = (photo.layoutParams as? RelativeLayout.LayoutParams)?.let { RelativeLayout.LayoutParams(it) }
            ?: RelativeLayout.LayoutParams(photo.layoutParams)
        // Both branches set visibility on the same six views: invite mark, top text, bottom
        // divider, tag list, time text and skill badge. A row reused between a private and a group
        // conversation therefore does not keep the other type's state.
        when (uiConversation?.mCore?.conversationType) {
            Conversation.ConversationType.PRIVATE -> {
                viewHolder.setVisible(R.id.rc_invite_mark, false)
                photo.setOval(true)
                params.width = ScreenAdapter.dpToPx(40)
                params.height = ScreenAdapter.dpToPx(40)
                photo.layoutParams = params

                viewHolder.setVisible(R.id.rc_im_is_top_text, false)
                viewHolder.setVisible(R.id.rc_bottom_divider, false)
                viewHolder.setVisible(R.id.rc_invite_rv, false)
                viewHolder.setVisible(R.id.rc_invite_time_tv, false)

                // Show the other participant's info, not the current user's
                val userId =
                    if (uiConversation.mCore.senderUserId == UserManager.getCurrentUser()?.id)
                        uiConversation.mCore.targetId
                    else
                        uiConversation.mCore.senderUserId
                // The user info may be missing, or may lack extra. In either case extra is null
                // and the badge is hidden.
                val info = RongUserInfoManager.getInstance().getUserInfo(userId)
                val extra = info?.extra

                if (extra.isNullOrBlank()) {
                    viewHolder.setVisible(R.id.user_skill, false)
                } else {
                    Logger.json(extra)
                    try {
                        // A badge is shown in four cases. Type 0 needs vipLevel 2 and uses the
                        // blue icon. Types 1, 2 and 3 need vipLevel 1 and use the drink, travel
                        // and table-games icons. For example, type 2 with vipLevel 1 shows the
                        // travel icon, while type 2 with vipLevel 2 hides the badge, as do a null
                        // user and any other type.
                        val user = JSON.parseObject(extra, UserInfoExtra::class.java).user
                        val skv = viewHolder.getView(R.id.user_skill) as ImageView
                        when (user?.type) {
                            0 -> {
                                if (user.vipLevel == 2) {
                                    viewHolder.setVisible(R.id.user_skill, true)
                                    skv.setImageResource(R.drawable.skill_blue)
                                } else
                                    viewHolder.setVisible(R.id.user_skill, false)
                            }

                            1 -> {
                                if (user.vipLevel == 1) {
                                    viewHolder.setVisible(R.id.user_skill, true)
                                    skv.setImageResource(R.drawable.skill_drink)
                                } else
                                    viewHolder.setVisible(R.id.user_skill, false)
                            }

                            2 -> {
                                if (user.vipLevel == 1) {
                                    viewHolder.setVisible(R.id.user_skill, true)
                                    skv.setImageResource(R.drawable.skill_travel)
                                } else
                                    viewHolder.setVisible(R.id.user_skill, false)
                            }

                            3 -> {
                                if (user.vipLevel == 1) {
                                    viewHolder.setVisible(R.id.user_skill, true)
                                    skv.setImageResource(R.drawable.skill_table_games)
                                } else
                                    viewHolder.setVisible(R.id.user_skill, false)
                            }

                            else -> {
                                viewHolder.setVisible(R.id.user_skill, false)
                            }
                        }
                    } catch (ex: Exception) {
                        // A JSON parse failure, or a badge view that is not an ImageView, hides
                        // the badge instead of failing the whole bind.
                        viewHolder.setVisible(R.id.user_skill, false)
                    }
                }
            }

            Conversation.ConversationType.GROUP -> {
                photo.setOval(false)
                params.width = ScreenAdapter.dpToPx(45)
                params.height = ScreenAdapter.dpToPx(60)
                photo.layoutParams = params

                viewHolder.setVisible(R.id.user_skill, false)
                viewHolder.setVisible(R.id.rc_bottom_divider, false)
                viewHolder.setVisible(R.id.rc_im_is_top_text, true)
                viewHolder.setVisible(R.id.rc_invite_rv, true)

                val group =
                    RongUserInfoManager.getInstance().getGroupInfo(uiConversation.mCore.targetId)

                if (group != null) {
                    try {
                        // The group's extra JSON is read from local prefs, keyed by the group id,
                        // rather than from the group info object.
                        val extra = SimulDataPrefs.getString(group.id)
                        if (!extra.isNullOrBlank()) {
                            val invGroup = JSON.parseObject(extra, UserInfoExtra::class.java).group

                            if (invGroup != null) {
                                Logger.debug(invGroup)
                                val timeTv =
                                    viewHolder.getView(R.id.rc_invite_time_tv) as TextView

                                // closeTime is the number of milliseconds until dismissTime, and
                                // 86400000 ms is one day. For example, a dismissTime two hours
                                // ahead gives 7200000, which falls in the countdown range.
                                val closeTime = invGroup.dismissTime - System.currentTimeMillis()
                                Logger.debug(closeTime)
                                // Less than a day left: show a countdown; already past: show as dismissed
                                if (closeTime in 1..86399999) {
                                    viewHolder.setVisible(R.id.rc_im_is_top_text, true)
                                    viewHolder.setVisible(R.id.rc_invite_mark, false)
                                    viewHolder.setVisible(R.id.rc_invite_time_tv, true)
                                    viewHolder.setText(
                                        R.id.rc_invite_time_tv, "倒计时解散 " + DateUtils.formatDuration(
                                            closeTime, "HH:mm"
                                        )
                                    )
                                    viewHolder.setTextColorRes(R.id.rc_invite_time_tv, R.color.colorAccent)
                                    timeTv.setCompoundDrawablesWithIntrinsicBounds(
                                        R.drawable.ic_timer, 0, 0, 0
                                    )
                                } else if (closeTime > 86400000) {
                                    viewHolder.setVisible(R.id.rc_im_is_top_text, false)
                                    viewHolder.setVisible(R.id.rc_invite_mark, false)
                                    viewHolder.setVisible(R.id.rc_invite_time_tv, false)
                                } else {
                                    // This branch covers a closeTime of zero or less, meaning the
                                    // dismissal time has passed. The mark is shown and the time
                                    // text shows a fixed label in gray with a different icon.
                                    viewHolder.setVisible(R.id.rc_im_is_top_text, true)
                                    viewHolder.setVisible(R.id.rc_invite_mark, true)
                                    viewHolder.setVisible(R.id.rc_invite_time_tv, true)
                                    viewHolder.setText(R.id.rc_invite_time_tv, "群聊已解散")
                                    viewHolder.setTextColorRes(
                                        R.id.rc_invite_time_tv,
                                        R.color.common_app_gray
                                    )
                                    timeTv.setCompoundDrawablesWithIntrinsicBounds(
                                        R.drawable.ic_disc_black_24dp,
                                        0,
                                        0,
                                        0
                                    )
                                }
                            } else {
                                // The stored JSON parsed but has no group object, so the status
                                // views are hidden.
                                viewHolder.setVisible(R.id.rc_im_is_top_text, false)
                                viewHolder.setVisible(R.id.rc_invite_mark, false)
                                viewHolder.setVisible(R.id.rc_invite_time_tv, false)
                            }
                        } else {
                            // No stored extra exists for this group id, so the status views are
                            // hidden.
                            viewHolder.setVisible(R.id.rc_im_is_top_text, false)
                            viewHolder.setVisible(R.id.rc_invite_mark, false)
                            viewHolder.setVisible(R.id.rc_invite_time_tv, false)
                        }
                    } catch (ex: Exception) {
                        // Any failure while parsing or binding the status prints the stack trace
                        // and hides the status views.
                        ex.printStackTrace()

                        viewHolder.setVisible(R.id.rc_im_is_top_text, false)
                        viewHolder.setVisible(R.id.rc_invite_mark, false)
                        viewHolder.setVisible(R.id.rc_invite_time_tv, false)
                    }
                } else {
                    // When group info is missing, the top text, mark and timer are hidden.
                    viewHolder.setVisible(R.id.rc_im_is_top_text, false)
                    viewHolder.setVisible(R.id.rc_invite_mark, false)
                    viewHolder.setVisible(R.id.rc_invite_time_tv, false)
                }

                // Tags are read whether or not group info exists. For example, target id "g1" is
                // looked up under the key "group_msg_tag_g1".
                val msgTags =
                    SimulDataPrefs.getMsgTags("group_msg_tag_${uiConversation.mCore.targetId}")
                Logger.debug(msgTags)

                if (msgTags.isNullOrEmpty()) {
                    viewHolder.setVisible(R.id.rc_invite_rv, false)
                } else {
                    // Tags being present forces the top text visible, even when the status logic
                    // above hid it.
                    viewHolder.setVisible(R.id.rc_im_is_top_text, true)
                    viewHolder.setVisible(R.id.rc_invite_rv, true)

                    // The layout manager is set again on every bind. The divider decoration is
                    // added only while the list has none, so rebinding a reused row does not stack
                    // extra spacing.
                    val rv = viewHolder.getView(R.id.rc_invite_rv) as RecyclerView?
                    rv?.layoutManager =
                        LinearLayoutManager(viewHolder.context, RecyclerView.HORIZONTAL, false)
                    if (rv != null && rv.itemDecorationCount == 0) {
                        val decor = DividerItemDecoration(viewHolder.context, RecyclerView.HORIZONTAL)
                        decor.setDrawable(
                            ContextCompat.getDrawable(viewHolder.context, R.drawable.blank)!!
                        )
                        rv.addItemDecoration(decor)
                    }
                    // A new MsgTagAdapter is created on every bind and filled with the tags read
                    // for this row.
                    val adapter = MsgTagAdapter(viewHolder.context!!)
                    rv?.adapter = adapter

                    adapter.setData(msgTags)
                }
            }

            else -> {

            }
        }

        // The base binding runs after all the custom changes above, for every conversation type.
        super.bindViewHolder(viewHolder, uiConversation, position, list, iViewProviderListener)
    }
}
