/*
 * Shows the followers of one user in four swipeable pages, one each for users, artists, venues and
 * brands, with a tab strip above them. start passes the user id and a total as extras, and
 * onCreate reads them, titles the toolbar, builds the four page fragments and hands them to the
 * pager in setupViewPager. userViewModel is lateinit and is assigned in getViewModel, so that
 * method must have run before setupViewPager uses it at the end of onCreate. Tabs are not created
 * in onCreate: they are appended by bindTabs whenever statusStats emits, in the same order as the
 * pages, and the selection listener recolors them.
 */
package com.fenlatro.simul.view.user

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.St
import app.storage.LoginAccountPrefs
import app.core.viewmodel.EventViewModel
import share.ShareFragmentPagerAdapter
import app.brand.detail.UserBrandsFragment
import app.moment.ArtistListFragment
import app.moment.UserListFragment
import app.moment.VenueListFragment
import app.util.ToastUtils
import app.viewmodel.ProfileViewModel

class FanListActivity : BaseActivity() {

    companion object {
        /**
         * Puts the user id and total under the same keys that onCreate reads back.
         * FLAG_ACTIVITY_NEW_TASK lets the call work from any Context, not only from an Activity.
         */
        fun start(context: Context, userId : String?, total: Int) {
            val intent = Intent(context, FanListActivity::class.java)
            intent.putExtra("user_id", userId)
            intent.putExtra("total", total)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }
    }

    /**
     * Null when the extra is absent; it is passed unchanged to every page fragment.
     */
    private var userId: String? = null
    /**
     * Used only in the toolbar title; a missing extra reads as 0.
     */
    private var total: Int = 0
    /**
     * Assigned in getViewModel; being lateinit, any read before that call throws.
     */
    private lateinit var userViewModel: ProfileViewModel
    /**
     * Creates the profile view model and registers two observers tied to this activity's
     * lifecycle. Each statusStats value appends tabs through bindTabs, and each error is shown as
     * a toast. The same instance is returned and is later used by setupViewPager.
     */
    override fun getViewModel(): EventViewModel {
        userViewModel = obtainViewModel(ProfileViewModel::class.java)

        userViewModel.statusStats.observe(this, Observer { st ->
            bindTabs(st)
        })

        // A null message is turned into the text null by toString, so a toast still appears.
        userViewModel.errors.observe(this, Observer { error ->
            ToastUtils.showToast(error.message.toString())
        })

        return userViewModel
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fan_list)


        userId = intent.getStringExtra("user_id")
        total = intent.getIntExtra("total", 0)

        val user = LoginAccountPrefs.getUser()
        // Compares against the logged-in user: equal ids give the own-fans prefix, others the Ta
        // prefix, and the total is appended to either. If no one is logged in, user?.id is null,
        // so a null userId also counts as equal and gets the own-fans title.
        findViewById<Toolbar>(R.id.tool_bar).title  = if(userId == user?.id ) "我的粉丝 ${total}" else "Ta的粉丝 ${total}"

        findViewById<Toolbar>(R.id.tool_bar).setNavigationOnClickListener { finish() }


        // Array order fixes page order: 0 users, 1 artists, 2 venues, 3 brands. bindTabs adds tabs
        // in the same order, and a tab's position selects the page at that index.
        fragments = arrayOf(
                UserListFragment.newInstance(userId),
                ArtistListFragment.newInstance(userId),
                VenueListFragment.newInstance(userId),
                UserBrandsFragment.newInstance(userId)
        )

