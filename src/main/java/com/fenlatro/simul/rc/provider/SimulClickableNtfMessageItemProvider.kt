/*
 * Shows a centered, system-style notice whose text can contain colored, clickable highlights, and
 * routes taps to an invite or a navigation target. Each message carries plain text plus an extra
 * JSON string that fastjson parses into Extra; bindMessageContentViewHolder and onItemClick each
 * parse it on their own. Binding colors each highlightText found in the text and attaches a
 * HighLightSpan carrying that highlight. A tap on the item acts only on the first highlight's
 * navigation action.
 */
package com.fenlatro.simul.rc.provider

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import com.alibaba.fastjson.JSON
import com.fenlatro.simul.R
import com.fenlatro.simul.rc.message.SimulClickableNtfMessage
import com.fenlatro.simul.rc.model.Extra
import com.fenlatro.simul.view.invite.InviteDetailActivity
import com.fenlatro.simul.view.main.MainActivity
import com.fenlatro.simul.SimulApp as AppContext
import app.util.HighLightSpan
import app.util.NavigationRouter as NavigationHelper
import com.orhanobut.logger.Logger
import io.rong.imkit.conversation.messgelist.provider.BaseMessageItemProvider
import io.rong.imkit.model.UiMessage
import io.rong.imkit.widget.adapter.IViewProviderListener
import io.rong.imkit.widget.adapter.ViewHolder
import io.rong.imlib.model.MessageContent
import java.util.Locale

class SimulClickableNtfMessageItemProvider : BaseMessageItemProvider<SimulClickableNtfMessage?>() {

    init {
        // With no portrait, no bubble, horizontal centering and no sender name in the summary, the
        // item reads as a system notice rather than a chat message.
        mConfig.showPortrait = false
        mConfig.centerInHorizontal = true
        mConfig.showSummaryWithName = false
        mConfig.showContentBubble = false
    }

    override fun isMessageViewType(messageContent: MessageContent?): Boolean {
        return messageContent is SimulClickableNtfMessage
    }

    override fun onCreateMessageContentViewHolder(
        parent: ViewGroup?,
        viewType: Int
    ): ViewHolder? {
        val view = LayoutInflater.from(parent?.context)
            .inflate(R.layout.simul_click_ntf_message_item_provider, parent, false)
        return ViewHolder(view.context, view)
    }

    override fun bindMessageContentViewHolder(
        holder: ViewHolder?,
        parentHolder: ViewHolder?,
        message: SimulClickableNtfMessage?,
        uiMessage: UiMessage?,
        position: Int,
        list: List<UiMessage?>?,
        listener: IViewProviderListener<UiMessage?>?
    ) {
        val contentTv = holder?.getView<TextView>(R.id.message_content_tv)
        // Parsed on every bind; when there are no highlights, the text is shown unstyled.
        val extra: Extra? = JSON.parseObject(message?.extra, Extra::class.java)
        // Kotlin's toString on a null message yields the text "null", so the view never receives a
        // null string.
        val spannable = SpannableString(message?.message.toString())
        if (!extra?.highLights.isNullOrEmpty()) {
            // Only the color is taken from this span. Each match gets its own new
            // ForegroundColorSpan, because setting the same span object again moves it instead of
            // adding a second range.
            val colorSpan = ForegroundColorSpan(Color.parseColor("#ED5167"))
            extra?.highLights?.forEach { highLight ->
                if (!highLight.highLightText.isNullOrBlank()
                    && message?.message?.contains(highLight.highLightText) == true
                ) {
                    // Only the first occurrence is styled, and the contains check above means
                    // indexOf is not -1. Example: text "Tom accepted" with highlight "Tom" gives
                    // start 0 and end 3, and both spans cover that range.
                    val startIndex = message.message?.indexOf(highLight.highLightText)!!
                    spannable.setSpan(
                        ForegroundColorSpan(colorSpan.foregroundColor),
                        startIndex,
                        startIndex + highLight.highLightText.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    spannable.setSpan(
                        HighLightSpan(highLight),
                        startIndex,
                        startIndex + highLight.highLightText.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
                // Logged for every highlight, whether it matched or not.
                Logger.d("${highLight.highLightText}--${highLight.navigation}")
            }
        }
        contentTv?.text = spannable
    }

    override fun getSummarySpannable(
        context: Context,
        message: SimulClickableNtfMessage
    ): Spannable {
        return SpannableString("[邀约状态更新啦]")
    }

    override fun onItemClick(
        holder: ViewHolder?,
        message: SimulClickableNtfMessage?,
        uiMessage: UiMessage?,
        position: Int,
        list: List<UiMessage?>?,
        listener: IViewProviderListener<UiMessage?>?
    ): Boolean {
        Logger.d("$position--${message?.extra}")
        val extra = JSON.parseObject(message?.extra, Extra::class.java)
        // Only the first highlight drives the click, and its action is lowercased before
        // comparison, so "POPUP" also matches. Any other action, or no highlights, does nothing.
        val action = extra?.highLights?.getOrNull(0)?.navigation?.action?.lowercase(Locale.getDefault())
        if (action == "popup") {
            // Started from the application context rather than an activity, which is why
            // FLAG_ACTIVITY_NEW_TASK is set.
            AppContext.context.startActivity(
                Intent(AppContext.context, InviteDetailActivity::class.java)
                    .putExtra("invite_id", extra?.highLights?.get(0)?.navigation?.contentId)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } else if (action == "navigate") {
            NavigationHelper.navigate(
                MainActivity.currentActivity(),
                extra?.highLights?.get(0)?.navigation
            )
        }
        return false
    }
}
