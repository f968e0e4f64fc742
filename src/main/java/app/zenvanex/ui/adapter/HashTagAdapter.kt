/*
 * Lists hashtag items as "#name" rows and passes each tap, with the item and its position, to the
 * listener given at construction. Items arrive in batches through addItems, which appends them and
 * announces only the new range, while clear empties the list and forces a full redraw.
 */
package app.zenvanex.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenlatro.simul.R
import com.fenlatro.simul.model.HashTagItem

class HashTagAdapter(context: Context, var onItemClickListener: OnHashTagClickListener ) : RecyclerView.Adapter<HashTagAdapter.HashTagViewHolder>() {

    fun interface OnHashTagClickListener {
        fun onHashTagClick(item: HashTagItem, position: Int)
    }

    val items = mutableListOf<HashTagItem>()

    fun addItems(list: List<HashTagItem>) {
        val offset = items.size
        items.addAll(list)
        // offset is the old size, so adding three items to five existing ones reports an inserted
        // range starting at 5 with count 3.
        notifyItemRangeInserted(offset, list.size)
    }

    override fun getItemCount(): Int {
        return this.items.size
    }

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: HashTagViewHolder, position: Int) {
        val item = items[position]
        // A null hashtag prints as "#null", because Kotlin string templates render null as the
        // text null.
        holder.nameView.text = "#${item.hashtag?.name}"
        holder.itemView.setOnClickListener {
            onItemClickListener.onHashTagClick(item, position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HashTagViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_hashtag, parent, false)
        return HashTagViewHolder(view)
    }

    class HashTagViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameView = itemView.findViewById<TextView>(R.id.name)!!
    }
}
