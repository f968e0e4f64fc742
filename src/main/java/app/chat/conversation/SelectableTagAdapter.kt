/*
 * Shows message tags of which at most one is highlighted, tracked by selectedPosition with -1
 * meaning none. A row click only reports the tag and position to OnTagClickListener; the highlight
 * changes only when the caller then calls toggleSelection, which rebinds all rows.
 */
package app.chat.conversation

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.fenlatro.simul.R
import com.fenlatro.simul.model.MsgTag

class SelectableTagAdapter(
    var context: Context,
    var onItemClickListener: OnTagClickListener
) :
    RecyclerView.Adapter<SelectableTagAdapter.SelectableTagViewHolder>() {

    private var selectedPosition = -1
    private val tags = mutableListOf<MsgTag>()

    fun addTags(tags: MutableList<MsgTag>?) {
        // A null or empty list returns early, so nothing is reported to RecyclerView.
        if (tags == null || tags.isEmpty()) {
            return
        }
        val start = this.tags.size
        this.tags.addAll(tags)
        notifyItemRangeInserted(start, tags.size)
    }

    fun toggleSelection(position: Int): Int {
        // Choosing the selected position again clears it, any other position moves the selection
        // there, e.g. with 2 selected toggleSelection(2) returns -1 and toggleSelection(5) returns
        // 5. Rebinding everything lets the previously selected row return to its plain colors.
        selectedPosition = if (position == selectedPosition) -1 else position
        notifyDataSetChanged()
        return selectedPosition
    }

    override fun onBindViewHolder(holder: SelectableTagViewHolder, position: Int) {
        val tag = tags[position]
        holder.textView.text = tag.name
        // 更改选中和未选中状态的背景颜色
        val drawable = holder.textView.background as GradientDrawable
        // The selected row takes white text and the tag's color for fill and stroke; other rows
        // get fixed resource colors, so the tag color is parsed only for the selected row.
        if (position == selectedPosition) {
            holder.textView.setTextColor(
                ContextCompat.getColor(
                    this.context,
                    R.color.white_color
                )
            )
            drawable.setColor(Color.parseColor(tag.backgroundColor))
            drawable.setStroke(1, Color.parseColor(tag.backgroundColor))
        } else {
            holder.textView.setTextColor(
                ContextCompat.getColor(
                    this.context,
                    R.color.color_3c3c3b
                )
            )
            drawable.setColor(
                ContextCompat.getColor(
                    this.context,
                    R.color.c_ffffff_01
                )
            )
            drawable.setStroke(1, context.resources.getColor(R.color.c_979797))
        }

        holder.itemView.setOnClickListener { onItemClickListener.onTagClick(tag, position) }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectableTagViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.item_selectable_tag, parent, false)
        return SelectableTagViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return tags.size
    }

    class SelectableTagViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textView: TextView = itemView.findViewById(R.id.textView)
    }

    interface OnTagClickListener {
        fun onTagClick(tag: MsgTag, position: Int)
    }
}
