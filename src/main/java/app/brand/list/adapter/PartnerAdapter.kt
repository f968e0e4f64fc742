/*
 * Shows a growing list of Partner records in a RecyclerView, using one row layout whose look
 * depends on each record's type string. addPartners appends to the adapter's private list and
 * reports only the new range, so callers pass in successive batches and nothing is ever removed or
 * replaced. onBindViewHolder chooses one of four branches (USER, BRAND, VENUE, ARTIST) or a
 * fallback. Each branch picks one of two image slots, loads its picture through Picasso or sets a
 * default drawable, writes the name with an optional badge, and colors the summary. Tapping a row
 * passes its position and record to the listener given at construction.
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
 * The context is used only to resolve summary text colors. Inflation uses the parent's context
 * instead.
 */
class PartnerAdapter(
    private val context: Context,
    private val onItemClickListener: OnItemClickListener
) :
    RecyclerView.Adapter<PartnerAdapter.ViewHolder>() {

    /**
     * Owned by the adapter. Only addPartners changes it, and getItemCount and onBindViewHolder
     * read it by index.
     */
    private val partners: MutableList<Partner> = ArrayList()

    /**
     * Appends in order and announces only the inserted range. Example: with 10 items and a 5-item
     * list, the new items sit at 10..14 and notifyItemRangeInserted(10, 5) is sent. An empty list
     * sends a count of 0.
     */
    fun addPartners(list: List<Partner>) {
        // The size must be captured before the append, because it is the start index of the new
        // range.
        val old = partners.size
        partners += list
        notifyItemRangeInserted(old, list.size)
    }

    /**
     * Receives the position that was passed to the most recent bind of the tapped view, together
     * with the record bound there.
     */
    interface OnItemClickListener {
        fun onItemClick(position: Int, partner: Partner)
    }

    /**
     * viewType is ignored, so every row uses the same layout. A holder bound for one type can be
     * reused for any other, which is why each branch sets the visibility of both image slots.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(
            R.layout.list_item_simple_user_info,
            parent,
            false
        )
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return partners.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val partner = partners[position]
        // Matches exact strings. Any other value falls to the fallback branch.
        when (partner.type) {
            "USER" -> {
                val userItem = partner.user
                // USER rows show the circular avatar and hide the logo card. The logo image may
                // still hold an earlier row's picture, but it is not visible.
                holder.avatarImage.visibility = View.VISIBLE
                holder.logoCard.visibility = View.GONE
                // A missing profile wrapper, a missing inner user, or an empty avatar URL all end
                // in the same default circle. Only a non-empty URL starts a Picasso load.
                // TextUtils.isEmpty counts null as empty.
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

                // If either level is missing, the text is set to null, which a TextView shows as
                // empty.
                holder.nameText.text = userItem?.user?.nickname

                // The badge is drawn at the right end of the name as a compound drawable. vipLevel
                // 2 gives ic_user_vip and 1 gives ic_artists. Any other value, or a missing user,
                // clears all four drawables so a reused row loses its old badge.
                if (userItem?.user?.vipLevel == 2) {
                    holder.nameText.setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        0,
                        R.drawable.ic_user_vip,
                        0
                    )
                } else if (userItem != null && userItem.user?.vipLevel == 1) {
                    holder.nameText.setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        0,
                        R.drawable.ic_artists,
                        0
                    )
                } else {
                    holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                }

                // The summary comes from the shared view object, not from the type-specific
                // profile, so it is read the same way in all four typed branches.
                holder.summaryText.text = partner.view?.msg

                // Only isMsgHighlight exactly 0 gives color_666666. A missing view or any other
                // value gives color_999999. The null check runs first, so the !! cannot throw.
                if (null != partner.view && partner.view!!.isMsgHighlight == 0) {
                    holder.summaryText.setTextColor(ContextCompat.getColor(context, R.color.color_666666))
                } else {
                    holder.summaryText.setTextColor(context.resources.getColor(R.color.color_999999))
                }
            }
            "BRAND" -> {
                val brandProfile = partner.brand
                // BRAND rows hide the avatar and show the logo card. The picture goes into
                // logoImage inside that card.
                holder.avatarImage.visibility = View.GONE
                holder.logoCard.visibility = View.VISIBLE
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

                // The name is taken from the inner brand. A null at either level leaves the text
                // empty.
                holder.nameText.text = brandProfile?.brand?.name

                // For brands only level 1 is checked: it gives ic_artists, and every other value,
                // including 2, clears the badge.
                if (brandProfile?.brand?.vipLevel == 1) {
                    holder.nameText.setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        0,
                        R.drawable.ic_artists,
                        0
                    )
                } else {
                    holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                }
                holder.summaryText.text = partner.view?.msg

                if (null != partner.view && partner.view!!.isMsgHighlight == 0) {
                    holder.summaryText.setTextColor(context.resources.getColor(R.color.color_666666))
                } else {
                    holder.summaryText.setTextColor(context.resources.getColor(R.color.color_999999))
                }
            }
            "VENUE" -> {
                // Follows the BRAND branch step for step, reading the venue profile instead.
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
                // Same rule as brands: level 1 gives ic_artists, and anything else clears the
                // drawables.
                if (venueProfile?.venue?.vipLevel == 1) {
                    holder.nameText.setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        0,
                        R.drawable.ic_artists,
                        0
                    )
                } else {
                    holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                }
                holder.summaryText.text = partner.view?.msg

                if (null != partner.view && partner.view!!.isMsgHighlight == 0) {
                    holder.summaryText.setTextColor(context.resources.getColor(R.color.color_666666))
                } else {
                    holder.summaryText.setTextColor(context.resources.getColor(R.color.color_999999))
                }
            }
            "ARTIST" -> {
                // Uses the avatar slot like USER, but loads the artist's logo field into it.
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
                // Artists also get ic_artists only for level 1. Level 2 does not give ic_user_vip
                // here.
                if (artistProfile?.artist?.vipLevel == 1) {
                    holder.nameText.setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        0,
                        R.drawable.ic_artists,
                        0
                    )
                } else {
                    holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                }
                holder.summaryText.text = partner.view?.msg

                if (null != partner.view && partner.view!!.isMsgHighlight == 0) {
                    holder.summaryText.setTextColor(context.resources.getColor(R.color.color_666666))
                } else {
                    holder.summaryText.setTextColor(context.resources.getColor(R.color.color_999999))
                }
            }
            else -> {
                // The fallback shows the default avatar. Both texts get a fixed label followed by
                // the raw type value, so the unknown type is visible on screen.
                holder.avatarImage.visibility = View.VISIBLE
                holder.logoCard.visibility = View.GONE
                holder.avatarImage.setImageResource(R.drawable.default_image_circle)
                holder.nameText.text = "未知类型：${partner.type}"
                holder.summaryText.text = "未知类型：${partner.type}"
            }
        }

        // A new listener is set on every bind, so a reused view reports the record it now shows.
        holder.itemView.setOnClickListener { onItemClickListener.onItemClick(position, partner) }
    }

    /**
     * Looks up the five child views once per inflated row, so binding does not search the view
     * tree again.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatarImage: CircleImageView = itemView.findViewById(R.id.avatar_image)
        val logoCard: CardView = itemView.findViewById(R.id.logo_card_view)
        val logoImage: ImageView = itemView.findViewById(R.id.logo_image)
        val nameText: TextView = itemView.findViewById(R.id.name_text)
        val summaryText: TextView = itemView.findViewById(R.id.summary_text)
    }


}
