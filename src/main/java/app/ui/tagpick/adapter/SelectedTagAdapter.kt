/*
 * Holds the ordered list of chosen tags for a RecyclerView. Callers add, remove, reorder and read
 * the tags back, and row clicks go to the listener. Adding or removing a tag also flips its
 * rl.selected flag, so each of those calls changes shared state on the SelectTag object itself.
 */
package app.ui.tagpick.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenlatro.simul.R
import com.fenlatro.simul.model.SelectTag
import com.fenlatro.simul.model.Tag
import java.util.ArrayList
import java.util.Collections

class SelectedTagAdapter(context: Context, private val clickListener: SelectedTagAdapter.OnSelectedTagClickListener) : RecyclerView.Adapter<SelectedTagAdapter.SelectedTagHolder>() {

    private val tags: MutableList<SelectTag> = mutableListOf()

    fun addTag(tag: SelectTag) {
        tags.add(tag)
        // Toggle the tag's selected state
        if (tag.rl?.selected == 0) tag.rl?.selected = 1 else tag.rl?.selected = 0
        notifyDataSetChanged()
    }

    /**
     * Moves the item one step at a time with adjacent swaps, so the other items keep their order.
     * For example, moving 1 to 3 swaps (1,2) and then (2,3), and the items that were at 2 and 3
     * slide down to 1 and 2.
     */
    fun moveTag(fromPosition: Int, toPosition: Int) {
        if (fromPosition < toPosition) {
            for (i in fromPosition until toPosition) {
                Collections.swap(tags, i, i + 1)
            }
        } else if (fromPosition > toPosition) {
            for (i in fromPosition downTo toPosition + 1) {
                Collections.swap(tags, i, i - 1)
            }
        }
        notifyItemMoved(fromPosition, toPosition)
    }

    fun removeTag(tag: SelectTag) {
        tags.remove(tag)
        // Toggle the tag's selected state
        if (tag.rl?.selected == 0) tag.rl?.selected = 1 else tag.rl?.selected = 0
        notifyDataSetChanged()
    }

    /**
     * Unwraps each SelectTag to its Tag in display order; a SelectTag whose tag is null throws
     * here.
     */
    fun getData(): List<Tag> {
        val result = ArrayList<Tag>(tags.size)
        tags.forEach {
            val tag = it.tag!!
            result.add(tag)
        }
        return result
    }

    override fun getItemCount() = tags.size

    /**
     * Replaces the whole list without touching any selected flags, unlike addTag and removeTag.
     */
    fun setData(list: List<SelectTag>) {
        tags.clear()
        tags.addAll(list)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: SelectedTagHolder, position: Int) {
        val tag = tags[position]
        holder.also {
            it.tagName.text = tag.tag?.name
            it.itemView.setOnClickListener {
                // Rows are not rebound after notifyItemMoved, so the bound position can be stale.
                // The holder's live position is used instead, unless it is NO_POSITION.
                val current = holder.adapterPosition
                clickListener.onSelectedTagClick(tag, if (current != RecyclerView.NO_POSITION) current else position)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectedTagHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_take_pick_list_selected_tag_layout, parent, false)
        return SelectedTagHolder(v)
    }

    class SelectedTagHolder(v: View) : RecyclerView.ViewHolder(v) {

        val tagName: TextView

        init {
            tagName = v.findViewById(R.id.tag_name)
        }
    }

    interface OnSelectedTagClickListener {
        fun onSelectedTagClick(tag: SelectTag, position: Int)
    }
}
