/*
 * Shows what a user follows in four swipeable pages: users, artists, venues and brands, each a
 * fragment built for the id passed in the launch intent. onCreate reads the id and count extras,
 * sets the toolbar title, links the ViewPager and TabLayout so each follows the other, and then
 * calls the view model with the id. The tabs are not made in onCreate. They appear when
 * statusStats emits, and addStatTabs then adds one tab per page in the same order as the fragments
 * array, so tab position i selects fragment i. getViewModel must have set userViewModel before
 * onCreate reaches its last line.
 */
package com.fenlatro.simul.view.main.profile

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
import app.core.viewmodel.EventViewModel
import app.storage.LoginAccountPrefs
import app.brand.detail.BrandListFragment
import share.ShareFragmentPagerAdapter
import app.contribute.ranking.ArtistListFragment
import app.contribute.ranking.UserSearchFragment
import app.contribute.ranking.VenueListFragment
import app.util.ToastUtils
import app.viewmodel.ProfileViewModel
import com.google.android.material.tabs.TabLayout
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.St
import com.fenlatro.simul.model.User

class FollowListActivity: BaseActivity() {

    companion object Launcher {
        /**
         * Puts the user id and follow count in extras under "user_id" and "count".
         * FLAG_ACTIVITY_NEW_TASK lets this call start the activity from a context that is not an
         * activity.
         */
        fun start(context: Context, userId: String?, count: Int) {
            val intent = Intent(context, FollowListActivity::class.java)
            intent.putExtra("user_id", userId)
            intent.putExtra("count", count)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }
    }

    private lateinit var userViewModel: ProfileViewModel
    private lateinit var pagerAdapter: ShareFragmentPagerAdapter
    private var userId: String? = null
    private var followCount = 0
    /**
     * The order of this array sets the page order, and it must match the tab order built in
     * addStatTabs.
     */
    private var fragments = arrayOf<Fragment>()

