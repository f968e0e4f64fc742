/*
 * Shows the full list of pickable tags in a RecyclerView and sends row clicks to a listener. Its
 * add and remove calls mirror SelectedTagAdapter by flipping rl.selected, and that flag also sets
 * each row's view type.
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

class TagListAdapter(context: Context, private val clickListener: TagListAdapter.OnTagListClickListener) : RecyclerView.Adapter<TagListAdapter.TagListHolder>() {

    private val tags: MutableList<SelectTag> = mutableListOf()

    fun addTag(tag: SelectTag) {
        tags.add(tag)
        // Toggle the tag's selected state
        if (tag.rl?.selected == 0) tag.rl?.selected = 1 else tag.rl?.selected = 0
        notifyDataSetChanged()
    }

    fun removeTag(tag: SelectTag) {
        tags.remove(tag)
        // Toggle the tag's selected state
        if (tag.rl?.selected == 0) tag.rl?.selected = 1 else tag.rl?.selected = 0
        notifyDataSetChanged()
    }

    override fun getItemCount() = tags.size

    /**
     * Replaces the list and leaves the selected flags as they are.
     */
    fun setData(list: List<SelectTag>) {
        tags.clear()
        tags.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * Selected rows get type 1 and all others get 0. RecyclerView therefore recycles the two
     * groups in separate pools, even though onCreateViewHolder inflates the same layout for both.
     */
    override fun getItemViewType(position: Int) = if (tags[position].rl?.selected == 1) 1 else 0

    override fun onBindViewHolder(holder: TagListHolder, position: Int) {
        val tag = tags[position]

        holder.also {
            it.tagName.text = tag.tag?.name
            it.itemView.setOnClickListener {
                // Reports the position from bind time. Every list change here calls
                // notifyDataSetChanged, which rebinds the rows and refreshes this value.
                clickListener.onTagListClick(tag, position)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TagListHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_take_pick_list_tag_layout, parent, false)
        return TagListHolder(v)
    }

    class TagListHolder(v: View) : RecyclerView.ViewHolder(v){
        val tagName:TextView
        init {
            tagName = v.findViewById(R.id.tag_name)
        }
    }

    interface OnTagListClickListener{
        fun onTagListClick(tag: SelectTag,position:Int)
    }
}
