/*
 * Feeds a RecyclerView-backed pager one page per Media. setData replaces the whole list. Each
 * bound page loads an image through Picasso and shows the play button only for videos. Because
 * each ViewHolder puts itself on its view's tag, a caller that only has the page View can reach
 * playerContainer and prepareView.
 */
package com.fenlatro.simul.view.user

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.fenlatro.simul.R
import com.fenlatro.simul.model.Media
import com.squareup.picasso.Picasso
import xyz.doikki.videocontroller.component.PrepareView

/**
 * The album pager: one full-width page per media. A page's view carries its ViewHolder as tag, so
 * the album screen can put the player into playerContainer of the page a swipe lands on.
 */
class MediaPagerAdapter(private val context: Context) : RecyclerView.Adapter<MediaPagerAdapter.ViewHolder>() {

    private val medias = mutableListOf<Media>()

    /**
     * Replaces rather than appends, so only a full notifyDataSetChanged fits. The elements are
     * copied into medias, so later changes to the caller's list are not seen.
     */
    fun setData(list: List<Media>) {
        medias.clear()
        medias.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * Returns null instead of throwing for a position past the end, such as one taken before
     * setData shrank the list.
     */
    fun getItem(position: Int): Media? = medias.getOrNull(position)

    override fun getItemCount() = medias.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_album_page, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val media = medias[position]
        // A video uses its thumbnailUrl when that is non-blank; every other media, and a video
        // without a thumbnail, loads url itself.
        val url = if (media.type == "VIDEO" && !media.thumbnailUrl.isNullOrBlank()) media.thumbnailUrl else media.url
        holder.thumbView.visibility = View.VISIBLE
        if (!url.isNullOrBlank()) {
            Picasso.get().load(url).into(holder.thumbView)
        }
        holder.playButton.visibility = if (media.type == "VIDEO") View.VISIBLE else View.GONE
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val playerContainer: FrameLayout = view.findViewById(R.id.album_player_container)
        val thumbView: ImageView = view.findViewById(R.id.album_page_thumb)
        val playButton: ImageView = view.findViewById(R.id.album_page_play)
        /**
         * Created once per holder in code; nothing in this adapter adds it to the page's views.
         */
        val prepareView = PrepareView(view.context)

        init {
            // Lets code holding only the page View cast view.tag back to this ViewHolder.
            view.tag = this
        }
    }
}
