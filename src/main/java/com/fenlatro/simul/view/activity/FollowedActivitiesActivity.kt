/*
 * Shows the activities a user has marked, split into three ActivityListFragment pages for
 * not-begun, ongoing and ended states, in a ViewPager linked both ways with a TabLayout. onCreate
 * reads the user id, sets the title according to whether that id is the logged-in account's, and
 * builds the pager. setupViewPager then asks ProfileViewModel for status counts, so getViewModel
 * must already have assigned userViewModel. When the counts arrive, the observer rebuilds all
 * three tabs with custom views and puts the total in the title, and the tab listener recolors
 * those views black or gray as the selection changes.
 */
package com.fenlatro.simul.view.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.storage.LoginAccountPrefs
import app.core.viewmodel.EventViewModel
import app.activity.detail.ActivityListFragment
import share.ShareFragmentPagerAdapter
import app.viewmodel.ProfileViewModel
import com.google.android.material.tabs.TabLayout
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import kotlinx.android.synthetic.main.activity_followed_activities.*

class FollowedActivitiesActivity : BaseActivity() {
    private lateinit var pagerAdapter: ShareFragmentPagerAdapter
    // The fragment order must match the order in which the observer adds tabs, because tab
    // position and page index are used interchangeably.
    private var fragments: Array<Fragment> = arrayOf()

    private var userId: String? = null
    private lateinit var userViewModel: ProfileViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_followed_activities)
        userId = intent.getStringExtra(EXTRA_USER_ID)

        // When no account is logged in and the id extra is also null, both sides are null, so the
        // own-list title is chosen.
        tool_bar.title = if (userId == LoginAccountPrefs.user?.id) "我想去" else "Ta想去"
        tool_bar.setNavigationOnClickListener { finish() }
        setupViewPager()
    }

    private fun setupViewPager() {
        fragments = arrayOf(
                ActivityListFragment.newInstance(userId, "HasNotBegun"),
                ActivityListFragment.newInstance(userId, "OnGoing"),
                ActivityListFragment.newInstance(userId, "HasEnd")
        )

        pagerAdapter = ShareFragmentPagerAdapter(supportFragmentManager, fragments)
        view_pager.adapter = pagerAdapter
        // With three pages and a limit of 2, every fragment stays alive when switching tabs.
        view_pager.offscreenPageLimit = 2
        // Together with the tab listener below, this keeps the pager and tabs in sync in both
        // directions.
        view_pager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tab_layout))
        tab_layout.addOnTabSelectedListener(object : TabLayout.ViewPagerOnTabSelectedListener(view_pager) {
            override fun onTabSelected(tab: TabLayout.Tab) {
                super.onTabSelected(tab)
                val customView = tab.customView
                // customView!! throws for a tab without a custom view; tabs added by the counts
                // observer always have one.
                customView!!.findViewById<TextView>(R.id.title).setTextColor(Color.BLACK)
                customView.findViewById<TextView>(R.id.count).setTextColor(Color.BLACK)
                tab.customView = customView
                view_pager.currentItem = tab.position
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                super.onTabUnselected(tab)
                val customView = tab.customView
                customView!!.findViewById<TextView>(R.id.title).setTextColor(ContextCompat.getColor(getContext(), R.color.gray))
                customView.findViewById<TextView>(R.id.count).setTextColor(ContextCompat.getColor(getContext(), R.color.gray))
                tab.customView = customView
            }
        })

        // A null user id is sent as an empty string rather than skipping the request.
        userViewModel.loadStatusFor(userId ?: "")
    }

    override fun getViewModel(): EventViewModel {
        userViewModel = obtainViewModel(ProfileViewModel::class.java)
        userViewModel.getStatusStats().observe(this, { st ->
            tool_bar.title = (if (userId == LoginAccountPrefs.user?.id) "我想去 " else "Ta想去 ") + st.allCount.toString()
            // All tabs are rebuilt on every emission. The first tab added to the empty layout
            // becomes selected, which is why only it starts black.
            tab_layout.removeAllTabs()
            var tab = tab_layout.newTab()
            var tabView = layoutInflater.inflate(R.layout.item_tab, null)
            tabView.findViewById<TextView>(R.id.title).apply {
                text = "未开始"; setTextColor(Color.BLACK)
            }
            tabView.findViewById<TextView>(R.id.count).apply {
                setTextColor(Color.BLACK)
                // A zero count leaves the count view with the text it has in the item_tab layout.
                if (st.hasNotBegunCount > 0) text = st.hasNotBegunCount.toString()
            }
            tab.customView = tabView
            tab_layout.addTab(tab)

            tab = tab_layout.newTab()
            tabView = layoutInflater.inflate(R.layout.item_tab, null)
            tabView.findViewById<TextView>(R.id.title).apply {
                text = "进行中"
                setTextColor(ContextCompat.getColor(getContext(), R.color.gray))
            }
            tabView.findViewById<TextView>(R.id.count).apply {
                setTextColor(ContextCompat.getColor(getContext(), R.color.gray))
                if (st.onGoingCount > 0) text = st.onGoingCount.toString()
            }
            tab.customView = tabView
            tab_layout.addTab(tab)

            tab = tab_layout.newTab()
            tabView = layoutInflater.inflate(R.layout.item_tab, null)
            tabView.findViewById<TextView>(R.id.title).apply {
                text = "已结束"
                setTextColor(ContextCompat.getColor(getContext(), R.color.gray))
            }
            tabView.findViewById<TextView>(R.id.count).apply {
                setTextColor(ContextCompat.getColor(getContext(), R.color.gray))
                if (st.hasEndCount > 0) text = st.hasEndCount.toString()
            }
            tab.customView = tabView
            tab_layout.addTab(tab)
        })
        userViewModel.getErrors().observe(this, MessageObserver)
        return userViewModel
    }

    companion object {
        private const val EXTRA_USER_ID = "user_id"
        @JvmStatic
        fun start(activity: Activity?, userId: String?) {
            val intent = Intent(activity, FollowedActivitiesActivity::class.java)
            intent.putExtra(EXTRA_USER_ID, userId)
            activity?.startActivity(intent)
        }
    }
}
