/*
 * Shows a read-only row of message tags, each drawn as white text on a fill and one-pixel stroke
 * taken from the tag's own color. addTags appends and reports only the new range; there is no
 * selection or click handling.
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

class MsgTagAdapter(var context: Context) :
    RecyclerView.Adapter<MsgTagAdapter.MsgTagViewHolder>() {

    private val tags = mutableListOf<MsgTag>()

    /**
     * Appends at the end: with 4 tags and 2 new, positions 4 and 5 are reported inserted.
     */
    fun addTags(msgTags: MutableList<MsgTag>) {
        val start = this.tags.size
        this.tags.addAll(msgTags)
        notifyItemRangeInserted(start, msgTags.size)
    }


    override fun onBindViewHolder(holder: MsgTagViewHolder, i: Int) {
        val tag = tags[i]
        holder.textView.text = tag.name
        // The cast requires item_msg_tag's textView background to be a GradientDrawable.
        // Color.parseColor throws IllegalArgumentException when backgroundColor is not a color
        // string it accepts, such as #RRGGBB.
        val drawable = holder.textView.background as GradientDrawable
        holder.textView.setTextColor(ContextCompat.getColor(context, R.color.white_color))
        drawable.setColor(Color.parseColor(tag.backgroundColor))
        drawable.setStroke(1, Color.parseColor(tag.backgroundColor))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MsgTagViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.item_msg_tag, parent, false)
        return MsgTagViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return tags.size
    }

    class MsgTagViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textView: TextView = itemView.findViewById(R.id.textView)
    }
}
