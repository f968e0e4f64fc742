/*
 * Shows one order's details. onCreate reads the order_id extra and asks OrderViewModel to load it,
 * and the orderDetail observer registered in getViewModelList passes each result to showDetail.
 * showDetail fills the views and picks the button, colours and status from orderNext. For PAY it
 * starts a one-second countdown that reloads the order when it ends, so the screen redraws from
 * the server's state. For BUY the button asks BoxOfficeViewModel for ticket info, and the
 * ticketInfo observer opens TicketTradeActivity when tickets remain. Errors from both view models
 * go to shared observers that toast the message, and onDestroy cancels any running countdown.
 */
package com.fenlatro.simul.view.order

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.core.viewmodel.EventViewModel
import app.util.ToastUtils
import app.util.buildImageUrl
import app.util.dpToPx
import app.util.DateUtils.formatDate
import app.util.DateUtils.formatDateRange
import app.viewmodel.BoxOfficeViewModel
import app.viewmodel.OrderViewModel
import app.widget.transform.RoundedCornersTransform
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.OrderDetail
import com.fenlatro.simul.model.TicketInfo
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.orhanobut.logger.Logger
import com.squareup.picasso.Picasso

/**
 * Silences compiler warnings for the inline overrides in the anonymous Observer and CountDownTimer
 * objects below, and for deprecated calls.
 */
