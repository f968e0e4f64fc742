/*
 * Shows a paged list of the activities a user has been to, with a title that depends on whether
 * that user is the logged-in account. start() puts the "user_id" and "count" extras that onCreate
 * reads, and onCreate calls loadData(false) for the first page. The userActivities observer
 * appends each page and switches between the list and the empty tip. When scrolling stops at the
 * bottom, the scroll listener asks for the next page if myActivityPage reports hasNextPage == 1,
 * and shows a toast otherwise. isLoadingMore is set by each request and cleared by both observers.
 */
package com.fenlatro.simul.view.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.common.arch.mvvm.ApiException
import app.core.viewmodel.EventViewModel
import app.storage.LoginAccountPrefs
import app.activity.detail.ActivityListAdapter
import app.util.ToastUtils
import app.viewmodel.ActivityViewModel
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.ActivityDetail

/**
 * 去过的活动列表
 */
class ArrivedActivityListActivity : BaseActivity() {
    private lateinit var activityViewModel: ActivityViewModel
    private lateinit var layoutManager: LinearLayoutManager
    private var adapter: ActivityListAdapter? = null
    private var userId: String? = null
    /**
     * Used only in the title; it is 0 if the extra is missing.
     */
    private var count: Int = 0
    private var isLoadingMore = false
    private var isScrollingDown = false

    /**
     * Unlike a refresh, every result here is appended and the adapter is never cleared.
     */
    override fun getViewModel(): EventViewModel? {
        activityViewModel = obtainViewModel(ActivityViewModel::class.java)
        activityViewModel.userActivities.observe(this,
            Observer { activityDetails: List<ActivityDetail> ->
                isLoadingMore = false
                adapter?.addActivities(activityDetails)
                // A null adapter counts as 0 rows, so the empty tip is shown.
                if ((adapter?.itemCount ?: 0) > 0) {
                    findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.empty_tips).visibility = View.GONE
                } else {
                    findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
                    findViewById<TextView>(R.id.empty_tips).visibility = View.VISIBLE
                }
            })
        activityViewModel.error.observe(this, Observer { error: ApiException ->
            isLoadingMore = false
            ToastUtils.showToast(error.message.toString())
        })
        return activityViewModel
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_arrived_list)
        userId = intent.getStringExtra("user_id")
        count = intent.getIntExtra("count", 0)
        // If no user is logged in, getUser() is null and the other-user title is used; with count
        // 5 the title ends in "5".
        val title = if (userId == LoginAccountPrefs.getUser()?.id) "我去过的活动 " else "Ta去过的活动 "
        findViewById<Toolbar>(R.id.tool_bar).title = title + count
        findViewById<Toolbar>(R.id.tool_bar).setNavigationOnClickListener(View.OnClickListener { view: View? -> finish() })
        layoutManager = LinearLayoutManager(
            getContext(), RecyclerView.VERTICAL, false
        )
        findViewById<RecyclerView>(R.id.recycler_view).layoutManager = layoutManager
        val itemDecoration = DividerItemDecoration(
            getContext(),
            DividerItemDecoration.VERTICAL
        )
        // !! throws if the divider drawable cannot be loaded.
        itemDecoration.setDrawable(ContextCompat.getDrawable(
                getContext(), R.drawable.divider_grey_1
            )!!
        )
        findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(itemDecoration)
        adapter = ActivityListAdapter(getContext(), itemClickListener, false)
        findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
        findViewById<RecyclerView>(R.id.recycler_view).addOnScrollListener(scrollListener)
        // The first page is requested as soon as the list is ready.
        loadData(false)
    }

    private fun loadData(isLoadMore: Boolean) {
        // The screen must be started with a "user_id" extra, or !! throws here.
        val userId = userId!!
        activityViewModel.loadUserActivities(isLoadMore, userId)
        isLoadingMore = true
    }

    private val itemClickListener: ActivityListAdapter.OnItemClickListener =
        object : ActivityListAdapter.OnItemClickListener {
            override fun onItemClick(position: Int, activityDetail: ActivityDetail) {
                val activityId = activityDetail.activity?.id
                ActivityDetailActivity.start(getContext(), activityId, null)
            }
        }
    private val scrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            isScrollingDown = dy > 0
        }


        // Runs when scrolling stops with the last row fully visible after a downward scroll.
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            // 向下滑动到底部时加载下一页，没有下一页时提示
            if (newState == RecyclerView.SCROLL_STATE_IDLE && layoutManager.findLastCompletelyVisibleItemPosition() == layoutManager.itemCount - 1 && isScrollingDown) {
                // myActivityPage is null until the first page arrives, so reaching the bottom
                // before that shows the "no more" toast.
                val info = activityViewModel.myActivityPage
                if (info != null && info.hasNextPage == 1) {
                    // When another page exists but a load is running, nothing happens; the toast
                    // is shown only when there is no next page.
                    if (!isLoadingMore) {
                        loadData(true)
                    }
                } else {
                    ToastUtils.showToast("没有更多了")
                }
            }
        }
    }

    companion object {
        /**
         * If activity is null, the intent is still built but no screen is started.
         */
        fun start(activity: Activity?, userId: String?, count: Int) {
            val intent = Intent(activity, ArrivedActivityListActivity::class.java)
            intent.putExtra("user_id", userId)
            intent.putExtra("count", count)
            activity?.startActivity(intent)
        }
    }
}
