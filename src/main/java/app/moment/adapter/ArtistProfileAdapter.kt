/*
 * Binds ArtistProfile records to RecyclerView rows, showing each artist's avatar, name, a VIP
 * badge and an optional reason line. onBindViewHolder reads the internal list by position, and a
 * row tap hands that profile to the optional listener. Rows are only added, through setData.
 */
package app.moment.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.util.DimenUtils
import app.util.buildThumbnailUrl
import com.fenlatro.simul.R
import com.fenlatro.simul.model.ArtistProfile
import com.squareup.picasso.Picasso

class ArtistProfileAdapter(private val listener: OnItemClickListener?) :
    RecyclerView.Adapter<ArtistProfileAdapter.ArtistViewHolder>() {
    /**
     * Owned by the adapter, and positions index straight into it for both getItemCount and
     * binding.
     */
    private val artistProfiles: MutableList<ArtistProfile> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ArtistViewHolder {
        return ArtistViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_artist, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ArtistViewHolder, position: Int) {
        val artistProfile = artistProfiles[position]
        val artist = artistProfile.artist
        // The logo is loaded only when it is non-blank, which is what keeps the !! below from
        // throwing; a failed load shows avatar_holder.
        if (!artist?.logo.isNullOrBlank()) {
            // Same width and height; if dpToPx(50) returns 150, size is "150x150".
            val size = "${DimenUtils.dpToPx(50)}x${DimenUtils.dpToPx(50)}"
            val request = Picasso.get().load(artist?.logo!!.buildThumbnailUrl(size, size))
            request.error(R.drawable.avatar_holder)
            request.into(holder.avatarImage)
        } else {
            // Holders are reused, so a pending load from an earlier row is cancelled; otherwise it
            // could finish later and replace the placeholder.
            Picasso.get().cancelRequest(holder.avatarImage)
            holder.avatarImage.setImageResource(R.drawable.avatar_holder)
        }
        // Only vipLevel 1 shows ic_vip after the name; anything else, or a null artist, clears it
        // so a recycled row drops an old badge.
        if (artist?.vipLevel == 1) {
            holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_vip, 0)
        } else {
            holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }
        holder.nameText.text = artist?.name
        // A null view or a blank msg hides the reason line so it takes no space.
        if (artistProfile.view?.msg.isNullOrBlank()) {
            holder.reasonText.visibility = View.GONE
        } else {
            holder.reasonText.visibility = View.VISIBLE
            holder.reasonText.text = artistProfile.view?.msg
        }
        holder.itemView.setOnClickListener {
            listener?.onItemClick(
                artistProfile
            )
        }
    }

    override fun getItemCount(): Int {
        return artistProfiles.size
    }


    /**
     * Appends after any rows already held.
     */
    fun setData(data: List<ArtistProfile>) {
        artistProfiles.addAll(data)
    }

    interface OnItemClickListener {
        fun onItemClick(item: ArtistProfile)
    }

    inner class ArtistViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatarImage: ImageView = itemView.findViewById(R.id.avatar_image)
        val nameText: TextView = itemView.findViewById(R.id.name_text)
        val reasonText: TextView = itemView.findViewById(R.id.reason_text)

    }
}
