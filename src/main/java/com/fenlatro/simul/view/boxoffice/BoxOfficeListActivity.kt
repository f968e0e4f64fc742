/*
 * Shows box office orders in four tabs, UNCHECKOUT, APPLYCHECKOUT, CHECKOUT and REFUND, each
 * backed by a BoxOfficeFragment page in a ViewPager. onCreate registers with EventBus and asks
 * BoxOfficeViewModel for statistics. Each statistics value posted to the LiveData runs bindTabs,
 * which tears down and rebuilds the tabs, the pages and both sync listeners with fresh counts.
 * PaySuccessEvent and CheckoutEvent both trigger a reload, and a checkout also moves the selection
 * to the APPLYCHECKOUT tab. selectedTab is the one piece of state that carries across rebuilds, so
 * a refresh reopens the tab last in use.
 */
package com.fenlatro.simul.view.boxoffice

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import app.common.arch.mvvm.ApiException
import app.storage.LoginAccountPrefs
import app.core.viewmodel.EventViewModel
import app.event.CheckoutEvent
import app.event.PaySuccessEvent
import ui.boxoffice.BoxOfficeFragment
import share.ShareFragmentPagerAdapter
import app.util.ToastUtils
import app.viewmodel.BoxOfficeViewModel
import com.google.android.material.tabs.TabLayout
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.St
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class BoxOfficeListActivity : BaseActivity() {

    /**
     * Assigned only in getViewModelList; onCreate and both event handlers call it, so that method
     * must have run first.
     */
    lateinit var ticketViewModel: BoxOfficeViewModel
    lateinit var pagerAdapter: ShareFragmentPagerAdapter
    /**
     * Recreated on every bindTabs, in the same order as the tabs: UNCHECKOUT, APPLYCHECKOUT,
     * CHECKOUT, REFUND.
     */
    var fragments: Array<Fragment>? = null
    /**
     * Index of the tab bindTabs selects at its end: it starts at 0, checkoutEvent sets it to 1,
     * and every tab selection updates it; it stays within 0 to 3, the four tabs.
     */
    private var selectedTab: Int = 0

    override fun getViewModelList(): MutableList<EventViewModel> {
        val list: MutableList<EventViewModel> = ArrayList()
        ticketViewModel = obtainViewModel(BoxOfficeViewModel::class.java)
        list.add(ticketViewModel)

        // Every statistics value rebuilds all tabs; the !! makes a posted null throw.
        ticketViewModel.statistics.observe(this, object : Observer<St> {
            override fun onChanged(t: St?) {
                bindTabs(t!!)
            }
        })
        ticketViewModel.error.observe(this, BoxOfficeListErrorObserver)
        return list
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Paired with EventBus.getDefault().unregister(this) in onDestroy; both calls pass this same instance.
        EventBus.getDefault().register(this)

        setContentView(R.layout.box_office_list_activity)

        findViewById<Toolbar>(R.id.tool_bar).setTitle("售卖与结算")
        findViewById<Toolbar>(R.id.tool_bar).setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })

        ticketViewModel.loadStatistics()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * ThreadMode.MAIN delivers the event on the main thread, whichever thread posted it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public fun paySuccessEvent(paySuccessEvent: PaySuccessEvent) {
        ticketViewModel.loadStatistics()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public fun checkoutEvent(checkoutEvent: CheckoutEvent) {
        // Set before reloading so the rebuild that follows opens tab 1, the APPLYCHECKOUT page.
        selectedTab = 1
        ticketViewModel.loadStatistics()
    }

    private fun bindTabs(status: St) {
        // Old listeners and tabs are removed first; otherwise each rebuild would stack another
        // pair of sync listeners and four more tabs onto the previous ones.
        findViewById<TabLayout>(R.id.tab_layout).clearOnTabSelectedListeners()
        findViewById<ViewPager>(R.id.view_pager).clearOnPageChangeListeners()
        findViewById<TabLayout>(R.id.tab_layout).removeAllTabs()

        var tab: TabLayout.Tab = findViewById<TabLayout>(R.id.tab_layout).newTab()
        var tabView: View = layoutInflater.inflate(R.layout.tab_layout, null)
        var titleText: TextView = tabView.findViewById<TextView>(R.id.title)
        titleText.setText("未结算")
        // Only the first tab starts black; the others use tab_color, matching the colors
        // onTabSelected and onTabUnselected set later.
        titleText.setTextColor(Color.BLACK)
        var countText: TextView = tabView.findViewById<TextView>(R.id.count)
        countText.setTextColor(Color.BLACK)
        // A count of zero or less sets no text, so the count view keeps what the layout gives it
        // instead of showing 0.
        if (status.unCheckoutCount > 0)
            countText.setText(status.unCheckoutCount.toString())
        tab.setCustomView(tabView)
        findViewById<TabLayout>(R.id.tab_layout).addTab(tab)

        tab = findViewById<TabLayout>(R.id.tab_layout).newTab()
        tabView = layoutInflater.inflate(R.layout.tab_layout, null)
        titleText = tabView.findViewById<TextView>(R.id.title)
        titleText.setText("结算中")
        getContext()
        titleText.setTextColor(ContextCompat.getColor(this, R.color.tab_color))
        countText = tabView.findViewById<TextView>(R.id.count)
        getContext()
        countText.setTextColor(ContextCompat.getColor(this, R.color.tab_color))
        if (status.applyCheckoutCount > 0)
            countText.setText(status.applyCheckoutCount.toString())
        tab.setCustomView(tabView)
        findViewById<TabLayout>(R.id.tab_layout).addTab(tab)

        tab = findViewById<TabLayout>(R.id.tab_layout).newTab()
        tabView = layoutInflater.inflate(R.layout.tab_layout, null)
        titleText = tabView.findViewById<TextView>(R.id.title)
        titleText.setText("已结算")
        getContext()
        titleText.setTextColor(ContextCompat.getColor(this, R.color.tab_color))
        countText = tabView.findViewById<TextView>(R.id.count)
        getContext()
        countText.setTextColor(ContextCompat.getColor(this, R.color.tab_color))
        if (status.checkoutCount > 0)
            countText.setText(status.checkoutCount.toString())
        tab.setCustomView(tabView)
        findViewById<TabLayout>(R.id.tab_layout).addTab(tab)

        tab = findViewById<TabLayout>(R.id.tab_layout).newTab()
        tabView = layoutInflater.inflate(R.layout.tab_layout, null)
        titleText = tabView.findViewById<TextView>(R.id.title)
        titleText.setText("退款与售后")
        getContext()
        titleText.setTextColor(ContextCompat.getColor(this, R.color.tab_color))
        countText = tabView.findViewById<TextView>(R.id.count)
        getContext()
        countText.setTextColor(ContextCompat.getColor(this, R.color.tab_color))
        if (status.refundCount > 0)
            countText.setText(status.refundCount.toString())
        tab.setCustomView(tabView)
        findViewById<TabLayout>(R.id.tab_layout).addTab(tab)

        // Each page needs the logged-in user's id; if LoginAccountPrefs returns no user or a user
        // without an id, the !! throws before any page is built.
        fragments = arrayOf<Fragment>(
                BoxOfficeFragment.newInstance(LoginAccountPrefs.getUser()?.id!!, "UNCHECKOUT"),
                BoxOfficeFragment.newInstance(LoginAccountPrefs.getUser()?.id!!, "APPLYCHECKOUT"),
                BoxOfficeFragment.newInstance(LoginAccountPrefs.getUser()?.id!!, "CHECKOUT"),
                BoxOfficeFragment.newInstance(LoginAccountPrefs.getUser()?.id!!, "REFUND"))

        // Each rebuild makes a new adapter with new fragments, managed by the activity's support
        // FragmentManager.
        pagerAdapter = ShareFragmentPagerAdapter(getSupportFragmentManager(), fragments!!)
        findViewById<ViewPager>(R.id.view_pager).setAdapter(pagerAdapter)

        // Together with the tab listener below, this keeps the two views in step both ways:
        // swiping moves the tab selection and tapping a tab moves the pager.
        findViewById<ViewPager>(R.id.view_pager).addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(findViewById<TabLayout>(R.id.tab_layout)))
        findViewById<TabLayout>(R.id.tab_layout).addOnTabSelectedListener(object : TabLayout.ViewPagerOnTabSelectedListener(findViewById<ViewPager>(R.id.view_pager)) {

            // Black marks the current tab; onTabUnselected below switches a tab back to tab_color.
            override fun onTabSelected(tab: TabLayout.Tab) {
                super.onTabSelected(tab)
                var tabView = tab.customView
                tabView!!.findViewById<TextView>(R.id.title).setTextColor(Color.BLACK)
                tabView!!.findViewById<TextView>(R.id.count).setTextColor(Color.BLACK)
                tab.setCustomView(tabView)
                findViewById<ViewPager>(R.id.view_pager).setCurrentItem(tab.position)

                // selectedTab follows the tab last picked, so later rebuilds reopen that tab.
                selectedTab = tab.position
            }

            // Gives the tab losing selection back its tab_color, so only the current tab is black.
            override fun onTabUnselected(tab: TabLayout.Tab) {
                super.onTabUnselected(tab)
                var tabView = tab.customView
                this@BoxOfficeListActivity.getContext()
                tabView!!.findViewById<TextView>(R.id.title).setTextColor(ContextCompat.getColor(this@BoxOfficeListActivity, R.color.tab_color))
                this@BoxOfficeListActivity.getContext()
                tabView!!.findViewById<TextView>(R.id.count).setTextColor(ContextCompat.getColor(this@BoxOfficeListActivity, R.color.tab_color))
                tab.setCustomView(tabView)
            }
        });
        // Keeps up to two pages on each side of the current one alive, so with four pages, any
        // page within two positions stays created.
        findViewById<ViewPager>(R.id.view_pager).setOffscreenPageLimit(2)

        // Runs after the listeners are attached, so choosing a tab other than the first recolors
        // it and moves the pager through onTabSelected; tab 0 is already selected from when it was
        // added, and it keeps the black colors set above.
        findViewById<TabLayout>(R.id.tab_layout).selectTab(findViewById<TabLayout>(R.id.tab_layout).getTabAt(selectedTab))
    }

    /**
     * Stateless and shared by every instance of this activity; it shows each error message as a
     * toast, and a null exception throws on the !!.
     */
    object BoxOfficeListErrorObserver : Observer<ApiException> {
        override fun onChanged(t: ApiException?) {
            ToastUtils.showToast(t!!.message.toString())
        }
    }
}
