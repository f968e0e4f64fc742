/*
 * Holds a list of image url strings, replaced as a whole by setData, and binds each one to a
 * thumbnail loaded through Picasso with a placeholder shown until it arrives; a tap on a row
 * reports the row's current position to the listener, and nothing happens when the listener is
 * null.
 */
package com.fenlatro.simul.view.common

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.util.DimenUtils
import app.util.ImageUrlUtils
import com.fenlatro.simul.R
import com.squareup.picasso.Picasso

/**
 * The profile card's strip of the covers of the events a user went to, 45x60 dp each; a tap hands
 * the position to the listener, if any.
 */
class ActivityThumbnailAdapter(private val context: Context, private val listener: OnItemClickListener?) :
    RecyclerView.Adapter<ActivityThumbnailAdapter.ViewHolder>() {

    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }

    /**
     * The adapter's own copy: setData clears and refills it, so later changes to the caller's list
     * do not reach the strip.
     */
    private val urls = mutableListOf<String>()

    fun setData(data: List<String>) {
        urls.clear()
        urls.addAll(data)
        notifyDataSetChanged()
    }

    override fun getItemCount() = urls.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_activity_thumbnail, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The same "WxH" string is passed as both size arguments; at a density of 3, for example,
        // dp(45) is 135 and dp(60) is 180, which gives "135x180".
        val size = "${DimenUtils.dp(45)}x${DimenUtils.dp(60)}"
        Picasso.get().load(ImageUrlUtils.buildThumbnailUrl(urls[position], size, size))
            .placeholder(R.drawable.shape_placeholder_44).into(holder.image)
        // adapterPosition is read at tap time rather than the bound position, so the index follows
        // later moves; RecyclerView gives NO_POSITION (-1) for a row that is being removed.
        holder.itemView.setOnClickListener { listener?.onItemClick(holder.adapterPosition) }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.activity_thumbnail_image)
    }
}
