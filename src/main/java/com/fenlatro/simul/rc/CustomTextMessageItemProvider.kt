/*
 * Renders text chat messages in the conversation list. newView inflates the library's text-message
 * layout and stores a ViewHolder holding its text view as the view's tag. bindView later reads
 * that tag to choose a bubble background, set the text and install link handling. The background
 * depends on the message direction and on a tag name parsed from the message's JSON extra. Texts
 * longer than 500 characters are set through a Runnable posted 50 ms later, and the holder keeps
 * that Runnable so a recycled view can cancel a stale one before binding again.
 */
package com.fenlatro.simul.rc

import android.content.Context
import android.content.Intent
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.alibaba.fastjson.JSON
import com.fenlatro.simul.R

import io.rong.imkit.RongContext
import io.rong.imkit.RongIM
import io.rong.imkit.emoticon.AndroidEmoji
import io.rong.imkit.model.ProviderTag
import io.rong.imkit.model.UIMessage
import io.rong.imkit.widget.AutoLinkTextView
import io.rong.imkit.widget.ILinkClickListener
import io.rong.imkit.widget.LinkTextViewMovementMethod
import io.rong.imkit.widget.provider.TextMessageItemProvider
import io.rong.imlib.model.Message
import io.rong.message.TextMessage

import java.util.Locale

@ProviderTag(messageContent = TextMessage::class, showReadState = true)
class CustomTextMessageItemProvider : TextMessageItemProvider() {

    /**
     * bindView casts the view's tag to ViewHolder, so it only works on views made here. The layout
     * is inflated with a null parent, so no layout params from group are applied to it.
     */
    override fun newView(context: Context?, group: ViewGroup?): View {
        var view = LayoutInflater.from(context).inflate(io.rong.imkit.R.layout.rc_item_text_message, null)
        val holder =  ViewHolder()
        holder.message = view.findViewById(R.id.text1)
        view.setTag(holder)
        return view
    }

