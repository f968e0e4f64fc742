/*
 * Shows an order's details and takes the user through paying for it with Alipay or WeChat Pay. A
 * tap on the pay button sends the order id to the order view model. Its reply either opens the
 * result screen, when no payment is needed, or starts a payment-status query. A FAIL answer before
 * any payment launches the chosen provider; after a successful Alipay return, the same answer
 * repeats the query up to a fixed count. Alipay runs on a worker thread and reports back through a
 * main-thread handler, while PaySuccessEvent arrives over EventBus, so the register in onCreate
 * must stay paired with the unregister in onDestroy.
 */
package com.fenlatro.simul.view.order

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer

import com.alipay.sdk.app.PayTask
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.OrderDetail
import com.fenlatro.simul.model.PayResult
import com.fenlatro.simul.view.common.ShowLinkActivity
import com.squareup.picasso.Picasso
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import app.util.log.Logger2
import app.core.viewmodel.EventViewModel
import app.event.PaySuccessEvent
import app.util.DateUtils
import app.util.DensityUtils
import app.util.ToastUtils
import app.util.buildImageUrl
import app.viewmodel.OrderViewModel
import app.viewmodel.PaymentViewModel
import app.widget.transform.RoundedCornersTransform

import kotlinx.android.synthetic.main.activity_pay_order.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The screen depends on the "order_detail" parcelable extra. Without it nothing is bound and the
 * pay button gets no click handler.
 */
class PayOrderActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registering first lets paySuccessEvent be delivered for the whole life of the screen.
        EventBus.getDefault().register(this)
        setContentView(R.layout.activity_pay_order)

        // wxApi stays null until this line. The WeChat request is later sent through ?., so a null
        // instance skips the request without an error.
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false)

        tool_bar.title = "订单付款"

        tool_bar.setNavigationOnClickListener {
            finish()
        }

        // "is_first" decides where a failed payment leads: true sends the user to the order list,
        // false re-enables the button for another try.
        isFirst = intent.getBooleanExtra("is_first", false)
        orderDetail = intent.getParcelableExtra("order_detail")

        orderDetail?.let {
            bindOrderDetail(detail = it)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        isFirst = false
        EventBus.getDefault().unregister(this)
    }

    lateinit var orderViewModel: OrderViewModel

    var isFirst = false

    var orderDetail: OrderDetail? = null

    /**
     * Creates both view models, wires each of their observers to this screen and returns them in a
     * list, order view model first.
     */
    override fun getViewModelList(): MutableList<EventViewModel> {
        val list = mutableListOf<EventViewModel>()

        orderViewModel = obtainViewModel(OrderViewModel::class.java)
        list.add(orderViewModel)

        // Reply to the pay button's request. An ok result that still needs payment queries the
        // order status with the currently selected payType. An ok result without payment goes
        // straight to the result screen. Otherwise the button is re-enabled and a dialog closes
        // the screen once it is acknowledged.
        orderViewModel.msg.observe(this, Observer { m ->
            if (m.result) {
                if (m.needPay) {
                    val orderId = orderDetail?.order?.id
                    payViewModel.queryOrder(orderId!!, payType, "APP")
                } else {
                    val orderId = orderDetail?.order?.id
                    val intent = Intent(this, PayResultActivity::class.java)
                    intent.putExtra("order_id", orderId)
                    startActivity(intent)
                    finish()
                }
            } else {
                pay_order_button.isEnabled = true
                getActivityContext()
                AlertDialog.Builder(this).let {
                    it.setMessage("${m.msg}")
                    it.setPositiveButton("知道了") { _, _ ->
                        finish()
                    }
                    it.create().show()
                }
            }
        })

        // Re-enabling the button lets the user tap again after a request error.
        orderViewModel.error.observe(this, Observer { e ->
            pay_order_button.isEnabled = true
            ToastUtils.showToast("${e.message}")
        })

        payViewModel = obtainViewModel(PaymentViewModel::class.java)
        list.add(payViewModel)

        // The answer to a status query decides the next step: SUCCESS shows the result screen,
        // FAIL either pays or re-queries, and any other status only shows a toast.
        payViewModel.orderQuery.observe(this, Observer { query ->
            when (query.orderPayStatus) {
                "SUCCESS" -> {
                    val intent = Intent(this, PayResultActivity::class.java)
                    intent.putExtra("order_id", orderDetail?.order?.id)
                    startActivity(intent)
                    finish()
                }
                "FAIL" -> {
                    // This branch runs once Alipay has reported success but the server still
                    // answers FAIL, so the order is queried again instead of paid again.
                    // retryCount starts at 20 and drops after each repeat. At 1 the query is sent
                    // and the count becomes 0, so the next FAIL sends the user to the order list,
                    // after at most 20 repeats.
                    if (payProcessed) {
                        payProcessed = true
                        if (retryCount <= 0) {
                            ToastUtils.showToast("查询到订单状态还是未支付状态")
                            startActivity(Intent(this, OrderListActivity::class.java))
                            finish()
                            return@Observer
                        }
                        payViewModel.queryOrder(orderDetail?.order?.id!!, "ALIPAY", "APP")
                        retryCount--
                        return@Observer
                    }

                    // No payment has been made yet, so one is started for the selected provider,
                    // with the first order item's name as the subject. A missing order id, item
                    // name or price throws at the !!.
                    when (payType) {
                        "ALIPAY" -> {
                            payViewModel.createOrder(
                                orderId = query.orderId!!,
                                payType = payType,
                                subject = orderDetail?.orderItems?.get(0)?.itemName!!,
                                totalPrice = orderDetail?.order?.totalPrice!!,
                                tradeType = "APP"
                            )
                        }
                        "WXPAY" -> {
                            payViewModel.requestWxPay(
                                orderId = query.orderId!!,
                                payType = payType,
                                subject = orderDetail?.orderItems?.get(0)?.itemName!!,
                                totalPrice = orderDetail?.order?.totalPrice!!,
                                tradeType = "APP"
                            )
                        }
                        else -> {
                            ToastUtils.showToast("查询到未知支付方式${payType}")
                        }
                    }
                }
                else -> {
                    ToastUtils.showToast("查询到未知订单状态${query.orderPayStatus}")
                }
            }
        })

        // PayTask.payV2 blocks until Alipay finishes, so it runs on a new thread. Its result map
        // is handed to payHandler, which reads it on the main thread.
        payViewModel.payResult.observe(this, Observer { content ->
            val runnable = Runnable {
                val alipay = PayTask(this)
                val result = alipay.payV2(content, true)
                val msg = Message()
                msg.what = payMessageWhat
                msg.obj = result
                payHandler.sendMessage(msg)
            }

            val payThread = Thread(runnable)
            payThread.start()
        })

        // Copies the server's payment fields one by one into a PayReq and attaches the order id as
        // extData.
        payViewModel.wxPayParam.observe(this, Observer { pay ->
            val request = PayReq()
            request.appId = pay.appid
            request.partnerId = pay.partnerid
            request.prepayId = pay.prepayid
            request.packageValue = pay.`package`
            request.nonceStr = pay.noncestr
            request.timeStamp = pay.timestamp
            request.sign = pay.sign
            request.extData = orderDetail?.order?.id

            wxApi?.sendReq(request)
        })

        payViewModel.payError.observe(this, Observer { e ->
            pay_order_button.isEnabled = true
            ToastUtils.showToast("${e.message}")
        })

        return list
    }

    /**
     * Fills the screen from detail and installs the pay button handler. Each section is skipped
     * when its part of the detail is null.
     */
    fun bindOrderDetail(detail: OrderDetail) {

        detail.activity?.activity?.let {
            if (it.coverUrl.isNullOrBlank()) {
                cover_image.setImageResource(R.drawable.shap_default_bg)
            } else {
                getActivityContext()
                val coverWidth = DensityUtils.dp2px(this, 81f)
                getActivityContext()
                val coverHeight = DensityUtils.dp2px(this, 108f)
                // Width comes before height, e.g. at density 3 this is "243x324". The same string
                // is passed as both size arguments.
                val size = "${coverWidth}x${coverHeight}"

                val request = Picasso.get().load(buildImageUrl(it.coverUrl!!, size, size))
                getActivityContext()
                // The corner radius is 8 dp, for example 24 px at density 3.
                request.transform(RoundedCornersTransform(DensityUtils.dp2px(this, 8f)))
                request.into(cover_image)
            }

            activity_name_text.text = it.name
            time_text.text = "时间：${DateUtils.formatDateRange(it.beginTime, it.endTime, true)}"
        }

        detail.activity?.venue?.let {
            city_name_text.text = "城市：${it.city}"
            venue_name_text.text = "地点：${it.name}"
        }

        detail.orderItems?.let {
            if (it.isNotEmpty()) {
                // Only the first item's price and count are shown, even when the order has several
                // items.
                val item = detail.orderItems?.get(0)
                price_text.text = "商品单价：¥${item?.itemPrice}"
                count_text.text = "购买数量：x ${item?.itemCount}"
            }
        }

        detail.order?.let {
            user_name_text.text = "姓名：${it.userName}"
            user_mobile_text.text = "手机号：${it.userPhone}"

            // useCoupon equal to 1 shows the first coupon's name with the discount. Any other
            // value hides the line.
            if (it.useCoupon == 1) {
                coupon_info_text.visibility = View.VISIBLE
                coupon_info_text.text =
                    "使用 ${detail.useCoupons?.get(0)?.couponTemplate?.couponName}：-¥${it.couponPrice}"
            } else {
                coupon_info_text.visibility = View.GONE
            }

            total_price_text.text = "¥${it.totalPrice}"

            pay_order_button.text = "确定支付 ¥ ${it.totalPrice}"
        }

        user_agreement_text.setOnClickListener {
            val intent = Intent(this, ShowLinkActivity::class.java)
            intent.putExtra("title", "示例交易服务协议")
            intent.putExtra("link", detail.agreementUrl)
            startActivity(intent)
        }

        // payType keeps its default "WXPAY" when the order has none. Any value other than "WXPAY"
        // checks the Alipay option.
        detail.order?.payType?.let {
            payType = it
        }

        if (payType == "WXPAY") {
            wx_pay.isChecked = true
            ali_pay.isChecked = false
        } else {
            wx_pay.isChecked = false
            ali_pay.isChecked = true
        }

        // Any checked option other than wx_pay maps to "ALIPAY".
        pay_group.setOnCheckedChangeListener { _, checkedId ->
            payType = if (checkedId == R.id.wx_pay) {
                "WXPAY"
            } else {
                "ALIPAY"
            }
        }

        if (detail.needPay) {
            pay_label_text.visibility = View.VISIBLE
            pay_group.visibility = View.VISIBLE
            pay_group_dash_line.visibility = View.VISIBLE
        } else {
            pay_label_text.visibility = View.GONE
            pay_group.visibility = View.GONE
            pay_group_dash_line.visibility = View.INVISIBLE
        }

        // Disabling the button blocks repeat taps. The error and failure paths that keep this
        // screen open turn it back on.
        pay_order_button.setOnClickListener {

            pay_order_button.isEnabled = false
            orderViewModel.cancelOrder(orderId = detail.order?.id!!)
        }

    }

    var payType: String = "WXPAY"

    /**
     * Set only after Alipay reports success. It switches a FAIL answer from starting a payment to
     * repeating the query.
     */
    var payProcessed = false  // 已经支付过了
    private val payMessageWhat = 1
    /**
     * Number of repeat queries still allowed while a paid order is not yet confirmed.
     */
    private var retryCount = 20

    lateinit var payViewModel: PaymentViewModel

    /**
     * The no-argument Handler constructor runs while the activity is being constructed on the main
     * thread, so it binds to the main looper and its callback can touch views.
     */
    @SuppressLint("HandlerLeak")
    private val payHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                payMessageWhat -> {
                    @Suppress("UNCHECKED_CAST") val map = msg.obj as Map<String, String>
                    val payResult = PayResult(map)
                    val resultInfo = payResult.result
                    val resultStatus = payResult.resultStatus
                    Logger2.log(resultInfo)
                    // Only resultStatus "9000" counts as paid. It marks payProcessed and asks the
                    // server to confirm. Any other status shows the result text as a failure.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        payProcessed = true
                        payViewModel.queryOrder(orderDetail?.order?.id!!, payType, "APP")
                    } else {
                        ToastUtils.showToast("支付失败:${resultInfo}")
                        // Same routing as paySuccessEvent: a first visit goes to the order list,
                        // otherwise the user can retry from this screen.
                        if (isFirst) {
                            getActivityContext()
                            startActivity(Intent(this@PayOrderActivity, OrderListActivity::class.java))
                            finish()
                        } else
                            pay_order_button.isEnabled = true
                    }
                }
                else -> {
                }
            }
        }
    }

    var wxApi: IWXAPI? = null

    private fun getActivityContext() = this

    /**
     * Delivered on the main thread. It routes by isFirst exactly like the Alipay failure branch
     * and starts no status query.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun paySuccessEvent(event: PaySuccessEvent) {
        if (isFirst) {
            getActivityContext()
            startActivity(Intent(this, OrderListActivity::class.java))
            finish()
        } else
            pay_order_button.isEnabled = true
    }

}
