/*
 * Shows the ticket options of one activity in a list and lets the user pick one that is on sale.
 * The pick is posted over EventBus and the dialog closes. newInstance passes the starting
 * TicketInfo and preselected ticket as arguments. onViewCreated fills the adapter and asks
 * BoxOfficeViewModel for fresh info, and the observer then replaces ticketInfo and refills the
 * list. A Timer ticks each second on its own thread and watches the earliest NOTSALE ticket. From
 * 30 seconds before that ticket's beginTime, it posts to a main-thread Handler that issues another
 * load, with the requested flag stopping loads from piling up while one is pending.
 */
package app.order.list

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.common.arch.mvvm.ApiException
import app.base.BaseViewFragment
import app.core.viewmodel.EventViewModel
import app.event.TicketSelectEvent
import app.activity.detail.TicketAdapter
import app.util.ToastUtils
import app.viewmodel.BoxOfficeViewModel
import app.viewmodel.ShareViewModel
import com.fenlatro.simul.R
import com.fenlatro.simul.model.Msg
import com.fenlatro.simul.model.TicketInfo
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import com.orhanobut.logger.Logger
import java.util.Timer
import java.util.TimerTask
import org.greenrobot.eventbus.EventBus

class TicketDialog : BaseViewFragment() {
    private var adapter: TicketAdapter? = null
    private lateinit var ticketViewModel: BoxOfficeViewModel
    private lateinit var stViewModel: ShareViewModel
    @Volatile
    private var ticketInfo: TicketInfo? = null
    private var selectedTicket: TicketInfo.SimulTicketEntity? = null
    private val refreshTimer: Timer = Timer()//刷新计时器
    /**
     * True from the moment a load is issued until its result or error arrives; the Timer reads it
     * to skip sending another reload.
     */
    @Volatile
    private var requested : Boolean = false
    /**
     * Built with the no-argument constructor while the fragment is created, so it runs on the main
     * looper. Any message reloads the current activity id and does nothing if that id is null or
     * blank.
     */
    private val refreshHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            val id = ticketInfo?.activity?.activity?.id
            if (id.isNullOrBlank()) return
            ticketViewModel.loadTicketInfo(true, id)
            requested = true
        }
    }

    /**
     * Sorts ascending by beginTime, so index 0 of the sorted list is the ticket whose sale opens
     * first.
     */
    class BeginTimeComparator : Comparator<TicketInfo.SimulTicketEntity> {
        override fun compare(o1: TicketInfo.SimulTicketEntity, o2: TicketInfo.SimulTicketEntity): Int {
            return compareValues(o1.simulTicket?.beginTime, o2.simulTicket?.beginTime)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.apply {
            // The keys must match the ones written in newInstance.
            ticketInfo = getParcelable("ticket_info")
            selectedTicket = getParcelable("selected_ticket_info")
        }
        // First run after 1000 ms, then every 1000 ms, on the Timer's background thread. Each run
        // reads whatever ticketInfo the latest load stored.
        refreshTimer.schedule(object : TimerTask() {
            override fun run() {
                val tickets = ticketInfo?.simulTickets

                var notStartingTicket = if (ticketInfo == null || tickets == null) {
                    null
                } else {
                     tickets.filter { it -> it.status == "NOTSALE" }
                }
                notStartingTicket = notStartingTicket?.sortedWith(BeginTimeComparator())
                // Once there is no NOTSALE ticket, the Timer is cancelled for good. A cancelled
                // java.util.Timer cannot be scheduled again, so polling stays off even if later
                // data brings such tickets back.
                if (notStartingTicket == null || notStartingTicket.isEmpty()) {
                    Logger.d("没有未开始的票！取消刷票任务")
                    refreshTimer.cancel()
                } else {
                    Logger.d("有${notStartingTicket.size}种未开始的票！")
                    //监控一张就好
                    val ticket = notStartingTicket[0]
                    // Converts both times to seconds. Example: with beginTime 100000 ms the limit
                    // is 100 − 30 = 70, so reloads start once now reaches 70 s.
                    val now = System.currentTimeMillis() / 1000.0
                    if (now >= (ticket.simulTicket?.beginTime!!/1000.0 - 30)) {
                        //距开售不足30秒
                        Logger.d("要开始啦，赶紧刷票啦！")
                        if(!requested){
                            // The load is handed to the main thread through the Handler instead of
                            // being called from the Timer thread.
                            refreshHandler.sendEmptyMessage(0)
                        }
                    } else {
                        Logger.d("还早着呢，等等再刷票吧！")
                    }
                }
            }
        }, 1000, 1000)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_ticket_select, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops any pending reload and stops the Timer, so no load is started after the fragment
        // is gone.
        refreshHandler.removeMessages(0)
        refreshTimer.cancel()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.recycler_view).apply {
            layoutManager = LinearLayoutManager(getContext2())
            val divider = DividerItemDecoration(getContext2(), LinearLayoutManager.VERTICAL)
            divider.setDrawable(ContextCompat.getDrawable(getContext2(), R.drawable.list_divider_tiny)!!)
            requireView().findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(divider)
            // Only ONSALE and SALELIMITED post a TicketSelectEvent with code 0 and close the
            // dialog. Every other status only shows a toast, and an unknown status shows its raw
            // text.
            this@TicketDialog.adapter = TicketAdapter(getContext2(), object : TicketAdapter.OnTicketClickListener {
                override fun onTicketClick(ticket: TicketInfo.SimulTicketEntity) {
                    when (ticket.status) {
                        "NOTSALE" -> {
                            ToastUtils.showToast("未开售")
                        }
                        "ONSALE", "SALELIMITED" -> {
                            EventBus.getDefault().post(TicketSelectEvent(0, ticket, null))
                            dismiss()
                        }
                        "TEMPSOLDOUT" -> {
                            ToastUtils.showToast("暂无库存，试试刷新捡漏✨")
                        }
                        "SOLDOUT" -> {
                            ToastUtils.showToast("已售罄")
                        }
                        "HALTSALE" -> {
                            // 停售
                            ToastUtils.showToast("已停售")
                        }
                        else -> {
                            ToastUtils.showToast(ticket.status.toString())
                        }
                    }
                }
            })
            requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = this@TicketDialog.adapter
            // Shows the tickets passed in the arguments right away, before any fresh data arrives.
            this@TicketDialog.adapter!!.setTickets(ticketInfo?.simulTickets!!, selectedTicket!!)
            // With no activity id, the first load is skipped, and the Handler returns early for
            // the same reason, so the Timer never reloads either.
            if (ticketInfo?.activity?.activity?.id.isNullOrBlank()) {
                ToastUtils.showToast("活动id缺失")
                return
            }
            ticketViewModel.loadTicketInfo(true, ticketInfo?.activity?.activity?.id!!)
            requested = true;
        }
    }

    /**
     * Creates both view models and binds their observers to this fragment's lifecycle. It returns
     * them in a list.
     */
    override fun getViewModelList(): MutableList<EventViewModel>? {
        val viewModels: MutableList<EventViewModel> = ArrayList()
        stViewModel = this.getViewModel(ShareViewModel::class.java)
        viewModels.add(stViewModel)
        stViewModel.shareMsg.observe(this, MsgObserver)
        stViewModel.error.observe(this, ErrorObserver)
        ticketViewModel = this.getViewModel(BoxOfficeViewModel::class.java)
        viewModels.add(ticketViewModel)
        // Clears requested and stores the new info, so the next Timer tick works on fresh
        // statuses. A ticket that turned ONSALE drops out of the NOTSALE filter.
        ticketViewModel.ticketInfo.observe(this, object : Observer<TicketInfo> {
            override fun onChanged(ticketInfo: TicketInfo?) {
                requested = false
                this@TicketDialog.ticketInfo = ticketInfo
                adapter?.apply {
                    setTickets(this@TicketDialog.ticketInfo?.simulTickets!!, selectedTicket!!)
                }
            }
        })
        ticketViewModel.error.observe(this, object : Observer<ApiException> {
            override fun onChanged(t: ApiException) {
                // Clearing the flag lets the next Timer tick try the load again after a failure.
                requested = false
                ToastUtils.showToast(t.message.toString())
            }
        })
        return viewModels
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Only logs the shared message text.
     */
    private object MsgObserver : Observer<Msg> {
        override fun onChanged(msg: Msg) {
            Logger.d(msg.msg)
        }
    }

    private object ErrorObserver : Observer<ApiException> {
        override fun onChanged(e: ApiException) {
            Logger.d(e.message)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(ticketInfo: TicketInfo, ticket: TicketInfo.SimulTicketEntity?): TicketDialog {
            val fragment = TicketDialog()
            val bundle = Bundle()
            bundle.putParcelable("ticket_info", ticketInfo)
            bundle.putParcelable("selected_ticket_info", ticket)
            fragment.arguments = bundle
            return fragment
        }
    }
}
