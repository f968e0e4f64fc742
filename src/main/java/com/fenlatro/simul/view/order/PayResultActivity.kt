/*
 * Loads the order detail through OrderViewModel and fills the screen from its observer, so the
 * views only change once the detail arrives. Errors are shown as toasts.
 */
package com.fenlatro.simul.view.order

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import app.core.viewmodel.EventViewModel
import app.util.ToastUtils
import app.viewmodel.OrderViewModel
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity

/**
 * Opened once the server reports the order of the "order_id" extra as paid (PayOrderActivity,
 * WXPayEntryActivity): shows the paid order and leads to the order list.
 */
class PayResultActivity : BaseActivity() {

    private lateinit var orderViewModel: OrderViewModel

    /**
     * Has to run before the loadOrderDetail call at the end of onCreate, because it initialises
     * the lateinit orderViewModel.
     */
    override fun getViewModelList(): List<EventViewModel> {
        orderViewModel = obtainViewModel(OrderViewModel::class.java)
        orderViewModel.orderDetail.observe(this, Observer { detail ->
            findViewById<TextView>(R.id.activity_name_text).text = detail.activity?.activity?.name
            // Only the first order item is shown, as "name x count"; an order with no items leaves
            // this line empty.
            val item = detail.orderItems?.firstOrNull()
            findViewById<TextView>(R.id.ticket_name_text).text =
                if (item != null) "${item.itemName} x ${item.itemCount}" else ""
            findViewById<TextView>(R.id.total_price_text).text = "实际支付：¥${detail.order?.totalPrice}"
        })
        // Only the error's message text is shown; no retry is made.
        orderViewModel.error.observe(this, Observer { ToastUtils.showToast(it.message.toString()) })
        return listOf(orderViewModel)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay_result)
        findViewById<Toolbar>(R.id.tool_bar).run {
            title = "支付结果"
            setNavigationOnClickListener { finish() }
        }
        findViewById<Button>(R.id.order_list_button).setOnClickListener {
            startActivity(Intent(this, OrderListActivity::class.java))
            // Finishing keeps the back key from returning to this result.
            finish()
        }
        // Without an order_id nothing is loaded, and the views keep their layout text.
        intent.getStringExtra("order_id")?.let { orderViewModel.loadOrderDetail(false, it) }
    }
}
