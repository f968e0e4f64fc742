/*
 * Renders the same appendable list of Sign records as the plain sign list, in a layout with a
 * separate image view for the VIP badge. addSigns grows the private list and notifies the inserted
 * range, onCreateViewHolder inflates one layout for all types, and SignVipViewHolder caches its
 * six views. onBindViewHolder first cancels any image request still aimed at the holder, then
 * branches on the type string to choose the logo card or the avatar. It fills the name, shows or
 * hides the badge image, and colours the summary. Clicks go to the listener with the bound
 * position and record.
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
import com.fenlatro.simul.model.Sign
import de.hdodenhof.circleimageview.CircleImageView
import com.squareup.picasso.Picasso

class SignVipListAdapter(
    private val context: Context,
    private val listener: SignVipItemClickListener
) : RecyclerView.Adapter<SignVipListAdapter.SignVipViewHolder>() {

    /**
     * Written only by addSigns, which appends, so existing positions never shift.
     */
    private val signs = ArrayList<Sign>()

    /**
     * The start index is read before adding. For example, with 3 rows and 4 new ones, positions 3
     * to 6 are announced. An empty list produces a zero-length notification.
     */
    fun addSigns(signList: List<Sign>) {
        val size = signs.size
        signs.addAll(signList)
        notifyItemRangeInserted(size, signList.size)
    }

    /**
     * All four types and the fallback share this layout, so viewType plays no part.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SignVipViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_simple_vip_user_info, parent, false)
        return SignVipViewHolder(view)
    }

    override fun onBindViewHolder(holder: SignVipListAdapter.SignVipViewHolder, position: Int) {
        val sign = signs[position]
        // A load still pending from the earlier row would cover this row's default image.
        Picasso.get().cancelRequest(holder.logoImage)
        // Both views are cancelled because the earlier row may have loaded into either the logo or
        // the avatar, depending on its type.
        Picasso.get().cancelRequest(holder.avatarImage)
        // The branch is picked by the exact type string. BRAND and VENUE use the logo card, ARTIST
        // and USER the avatar, and anything else falls to the label branch.
        when (sign.type) {
            "BRAND" -> {
                val brand = sign.brand
                holder.avatarImage.visibility = View.GONE
                holder.logoCardView.visibility = View.VISIBLE

                // R.drawable.avatar_default: placeholder image when no logo is available
                if (null == brand?.brand || TextUtils.isEmpty(brand.brand?.logo)) {
                    holder.logoImage.setImageResource(R.drawable.avatar_default)
                } else {
                    Picasso.get().load(brand.brand?.logo).into(holder.logoImage)
                }
                holder.nameText.text = brand?.brand?.name
                // The badge is its own view here, so a miss hides it with GONE rather than
                // clearing a drawable. A null vipLevel counts as a miss.
                if (brand?.brand?.vipLevel == 1) {
                    holder.vipTagImage.visibility = View.VISIBLE
                    holder.vipTagImage.setImageResource(R.drawable.star)
                } else {
                    holder.vipTagImage.visibility = View.GONE
                }
                holder.summaryText.text = sign.view?.msg
                // Grey needs the flag to be exactly 0. A missing view or flag gives the highlight
                // colour.
                if (sign.view?.isMsgHighlight == 0) {
                    holder.summaryText.setTextColor(context.resources.getColor(R.color.color_666666))
                } else {
                    holder.summaryText.setTextColor(context.resources.getColor(R.color.simul_favorite_on))
                }
            }
            "VENUE" -> {
                // The same steps as BRAND, applied to the venue's logo, name and level.
                val venue = sign.venue
                holder.avatarImage.visibility = View.GONE
                holder.logoCardView.visibility = View.VISIBLE

                if (null == venue?.venue || TextUtils.isEmpty(venue.venue?.logo)) {
                    holder.logoImage.setImageResource(R.drawable.avatar_default)
                } else {
                    Picasso.get().load(venue.venue?.logo).into(holder.logoImage)
                }
                holder.nameText.text = venue?.venue?.name
                if (venue?.venue?.vipLevel == 1) {
                    holder.vipTagImage.visibility = View.VISIBLE
                    holder.vipTagImage.setImageResource(R.drawable.star)
                } else {
                    holder.vipTagImage.visibility = View.GONE
                }
                holder.summaryText.text = sign.view?.msg
                if (sign.view?.isMsgHighlight == 0) {
                    holder.summaryText.setTextColor(context.resources.getColor(R.color.color_666666))
                } else {
                    holder.summaryText.setTextColor(context.resources.getColor(R.color.simul_favorite_on))
                }
            }
            "ARTIST" -> {
                val artist = sign.artist
                // Artists use the round avatar but load it from the logo field.
                holder.avatarImage.visibility = View.VISIBLE
                holder.logoCardView.visibility = View.GONE

                if (null == artist?.artist || TextUtils.isEmpty(artist.artist?.logo)) {
                    holder.avatarImage.setImageResource(R.drawable.avatar_default)
                } else {
                    Picasso.get().load(artist.artist?.logo).into(holder.avatarImage)
                }
                holder.nameText.text = artist?.artist?.name
                if (artist?.artist?.vipLevel == 1) {
                    holder.vipTagImage.visibility = View.VISIBLE
                    holder.vipTagImage.setImageResource(R.drawable.star)
                } else {
                    holder.vipTagImage.visibility = View.GONE
                }
                holder.summaryText.text = sign.view?.msg
                if (sign.view?.isMsgHighlight == 0) {
                    holder.summaryText.setTextColor(context.resources.getColor(R.color.color_666666))
                } else {
                    holder.summaryText.setTextColor(context.resources.getColor(R.color.simul_favorite_on))
                }
            }
            "USER" -> {
                val user = sign.user
                holder.avatarImage.visibility = View.VISIBLE
                holder.logoCardView.visibility = View.GONE

                // Users load avatarUrl into the round avatar. The placeholder covers a null user
                // or a null or empty URL.
                if (null == user?.user || TextUtils.isEmpty(user.user?.avatarUrl)) {
                    holder.avatarImage.setImageResource(R.drawable.avatar_default)
                } else {
                    Picasso.get().load(user.user?.avatarUrl).into(holder.avatarImage)
                }
                holder.nameText.text = user?.user?.nickname
                // Users need level 2 for a badge, and theirs is the diamond, while the other types
                // need level 1 for the star.
                if (user?.user?.vipLevel == 2) {
                    holder.vipTagImage.visibility = View.VISIBLE
                    holder.vipTagImage.setImageResource(R.drawable.diamond)
                } else {
                    holder.vipTagImage.visibility = View.GONE
                }
                holder.summaryText.text = sign.view?.msg
                if (sign.view?.isMsgHighlight == 0) {
                    holder.summaryText.setTextColor(context.resources.getColor(R.color.color_666666))
                } else {
                    holder.summaryText.setTextColor(context.resources.getColor(R.color.simul_favorite_on))
                }
            }
            else -> {
                // Unknown or missing sign type
                holder.avatarImage.visibility = View.VISIBLE
                holder.logoCardView.visibility = View.GONE
                holder.avatarImage.setImageResource(R.drawable.avatar_default)
                // A null type renders as the text null through the template. This branch leaves
                // the badge view as the recycled row had it.
                holder.nameText.text = "未知类型：${sign?.type}"
                holder.summaryText.text = "未知类型：${sign?.type}"
            }
        }
        // The captured position is the one at bind time, passed with the Sign to the caller.
        holder.itemView.setOnClickListener { listener.onItemClick(position, sign) }
    }

    override fun getItemCount(): Int {
        return signs.size
    }

    /**
     * Implemented by the screen that owns this list, which gets one call per tap.
     */
    interface SignVipItemClickListener {
        fun onItemClick(position: Int, sign: Sign)
    }

    /**
     * Adds vipTagImage to the plain holder's views. All of them are resolved once when the holder
     * is created.
     */
    inner class SignVipViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatarImage: CircleImageView = itemView.findViewById(R.id.avatar_image)
        val logoCardView: CardView = itemView.findViewById(R.id.logo_card_view)
        val logoImage: ImageView = itemView.findViewById(R.id.logo_image)
        val nameText: TextView = itemView.findViewById(R.id.name_text)
        val vipTagImage: ImageView = itemView.findViewById(R.id.vip_tag_image)
        val summaryText: TextView = itemView.findViewById(R.id.summary_text)
    }
}
