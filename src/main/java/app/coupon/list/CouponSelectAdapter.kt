/*
 * Lists coupons so the user can pick one: each row shows the same fields as the plain coupon list,
 * plus a state label and a highlighted background when its coupon id equals that of selectedItem.
 * A tap only forwards the row's item to OnItemClickListener and leaves selectedItem unchanged. For
 * the highlight to move, the caller has to pass the new choice back through setData, or set
 * selectedItem and refresh.
 */
package app.coupon.list

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.util.DateUtils
import com.fenlatro.simul.R
import com.fenlatro.simul.model.CouponItem

class CouponSelectAdapter(context: Context, private val onItemClickListener: OnItemClickListener) : RecyclerView.Adapter<CouponSelectAdapter.SelectViewHolder>() {
    var items: MutableList<CouponItem> = mutableListOf()
    var selectedItem: CouponItem? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectViewHolder {
        return SelectViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_select_coupon, parent, false))
    }

    override fun onBindViewHolder(holder: SelectViewHolder, position: Int) {
        val couponItem = items[position]
        holder.valueText.text = couponItem.couponTemplate?.denomination()?.let { "¥$it" }
        holder.nameText.text = couponItem.couponTemplate?.couponName
        holder.expireTimeText.text = "使用截止至 ${DateUtils.formatDate(couponItem.couponTemplate?.endTime!!)}"
        holder.usageRangeText.text = "适用范围：${couponItem.usageScope}"
        // Matching is by coupon id, so a different instance of the same coupon is still marked;
        // with selectedItem null, a row whose coupon or id is null also matches because both sides
        // are null.
        if (selectedItem?.coupon?.id == couponItem.coupon?.id) {
            holder.stateText.visibility = View.VISIBLE
            holder.itemView.setBackgroundResource(R.drawable.selected_rounded_bg)
        } else {
            // Both branches set the visibility and the background because recycled holders still
            // carry the previous row's state.
            holder.stateText.visibility = View.GONE
            holder.itemView.setBackgroundResource(R.drawable.rounded_bg)
        }

        // A fresh listener is attached on each bind, so a recycled holder reports the item it
        // currently shows.
        holder.itemView.setOnClickListener {
            onItemClickListener.onItemClick(couponItem)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Swaps the list and the selection in one step and redraws every row, so the highlight follows
     * the new choice.
     */
    fun setData(data: List<CouponItem>, selectedItem: CouponItem?) {
        items.clear()
        items.addAll(data)
        this.selectedItem = selectedItem
        notifyDataSetChanged()
    }

    interface OnItemClickListener {
        fun onItemClick(item: CouponItem)
    }

    class SelectViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val valueText: TextView = itemView.findViewById(R.id.coupon_value_text)
        val nameText: TextView = itemView.findViewById(R.id.coupon_name_text)
        val stateText: TextView = itemView.findViewById(R.id.coupon_state_text)
        val expireTimeText: TextView = itemView.findViewById(R.id.expire_time_text)
        val usageRangeText: TextView = itemView.findViewById(R.id.usage_range_text)
    }
}
