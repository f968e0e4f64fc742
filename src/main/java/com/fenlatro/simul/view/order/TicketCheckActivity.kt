package com.fenlatro.simul.view.order

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import app.core.viewmodel.EventViewModel
import app.event.ContinueCheckEvent
import app.share.dialog.TicketCheckDialog
import app.util.ToastUtils
import app.viewmodel.BoxOfficeViewModel
import com.alibaba.fastjson.JSON
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Door check for artist/venue/brand accounts (ProfileFragment, after the camera permission):
 * scans a buyer's e-ticket code, checks it in through BoxOfficeViewModel.checkInTicket and shows
 * the answer in TicketCheckDialog, whose "continue" (ContinueCheckEvent) scans the next one.
 * The code is read as JSON carrying "activityId" and "ticketNo", the two values the check needs.
 */
class TicketCheckActivity : BaseActivity() {

    private lateinit var ticketViewModel: BoxOfficeViewModel
    private lateinit var barcodeView: DecoratedBarcodeView

    override fun getViewModelList(): List<EventViewModel> {
        ticketViewModel = obtainViewModel(BoxOfficeViewModel::class.java)
        ticketViewModel.ticketCheckInfo.observe(this, Observer {
            TicketCheckDialog.newInstance(it).show(supportFragmentManager, "ticket_check")
        })
        ticketViewModel.error.observe(this, Observer {
            ToastUtils.showToast(it.message.toString())
            scan()
        })
        return listOf(ticketViewModel)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ticket_check)
        EventBus.getDefault().register(this)
        findViewById<Toolbar>(R.id.tool_bar).run {
            title = "验票"
            setNavigationOnClickListener { finish() }
        }
        barcodeView = findViewById(R.id.barcode_view)
        scan()
    }

    override fun onResume() {
        super.onResume()
        barcodeView.resume()
    }

    override fun onPause() {
        super.onPause()
        barcodeView.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    private fun scan() {
        barcodeView.decodeSingle { result -> onScanned(result.text) }
    }

    fun onScanned(text: String?) {
        val code = try {
            JSON.parseObject(text)
        } catch (e: Exception) {
            null
        }
        val activityId = code?.getString("activityId")
        val ticketNo = code?.getString("ticketNo")
        if (activityId.isNullOrBlank() || ticketNo.isNullOrBlank()) {
            ToastUtils.showToast("无法识别的电子票")
            scan()
            return
        }
        ticketViewModel.checkInTicket(activityId, ticketNo)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun continueCheckEvent(event: ContinueCheckEvent) {
        scan()
    }
}
