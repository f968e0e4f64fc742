/*
 * Lists a user's medals in a two-column grid with pull-to-refresh and paging on scroll. The user
 * id is read lazily from the "user_id" extra; when it is blank a toast is shown and nothing is
 * fetched. loadMedals marks a load as in progress and asks UserViewModel for medals. The observers
 * in getViewModel then append the results, clear the loading flags and switch between the list and
 * the empty view. The scroll listener and onRefresh are the other two ways into loadMedals: the
 * listener fetches the next page, and onRefresh clears the adapter and starts over. A stats
 * observer puts the total medal count in the title.
 */
package com.fenlatro.simul.view.user

import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.St
import com.fenlatro.simul.model.TemplateView
import app.common.arch.mvvm.ApiException
import app.core.viewmodel.EventViewModel as BaseViewModel
import com.fenlatro.simul.databinding.ActivityMedalListBinding
import com.fenlatro.simul.databinding.CommonRecyclerBinding
import app.util.ScreenAdapter
import app.util.NavigationRouter as NavigationHelper
import app.util.ToastUtils
import com.fenlatro.simul.ui.user.medal.MedalAdapter
import app.viewmodel.UserViewModel
import app.widget.decoration.GridSpacingItemDecoration as SpaceItemDecoration

class MedalListActivity : BaseActivity() {
    private lateinit var userViewModel: UserViewModel
    private lateinit var binding: ActivityMedalListBinding
    private lateinit var commonRecyclerView: CommonRecyclerBinding
    private var layoutManager: GridLayoutManager? = null
    private var adapter: MedalAdapter? = null
    /**
     * Set by onScrolled from the latest vertical delta, so it tells whether the last movement
     * before the list stopped was downward.
     */
    private var scrolledDown = false
    /**
     * True from loadMedals until a result or an error arrives; while it is set, a second page
     * request is refused.
     */
    private var loadingMore = false
    /**
     * The last scroll state reported to the listener, one of RecyclerView's SCROLL_STATE
     * constants.
     */
    private var scrollState = 0

    /**
     * A missing extra becomes an empty string, which onCreate treats as blank.
     */
    private val userIdLazy = lazy {
        this@MedalListActivity.intent.getStringExtra("user_id") ?: ""
    }
    private val userId: String by userIdLazy

    // Requests the next page once the list rests on its last item after scrolling down
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            scrollState = newState
            if (getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                val lastPosition = getLayoutManager()?.findLastVisibleItemPosition()
                val itemCount = getLayoutManager()?.itemCount ?: -1
                // With 10 items, a last visible position of 9 after a downward scroll counts as
                // the end. itemCount falls back to -1 only when there is no layout manager, and in
                // that case lastPosition is null too.
                if (lastPosition != null && lastPosition == itemCount - 1 && isScrolledDown()) {
                    if (!isLoadingMore()) {
                        // The view model reports more pages as an integer flag; any value other
                        // than 1, including missing page info, is treated as the end.
                        if (userViewModel.pageInfo?.hasNextPage == 1) {
                            requestLoadMore(true)
                        } else {
                            ToastUtils.showToast("没有更多了")
                        }
                    } else {
                        ToastUtils.showToast("正在加载更多")
                    }
                }
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // A positive dy means downward movement; an upward or zero scroll clears the flag, so
            // reaching the end by scrolling up triggers nothing.
            scrolledDown = dy > 0
        }
    }

    override fun getViewModel(): BaseViewModel? {
        userViewModel = obtainViewModel(UserViewModel::class.java)
        userViewModel.medals.observe(this) {
            onMedalsLoaded(it)
        }
        // Medal stats only change the title; the list itself comes from the medals observer.
        userViewModel.medalStats.observe(this) {
            onStatsLoaded(it)
        }
        userViewModel.error.observe(this, this::onLoadFailed)
        return userViewModel
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMedalListBinding.inflate(layoutInflater)
        commonRecyclerView = binding.commonRecyclerView
        setContentView(binding.root)
        binding.toolbar.setNavigationOnClickListener { onBackClick(it) }
        commonRecyclerView.swipeRefresh.setColorSchemeColors(
            Color.RED,
            Color.BLUE,
            Color.GREEN
        )
        commonRecyclerView.swipeRefresh.setOnRefreshListener { onRefresh() }
        layoutManager = GridLayoutManager(getContext(), 2)
        commonRecyclerView.recyclerView.layoutManager = layoutManager
        commonRecyclerView.recyclerView.addItemDecoration(
            SpaceItemDecoration(
                2,
                ScreenAdapter.dp(20),
                true
            )
        )
        adapter = MedalAdapter(getContext(), object : MedalAdapter.OnMedalClickListener {
            override fun onItemClick(position: Int, itemData: TemplateView) {
                // Opens whatever navigation target the tapped item carries; if the item has none,
                // null is passed.
                NavigationHelper.navigate(this@MedalListActivity, itemData.navigationSuite?.viewNavigation)
            }
        })
        commonRecyclerView.recyclerView.adapter = adapter
        commonRecyclerView.recyclerView.addOnScrollListener(scrollListener)
        if (userId.isBlank()) {
            ToastUtils.showToast("参数缺失")
        } else {
            loadMedals(false)
        }
    }

    private fun onMedalsLoaded(medals: List<TemplateView>) {
        loadingMore = false
        commonRecyclerView.swipeRefresh.isRefreshing = false
        // Results are appended, so a refresh must clear the adapter first, as onRefresh does; an
        // empty first page leaves zero items and shows the empty view.
        adapter?.addItems(medals)
        if ((adapter?.itemCount ?: 0) > 0) {
            commonRecyclerView.emptyView.visibility = View.GONE
            commonRecyclerView.recyclerView.visibility = View.VISIBLE
        } else {
            commonRecyclerView.recyclerView.visibility = View.GONE
            commonRecyclerView.emptyView.visibility = View.VISIBLE
        }
    }

    private fun onStatsLoaded(stats: St) {
        // A zero total keeps the toolbar's current title.
        if (stats.totalMedalCount > 0) {
            binding.toolbar.title = "TA一共获得 ${stats.totalMedalCount}枚勋章"
        }
    }


    private fun onLoadFailed(error: ApiException) {
        // Resets the same flags as a successful load, so the next scroll to the end can request
        // again.
        loadingMore = false
        commonRecyclerView.swipeRefresh.isRefreshing = false
        ToastUtils.showToast(error.message.toString())
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onBackClick(view: View) {
        finish()
    }

    private fun onRefresh() {
        // Clearing before the request keeps the fresh first page from being appended after old
        // items.
        adapter?.clear()
        loadMedals(false)
    }

    private fun getLayoutManager(): GridLayoutManager? {
        return layoutManager
    }

    private fun getScrollState(): Int {
        return scrollState
    }

    private fun isLoadingMore(): Boolean {
        return loadingMore
    }

    private fun isScrolledDown(): Boolean {
        return scrolledDown
    }

    private fun requestLoadMore(loadMore: Boolean) {
        loadMedals(loadMore)
    }

    private fun loadMedals(loadMore: Boolean) {
        loadingMore = true
        // The refresh spinner shows only for a first load or a refresh; page loads leave it
        // hidden.
        commonRecyclerView.swipeRefresh.isRefreshing = !loadMore
        userViewModel.fetchMedals(loadMore, userId)
    }
}
