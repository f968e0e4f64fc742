/*
 * Cycles between the scanner and BoxOfficeViewModel. Picking an enabled activity opens the
 * scanner, and the scanned code is sent with that activity's id. The answer opens a dialog, and
 * either continuing from the dialog or any error reopens the scanner. The scanning flag makes each
 * opening of the scanner send at most one code. The activity is registered on EventBus from
 * onCreate to onDestroy so that it can receive ContinueCheckEvent.
 */
package com.fenlatro.simul.view.order

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.checkin.list.CheckInAdapter
import app.core.viewmodel.EventViewModel
import app.event.ContinueCheckEvent
import app.share.dialog.TicketCheckDialog
import app.util.ToastUtils
import app.viewmodel.BoxOfficeViewModel
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.CheckInActivity
import com.google.zxing.integration.android.IntentIntegrator
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 验票：选择开启了验票的活动，扫描购票人的票码交给服务端核验，结果在 TicketCheckDialog 中显示；
 * 对话框的"继续验票"（ContinueCheckEvent）后接着扫下一张。扫码器是 zxing 的 CaptureActivity，读到的票码经
 * onActivityResult 交给 onCodeScanned。
 * ProfileFragment 在取得相机权限后打开本页。
 */
class TicketCheckActivity : BaseActivity() {
    private lateinit var boxOfficeViewModel: BoxOfficeViewModel
    private lateinit var checkInAdapter: CheckInAdapter
    /**
     * The activity chosen last; null until a tap on an enabled entry.
     */
    private var checkInActivity: CheckInActivity? = null
    /**
     * True from the scanner's launch until the first code is sent.
     */
    private var scanning = false

    override fun getViewModelList(): List<EventViewModel> {
        boxOfficeViewModel = obtainViewModel(BoxOfficeViewModel::class.java)
        // Each load appends to the adapter rather than replacing its items.
        boxOfficeViewModel.checkInList.observe(this, Observer { checkInAdapter.addItems(it) })
        boxOfficeViewModel.ticketCheckInfo.observe(this, Observer {
            TicketCheckDialog.newInstance(it).show(supportFragmentManager, "ticket_check")
        })
        // A failed check reopens the scanner at once, so the next ticket can be scanned after the
        // toast.
        boxOfficeViewModel.error.observe(this, Observer {
            scanNext()
            ToastUtils.showToast(it.message.toString())
        })
        return listOf(boxOfficeViewModel)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ticket_check)
        EventBus.getDefault().register(this)
        findViewById<Toolbar>(R.id.tool_bar).run {
            title = "验票"
            setNavigationOnClickListener { finish() }
        }
        checkInAdapter = CheckInAdapter(this, object : CheckInAdapter.OnItemClickListener {
            override fun onItemClick(position: Int, checkInActivity: CheckInActivity) {
                // A disabled entry leaves any earlier choice unchanged.
                if (!checkInActivity.enableCheckin) {
                    ToastUtils.showToast("该活动未开启验票")
                    return
                }
                this@TicketCheckActivity.checkInActivity = checkInActivity
                scanNext()
                findViewById<TextView>(R.id.scan_tips_text).text =
                    "请扫描购票二维码：${checkInActivity.activity?.activity?.name}"
            }
        })
        findViewById<RecyclerView>(R.id.recycler_view).run {
            layoutManager = LinearLayoutManager(this@TicketCheckActivity)
            adapter = checkInAdapter
        }
        // Called after the adapter is created, because the checkInList observer adds to it.
        boxOfficeViewModel.loadCheckInActivities(false)
    }

    /** 选好活动后（以及可以送检下一张时）打开扫码器，读到的票码作为 activity result 送回。 */
    private fun scanNext() {
        // Cleared when no activity has been chosen, so an error before any choice opens nothing.
        scanning = checkInActivity != null
        if (scanning) IntentIntegrator(this).initiateScan()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // parseActivityResult answers null for other request codes, and contents is null when the
        // scan is cancelled. In both cases nothing is sent, and scanning keeps its value.
        IntentIntegrator.parseActivityResult(requestCode, resultCode, data)?.contents?.let { onCodeScanned(it) }
    }

    /** 扫码器读到一个票码；上一张的结果还在显示时不再送检。 */
    fun onCodeScanned(code: String) {
        val activityId = checkInActivity?.activity?.activity?.id
        if (activityId == null) {
            ToastUtils.showToast("请先选择验票的活动")
            return
        }
        // A code arriving while a result is still pending is dropped, because scanning is only set
        // again by scanNext.
        if (!scanning) return
        scanning = false
        boxOfficeViewModel.checkInTicket(activityId, code)
    }

    /**
     * Delivered on the main thread, since scanNext starts an activity.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onContinueCheck(event: ContinueCheckEvent) {
        scanNext()
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }
}
