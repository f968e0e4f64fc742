package app.chat.conversation

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenlatro.simul.R
import com.fenlatro.simul.model.GroupInfo
import com.fenlatro.simul.model.MsgTag
import com.fenlatro.simul.model.PrivateInfo
import io.rong.imkit.fragment.ConversationFragment
import io.rong.imkit.widget.adapter.MessageListAdapter

/**
 * ChatActivity's conversation: RongIM's conversation with a row of message tags above it. Tapping a
 * tag selects it, tapping it again clears it; ChatActivity's send listener puts the selected tag on
 * the next text message and then calls clearSelectedTag. The row stays hidden until setTags gives
 * it tags (group chats only).
 */
class MsgTagConversationFragment : ConversationFragment() {

    private val tags = mutableListOf<MsgTag>()
    private var selectedPosition = -1
    private var tagRecyclerView: RecyclerView? = null
    private var tagAdapter: SelectableTagAdapter? = null

    val groupInfo: GroupInfo?
        get() = arguments?.getParcelable("group_info")

    val privateInfo: PrivateInfo?
        get() = arguments?.getParcelable("private_info")

    /** The tag that goes on the next message, or null. */
    val selectedTag: MsgTag?
        get() = if (selectedPosition in tags.indices) tags[selectedPosition] else null

    /** Replaces the tag row; any selection is dropped. */
    fun setTags(msgTags: List<MsgTag>?) {
        tags.clear()
        msgTags?.let { tags.addAll(it) }
        selectedPosition = -1
        bindTags()
    }

    fun clearSelectedTag() {
        if (selectedPosition != -1) {
            selectedPosition = tagAdapter?.toggleSelection(selectedPosition) ?: -1
        }
    }

    /** The app's rows: a group member's group nickname, level and admin mark beside the message. */
    override fun onResolveAdapter(context: Context): MessageListAdapter = ChatMessageAdapter(context)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_msg_tag_conversation, container, false)
        val conversationLayout = view.findViewById<FrameLayout>(R.id.conversation_layout)
        conversationLayout.addView(super.onCreateView(inflater, conversationLayout, savedInstanceState))
        tagRecyclerView = view.findViewById(R.id.msg_tag_recycler_view)
        tagRecyclerView!!.layoutManager = LinearLayoutManager(inflater.context, LinearLayoutManager.HORIZONTAL, false)
        bindTags()
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        tagRecyclerView = null
        tagAdapter = null
    }

    private fun bindTags() {
        val recyclerView = tagRecyclerView ?: return
        val adapter = SelectableTagAdapter(recyclerView.context, object : SelectableTagAdapter.OnTagClickListener {
            override fun onTagClick(tag: MsgTag, position: Int) {
                selectedPosition = tagAdapter!!.toggleSelection(position)
            }
        })
        adapter.addTags(tags)
        tagAdapter = adapter
        recyclerView.adapter = adapter
        recyclerView.visibility = if (tags.isEmpty()) View.GONE else View.VISIBLE
    }

    companion object {
        fun newInstance(privateInfo: PrivateInfo? = null, groupInfo: GroupInfo? = null): MsgTagConversationFragment {
            val fragment = MsgTagConversationFragment()
            val bundle = Bundle()
            bundle.putParcelable("private_info", privateInfo)
            bundle.putParcelable("group_info", groupInfo)
            fragment.arguments = bundle
            return fragment
        }
    }
}
