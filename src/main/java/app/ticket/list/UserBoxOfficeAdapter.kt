/*
 * Shows users who hold box-office tickets in a RecyclerView, with avatar, nickname, VIP badge,
 * ticket count and ticket name. addItems appends a batch and announces only the new rows. Each
 * bind picks an avatar placeholder from the user's type, loads a 30dp thumbnail when a URL exists,
 * and forwards taps with the row position and item to the listener.
 */
package app.ticket.list

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.util.DimenUtils
import app.util.buildThumbnailUrl
import com.fenlatro.simul.R
import com.fenlatro.simul.model.UserBoxOfficeItem
import com.squareup.picasso.Picasso

class UserBoxOfficeAdapter(context: Context,
                           private val onUserClickListener: OnUserBoxOfficeClickListener) : RecyclerView.Adapter<UserBoxOfficeAdapter.UserBoxOfficeViewHolder>() {

    private val items = mutableListOf<UserBoxOfficeItem>()

    /**
     * Appends after existing items and notifies an insert starting at the old size; for example, 4
     * existing and 2 new gives an insert of 2 rows at position 4.
     */
    fun addItems(data: List<UserBoxOfficeItem>) {
        val pos = items.size
        items.addAll(data)

        notifyItemRangeInserted(pos, data.size)
    }

    override fun onBindViewHolder(holder: UserBoxOfficeViewHolder, position: Int) {
        val userBoxOfficeItem = items[position]
        val userBoxOffice = userBoxOfficeItem.user
        val user = userBoxOffice?.user

        // The male placeholder is the default, so a null user, a null type or any type outside 0
        // to 3 keeps it. Types 2 and 3 share one drawable.
        var placeholder = R.drawable.placeholder_avatar_male
        when (user?.type) {
            0 -> {
                placeholder = R.drawable.placeholder_avatar_male
            }
            1 -> {
                placeholder = R.drawable.placeholder_avatar_female
            }
            2 -> {
                placeholder = R.drawable.placeholder_avatar_ai
            }
            3 -> {
                placeholder = R.drawable.placeholder_avatar_ai
            }
        }
        val avatarUrl = user?.avatarUrl
        // A null or empty URL shows the chosen placeholder directly, without a request.
        if (avatarUrl.isNullOrEmpty()) {
            holder.avatarImage.setImageResource(placeholder)
        } else {
            // Both sides are 30dp converted to pixels, and the resulting "WxH" string is passed as
            // both thumbnail arguments.
            val width = DimenUtils.dpToPx(30)
            val height = DimenUtils.dpToPx(30)
            val size = "${width}x${height}"
            val imageUrl = avatarUrl.buildThumbnailUrl(size, size)
            // The same placeholder also serves as the error image, so a failed load still shows a
            // type-matched avatar.
            Picasso.get().load(imageUrl)
                .placeholder(placeholder)
                .error(placeholder)
                .into(holder.avatarImage)
        }
        holder.nameText.setText(user?.nickname)
        // VIP levels 1 and 2 put a badge at the end of the name; any other value clears the
        // compound drawables, so a recycled row does not keep an earlier badge.
        when (user?.vipLevel) {
            1 ->{
                holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_vip,0)
            }
            2 ->{
                holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_svip,0)
            }
            else ->holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0)
        }
        // The count is shown as a plain number with no label.
        holder.ticketNumberText.text = userBoxOfficeItem.count.toString()
        val orderItems = userBoxOfficeItem.orderItems
        // Only the first order item's name is shown. A null or empty list, or a null first item,
        // leaves the text null.
        val itemName = orderItems?.firstOrNull()?.itemName
        holder.ticketNameText.text = itemName
        // The listener is reset on each bind with this row's position and item.
        holder.itemView.setOnClickListener { onUserClickListener.onItemClick(position, userBoxOfficeItem) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserBoxOfficeViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.simul_tiket_user_view, parent, false)
        return UserBoxOfficeViewHolder(itemView)
    }

    override fun getItemCount(): Int = items.size

    /**
     * Caches the row's four views at creation. They are declared as vars but are never reassigned
     * here.
     */
    class UserBoxOfficeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var avatarImage = itemView.findViewById<ImageView>(R.id.avatar_image)
        var nameText = itemView.findViewById<TextView>(R.id.name_text)
        var ticketNumberText = itemView.findViewById<TextView>(R.id.ticket_number_text)
        var ticketNameText = itemView.findViewById<TextView>(R.id.ticket_name_text)
    }

    interface OnUserBoxOfficeClickListener {
        fun onItemClick(pos: Int, item: UserBoxOfficeItem)
    }
}