        // Must come after fragments is assigned, because the adapter is built from the array as it
        // stands at that moment.
        setupViewPager()
    }


    /**
     * Builds four custom tabs from tab_item and appends them in page order. The first tab starts
     * in black, which is the selected look, and the rest start in fab_gray; the listener in
     * setupViewPager swaps these colors on selection. Each call appends four more tabs and does
     * not remove existing ones.
     */
    private fun bindTabs(st: St) {
        val userTab = findViewById<TabLayout>(R.id.tab_layout).newTab()
        val tabView1 = layoutInflater.inflate(R.layout.tab_item, null)
        val titleView1 = tabView1.findViewById<TextView>(R.id.title)
        titleView1.text = "用户"
        titleView1.setTextColor(Color.BLACK)
        val countTextView = tabView1.findViewById<TextView>(R.id.count)
        countTextView.setTextColor(Color.BLACK)
        // A count of zero or less leaves the count view with whatever text tab_item defines, so no
        // 0 is written.
        if (st.fansUserCount > 0) {
            countTextView.text = st.fansUserCount.toString()
        }

        userTab.customView = tabView1
        findViewById<TabLayout>(R.id.tab_layout).addTab(userTab)

        val artistTab = findViewById<TabLayout>(R.id.tab_layout).newTab()
        val tabView2 = layoutInflater.inflate(R.layout.tab_item, null)
        val titleView2 = tabView2.findViewById<TextView>(R.id.title)
        titleView2.text = "艺术家"
        titleView2.setTextColor(ContextCompat.getColor(this, R.color.fab_gray))
        val countTextView2 = tabView2.findViewById<TextView>(R.id.count)
        countTextView2.setTextColor(ContextCompat.getColor(this, R.color.fab_gray))
        if (st.fansArtistCount > 0) {
            countTextView2.text = st.fansArtistCount.toString()
        }

        artistTab.customView = tabView2
        findViewById<TabLayout>(R.id.tab_layout).addTab(artistTab)

        val venueTab = findViewById<TabLayout>(R.id.tab_layout).newTab()
        val tabView3 = layoutInflater.inflate(R.layout.tab_item, null)
        val titleView3 = tabView3.findViewById<TextView>(R.id.title)
        titleView3.text = "场地"
        titleView3.setTextColor(ContextCompat.getColor(this, R.color.fab_gray))
        val countTextView3 = tabView3.findViewById<TextView>(R.id.count)
        countTextView3.setTextColor(ContextCompat.getColor(this, R.color.fab_gray))
        if (st.fansVenueCount > 0) {
            countTextView3.text = st.fansVenueCount.toString()
        }

        venueTab.customView = tabView3
        findViewById<TabLayout>(R.id.tab_layout).addTab(venueTab)

        val brandTab = findViewById<TabLayout>(R.id.tab_layout).newTab()
        val tabView4 = layoutInflater.inflate(R.layout.tab_item, null)
        val titleView4 = tabView4.findViewById<TextView>(R.id.title)
        titleView4.text = "品牌"
        titleView4.setTextColor(ContextCompat.getColor(this, R.color.fab_gray))
        val countTextView4 = tabView4.findViewById<TextView>(R.id.count)
        countTextView4.setTextColor(ContextCompat.getColor(this, R.color.fab_gray))
        if (st.fansBrandCount > 0) {
            countTextView4.text = st.fansBrandCount.toString()
        }

        brandTab.customView = tabView4
        findViewById<TabLayout>(R.id.tab_layout).addTab(brandTab)
    }

    /**
     * Connects pager and tabs both ways. Page swipes move the tab indicator through
     * TabLayoutOnPageChangeListener. Tab taps move the pager through the subclassed
     * ViewPagerOnTabSelectedListener, which also recolors the title and count of the tab being
     * selected or unselected.
     */
    private fun setupViewPager() {
        pagerAdapter = ShareFragmentPagerAdapter(supportFragmentManager, fragments)
        findViewById<ViewPager>(R.id.view_pager).adapter = pagerAdapter
        // With four pages, a limit of 3 keeps every page alive whichever one is shown, so swiping
        // between them does not recreate fragments.
        findViewById<ViewPager>(R.id.view_pager).offscreenPageLimit = 3
        findViewById<ViewPager>(R.id.view_pager).addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(findViewById<TabLayout>(R.id.tab_layout)))
        findViewById<TabLayout>(R.id.tab_layout).addOnTabSelectedListener(
            object : TabLayout.ViewPagerOnTabSelectedListener(findViewById<ViewPager>(R.id.view_pager)) {
                override fun onTabSelected(tab: TabLayout.Tab) {
                    super.onTabSelected(tab)
                    // Every tab added by bindTabs has a custom view, so the !! holds for those
                    // tabs; a tab added without one would throw here.
                    val customView = tab.customView!!
                    val title = customView.findViewById<TextView>(R.id.title)
                    title.setTextColor(Color.BLACK)
                    val count = customView.findViewById<TextView>(R.id.count)
                    count.setTextColor(Color.BLACK)
                    tab.customView = customView
                    findViewById<ViewPager>(R.id.view_pager).currentItem = tab.position
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {
                    super.onTabUnselected(tab)
                    val customView = tab.customView!!
                    val title = customView.findViewById<TextView>(R.id.title)
                    // Resets to the same fab_gray that unselected tabs get in bindTabs, so a
                    // deselected tab looks as it did before it was first selected.
                    title.setTextColor(resources.getColor(R.color.fab_gray))
                    val count = customView.findViewById<TextView>(R.id.count)
                    count.setTextColor(resources.getColor(R.color.fab_gray))
                    tab.customView = customView
                }
            }
        )

        // userId!! throws if the activity was started without a user_id extra. The call also needs
        // userViewModel, which getViewModel must already have assigned.
        userViewModel.removeFollower(userId!!)
    }

    /**
     * Built in setupViewPager from the fragments array.
     */
    private var pagerAdapter: ShareFragmentPagerAdapter? = null
    /**
     * Empty until onCreate fills it with the four page fragments.
     */
    private var fragments: Array<Fragment> = arrayOf()


}
