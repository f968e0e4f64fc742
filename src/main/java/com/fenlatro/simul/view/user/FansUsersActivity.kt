/*
 * Lists the fans of the user passed as user_id across four tabs. onCreate reads the id, picks the
 * toolbar title by comparing it with the current user's id from UserManager, and asks
 * userViewModel for its stats. The stats come back through the stream wired in createViewModel and
 * drive onStatsLoaded. That method rebuilds the fragment list and the tab titles in matching
 * order, installs a new ResultPagerAdapter and links tabLayout with viewPager through
 * TabLayoutMediator. Errors from the view model appear as toasts.
 */
package com.fenlatro.simul.view.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.St
import e.t.a.i.ApiException
import e.t.a.i.t.UserManager
import e.t.a.i.w.BaseViewModel
import com.fenlatro.simul.databinding.CommonToolbarBinding
import com.fenlatro.simul.databinding.FansUsersBinding
import e.t.a.q.ToastUtils
import e.t.a.r.h0.FansArtistFragment
import e.t.a.r.h0.FansBrandFragment
import e.t.a.r.h0.FansUserFragment
import e.t.a.r.h0.FansVenueFragment
import e.t.a.r.w.ub.ResultPagerAdapter
import e.t.a.s.UserViewModel
import e.f.a.b.b0.TabLayoutMediator

class FansUsersActivity : BaseActivity() {

    private lateinit var binding: FansUsersBinding
    private lateinit var commonToolbar: CommonToolbarBinding

    private lateinit var userViewModel: UserViewModel
    private var userId: String? = null
    private var pagerAdapter: ResultPagerAdapter? = null
    /**
     * Filled in the same order as tabTitles (user, artist, venue, brand), because the mediator
     * pairs them by position.
     */
    private var fragments = mutableListOf<Fragment>()
    private val tabTitles = mutableListOf<String>()
    /**
     * Follows the selected page through the callback added in onStatsLoaded and is passed to
     * tabLayout at the end of that method; it starts at 0.
     */
    private var currentTab = 0

    /**
     * Obtains the single view model and hooks getStatData to onStatsLoaded and getErrorData to
     * showError through h.
     */
    override fun createViewModel(): BaseViewModel {
        userViewModel = getViewModel(UserViewModel::class.java)
        userViewModel.getStatData().h(this) { onStatsLoaded(it) }
        userViewModel.getErrorData().h(this) { showError(it) }
        return userViewModel
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = FansUsersBinding.inflate(layoutInflater)
        commonToolbar = binding.commonToolbar
        setContentView(binding.root)

        userId = intent.getStringExtra("user_id")

        commonToolbar.toolbar.setNavigationOnClickListener {
            onBackClick(it)
        }

        // A null or blank id shows a toast and loads nothing, so no tabs are ever built.
        if (userId.isNullOrBlank()) {
            ToastUtils.showToast("\u53c2\u6570\u7f3a\u5931")
        } else {
            commonToolbar.toolbar.title =
                if (userId == UserManager.getCurrentUser()?.id) "我的粉丝" else "Ta的粉丝"
            // userId cannot be null here, since this branch runs only when isNullOrBlank is false.
            userViewModel.loadStat(userId!!)
        }

    }

    @Suppress("UNUSED_PARAMETER")
    private fun onBackClick(view: View) {
        finish()
    }

    private fun onStatsLoaded(st: St) {
        // A positive count is appended to the title, so 12 fans give the base title plus " 12". A
        // count of zero keeps the title set in onCreate.
        if (st.fansCount > 0) {
            commonToolbar.toolbar.title =
                "${if (userId == UserManager.getCurrentUser()?.id) "我的粉丝" else "Ta的粉丝"} ${st.fansCount}"
        }
        binding.tabLayout.B()
        // create fragments
        fragments.clear()
        // The list is cleared just above, so a second stats delivery does not add duplicate pages;
        // every fragment gets the same userId.
        fragments.add(FansUserFragment.newInstance(userId))
        fragments.add(FansArtistFragment.newInstance(userId))
        fragments.add(FansVenueFragment.newInstance(userId))
        fragments.add(FansBrandFragment.newInstance(userId))

        // create tab titles
        tabTitles.clear()
        // Each tab label gets its count only when the count is positive. For example,
        // fansUserCount 5 adds " 5", while 0 leaves the label bare.
        tabTitles.add("用户${if (st.fansUserCount > 0) " ${st.fansUserCount}" else ""}")
        tabTitles.add("艺术家${if (st.fansArtistCount > 0) " ${st.fansArtistCount}" else ""}")
        tabTitles.add("场地${if (st.fansVenueCount > 0) " ${st.fansVenueCount}" else ""}")
        tabTitles.add("品牌${if (st.fansBrandCount > 0) " ${st.fansBrandCount}" else ""}")
        // create and set adapter
        pagerAdapter = ResultPagerAdapter(supportFragmentManager, lifecycle, fragments)
        binding.viewPager.adapter = pagerAdapter
        // attach tab layout and view pager together
        TabLayoutMediator(binding.tabLayout, binding.viewPager, true, true) { tab, position ->
            tab.t(tabTitles[position])
        }.a()

        binding.viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                currentTab = position
            }
        })
        binding.tabLayout.D(binding.tabLayout.w(currentTab))
    }

    private fun showError(it: ApiException) {
        ToastUtils.showToast(it.message.toString())
    }

    companion object {

        /**
         * userId may be null; the started screen then takes its blank-id branch and shows only a
         * toast.
         */
        fun start(context: Activity, userId: String?) {
            val intent = Intent(context, FansUsersActivity::class.java)
            intent.putExtra("user_id", userId)

            context.startActivity(intent)
        }
    }

}
