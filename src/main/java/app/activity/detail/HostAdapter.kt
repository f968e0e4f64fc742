/*
 * Shows a list of host items as rows, each with a picture, a name and a VIP badge. A host can be a
 * brand, an artist or a venue. addHosts appends items to the backing list and reports the inserted
 * range. onBindViewHolder switches on the hostType string to pick the view to fill: a circular
 * avatar for artists, a rounded-corner logo card for brands and venues, or a placeholder for
 * anything else. It loads a thumbnail with Picasso, or a default drawable when the logo is
 * missing. Row clicks go to the listener with the bound position and item.
 */
package app.activity.detail

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import app.widget.transform.CircleTransform
import app.widget.transform.RoundedCornersTransform
import app.util.DensityUtils
import app.util.buildThumbnailUrl
import com.fenlatro.simul.R
import com.fenlatro.simul.model.HostItem
import de.hdodenhof.circleimageview.CircleImageView
import com.squareup.picasso.Picasso

class HostAdapter(
    private val context: Context, private val listener: OnHostClickListener
) : RecyclerView.Adapter<HostAdapter.HostViewHolder>() {

    /**
     * Backing list for the rows. It is only ever appended to, through addHosts, and both
     * getItemCount and onBindViewHolder read from it.
     */
    private val hosts: MutableList<HostItem> = ArrayList()

    /**
     * Implemented by the owner of the adapter; in HostListFragment it opens the profile screen
     * that matches the clicked item.
     */
    interface OnHostClickListener {
        fun onHostClick(position: Int, hostItem: HostItem)
    }

    /**
     * Every row layout holds both a circular avatar and a logo card, and binding shows exactly one
     * of them.
     */
    inner class HostViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatarImage: CircleImageView = itemView.findViewById(R.id.avatar_image)
        val logoCardView: CardView = itemView.findViewById(R.id.logo_card_view)
        val logoImage: ImageView = itemView.findViewById(R.id.logo_image)
        val nameText: TextView = itemView.findViewById(R.id.name_text)
        val vipLevelImage: ImageView = itemView.findViewById(R.id.vip_level_image)
    }

    /**
     * The parameter shadows the field, hence this.hosts. The range starts at the old size: with 3
     * rows present and 2 added, notifyItemRangeInserted(3, 2) is called.
     */
    fun addHosts(hosts: List<HostItem>) {
        val start = this.hosts.size
        this.hosts.addAll(hosts)
        notifyItemRangeInserted(start, hosts.size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HostViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_host, parent, false)
        return HostViewHolder(view)
    }

    /**
     * Rows are recycled across host types, so every branch sets the visibility of both picture
     * views, the name and the VIP badge. Otherwise a row could keep another type's state.
     */
    override fun onBindViewHolder(holder: HostViewHolder, position: Int) {
        val item = hosts[position]
        // hostType must equal one of the three literals exactly; any other value, including null,
        // falls through to the else branch.
        when (item.hostType) {
            "BRAND" -> {
                // host or brand may be null; the safe calls carry that null on, so the logo check
                // below sees null and the default drawable is used.
                val brand = item.host?.brand
                holder.avatarImage.visibility = View.GONE
                holder.logoCardView.visibility = View.VISIBLE
                // A null, empty or whitespace-only logo counts as missing.
                if (brand?.logo.isNullOrBlank()) {
                    holder.logoImage.setImageResource(R.drawable.default_brand)
                } else {
                    // Request a 50dp square thumbnail
                    val thumbnailSize = "${DensityUtils.dpToPx(context, 50f)}x${DensityUtils.dpToPx(context, 50f)}"
                    // If dpToPx gives 150 for 50dp, the size string is "150x150", and the same
                    // string is passed for both arguments.
                    val logoUrl = brand?.logo?.buildThumbnailUrl(thumbnailSize, thumbnailSize)
                    // The corner radius is 6dp converted to pixels; Picasso loads asynchronously
                    // into logoImage.
                    Picasso.get().load(logoUrl).transform(RoundedCornersTransform(DensityUtils.dpToPx(context, 6f)))
                        .into(holder.logoImage)
                }
                holder.nameText.text = brand?.name
                // Only levels 1 and 2 have a badge. Any other level, or a null brand, sets
                // resource id 0, which leaves the badge empty.
                when (brand?.vipLevel) {
                    1 -> {
                        holder.vipLevelImage.setImageResource(R.drawable.vip_level_1)
                    }
                    2 -> {
                        holder.vipLevelImage.setImageResource(R.drawable.vip_level_2)
                    }
                    else -> {
                        holder.vipLevelImage.setImageResource(0)
                    }
                }
            }
            "ARTIST" -> {
                // Artists use the circular avatar and hide the logo card, with default_artist as
                // the fallback picture.
                val artist = item.host?.artist
                holder.avatarImage.visibility = View.VISIBLE
                holder.logoCardView.visibility = View.GONE
                if (artist?.logo.isNullOrBlank()) {
                    holder.avatarImage.setImageResource(R.drawable.default_artist)
                } else {
                    // Request a 50dp square thumbnail
                    val thumbnailSize = "${DensityUtils.dpToPx(context, 50f)}x${DensityUtils.dpToPx(context, 50f)}"
                    val logoUrl = artist?.logo?.buildThumbnailUrl(thumbnailSize, thumbnailSize)
                    // CircleTransform crops the bitmap to a circle before it reaches the avatar
                    // view.
                    Picasso.get().load(logoUrl).transform(CircleTransform()).into(holder.avatarImage)
                }
                when (artist?.vipLevel) {
                    1 -> {
                        holder.vipLevelImage.setImageResource(R.drawable.vip_level_1)
                    }
                    2 -> {
                        holder.vipLevelImage.setImageResource(R.drawable.vip_level_2)
                    }
                    else -> {
                        holder.vipLevelImage.setImageResource(0)
                    }
                }
                holder.nameText.text = artist?.name
            }
            "VENUE" -> {
                // Venues are drawn like brands: logo card, rounded corners, and the same
                // default_brand fallback.
                val venue = item.host?.venue
                holder.avatarImage.visibility = View.GONE
                holder.logoCardView.visibility = View.VISIBLE
                if (venue?.logo.isNullOrBlank()) {
                    holder.logoImage.setImageResource(R.drawable.default_brand)
                } else {
                    // Request a 50dp square thumbnail
                    val thumbnailSize = "${DensityUtils.dpToPx(context, 50f)}x${DensityUtils.dpToPx(context, 50f)}"
                    val logoUrl = venue?.logo?.buildThumbnailUrl(thumbnailSize, thumbnailSize)
                    Picasso.get().load(logoUrl).transform(RoundedCornersTransform(DensityUtils.dpToPx(context, 6f)))
                        .into(holder.logoImage)
                }
                holder.nameText.text = venue?.name
                when (venue?.vipLevel) {
                    1 -> {
                        holder.vipLevelImage.setImageResource(R.drawable.vip_level_1)
                    }
                    2 -> {
                        holder.vipLevelImage.setImageResource(R.drawable.vip_level_2)
                    }
                    else -> {
                        holder.vipLevelImage.setImageResource(0)
                    }
                }
            }
            else -> {
                // Unrecognised types show the default avatar, no badge, and a label followed by
                // the raw hostType value.
                holder.avatarImage.visibility = View.VISIBLE
                holder.logoCardView.visibility = View.GONE
                holder.avatarImage.setImageResource(R.drawable.default_avatar)
                holder.nameText.text = "未知类型：${item.hostType}"
                holder.vipLevelImage.setImageResource(0)
            }
        }
        // Each bind installs a new listener on the row, replacing the one from its previous
        // binding.
        holder.itemView.setOnClickListener { listener.onHostClick(position, item) }
    }

    override fun getItemCount(): Int {
        return hosts.size
    }
}
