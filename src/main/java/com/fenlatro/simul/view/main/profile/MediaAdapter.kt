/*
 * Holds a list of media changed through add, remove, move and clear, each followed by a notify.
 * While the list is below MAX, one more row is added at the end as the add tile, and isMedia
 * decides the view type and the binding for every position. The listener receives add taps and
 * delete taps, together with the media that was tapped.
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
import java.io.File

/**
 * The cover album editor's grid: one tile per media with a delete mark, then an add tile while
 * fewer than MAX media are in it. Local picks show from their file, saved media from their url.
 */
class MediaAdapter(private val context: Context, private val listener: Listener?) :
    RecyclerView.Adapter<MediaAdapter.ViewHolder>() {

    interface Listener {
        fun onAddClick()
        fun onDeleteClick(position: Int, media: Media)
    }

    private val medias = mutableListOf<Media>()

    /**
     * Returns the backing list itself, typed read-only, so later edits show through.
     */
    fun getData(): List<Media> = medias

    /**
     * Does not check MAX. Once the list reaches or passes MAX, every media is shown and the add
     * tile disappears.
     */
    fun addData(list: List<Media>) {
        medias.addAll(list)
        notifyDataSetChanged()
    }

    fun removeData(media: Media) {
        // Removes the first element equal to the given media.
        medias.remove(media)
        notifyDataSetChanged()
    }

    fun clear() {
        medias.clear()
        notifyDataSetChanged()
    }

    /**
     * Any position past the last media is the add tile.
     */
    fun isMedia(position: Int) = position in medias.indices

    /** Moves one media to another place, as a drag does. */
    fun move(from: Int, to: Int) {
        // Both indexes must be media indexes. For example, [A,B,C] with move(0,2): removing A
        // leaves [B,C], and adding at 2 gives [B,C,A]. A to equal to the add tile's index would be
        // past the end after the removal.
        medias.add(to, medias.removeAt(from))
        notifyItemMoved(from, to)
    }

    /**
     * For example, 3 media give 4 rows with the add tile last, while 9 media give 9 rows and no
     * add tile.
     */
    override fun getItemCount() = if (medias.size < MAX) medias.size + 1 else medias.size

    override fun getItemViewType(position: Int) = if (isMedia(position)) TYPE_MEDIA else TYPE_ADD

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(context).inflate(
            if (viewType == TYPE_MEDIA) R.layout.item_cover_media else R.layout.item_cover_add, parent, false
        )
    )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (!isMedia(position)) {
            holder.itemView.setOnClickListener { listener?.onAddClick() }
            return
        }
        val media = medias[position]
        // The thumbnail is preferred; the full url is the fallback.
        val path = if (media.thumbnailUrl.isNullOrBlank()) media.url else media.thumbnailUrl
        if (!path.isNullOrBlank()) {
            // The "http" prefix also covers https and selects a network load; anything else is
            // treated as a local file path.
            val request = if (path.startsWith("http")) Picasso.get().load(path) else Picasso.get().load(File(path))
            request.fit().centerCrop().into(holder.image!!)
        }
        // The position is read at tap time, so it stays right after moves.
        holder.delete!!.setOnClickListener { listener?.onDeleteClick(holder.adapterPosition, media) }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Nullable because one holder class serves both layouts; onBindViewHolder uses these views
         * only on media tiles.
         */
        val image: ImageView? = view.findViewById(R.id.cover_media_image)
        val delete: ImageView? = view.findViewById(R.id.cover_media_delete)
    }

    companion object {
        /**
         * The most media the grid holds before the add tile goes.
         */
        const val MAX = 9
        private const val TYPE_MEDIA = 0
        private const val TYPE_ADD = 1
    }
}
