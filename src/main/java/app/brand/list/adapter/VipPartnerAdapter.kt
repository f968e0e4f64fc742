/*
 * Shows a growing list of Partner records like the plain partner list, but with its own row
 * layout, where the badge is a separate ImageView shown or hidden rather than a drawable attached
 * to the name. addPartners only appends and reports the new range, and getItemCount reads the same
 * private list. Before each bind, pending Picasso loads on both image views are canceled. Then one
 * of four type branches, or a fallback, fills the image slot, name, badge and summary color. Row
 * taps go to the listener given at construction, with the position and record from the last bind.
 */
package app.brand.list.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.fenlatro.simul.R
import com.fenlatro.simul.model.Partner
import de.hdodenhof.circleimageview.CircleImageView
import com.squareup.picasso.Picasso
import androidx.core.content.ContextCompat

/**
 * The context is used only to look up summary colors through ContextCompat.
 */
class VipPartnerAdapter(
    private val context: Context,
    private val onItemClickListener: VipOnItemClickListener
) :
    RecyclerView.Adapter<VipPartnerAdapter.VipViewHolder>() {

    /**
     * Only addPartners changes this list. Bind and count read it by index.
     */
    private val partners: MutableList<Partner> = ArrayList()

    /**
     * Example: with 4 items, adding 3 puts them at 4..6 and sends notifyItemRangeInserted(4, 3).
     * An empty list sends a count of 0.
     */
    fun addPartners(list: List<Partner>) {
        val old = partners.size
        partners += list
        notifyItemRangeInserted(old, list.size)
    }

    /**
     * Called with the bind-time position and record of the tapped row.
     */
    interface VipOnItemClickListener {
        fun onItemClick(position: Int, partner: Partner)
    }

    /**
     * One layout serves every type, so any holder may be reused for a different type than it last
     * showed.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VipViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(
            R.layout.list_item_simple_vip_user_info,
            parent,
            false
        )
        return VipViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return partners.size
    }

    override fun onBindViewHolder(holder: VipViewHolder, position: Int) {
        val partner = partners[position]
        // A load still pending from the earlier row would cover this row's default image.
        Picasso.get().cancelRequest(holder.avatarImage)
        // Both image views are canceled because the branch chosen below may write to either one.
        Picasso.get().cancelRequest(holder.logoImage)
        // Exact string match. Unlisted values take the fallback.
        when (partner.type) {
            "USER" -> {
                val userItem = partner.user
                // The avatar is shown and the logo card hidden. Both are set on every branch
                // because holders are shared across types.
                holder.avatarImage.visibility = View.VISIBLE
                holder.logoCard.visibility = View.GONE
                // Every missing link or empty URL ends in the default circle, and only a non-empty
                // avatar URL reaches Picasso. TextUtils.isEmpty counts null as empty.
                if (userItem != null) {
                    if (userItem.user != null) {
                        if (!TextUtils.isEmpty(userItem.user?.avatarUrl)) {
                            Picasso.get()
                                .load(userItem.user?.avatarUrl)
                                .into(holder.avatarImage)
                        } else {
                            holder.avatarImage.setImageResource(R.drawable.default_image_circle)
                        }
                    } else {
                        holder.avatarImage.setImageResource(R.drawable.default_image_circle)
                    }
                } else {
                    holder.avatarImage.setImageResource(R.drawable.default_image_circle)
                }

                // A null at either level leaves the name empty.
                holder.nameText.text = userItem?.user?.nickname

                // For users only vipLevel 2 shows the tag, with ic_user_vip. Level 1 hides it
                // here, unlike the compound-drawable list, where users with level 1 get
                // ic_artists.
                if (userItem?.user?.vipLevel == 2) {
                    holder.vipTagImage.visibility = View.VISIBLE
                    holder.vipTagImage.setImageResource(R.drawable.ic_user_vip)
                } else {
                    holder.vipTagImage.visibility = View.GONE
                }

                // The summary always comes from the shared view object, whatever the type.
                holder.summaryText.text = partner.view?.msg

                // Only isMsgHighlight equal to 0 gives color_666666. A null view or any other
                // value gives color_999999. The null check comes before the !!, so the dereference
                // cannot throw.
                if (null != partner.view && partner.view!!.isMsgHighlight == 0) {
                    holder.summaryText.setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.color_666666
                        )
                    )
                } else {
                    holder.summaryText.setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.color_999999
                        )
                    )
                }
            }
            "BRAND" -> {
                val brandProfile = partner.brand
                // BRAND rows switch to the logo card, and the picture is loaded into logoImage
                // inside it.
                holder.avatarImage.visibility = View.GONE
                holder.logoCard.visibility = View.VISIBLE
                // The same three-level fallback as USER, applied to the brand's logo field.
                if (brandProfile != null) {
                    if (brandProfile.brand != null) {
                        if (!TextUtils.isEmpty(brandProfile.brand?.logo)) {
                            Picasso.get()
                                .load(brandProfile.brand?.logo)
                                .into(holder.logoImage)
                        } else {
                            holder.logoImage.setImageResource(R.drawable.default_image_circle)
                        }
                    } else {
                        holder.logoImage.setImageResource(R.drawable.default_image_circle)
                    }
                } else {
                    holder.logoImage.setImageResource(R.drawable.default_image_circle)
                }

                holder.nameText.text = brandProfile?.brand?.name

                // Level 1 shows the tag with ic_artists. Every other value hides it, and the image
                // resource is left as it was.
                if (brandProfile?.brand?.vipLevel == 1) {
                    holder.vipTagImage.visibility = View.VISIBLE
                    holder.vipTagImage.setImageResource(R.drawable.ic_artists)
                } else {
                    holder.vipTagImage.visibility = View.GONE
                }
                holder.summaryText.text = partner.view?.msg

                if (null != partner.view && partner.view!!.isMsgHighlight == 0) {
                    holder.summaryText.setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.color_666666
                        )
                    )
                } else {
                    holder.summaryText.setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.color_999999
                        )
                    )
                }
            }
            "VENUE" -> {
                // Mirrors the BRAND branch, reading the venue profile and its logo.
                val venueProfile = partner.venue
                holder.avatarImage.visibility = View.GONE
                holder.logoCard.visibility = View.VISIBLE
                if (venueProfile != null) {
                    if (venueProfile.venue != null) {
                        if (!TextUtils.isEmpty(venueProfile.venue?.logo)) {
                            Picasso.get()
                                .load(venueProfile.venue?.logo)
                                .into(holder.logoImage)
                        } else {
                            holder.logoImage.setImageResource(R.drawable.default_image_circle)
                        }
                    } else {
                        holder.logoImage.setImageResource(R.drawable.default_image_circle)
                    }
                } else {
                    holder.logoImage.setImageResource(R.drawable.default_image_circle)
                }

                holder.nameText.text = venueProfile?.venue?.name
                // Same as brands: only level 1 shows the ic_artists tag.
                if (venueProfile?.venue?.vipLevel == 1) {
                    holder.vipTagImage.visibility = View.VISIBLE
                    holder.vipTagImage.setImageResource(R.drawable.ic_artists)
                } else {
                    holder.vipTagImage.visibility = View.GONE
                }
                holder.summaryText.text = partner.view?.msg

                if (null != partner.view && partner.view!!.isMsgHighlight == 0) {
                    holder.summaryText.setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.color_666666
                        )
                    )
                } else {
                    holder.summaryText.setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.color_999999
                        )
                    )
                }
            }
            "ARTIST" -> {
                // Artists use the circular avatar slot, but the URL comes from the artist's logo
                // field.
                val artistProfile = partner.artist
                holder.avatarImage.visibility = View.VISIBLE
                holder.logoCard.visibility = View.GONE
                if (artistProfile != null) {
                    if (artistProfile.artist != null) {
                        if (!TextUtils.isEmpty(artistProfile.artist?.logo)) {
                            Picasso.get()
                                .load(artistProfile.artist?.logo)
                                .into(holder.avatarImage)
                        } else {
                            holder.avatarImage.setImageResource(R.drawable.default_image_circle)
                        }
                    } else {
                        holder.avatarImage.setImageResource(R.drawable.default_image_circle)
                    }
                } else {
                    holder.avatarImage.setImageResource(R.drawable.default_image_circle)
                }

                holder.nameText.text = artistProfile?.artist?.name
                // Only level 1 shows the tag, with ic_artists. Level 2 hides it for artists.
                if (artistProfile?.artist?.vipLevel == 1) {
                    holder.vipTagImage.visibility = View.VISIBLE
                    holder.vipTagImage.setImageResource(R.drawable.ic_artists)
                } else {
                    holder.vipTagImage.visibility = View.GONE
                }
                holder.summaryText.text = partner.view?.msg

                if (null != partner.view && partner.view!!.isMsgHighlight == 0) {
                    holder.summaryText.setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.color_666666
                        )
                    )
                } else {
                    holder.summaryText.setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.color_999999
                        )
                    )
                }
            }
            else -> {
                // Unknown types get the default avatar and a fixed label plus the raw type in both
                // texts.
                holder.avatarImage.visibility = View.VISIBLE
                holder.logoCard.visibility = View.GONE
                holder.avatarImage.setImageResource(R.drawable.default_image_circle)
                holder.nameText.text = "未知类型：${partner.type}"
                holder.summaryText.text = "未知类型：${partner.type}"
            }
        }

        // The listener is reset on each bind so a reused row reports the record it currently
        // holds.
        holder.itemView.setOnClickListener { onItemClickListener.onItemClick(position, partner) }
    }

    /**
     * Caches the six child views, including the separate VIP tag image, once per inflated row.
     */
    inner class VipViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatarImage: CircleImageView = itemView.findViewById(R.id.avatar_image)
        val logoCard: CardView = itemView.findViewById(R.id.logo_card_view)
        val logoImage: ImageView = itemView.findViewById(R.id.logo_image)
        val nameText: TextView = itemView.findViewById(R.id.name_text)
        val vipTagImage: ImageView = itemView.findViewById(R.id.vip_tag_image)
        val summaryText: TextView = itemView.findViewById(R.id.summary_text)
    }


}
