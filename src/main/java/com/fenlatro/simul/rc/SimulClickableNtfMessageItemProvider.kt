/*
 * This provider renders SimulClickableNtfMessage entries in the chat as centered notices whose
 * highlight phrases are colored and clickable, and it handles taps on the item. newView inflates
 * the row and stores a ViewHolder in the view's tag, and bindView depends on that tag. On every
 * bind, bindView rebuilds a SpannableString from the message and its HighLights. onItemClick acts
 * only on the first highlight's navigation, and getContentSummary supplies a fixed summary for the
 * conversation list.
 */
package com.fenlatro.simul.rc

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.fenlatro.simul.R
import com.fenlatro.simul.SimulApp
import com.fenlatro.simul.view.main.MainActivity
import com.fenlatro.simul.view.nearby.invite.InviteDetailActivity

import app.log.Logger2
import app.util.HighLightSpan
import app.util.NavigationRouter

import io.rong.imkit.model.ProviderTag
import io.rong.imkit.model.UIMessage
import io.rong.imkit.widget.provider.IContainerItemProvider

@ProviderTag(
        messageContent = SimulClickableNtfMessage::class,
        showPortrait = false,
        showProgress = false,
        showSummaryWithName = false,
        centerInHorizontal = true)
class SimulClickableNtfMessageItemProvider : IContainerItemProvider.MessageProvider<SimulClickableNtfMessage>() {

    /**
     * Each highlight is found by its first case-sensitive match in message; for example, message
     * "Ann accepted your invite" with highLightText "Ann" gets a color span and a HighLightSpan
     * over 0..3. A highlight with no match is skipped.
     */
    override fun bindView(v: View, position: Int, simulClickableNtfMessage: SimulClickableNtfMessage, message: UIMessage) {
        val holder: ViewHolder = v.tag as ViewHolder

        // The plain text set here is replaced by the spanned text at the end of this method.
        holder.msgText!!.text = simulClickableNtfMessage.message

        val extra: HighLights? = simulClickableNtfMessage.extra
        val spanStr = SpannableString(simulClickableNtfMessage.message.toString())
        // A null extra and an empty highlight list both skip span building, which leaves the
        // message unstyled.
        if (!extra?.highLights.isNullOrEmpty()) {
            extra?.highLights!!.forEach {
                val span = ForegroundColorSpan(Color.parseColor("#ED5167"))
                val start = simulClickableNtfMessage.message!!.indexOf(it.highLightText!!, 0, false)
                if (start < 0) return@forEach
                val end = simulClickableNtfMessage.message!!.indexOf(it.highLightText!!, 0, false)
                spanStr.setSpan(span, start, end + it.highLightText!!.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                // The clickable span covers the same range as the color span.
                val clickableSpan = HighLightSpan(it)
                val start2 = simulClickableNtfMessage.message!!.indexOf(it.highLightText!!, 0, false)
                val end2 = simulClickableNtfMessage.message!!.indexOf(it.highLightText!!, 0, false)
                spanStr.setSpan(clickableSpan, start2, end2 + it.highLightText!!.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                Logger2.log(it.highLightText.toString())
                Logger2.log(it.navigation.toString())
            }
        }
        holder.msgText!!.text = spanStr;
    }

    override fun newView(context: Context, group: ViewGroup): View {
        // The layout is inflated with no parent, so its root layout params are not applied here.
        val view = LayoutInflater.from(context).inflate(R.layout.item_invite_tips, null)
        val holder = ViewHolder() //用来存放Item中对象
        holder.msgText = view.findViewById<View>(R.id.rc_msg) as TextView
        // bindView casts this tag back to ViewHolder, so every view it binds must come from
        // newView.
        view.tag = holder
        return view
    }

    override fun onItemClick(view: View, position: Int, simulClickableNtfMessage: SimulClickableNtfMessage, mge: UIMessage?) {
        Logger2.log(position.toString() + "--" + simulClickableNtfMessage.extra)
        // Only the first highlight's navigation decides what a row tap does, however many
        // highlights the message carries.
        val navigation = simulClickableNtfMessage.extra?.highLights?.firstOrNull()?.navigation
        // The action is lowercased, so "Popup" or "NAVIGATION" still match the branches below; any
        // other action, or a missing navigation, does nothing.
        val action = navigation?.action?.toLowerCase()
        if (action != null) {
            when (action) {
                "navigation" -> {
                    NavigationRouter.navigate(MainActivity.currentActivity(), navigation)
                }
                "popup" -> {
                    // 从非 Activity 的 Context 启动，需要 NEW_TASK
                    SimulApp.context.startActivity(Intent(SimulApp.context, InviteDetailActivity::class.java).
                            putExtra("invite_id", navigation!!.contentId)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }
        }
    }

    class ViewHolder {

        /**
         * This is set in newView before the holder is stored in the tag, so bindView never reads
         * it uninitialized.
         */
        lateinit var msgText: TextView
    }

    /** 会话列表中显示的摘要 **/
    override fun getContentSummary(simulClickableNtfMessage: SimulClickableNtfMessage): Spannable? {
        // Every message returns the same fixed text, whatever its content.
        return SpannableString("[邀约状态更新啦]")
    }
}
