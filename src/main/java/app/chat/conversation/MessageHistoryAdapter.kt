/*
 * Keeps a list of messages that only grows until cleared, and shows each one as a row with avatar,
 * sender name, text and sent time. Taps on a row are passed to OnItemClickListener. Only
 * TextMessage content fills a row; other content blanks it so a recycled holder shows nothing
 * stale.
 */
package app.chat.conversation

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.util.TimeUtils
import app.util.buildThumbnailUrl
import com.fenlatro.simul.R
import de.hdodenhof.circleimageview.CircleImageView
import com.squareup.picasso.Picasso
import io.rong.imlib.model.Message
import io.rong.message.TextMessage

class MessageHistoryAdapter(
    context: Context,
    private val listener: OnItemClickListener
) : RecyclerView.Adapter<MessageHistoryAdapter.MessageViewHolder>() {
    private val messages = mutableListOf<Message>()

    fun addMessages(newMessages: List<Message>) {
        // The size is captured before addAll so the notified range starts at the first new item.
        // For example, 10 existing plus 5 new notifies 5 items from position 10.
        val startPosition = messages.size
        messages.addAll(newMessages)
        notifyItemRangeInserted(startPosition, newMessages.size)
    }

    fun clear() {
        messages.clear()
        // Every row is gone, so a full refresh is signalled instead of a range.
        notifyDataSetChanged()
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int, message: Message)
    }

    /**
     * The four views are found once when the holder is created, not on every bind.
     */
    class MessageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nameText: TextView = view.findViewById(R.id.nameText)
        val timeText: TextView = view.findViewById(R.id.timeText)
        val messageText: TextView = view.findViewById(R.id.msgText)
        val avatarImage: CircleImageView = view.findViewById(R.id.avatarImage)
    }

    override fun getItemCount() = messages.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        // The parent is passed so the row gets its layout params, and attachToRoot is false
        // because RecyclerView attaches the view itself.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_message_history, parent, false)
        return MessageViewHolder(view)
    }

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        val message = messages[position]

        (message.content as? TextMessage)?.let { textMessage ->
            Picasso.get().load(
                textMessage.userInfo.portraitUri.toString().buildThumbnailUrl(null, null)
            ).into(holder.avatarImage)

            // Only TextMessage content fills the row; other content types leave it empty.
            holder.nameText.text = textMessage.userInfo.name
            holder.messageText.text = textMessage.content
            // The message's sentTime is formatted by TimeUtils.formatPostTime.
            holder.timeText.text = TimeUtils.formatPostTime(message.sentTime)
        } ?: run {
            // Cancelling any pending load for this holder keeps an image requested for an earlier
            // message from landing in the cleared avatar.
            Picasso.get().cancelRequest(holder.avatarImage)
            holder.avatarImage.setImageDrawable(null)
            holder.nameText.text = null
            holder.messageText.text = null
            holder.timeText.text = null
        }

        // The listener gets the position captured when the row was bound, together with that
        // message.
        holder.itemView.setOnClickListener {
            listener.onItemClick(position, message)
        }
    }
}
