/*
 * Runs the ticket purchase screen: it shows the activity, the chosen ticket and a coupon area, and
 * lets the user set a quantity and contact details before ordering. Coupon data from
 * CouponViewModel and coupon or ticket choices arriving over EventBus update the selection, and
 * each change calls submitOrder, which only asks OrderViewModel for a price quote. The submitting
 * flag is set when a quote is requested and cleared when a price or an error arrives; while it is
 * set, the +/- buttons do nothing. The order button runs its own local checks and then calls
 * createOrder, whose result opens PayOrderActivity.
 */
package com.fenlatro.simul.view.order

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.TypedValue
import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import app.storage.SimulDataPrefs
import app.core.viewmodel.EventViewModel
import app.event.CouponSelectEvent
import app.event.TicketSelectEvent
import app.coupon.list.SimpleCouponAdapter
import app.order.list.TicketDialog
import app.util.DateUtils
import app.util.DensityUtils
import app.util.ToastUtils
import app.util.buildThumbnailUrl
import app.viewmodel.CouponViewModel
import app.viewmodel.OrderViewModel
import app.widget.transform.RoundedCornersTransform
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.CouponItem
import com.fenlatro.simul.model.OrderItem
import com.fenlatro.simul.model.TicketInfo
import com.fenlatro.simul.view.coupon.BSDTradeCouponSelectFragment
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.activity_ticket_trade.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Purchase screen state: the chosen coupon and ticket live in fields, so event handlers, observers
 * and the quantity watcher all read the same selection.
 */
class TicketTradeActivity : BaseActivity() {
    /**
     * True from a price request in submitOrder until orderPrice or orderViewModel.error answers;
     * the quantity buttons check it.
     */
    private var submitting = false
    /**
     * Null means no coupon is applied; requests then send null instead of a one-item list.
     */
    private var selectedCoupon: CouponItem? = null
    private var ticketInfo: TicketInfo? = null
    private var selectedTicket: TicketInfo.SimulTicketEntity? = null
    /**
     * Both view models are lateinit and assigned only in getViewModelList, so that method must run
     * before onCreate uses couponViewModel.
     */
    private lateinit var orderViewModel: OrderViewModel
    private lateinit var couponViewModel: CouponViewModel