    /**
     * The TextView named left is used for every message, sent or received; only its gravity and
     * background depend on the direction.
     */
    override fun bindView(v: View, position: Int, content: TextMessage, data: UIMessage) {
        var viewHolder = v.tag as ViewHolder
        var left = viewHolder.message
        if (data.messageDirection == Message.MessageDirection.SEND) {
            left.gravity = Gravity.NO_GRAVITY
        } else {
            left.gravity = Gravity.NO_GRAVITY
        }
        // The extra is parsed only when it is non-empty and contains '{'. A parse exception, a
        // null result or a missing tag all give a null tagName, which falls to the else branch
        // with the same plain text background as a message without extra. For example, an extra of
        // "abc" is never parsed, and an extra of "{" throws and yields null.
        if (!TextUtils.isEmpty(content.extra) && content.extra.contains("{")) {
            val tagName = try {
                JSON.parseObject(content.extra, MsgExtra::class.java)?.MsgTag?.name
            } catch (e: Exception) {
                null
            }
            // Each known tag name maps to a pair of drawables: the right one for messages this
            // user sent and the left one for received messages. Any other name gets the plain text
            // backgrounds.
            when (tagName) {
                "出票" -> {
                    if (data.messageDirection == Message.MessageDirection.SEND) {
                        left.setBackgroundResource(R.drawable.ic_exchange_right_chat_bg)
                    } else {
                        left.setBackgroundResource(R.drawable.ic_exchange_left_chat_bg)
                    }
                }
                "拼车" -> {
                    if (data.messageDirection == Message.MessageDirection.SEND) {
                        left.setBackgroundResource(R.drawable.ic_find_pin_right_chat_bg)
                    } else {
                        left.setBackgroundResource(R.drawable.ic_find_pin_left_chat_bg)
                    }
                }
                "提问" -> {
                    if (data.messageDirection == Message.MessageDirection.SEND) {
                        left.setBackgroundResource(R.drawable.ic_questions_right_chat_bg)
                    } else {
                        left.setBackgroundResource(R.drawable.ic_questions_left_chat_bg)
                    }
                }
                "求伴" -> {
                    if (data.messageDirection == Message.MessageDirection.SEND) {
                        left.setBackgroundResource(R.drawable.ic_find_partnerright_chat_bg)
                    } else {
                        left.setBackgroundResource(R.drawable.ic_find_partnerleft_chat_bg)
                    }
                }
                "求票" -> {
                    if (data.messageDirection == Message.MessageDirection.SEND) {
                        left.setBackgroundResource(R.drawable.ic_find_ticket_right_chat_bg)
                    } else {
                        left.setBackgroundResource(R.drawable.ic_find_ticket_left_chat_bg)
                    }
                }
                "求现场" -> {
                    if (data.messageDirection == Message.MessageDirection.SEND) {
                        left.setBackgroundResource(R.drawable.ic_find_spot_right_chat_bg)
                    } else {
                        left.setBackgroundResource(R.drawable.ic_find_spot_left_chat_bg)
                    }
                }
                else -> {

                    if (data.messageDirection == Message.MessageDirection.SEND) {
                        left.setBackgroundResource(R.drawable.ic_text_right_chat_bg)
                    } else {
                        left.setBackgroundResource(R.drawable.ic_text_left_chat_bg)
                    }
                }
            }


        } else {
            if (data.messageDirection == Message.MessageDirection.SEND) {
                left.setBackgroundResource(R.drawable.ic_text_right_chat_bg)
            } else {
                left.setBackgroundResource(R.drawable.ic_text_left_chat_bg)
            }
        }
        // Cancels any delayed text set left over from an earlier bind of this recycled view.
        // Without this step, a late Runnable could overwrite the new message's text with the old
        // one.
        viewHolder.pendingText?.let { v.removeCallbacks(it) }
        viewHolder.pendingText = null
        if (data.textMessageContent != null) {
            // The delay is chosen by the length of the whole text, before any prefix is cut off.
            val i = data.textMessageContent.length
            // If the view has no Handler yet, getHandler returns null and the text is set at once,
            // even when it is long.
            if (v.getHandler() != null && i > 500) {
                // 较长的文本延迟设置
                val r = Runnable {
                    if (!TextUtils.isEmpty(content.extra)) {
                        // When the extra is non-empty, the shown text drops everything up to and
                        // including the first ']'. For example, "[tag]hello" shows "hello". If
                        // there is no ']', indexOf gives -1, so the start index is 0 and the whole
                        // text is shown.
                        left.setText(data.textMessageContent.subSequence(data.textMessageContent.indexOf(']') + 1, data.textMessageContent.length).toString())
                    } else {
                        left.setText(data.textMessageContent)
                    }
                }
                viewHolder.pendingText = r
                v.getHandler().postDelayed(r, 50)
            } else {
                if (!TextUtils.isEmpty(content.extra)) {
                    left.setText(data.textMessageContent.subSequence(data.textMessageContent.indexOf(']') + 1, data.textMessageContent.length).toString())
                } else {
                    left.setText(data.textMessageContent)
                }
            }
        }
        // A link click goes first to the behavior listener if one is set, and otherwise to the
        // click listener. The listener's boolean result says whether it handled the link.
        viewHolder.message.setMovementMethod(LinkTextViewMovementMethod(ILinkClickListener { link ->
            val listener: RongIM.ConversationBehaviorListener? = RongContext.getInstance().getConversationBehaviorListener()
            val clickListener: RongIM.ConversationClickListener? = RongContext.getInstance().getConversationClickListener()
            var msgTag = false
            if (listener != null) {
                msgTag = listener!!.onMessageLinkClick(v.getContext(), link)
            } else if (clickListener != null) {
                msgTag = clickListener!!.onMessageLinkClick(v.getContext(), link, data.message)
            }
            // True only when neither listener is registered, so the link falls through to the
            // default handling below.
            val isNeedAutoDeal = listener == null && clickListener == null

            // 如果返回 false，或用户没有设置拦截 Listener，则内部进行默认处理
            // Url 处理
            if ((isNeedAutoDeal || !msgTag) && (link.lowercase(Locale.getDefault()).startsWith("http")
                        || link.lowercase(Locale.getDefault()).startsWith("https"))) {
                val intent2 = Intent("io.rong.imkit.intent.action.webview")
                intent2.setPackage(v.getContext().getPackageName())
                intent2.putExtra("url", link)
                v.getContext().startActivity(intent2)
                msgTag = true
            }

            // The lambda returns true when either a listener or the webview branch took the link.
            msgTag
        }))
        viewHolder.message.stripUnderlines()
    }
    override fun onItemClick(view: View?, position: Int, content: TextMessage?, message: UIMessage?) {

    }

    /**
     * Holds the views and state for one inflated item, and is reused across binds. pendingText is
     * null whenever no delayed text set is outstanding.
     */
    class ViewHolder {
        lateinit var message: AutoLinkTextView
        var pendingText: Runnable? = null
    }

    /**
     * Returns null for a null message or null content. Otherwise it keeps at most the first 100
     * characters, so a 150-character text becomes indices 0 to 99, and passes them through
     * AndroidEmoji.ensure for emoji display.
     */
    override fun getContentSummary(context: Context, data: TextMessage?): Spannable? {
        if (data != null) {
            var content = data.getContent()
            if (content != null) {
                if (content!!.length > 100) {
                    content = content!!.substring(0, 100)
                }
                return SpannableString(AndroidEmoji.ensure(content!!))
            }
        }
        return null
    }

    /**
     * This overload returns no summary; the overload above, which takes a Context, builds one.
     */
    override fun getContentSummary(data: TextMessage): Spannable? {
        return null
    }
}
