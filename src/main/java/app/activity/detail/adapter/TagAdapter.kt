/*
 * Shows tags as tappable chips and highlights the chip whose id matches the selectedTag given at
 * construction. setData replaces the whole list and redraws every row. The selection is fixed for
 * the adapter's lifetime, so a different highlight needs a new adapter. Taps are passed to the
 * listener with the tapped tag.
 */
package app.activity.detail.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenlatro.simul.R
import com.fenlatro.simul.model.Tag

class TagAdapter(
    context: Context,
    private val selectedTag: Tag?,
    private val clickListener: OnTagClickListener
) : RecyclerView.Adapter<TagAdapter.TagViewHolder>() {
    private val tags = mutableListOf<Tag>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TagViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.item_activity_tag, parent, false)
        return TagViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: TagViewHolder, position: Int) {
        val tag = tags[position]
        // Both branches set background and text colour, because a recycled holder may carry the
        // other style.
        if (selectedTag?.id == tag.id) {
            holder.tagNameTextView.setBackgroundResource(R.drawable.bg_activity_tag_selected)
            holder.tagNameTextView.setTextColor(Color.WHITE)
        } else {
            holder.tagNameTextView.setBackgroundResource(R.drawable.bg_activity_tag)
            holder.tagNameTextView.setTextColor(Color.parseColor("#4A4A4A"))
        }
        holder.tagNameTextView.text = tag.name
        // Reset on every bind so the recycled row reports its current tag.
        holder.itemView.setOnClickListener {
            clickListener.onTagClicked(tag)
        }
    }

    override fun getItemCount(): Int {
        return tags.size
    }

    fun setData(newTags: List<Tag>) {
        // Clearing first means the list holds only the new tags, with no duplicates from an
        // earlier call.
        tags.clear()
        tags.addAll(newTags)
        // The whole list was replaced, so every row is redrawn rather than a range.
        notifyDataSetChanged()
    }

    class TagViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tagNameTextView: TextView = itemView.findViewById(R.id.tag_name)
    }

    interface OnTagClickListener {
        fun onTagClicked(tag: Tag)
    }
}
