/*
 * Binds an appendable list of ActivityDetail items into RecyclerView cards, each showing a rounded
 * cover thumbnail, a price or sold-out marker, the name with an optional city tag, and a date
 * range. Callers add pages through setData, which appends to the shared activities list and
 * reports only the new range. onBindViewHolder reads that list by position and resets every
 * conditional view, so recycled holders never keep an earlier item's state. Clicks go to the
 * optional OnItemClickListener with the bound position and item.
 */
package app.activity.list

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.util.DateUtils
import app.util.DensityUtils
import app.util.buildThumbnailUrl
import app.widget.TagSpan
import app.widget.transform.RoundedCornersTransform
import com.fenlatro.simul.R
import com.fenlatro.simul.model.ActivityDetail
import com.squareup.picasso.Picasso

/**
 * The context is kept for the dp-to-pixel conversions in onBindViewHolder; the listener may be
 * null, in which case clicks do nothing.
 */
class ActivityCardAdapter(context: Context, listener: OnItemClickListener?) : RecyclerView.Adapter<ActivityCardAdapter.CardViewHolder>() {

    /**
     * Public and mutable, but edits made directly here are not reported to RecyclerView; setData
     * adds the notify call.
     */
    val activities: ArrayList<ActivityDetail> = arrayListOf()

    private val context: Context = context

    private val listener: OnItemClickListener? = listener

    override fun getItemCount(): Int {
        return activities.size
    }

    override fun onBindViewHolder(holder: CardViewHolder, position: Int) {
        val activityDetail = activities[position]
        if (!TextUtils.isEmpty(activityDetail.activity?.coverUrl)) {
            // With a density of 3.0, 90dp and 120dp become 270 and 360, giving "270x360", which is
            // passed as both the second and third argument of buildThumbnailUrl.
            val wh = DensityUtils.dpToPx(context, 90F).toString() + "x" + DensityUtils.dpToPx(context, 120F)
            Picasso.get().load(buildThumbnailUrl(activityDetail.activity?.coverUrl!!, wh, wh, null)).apply {
                transform(RoundedCornersTransform(DensityUtils.dpToPx(context, 6F)))
                placeholder(R.drawable.default_place)
                error(R.drawable.default_place)
            }.into(holder.coverImage)
        } else {
            // Cancelling matters for recycled holders: without it, a Picasso load started for an
            // earlier item could finish later and put that item's cover on this card.
            Picasso.get().cancelRequest(holder.coverImage)
            holder.coverImage.setImageDrawable(null)
        }

        // Price views appear only when simulTicket is exactly 1; "SOLDOUT" shows the sold-out
        // image instead, otherwise minPrice is shown, with null read as 0, so a minPrice of 88
        // gives "¥88".
        if (activityDetail.price?.simulTicket == 1) {
            if (activityDetail.price?.ticketStatus == "SOLDOUT") {
                holder.soldOutImage.visibility = View.VISIBLE
                holder.priceLayout.visibility = View.GONE
            } else {
                holder.soldOutImage.visibility = View.GONE
                holder.priceLayout.visibility = View.VISIBLE
                holder.priceText.text = "¥" + (activityDetail.price?.minPrice ?: 0)
            }
        } else {
            // Every branch sets both views, because a recycled holder may still show the previous
            // card's price or sold-out image.
            holder.soldOutImage.visibility = View.GONE
            holder.priceLayout.visibility = View.GONE
        }
        if (activityDetail.venue != null) {
            // City shown as a small tag in front of the activity name
            val city = activityDetail.venue!!.city
            val layoutBuilder = SpannableStringBuilder(city)
            // AbsoluteSizeSpan with true means 10 dip; the EXCLUSIVE_EXCLUSIVE flag keeps both
            // spans on the city text only, so the name appended below is not shrunk or tagged.
            layoutBuilder.setSpan(AbsoluteSizeSpan(10, true), 0, layoutBuilder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            layoutBuilder.setSpan(TagSpan(Color.parseColor("#FF656565"), Color.WHITE, DensityUtils.dpToPx(context, 2F)), 0, layoutBuilder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            // String concatenation turns a null name into the text "null" after the space.
            layoutBuilder.append(" " + activityDetail.activity?.name)
            holder.nameText.text = layoutBuilder
        } else {
            holder.nameText.text = activityDetail.activity?.name
        }
        // Both times are asserted non-null, so a missing activity or time throws during binding.
        holder.timeText.text = DateUtils.formatDateRange(activityDetail.activity?.beginTime!!, activityDetail.activity?.endTime!!, false)
        holder.itemView.setOnClickListener {
            // The position is captured at bind time; setData only appends, so positions already
            // bound do not shift through that path.
            listener?.onItemClick(position, activityDetail)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.item_activity_cardview,
            parent, false
        )
        return CardViewHolder(view)
    }

    inner class CardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val priceLayout: LinearLayout = itemView.findViewById(R.id.price_layout)
        val coverImage: ImageView = itemView.findViewById(R.id.cover)
        val soldOutImage: ImageView = itemView.findViewById(R.id.soldout_image)
        val nameText: TextView = itemView.findViewById(R.id.name)
        val timeText: TextView = itemView.findViewById(R.id.time)
        val priceText: TextView = itemView.findViewById(R.id.price_text)

    }

    fun setData(list: List<ActivityDetail>) {
        // The old size is where the new rows start: with 20 items and a list of 10, rows 20
        // through 29 are reported as inserted.
        val pos = activities.size
        activities.addAll(list)
        notifyItemRangeInserted(pos, list.size)
    }


    /**
     * Receives the adapter position and the item of a tapped card.
     */
    interface OnItemClickListener {
        fun onItemClick(position: Int, data: ActivityDetail)
    }
}
