/*
 * Shows the e-ticket screen for one order. It reads the order detail and a status from the
 * launching intent, asks OrderViewModel to load the full detail, and fills the cover, venue, item,
 * price and ticket pager views when the detail LiveData emits. For a "NOTUSE" status, a background
 * timer polls the ticket list every two seconds. isLoading keeps only one poll request pending,
 * and the tickets or error observer clears it. orderViewModel is assigned only in
 * getViewModelList, so that method must run before onCreate calls the view model.
 */
package com.fenlatro.simul.view.order

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import androidx.viewpager.widget.ViewPager
import app.common.arch.mvvm.ApiException
import app.core.viewmodel.EventViewModel
import app.event.CheckInTicketEvent
import app.order.adapter.TicketPagerAdapter
import app.util.DateUtils
import app.util.DensityUtils
import app.util.ToastUtils
import app.util.buildThumbnailUrl
import app.viewmodel.OrderViewModel
import app.widget.transform.RoundedCornersTransform
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.OrderDetail
import com.fenlatro.simul.model.OrderTickets
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.orhanobut.logger.Logger
import com.squareup.picasso.Picasso
import org.greenrobot.eventbus.EventBus
import kotlinx.android.synthetic.main.fragment_ticket_detail.*
import java.util.Timer
import java.util.TimerTask

class TicketDetailActivity : BaseActivity() {

    private lateinit var orderViewModel: OrderViewModel
    private var ticketPagerAdapter: TicketPagerAdapter? = null
    /**
     * Set true when a poll request is sent and cleared by the orderTickets and error observers, so
     * timer ticks are skipped while a request is pending.
     */
    var isLoading = false
    var status: String? = null
    var orderDetail: OrderDetail? = null

    /**
     * Runs refreshTask on its own background thread, which is why the task switches to the UI
     * thread before touching state.
     */
    private val timer = Timer()

