/*
 * Lists artists with a name, VIP badge, avatar and a one-line subtitle; addArtists appends rows
 * and clear empties them. The subtitle shows the artist's recent recommended activity in the
 * primary colour, falls back to the artist's tags in gray, and is hidden when neither exists. Taps
 * go to the optional listener with the bound position and profile.
 */
package app.artist.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.util.DimenUtils
import app.util.buildThumbnailUrl
import com.fenlatro.simul.R
import com.fenlatro.simul.model.ArtistProfile
import de.hdodenhof.circleimageview.CircleImageView
import androidx.core.content.ContextCompat
import com.squareup.picasso.Picasso

class ArtistTagAdapter(
    private val context: Context,
    private val listener: OnTagArtistClickListener?
) : RecyclerView.Adapter<ArtistTagAdapter.ArtistTagHolder>() {
    private val artists = mutableListOf<ArtistProfile>()

    /**
     * The parameter shadows the field, hence this.artists; the insert is announced from the old
     * size, e.g. 5 existing plus 3 new notifies positions 5 to 7.
     */
    fun addArtists(artists: List<ArtistProfile>) {
        val start = this.artists.size
        this.artists.addAll(artists)
        notifyItemRangeInserted(start, artists.size)
    }

    override fun onBindViewHolder(holder: ArtistTagHolder, position: Int) {
        val profile = artists[position]
        holder.getNameView().text = profile.artist?.name

        // Both branches set the drawables so a reused holder drops a badge left by a VIP artist.
        if (profile.artist?.vipLevel == 1) {
            holder.getNameView().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_v_a, 0)
        } else {
            holder.getNameView().setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }

        // Missing or blank logos get the placeholder; otherwise a thumbnail sized dp2px(45) on
        // each side is loaded into the circular avatar.
        if (profile.artist?.logo.isNullOrBlank()) {
            holder.getAvatar().setImageResource(R.drawable.placeholder_avatar)
        } else {
            val size = "${DimenUtils.dp2px(45)}x${DimenUtils.dp2px(45)}"
            Picasso.get().load(profile.artist?.logo!!.buildThumbnailUrl(size, size)).into(holder.getAvatar())
        }

        // show recent activity
        val recent = profile.recentRecommendActivity
        if (recent != null) {
            holder.getRecentActivityView().visibility = View.VISIBLE
            holder.getRecentActivityView().text = recent.name
            // The colour is set in each visible branch because a reused holder may still carry the
            // other branch's colour.
            holder.getRecentActivityView().setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
        } else {
            if (profile.tags.isNullOrEmpty()) {
                holder.getRecentActivityView().visibility = View.GONE
            } else {
                holder.getRecentActivityView().visibility = View.VISIBLE
                // Each tag becomes "#" plus its name and two spaces, so tags rock and jazz give
                // "#rock  #jazz  ", trailing spaces included.
                val sb = StringBuilder()
                profile.tags?.forEach {
                    sb.append("#").append(it.name).append("  ")
                }
                holder.getRecentActivityView().text = sb.toString()
                holder.getRecentActivityView().setTextColor(ContextCompat.getColor(context, R.color.gray))
            }
        }

        holder.itemView.setOnClickListener {
            listener?.onItemClick(position, profile)
        }
    }

    /**
     * Empties the list and refreshes every row, since no removed range is tracked.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun clear() {
        artists.clear()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ArtistTagHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_artist_profile_tag, parent, false)
        return ArtistTagHolder(view)
    }

    override fun getItemCount(): Int {
        return artists.size
    }


    interface OnTagArtistClickListener {
        fun onItemClick(position: Int, profile: ArtistProfile)
    }

    /**
     * Looks up the three child views once per inflated row.
     */
    inner class ArtistTagHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val nameView: TextView = itemView.findViewById(R.id.artist_name)
        private val recentActivityView: TextView = itemView.findViewById(R.id.his_recent_activity)
        private val avatar: CircleImageView = itemView.findViewById(R.id.artist_avatar)

        fun getNameView(): TextView = nameView
        fun getRecentActivityView(): TextView = recentActivityView
        fun getAvatar(): CircleImageView = avatar
    }
}
