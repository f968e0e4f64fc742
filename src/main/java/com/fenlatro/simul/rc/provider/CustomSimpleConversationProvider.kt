/*
 * Adjusts each conversation-list row after the library's default binding. The base class fills the
 * row first. This method then hides a fixed set of child views and reshapes the avatar according
 * to the conversation type. Private chats get a round 28 dp avatar, and group chats get a non-oval
 * 30 by 40 dp one. Other conversation types keep whatever avatar shape and size the holder already
 * had.
 */
package com.fenlatro.simul.rc.provider

import com.makeramen.roundedimageview.RoundedImageView
import com.fenlatro.simul.R
import io.rong.imkit.conversationlist.model.BaseUiConversation
import io.rong.imkit.conversationlist.provider.BaseConversationProvider
import io.rong.imkit.widget.adapter.IViewProviderListener
import io.rong.imkit.widget.adapter.ViewHolder
import io.rong.imlib.model.Conversation
import app.util.ScreenAdapter

class CustomSimpleConversationProvider : BaseConversationProvider() {

    override fun bindViewHolder(
        holder: ViewHolder?,
        uiConversation: BaseUiConversation?,
        position: Int,
        list: List<BaseUiConversation?>?,
        listener: IViewProviderListener<BaseUiConversation?>?
    ) {
        // Runs first so that the hides and avatar changes below are applied on top of what the
        // base binding set, rather than being overwritten by it.
        super.bindViewHolder(holder, uiConversation, position, list, listener)
        // These views are hidden on every bind for every conversation type, so no row ever shows
        // them, whatever the base binding did.
        holder?.setVisible(2131361875, false)
        holder?.setVisible(2131361877, false)
        holder?.setVisible(R.id.user_vip_tag, false)
        holder?.setVisible(2131363882, false)
        holder?.setVisible(2131363138, false)
        holder?.setVisible(2131363147, false)
        holder?.setVisible(2131363139, false)
        holder?.setVisible(2131363145, false)
        holder?.setVisible(2131363142, false)
        val ivAvatar = holder?.getView<RoundedImageView>(R.id.conversation_rc_avatar)
        val layoutParams = ivAvatar?.layoutParams
        // A null conversation or any other type matches the empty branch, so the avatar keeps the
        // oval flag and size it already had, which on a reused holder can be values set for an
        // earlier private or group row.
        when (uiConversation?.mCore?.conversationType) {
            Conversation.ConversationType.PRIVATE -> {
                ivAvatar?.setOval(true)
                layoutParams?.width = ScreenAdapter.dpToPx(28)
                layoutParams?.height = ScreenAdapter.dpToPx(28)
                // Assigning the params back is what makes the view lay itself out again at the new
                // size; changing width and height on the object alone does not.
                ivAvatar?.layoutParams = layoutParams
            }
            Conversation.ConversationType.GROUP -> {
                ivAvatar?.setOval(false)
                layoutParams?.width = ScreenAdapter.dpToPx(30)
                layoutParams?.height = ScreenAdapter.dpToPx(40)
                ivAvatar?.layoutParams = layoutParams
            }
            else -> {}
        }
    }
}
