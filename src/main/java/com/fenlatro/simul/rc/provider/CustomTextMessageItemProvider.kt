/*
 * Restyles text message bubbles by giving the rc_content view its own background, chosen by
 * conversation type and message direction. The library's own bubble is switched off, and the base
 * binding fills in the text before this class restyles it. In group chats, a non-blank message
 * extra is parsed as MsgExtra, and its tag name selects a tag-specific background; the bracketed
 * tag text is then removed from the displayed text. Group chats also parse the sender's user-info
 * extra as UserInfoExtra to decide whether a badge shows on received messages. A parse failure
 * falls back to the plain backgrounds or to a hidden badge.
 */
package com.fenlatro.simul.rc.provider

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.alibaba.fastjson.JSON
import com.fenlatro.simul.R
import com.fenlatro.simul.rc.UserInfoExtra
import com.fenlatro.simul.rc.model.MsgExtra
import io.rong.imkit.conversation.messgelist.provider.TextMessageItemProvider
import io.rong.imkit.model.UiMessage
import io.rong.imkit.widget.adapter.IViewProviderListener
import io.rong.imkit.widget.adapter.ViewHolder
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message
import io.rong.message.TextMessage
import app.util.log.Logger

class CustomTextMessageItemProvider : TextMessageItemProvider() {


    /**
     * Runs once per provider instance, before any binding, so every text item it binds is drawn
     * without the library's content bubble and relies on the rc_content backgrounds set below.
     */
    init {
        mConfig.showContentBubble = false
    }

