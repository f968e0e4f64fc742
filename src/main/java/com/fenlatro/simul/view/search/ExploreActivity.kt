/*
 * Shows explore results as six swipeable fragment pages under a tab strip, with a search box that
 * opens SearchAllActivity. The starting tab comes from the "index" extra, and TabChangeEvent posts
 * on EventBus can switch tabs later. tabIndex follows both swipes and those events, and the
 * activity listens to EventBus only between onCreate and onDestroy.
 */
package com.fenlatro.simul.view.search

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayoutMediator
import com.fenlatro.simul.common.view.BaseActivity

import com.fenlatro.simul.databinding.ExploreBinding
import app.client.core.event.TabChangeEvent
import app.client.core.ui.search.ActivityFragment
import app.client.core.ui.search.ArtistFragment
import app.client.core.ui.search.BrandFragment
import app.client.core.ui.search.ComprehensiveFragment
import app.client.core.ui.search.UserFragment
import app.client.core.ui.search.VenueFragment
import app.client.core.ui.widget.adapter.ResultPagerAdapter

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ExploreActivity : BaseActivity() {

    private lateinit var binding: ExploreBinding
    private var adapter: ResultPagerAdapter? = null
    private var fragments = mutableListOf<Fragment>()
    /**
     * Titles are looked up by page position, so their order must match the order in which
     * fragments are added in onCreate.
     */
    private val tabTitles = arrayListOf("综合", "活动", "艺术家", "用户", "品牌", "场地")
    private var tabIndex = 0

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun changeTabEvent(event: TabChangeEvent) {
        // Events for other pages are ignored; for example, an event with page "explore" and index
        // 3 selects the fourth tab.
        if (event.page == "explore") {
            tabIndex = event.index
            binding.tabLayout.selectTab(binding.tabLayout.getTabAt(tabIndex))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ExploreBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Registration comes after binding is assigned, so changeTabEvent never touches an
        // uninitialized binding.
        EventBus.getDefault().register(this)

        // Without the extra, the activity opens on the second page rather than the first.
        tabIndex = intent.getIntExtra("index", 1)


        binding.backButton.setOnClickListener {
            finish()
        }
        binding.searchView.setOnClickListener {
            startActivity(Intent(this, SearchAllActivity::class.java))
        }
        // Each position here matches the same position in tabTitles, giving six pages in total.
        fragments.clear()
        fragments.add(ComprehensiveFragment.newInstance())// 综合
        fragments.add(ActivityFragment.newInstance())// 活动
        fragments.add(ArtistFragment.newInstance())// 艺术家
        fragments.add(UserFragment.newInstance())// 用户
        fragments.add(BrandFragment.newInstance())
        fragments.add(VenueFragment.newInstance())// 场地

        binding.viewPager.offscreenPageLimit = ViewPager2.OFFSCREEN_PAGE_LIMIT_DEFAULT
        adapter = ResultPagerAdapter(supportFragmentManager, lifecycle, fragments)
        binding.viewPager.adapter = adapter
        // autoRefresh is false, so tabs are not rebuilt if the adapter's data changes later;
        // smoothScroll is true, so tapping a tab animates the page change.
        TabLayoutMediator(
                binding.tabLayout,
                binding.viewPager,
                false,
                true
        ) { tab, position ->
            tab.text = tabTitles[position]
        }.attach()
        // This must run after attach() has created the tabs; selecting the tab also moves the
        // pager to that page.
        binding.tabLayout.selectTab(binding.tabLayout.getTabAt(tabIndex))
        // Keeps tabIndex equal to the visible page after swipes, not only after tab events.
        binding.viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {

            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                tabIndex = position
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register call in onCreate so that the bus no longer holds or calls into
        // this destroyed activity.
        EventBus.getDefault().unregister(this)
    }
}
