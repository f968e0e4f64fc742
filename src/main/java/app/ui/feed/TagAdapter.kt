/*
 * Shows tag names in a RecyclerView and reports taps to a TagClickListener supplied at
 * construction. setTags swaps in a copy of the given tags and redraws the whole list. Each bind
 * attaches a click handler for the tag at that position.
 */
package app.ui.feed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenlatro.simul.R
import com.fenlatro.simul.model.Tag

class TagAdapter(private val onItemClickListener: TagClickListener) : RecyclerView.Adapter<TagAdapter.TagViewHolder>() {

    private val tags = mutableListOf<Tag>()

    fun setTags(tags: List<Tag>) {
        this.tags.clear()
        this.tags.addAll(tags)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: TagViewHolder, position: Int) {
        val tag = tags[position]
        holder.tagName.text = tag.name
        // The handler is replaced on every bind, so a recycled holder reports the tag it now
        // shows, not the one it was created for.
        holder.itemView.setOnClickListener { onItemClickListener.onTagClick(tag) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TagViewHolder {
        // tag item layout
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_feed_tag, parent, false)
        return TagViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return tags.size
    }

    class TagViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tagName: TextView = itemView.findViewById(R.id.tag_name)
    }

    /**
     * Implemented by the owner to react to a tapped tag; it is called once per click.
     */
    interface TagClickListener {
        fun onTagClick(tag: Tag)
    }
}
