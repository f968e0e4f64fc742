/*
 * Lets the user review an order and submit a refund request for it. onCreate reads "order_id" from
 * the intent and asks OrderViewModel to load the order detail. The orderDetail observer passes the
 * result to bindOrderDetail, which fills the views and arms the apply button. The button opens a
 * confirmation dialog whose positive choice calls refund. A successMsg then opens
 * OrderListActivity and closes this screen, and errors from either call are shown as toasts.
 */
package com.fenlatro.simul.view.order

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.shared.core.base.ApiException
import app.shared.core.base.viewmodel.BaseViewModel
import app.shared.core.screen.ScreenAdapter
import app.shared.core.util.DateUtils
import app.shared.core.util.ImageUrlUtils
import app.shared.core.util.ToastUtils
import app.shared.core.viewmodel.OrderViewModel
import com.makeramen.roundedimageview.RoundedImageView
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.Activity
import com.fenlatro.simul.model.Msg
import com.fenlatro.simul.model.Order
import com.fenlatro.simul.model.OrderDetail
import com.fenlatro.simul.model.OrderItem
import com.fenlatro.simul.model.Venue
import com.squareup.picasso.Picasso

class OrderRefundApplyActivity : BaseActivity() {

    lateinit var orderViewModel: OrderViewModel

    /**
     * Set once in onCreate; when the extra is missing nothing is loaded, so the detail views and
     * the apply button stay unbound.
     */
    var orderId: String? = null

    /**
     * Observers are tied to this activity's lifecycle; orderViewModel must be assigned here before
     * onCreate reaches loadOrderDetail.
     */
    override fun getViewModels(): List<BaseViewModel> {
        val viewModels: MutableList<BaseViewModel> = ArrayList()

        orderViewModel = obtainViewModel(OrderViewModel::class.java)
        viewModels.add(orderViewModel)
        orderViewModel
            .orderDetail
            .observe(this) {
                onOrderDetailChanged(it)
            }
        orderViewModel
            .successMsg
            .observe(this) {
                onRefundSuccess(it)
            }
        orderViewModel
            .errorMsg
            .observe(this) {
                showErrorToast(it)
            }

        return viewModels
    }

    private fun showErrorToast(it: ApiException) {
        ToastUtils.showToast(it.message.toString())
    }

    private fun onOrderDetailChanged(orderDetail: OrderDetail) {
        bindOrderDetail(orderDetail)
    }

    /**
     * Reacts to any success message by opening the order list with an "index" extra of 3, and
     * finish ends this screen so back does not return to it.
     */
    private fun onRefundSuccess(msg: Msg) {
        ToastUtils.showToast(msg.msg.toString())
        startActivity(
            Intent(getContext(), OrderListActivity::class.java)
            .putExtra("index", 3))
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_order_refund_apply)
        (findViewById<Toolbar>(R.id.tool_bar)).title = "同感·退票申请"
        (findViewById<Toolbar>(R.id.tool_bar)).setNavigationOnClickListener { onBackClicked(it) }

