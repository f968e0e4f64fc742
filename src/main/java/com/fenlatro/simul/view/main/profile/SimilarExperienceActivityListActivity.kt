/*
 * Shows a paged list of activities for the user id passed in the "user_id" extra. fetchActivities
 * sets the loading flag and the refresh spinner, then asks ProfileViewModel.loadOwnerActivities
 * for either the first page or the next one. The ownerActivities observer appends each emitted
 * list to the adapter, clearing it first when the spinner is on, and switches between the list and
 * the empty tip. The scroll listener requests the next page when a downward scroll stops with the
 * last row fully visible and the page info reports hasNextPage == 1. The loading flag guards only
 * that scroll path; refresh does not check it.
 */
package com.fenlatro.simul.view.main.profile

import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.common.arch.mvvm.ApiException
import app.core.viewmodel.EventViewModel
import app.contribute.ranking.ActivityAdapter
import app.util.ToastUtils
import app.viewmodel.ProfileViewModel
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.ActivityDetail
import com.fenlatro.simul.view.activity.ActivityDetailActivity
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import kotlinx.android.synthetic.main.activity_similar_experience_activity_list.*
import androidx.core.content.ContextCompat

class SimilarExperienceActivityListActivity : BaseActivity() {

    private lateinit var userViewModel: ProfileViewModel

    private lateinit var layoutManager: LinearLayoutManager

    /**
     * This stays null until onCreate builds the adapter, so emissions that arrive earlier are not
     * shown.
     */
    private var adapter: ActivityAdapter? = null

    private var userId: String? = null

    // scrolledDown keeps only the direction of the latest scroll delta. loading is set by
    // fetchActivities and cleared when ownerActivities next emits or an error arrives.
    private var scrolledDown: Boolean = false
    private var loading: Boolean = false

    override fun getViewModel(): EventViewModel? {
        userViewModel = obtainViewModel(ProfileViewModel::class.java)
        userViewModel.getOwnerActivities().observe(this, Observer<List<ActivityDetail>?> {
            loading = false
            // The spinner is on only for a request made with loadMore false, so its state marks
            // this emission as a fresh first page and the old rows are dropped before appending.
            if (swipe_refresh_layout.isRefreshing) {
                swipe_refresh_layout.isRefreshing = false
                adapter?.clear()
            }

            adapter?.appendActivities(it!!)

            // A null adapter counts as zero rows, so the empty tip is shown.
            if ((adapter?.itemCount ?: 0) > 0) {
                recycler_view.visibility = View.VISIBLE
                empty_tips.visibility = View.GONE
            } else {
                recycler_view.visibility = View.GONE
                empty_tips.visibility = View.VISIBLE
            }

        })
        // An error ends the loading state and stops the spinner but keeps the current rows, so a
        // later scroll to the end can request again.
        userViewModel.getErrors().observe(this, Observer<ApiException> {
            loading = false
            swipe_refresh_layout.isRefreshing = false
            // The toast observer is called directly here instead of being registered, so it runs
            // after the state is reset.
            SimilarExperienceErrorObserver.onChanged(it)
        })
        return userViewModel
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_similar_experience_activity_list)

        tool_bar.title = "共同经历"
        tool_bar.setNavigationOnClickListener {
            finish()
        }

        // If the extra is missing, every later fetchActivities call only shows a toast.
        userId = intent.getStringExtra("user_id")

        layoutManager = LinearLayoutManager(this)
        recycler_view.layoutManager = layoutManager

        val divider = DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL)
        divider.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.divider_8dp)!!)
        recycler_view.addItemDecoration(divider)

        adapter = ActivityAdapter(this, object : ActivityAdapter.OnActivityClickListener {
            override fun onItemClick(position: Int, activityDetail: ActivityDetail) {
                // Only the activity id is passed on; a null activity passes a null id.
                ActivityDetailActivity.start(getContext(), activityDetail.activity?.id, null)
            }
        })
        recycler_view.adapter = adapter

        recycler_view.addOnScrollListener(scrollListener)

        swipe_refresh_layout.setColorSchemeColors(Color.RED, Color.YELLOW, Color.GREEN)
        swipe_refresh_layout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                fetchActivities(false)
            }
        })

        // The first page is requested as soon as the views are ready, with the spinner shown.
        fetchActivities(false)
    }

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                val lastVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition()
                // With 20 rows, paging starts only when row 19 is fully visible and the latest
                // scroll delta was downward. Stopping at the end after scrolling up does not
                // trigger a request.
                if (lastVisibleItemPosition == layoutManager.itemCount - 1 && scrolledDown) {
                    val pageInfo = userViewModel.getOwnerPageInfo()
                    // A null page info counts as having no next page, so the toast below appears.
                    // A request that is already in flight is skipped without any message.
                    if (pageInfo != null && pageInfo.hasNextPage == 1) {
                        if (!loading) {
                            fetchActivities(true)
                        }
                    } else {
                        ToastUtils.showToast("全部加载完了")
                    }
                }
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // A delta of zero, or a scroll upward, sets this to false.
            scrolledDown = dy > 0
        }
    }

    private object SimilarExperienceErrorObserver : Observer<ApiException> {
        override fun onChanged(exception: ApiException) {
            ToastUtils.showToast(exception.message.toString())
        }
    }

    /**
     * With loadMore false the spinner starts and the first page is requested. With true the
     * spinner stays off, so the observer appends the new rows instead of clearing.
     */
    private fun fetchActivities(loadMore: Boolean) {
        if (userId != null) {
            loading = true
            swipe_refresh_layout.isRefreshing = !loadMore
            userViewModel.loadOwnerActivities(loadMore, userId!!)
        } else {
            // Nothing is requested and loading stays false.
            ToastUtils.showToast("参数缺失")
        }
    }
}
