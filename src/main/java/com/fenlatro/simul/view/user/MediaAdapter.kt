/*
 * Binds straight from the medias list passed in, which it neither copies nor changes, so the owner
 * has to notify the adapter after changing that list. Each bind loads a thumbnail, sets the play
 * mark and attaches the click.
 */
package com.fenlatro.simul.view.user

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.util.DimenUtils
import com.fenlatro.simul.R
import com.fenlatro.simul.model.Media
import com.squareup.picasso.Picasso

/**
 * The about page's album strip: one square thumbnail per media of the user's cover album (a
 * video shows its play mark); a tap hands the position and media to the listener.
 */
class MediaAdapter(
    private val context: Context,
    private val medias: List<Media>,
    private val listener: OnMediaClickListener?
) : RecyclerView.Adapter<MediaAdapter.ViewHolder>() {

    interface OnMediaClickListener {
        fun onMediaClick(position: Int, media: Media)
    }

    override fun getItemCount() = medias.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_album_media, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val media = medias[position]
        // Falls back to the full url when the thumbnail is missing or blank; with neither, no load
        // starts.
        val url = if (media.thumbnailUrl.isNullOrBlank()) media.url else media.thumbnailUrl
        // Images are decoded at 90 dp square and cropped to fill that square.
        val size = DimenUtils.dp(90)
        if (!url.isNullOrBlank()) {
            Picasso.get().load(url).resize(size, size).centerCrop().into(holder.image)
        }
        // The type is matched exactly, so any other string, including other letter cases, shows no
        // play mark.
        holder.play.visibility = if (media.type == "VIDEO") View.VISIBLE else View.GONE
        // Reports the position at tap time, which can differ from the bound position after
        // changes.
        holder.itemView.setOnClickListener { listener?.onMediaClick(holder.adapterPosition, media) }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.album_media_image)
        val play: ImageView = view.findViewById(R.id.album_media_play)
    }
}
