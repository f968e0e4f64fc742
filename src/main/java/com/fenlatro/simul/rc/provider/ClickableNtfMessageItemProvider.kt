/*
 * Renders notification-style messages whose text may contain one tappable phrase. The message's
 * extra JSON is parsed with fastjson into Extra, and only the first highLights entry is used. Its
 * text is removed from the body and shown in a separate action view. A click dispatches on that
 * entry's navigation action: route through the navigation helper, open the invite detail screen,
 * or post an ExecCmdEvent on EventBus. The list summary comes from the extra's noticeText rather
 * than from the message body.
 */
package com.fenlatro.simul.rc.provider

import android.content.Context
import android.content.Intent
import android.text.Spannable
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.fenlatro.simul.SimulApp as AppContext
import app.event.ExecCmdEvent
import app.util.NavigationRouter as NavigationHelper
import com.alibaba.fastjson.JSON
import com.fenlatro.simul.R
import com.fenlatro.simul.rc.message.ClickableNtfMessage
import com.fenlatro.simul.rc.model.Extra
import com.fenlatro.simul.view.invite.InviteDetailActivity
import com.fenlatro.simul.view.main.MainActivity
import io.rong.imkit.conversation.messgelist.provider.BaseNotificationMessageItemProvider
import io.rong.imkit.model.UiMessage
import io.rong.imkit.widget.adapter.IViewProviderListener
import io.rong.imkit.widget.adapter.ViewHolder
import io.rong.imlib.model.MessageContent
import org.greenrobot.eventbus.EventBus
import java.util.Locale

class ClickableNtfMessageItemProvider : BaseNotificationMessageItemProvider<ClickableNtfMessage>() {

    override fun isMessageViewType(messageContent: MessageContent?): Boolean {
        return messageContent is ClickableNtfMessage
    }

    override fun onCreateMessageContentViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder? {
        val view = LayoutInflater.from(parent?.getContext())
            .inflate(R.layout.rc_item_message_ntf_clickable_item, parent, false)
        return ViewHolder(view.getContext(), view)
    }

    override fun bindMessageContentViewHolder(
        holder: ViewHolder?,
        parentHolder: ViewHolder?,
        data: ClickableNtfMessage?,
        uiMessage: UiMessage?,
        position: Int,
        list: MutableList<UiMessage>?,
        listener: IViewProviderListener<UiMessage>?
    ) {
        val messageText = data?.message

        // An empty or blank body hides the action view and shows a fixed placeholder text; the
        // extra is not parsed in this case.
        if (messageText.isNullOrBlank()) {
            holder?.setVisible(R.id.rc_ntf_click_action_tv, false)
            holder?.setText(R.id.rc_ntf_text, "此通知没有内容")
        } else {
            // The extra is parsed again on every bind. A null result or an empty highLights list
            // leaves the message as plain text.
            val extra = JSON.parseObject(data?.extra, Extra::class.java)

            if (extra == null || extra.highLights.isNullOrEmpty()) {
                holder?.setVisible(R.id.rc_ntf_click_action_tv, false)
                holder?.setText(R.id.rc_ntf_text, messageText)
            } else {
                holder?.setVisible(R.id.rc_ntf_click_action_tv, true)

                val highlightText = extra.highLights[0].highLightText
                // This handles a highlight that is blank or does not appear in the body. It
                // returns before any click listener is attached, so the action view stays hidden
                // and the body is shown unchanged.
                if (highlightText.isNullOrBlank() || !messageText.contains(highlightText)) {
                    holder?.setVisible(R.id.rc_ntf_click_action_tv, false)
                    holder?.setText(R.id.rc_ntf_text, messageText)
                    return
                }

                // The highlighted part is shown as a separate clickable action
                holder?.setText(R.id.rc_ntf_click_action_tv, highlightText)

                // replace removes every occurrence, not only the first. For example, the body "Tap
                // to view" with the highlight "view" becomes "Tap to ", and "view" moves into the
                // action view.
                holder?.setText(R.id.rc_ntf_text, messageText.replace(highlightText, ""))

                // The lambda captures the parsed extra. On each click it reads the navigation of
                // the first highlight from that captured object.
                holder?.setOnClickListener(R.id.rc_ntf_click_action_tv, View.OnClickListener {
                    val nav = extra.highLights[0].navigation

                    // The action is lowercased, so "Navigate" and "NAVIGATE" both match. A null or
                    // unknown action reaches the empty else branch and does nothing.
                    when (nav?.action?.lowercase(Locale.getDefault())) {
                        "navigate" -> {
                            NavigationHelper.navigate(
                                MainActivity.MainActivityNavigator.getInstance(),
                                nav
                            )
                        }

                        "popup" -> {
                            // The activity is started from the application context rather than an
                            // Activity. Android requires FLAG_ACTIVITY_NEW_TASK in that case.
                            AppContext.context.startActivity(
                                Intent(AppContext.context, InviteDetailActivity::class.java)
                                    .putExtra("invite_id", nav?.contentId)
                                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                        }

                        "execcmd" -> {
                            // Only the command name from the navigation's extra is forwarded.
                            // Whoever subscribes to ExecCmdEvent decides what runs.
                            EventBus.getDefault().post(ExecCmdEvent(0, nav?.extra?.cmdName))
                        }

                        else -> {

                        }
                    }
                })
            }
        }
    }

    override fun getSummarySpannable(
        context: Context,
        message: ClickableNtfMessage
    ): Spannable {
        // The summary is empty when parsing yields null or when the extra has no noticeText.
        val extra = JSON.parseObject(message.extra, Extra::class.java)
        val noticeText = extra?.noticeText

        return SpannableString(noticeText ?: "")
    }
}
