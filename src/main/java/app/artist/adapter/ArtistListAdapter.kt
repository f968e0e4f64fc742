/*
 * Lists artists with one selected row, tracked in selectedPosition, that is drawn larger than the
 * rest. addArtists appends rows, and setSelectedPosition moves the selection and rebinds every
 * row, so onBindViewHolder restyles the old and new selection from selectedPosition alone. A
 * selected row gets a black 14sp name, the big avatar and the VIP auth text. Other rows get a gray
 * 12sp name, the small avatar and the VIP badge. Taps go to the optional listener with the bound
 * position and profile.
 */
package app.artist.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.util.TypedValue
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
import de.hdodenhof.circleimageview.CircleImageView
import androidx.core.content.ContextCompat
import com.squareup.picasso.Picasso

class ArtistListAdapter(private val context: Context, private val listener: OnArtistClickListener?) :
    RecyclerView.Adapter<ArtistListAdapter.ArtistListHolder>() {
    private val artists = mutableListOf<ArtistProfile>()

    /**
     * Starts at 0, so the first row is drawn as selected before any call to setSelectedPosition;
     * it is not checked against the list size.
     */
    private var selectedPosition = 0

    /**
     * Appends and announces the new range from the old size, e.g. 8 existing plus 4 new inserts
     * positions 8 to 11; the selection does not move.
     */
    fun addArtists(data: List<ArtistProfile>) {
        val start = artists.size
        artists.addAll(data)
        notifyItemRangeInserted(start, data.size)
    }

    fun isSelected(position: Int): Boolean {
        return position == selectedPosition
    }


    override fun onBindViewHolder(holder: ArtistListHolder, position: Int) {

        val profile = artists[position]

        // Colour and size are set in both branches because a reused holder would otherwise keep
        // the previous row's selected or unselected style.
        if (!profile.artist?.name.isNullOrEmpty()) {
            holder.getNameView().text = profile.artist?.name
            if (selectedPosition == position) {
                holder.getNameView().setTextColor(Color.BLACK)
                holder.getNameView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            } else {
                holder.getNameView().setTextColor(ContextCompat.getColor(context, R.color.gray))
                holder.getNameView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            }
        }
        // Sets the default VIP badge; when a logo exists the block below overrides its visibility
        // by selection, so this result stands only for rows without a logo.
        if (profile.artist?.vipLevel == 1) {
            holder.getVipLevelImage().visibility = View.VISIBLE
            holder.getVipLevelImage().setImageResource(R.drawable.ic_v_a)
        } else {
            holder.getVipLevelImage().visibility = View.GONE
            holder.getVipLevelImage().setImageResource(0)
        }
        val logo = profile.artist?.logo
        if (!logo.isNullOrBlank()) {
            val size = "${DimenUtils.dp2px(60)}x${DimenUtils.dp2px(60)}"
            // Both avatars load the same thumbnail whether or not they are visible, so a change of
            // selection only swaps visibility and waits for no new load.
            Picasso.get()
                .load(logo.buildThumbnailUrl(size, size))
                .into(holder.getAvatar())

            Picasso.get()
                .load(logo.buildThumbnailUrl(size, size))
                .into(holder.getAvatarBig())

            // A VIP artist shows the auth text and hides the badge while selected, and shows the
            // badge and hides the auth text otherwise; a non-VIP artist hides both in either
            // state.
            if (selectedPosition == position) {
                holder.getAvatarBig().visibility = View.VISIBLE
                holder.getAvatar().visibility = View.GONE
                if (profile.artist?.vipLevel == 1) {
                    holder.getVipLevelImage().visibility = View.GONE
                    holder.getVipAuthText().visibility = View.VISIBLE
                } else {
                    holder.getVipLevelImage().visibility = View.GONE
                    holder.getVipAuthText().visibility = View.GONE
                }
                holder.getAvatarBig().background = ContextCompat.getDrawable(context, R.drawable.bg_avatar_background)
            } else {
                holder.getAvatarBig().visibility = View.GONE
                holder.getAvatar().visibility = View.VISIBLE
                if (profile.artist?.vipLevel == 1) {
                    holder.getVipLevelImage().visibility = View.VISIBLE
                    holder.getVipAuthText().visibility = View.GONE
                } else {
                    holder.getVipLevelImage().visibility = View.GONE
                    holder.getVipAuthText().visibility = View.GONE
                }
                // Clears any background on the small avatar, pairing with the big avatar's
                // background set in the selected branch.
                holder.getAvatar().setBackgroundColor(ContextCompat.getColor(context, R.color.transparent))
            }

        } else {
            // Without a logo only the small avatar gets the placeholder, so it is the one shown,
            // and a reused holder drops the big avatar and auth text of a selected row.
            Picasso.get().cancelRequest(holder.getAvatar())
            holder.getAvatar().setImageResource(R.drawable.placeholder_avatar)
            holder.getAvatar().visibility = View.VISIBLE
            holder.getAvatarBig().visibility = View.GONE
            holder.getVipAuthText().visibility = View.GONE
        }
        // position and profile are captured at bind time, so a tap reports the row as it was last
        // bound.
        holder.itemView.setOnClickListener {
            listener?.onItemClick(position, profile)
        }


    }


    /**
     * Rebinds every row because both the previously selected row and the new one must change
     * style, and the old index is not kept.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun setSelectedPosition(position: Int) {
        this.selectedPosition = position
        notifyDataSetChanged()
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ArtistListHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_artist_profile_grid, parent, false)
        return ArtistListHolder(view)
    }

    override fun getItemCount(): Int {
        return artists.size
    }


    interface OnArtistClickListener {
        fun onItemClick(position: Int, profile: ArtistProfile)
    }

    /**
     * Looks up the name, VIP badge, auth text and both circular avatars once per inflated row, so
     * binds reuse them.
     */
    inner class ArtistListHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val nameView: TextView = itemView.findViewById(R.id.artist_name)
        private val vipLevelImage: ImageView = itemView.findViewById(R.id.vip_level_image)
        private val vipAuthText: TextView = itemView.findViewById(R.id.vip_auth_text)
        private val avatar: CircleImageView = itemView.findViewById(R.id.artist_avatar)
        private val avatarBig: CircleImageView = itemView.findViewById(R.id.artist_avatar_big)

        fun getNameView(): TextView = nameView
        fun getVipLevelImage(): ImageView = vipLevelImage
        fun getVipAuthText(): TextView = vipAuthText
        fun getAvatar(): CircleImageView = avatar
        fun getAvatarBig(): CircleImageView = avatarBig
    }
}