        orderId = intent.getStringExtra("order_id")
        orderId?.let {
            orderViewModel.loadOrderDetail(it)
        }
    }

    private fun onBackClicked(view: View) {
        finish()
    }

    /**
     * Runs on each orderDetail emission, rewriting the views and re-setting the button listener,
     * so a repeated emission replaces the earlier binding. The sections are independent: a null
     * activity, venue, item list or order leaves that section's views as they were.
     */
    private fun bindOrderDetail(orderDetail: OrderDetail) {
        // The tip layout appears only for a non-blank refund tip, and orderTipMsg is written only
        // in that branch, so it never shows on its own.
        if (orderDetail.orderRefundTipMsg.isNullOrBlank()) {
            findViewById<LinearLayout>(R.id.limit_refund_apply_time_layout).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.limit_refund_apply_time_layout).visibility = View.VISIBLE
            findViewById<TextView>(R.id.limit_refund_apply_time_text).text = orderDetail.orderRefundTipMsg
            findViewById<TextView>(R.id.order_tip_msg_text).text = orderDetail.orderTipMsg
        }

        orderDetail.activity?.activity?.let { activity: Activity ->
            if (activity.coverUrl.isNullOrBlank()) {
                findViewById<RoundedImageView>(R.id.act_cover_image)
                    .setImageResource(R.drawable.place_holder_166_224)
            } else {
                // For example, if ScreenAdapter.toPx gives 243 for 81 and 324 for 108, size is
                // "243x324", and the same string is passed as both size arguments.
                val size = "${ScreenAdapter.toPx(81)}x${ScreenAdapter.toPx(108)}"
                val url = ImageUrlUtils.resizeImageUrl(
                    activity.coverUrl!!,
                    size,
                    size
                )

                Picasso.get()
                    .load(url)
                    .into(findViewById<RoundedImageView>(R.id.act_cover_image))
            }
            findViewById<TextView>(R.id.act_name_text).text = activity.name
            findViewById<TextView>(R.id.act_time_text).text =
                "时间：" + DateUtils.formatRange(activity.beginTime, activity.endTime, true)
        }

        orderDetail.activity?.venue?.let { venue: Venue ->
            findViewById<TextView>(R.id.city_text).text = "城市：" + venue.city
            findViewById<TextView>(R.id.venue_name_text).text = "地点：" + venue.name
        }

        // Only the first item is shown; a non-null but empty list makes get(0) throw.
        orderDetail.orderItems?.get(0)?.let { orderItem: OrderItem ->
            findViewById<TextView>(R.id.ticket_name_text).text =
                "${orderItem.itemName} x ${orderItem.itemCount}"
            findViewById<TextView>(R.id.order_number_text).text = "订单号：" + orderItem.orderNo
            findViewById<TextView>(R.id.ticket_price_text).text =
                "订单金额：¥" + orderItem.totalPrice()
        }

        orderDetail.order?.let { order: Order ->
            findViewById<TextView>(R.id.user_info_text).text =
                "联系人：" + order.userName + " " + order.userPhone
            // Only the payment codes WXPAY and ALIPAY produce a refund-destination line; any other
            // or null code sets empty text.
            findViewById<TextView>(R.id.refund_way_text).let { textView ->
                textView.text = when (order.payType) {
                    "WXPAY" -> "将退款至 微信"
                    "ALIPAY" -> "将退款至 支付宝"
                    else -> ""
                }
            }
        }

        findViewById<TextView>(R.id.refund_reason_text).text = orderDetail.refundReason

        // The notice WebView is shown only when a URL is present; wide viewport with overview mode
        // fits the page to the view's width.
        if (orderDetail.orderRefundNoticeUrl.isNullOrBlank()) {
            findViewById<WebView>(R.id.refund_tips_web_view).visibility = View.GONE
        } else {
            findViewById<WebView>(R.id.refund_tips_web_view).let { webView ->
                webView.visibility = View.VISIBLE

                val webSettings: WebSettings = webView.settings

                webSettings.useWideViewPort = true
                webSettings.loadWithOverviewMode = true
                webSettings.defaultTextEncodingName = "utf-8"
                webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                webView.webChromeClient = WebChromeClient()
                webView.loadUrl(orderDetail.orderRefundNoticeUrl)

                // Colour 0 plus alpha 0 make the WebView background transparent so the layout
                // behind it shows through.
                webView.setBackgroundColor(0)
                webView.background.alpha = 0
            }
        }

        // The listener is attached only after the detail is bound, so a refund cannot be requested
        // before the order loads.
        findViewById<Button>(R.id.apply_refund_button).let { button ->
            button.setOnClickListener {
                showRefundConfirmDialog(it)
            }
        }
    }

    private fun showRefundConfirmDialog(view: View) {
        val builder = AlertDialog.Builder(getContext())
        builder.setMessage("提交退票后不可撤回，请确认好再提交噢")
        builder.setNegativeButton("取消") { dialog: DialogInterface, which: Int ->
            dismissDialog(dialog, which)
        }
        builder.setPositiveButton("确认提交") { dialog: DialogInterface, which: Int ->
            submitRefund(dialog, which)
        }
        builder.create().show()
    }

    private fun submitRefund(dialog: DialogInterface, which: Int) {
        // In the shown flow orderId is non-null here, because the button is armed only after a
        // detail load, which onCreate starts only for a non-null id.
        orderViewModel.refund(orderId!!)
    }

    /**
     * The negative choice only closes the dialog; nothing is sent.
     */
    private fun dismissDialog(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
