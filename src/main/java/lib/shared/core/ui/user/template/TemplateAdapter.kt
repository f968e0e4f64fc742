/*
 * Shows TemplateView items as rows of header image, title and sub-title, reading each of them
 * through the nullable ui field. addData appends pages and announces only the inserted range,
 * while clear empties the list. A tap passes the row's position and item to the optional listener.
 */
package lib.shared.core.ui.user.template

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenlatro.simul.R
import com.fenlatro.simul.model.TemplateView
import com.squareup.picasso.Picasso

/**
 * One row per template item the server lays out (e.g. a user who biu-ed me): the header image,
 * the title and the sub-title. Pages are appended with addData; a tap hands the item to the
 * listener.
 */
class TemplateAdapter(private val context: Context, private val listener: OnTemplateClickListener?) :
    RecyclerView.Adapter<TemplateAdapter.ViewHolder>() {

    interface OnTemplateClickListener {
        fun onTemplateClick(position: Int, templateView: TemplateView)
    }

    private val items = mutableListOf<TemplateView>()

    /**
     * For example, with 20 rows shown, a page of 10 becomes positions 20 to 29 and only that range
     * is announced; an empty page announces a zero-length range.
     */
    fun addData(list: List<TemplateView>) {
        val start = items.size
        items.addAll(list)
        notifyItemRangeInserted(start, list.size)
    }

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_template, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.title.text = item.ui?.title?.text
        holder.subTitle.text = item.ui?.subTitle?.text
        // A null or blank sub-title is hidden, so the row takes no space for it.
        holder.subTitle.visibility = if (item.ui?.subTitle?.text.isNullOrBlank()) View.GONE else View.VISIBLE
        val url = item.ui?.header?.url
        if (url.isNullOrBlank()) {
            // Cancelling first keeps an earlier load for this recycled ImageView from landing over
            // the default avatar.
            Picasso.get().cancelRequest(holder.header)
            holder.header.setImageResource(R.drawable.msg_default_avatar)
        } else {
            Picasso.get().load(url).placeholder(R.drawable.msg_default_avatar).into(holder.header)
        }
        // adapterPosition is read at click time, so a row moved by later inserts reports where it
        // is now; during removal it is NO_POSITION, which is -1.
        holder.itemView.setOnClickListener { listener?.onTemplateClick(holder.adapterPosition, item) }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val header: ImageView = view.findViewById(R.id.template_header)
        val title: TextView = view.findViewById(R.id.template_title)
        val subTitle: TextView = view.findViewById(R.id.template_sub_title)
    }
}
