/*
 * Displays a read-only detail screen for a refund order. onCreate inflates the layout, makes the
 * toolbar's navigation button finish the activity, and reads an OrderDetail parcelable from the
 * launching intent. It calls showOrderDetail only when that parcelable is present, and
 * showOrderDetail fills the cover, name, time, venue, ticket, order number, amount, reason and
 * refund state views. Most sections sit behind nullable chains, so missing data leaves those views
 * as the layout defines them.
 */
package com.fenlatro.simul.view.order

import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.OrderDetail
import com.squareup.picasso.Picasso
import app.share.dialog.ContactDialog2
import app.widget.transform.RoundedCornersTransform
import app.util.DateUtils
import app.util.DensityUtils
import app.util.buildResizedUrl

class RefundTicketDetailActivity : BaseActivity() {

    private var orderDetail: OrderDetail? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_refund_ticket_detail)

        val toolbar: Toolbar = findViewById(R.id.tool_bar)
        toolbar.title = "同感电子票"
        toolbar.setNavigationOnClickListener {
            finish()
        }

        intent.getStringExtra("status")
        // Without an "order_detail" extra this stays null and no view is filled.
        orderDetail = intent.getParcelableExtra("order_detail")

        orderDetail?.let {
            showOrderDetail(it)
        }
    }

    fun showOrderDetail(orderDetail: OrderDetail) {
        orderDetail.activity?.activity?.let { activity ->
            val coverUrl: String? = activity.coverUrl
            // A null or blank cover URL shows the bundled default background instead of starting a
            // Picasso load.
            if (coverUrl.isNullOrBlank()) {
                findViewById<ImageView>(R.id.cover_image)
                    .setImageResource(R.drawable.app_default_bg)
            } else {
                // Joins the dp2px results for 81 and 108 with an x, giving a string shaped like
                // 162x216.
                val size = "${DensityUtils.dp2px(getContext(), 81f)}x${DensityUtils.dp2px(getContext(), 108f)}"
                Picasso.get()
                    .load(coverUrl.buildResizedUrl(size, size))
                    .transform(RoundedCornersTransform(DensityUtils.dp2px(getContext(), 8f)))
                    .into(findViewById<ImageView>(R.id.cover_image))
            }
            findViewById<TextView>(R.id.activity_name_text).text = activity.name
            findViewById<TextView>(R.id.time_text).text =
                "时间：${DateUtils.formatDateRange(activity.beginTime, activity.endTime, true)}"
        }
        orderDetail.activity?.venue?.let { venue ->
            findViewById<TextView>(R.id.city_name_text).text = "城市：${venue.city}"
            findViewById<TextView>(R.id.venue_name_text).text = "地点：${venue.name}"
        }
        // Only the first order item is shown, as name, x and count; for example "VIP" with count 2
        // gives "VIPx2". An empty list leaves the text untouched.
        orderDetail.orderItems?.let { orderItems ->
            if (orderItems.isNotEmpty()) {
                orderItems[0].let { orderItem ->
                    findViewById<TextView>(R.id.ticket_name_text).text =
                        "${orderItem.itemName}x${orderItem.itemCount}"
                }
            }
        }

        orderDetail.order?.let { order ->
            findViewById<TextView>(R.id.order_number_text).text = "订单号：${order.orderNo}"
        }

        // The total price is inserted as is, with no number formatting.
        findViewById<TextView>(R.id.refund_amount_text).text =
            "退款金额：¥${orderDetail.order?.totalPrice}"

        // A null refund reason gives empty text.
        findViewById<TextView>(R.id.refund_reason_text).text = "${orderDetail.order?.refundReason ?: ""}"

        findViewById<LinearLayout>(R.id.kefu_layout).setOnClickListener {
            // Each tap creates a new dialog instance, shown with the tag "tg_service".
            ContactDialog2.newInstance().show(supportFragmentManager, "tg_service")
        }

        // REFUNDING and REFUNDERROR produce the same in-progress label and route text. Only
        // REFUNDSUCCESS changes the colour to green and adds the right-hand icon. Any other
        // status, or a null order, clears both texts.
        when (orderDetail.order?.status) {
            "REFUNDING" -> {
                findViewById<TextView>(R.id.refund_state_text).text = "退款中"
                // The route text names the channel that matches payType, either Alipay or WeChat.
                // Any other pay type gives an empty string.
                findViewById<TextView>(R.id.refund_route_text).text =
                    when (orderDetail.order?.payType) {
                        "ALIPAY" -> "将退款至 支付宝"
                        "WXPAY" -> "将退款至 微信"
                        else -> ""
                    }
            }

            "REFUNDERROR" -> {
                findViewById<TextView>(R.id.refund_state_text).text = "退款中"
                findViewById<TextView>(R.id.refund_route_text).text =
                    when (orderDetail.order?.payType) {
                        "ALIPAY" -> "将退款至 支付宝"
                        "WXPAY" -> "将退款至 微信"
                        else -> ""
                    }
            }

            "REFUNDSUCCESS" -> {
                findViewById<TextView>(R.id.refund_state_text).text = "退款成功"
                // Colour and icon are set only in this branch, so the other states keep the
                // layout's styling.
                findViewById<TextView>(R.id.refund_state_text)
                    .setTextColor(ContextCompat.getColor(getContext(), R.color.colorGreen))
                findViewById<TextView>(R.id.refund_state_text)
                    .setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_state_right, 0)
                findViewById<TextView>(R.id.refund_route_text).text =
                    when (orderDetail.order?.payType) {
                        "ALIPAY" -> "请查收 支付宝"
                        "WXPAY" -> "请查收 微信"
                        else -> ""
                    }
            }

            else -> {
                findViewById<TextView>(R.id.refund_state_text).text = ""
                findViewById<TextView>(R.id.refund_route_text).text = ""
            }
        }
    }
}
