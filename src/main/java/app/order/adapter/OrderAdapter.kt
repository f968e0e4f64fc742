/*
 * Rows come in pages through appendOrderDetails and are replaced one at a time by
 * updateOrderState. Each row's adapter position is its list index shifted by offset, because the
 * optional pigeon row takes position 0. The row's status text and action button depend on status
 * and, for NOTPAY, on orderNext. Every button reports its tap to OrderActionListener with the
 * order's list index, not the adapter position. A payment countdown is held both by its holder and
 * in timers, so either a rebind or cancelAllTimers can stop it.
 */
package app.order.adapter

import android.content.Context
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.event.OrderCountdownOverEvent
import app.util.DateUtils
import app.util.DensityUtils
import app.util.buildThumbnailUrl
import app.widget.transform.RoundedCornersTransform
import com.fenlatro.simul.R
import com.fenlatro.simul.model.OrderDetail
import com.squareup.picasso.Picasso
import org.greenrobot.eventbus.EventBus

/**
 * Orders of one status (NOTPAY / NOTUSE / USE / REFUND). Unpaid orders count down their 15-minute
 * payment window and post OrderCountdownOverEvent(orderId) when it runs out; the list then reloads
 * that order and hands it back through updateOrderState. The USE list starts with a "鸽子订单" row
 * when pigeonCount > 0.
 */
