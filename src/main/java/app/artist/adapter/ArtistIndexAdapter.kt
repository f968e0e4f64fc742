/*
 * Backs an alphabetic artist index: setData appends rows, clear empties them, and each bound row
 * shows the name, VIP badge, avatar, latest recommended activity and an optional letter header.
 * onBindViewHolder shows the header only on the row that positionOfLetter finds first for that
 * row's upper-cased pinyin, so each run of equal pinyin gets one header at its start. That works
 * only when the list arrives grouped by pinyin. Taps go to the optional listener with the bound
 * position and profile.
 */
package app.artist.adapter

import android.annotation.SuppressLint
import android.content.Context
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
import java.util.Locale

class ArtistIndexAdapter(context: Context, private val listener: OnArtistClickListener?) : RecyclerView.Adapter<ArtistIndexAdapter.ArtistIndexHolder>() {

    /**
     * Backing list for every row; only setData and clear change it, and each pairs its change with
     * a notify call so RecyclerView stays in step.
     */
    private val artists = mutableListOf<ArtistProfile>()


    /**
     * Appends rather than replaces, so repeated calls page in more artists; e.g. 20 rows plus 10
     * new notifies positions 20 to 29.
     */
    fun setData(data: List<ArtistProfile>) {
        val start = artists.size
        artists.addAll(data)
        notifyItemRangeInserted(start, data.size)
    }

    /**
     * Linear scan that returns the first index whose pinyin, upper-cased in the default locale,
     * equals letter exactly, or -1 when none does; it runs once per bind.
     */
    fun positionOfLetter(letter: String?): Int {
        val count = artists.size
        for (i in 0 until count) {
            val pinyin = artists[i].pinyin?.uppercase(Locale.getDefault())
            if (pinyin == letter) {
                return i
            }
        }
        return -1
    }

    override fun onBindViewHolder(holder: ArtistIndexHolder, position: Int) {

        val profile = artists[position]
        holder.getNameView().text = profile.artist?.name
        // Both branches set the drawables because holders are reused, and a non-VIP row must drop
        // a badge left by an earlier artist.
        if (profile.artist?.vipLevel == 1) {
            holder.getNameView().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_v_a, 0)
        } else {
            holder.getNameView().setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }

        if (!profile.artist?.logo.isNullOrEmpty()) {
            val size = "${DimenUtils.dp2px(40)}x${DimenUtils.dp2px(40)}"
            Picasso.get().load(profile.artist?.logo!!.buildThumbnailUrl(size, size))
                .placeholder(R.drawable.placeholder_avatar)
                .error(R.drawable.placeholder_avatar)
                .into(holder.getAvatarView())
        } else {
            // Cancels any Picasso load still pending for this recycled view before clearing it, so
            // an earlier artist's avatar cannot land later.
            Picasso.get().cancelRequest(holder.getAvatarView())
            holder.getAvatarView().setImageDrawable(null)
        }

        // show recent activity
        val recent = profile.recentRecommendActivity
        if (recent != null) {
            holder.getRecentActivityView().visibility = View.VISIBLE
            holder.getRecentActivityView().text = recent.name

        } else {
            holder.getRecentActivityView().visibility = View.GONE
        }

        val pinyin = profile.pinyin?.uppercase(Locale.getDefault())
        // With pinyins a, A, b the upper-cased values are A, A, B, and positionOfLetter returns 0
        // for A and 2 for B, so rows 0 and 2 show headers and row 1 hides its header.
        if (position == positionOfLetter(pinyin)) {
            holder.getAlphaView().visibility = View.VISIBLE
            holder.getAlphaView().text = profile.pinyin?.uppercase(Locale.getDefault())
        } else {
            holder.getAlphaView().visibility = View.GONE
        }

        // position and profile are captured when the row is bound.
        holder.itemView.setOnClickListener {
            listener?.onItemClick(position, profile)
        }
    }


    @SuppressLint("NotifyDataSetChanged")
    fun clear() {
        artists.clear()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ArtistIndexHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_artist_profile_normal, parent, false)
        return ArtistIndexHolder(view)
    }

    override fun getItemCount(): Int {
        return artists.size
    }


    interface OnArtistClickListener {
        fun onItemClick(position: Int, profile: ArtistProfile)
    }

    inner class ArtistIndexHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val nameView: TextView = itemView.findViewById(R.id.artist_name)
        private val recentActivityView: TextView = itemView.findViewById(R.id.his_recent_activity)
        private val alphaView: TextView = itemView.findViewById(R.id.alpha)
        private val avatarView: ImageView = itemView.findViewById(R.id.artist_avatar)

        fun getNameView(): TextView = nameView
        fun getRecentActivityView(): TextView = recentActivityView
        fun getAlphaView(): TextView = alphaView
        fun getAvatarView(): ImageView = avatarView

    }
}
