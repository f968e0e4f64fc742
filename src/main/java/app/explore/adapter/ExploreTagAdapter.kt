/*
 * Lists explore tags; each row shows a rounded cover, the tag name and a horizontal list of that
 * tag's artists. Every bind creates a new ArtistAdapter, fills it with the row's artists and wraps
 * its click callback. As a result, ArtistSelectListener receives only the tapped Artist, without
 * the tag or either position. Rows are appended through addItems and removed all at once through
 * clearItems.
 */
package app.explore.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.util.DimenUtils
import app.util.buildThumbnailUrl
import app.widget.transform.RoundedCornersTransform
import com.fenlatro.simul.R
import com.fenlatro.simul.model.Artist
import com.fenlatro.simul.model.ExploreArtistItem
import com.squareup.picasso.Picasso
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration

class ExploreTagAdapter(private val context: Context, private val listener: ArtistSelectListener) : RecyclerView.Adapter<ExploreTagAdapter.TagViewHolder>() {

    private var items = mutableListOf<ExploreArtistItem>()

    fun addItems(list: List<ExploreArtistItem>) {
        val positionStart = items.size
        items.addAll(list)
        notifyItemRangeInserted(positionStart, list.size)
    }

    fun clearItems(){
        items.clear()
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: TagViewHolder, position: Int) {
        // Destructuring follows ExploreArtistItem's component order: the first component is the
        // artist list, the second the tag.
        val (artists, tag) = items[position]
        holder.titleText.text = tag?.name
        if (!TextUtils.isEmpty(tag?.coverUrl)) {
            val size = "${DimenUtils.dp(340)}x${DimenUtils.dp(185)}"
            val request = Picasso.get().load(tag!!.coverUrl!!.buildThumbnailUrl(size, size, "50x50"))
            request.transform(RoundedCornersTransform(DimenUtils.dp(10)))
            request.into(holder.backgroundImage)
        } else {
            Picasso.get().cancelRequest(holder.backgroundImage)
            holder.backgroundImage.setImageDrawable(null)
        }
        // Each bind installs a fresh adapter, so a recycled holder replaces the previous row's
        // artist list instead of adding to it.
        val adapter = ArtistAdapter(context, object : ArtistAdapter.ArtistClickListener {
            override fun onArtistClick(position: Int, data: Artist) {
                listener.onArtistSelected(data)
            }
        })
        holder.artistsRecyclerView.adapter = adapter
        // The artist list must be non-null. Items are added after the adapter is attached, so they
        // arrive as an insert starting at position 0.
        adapter.addArtists(artists!!)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TagViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_explore_artist, parent, false)
        return TagViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    inner class TagViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val backgroundImage = itemView.findViewById<ImageView>(R.id.bg_image)
        val titleText = itemView.findViewById<TextView>(R.id.artist_tag)
        val artistsRecyclerView = itemView.findViewById<RecyclerView>(R.id.recycler_view)

        /**
         * The init block runs once per holder, so the layout manager and divider are set up once.
         * Adding the decoration on every bind would stack extra dividers.
         */
        init {
            artistsRecyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            val decoration = DividerItemDecoration(artistsRecyclerView.context, DividerItemDecoration.HORIZONTAL)
            // A transparent divider drawable adds spacing between artists. The drawable lookup
            // must not return null.
            decoration.setDrawable(ContextCompat.getDrawable(context, R.drawable.divider_transparent)!!)
            artistsRecyclerView.addItemDecoration(decoration)
        }
    }

    interface ArtistSelectListener {
        fun onArtistSelected(artist: Artist)
    }
}
