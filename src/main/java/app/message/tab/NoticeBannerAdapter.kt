/*
 * Shows invitation notices as banner pages. onCreateHolder inflates one page per holder.
 * onBindView fills the page with the title, thumbnail, invitation text and a horizontal strip of
 * message tags, then wires reject and accept to the listener. The tags are read from preferences
 * and parsed on every bind.
 */
package app.message.tab

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chat.conversation.MsgTagAdapter
import app.storage.SimulDataPrefs
import app.util.DimenUtils
import app.util.buildThumbnailUrl
import com.alibaba.fastjson.JSON
import com.fenlatro.simul.R
import com.fenlatro.simul.SimulApp
import com.fenlatro.simul.model.MsgTag
import com.fenlatro.simul.model.NoticeItem
import com.youth.banner.adapter.BannerAdapter
import com.squareup.picasso.Picasso

/**
 * The same list goes to BannerAdapter and is also kept here, because onBindView indexes it by
 * position.
 */
class NoticeBannerAdapter(private val notices: List<NoticeItem>, private val listener: NoticeClickListener) :
    BannerAdapter<NoticeItem, NoticeBannerAdapter.NoticeViewHolder>(notices) {

    class NoticeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val coverImage: ImageView = itemView.findViewById(R.id.activity_cover_image)
        val nameText: TextView = itemView.findViewById(R.id.activity_name_text)
        val chatTagRecyclerView: RecyclerView = itemView.findViewById(R.id.chat_tag_recycler_view)
        val inviteText: TextView = itemView.findViewById(R.id.invite_text)
        val rejectButton: ImageButton = itemView.findViewById(R.id.reject_button)
        val accessButton: ImageButton = itemView.findViewById(R.id.access_button)
    }

    /**
     * Each callback receives the notice bound to that page, and the adapter does nothing else on a
     * click.
     */
    interface NoticeClickListener {
        fun onReject(notice: NoticeItem)
        fun onAccept(notice: NoticeItem)
    }

    override fun onBindView(holder: NoticeViewHolder, data: NoticeItem, position: Int, size: Int) {
        // The notice is taken from notices by position rather than from data, so position must be
        // a valid index into that list.
        val notice = notices[position]

        // 设置活动名称
        holder.nameText.text = notice.view?.title

        // 设置封面图片
        val imageUrl = notice.view?.thumbnail?.url
        // When the URL is null or blank, no request is made and coverImage keeps whatever it
        // already shows.
        if (!imageUrl.isNullOrBlank()) {
            // The two values are joined with "x", and the same string is passed as both size
            // arguments.
            val thumbnailSize = DimenUtils.dp(45).toString() + "x" + DimenUtils.dp(60).toString()
            val directUrl = buildThumbnailUrl(imageUrl, thumbnailSize, thumbnailSize)
            val request = Picasso.get().load(directUrl)
            // The same drawable is shown while the image loads and when loading fails.
            request.placeholder(com.fenlatro.simul.R.drawable.activities_m)
            request.error(com.fenlatro.simul.R.drawable.activities_m)
            request.into(holder.coverImage)
        }

        // 设置邀请文字
        holder.inviteText.text = notice.view?.content.toString()

        // 设置消息标签
        val app = SimulApp.getInstance()
        val json = SimulDataPrefs.getString("app.chat.activity.msgTags")
        val tags: List<MsgTag>? = JSON.parseArray(json, MsgTag::class.java)
        if (tags.isNullOrEmpty()) {
            holder.chatTagRecyclerView.visibility = View.GONE
        } else {
            holder.chatTagRecyclerView.visibility = View.VISIBLE
            holder.chatTagRecyclerView.layoutManager = LinearLayoutManager(app, LinearLayoutManager.HORIZONTAL, false)
            // Decorations pile up on a recycled RecyclerView, so the divider is added only the
            // first time.
            if (holder.chatTagRecyclerView.itemDecorationCount == 0) {
                val decoration = DividerItemDecoration(app, LinearLayoutManager.HORIZONTAL)
                decoration.setDrawable(ContextCompat.getDrawable(app, com.fenlatro.simul.R.drawable.recycler_horizontal_divider)!!)
                holder.chatTagRecyclerView.addItemDecoration(decoration)
            }
            // Each bind creates a new adapter that replaces the previous one, so tags are never
            // added twice.
            val tagAdapter = MsgTagAdapter(app)
            holder.chatTagRecyclerView.adapter = tagAdapter
            tagAdapter.addTags(tags.toMutableList())
        }

        // 设置按钮点击事件
        holder.rejectButton.setOnClickListener { listener.onReject(notice) }
        holder.accessButton.setOnClickListener { listener.onAccept(notice) }
    }

    override fun onCreateHolder(parent: ViewGroup, viewType: Int): NoticeViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.notice_banner_view_item, parent, false)
        return NoticeViewHolder(view)
    }
}
