/*
 * Shows a list of Sign records that only grows, in a RecyclerView, with each row drawn by one of
 * four branches chosen by the record's type string. addSigns appends to the adapter's private list
 * and announces only the new range. onCreateViewHolder inflates one shared layout, whose views
 * SignViewHolder looks up once. onBindViewHolder then picks either the square logo card or the
 * round avatar, fills the name with an optional badge drawable and the summary with a colour, and
 * routes clicks to the listener. Because holders are recycled, the typed branches set visibility
 * and badge on both sides of each condition.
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

class SignListAdapter(
    private val context: Context,
    private val listener: SignItemClickListener
) : RecyclerView.Adapter<SignListAdapter.SignViewHolder>() {

    /**
     * Only addSigns writes to this list, and nothing removes or reorders entries, so an index
     * stays tied to the same Sign once shown.
     */
    private val signs = ArrayList<Sign>()

    /**
     * Appends after the current end and notifies just that span: with 10 rows and 5 new ones,
     * positions 10 to 14 are inserted. An empty list notifies a zero-length range. Duplicates are
     * appended again.
     */
    fun addSigns(signList: List<Sign>) {
        val size = signs.size
        signs.addAll(signList)
        notifyItemRangeInserted(size, signList.size)
    }

    /**
     * viewType is ignored because every type shares this layout. attachToRoot is false because
     * RecyclerView attaches the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SignViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_simple_user_info, parent, false)
        return SignViewHolder(view)
    }

    /**
     * The row's look comes from sign.type. BRAND and VENUE show the logo card, while ARTIST and
     * USER show the round avatar. Any other type, including null, falls to the label branch. Each
     * branch writes the visibility of both image containers, so a recycled row never shows both.
     */
    override fun onBindViewHolder(holder: SignListAdapter.SignViewHolder, position: Int) {
        val sign = signs[position]
        when (sign.type) {
            "BRAND" -> {
                val brand = sign.brand
                holder.avatarImage.visibility = View.GONE
                holder.logoCardView.visibility = View.VISIBLE

                // R.drawable.avatar_default: placeholder image when no logo is available
                if (null == brand?.brand || TextUtils.isEmpty(brand.brand?.logo)) {
                    holder.logoImage.setImageResource(R.drawable.avatar_default)
                } else {
                    // Picasso loads the logo asynchronously into the card image. The default
                    // drawable is used only when the inner object is null or the logo is null or
                    // empty, since TextUtils.isEmpty treats null as empty.
                    Picasso.get().load(brand.brand?.logo).into(holder.logoImage)
                }
                holder.nameText.text = brand?.brand?.name
                // The star appears only when vipLevel is exactly 1. A null anywhere in the
                // safe-call chain compares unequal, so the drawables are cleared. Clearing them
                // matters because the row may have been a starred one before recycling.
                if (brand?.brand?.vipLevel == 1) {
                    holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.star, 0)
                } else {
                    holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                }
                holder.summaryText.text = sign.view?.msg
                // Only a flag of exactly 0 gives grey. A null view or null flag makes the
                // comparison false, so the summary gets the highlight colour while its text stays
                // null.
                if (sign.view?.isMsgHighlight == 0) {
                    holder.summaryText.setTextColor(context.resources.getColor(R.color.color_666666))
                } else {
                    holder.summaryText.setTextColor(context.resources.getColor(R.color.simul_favorite_on))
                }
            }
            "VENUE" -> {
                // Mirrors the BRAND branch, reading the logo, name and vipLevel from the venue
                // wrapper instead.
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
                    holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.star, 0)
                } else {
                    holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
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
                // Artists swap to the circular avatar and hide the logo card, but still read logo
                // rather than an avatar URL.
                holder.avatarImage.visibility = View.VISIBLE
                holder.logoCardView.visibility = View.GONE

                if (null == artist?.artist || TextUtils.isEmpty(artist.artist?.logo)) {
                    holder.avatarImage.setImageResource(R.drawable.avatar_default)
                } else {
                    Picasso.get().load(artist.artist?.logo).into(holder.avatarImage)
                }
                holder.nameText.text = artist?.artist?.name
                if (artist?.artist?.vipLevel == 1) {
                    holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.star, 0)
                } else {
                    holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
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

                // Users take their picture from avatarUrl and their name from nickname, unlike the
                // three logo-based types.
                if (null == user?.user || TextUtils.isEmpty(user.user?.avatarUrl)) {
                    holder.avatarImage.setImageResource(R.drawable.avatar_default)
                } else {
                    Picasso.get().load(user.user?.avatarUrl).into(holder.avatarImage)
                }
                holder.nameText.text = user?.user?.nickname
                // The user badge is a diamond tied to vipLevel 2, not the star at level 1 used by
                // the other types.
                if (user?.user?.vipLevel == 2) {
                    holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.diamond, 0)
                } else {
                    holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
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
                // The string template prints the raw type, so a missing type appears as the text
                // null.
                holder.nameText.text = "未知类型：${sign?.type}"
                holder.summaryText.text = "未知类型：${sign?.type}"
            }
        }
        // The lambda keeps the position and Sign from this bind, and the listener receives both.
        holder.itemView.setOnClickListener { listener.onItemClick(position, sign) }
    }

    override fun getItemCount(): Int {
        return signs.size
    }

    /**
     * Implemented by the caller to learn which row was tapped. It is called once per tap with the
     * bound position and record.
     */
    interface SignItemClickListener {
        fun onItemClick(position: Int, sign: Sign)
    }

    /**
     * Each lookup runs once per inflated row, and binding reuses these references.
     */
    inner class SignViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatarImage: CircleImageView = itemView.findViewById(R.id.avatar_image)
        val logoCardView: CardView = itemView.findViewById(R.id.logo_card_view)
        val logoImage: ImageView = itemView.findViewById(R.id.logo_image)
        val nameText: TextView = itemView.findViewById(R.id.name_text)
        val summaryText: TextView = itemView.findViewById(R.id.summary_text)
    }
}
