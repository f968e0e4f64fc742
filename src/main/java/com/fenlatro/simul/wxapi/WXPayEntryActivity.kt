/*
 * Receives WeChat payment results from the WeChat open SDK and confirms them by querying the order
 * before leaving the screen. onCreate and onNewIntent pass the intent to the SDK, which calls back
 * onResp. On a successful payment, onResp reads the order id from the response's extData and asks
 * PaymentViewModel to query the order. The orderQuery observer set up in getViewModelList queries
 * again while the status is not SUCCESS, up to retryCount times, then opens either the result page
 * or the order list. Failure, cancel and unknown codes post PaySuccessEvent and close the screen.
 */
package com.fenlatro.simul.wxapi

import android.content.Intent
import android.os.Bundle
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.OrderQuery
import com.fenlatro.simul.view.order.OrderListActivity
import com.fenlatro.simul.view.order.PayResultActivity
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import androidx.lifecycle.Observer
import app.util.log.Logger2.error as loge
import app.event.PaySuccessEvent
import app.util.ToastUtils
import app.viewmodel.PaymentViewModel
import app.core.viewmodel.EventViewModel
import org.greenrobot.eventbus.EventBus

class WXPayEntryActivity : BaseActivity(), IWXAPIEventHandler {
    lateinit var api: IWXAPI

    var orderId: String? = null

    lateinit var payViewModel: PaymentViewModel

    /**
     * Number of queries left after the first one. Each non-SUCCESS status uses one, so with 20 the
     * order is queried at most 21 times before giving up.
     */
    var retryCount: Int = 20

    override fun getViewModelList(): MutableList<EventViewModel> {
        val viewModels = mutableListOf<EventViewModel>()
        // payViewModel is assigned only here, and onResp calls queryOrder on it, so this must have
        // run before a successful payment callback arrives.
        payViewModel = obtainViewModel(PaymentViewModel::class.java)
        viewModels.add(payViewModel)
        payViewModel.orderQuery.observe(this, Observer<OrderQuery> {
            if (it.orderPayStatus == "SUCCESS") {
                // A SUCCESS status with no order id is ignored, and the screen neither navigates
                // nor finishes.
                if (orderId != null) {
                    //支付成功，跳转
                    EventBus.getDefault().post(PaySuccessEvent(0, null))
                    startActivity(Intent(this, PayResultActivity::class.java).apply {
                        putExtra("order_id", orderId)
                    })
                    finish()
                }
            } else {
                //支付中
                if (retryCount <= 0) {
                    ToastUtils.showToast("查询到订单状态还是未支付状态")
                    startActivity(Intent(this, OrderListActivity::class.java))
                    finish()
                } else {
                    // Each pending status issues another query, whose result comes back into this
                    // observer. The count drops only after the query is issued.
                    payViewModel.queryOrder(orderId!!, "WXPAY", "APP")
                    retryCount--
                }
            }
        })
        payViewModel.payError.observe(this, PayErrorObserver)
        return viewModels
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false)
        try {
            // handleIntent reads the launch intent and, when it carries a response, calls onResp
            // on this handler.
            val result: Boolean = api.handleIntent(intent, this)
            loge("result--->$result")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return the newest delivery before the SDK handles it.
        setIntent(intent)
        try {
            val result: Boolean = api.handleIntent(intent, this)
            loge("result--->$result")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onResp(baseResp: BaseResp) {
        loge("errCode:" + baseResp.errCode + "---errStr:" + baseResp.errStr + "---type:" + baseResp.type)
        if (baseResp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            if (baseResp is PayResp) {
                // extData is read as the order id. For other response types, orderId keeps
                // whatever value it had before.
                orderId = baseResp.extData
                loge("orderId : $orderId")
            }
            when (baseResp.errCode) {
                BaseResp.ErrCode.ERR_OK -> {
                    //支付成功
                    if (orderId != null) {
                        // The payment is confirmed with queryOrder rather than taken from the
                        // client result alone. Navigation then happens in the orderQuery observer.
                        payViewModel.queryOrder(orderId!!, "WXPAY", "APP")
                    } else {
                        ToastUtils.showToast("订单号为空")
                    }
                }
                BaseResp.ErrCode.ERR_COMM -> {
                    //支付失败
                    ToastUtils.showToast("支付失败，请检查配置")
                    // PaySuccessEvent is posted on failure, cancel and unknown codes too, with the
                    // same arguments as on success.
                    EventBus.getDefault().post(PaySuccessEvent(0, null))
                    finish()
                }
                BaseResp.ErrCode.ERR_USER_CANCEL -> {
                    //取消支付
                    ToastUtils.showToast("取消支付")
                    EventBus.getDefault().post(PaySuccessEvent(0, null))
                    finish()
                }
                else -> {
                    ToastUtils.showToast("未知错误 ${baseResp.errCode}")
                    EventBus.getDefault().post(PaySuccessEvent(0, null))
                    finish()
                }
            }
        }
    }

    /**
     * Requests from WeChat are ignored; only responses are acted on.
     */
    override fun onReq(baseReq: BaseReq) {
    }
}
