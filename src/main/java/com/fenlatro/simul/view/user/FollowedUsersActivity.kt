/*
 * Shows the accounts a given user follows, split into four tabs (users, artists, venues, brands)
 * whose labels carry counts from stats supplied by UserViewModel. start passes the user id as the
 * "user_id" extra, and onCreate reads it back, sets the toolbar title and asks the view model for
 * the followed stats. Every stats update reaches bindStats, which rebuilds the tab fragments,
 * titles and pager adapter. The pager callback keeps currentTab up to date, and each rebuild
 * selects that tab again. Errors from the view model are shown as toasts.
 */
package com.fenlatro.simul.view.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.St
import com.fenlatro.simul.core.ApiException
import com.fenlatro.simul.core.account.UserManager
import com.fenlatro.simul.core.viewmodel.BaseViewModel
import com.fenlatro.simul.databinding.ActivityFollowedUsersBinding
import com.fenlatro.simul.databinding.CommonToolbarBinding
import com.fenlatro.simul.util.ToastUtils
import com.fenlatro.simul.ui.user.FollowedArtistsFragment
import com.fenlatro.simul.ui.user.FollowedBrandsFragment
import com.fenlatro.simul.ui.user.FollowedUsersFragment
import com.fenlatro.simul.ui.user.FollowedVenuesFragment
import com.fenlatro.simul.ui.shared.pager.ResultPagerAdapter
import com.fenlatro.simul.viewmodel.UserViewModel

class FollowedUsersActivity : BaseActivity() {
    private lateinit var userViewModel: UserViewModel
    private var userId: String? = null
    private lateinit var binding: ActivityFollowedUsersBinding
    private lateinit var commonToolbar: CommonToolbarBinding
    /**
     * Index of the page last selected in the pager; bindStats selects this tab again after
     * replacing the tabs, so it has to stay within the four tabs built there.
     */
    private var currentTab = 0
    private var fragments = mutableListOf<Fragment>()
    private val tabTitles = mutableListOf<String>()
    private var adapter: ResultPagerAdapter? = null

    companion object Launcher {
        fun start(context: Activity, userId: String?) {
            val intent = Intent(context, FollowedUsersActivity::class.java)
            // The key must match the one read in onCreate; a null id is still put here, and
            // onCreate then shows a toast without loading anything.
            intent.putExtra("user_id", userId)
            context.startActivity(intent)
        }
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onBackClick(view: View) {
        finish()
    }

    private fun setCurrentTab(tab: Int) {
        currentTab = tab
    }

    private fun configureTab(tab: TabLayout.Tab, position: Int) {
        tab.text = tabTitles[position]
    }

    /**
     * Attaches the stats and error observers to the activity lifecycle; userViewModel is lateinit,
     * so this must have run before onCreate calls fetchFollowed, or that call throws.
     */
    override fun initViewModel(): BaseViewModel? {
        userViewModel = getViewModel(UserViewModel::class.java)
        userViewModel.stats.observe(this) {
            bindStats(it)
        }
        userViewModel.error.observe(this, this::onLoadError)
        return userViewModel
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFollowedUsersBinding.inflate(layoutInflater)
        commonToolbar = binding.commonToolbar
        setContentView(binding.root)
        userId = intent.getStringExtra("user_id")

        commonToolbar.toolbar.setNavigationOnClickListener { onBackClick(it) }
        if (userId.isNullOrBlank()) {
            ToastUtils.showToast("参数缺失")
        } else {
            // Compares the id against the signed-in user's id; with nobody signed in it is
            // compared to null, so the other-user title is used.
            val title = if (userId == UserManager.getCurrentUser()?.id) "我的关注" else "Ta的关注"
            commonToolbar.toolbar.title = title
            userViewModel.fetchFollowed(userId!!)
        }
    }

    private fun bindStats(it: St) {
        // A zero count keeps the title set in onCreate; with followCount 12 the title becomes the
        // same prefix, a space and "12".
        if (it.followCount > 0) {
            val title = if (userId == UserManager.getCurrentUser()?.id) "我的关注 " else "Ta的关注 "
            commonToolbar.toolbar.title =
                title + it.followCount
        }
        binding.tabLayout.removeAllTabs()
        fragments.clear()
        fragments.add(FollowedUsersFragment.newInstance(userId))
        fragments.add(FollowedArtistsFragment.newInstance(userId))
        fragments.add(FollowedVenuesFragment.newInstance(userId))
        fragments.add(FollowedBrandsFragment.newInstance(userId))
        tabTitles.clear()
        // A count of 0 leaves the bare label, while 5 gives the label, a space and 5. The order of
        // these titles must match the fragment order above, because configureTab indexes tabTitles
        // by pager position.
        tabTitles.add("用户" + if (it.followUserCount > 0) " " + it.followUserCount else "")
        tabTitles.add("艺术家" + if (it.followArtistCount > 0) " " + it.followArtistCount else "")
        tabTitles.add("场地" + if (it.followVenueCount > 0) " " + it.followVenueCount else "")
        tabTitles.add("品牌" + if (it.followBrandCount > 0) " " + it.followBrandCount else "")
        adapter = ResultPagerAdapter(supportFragmentManager, lifecycle, fragments)
        binding.viewPager.adapter = adapter
        // The two flags make the mediator rebuild its tabs when the adapter's data changes and
        // scroll the pager smoothly when a tab is clicked.
        TabLayoutMediator(
            binding.tabLayout,
            binding.viewPager,
            true,
            true
        ) { tab: TabLayout.Tab, position: Int ->
            configureTab(
                tab,
                position
            )
        }.attach()
        binding.viewPager.registerOnPageChangeCallback(object :
            ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                setCurrentTab(position)
            }
        })
        // Selects the page recorded by the page callback again, now that the tabs above have been
        // replaced.
        binding.tabLayout.selectTab(binding.tabLayout.getTabAt(currentTab))
    }

    private fun onLoadError(it: ApiException) {
        ToastUtils.showToast(it.message.toString())
    }
}
