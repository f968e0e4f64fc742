/*
 * Shows one user's orders with a given status as a paged list, with swipe-to-refresh and load-more
 * when the user scrolls to the end. loadOrders asks OrderViewModel for a page, and the orders
 * observer either replaces or extends the adapter's data. The loading and scrollingDown flags
 * decide when another page may be requested. For the NOTPAY status, countdown events trigger a
 * reload of one order's detail, which is then patched into the adapter. A buy-again tap goes
 * through BoxOfficeViewModel, and its ticketInfo observer decides whether to open the trade
 * screen.
 */
package app.order.list

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.common.arch.mvvm.ApiException
import app.base.BaseAndroidXFragment
import app.core.viewmodel.EventViewModel
import app.event.OrderCountdownOverEvent
import app.order.adapter.OrderAdapter
import app.util.DimenUtils
import app.util.ToastUtils
import app.viewmodel.BoxOfficeViewModel
import app.viewmodel.OrderViewModel
import com.fenlatro.simul.R
import com.fenlatro.simul.model.OrderDetail
import com.fenlatro.simul.view.order.OrderDetailActivity
import com.fenlatro.simul.view.order.PayOrderActivity
import com.fenlatro.simul.view.order.PigeonOrdersActivity
import com.fenlatro.simul.view.order.RefundTicketDetailActivity
import com.fenlatro.simul.view.order.TicketDetailActivity
import com.fenlatro.simul.view.order.TicketTradeActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class OrderListFragment : BaseAndroidXFragment() {

    //当前用户的id
    private var userId: String? = null
    /**
     * Used as the list query filter and passed to the adapter and to the ticket and refund
     * screens; loadOrders and onViewCreated need it to be non-null, so the fragment must be
     * created with arguments from newInstance.
     */
    private var status: String? = null
    /**
     * newInstance stores it only when it is non-zero, and getInt returns 0 for a missing key, so
     * the default stays 0.
     */
    private var pigeonCount = 0
    private var adapter: OrderAdapter? = null
    private var layoutManager: LinearLayoutManager? = null
    private lateinit var orderViewModel: OrderViewModel
    private lateinit var ticketViewModel: BoxOfficeViewModel
    /**
     * Set to true by loadOrders and cleared only by the orders or error observer, so the scroll
     * listener cannot start a second load-more while one is still running.
     */
    private var loading = false
    /**
     * Direction of the most recent scroll; without it, settling at the bottom after scrolling
     * upward would also request another page.
     */
    private var scrollingDown = false
    /**
     * Lets only one countdown-triggered detail reload run at a time; the orderDetail and error
     * observers clear it again.
     */
    private var countDownOver = false

    /**
     * The spinner is shown only for a full reload, because the orders observer treats a visible
     * spinner as the signal to clear the old items before appending. A load-more must therefore
     * leave it off.
     */
    private fun loadOrders(isLoadMore: Boolean) {
        loading = true
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing =
            !isLoadMore
        orderViewModel.loadOrderList(isLoadMore, userId!!, status!!)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_order_list, container, false)
    }

    private val scrollListener = object : RecyclerView.OnScrollListener() {

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            when (newState) {
                RecyclerView.SCROLL_STATE_IDLE -> {
                    // Assigned in onViewCreated before this listener is attached, so the non-null
                    // assertion holds.
                    val layoutManager = layoutManager!!
                    val lastVisibleItemPosition =
                        layoutManager.findLastCompletelyVisibleItemPosition()
                    // Example: with 10 items, the last page is reached when index 9 is fully
                    // visible after a downward scroll.
                    if (lastVisibleItemPosition == layoutManager.itemCount - 1 && scrollingDown) {
                        //加载更多
                        if (orderViewModel.pageInfo == null
                            || orderViewModel.pageInfo!!.hasNextPage != 1
                        ) {
                            ToastUtils.showToast("全部加载完了")
                        } else {
                            if (!loading)
                                loadOrders(true)
                        }
                    }
                }
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // A positive dy means the content moved toward its end.
            scrollingDown = dy > 0
        }
    }

    private val orderListener = object : OrderAdapter.OrderActionListener {
        override fun onOrderClick(position: Int, orderDetail: OrderDetail) {
            //进入订单详情页面
            startActivity(Intent(activity, OrderDetailActivity::class.java).apply {
                putExtra("order_id", orderDetail.order?.id)
            })
        }

        override fun onBuyAgainClick(position: Int, orderDetail: OrderDetail) {
            //需要先获取当前节目单的信息
            val activityId = orderDetail.activity?.activity?.id
            // The result arrives in the ticketInfo observer; the tapped activity id must exist, or
            // this call throws.
            ticketViewModel.loadTicketInfo(false, activityId!!)
        }

        override fun onPayClick(position: Int, orderDetail: OrderDetail) {
            startActivity(Intent(activity, PayOrderActivity::class.java).apply {
                putExtra("order_detail", orderDetail)
                putExtra("is_first", false)
            })
        }

        override fun onCheckInClick(position: Int, orderDetail: OrderDetail) {
            startActivity(Intent(activity, TicketDetailActivity::class.java).apply {
                putExtra("status", status)
                putExtra("order_detail", orderDetail)
            })
        }

        override fun onRefundDetailClick(position: Int, orderDetail: OrderDetail) {
            startActivity(Intent(activity, RefundTicketDetailActivity::class.java).apply {
                putExtra("status", status)
                putExtra("order_detail", orderDetail)
            })
        }

        override fun onPigeonClick() {
            startActivity(Intent(activity, PigeonOrdersActivity::class.java))
        }

    }

    /**
     * Delivered on the main thread, and only while registered, which happens in onCreate for
     * NOTPAY lists.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun countDownOverEvent(event: OrderCountdownOverEvent) {
        if (!countDownOver) {
            countDownOver = true
            // A countdown event that arrives while a reload is pending is dropped, not queued.
            orderViewModel.loadOrderDetail(true, event.source!!)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.B011))
        layoutManager = LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.recycler_view).apply {
            layoutManager = this@OrderListFragment.layoutManager
            addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL).apply {
                setDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.line_divider_bg)!!)//这里设置分隔符的样式
            })
            // The new adapter is also kept in the field so that the observers and onDestroy can
            // reach it.
            adapter = OrderAdapter(requireContext(), orderListener, status!!, pigeonCount).apply {
                this@OrderListFragment.adapter = this
            }
            setPadding(
                DimenUtils.dp(14),
                DimenUtils.dp(14),
                DimenUtils.dp(14),
                DimenUtils.dp(14)
            )
            // Lets items scroll through the 14dp padding instead of being cut off at its edge.
            clipToPadding = false
            addOnScrollListener(scrollListener)
        }
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).apply {
            setColorSchemeColors(Color.RED, Color.YELLOW, Color.GREEN)
            setOnRefreshListener {
                loadOrders(false)
            }
        }
        // Runs on every view creation, so a recreated view starts again from a full reload.
        loadOrders(false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the adapter's timers and undoes the EventBus registration made in onCreate; the
        // isRegistered check covers statuses that never registered.
        adapter?.cancelAllTimers()
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this)
    }

    /**
     * Creates both view models, attaches their observers with this fragment as lifecycle owner,
     * and returns them in a list. The observers call requireView, so they depend on the view
     * existing whenever data is emitted.
     */
    override fun getViewModelList(): MutableList<EventViewModel> {
        val list: MutableList<EventViewModel> = ArrayList()
        orderViewModel = getViewModel(OrderViewModel::class.java).apply {
            list.add(this)
            orders.observe(this@OrderListFragment, Observer {
                loading = false
                //判断是否要clear
                val swipeRefreshLayout =
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
                // A visible spinner means a full reload, so old items are cleared; otherwise the
                // page is a load-more and is only appended.
                if (swipeRefreshLayout.isRefreshing) {
                    swipeRefreshLayout.isRefreshing = false
                    adapter?.clear()
                }
                adapter?.appendOrderDetails(it)
                // If the adapter is still empty after appending, the list is hidden and the empty
                // hint is shown instead.
                if (adapter?.itemCount == 0) {
                    requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility =
                        View.GONE
                    requireView().findViewById<TextView>(R.id.empty_tips).visibility = View.VISIBLE
                } else {
                    requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility =
                        View.VISIBLE
                    requireView().findViewById<TextView>(R.id.empty_tips).visibility = View.GONE
                }
            })
            orderDetail.observe(this@OrderListFragment, Observer {
                adapter?.updateOrderState(it)
                // Re-arms the fragment for the next countdown event.
                countDownOver = false
            })
            error.observe(this@OrderListFragment, Observer {
                // Both flags and the spinner are reset so that the user can retry by scrolling or
                // swiping.
                loading = false
                countDownOver = false
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing =
                    false
                ToastUtils.showToast(it.message.toString())
            })
        }
        ticketViewModel = getViewModel(BoxOfficeViewModel::class.java).apply {
            list.add(this)
            ticketInfo.observe(this@OrderListFragment, Observer {
                // A null or empty ticket list ends here with a toast.
                if (it.simulTickets == null || it.simulTickets!!.isEmpty()) {
                    ToastUtils.showToast("暂无票务信息")
                    return@Observer
                }
                // Only the first ticket's remaining count is checked, and the assertion throws if
                // it is missing.
                val remainCount = it.simulTickets!![0]?.simulTicket?.remainCount!!
                if (remainCount > 0) {
                    startActivity(Intent(activity, TicketTradeActivity::class.java).apply {
                        putExtra("ticket_info", it)
                    })
                } else {
                    ToastUtils.showToast("票已售罄啦")
                }
            })
            // Ticket errors only show a toast; they do not touch the list's loading state.
            error.observe(this@OrderListFragment, ErrorObserver)
        }
        return list
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.apply {
            userId = this.getString("user_id")
            status = this.getString("status")
            pigeonCount = this.getInt("pigeonCount")
        }
        // Only NOTPAY lists subscribe to countdown events.
        if (status == "NOTPAY")
            EventBus.getDefault().register(this)
    }

    companion object {
        fun newInstance(userId: String, status: String, pigeonCount: Int=0) = OrderListFragment().apply {
            arguments = Bundle().apply {
                putString("user_id", userId)
                putString("status", status)
                if(pigeonCount!=0)
                    putInt("pigeonCount",pigeonCount)
            }
        }
    }

    /**
     * A stateless singleton that holds no fragment reference, so one instance can be shared by
     * every observer.
     */
    object ErrorObserver : Observer<ApiException> {

        override fun onChanged(e: ApiException) {
            ToastUtils.showToast(e.message.toString())
        }
    }
}
