/*
 * Adjusts each chat row after the base adapter has bound it, choosing which bubble wrappers, title
 * line and admin labels show from the conversation type and the message object name. For group
 * messages, a few object names hide the row's parts outright. Otherwise the sender's user info
 * extra JSON fills the title with a nickname and a VIP icon. Cached group info, stored in
 * SimulDataPrefs under the conversation target id, then decides whether an admin label shows on
 * the received or sent side. Private conversations toggle both wrappers by object name, and any
 * other type hides them.
 */
package app.chat.conversation

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import app.storage.SimulDataPrefs
import com.alibaba.fastjson.JSON
import com.fenlatro.simul.R
import com.fenlatro.simul.model.GroupInfo
import com.fenlatro.simul.rc.UserInfoExtra
import com.orhanobut.logger.Logger
import io.rong.imkit.model.UIMessage
import io.rong.imkit.widget.adapter.MessageListAdapter
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message

class ChatMessageAdapter(context: Context) : MessageListAdapter(context) {
    override fun bindView(v: View, position: Int, data: UIMessage) {
        // The base binding runs first, so every visibility change below overrides what it set
        // rather than being overwritten by it.
        super.bindView(v, position, data)
        Logger.d(data.objectName.toString())
        val leftLayout = v.findViewById<FrameLayout>(R.id.bubble_wrapper_left)
        val rightLayout = v.findViewById<FrameLayout>(R.id.bubble_wrapper_right)
        val leftAdminText = v.findViewById<TextView>(R.id.admin_text_left)
        val rightAdminText = v.findViewById<TextView>(R.id.admin_text_right)
        val titleTextView = v.findViewById<TextView>(R.id.vulnerabilities_wrapper_message)

        when (data.conversationType) {
            Conversation.ConversationType.GROUP -> {
                // Object names are matched as exact strings. SI:GrpNtf and SI:GrpUpd hide all five
                // views, while RC:RcCmd and RC:RcNtf hide the wrappers and title but leave the
                // admin labels untouched.
                when (data.objectName) {
                    "SI:GrpNtf", "SI:GrpUpd" -> {
                        leftLayout.visibility = View.GONE
                        rightLayout.visibility = View.GONE
                        titleTextView.visibility = View.GONE
                        leftAdminText.visibility = View.GONE
                        rightAdminText.visibility = View.GONE
                        return
                    }

                    "RC:RcCmd" -> {
                        leftLayout.visibility = View.GONE
                        rightLayout.visibility = View.GONE
                        titleTextView.visibility = View.GONE
                        return
                    }

                    "RC:RcNtf" -> {
                        leftLayout.visibility = View.GONE
                        rightLayout.visibility = View.GONE
                        titleTextView.visibility = View.GONE
                        return
                    }
                }

                // Any exception in reading content, parsing JSON or looking up group info is
                // logged and ends the bind, leaving whatever visibility had been set before the
                // throw.
                try {
                    val messageContent = data.content
                    val userInfo = messageContent.userInfo
                    if (userInfo != null) {
                        val extra = userInfo.extra
                        // Without extra there is nothing to build a title from, so the wrappers
                        // and title are hidden, but the admin check below still runs for this
                        // sender.
                        if (extra.isNullOrEmpty()) {
                            Logger.d("extra.isNullOrEmpty() " + userInfo.userId + "- " + userInfo.name)
                            leftLayout.visibility = View.GONE
                            rightLayout.visibility = View.GONE
                            titleTextView.visibility = View.GONE
                        } else {
                            // Malformed extra JSON makes parseObject throw, which lands in the
                            // catch below.
                            val userInfoExtra = JSON.parseObject(extra, UserInfoExtra::class.java)

                            // Received messages use the left wrapper and show the title; sent
                            // messages use the right wrapper with no title.
                            if (data.messageDirection == Message.MessageDirection.RECEIVE) {
                                leftLayout.visibility = View.VISIBLE
                                rightLayout.visibility = View.GONE
                                titleTextView.visibility = View.VISIBLE
                                // The group nickname takes precedence. For example, with no group
                                // nickname and a user nickname of Ana, the title reads Ana; if
                                // both are null, the text is set to null.
                                titleTextView.text = userInfoExtra.group?.groupNickname ?: userInfoExtra.user?.nickname
                                // A vipLevel of 2 gives the plus icon and 1 gives the plain icon.
                                // Null or any other value clears the drawable, so a recycled row
                                // does not keep an earlier badge.
                                when (userInfoExtra.user?.vipLevel) {
                                    2 -> {
                                        titleTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sim_plus_16, 0)
                                    }

                                    1 -> {
                                        titleTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sim_16, 0)
                                    }

                                    else -> {
                                        titleTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                                    }
                                }
                            } else {
                                Logger.d("extra.isNullOrEmpty() " + userInfoExtra.user?.id + "- " + userInfoExtra.user?.nickname)
                                leftLayout.visibility = View.GONE
                                rightLayout.visibility = View.VISIBLE
                                titleTextView.visibility = View.GONE
                            }
                        }

                        val userId = userInfo.userId
                        // Without a sender id no admin can match, so both labels are hidden and
                        // the bind ends.
                        if (userId.isNullOrEmpty()) {
                            leftAdminText.visibility = View.GONE
                            rightAdminText.visibility = View.GONE
                            return
                        }
                        val targetId = data.targetId
                        val groupInfoJson = SimulDataPrefs.getString(targetId)
                        if (groupInfoJson.isNotBlank()) {
                            val groupInfo = JSON.parseObject(groupInfoJson, GroupInfo::class.java)
                            // Null or empty admins falls through to the final hide below, as does
                            // blank cached JSON.
                            if (groupInfo != null && !groupInfo.admins.isNullOrEmpty()) {
                                // Each non-matching admin hides the labels, and a match shows one
                                // and breaks, so the labels end hidden when nobody matches. With
                                // admins [A, B] and a received message from B, A hides the labels,
                                // then B shows the left one.
                                for (admin in groupInfo.admins!!) {
                                    if (userId == admin.user?.id) {
                                        if (data.messageDirection == Message.MessageDirection.RECEIVE) {
                                            leftAdminText.visibility = View.VISIBLE
                                            rightAdminText.visibility = View.GONE
                                        } else {
                                            leftAdminText.visibility = View.GONE
                                            rightAdminText.visibility = View.VISIBLE
                                        }
                                        // The sender is an admin; later entries must not hide the label again
                                        break
                                    } else {
                                        leftAdminText.visibility = View.GONE
                                        rightAdminText.visibility = View.GONE
                                    }
                                }
                                // Returning here keeps the hide below from undoing a match found
                                // in the loop.
                                return
                            }
                        }

                        leftAdminText.visibility = View.GONE
                        rightAdminText.visibility = View.GONE
                        return
                    }
                    // Reached only when the content carries no user info.
                    leftLayout.visibility = View.GONE
                    rightLayout.visibility = View.GONE
                    titleTextView.visibility = View.GONE
                    return
                } catch (e: Exception) {
                    Logger.d(e.message)
                    return
                }
            }

            // SI:CumPmt hides both wrappers and any other object name shows both; this branch
            // leaves the title and admin labels unchanged.
            Conversation.ConversationType.PRIVATE -> {
                when (data.objectName) {
                    "SI:CumPmt" -> {
                        leftLayout.visibility = View.GONE
                        rightLayout.visibility = View.GONE
                        return
                    }

                    else -> {
                        leftLayout.visibility = View.VISIBLE
                        rightLayout.visibility = View.VISIBLE
                        return
                    }
                }
            }

            else -> {
                // Conversation types other than group and private hide both wrappers.
                leftLayout.visibility = View.GONE
                rightLayout.visibility = View.GONE
                return
            }
        }
    }
}