    /**
     * Creates both view models, wires their LiveData observers to the views, and returns them in a
     * list.
     */
    override fun getViewModelList(): MutableList<EventViewModel> {
        val viewModels = mutableListOf<EventViewModel>()
        couponViewModel = obtainViewModel(CouponViewModel::class.java)
        viewModels.add(couponViewModel)
        couponViewModel.couponDetail.observe(
            this, Observer {
                // The coupon price tag stays visible and clickable when there are any coupons at
                // all, even only unusable ones, so the user can still browse them in the selection
                // sheet.
                if (!it.usableCoupons.isNullOrEmpty() || !it.unusableCoupons.isNullOrEmpty()) {
                    coupon_value_text.visibility = View.VISIBLE
                    coupon_value_text.setOnClickListener { _ ->
                        BSDTradeCouponSelectFragment.newInstance(selectedCoupon, it).show(supportFragmentManager, "select_ticket_dialog")
                    }
                    if (it.usableCoupons.isNullOrEmpty()) {
                        coupon_name_text.text = "优惠抵扣：当前没有可用优惠"
                        coupon_name_text.setTextColor(ContextCompat.getColor(getActivityContext(), R.color.color_f6412c))
                    } else {
                        // Auto-selects the first usable coupon, replacing any earlier choice each
                        // time coupon details arrive.
                        selectedCoupon = it.usableCoupons!![0]
                        coupon_name_text.text = "优惠抵扣：${selectedCoupon?.couponTemplate?.couponName}"
                        coupon_name_text.setTextColor(ContextCompat.getColor(getActivityContext(), R.color.color_121212))

                        coupon_value_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
                        coupon_value_text.setTextColor(
                            ContextCompat.getColor(
                                getActivityContext(),
                                R.color.color_121212
                            )
                        )
                        coupon_value_text.text = "-¥${selectedCoupon?.couponTemplate?.denomination()}"
                    }

                } else {
                    coupon_name_text.text = "优惠抵扣：当前没有可用优惠"
                    coupon_name_text.setTextColor(ContextCompat.getColor(getActivityContext(), R.color.color_f6412c))
                    coupon_value_text.visibility = View.GONE
                }
                // Coupons the user can still claim are listed separately, and the section is
                // hidden when there are none.
                if (it.canObtainedCoupons.isNullOrEmpty()) {
                    coupon_title_text.visibility = View.GONE
                    coupon_recycler_view.visibility = View.GONE
                } else {
                    coupon_title_text.visibility = View.VISIBLE
                    coupon_recycler_view.visibility = View.VISIBLE
                    // Vertical scrolling is disabled so the list lays out all rows inside the
                    // surrounding page instead of scrolling on its own.
                    coupon_recycler_view.layoutManager = object : LinearLayoutManager(getActivityContext()) {
                        override fun canScrollVertically() = false
                    }

                    val itemDecoration = DividerItemDecoration(getActivityContext(), DividerItemDecoration.VERTICAL)
                    itemDecoration.setDrawable(ContextCompat.getDrawable(getActivityContext(), R.drawable.split_vertical)!!)
                    coupon_recycler_view.addItemDecoration(itemDecoration)

                    val simpleAdapter = SimpleCouponAdapter(getActivityContext(), null)
                    coupon_recycler_view.adapter = simpleAdapter
                    simpleAdapter.addItems(it.canObtainedCoupons!!)
                }
                // Requests a new price quote with whatever coupon ended up selected.
                submitOrder()
            }
        )
        // On a coupon loading failure the screen drops any coupon and still quotes a price without
        // one.
        couponViewModel.error.observe(
            this, Observer {
                ToastUtils.showToast(it.message.toString())
                selectedCoupon = null
                coupon_name_text.text = "优惠抵扣：当前没有可用优惠"
                coupon_name_text.setTextColor(ContextCompat.getColor(getActivityContext(), R.color.color_f6412c))
                coupon_value_text.visibility = View.GONE
                submitOrder()
            }
        )

        orderViewModel = obtainViewModel(OrderViewModel::class.java)
        viewModels.add(orderViewModel)
        // A created order opens the payment screen with is_first set, and this screen closes so
        // the purchase cannot be submitted twice from it.
        orderViewModel.orderDetail.observe(
            this, Observer {
                val i = Intent(this, PayOrderActivity::class.java)
                i.putExtra("order_detail", it)
                i.putExtra("is_first", true)
                startActivity(i)
                finish()
            }
        )
        // The quote is the only place the total price text is set; receiving it also unlocks the
        // quantity buttons.
        orderViewModel.orderPrice.observe(
            this, Observer {
                total_price_text.text = "¥${it.totalPrice()}"
                submitting = false
            }
        )
        orderViewModel.error.observe(
            this, Observer {
                ToastUtils.showToast(it.message.toString())
                submitting = false
            }
        )

        return viewModels
    }

