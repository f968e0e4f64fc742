/*
 * Lists coupons in a RecyclerView with two row layouts chosen by coupon status: usable or
 * unrecognised coupons get a row with an action button, and used or expired ones get a row with a
 * status label. getItemViewType picks the type, and onCreateViewHolder inflates the matching
 * layout and holder. onBindViewHolder then fills the shared fields through the base holder before
 * branching on the concrete holder class. Each row's usage text expands and collapses when its
 * tips label is tapped.
 */
package app.coupon.list

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.util.DateUtils
import com.fenlatro.simul.R
import com.fenlatro.simul.model.CouponItem

class CouponAdapter(context: Context, private val listener: OnCouponClickListener?) :
    RecyclerView.Adapter<CouponAdapter.BaseCouponViewHolder>() {

    interface OnCouponClickListener {
        fun onItemClick(position: Int, couponItem: CouponItem)
    }

    private val items = mutableListOf<CouponItem>()

    fun addItems(data: List<CouponItem>) {
        // Index of the first appended row, read before addAll; with 4 rows and 2 new ones,
        // positions 4 and 5 are notified.
        val pos = itemCount
        items.addAll(data)
        notifyItemRangeInserted(pos, data.size)
    }

    /**
     * Flips the instruction text between shown and hidden based on its current visibility, and
     * swaps the tips label's end arrow to match.
     */
    class ExpandToggleListener(private val holder: BaseCouponViewHolder) : View.OnClickListener {

        override fun onClick(v: View?) {
            if (holder.usageContentText.visibility == View.VISIBLE) {
                holder.usageTipsText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_arrow_down, 0)
                holder.usageContentText.visibility = View.GONE
            } else {
                holder.usageTipsText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_arrow_up, 0)
                holder.usageContentText.visibility = View.VISIBLE
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseCouponViewHolder {
        // Type 2 is the only status layout; type 1 and any other value inflate the button layout.
        return when (viewType) {
            1 -> {
                val view =
                    LayoutInflater.from(parent.context).inflate(R.layout.item_coupon, parent, false)
                ButtonCouponViewHolder(view)
            }
            2 -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_coupon_state, parent, false)
                StateCouponViewHolder(view)
            }
            else -> {
                val view =
                    LayoutInflater.from(parent.context).inflate(R.layout.item_coupon, parent, false)
                ButtonCouponViewHolder(view)
            }
        }
    }

    override fun onBindViewHolder(holder: BaseCouponViewHolder, position: Int) {
        val item = items[position]
        // A null template or denomination leaves the text empty; a denomination of 50 shows as
        // ¥50.
        holder.valueText.text = item.couponTemplate?.denomination()?.let { "¥" + it }
        holder.nameText.text = item.couponTemplate?.couponName
        holder.expireTimeText.text =
            "使用截止至 " + DateUtils.formatDate(item.couponTemplate?.endTime!!)
        holder.usageRangeText.text = "适用范围：" + item.usageScope
        holder.usageContentText.text = item.couponTemplate?.instruction
        // A new toggle listener is attached on each bind, replacing the one from the holder's
        // previous item.
        holder.usageTipsText.setOnClickListener(ExpandToggleListener(holder))

        if (holder is ButtonCouponViewHolder) {
            holder.button.setOnClickListener {
                listener?.onItemClick(position, item)
            }
        } else if (holder is StateCouponViewHolder) {
            // Only USED and EXPIRED reach this holder, as set by getItemViewType, so one of the
            // two cases always overwrites the label.
            when(item.coupon?.couponStatus) {
                "USED" -> {
                    holder.stateText.text = "已使用"
                }
                "EXPIRED" -> {
                    holder.stateText.text = "已过期"
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * For example, EXPIRED gives 2, USABLE gives 1, and a null or any other status also gives 1.
     */
    override fun getItemViewType(position: Int): Int {
        return when (items[position].coupon?.couponStatus) {
            "USABLE" -> 1
            "EXPIRED", "USED" -> 2
            else -> 1
        }
    }

    /**
     * Open so both row holders share the views that onBindViewHolder fills for every status; both
     * layouts must contain these ids.
     */
    open inner class BaseCouponViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val valueText: TextView = itemView.findViewById(R.id.coupon_value_text)
        val nameText: TextView = itemView.findViewById(R.id.coupon_name_text)
        val expireTimeText: TextView = itemView.findViewById(R.id.expire_time_text)
        val usageRangeText: TextView = itemView.findViewById(R.id.usage_range_text)
        val usageTipsText: TextView = itemView.findViewById(R.id.usage_tips_text)
        val usageContentText: TextView = itemView.findViewById(R.id.usage_content_text)
    }

    inner class ButtonCouponViewHolder(itemView: View) : BaseCouponViewHolder(itemView) {

        val button: Button = itemView.findViewById(R.id.button)
    }

    inner class StateCouponViewHolder(itemView: View) : BaseCouponViewHolder(itemView) {

        val stateText: TextView = itemView.findViewById(R.id.coupon_state_text)
    }

}
