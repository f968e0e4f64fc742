/*
 * Shows coupons read-only, one row per CouponItem, with value, name, expiry and usage scope. Items
 * can only be appended through addItems, and there is a single view type with no click handling.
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

class CouponDetailAdapter(context: Context, listener: CouponDetailListener?) :
    RecyclerView.Adapter<CouponDetailAdapter.CouponDetailViewHolder>() {
    interface CouponDetailListener

    private val items: MutableList<CouponItem> = mutableListOf()

    fun addItems(data: List<CouponItem>) {
        // Appends, then refreshes every row rather than only the inserted range.
        items.addAll(data)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CouponDetailViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_coupon_detail, parent, false)
        return CouponDetailViewHolder(view)
    }

    override fun onBindViewHolder(holder: CouponDetailViewHolder, position: Int) {
        val item = items[position]

        // Same formatting as the coupon list: a ¥ prefix when a denomination exists, and the
        // template's endTime must be non-null because of !!.
        holder.valueText.text = item.couponTemplate?.denomination()?.let { "¥" + it }
        holder.nameText.text = item.couponTemplate?.couponName
        holder.expireTimeText.text =
            "使用截止至 " + DateUtils.formatDate(item.couponTemplate?.endTime!!)
        holder.usageRangeText.text = "适用范围：" + item.usageScope
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Nested rather than inner, so it holds no adapter reference; it only caches the four text
     * views.
     */
    class CouponDetailViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val valueText: TextView = itemView.findViewById(R.id.coupon_value_text)
        val nameText: TextView = itemView.findViewById(R.id.coupon_name_text)
        val expireTimeText: TextView = itemView.findViewById(R.id.expire_time_text)
        val usageRangeText: TextView = itemView.findViewById(R.id.usage_range_text)

    }

}
