/*
 * Lists hashtag categories and marks at most one row as selected by showing its flag view. A tap
 * only calls the listener. The selection changes when the caller passes a position to
 * selectPosition, which stores it and rebinds every row, so the old flag is hidden and the new one
 * is shown.
 */
package app.zenvanex.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenlatro.simul.R
import com.fenlatro.simul.model.HashTagCategoryItem

class HashTagCategoryAdapter(context: Context, var onItemClickListener: OnCategoryClickListener) : RecyclerView.Adapter<HashTagCategoryAdapter.CategoryViewHolder>() {

    val items = mutableListOf<HashTagCategoryItem>()

    fun addItems(list:List<HashTagCategoryItem>) {
        val positionStart = items.size
        items.addAll(list)
        notifyItemRangeInserted(positionStart, list.size)
    }

    /**
     * -1 matches no row, so no flag is visible until selectPosition is called.
     */
    private var selectedPosition = -1

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HashTagCategoryAdapter.CategoryViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_category_hashtag, parent, false)
        return CategoryViewHolder(view)
    }

    override fun onBindViewHolder(holder: HashTagCategoryAdapter.CategoryViewHolder, position: Int) {
        val item = items[position]
        holder.nameView.text = item.category?.name
        if (position == selectedPosition) {
            holder.flagView.visibility = View.VISIBLE
        } else {
            // INVISIBLE keeps the flag's space, so the row layout does not shift when the
            // selection moves.
            holder.flagView.visibility = View.INVISIBLE
        }
        holder.itemView.setOnClickListener {
            onItemClickListener.onCategoryClick(item, position)
        }
    }

    fun selectPosition(position: Int): Int {
        this.selectedPosition = position
        // A full refresh is needed because the previously selected row must also rebind, and its
        // index has just been overwritten.
        notifyDataSetChanged()
        return selectedPosition
    }

    fun interface OnCategoryClickListener {
        fun onCategoryClick(item: HashTagCategoryItem, position: Int)
    }

    class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameView: TextView = itemView.findViewById(R.id.name)
        val flagView: View = itemView.findViewById(R.id.flagView)
    }

}
