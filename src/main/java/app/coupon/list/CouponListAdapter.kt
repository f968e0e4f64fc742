/*
 * Shows a read-only coupon list in a RecyclerView. setData replaces the backing list and redraws
 * every row. onBindViewHolder copies each coupon's template value, name, end date and usage scope
 * into the views cached by CouponViewHolder.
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

class CouponListAdapter(context: Context) : RecyclerView.Adapter<CouponListAdapter.CouponViewHolder>() {
    var items: MutableList<CouponItem> = mutableListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CouponViewHolder {
        return CouponViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_coupon, parent, false))
    }

    override fun onBindViewHolder(holder: CouponViewHolder, position: Int) {
        val couponItem = items[position]
        // The price label is "¥" followed by the denomination; with no template or no denomination
        // the text is set to null and the view shows nothing.
        holder.valueText.text = couponItem.couponTemplate?.denomination()?.let { "¥$it" }
        holder.nameText.text = couponItem.couponTemplate?.couponName
        // Requires couponTemplate and its endTime to be non-null; otherwise the !! throws while
        // the row binds.
        holder.expireTimeText.text = "使用截止至 ${DateUtils.formatDate(couponItem.couponTemplate?.endTime!!)}"
        holder.usageRangeText.text = "适用范围：${couponItem.usageScope}"
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Clearing before adding makes data fully replace the old items; notifyDataSetChanged rebinds
     * every row because no per-item change is worked out.
     */
    fun setData(data: List<CouponItem>) {
        items.clear()
        items.addAll(data)
        notifyDataSetChanged()
    }

    class CouponViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val valueText: TextView = itemView.findViewById(R.id.coupon_value_text)
        val nameText: TextView = itemView.findViewById(R.id.coupon_name_text)
        val expireTimeText: TextView = itemView.findViewById(R.id.expire_time_text)
        val usageRangeText: TextView = itemView.findViewById(R.id.usage_range_text)
    }
}
