/*
 * Shows a contributor ranking in a RecyclerView with pull-to-refresh and paging on scroll.
 * getViewModel creates ContributeViewModel and observes its contributors and error LiveData. Each
 * result is handed to the adapter, and each result or error stops the refresh spinner and clears
 * isLoadingMore. onCreate wires the toolbar, refresh gesture, adapter, divider and scroll
 * listener, then requests the first load. The refresh and the first load pass false, scroll paging
 * passes true, and all three pass the logged-in user's id. isLoadingMore blocks a second page
 * request until an answer arrives.
 */
package com.fenlatro.simul.view.main.profile

import android.graphics.Color
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.common.arch.mvvm.ApiException
import app.storage.LoginAccountPrefs
import app.core.viewmodel.EventViewModel
import app.contribute.ranking.ContributeRankAdapter
import app.util.NavigationRouter
import app.util.ToastUtils
import app.viewmodel.ContributeViewModel
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.ContributeUser

/**
 * 引力贡献值榜单
 */
class ContributeListActivity : BaseActivity() {

    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var contributeAdapter: ContributeRankAdapter
    /**
     * Set from the sign of the latest onScrolled dy; paging only starts when the last movement was
     * downward.
     */
    private var isScrollingDown = false
    /**
     * True from a next-page request until the contributors or error observer runs.
     */
    private var isLoadingMore = false
    /**
     * Holds the most recent scroll state, written before the paging check reads it.
     */
    private var scrollState = 0

    private lateinit var growViewModel: ContributeViewModel

    @Override
    override fun getViewModel(): EventViewModel {
        // growViewModel is lateinit; the listeners and the last line of onCreate use it, so this
        // must run before them.
        growViewModel = obtainViewModel(ContributeViewModel::class.java)
        growViewModel.contributors.observe(this, object: Observer<List<ContributeUser>> {
            @Override
            override fun onChanged(contributeUsers: List<ContributeUser>) {
                isLoadingMore = false
                val swipeRefreshLayout = this@ContributeListActivity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
                swipeRefreshLayout.isRefreshing = false
                // Rows are added from each emission; the refresh listener clears the adapter
                // before reloading, so rows from before the refresh are dropped.
                contributeAdapter.addContributors(contributeUsers)
            }
        })
        growViewModel.error.observe(this, object: Observer<ApiException> {
            @Override
            override fun onChanged(t: ApiException?) {
                // Clearing the flag on error lets the next scroll to the bottom try the page
                // again.
                isLoadingMore = false
                val swipeRefreshLayout = this@ContributeListActivity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
                swipeRefreshLayout.isRefreshing = false
                // t!! throws on a null emission; a null message shows as "null".
                ToastUtils.showToast(t!!.message.toString())
            }
        })
        return growViewModel
    }

    @Override
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contribute_list)

        val toolbar = findViewById<Toolbar>(R.id.tool_bar)
        toolbar.setTitle("引力贡献榜单")
        toolbar.setNavigationOnClickListener {
            finish();
        }

        val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        swipeRefreshLayout.setColorSchemeColors(Color.RED, Color.BLUE, Color.GREEN)
        swipeRefreshLayout.setOnRefreshListener {
            val swipe = findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
            // Keeps the spinner on until one of the observers turns it off.
            swipe.isRefreshing = true
            contributeAdapter.clear()
            // getUser()?.id!! throws when no user is stored, so this screen needs a logged-in
            // user.
            growViewModel.loadContributors(false, LoginAccountPrefs.getUser()?.id!!)
        }

        prepareContext()
        layoutManager = LinearLayoutManager(this)
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.setLayoutManager(layoutManager)

        prepareContext()
        contributeAdapter = ContributeRankAdapter(this, object: ContributeRankAdapter.OnItemClickListener {
            /**
             * 点击贡献者，进入贡献者的个人主页
             */
            @Override
            override fun onItemClick(position: Int, contributeUser: ContributeUser) {
                // Profile data sits two levels deep; if either level is null, nulls are passed on
                // and type.toString() becomes "null".
                val contributor = contributeUser.user?.user
                NavigationRouter.openProfile(this@ContributeListActivity, contributor?.type.toString(), contributor?.id, contributor?.entityId)
            }
        })
        val recyclerView2 = findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView2.setAdapter(contributeAdapter)

        prepareContext()
        val dividerDecoration: DividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        prepareContext()
        val drawable = ContextCompat.getDrawable(this, R.drawable.shape_comic_split_line)
        // drawable!! throws if the divider resource cannot be loaded.
        dividerDecoration.setDrawable(drawable!!)
        recyclerView2.addItemDecoration(dividerDecoration)

        // 滚动加载更多
        recyclerView2.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                scrollState = newState
                // Requires all four conditions, e.g. 20 rows with position 19 last visible,
                // scrolling stopped, last dy > 0 and no load pending.
                if (scrollState == RecyclerView.SCROLL_STATE_IDLE
                    && layoutManager.findLastVisibleItemPosition() == layoutManager.getItemCount() - 1
                    && isScrollingDown
                    && !isLoadingMore) {
                    val contributePage = growViewModel.contributePage
                    val hasNextPage = contributePage?.hasNextPage
                    // hasNextPage is compared with 1; a null page, a null flag or any other value
                    // shows the "no more" toast instead.
                    if (hasNextPage != null && hasNextPage == 1) {
                        growViewModel.loadContributors(true, LoginAccountPrefs.getUser()?.id!!)
                        // Set after the request so further idle events at the bottom are ignored
                        // until an observer resets it.
                        isLoadingMore = true
                    } else {
                        ToastUtils.showToast("没有更多了")
                    }
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // A final upward or zero dy sets this false, which blocks paging even at the
                // bottom.
                isScrollingDown = dy > 0
            }
        })

        // First load; its result reaches the adapter through the contributors observer set up in
        // getViewModel.
        growViewModel.loadContributors(false, LoginAccountPrefs.getUser()?.id!!)
    }

    private fun prepareContext() = Unit
}
