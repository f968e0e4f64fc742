/*
 * Renders ArtistProfile rows as an avatar, a name and a VIP badge, and hands the tapped Artist to
 * ArtistClickListener. Rows are only appended through addArtists, with an insert notification.
 * ExploreTagAdapter creates one of these for each tag row to fill its horizontal artist strip.
 */
package app.explore.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.util.DimenUtils
import app.util.buildThumbnailUrl
import com.fenlatro.simul.R
import com.fenlatro.simul.model.Artist
import com.fenlatro.simul.model.ArtistProfile
import com.squareup.picasso.Picasso

class ArtistAdapter(context: Context, private val listener: ArtistClickListener) : RecyclerView.Adapter<ArtistAdapter.ArtistViewHolder>() {

    /**
     * Append-only list: nothing in this class removes entries.
     */
    private val artists = mutableListOf<ArtistProfile>()

    fun addArtists(list: List<ArtistProfile>) {
        val positionStart = artists.size
        artists.addAll(list)
        notifyItemRangeInserted(positionStart, list.size)
    }

    override fun onBindViewHolder(holder: ArtistViewHolder, position: Int) {
        val artist = artists[position].artist
        holder.nameText.text = artist?.name
        // A null artist compares unequal to 1 and hides the badge. Setting visibility in both
        // branches stops recycled holders from keeping an earlier row's badge.
        if (artist?.vipLevel == 1) {
            holder.vipTagImage.visibility = View.VISIBLE
        }else{
            holder.vipTagImage.visibility = View.GONE
        }
        // A null or empty logo cancels any pending load and clears the image instead.
        if (!TextUtils.isEmpty(artist?.logo)) {
            val size = "${DimenUtils.dp(80)}x${DimenUtils.dp(80)}"
            val request = Picasso.get().load(artist!!.logo!!.buildThumbnailUrl(size, size))
            // A failed load shows the shared default avatar.
            request.error(R.drawable.avatar_common)
            request.into(holder.avatarImage)
        } else {
            Picasso.get().cancelRequest(holder.avatarImage)
            holder.avatarImage.setImageDrawable(null)
        }

        holder.itemView.setOnClickListener {
            // Passes the inner Artist rather than the ArtistProfile, together with the position
            // captured at bind time.
            listener.onArtistClick(position, artist!!)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ArtistViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_artist_profile, parent, false)
        return ArtistViewHolder(view)
    }

    override fun getItemCount(): Int {
        return artists.size
    }

    inner class ArtistViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatarImage = itemView.findViewById<ImageView>(R.id.artist_avatar)
        val nameText = itemView.findViewById<TextView>(R.id.artist_name)
        val vipTagImage = itemView.findViewById<ImageView>(R.id.vip_tag_image)
    }

    interface ArtistClickListener {
        fun onArtistClick(position: Int, data: Artist)
    }
}