    // Polls the ticket state while the previous request is not pending
    private val refreshTask: TimerTask = object : TimerTask() {
        override fun run() {
            // Reading and writing isLoading on the main thread keeps it on the same thread as the
            // LiveData observers that reset it.
            runOnUiThread {
                if (!isLoading) {
                    // The task is scheduled only after onCreate has already dereferenced this same
                    // order id.
                    orderViewModel.loadOrderTickets(orderDetail?.order?.id!!)
                    isLoading = true
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_ticket_detail)
        tool_bar.title = "演出电子票"
        tool_bar.setNavigationOnClickListener { finish() }

        // Both extras come from the caller's intent. Without "order_detail", nothing is loaded and
        // no polling starts.
        status = intent.getStringExtra("status")
        orderDetail = intent.getParcelableExtra("order_detail")

        orderDetail?.let {
            orderViewModel.loadOrderDetail(false, it.order?.id!!)

            if (status == "NOTUSE") {
                // The first run happens immediately (delay 0), then every 2000 ms until onDestroy
                // cancels it.
                timer.schedule(refreshTask, 0, 2000)
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun showOrderDetail(orderDetail: OrderDetail) {
        Logger.d(orderDetail)

        orderDetail.activity?.activity?.let {
            if (it.coverUrl.isNullOrBlank()) {
                cover_image.setImageResource(R.drawable.ic_default_cover_image)
            } else {
                // Thumbnail size in pixels, written as "<width>x<height>"
                val size = DensityUtils.dp2px(getContext(), 81f).toString() + "x" + DensityUtils.dp2px(getContext(), 108f)
                val request = Picasso.get().load(buildThumbnailUrl(it.coverUrl!!, size, size))
                request.transform(RoundedCornersTransform(DensityUtils.dp2px(getContext(), 8f)))
                request.into(cover_image)
            }
            activity_name_text.text = it.name
            time_text.text = "时间：" + DateUtils.formatDateRange(it.beginTime,  it.endTime, true)
        }

        orderDetail.activity?.venue?.let {
            city_name_text.text = "城市：" + it.city
            venue_name_text.text = "地点：" + it.name
        }

        orderDetail.orderItems?.let {
            if (it.isNotEmpty()) {
                // Only the first order item is shown, even when the order holds several.
                val item = it[0]

                ticket_price_text.text = "商品单价：¥ " + item.itemPrice
                ticket_name_text.text = item.itemName.toString()
                small_ticket_name_text.text = "购买商品：" + item.itemName
                count_text.text = "购买数量：x " + item.itemCount
            }
        }

        orderDetail.order?.let {
            order_number_text.text = "订单号：" + it.orderNo
            pay_time_text.text = "购买时间：" + DateUtils.formatDate(it.createTime)
            total_price_text.text = "商品总价：¥ " + it.originTotalPrice

            // A zero coupon shows a dash; any other amount is shown negated and coloured.
            if (it.couponPrice != 0.0) {
                val string = SpannableString("优惠抵扣：-¥ " + it.couponPrice.toString())
                // Index 5 is just past the five-character label "优惠抵扣：", so only the "-¥ amount"
                // part gets the colour.
                string.setSpan(ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.colorPrimary)), 5, string.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                coupon_value_text.text = string
            }
            else {
                coupon_value_text.text = "优惠抵扣：—"
            }

            val string = SpannableString("实际支付：¥ " + it.totalPrice)
            // As with the coupon line, the span starts after the five-character label, so only the
            // amount is bold.
            string.setSpan(StyleSpan(Typeface.BOLD), 5, string.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            real_pay_text.text = string
        }

        orderDetail.orderTicketVos?.let { orderTicketVos ->
            if (orderTicketVos.isNotEmpty()) {
                ticketPagerAdapter = TicketPagerAdapter(getContext(), orderTicketVos, orderDetail.agreementUrl)
                view_pager.adapter = ticketPagerAdapter

                // With a single ticket the arrows are hidden. With several, the title starts at
                // "1/n" and the previous arrow is dimmed because the pager opens on page 0.
                if (orderTicketVos.size == 1) {
                    ticket_title_text.text = "电子验票码"
                    last_image.visibility = View.INVISIBLE
                    next_image.visibility = View.INVISIBLE
                }
                else {
                    ticket_title_text.text = "电子验票码1/" + orderTicketVos.size
                    last_image.visibility = View.VISIBLE
                    last_image.alpha = 0.1f
                    last_image.setOnClickListener {
                        view_pager.currentItem -= 1
                    }
                    next_image.visibility = View.VISIBLE
                    next_image.setOnClickListener {
                        view_pager.currentItem += 1
                    }

                    view_pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                        override fun onPageScrollStateChanged(state: Int) {}

                        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

                        @SuppressLint("SetTextI18n")
                        override fun onPageSelected(position: Int) {
                            ticket_title_text.text = "电子验票码" + (position + 1) + "/" + orderTicketVos.size

                            // Alpha 0.1 marks the arrow that cannot move further. With 3 tickets,
                            // selecting position 2 sets the title to "电子验票码3/3" and dims the next
                            // arrow.
                            if (position == 0) {
                                last_image.alpha = 0.1f
                                next_image.alpha = 1.0f
                            } else if (position == orderTicketVos.size - 1) {
                                next_image.alpha = 0.1f
                                last_image.alpha = 1.0f
                            } else {
                                last_image.alpha = 1.0f
                                next_image.alpha = 1.0f
                            }
                        }
                    })
                }
            }
        }
    }

    override fun getViewModelList(): List<EventViewModel> {
        val viewModels = ArrayList<EventViewModel>()
        orderViewModel = obtainViewModel(OrderViewModel::class.java)
        viewModels.add(orderViewModel)

        orderViewModel.orderTickets.observe(this, Observer<OrderTickets> {
            isLoading = false

            // A null or empty list is ignored and the current pages are kept. The adapter is still
            // null until the detail has been shown.
            if (!it.orderTicketVos.isNullOrEmpty()) {
                ticketPagerAdapter?.updateTickets(it.orderTicketVos)
            }
        })
        orderViewModel.orderDetail.observe(this, Observer<OrderDetail> {
            showOrderDetail(it)
        })
        orderViewModel.error.observe(this, Observer<ApiException> {
            // Clearing the flag on error lets the next timer tick send a fresh request.
            isLoading = false

            ToastUtils.showToast(it.message.toString())
        })

        return viewModels
    }

    override fun onDestroy() {
        super.onDestroy()

        // Only screens opened with the "NOTUSE" status post the check-in event when they close.
        if (status == "NOTUSE") {
            EventBus.getDefault().post(CheckInTicketEvent(0, null))
        }

        // Cancelling both the task and the timer stops polling, so no load call happens after the
        // activity is destroyed.
        refreshTask.cancel()
        timer.cancel()
    }
}