    override fun bindMessageContentViewHolder(
        holder: ViewHolder?,
        parentHolder: ViewHolder?,
        message: TextMessage?,
        uiMessage: UiMessage?,
        position: Int,
        list: MutableList<UiMessage?>?,
        listener: IViewProviderListener<UiMessage?>?
    ) {
        // The base call puts the message text into rc_content. The tag stripping further down
        // edits that text, so it must come after this call.
        super.bindMessageContentViewHolder(holder, parentHolder, message, uiMessage, position, list, listener)

        // Only private and group chats are restyled here. A null message or any other conversation
        // type matches the empty branch and keeps the base styling.
        when (uiMessage?.conversationType) {
            Conversation.ConversationType.PRIVATE -> {
                // Sent messages take the right-hand background and received ones the left-hand
                // one; any other direction leaves the background unchanged.
                when (uiMessage.messageDirection) {
                    Message.MessageDirection.SEND -> {
                        holder?.setBackgroundRes(
                            R.id.rc_content,
                            R.drawable.bg_chat_right
                        )
                    }
                    Message.MessageDirection.RECEIVE -> {
                        holder?.setBackgroundRes(
                            R.id.rc_content,
                            R.drawable.bg_chat_left
                        )
                    }
                    else -> {}
                }
            }
            // Group chats restyle both the content background and the badge in the parent row.
            // Private chats above touch only the background.
            Conversation.ConversationType.GROUP -> {
                // A null, empty or whitespace-only extra means there is no tag to read, so the
                // plain direction-based background is used and no JSON is parsed.
                if (message?.extra.isNullOrBlank()) {
                    when (uiMessage.messageDirection) {
                        Message.MessageDirection.SEND -> {
                            holder?.setBackgroundRes(
                                R.id.rc_content,
                                R.drawable.bg_chat_right
                            )
                        }
                        Message.MessageDirection.RECEIVE -> {
                            holder?.setBackgroundRes(
                                R.id.rc_content,
                                R.drawable.bg_chat_left
                            )
                        }
                        else -> {}
                    }
                } else {
                    Logger.debug("extra: ${message?.extra}")
                    try {
                        // Malformed JSON throws here and goes straight to the catch below, which
                        // applies the plain backgrounds instead.
                        val extra = JSON.parseObject(message?.extra, MsgExtra::class.java)
                        when (uiMessage.messageDirection) {
                            Message.MessageDirection.SEND -> {
                                // The tag name selects the sent-side background. A null msgTag, a
                                // null name or any name not listed here falls through to the plain
                                // right background.
                                when(extra.msgTag?.name) {
                                    "出票" -> {
                                        holder?.setBackgroundRes(
                                            R.id.rc_content,
                                            R.drawable.bg_chat_chupiao_right
                                        )
                                    }
                                    "拼车" -> {
                                        holder?.setBackgroundRes(
                                            R.id.rc_content,
                                            R.drawable.bg_chat_pinche_right
                                        )
                                    }
                                    "提问" -> {
                                        holder?.setBackgroundRes(
                                            R.id.rc_content,
                                            R.drawable.bg_chat_tiwen_right
                                        )
                                    }
                                    "求伴" -> {
                                        holder?.setBackgroundRes(
                                            R.id.rc_content,
                                            R.drawable.bg_chat_qiuban_right
                                        )
                                    }
                                    "求票" -> {
                                        holder?.setBackgroundRes(
                                            R.id.rc_content,
                                            R.drawable.bg_chat_qiupiao_right
                                        )
                                    }
                                    "求现场" -> {
                                        holder?.setBackgroundRes(
                                            R.id.rc_content,
                                            R.drawable.bg_chat_qiuxianchang_right
                                        )
                                    }
                                    else -> {
                                        holder?.setBackgroundRes(
                                            R.id.rc_content,
                                            R.drawable.bg_chat_right
                                        )
                                    }
                                }

                                val textView = holder?.getView<TextView>(R.id.rc_content)
                                // Removes the first literal occurrence of the tag wrapped in
                                // square brackets. For example, tag X turns "[X] hi" into " hi",
                                // leaving the space in place. Regex.fromLiteral stops the brackets
                                // from being read as a character class. When the name is null the
                                // pattern becomes "[null]". Only the TextView's text is changed
                                // here; the message object is left as it is.
                                textView?.text = textView?.text?.replaceFirst(Regex.fromLiteral("[${extra.msgTag?.name}]"), "")
                            }
                            Message.MessageDirection.RECEIVE -> {
                                // Mirrors the send side with the left-hand backgrounds. A null or
                                // unlisted name falls through to the plain left background.
                                when(extra.msgTag?.name) {
                                    "出票" -> {
                                        holder?.setBackgroundRes(
                                            R.id.rc_content,
                                            R.drawable.bg_chat_chupiao_left
                                        )
                                    }
                                    "拼车" -> {
                                        holder?.setBackgroundRes(
                                            R.id.rc_content,
                                            R.drawable.bg_chat_pinche_left
                                        )
                                    }
                                    "提问" -> {
                                        holder?.setBackgroundRes(
                                            R.id.rc_content,
                                            R.drawable.bg_chat_tiwen_left
                                        )
                                    }
                                    "求伴" -> {
                                        holder?.setBackgroundRes(
                                            R.id.rc_content,
                                            R.drawable.bg_chat_qiuban_left
                                        )
                                    }
                                    "求票" -> {
                                        holder?.setBackgroundRes(
                                            R.id.rc_content,
                                            R.drawable.bg_chat_qiupiao_left
                                        )
                                    }
                                    "求现场" -> {
                                        holder?.setBackgroundRes(
                                            R.id.rc_content,
                                            R.drawable.bg_chat_qiuxianchang_left
                                        )
                                    }
                                    else -> {
                                        holder?.setBackgroundRes(
                                            R.id.rc_content,
                                            R.drawable.bg_chat_left
                                        )
                                    }
                                }

                                val textView = holder?.getView<TextView>(R.id.rc_content)
                                // Uses the same literal, first-occurrence stripping as on the send
                                // side, applied after the received-side background is set.
                                textView?.text = textView?.text?.replaceFirst(Regex.fromLiteral("[${extra.msgTag?.name}]"), "")
                            }
                            else -> {}
                        }
                    } catch (e: Exception) {
                        // Reached when parsing, or anything after it in the try block, throws. The
                        // background is then set to the plain one for the message direction,
                        // replacing any tag background set before the throw.
                        when (uiMessage.messageDirection) {
                            Message.MessageDirection.SEND -> {
                                holder?.setBackgroundRes(
                                    R.id.rc_content,
                                    R.drawable.bg_chat_right
                                )
                            }
                            Message.MessageDirection.RECEIVE -> {
                                holder?.setBackgroundRes(
                                    R.id.rc_content,
                                    R.drawable.bg_chat_left
                                )
                            }
                            else -> {}
                        }
                    }
                }
                // 对方的会话消息，添加认证标识
                val imgVip = parentHolder?.getView<ImageView>(R.id.user_vip_tag)
                // The badge view comes from the parent holder, which is the whole message row, not
                // from the content holder. It is only looked up and changed in group chats.
                Logger.info(message?.userInfo?.extra)
                // A missing or blank user-info extra hides the badge without parsing, so a reused
                // row does not keep a badge from an earlier bind.
                if(message?.userInfo?.extra.isNullOrBlank()) {
                    imgVip?.visibility = View.GONE
                } else {
                    try {
                        val ext = JSON.parseObject(message?.userInfo?.extra, UserInfoExtra::class.java)
                        // Only received messages can show the badge. Sent messages always take the
                        // else branch, which hides it.
                        when(uiMessage.messageDirection) {
                            Message.MessageDirection.RECEIVE -> {
                                // The badge shows only when type and level match as a pair. Type 0
                                // needs vipLevel 2, while types 1, 2 and 3 each need vipLevel 1
                                // and have their own icon. For example, type 2 with vipLevel 1
                                // shows icon_auth_venue, but type 2 with vipLevel 2 hides the
                                // badge. A null user, a null type or any other type also hides it.
                                when(ext.user?.type) {
                                    0 -> {
                                        if(ext.user?.vipLevel == 2) {
                                            imgVip?.visibility = View.VISIBLE
                                            imgVip?.setImageResource(R.drawable.icon_auth_user)
                                        } else {
                                            imgVip?.visibility = View.GONE
                                        }
                                    }
                                    1 -> {
                                        if(ext.user?.vipLevel == 1) {
                                            imgVip?.visibility = View.VISIBLE
                                            imgVip?.setImageResource(R.drawable.icon_auth_artist)
                                        } else {
                                            imgVip?.visibility = View.GONE
                                        }
                                    }
                                    2 -> {
                                        if(ext.user?.vipLevel == 1) {
                                            imgVip?.visibility = View.VISIBLE
                                            imgVip?.setImageResource(R.drawable.icon_auth_venue)
                                        } else {
                                            imgVip?.visibility = View.GONE
                                        }
                                    }
                                    3 -> {
                                        if(ext.user?.vipLevel == 1) {
                                            imgVip?.visibility = View.VISIBLE
                                            imgVip?.setImageResource(R.drawable.icon_auth_brand)
                                        } else {
                                            imgVip?.visibility = View.GONE
                                        }
                                    }
                                    else -> {
                                        imgVip?.visibility = View.GONE
                                    }
                                }
                            }
                            else -> {
                                imgVip?.visibility = View.GONE
                            }
                        }
                    } catch (e: Exception) {
                        // Malformed user-info JSON, or a failure anywhere in the block above,
                        // hides the badge, so an icon from an earlier bind of this row does not
                        // remain visible.
                        imgVip?.visibility = View.GONE
                    }
                }
            }
            else -> {}
        }
    }
}