@Suppress("OVERRIDE_BY_INLINE", "DEPRECATION")
class OrderDetailActivity : BaseActivity() {
    /**
     * Assigned only in getViewModelList; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var orderViewModel : OrderViewModel
    /**
     * Also assigned only in getViewModelList; its ticketInfo result drives the re-buy flow.
     */
    private lateinit var ticketViewModel : BoxOfficeViewModel
    /**
     * Stays null when the launching Intent has no order_id extra, and then no detail is ever
     * loaded.
     */
    private var orderId : String? = null
    /**
     * Holds the PAY countdown so onDestroy can cancel it; it stays null until a PAY order is
     * shown.
     */
    private var countDownTimer : CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_detail)
        // 初始化ToolBar
        val toolBar = findViewById<Toolbar>(R.id.tool_bar)
        toolBar.title = "订单详情"
        // 设置Toolbar图标点击事件
        val tool_bar = findViewById<Toolbar>(R.id.tool_bar)
        // The toolbar's navigation icon just closes this screen.
        tool_bar.setNavigationOnClickListener {
            finish()
        }
        orderId = intent.getStringExtra("order_id")
        // Loads only when an id was passed. orderViewModel must already be set by getViewModelList
        // at this point, or the lateinit access throws.
        orderId?.apply {
            orderViewModel.loadOrderDetail(false, this)
        }
    }

    /**
     * Creates both view models, registers their observers against this activity's lifecycle and
     * returns them in a list. It also assigns the two lateinit fields that the rest of the class
     * reads.
     */
    override fun getViewModelList(): MutableList<EventViewModel> {
            val list = mutableListOf<EventViewModel>()
            orderViewModel = obtainViewModel(OrderViewModel::class.java)
            list.add(orderViewModel)
            // Every emitted OrderDetail, including the reload after the countdown ends, redraws
            // the whole screen through showDetail.
            orderViewModel.orderDetail.observe(this@OrderDetailActivity, object : Observer<OrderDetail>{
                override inline fun onChanged(orderDetail: OrderDetail) {
                    showDetail(orderDetail)
                }

            })
            orderViewModel.error.observe(this@OrderDetailActivity, OrderErrorObserver)

            ticketViewModel = obtainViewModel(BoxOfficeViewModel::class.java)
            list.add(ticketViewModel)
            // Receives the result of the loadTicketInfo request made by the BUY button.
            ticketViewModel.ticketInfo.observe(this@OrderDetailActivity, object : Observer<TicketInfo>{
                override inline fun onChanged(ticketInfo: TicketInfo) {
                    // 当重新购买按键点击时，根据ticketId查询到相应的ticketInfo，且剩余数量大于0
                    val tickets = ticketInfo.simulTickets
                    // A null or empty ticket list stops here with a toast, and nothing is opened.
                    if (tickets.isNullOrEmpty()){
                        ToastUtils.showToast("暂无票务信息")
                        return
                    }
                    // Only the first ticket is checked, and it must carry a non-null remainCount.
                    // For example, remainCount 3 opens TicketTradeActivity with the whole
                    // TicketInfo under ticket_info, while 0 shows the sold-out toast.
                    if ((tickets[0]?.simulTicket?.remainCount!!) > 0) {
                        val intent = Intent(this@OrderDetailActivity, TicketTradeActivity::class.java)
                        intent.putExtra("ticket_info", ticketInfo)
                        startActivity(intent)
                    } else {
                        ToastUtils.showToast("票已售罄啦")
                    }

                }

            })
            ticketViewModel.error.observe(this@OrderDetailActivity, TicketErrorObserver)
            return list
        }

    /**
     * Fills each section from whichever parts of the detail are non-null; views for null parts
     * keep what the layout or an earlier call set. It then styles the button and the status text
     * according to orderNext.
     */
    @SuppressLint("SetTextI18n")
    private fun showDetail(detail: OrderDetail) {
        // 显示封面、活动名称、场馆名称、城市名称、时间
        val activity = detail.activity?.activity
        activity?.also {
            val coverPath = it.coverUrl
            // A null or blank cover URL falls back to the bundled placeholder image.
            if (coverPath.isNullOrBlank()) {
                findViewById<ImageView>(R.id.cover_image).setImageResource(R.drawable.background_pic_cover)
            } else {
                val coverWidth = dpToPx(context = this, dp = 81F)
                val coverHeight = dpToPx(context = this, dp = 108F)
                // The cover's pixel size is passed as both arguments to buildImageUrl. For
                // example, if dpToPx turns 81 dp and 108 dp into 243 px and 324 px, the string is
                // 243x324. Picasso then rounds the corners with an 8 dp radius.
                val size = "${coverWidth}x${coverHeight}"
                Picasso.get().load(coverPath.buildImageUrl(size, size))
                        .transform(RoundedCornersTransform(dpToPx(this, 8F)))
                        .into(findViewById<ImageView>(R.id.cover_image))
            }
            findViewById<TextView>(R.id.activity_name_text).text = it.name
            findViewById<TextView>(R.id.time_text).text =
                    "时间：${formatDateRange(it.beginTime, it.endTime, true)}"
        }
        val venue = detail.activity?.venue
        venue?.also {
            findViewById<TextView>(R.id.city_name_text).text = "城市：${it.city}"
            findViewById<TextView>(R.id.venue_name_text).text = "地点：${it.name}"
        }
        // 显示票单价、票名称、订单号、票数量、订单总价
        val item = detail.orderItems?.get(0)
        item?.also {
            findViewById<TextView>(R.id.ticket_price_text).text = "¥${it.itemPrice}"
            findViewById<TextView>(R.id.ticket_name_text).text = it.itemName.toString()
            findViewById<TextView>(R.id.order_number_text).text = "订单号：${it.orderNo}"
            findViewById<TextView>(R.id.count_text).text = "x ${it.itemCount}"
            findViewById<TextView>(R.id.total_price_text).text = "¥${it.totalPrice}"
        }
        //  显示订单创建人信息
        val order = detail.order
        order?.also {
            findViewById<TextView>(R.id.user_info_text).text = "${it.userName} ${it.userPhone}"
        }
        //  设置按键文字、背景、事件
        val orderNext = detail.orderNext
        orderNext?.also {
            // Values other than BUY, PAY and CLOSE leave the button and the status views as they
            // were.
            when (it) {
                "BUY" -> {
                    findViewById<Button>(R.id.pay_order_button).text = "重新购买"
                    findViewById<Button>(R.id.pay_order_button).visibility = View.VISIBLE
                    findViewById<Button>(R.id.pay_order_button).setBackgroundResource(R.drawable.button_bg_purple_round)
                    findViewById<Button>(R.id.pay_order_button).setOnClickListener(object :View.OnClickListener{
                        override fun onClick(v: View?) {
                            // Requires the detail's activity id to be non-null. The answer comes
                            // back through the ticketInfo observer set up in getViewModelList.
                            ticketViewModel.loadTicketInfo(false, detail.activity?.activity?.id!!)
                        }

                    })
                    findViewById<TextView>(R.id.total_price_tips_text).setTextColor(
                            ContextCompat.getColor(this, R.color.color_bb9cea))
                    findViewById<TextView>(R.id.total_price_text).setTextColor(
                            ContextCompat.getColor(this, R.color.color_bb9cea))
                    //  隐藏   剩余
                    findViewById<TextView>(R.id.status_tips_text).visibility = View.INVISIBLE
                    findViewById<TextView>(R.id.status_text).text = "已过期"
                    findViewById<TextView>(R.id.status_text).setTextSize(TypedValue.COMPLEX_UNIT_SP, 30F)
                    findViewById<TextView>(R.id.status_text).setTextColor(ContextCompat.getColor(this, R.color.color_333333))
                }
                "PAY" -> {
                    findViewById<Button>(R.id.pay_order_button).text = "去支付"
                    findViewById<Button>(R.id.pay_order_button).visibility = View.VISIBLE
                    findViewById<Button>(R.id.pay_order_button).setBackgroundResource(R.drawable.button_bg_pink_round)
                    findViewById<Button>(R.id.pay_order_button).setOnClickListener(object : View.OnClickListener{
                        override fun onClick(v: View?) {
                            val intent = Intent(this@OrderDetailActivity, PayOrderActivity::class.java)
                            intent.putExtra("order_detail", detail)
                            startActivity(intent)
                        }
                    })
                    findViewById<TextView>(R.id.total_price_tips_text).setTextColor(
                            ContextCompat.getColor(this, R.color.color_3fd959))
                    findViewById<TextView>(R.id.total_price_text).setTextColor(
                            ContextCompat.getColor(this, R.color.color_d16ca6))
                    //  显示   剩余
                    findViewById<TextView>(R.id.status_tips_text).visibility = View.VISIBLE
                    // The payment window is fifteen minutes in milliseconds, that is 900000.
                    val payCountUp = 15 * 60 * 1000
                    val currentTimeMillis = System.currentTimeMillis()
                    val startTimeMillis = detail.order?.createTime!!
                    // Time left is the window minus the time elapsed since createTime, which must
                    // be non-null epoch milliseconds. For example, an order created 4 minutes ago
                    // gives 900000 - 240000 = 660000 ms, an 11-minute countdown.
                    val millisInFuture = payCountUp - (currentTimeMillis - startTimeMillis)
                    Logger.d("倒计时还剩：$millisInFuture")
                    // Ticks every second. If millisInFuture is zero or negative,
                    // CountDownTimer.start calls onFinish at once instead of ticking.
                    countDownTimer = object : CountDownTimer(millisInFuture, 1000){
                        override inline fun onTick(millisUntilFinished: Long) {
                            Logger.d("倒计时还剩：${millisUntilFinished / 1000}秒")
                            // Shows the remaining time through formatDate with the mm:ss pattern.
                            findViewById<TextView>(R.id.status_text).text = formatDate(millisUntilFinished, "mm:ss").toString()
                        }

                        // Reloads the order, passing true as the first argument, so the next
                        // orderDetail emission redraws the screen with the server's current state.
                        // orderId is non-null here because details are only loaded with it.
                        inline override fun onFinish() {
                            // 倒计时结束，去服务器查询订单状态
                            orderViewModel.loadOrderDetail(true, orderId!!)
                        }

                    }.start()

                    findViewById<TextView>(R.id.status_text).setTextSize(TypedValue.COMPLEX_UNIT_SP, 50F)
                    findViewById<TextView>(R.id.status_text).setTextColor(ContextCompat.getColor(this, R.color.color_d16ca6))
                }
                "CLOSE" -> {
                    // Uses the same expired status styling as BUY, but with a gray button and no
                    // ticket request.
                    findViewById<Button>(R.id.pay_order_button).text = "售票通道关闭"
                    findViewById<Button>(R.id.pay_order_button).visibility = View.VISIBLE
                    findViewById<Button>(R.id.pay_order_button).setBackgroundResource(R.drawable.button_bg_gray_round)
                    findViewById<TextView>(R.id.total_price_tips_text).setTextColor(
                            ContextCompat.getColor(this, R.color.color_bb9cea))
                    findViewById<TextView>(R.id.total_price_text).setTextColor(
                            ContextCompat.getColor(this, R.color.color_bb9cea))
                    //  隐藏   剩余
                    findViewById<TextView>(R.id.status_tips_text).visibility = View.INVISIBLE
                    findViewById<TextView>(R.id.status_text).text = "已过期"
                    findViewById<TextView>(R.id.status_text).setTextSize(TypedValue.COMPLEX_UNIT_SP, 30F)
                    findViewById<TextView>(R.id.status_text).setTextColor(ContextCompat.getColor(this, R.color.color_333333))
                }
            }
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the countdown so that onTick and onFinish no longer update views or reload the
        // order after the activity is gone.
        countDownTimer?.cancel()
    }
}
