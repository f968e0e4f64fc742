/*
 * Shows the user's orders as tabs over a ViewPager, with one OrderListFragment for each order
 * status. onCreate registers with EventBus, sets up the toolbar and asks OrderViewModel to load
 * the status counts. Each St that arrives through the view model's st LiveData goes to
 * refreshTabs, which rebuilds the tabs, fragments and adapter from scratch. Check-in and payment
 * events, and onNewIntent, reload the counts and so trigger another rebuild. selectedTab carries
 * the chosen tab from one rebuild to the next.
 */
package com.fenlatro.simul.view.order

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.google.android.material.tabs.TabLayout
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.St
import com.fenlatro.simul.view.coupon.CouponsActivity

import androidx.core.content.ContextCompat

import app.core.viewmodel.EventViewModel
import app.event.CheckInTicketEvent
import app.event.PaySuccessEvent
import app.order.list.OrderListFragment
import app.storage.LoginAccountPrefs
import app.util.ToastUtils
import app.viewmodel.OrderViewModel
import share.ShareFragmentPagerAdapter

import kotlinx.android.synthetic.main.act_order_list.*

import org.greenrobot.eventbus.EventBus

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class OrderListActivity : BaseActivity() {

    /**
     * Assigned only in getViewModelList, so that must run before onCreate calls loadStatus, or the
     * lateinit access throws.
     */
    private lateinit var orderViewModel: OrderViewModel

    lateinit var pageAdapter: ShareFragmentPagerAdapter
    lateinit var fragments: Array<Fragment>

    /**
     * Index into the current tab list; it starts at 0, the unpaid tab.
     */
    private var selectedTab = 0

    /**
     * Runs on the main thread because the resulting LiveData update rebuilds views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun checkTicketEvent(checkInTicketEvent: CheckInTicketEvent) {
        orderViewModel.loadStatus()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun paySuccessEvent(event: PaySuccessEvent) {
        //刷新状态
        orderViewModel.loadStatus()
    }

    /**
     * Creates the view model, registers the observers and returns it in a one-element list.
     */
    override fun getViewModelList(): List<EventViewModel> {
        val vms = mutableListOf<EventViewModel>()
        orderViewModel = obtainViewModel(OrderViewModel::class.java)
        vms.add(orderViewModel)

        // Every status emission rebuilds the whole tab strip; nothing is updated in place.
        orderViewModel.st.observe(this) {

            refreshTabs(it)


        }

        // Load failures surface only as a toast with the error message.
        orderViewModel.error.observe(this) {
            ToastUtils.showToast(it.message.toString())
        }

        return vms
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered here and unregistered in onDestroy, so the subscriber methods receive events
        // only while the activity exists.
        EventBus.getDefault().register(this)
        setContentView(R.layout.act_order_list)

        tool_bar.title = "订单中心"
        tool_bar.setNavigationOnClickListener { finish() }
        tool_bar.inflateMenu(R.menu.orders)
        // Returns false whether or not the coupon item was hit.
        tool_bar.setOnMenuItemClickListener {
            if (it.itemId == R.id.action_coupon) {
                startActivity(Intent(this, CouponsActivity::class.java))
            }
            false
        }

        orderViewModel.loadStatus()

    }


    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Listeners are cleared before the tabs are removed, so removing and re-adding tabs cannot run
     * the colour or selectedTab logic on the old tabs.
     */
    private fun refreshTabs(st: St) {
        tab_layout.clearOnTabSelectedListeners()
        view_pager.clearOnPageChangeListeners()
        tab_layout.removeAllTabs()

        // The unpaid tab starts black and the other tabs start gray3, which matches tab 0 being
        // selected after a rebuild.
        val notPayTab = tab_layout.newTab().setCustomView(layoutInflater.inflate(R.layout.tab_item_red, null).apply {
            this.findViewById<TextView>(R.id.title).run {
                text = "未支付"
                setTextColor(Color.BLACK)
            }
            this.findViewById<TextView>(R.id.tv_notPayCount).setTextColor(Color.BLACK)
            // A count of 0 leaves the badge text as the layout defines it, so only positive counts
            // are written.
            if (st.notPayCount > 0) {
                this.findViewById<TextView>(R.id.tv_notPayCount).text = st.notPayCount.toString()

            }
        })
        tab_layout.addTab(notPayTab)

        val notUseTab = tab_layout.newTab().setCustomView(layoutInflater.inflate(R.layout.tab_item_red, null).apply {
            this.findViewById<TextView>(R.id.title).run {
                text = "待使用"
                setTextColor(ContextCompat.getColor(this@OrderListActivity, R.color.gray3))
            }
            this.findViewById<TextView>(R.id.tv_notPayCount).setTextColor(ContextCompat.getColor(this@OrderListActivity, R.color.gray3))
            if (st.notUseCount > 0) {
                this.findViewById<TextView>(R.id.tv_notPayCount).text = st.notUseCount.toString()
            }
        })
        tab_layout.addTab(notUseTab)

        val usedTab = tab_layout.newTab().setCustomView(layoutInflater.inflate(R.layout.tab_item_red, null).apply {
            this.findViewById<TextView>(R.id.title).run {
                text = "已完成"
                setTextColor(ContextCompat.getColor(this@OrderListActivity, R.color.gray3))
            }
            this.findViewById<TextView>(R.id.tv_notPayCount).setTextColor(ContextCompat.getColor(this@OrderListActivity, R.color.gray3))
            if (st.useCount > 0) {
                this.findViewById<TextView>(R.id.tv_notPayCount).text = st.useCount.toString()
            }
        })
        tab_layout.addTab(usedTab)

        // The refund tab and its fragment exist only when refundCount > 0. For example,
        // refundCount 0 gives 3 tabs and 3 fragments, and refundCount 2 gives 4 of each.
        // getUser()?.id!! throws if no user is stored.
        if (st.refundCount <= 0) {
            fragments = arrayOf<Fragment>(
                    OrderListFragment.newInstance(LoginAccountPrefs.getUser()?.id!!, "NOTPAY"),
                    OrderListFragment.newInstance(LoginAccountPrefs.getUser()?.id!!, "NOTUSE"),
                    OrderListFragment.newInstance(LoginAccountPrefs.getUser()?.id!!, "USE", st.pigeonCount)
            
            )
        } else {

            val refundTab = tab_layout.newTab().setCustomView(layoutInflater.inflate(R.layout.tab_item_red, null).apply {
                this.findViewById<TextView>(R.id.title).run {
                    text = "退款"
                    setTextColor(ContextCompat.getColor(this@OrderListActivity, R.color.gray3))
                }
                this.findViewById<TextView>(R.id.tv_notPayCount).setTextColor(ContextCompat.getColor(this@OrderListActivity, R.color.gray3))
                // Set without a check, because this branch is reached only when refundCount > 0.
                this.findViewById<TextView>(R.id.tv_notPayCount).text = st.refundCount.toString()
            })
            tab_layout.addTab(refundTab)

            // 1.初始化Fragment集合
            fragments = arrayOf<Fragment>(
                    OrderListFragment.newInstance(LoginAccountPrefs.getUser()?.id!!, "NOTPAY"),
                    OrderListFragment.newInstance(LoginAccountPrefs.getUser()?.id!!, "NOTUSE"),
                    OrderListFragment.newInstance(LoginAccountPrefs.getUser()?.id!!, "USE", st.pigeonCount),
                    OrderListFragment.newInstance(LoginAccountPrefs.getUser()?.id!!, "REFUND")
            
            )
        }

        // 2.初始化ViewPager适配器
        pageAdapter = ShareFragmentPagerAdapter(supportFragmentManager, fragments)

        view_pager.apply {
            adapter = pageAdapter
            addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tab_layout))
            // Extends the ViewPager-syncing listener so that it also recolours the tab and records
            // its position.
            tab_layout.addOnTabSelectedListener(object : TabLayout.ViewPagerOnTabSelectedListener(view_pager) {
                override fun onTabSelected(tab: TabLayout.Tab) {
                    super.onTabSelected(tab)

                    // Selected tabs turn black and unselected tabs revert to gray3. customView!!
                    // relies on every tab having been built with a custom view above.
                    tab.customView!!.run {
                        this.findViewById<TextView>(R.id.title).setTextColor(Color.BLACK)
                        this.findViewById<TextView>(R.id.tv_notPayCount).setTextColor(Color.BLACK)
                        tab.setCustomView(this)

                    }
                    view_pager.setCurrentItem(tab.position)
                    // selectedTab always holds the latest picked tab, so a later rebuild
                    // reselects it.
                    selectedTab = tab.position
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {
                    super.onTabUnselected(tab)
                    tab.customView!!.run {
                        this.findViewById<TextView>(R.id.title).setTextColor(ContextCompat.getColor(this@OrderListActivity, R.color.gray3))
                        this.findViewById<TextView>(R.id.tv_notPayCount).setTextColor(ContextCompat.getColor(this@OrderListActivity, R.color.gray3))
                        tab.setCustomView(this)

                    }
                }
            })

            // Keeps two pages on each side alive. With 3 tabs all pages stay loaded; with 4, page
            // 0 keeps pages 1 and 2 but not page 3.
            offscreenPageLimit = 2
        }
        // Reselects the saved index. If that tab is already selected, as tab 0 is right after the
        // first addTab, TabLayout reports a reselect rather than onTabSelected.
        tab_layout.selectTab(tab_layout.getTabAt(selectedTab)) //设置默认选中
    }

    /**
     * Bringing the existing activity back to the front refreshes the counts instead of creating a
     * new instance.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        orderViewModel.loadStatus()
    }
}