class OrderAdapter(
    private val context: Context,
    private val listener: OrderActionListener,
    private val status: String,
    private val pigeonCount: Int
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Row tap callbacks. Each position passed is an index into the order list (adapter position
     * minus offset); onPigeonClick has no position.
     */
    interface OrderActionListener {
        fun onOrderClick(position: Int, orderDetail: OrderDetail)
        fun onBuyAgainClick(position: Int, orderDetail: OrderDetail)
        fun onPayClick(position: Int, orderDetail: OrderDetail)
        fun onCheckInClick(position: Int, orderDetail: OrderDetail)
        fun onRefundDetailClick(position: Int, orderDetail: OrderDetail)
        fun onPigeonClick()
    }

    /**
     * Orders in display order; index i is shown at adapter position i + offset.
     */
    private val orderDetails = mutableListOf<OrderDetail>()
    /**
     * Countdowns that have started and have not yet finished or been cancelled.
     */
    private val timers = mutableSetOf<CountDownTimer>()

    /**
     * status and pigeonCount are fixed at construction, so the pigeon row never appears or
     * disappears later.
     */
    private val hasPigeonRow: Boolean
        get() = status == "USE" && pigeonCount > 0

    private val offset: Int
        get() = if (hasPigeonRow) 1 else 0

    fun appendOrderDetails(list: List<OrderDetail>) {
        // itemCount already counts the pigeon row, so new orders are announced right after the
        // last one. For example, with a pigeon row and 10 orders, 5 new ones are inserted at
        // positions 11 to 15.
        val start = itemCount
        orderDetails.addAll(list)
        notifyItemRangeInserted(start, list.size)
    }

    fun clear() {
        // Timers are cancelled before the rows go, so no countdown keeps writing into holders that
        // are being reused.
        cancelAllTimers()
        orderDetails.clear()
        notifyDataSetChanged()
    }

    /**
     * Replaces the row of the same order id with the fresh detail.
     */
    fun updateOrderState(orderDetail: OrderDetail) {
        // Rows are matched by order id. If no row has that id, nothing changes.
        val index = orderDetails.indexOfFirst { it.order?.id == orderDetail.order?.id }
        if (index >= 0) {
            orderDetails[index] = orderDetail
            // The list index is shifted to the adapter position; for example, index 2 is row 3
            // when the pigeon row is shown.
            notifyItemChanged(index + offset)
        }
    }

    fun cancelAllTimers() {
        timers.forEach { it.cancel() }
        timers.clear()
    }

    /**
     * The order count plus one when the pigeon row is shown.
     */
    override fun getItemCount(): Int = orderDetails.size + offset

    override fun getItemViewType(position: Int): Int =
        if (hasPigeonRow && position == 0) TYPE_PIGEON else TYPE_ORDER

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_PIGEON) {
            PigeonViewHolder(inflater.inflate(R.layout.item_order_pigeon, parent, false))
        } else {
            OrderViewHolder(inflater.inflate(R.layout.item_order, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is PigeonViewHolder) {
            holder.countText.text = "鸽子订单（$pigeonCount）"
            holder.itemView.setOnClickListener { listener.onPigeonClick() }
            return
        }
        holder as OrderViewHolder
        // With a pigeon row, adapter position 1 maps to order 0.
        val orderDetail = orderDetails[position - offset]
        // A reused holder may still run the countdown of the order it showed before. That
        // countdown is stopped so it no longer writes into this row.
        holder.timer?.let {
            it.cancel()
            timers.remove(it)
        }
        holder.timer = null

        val activity = orderDetail.activity?.activity
        // A missing or blank cover shows the placeholder. Any pending Picasso load is cancelled so
        // an older image cannot land in this reused view.
        if (activity?.coverUrl.isNullOrBlank()) {
            Picasso.get().cancelRequest(holder.coverImage)
            holder.coverImage.setImageResource(R.drawable.background_pic_cover)
        } else {
            // The 81x108dp cover size in pixels, formatted as "<width>x<height>".
            val size = "${DensityUtils.dp2px(context, 81f)}x${DensityUtils.dp2px(context, 108f)}"
            Picasso.get().load(buildThumbnailUrl(activity?.coverUrl!!, size, size))
                .transform(RoundedCornersTransform(DensityUtils.dp2px(context, 8f)))
                .into(holder.coverImage)
        }
        holder.activityNameText.text = activity?.name
        // A row without an activity shows an empty time line.
        holder.timeText.text =
            if (activity != null) "时间：${DateUtils.formatDateRange(activity.beginTime, activity.endTime, true)}" else ""
        holder.venueNameText.text = "地点：${orderDetail.activity?.venue?.name ?: ""}"
        val item = orderDetail.orderItems?.firstOrNull()
        holder.ticketText.text = if (item != null) "${item.itemName} x ${item.itemCount}" else ""
        // A missing total price shows ¥0.0.
        holder.totalPriceText.text = "¥${orderDetail.order?.totalPrice ?: 0.0}"

        // adapterPosition is read at tap time, so the index stays right after rows change. Because
        // it counts the pigeon row, offset is subtracted.
        holder.itemView.setOnClickListener { listener.onOrderClick(holder.adapterPosition - offset, orderDetail) }
        // The button is made visible and enabled on every bind because the CLOSE case disables it
        // and holders are reused.
        holder.actionButton.visibility = View.VISIBLE
        holder.actionButton.isEnabled = true
        // NOTPAY rows depend on orderNext and REFUND rows on the order's refund status. Any other
        // status, NOTUSE or USE, shows the e-ticket button and differs only in its status text.
        when (status) {
            "NOTPAY" -> bindUnpaid(holder, orderDetail)
            "REFUND" -> {
                holder.statusText.text = refundStatusText(orderDetail.order?.status)
                holder.actionButton.text = "退款详情"
                holder.actionButton.setOnClickListener {
                    listener.onRefundDetailClick(holder.adapterPosition - offset, orderDetail)
                }
            }
            else -> {
                holder.statusText.text = if (status == "NOTUSE") "待使用" else "已完成"
                holder.actionButton.text = "查看电子票"
                holder.actionButton.setOnClickListener {
                    listener.onCheckInClick(holder.adapterPosition - offset, orderDetail)
                }
            }
        }
    }

    private fun bindUnpaid(holder: OrderViewHolder, orderDetail: OrderDetail) {
        // BUY and CLOSE both show 已过期: BUY offers a new purchase, CLOSE a disabled button. Any
        // other orderNext, null included, is treated as still payable.
        when (orderDetail.orderNext) {
            "BUY" -> {
                holder.statusText.text = "已过期"
                holder.actionButton.text = "重新购买"
                holder.actionButton.setOnClickListener {
                    listener.onBuyAgainClick(holder.adapterPosition - offset, orderDetail)
                }
            }
            "CLOSE" -> {
                holder.statusText.text = "已过期"
                holder.actionButton.text = "售票通道关闭"
                holder.actionButton.isEnabled = false
                // The click listener is removed too, since a reused holder keeps the one set by an
                // earlier bind.
                holder.actionButton.setOnClickListener(null)
            }
            else -> {
                holder.actionButton.text = "去支付"
                holder.actionButton.setOnClickListener {
                    listener.onPayClick(holder.adapterPosition - offset, orderDetail)
                }
                // Same 15-minute window as the order detail page, counted from createTime.
                val createTime = orderDetail.order?.createTime ?: 0L
                // Remaining time is the window minus the time since creation. For example, an
                // order created 6 minutes ago leaves 900000 − 360000 = 540000 ms. A missing
                // createTime counts from 0, which leaves a negative value.
                val millisInFuture = PAY_WINDOW - (System.currentTimeMillis() - createTime)
                // If the window is already over, the row shows 00:00, no timer starts and no
                // OrderCountdownOverEvent is posted for it.
                if (millisInFuture <= 0) {
                    holder.statusText.text = "00:00"
                    return
                }
                holder.statusText.text = DateUtils.formatDate(millisInFuture, "mm:ss")
                // The order id is captured when the timer is made, so the event names this
                // countdown's order even if the holder is rebound later.
                val orderId = orderDetail.order?.id
                // Fires onTick about every 1000 ms until millisInFuture has passed, then fires
                // onFinish.
                val timer = object : CountDownTimer(millisInFuture, 1000) {
                    override fun onTick(millisUntilFinished: Long) {
                        holder.statusText.text = DateUtils.formatDate(millisUntilFinished, "mm:ss")
                    }

                    override fun onFinish() {
                        holder.statusText.text = "00:00"
                        // A finished timer has nothing left to cancel, so it removes itself from
                        // timers.
                        timers.remove(this)
                        // Posted with code 0 and the order id as the payload.
                        EventBus.getDefault().post(OrderCountdownOverEvent(0, orderId))
                    }
                }
                holder.timer = timer
                timers.add(timer)
                timer.start()
            }
        }
    }

    /**
     * REFUNDING and REFUNDERROR both show as 退款中. Any other status, or null, shows empty text.
     */
    private fun refundStatusText(orderStatus: String?): String = when (orderStatus) {
        "REFUNDSUCCESS" -> "退款成功"
        "REFUNDING", "REFUNDERROR" -> "退款中"
        else -> ""
    }

    class OrderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val coverImage: ImageView = itemView.findViewById(R.id.cover_image)
        val activityNameText: TextView = itemView.findViewById(R.id.activity_name_text)
        val timeText: TextView = itemView.findViewById(R.id.time_text)
        val venueNameText: TextView = itemView.findViewById(R.id.venue_name_text)
        val ticketText: TextView = itemView.findViewById(R.id.ticket_name_text)
        val totalPriceText: TextView = itemView.findViewById(R.id.total_price_text)
        val statusText: TextView = itemView.findViewById(R.id.status_text)
        val actionButton: Button = itemView.findViewById(R.id.action_button)
        /**
         * The countdown bound to this row's views, kept so the next bind of this holder can stop
         * it.
         */
        var timer: CountDownTimer? = null
    }

    class PigeonViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val countText: TextView = itemView.findViewById(R.id.pigeon_count_text)
    }

    companion object {
        private const val TYPE_ORDER = 1
        private const val TYPE_PIGEON = 2
        /**
         * 15 minutes in milliseconds: 15 × 60 × 1000 = 900000.
         */
        private const val PAY_WINDOW = 15 * 60 * 1000L
    }
}
