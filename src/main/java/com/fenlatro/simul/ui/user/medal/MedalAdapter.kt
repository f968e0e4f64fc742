/*
 * Holds medals in a list that only grows through addItems or empties through clear, and binds each
 * one into an item_medal row with title, thumbnail and click.
 */
package com.fenlatro.simul.ui.user.medal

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
 * A user's medals, two to a row: each medal's image (ui.thumbnail) and name (ui.title). Pages are
 * appended with addItems; a tap hands the medal to the listener.
 */
class MedalAdapter(private val context: Context, private val listener: OnMedalClickListener?) :
    RecyclerView.Adapter<MedalAdapter.ViewHolder>() {

    interface OnMedalClickListener {
        fun onItemClick(position: Int, itemData: TemplateView)
    }

    private val items = mutableListOf<TemplateView>()

    fun addItems(list: List<TemplateView>) {
        val start = items.size
        items.addAll(list)
        // Only the new range is announced: adding 4 items to 10 notifies inserts at positions 10
        // to 13, so rows already shown keep their place.
        notifyItemRangeInserted(start, list.size)
    }

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_medal, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.title.text = item.ui?.title?.text
        val url = item.ui?.thumbnail?.url
        if (url.isNullOrBlank()) {
            // Rows are recycled, so a load still running for an earlier medal is cancelled here;
            // otherwise it could land on this row after the default image is set.
            Picasso.get().cancelRequest(holder.image)
            holder.image.setImageResource(R.drawable.medal_default)
        } else {
            Picasso.get().load(url).placeholder(R.drawable.medal_default).into(holder.image)
        }
        // adapterPosition is read when the tap happens, so it reflects later inserts; item is the
        // medal captured at bind time.
        holder.itemView.setOnClickListener { listener?.onItemClick(holder.adapterPosition, item) }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.medal_image)
        val title: TextView = view.findViewById(R.id.medal_title)
    }
}