    /**
     * Sets the lateinit userViewModel and ties both LiveData streams to this activity's lifecycle.
     * Stat updates build the tabs, and errors show their message as a toast.
     */
    override fun getViewModel(): EventViewModel? {
        userViewModel = obtainViewModel(ProfileViewModel::class.java)
        userViewModel.statusStats.observe(this, Observer { st ->
            addStatTabs(st)
        })
        userViewModel.errors.observe(this, Observer {
            ToastUtils.showToast(it.message.toString())
        })
        return userViewModel
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.acitivity_follow_list)
        // A missing count gives 0, and that 0 still appears in the title.
        followCount = intent.getIntExtra("count", 0)
        userId = intent.getStringExtra("user_id")
        val user: User? = LoginAccountPrefs.getUser()
        // The own-list title is used only when the passed id equals the logged-in user's id. With
        // no stored user, user?.id is null, so they match only if userId is also null. The count
        // is appended to the label, so a count of 12 makes the title end in 12.
        findViewById<Toolbar>(R.id.tool_bar).title = (if (userId == user?.id) "我的关注" else "Ta的关注") + followCount
        findViewById<Toolbar>(R.id.tool_bar).setNavigationOnClickListener {
            finish()
        }
        fragments = arrayOf(
            UserSearchFragment.newInstance(userId),
            ArtistListFragment.newInstance(userId),
            VenueListFragment.newInstance(userId),
            BrandListFragment.newInstance(userId)
        )
        pagerAdapter = ShareFragmentPagerAdapter(supportFragmentManager, fragments)
        findViewById<ViewPager>(R.id.view_pager).adapter = pagerAdapter
        // With four pages, a limit of 3 keeps every page's fragment alive while swiping.
        findViewById<ViewPager>(R.id.view_pager).offscreenPageLimit = 3
        // Swiping a page moves the tab indicator, and the listener below turns tab taps into page
        // changes, so tabs and pages stay in step both ways.
        findViewById<ViewPager>(R.id.view_pager).addOnPageChangeListener(
            TabLayout.TabLayoutOnPageChangeListener(
                findViewById<TabLayout>(R.id.tab_layout)
            ))
        // A selected tab's title and count turn black, and an unselected tab's go back to
        // main_text_color. tab.customView!! throws on a tab with no custom view, so every tab must
        // come from addStatTabs.
        findViewById<TabLayout>(R.id.tab_layout).addOnTabSelectedListener(object :
            TabLayout.ViewPagerOnTabSelectedListener(findViewById<ViewPager>(R.id.view_pager)) {
            override fun onTabSelected(tab: TabLayout.Tab) {
                super.onTabSelected(tab)
                val customView = tab.customView!!
                customView.findViewById<TextView>(R.id.title).setTextColor(Color.BLACK)
                customView.findViewById<TextView>(R.id.count).setTextColor(Color.BLACK)
                tab.setCustomView(customView)
                findViewById<ViewPager>(R.id.view_pager).setCurrentItem(tab.position)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                super.onTabUnselected(tab)
                val customView = tab.customView!!
                customView.findViewById<TextView>(R.id.title)
                    .setTextColor(resources.getColor(R.color.main_text_color))
                customView.findViewById<TextView>(R.id.count)
                    .setTextColor(resources.getColor(R.color.main_text_color))
                tab.setCustomView(customView)
            }
        })
        // userId!! throws if the launch intent carried no user_id.
        userViewModel.blockUser(userId!!)
    }

    /**
     * Builds four tabs from the same profile_tab layout, in the order users, artists, venues,
     * brands. Only the first starts black, which matches the pager opening on page 0; the rest
     * start in main_text_color. A count is written only when it is above zero, so a zero count
     * leaves the count view as the layout defines it.
     */
    private fun addStatTabs(st: St) {
        val tabLayout = findViewById<TabLayout>(R.id.tab_layout)
        var tab = tabLayout.newTab()
        var customView = layoutInflater.inflate(R.layout.profile_tab, null)
        var textView = customView.findViewById<TextView>(R.id.title)
        textView.text = "用户"
        textView.setTextColor(Color.BLACK)
        var countTextView = customView.findViewById<TextView>(R.id.count)
        countTextView.setTextColor(Color.BLACK)
        if (st.followUserCount > 0) countTextView.text = st.followUserCount.toString()
        tab.setCustomView(customView)
        tabLayout.addTab(tab)
        tab = tabLayout.newTab()
        customView = layoutInflater.inflate(R.layout.profile_tab, null)
        textView = customView.findViewById(R.id.title)
        textView.text = "艺术家"
        textView.setTextColor(ContextCompat.getColor(this, R.color.main_text_color))
        countTextView = customView.findViewById(R.id.count)
        countTextView.setTextColor(ContextCompat.getColor(this, R.color.main_text_color))
        if (st.followArtistCount > 0) countTextView.text = st.followArtistCount.toString()
        tab.setCustomView(customView)
        tabLayout.addTab(tab)
        tab = tabLayout.newTab()
        customView = layoutInflater.inflate(R.layout.profile_tab, null)
        textView = customView.findViewById<TextView>(R.id.title)
        textView.text = "场地"
        textView.setTextColor(ContextCompat.getColor(this, R.color.main_text_color))
        countTextView = customView.findViewById<TextView>(R.id.count)
        countTextView.setTextColor(ContextCompat.getColor(this, R.color.main_text_color))
        if (st.followVenueCount > 0) countTextView.text = st.followVenueCount.toString()
        tab.setCustomView(customView)
        tabLayout.addTab(tab)
        tab = tabLayout.newTab()
        customView = layoutInflater.inflate(R.layout.profile_tab, null)
        textView = customView.findViewById<TextView>(R.id.title)
        textView.text = "品牌"
        textView.setTextColor(ContextCompat.getColor(this, R.color.main_text_color))
        countTextView = customView.findViewById<TextView>(R.id.count)
        countTextView.setTextColor(ContextCompat.getColor(this, R.color.main_text_color))
        if (st.followBrandCount > 0) countTextView.text = st.followBrandCount.toString()
        tab.setCustomView(customView)
        tabLayout.addTab(tab)
    }
}
