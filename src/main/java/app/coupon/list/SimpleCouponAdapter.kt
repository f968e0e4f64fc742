/*
 * Shows a compact coupon row with only the value and name, fed by addItems, which appends and then
 * refreshes the whole list.
 */
package app.coupon.list

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenlatro.simul.R
import com.fenlatro.simul.model.CouponItem

class SimpleCouponAdapter(context: Context, actionListener: CouponActionListener?) :
    RecyclerView.Adapter<SimpleCouponAdapter.SimpleCouponViewHolder>() {

    interface CouponActionListener

    private val items = mutableListOf<CouponItem>()

    fun addItems(data: List<CouponItem>) {
        items.addAll(data)
        // Full refresh after appending, so every visible row binds again.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleCouponViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_simple_coupon, parent, false)
        return SimpleCouponViewHolder(view)
    }

    override fun onBindViewHolder(holder: SimpleCouponViewHolder, position: Int) {
        val item = items[position]
        // Empty text when the template or its denomination is null; otherwise the amount with a ¥
        // prefix, so 10 becomes ¥10.
        holder.valueText.text = item.couponTemplate?.denomination()?.let { "¥" + it }
        holder.nameText.text = item.couponTemplate?.couponName
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Nested holder that caches the two text views from the item layout.
     */
    class SimpleCouponViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val valueText: TextView = itemView.findViewById(R.id.coupon_value_text)
        val nameText: TextView = itemView.findViewById(R.id.coupon_name_text)
    }

}
