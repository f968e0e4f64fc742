/*
 * Lists tag names, one row each, and the whole list is swapped through replaceTags. A tap hands
 * the row's position and its Tag to the listener given at construction. That listener is a
 * required, non-null parameter.
 */
package app.feed.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenlatro.simul.R
import com.fenlatro.simul.model.Tag

class TagAdapter(context: Context, private val listener: OnTagClickListener) :
    RecyclerView.Adapter<TagAdapter.TagViewHolder>() {

    /**
     * Filled only by replaceTags and read by position during binding.
     */
    private val tags = mutableListOf<Tag>()

    interface OnTagClickListener {
        fun onTagClick(position: Int, tag: Tag)
    }

    /**
     * The whole list is replaced, so every row is redrawn.
     */
    fun replaceTags(list: List<Tag>) {
        tags.clear()
        tags.addAll(list)
        notifyDataSetChanged()
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TagViewHolder {
        return TagViewHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.item_search_tag_title, parent, false))
    }

    override fun onBindViewHolder(holder: TagViewHolder, position: Int) {
        val tag = tags[position]
        holder.nameText.text = tag.name
        holder.itemView.setOnClickListener {
            // Every bound row gets a handler, because the listener cannot be null. The position
            // passed is the one the row was bound at.
            listener.onTagClick(position, tag)
        }
    }

    override fun getItemCount(): Int = tags.size

    /**
     * Being inner, the holder keeps a reference to the adapter, although it uses only the name
     * view.
     */
    inner class TagViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameText: TextView = itemView.findViewById(R.id.tag_name_text)
    }
}