    /**
     * Handles a coupon chosen in the selection sheet; a null couponItem means the user chose to
     * use no coupon.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun selectCouponEvent(event: CouponSelectEvent) {
        selectedCoupon = event.couponItem
        if (selectedCoupon != null) {
            coupon_name_text.text = "优惠抵扣：${selectedCoupon?.couponTemplate?.couponName}"
            coupon_name_text.setTextColor(ContextCompat.getColor(getActivityContext(), R.color.color_121212))
            coupon_value_text.visibility = View.VISIBLE

            coupon_value_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
            coupon_value_text.setTextColor(
                ContextCompat.getColor(
                    getActivityContext(),
                    R.color.color_121212
                )
            )
            coupon_value_text.text = "-¥${selectedCoupon?.couponTemplate?.denomination()}"
        } else {
            // For the no-coupon choice the label loses its coupon name and the value shows the
            // no-discount text in smaller, black type.
            coupon_name_text.text = "优惠抵扣："
            coupon_name_text.setTextColor(Color.BLACK)
            coupon_value_text.visibility = View.VISIBLE

            coupon_value_text.text = "不使用优惠"
            coupon_value_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            coupon_value_text.setTextColor(Color.BLACK)
        }
        // The total is quoted again for the new coupon choice.
        submitOrder()
    }

    /**
     * Handles a ticket type chosen in TicketDialog. bindTicket writes 0 or 1 into count_edit, and
     * that text change runs the quantity watcher, which quotes a price when the count is above 0.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun selectTicketEvent(event: TicketSelectEvent) {
        selectedTicket = event.ticket
        bindTicket(selectedTicket!!)
    }

    /**
     * Binds the ticket info from the intent extra and starts loading coupons for its activity;
     * without the extra the screen stays unbound.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ticket_trade)
        // Registered here and unregistered in onDestroy so the @Subscribe handlers receive
        // selection events only while the activity exists.
        EventBus.getDefault().register(this)
        tool_bar.title = "购买"
        tool_bar.setNavigationOnClickListener {
            finish()
        }
        ticketInfo = intent.getParcelableExtra("ticket_info")

        if (ticketInfo != null) {
            bindTicketInfo(ticketInfo!!)
            // Coupons are looked up by activity id with resource type ACTIVITY; the coupon
            // observer then issues the first price quote.
            couponViewModel.loadCoupon(ticketInfo?.activity?.activity?.id!!, "ACTIVITY")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Fills the header from the activity and venue, picks the first ticket type, and installs the
     * quantity, contact and order controls.
     */
    private fun bindTicketInfo(ticketInfo: TicketInfo) {
        ticketInfo.activity?.activity?.let { activity ->
            if (activity.coverUrl.isNullOrBlank()) {
                cover_image.setImageResource(R.drawable.bg_image_placeholder)
            } else {
                // The thumbnail size is a "WxH" string built from 81x108 dp in pixels; for
                // example, at density 2 it is "162x216", and it is passed as both size arguments.
                val size = "${DensityUtils.dp2px(getActivityContext(), 81f)}x${DensityUtils.dp2px(getActivityContext(), 108f)}"
                Picasso.get().load(activity.coverUrl!!.buildThumbnailUrl(size, size))
                    .run {
                        transform(RoundedCornersTransform(DensityUtils.dp2px(getActivityContext(), 8f)))
                        into(cover_image)
                    }
            }
            activity_name_text.text = activity.name
            time_text.text = "时间：${DateUtils.formatDateRange(activity.beginTime, activity.endTime, true)}"
        }

        ticketInfo.activity?.venue?.let { venue ->
            city_name_text.text = "城市：${venue.city}"
            venue_name_text.text = "地点：${venue.name}"
        }
        // Requires at least one ticket entry. bindTicket runs here before the quantity watcher is
        // added, so this first bind requests no price; the coupon result does that.
        selectedTicket = ticketInfo.simulTickets?.get(0)
        bindTicket(selectedTicket!!)

        ticket_name_text.setOnClickListener {
            TicketDialog.newInstance(ticketInfo, selectedTicket).show(supportFragmentManager, "select_ticket_dialog")
        }
        // Opens the ticket choice dialog right away so the user confirms a ticket type on entry.
        ticket_name_text.performClick()

        count_edit.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Clamps the typed quantity to the limits. Each setText below runs this watcher again
            // with the corrected value, which then takes the normal branch.
            override fun afterTextChanged(s: Editable) {

                if (s.isNotEmpty()) {
                    // Expects digit-only text, because toInt is called directly.
                    val mNum = s.toString().toInt()         //当前输入的数字
                    when {
                        // When the per-user limit is above the remaining stock, the stock is the
                        // cap. For example, with a limit of 5 and 3 left, typing 4 is rewritten to
                        // 3, and that rerun quotes a price for 3.
                        selectedTicket?.userLimitCount!! > selectedTicket?.simulTicket?.remainCount!! -> //用户限购量大于可出票量
                            if (mNum > selectedTicket?.simulTicket?.remainCount!!) {
                                count_edit.setText("${selectedTicket?.simulTicket?.remainCount}")
                                ToastUtils.showToast("您已经达到了可购买数的上限")
                                if (selectedTicket?.simulTicket?.remainCount!! == 0) {
                                    post_order_button.isEnabled = false
                                    post_order_button.alpha = 0.5f
                                }
                            } else {
                                when {
                                    // A negative value is reached by pressing minus at 0, which
                                    // writes "-1"; it is reset to "0" and ordering is disabled.
                                    mNum < 0 -> {
                                        count_edit.setText("0") //当数字小于0时，重新设定为0
                                        post_order_button.isEnabled = false
                                        post_order_button.alpha = 0.5f
                                    }
                                    mNum == 0 -> {
                                        post_order_button.isEnabled = false
                                        post_order_button.alpha = 0.5f
                                    }
                                    else -> {
                                        submitOrder()
                                        post_order_button.isEnabled = true
                                        post_order_button.alpha = 1f
                                    }
                                }
                            }
                        // Otherwise the per-user limit is the cap; with a limit of 4, typing 6
                        // becomes 4.
                        mNum > selectedTicket?.userLimitCount!! -> {
                            count_edit.setText("${selectedTicket?.userLimitCount}")
                            ToastUtils.showToast("您已经达到了可购买数的上限")
                            if (selectedTicket?.simulTicket?.remainCount!! == 0) {
                                post_order_button.isEnabled = false
                                post_order_button.alpha = 0.5f
                            }
                        }
                        mNum < 0 -> {
                            count_edit.setText("0") //当数字小于0时，重新设定为0
                            post_order_button.isEnabled = false
                            post_order_button.alpha = 0.5f
                        }
                        mNum == 0 -> {
                            post_order_button.isEnabled = false
                            post_order_button.alpha = 0.5f
                        }
                        else -> {
                            submitOrder()
                            post_order_button.isEnabled = true
                            post_order_button.alpha = 1f
                        }
                    }
                } else {
                    // Empty text is turned into "0", and that rerun of the watcher leaves the
                    // button disabled.
                    count_edit.setText("0")
                    post_order_button.isEnabled = false
                    post_order_button.alpha = 0.5f
                }
            }

        })

        // The +/- buttons only rewrite the text; the watcher does all clamping and quoting, and
        // they are ignored while a quote is pending.
        decrease_button.setOnClickListener {
            if (!submitting) {
                count_edit.setText("${count_edit.text.toString().toInt() - 1}")
            }
        }

        increase_button.setOnClickListener {
            if (!submitting) {
                count_edit.setText("${count_edit.text.toString().toInt() + 1}")
            }
        }

        val name = SimulDataPrefs.getString("contact_name")
        val mobile = SimulDataPrefs.getString("contact_phone")
        // Saved contact details are filled in only when both name and phone were stored.
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(mobile)) {
            name_edit.setText(name)
            mobile_edit.setText(mobile)
        }

        // Before creating an order, checks in turn the sale window, the remaining stock, that
        // contact fields are filled, an 11-character phone and a non-zero amount, showing a toast
        // and stopping at the first failure.
        post_order_button.setOnClickListener {
            // beginTime and endTime are compared with System.currentTimeMillis, so they are epoch
            // milliseconds.
            if (System.currentTimeMillis() > selectedTicket?.simulTicket?.endTime!!) {
                ToastUtils.showToast("该票种已停售")
                return@setOnClickListener
            }
            if (System.currentTimeMillis() < selectedTicket?.simulTicket?.beginTime!!) {
                ToastUtils.showToast("该票种未开售")
                return@setOnClickListener
            }
            if (null != selectedTicket && null != selectedTicket?.simulTicket && selectedTicket?.simulTicket?.remainCount == 0) {
                ToastUtils.showToast("该票种已售罄")
                return@setOnClickListener
            }
            if (name_edit.text.isNullOrBlank() || mobile_edit.text.isNullOrBlank()) {
                ToastUtils.showToast("请填写联系方式，以便于我们在特殊情况下可以联系到您")
                return@setOnClickListener
            }
            if (mobile_edit.text.length != 11) {
                ToastUtils.showToast("手机号格式有误，请检查")
                return@setOnClickListener
            }
            val amount = count_edit.text.toString().toInt()
            if (amount == 0) {
                ToastUtils.showToast("购买数量不能为0")
                return@setOnClickListener
            }
            // The contact is stored only after all checks pass, so the next purchase is prefilled
            // with it.
            SimulDataPrefs.put("contact_name", name_edit.text.toString())
            SimulDataPrefs.put("contact_phone", mobile_edit.text.toString())
            val orderItems = mutableListOf<OrderItem>()
            // The pre-discount total is unit price times amount; for example, 80 × 3 gives 240,
            // sent both in the item and as the order's original price.
            val originalPrice = selectedTicket?.simulTicket?.ticketPrice!! * amount
            orderItems.add(
                OrderItem(
                    itemCount = amount,
                    itemId = selectedTicket?.simulTicket?.id,
                    itemPrice = selectedTicket?.simulTicket?.ticketPrice,
                    itemType = "TICKET",
                    resourceId = ticketInfo?.activity?.activity?.id,
                    resourceType = "ACTIVITY",
                    totalPrice = originalPrice
                )
            )
            // The order is created with the same item and coupon shape used for quoting; success
            // is handled by the orderDetail observer.
            orderViewModel.createOrder(
                if (selectedCoupon != null) listOf(selectedCoupon!!) else null,
                orderItems,
                originalPrice,
                name_edit.text.toString(),
                mobile_edit.text.toString()
            )
        }
    }

    /**
     * Returns the activity itself, used wherever a Context is needed.
     */
    private fun getActivityContext() = this

    /**
     * Despite its name, only requests a price quote for the current ticket, quantity and coupon;
     * nothing is ordered here.
     */
    private fun submitOrder() {
        // A ticket without a status is treated like an unknown one: a toast is shown and no quote
        // is requested.
        val status = selectedTicket?.status ?: let {
            ToastUtils.showToast("未知票务状态，请升级最新版查看")
            return
        }
        // Only SALELIMITED and ONSALE continue; any other status shows its own toast and returns
        // before submitting is set, so the buttons stay unlocked.
        when (status) {
            "SALELIMITED", "ONSALE" -> Unit
            "NOTSALE" -> {
                ToastUtils.showToast("该票未开售")
                return
            }
            "SOLDOUT" -> {
                ToastUtils.showToast("该票已售罄")
                return
            }
            "HALTSALE" -> {
                ToastUtils.showToast("该票已停售")
                return
            }
            "TEMPSOLDOUT" -> {
                ToastUtils.showToast("暂无库存，试试刷新捡漏✨")
                return
            }
            else -> {
                ToastUtils.showToast("未知票务状态，请升级最新版查看")
                return
            }
        }
        // Locks the quantity buttons until the quote or an error comes back.
        submitting = true
        val amount = count_edit.text.toString().toInt()
        val orderItems = mutableListOf<OrderItem>()

        // Same item construction as the order button; with a count of 0 the original price is 0.
        val originalPrice = selectedTicket?.simulTicket?.ticketPrice!! * amount
        orderItems.add(
            OrderItem(
                itemCount = amount,
                itemId = selectedTicket?.simulTicket?.id,
                itemPrice = selectedTicket?.simulTicket?.ticketPrice,
                itemType = "TICKET",
                resourceId = ticketInfo?.activity?.activity?.id,
                resourceType = "ACTIVITY",
                totalPrice = originalPrice
            )
        )
        orderViewModel.calculateOrderPrice(
            if (selectedCoupon != null) listOf(selectedCoupon!!) else null,
            orderItems,
            originalPrice,
            name_edit.text.toString(),
            mobile_edit.text.toString()
        )

    }

    /**
     * Shows the ticket's price and name and resets the quantity to its starting value.
     */
    @SuppressLint("SetTextI18n")
    private fun bindTicket(ticket: TicketInfo.SimulTicketEntity) {
        val simulTicket = ticket.simulTicket
        ticket_price_text.text = "¥${simulTicket?.ticketPrice}"
        ticket_name_text.text = "${simulTicket?.ticketName}"
        // A per-user limit of 0 means the ticket cannot be bought, so the count is 0 and ordering
        // is disabled.
        if (ticket.userLimitCount == 0) {
            count_edit.setText("0")
            post_order_button.isEnabled = false
            post_order_button.alpha = 0.5f
        } else {
            when {
                // With more allowed per user than in stock, the count starts at 1 only if stock
                // remains; for example, a limit of 6 with 0 left gives 0 and a disabled button.
                ticket.userLimitCount!! > simulTicket?.remainCount!! -> // 用户限购量大于可出票量
                    if (simulTicket.remainCount!! > 0) {
                        count_edit.setText("1")
                        post_order_button.isEnabled = true
                        post_order_button.alpha = 1f
                    } else {
                        count_edit.setText("0")
                        post_order_button.isEnabled = false
                        post_order_button.alpha = 0.5f
                    }
                // Otherwise any positive limit starts at 1, and a negative limit falls through to
                // 0 and disabled.
                ticket.userLimitCount!! > 0 -> {
                    count_edit.setText("1")
                    post_order_button.isEnabled = true
                    post_order_button.alpha = 1f
                }
                else -> {
                    count_edit.setText("0")
                    post_order_button.isEnabled = false
                    post_order_button.alpha = 0.5f
                }
            }
        }
    }
}
