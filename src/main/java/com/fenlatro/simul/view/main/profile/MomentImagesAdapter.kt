/*
 * Holds the loaded moment images in medias and the chosen ones in selected. Binding draws each
 * cell's check mark from selected, and a tap edits selected, tells the listener and rebinds the
 * cell. setData replaces the list and addData appends a page. Neither touches selected, so a
 * choice survives a reload whenever an equal media turns up again.
 */
package com.fenlatro.simul.view.main.profile

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.fenlatro.simul.R
import com.fenlatro.simul.model.Media
import com.squareup.picasso.Picasso

/**
 * Images of my moments, three to a row; a tap selects or unselects one, at most maxCount (a tap
 * past it reports the limit instead).
 */
class MomentImagesAdapter(
    private val context: Context,
    private val maxCount: Int,
    private val listener: OnSelectListener?
) : RecyclerView.Adapter<MomentImagesAdapter.ViewHolder>() {

    interface OnSelectListener {
        fun onSelectChanged()
        fun onSelectLimit()
    }

    private val medias = mutableListOf<Media>()
    private val selected = mutableListOf<Media>()

    /**
     * Hands out the live list, so later taps change what the caller holds.
     */
    fun getSelectedMedias(): List<Media> = selected

    fun setData(list: List<Media>) {
        medias.clear()
        medias.addAll(list)
        notifyDataSetChanged()
    }

    fun addData(list: List<Media>) {
        val start = medias.size
        medias.addAll(list)
        // Only the new tail is announced: 30 items plus a page of 15 inserts positions 30 to 44.
        notifyItemRangeInserted(start, list.size)
    }

    override fun getItemCount() = medias.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_moment_image, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val media = medias[position]
        // Falls back to the full url when there is no thumbnail; with neither, no load is started.
        val url = if (media.thumbnailUrl.isNullOrBlank()) media.url else media.thumbnailUrl
        if (!url.isNullOrBlank()) {
            Picasso.get().load(url).fit().centerCrop().into(holder.image)
        }
        holder.check.visibility = if (selected.contains(media)) View.VISIBLE else View.GONE
        holder.itemView.setOnClickListener {
            when {
                // Unselecting is tried first, so a selected cell can always be cleared, even at
                // the limit.
                selected.remove(media) -> listener?.onSelectChanged()
                // With maxCount 2 and two images chosen, a tap on a third only reports the limit.
                selected.size >= maxCount -> listener?.onSelectLimit()
                else -> {
                    selected.add(media)
                    listener?.onSelectChanged()
                }
            }
            // Rebinding this cell flips its check mark. adapterPosition is read at tap time, since
            // the bound position may have shifted since then.
            notifyItemChanged(holder.adapterPosition)
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.moment_image)
        val check: ImageView = view.findViewById(R.id.moment_image_check)
    }
}
