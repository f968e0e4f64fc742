/*
 * Shows a paged list of users loaded through ProfileViewModel, with pull-to-refresh and load-more
 * on scroll. setupViews starts the first request with a null pageInfo. The personalUsers observer
 * then renders the items and stores the returned pageInfo, which the next request passes back.
 * pageInfo, isLoading and isScrollingDown are shared by the observers, the refresh listener and
 * scrollListener. A null pageInfo means the next result replaces the list, and isLoading blocks a
 * second page request until a result or error arrives.
 */
package com.fenlatro.simul.view.main.profile

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.core.viewmodel.EventViewModel
import app.contribute.ranking.PersonalUserAdapter
import app.util.ToastUtils
import app.viewmodel.ProfileViewModel
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.PageInfo
import com.fenlatro.simul.model.PersonalCommonUser
import com.fenlatro.simul.view.user.UserProfileActivity

class PersonalCommonUsersActivity : BaseActivity() {

    private lateinit var userDetailViewModel: ProfileViewModel
    private lateinit var personalCommonUserAdapter: PersonalUserAdapter
    private var isLoading = false
    private var isScrollingDown = false
    private var commonUserCount = 0
    private lateinit var linearLayoutManager: LinearLayoutManager
    /**
     * Holds the page info of the last result. It is null when no page has arrived yet or a refresh
     * has started.
     */
    private var pageInfo: PageInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_personal_common_users)

        commonUserCount = intent.getIntExtra("common_user_count", 0)

        setupViews()
    }

    override fun getViewModel(): EventViewModel {
        userDetailViewModel = obtainViewModel(ProfileViewModel::class.java)
        userDetailViewModel.personalUsers.observe(this, Observer {
            isLoading = false
            findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).apply {
                if (isRefreshing) isRefreshing = false
            }
            // renderUsers runs before pageInfo is updated, so it still sees the previous value and
            // can tell a first page (replace) from a later page (append). Swapping these lines
            // would append the first page and skip the empty tips.
            renderUsers(it.items)
            pageInfo = it.pageInfo
        })
        // An error also clears isLoading, so scrolling to the end can request the same page again.
        userDetailViewModel.errors.observe(this, Observer {
            ToastUtils.showToast(it.message.toString())
            findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).apply {
                if (isRefreshing) isRefreshing = false
            }
            isLoading = false
        })
        return userDetailViewModel
    }

    private fun renderUsers(personalCommonUsers: List<PersonalCommonUser>?) {
        if (personalCommonUsers.isNullOrEmpty()) {
            // An empty first page shows the empty tips. An empty later page removes
            // scrollListener, so no further page requests are made.
            if (pageInfo == null) {
                // 没有分页说明是第一次请求
                findViewById<TextView>(R.id.empty_tips).visibility = View.VISIBLE
                findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
            } else {
                findViewById<RecyclerView>(R.id.recycler_view).removeOnScrollListener(scrollListener)
            }
        } else {
            findViewById<TextView>(R.id.empty_tips).visibility = View.GONE
            findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
            if (pageInfo == null) {
                personalCommonUserAdapter.setData(personalCommonUsers)
            } else {
                personalCommonUserAdapter.appendUsers(personalCommonUsers)
            }
        }
    }

    /**
     * The next page is requested only when scrolling comes to rest, the last
     * item is visible, and the latest scroll delta was downward.
     */
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                val lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition()
                // For example, with 20 items the last visible position must be 19 and the latest
                // scroll delta must be downward.
                if (lastVisibleItemPosition == linearLayoutManager.itemCount - 1 && isScrollingDown) {
                    // When a page is known and hasNextPage is 0, this stops with a toast. With a
                    // null pageInfo the request still goes out.
                    if (pageInfo != null && pageInfo?.hasNextPage == 0) {
                        ToastUtils.showToast("全部加载完了")
                        return
                    }
                    if (!isLoading) {
                        // 请求下一页
                        userDetailViewModel.loadPersonalUsers(pageInfo)
                        isLoading = true
                    }
                }
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // 大于 0 表示的是向上滑动
            isScrollingDown = dy > 0
        }

    }

    private fun setupViews() {
        findViewById<Toolbar>(R.id.tool_bar).setNavigationOnClickListener {
            finish()
        }
        findViewById<Toolbar>(R.id.tool_bar).title = "${commonUserCount}人和我有共同经历"
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).apply {
            setColorSchemeColors(Color.RED, Color.BLUE, Color.GREEN)
            setOnRefreshListener {
                this@PersonalCommonUsersActivity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = true
                // 请求第一页
                pageInfo = null
                userDetailViewModel.loadPersonalUsers(pageInfo)
                isLoading = true
            }
        }
        linearLayoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recycler_view).layoutManager = linearLayoutManager
        val spacesItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL).apply {
            // The !! throws if the drawable cannot be loaded.
            setDrawable(ContextCompat.getDrawable(this@PersonalCommonUsersActivity, R.drawable.player_space_line)!!)
        }
        findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(spacesItemDecoration)

        personalCommonUserAdapter = PersonalUserAdapter(this, object : PersonalUserAdapter.OnUserClickListener {
            override fun onItemClick(position: Int, commonUser: PersonalCommonUser) {
                // The id is passed as-is, and it is null when the item has no user.
                UserProfileActivity.start(this@PersonalCommonUsersActivity, commonUser.user?.id)
            }

        })
        findViewById<RecyclerView>(R.id.recycler_view).adapter = personalCommonUserAdapter
        findViewById<RecyclerView>(R.id.recycler_view).addOnScrollListener(scrollListener)
        // This runs after the adapter is attached, because the result calls setData on it.
        // userDetailViewModel must already have been assigned by getViewModel before onCreate
        // reaches this point, or the lateinit access throws.
        userDetailViewModel.loadPersonalUsers(pageInfo)
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = true
        isLoading = true
    }
}
