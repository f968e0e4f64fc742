/*
 * Shows a paged, pull-to-refresh list of activity details loaded through ActivityViewModel for the
 * id and list type given in the launching intent. onCreate reads the extras and calls initViews,
 * which wires the list and asks for the first page; pages and errors come back through the two
 * observers registered in getViewModel. The loading flag is set by fetchActivities and cleared by
 * both observers, so the scroll listener never asks for another page while one is pending. Whether
 * the swipe spinner is showing when a page arrives decides if that page replaces the list or is
 * appended to it.
 */
package com.fenlatro.simul.view.activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.core.viewmodel.EventViewModel
import app.activity.detail.ActivityListAdapter
import app.util.ToastUtils
import app.viewmodel.ActivityViewModel
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.ActivityDetail
import kotlinx.android.synthetic.main.activity_ended_activities.*

class EndedActivitiesActivity : BaseActivity() {
    private lateinit var activityViewModel: ActivityViewModel

    private var activityId: String? = null
    private var listType: Int = 0
    private var totalCount = 0
    private lateinit var layoutManager: LinearLayoutManager
    private var adapter: ActivityListAdapter? = null
    private val activity: EndedActivitiesActivity get() = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ended_activities)
        activityId = intent.getStringExtra(EXTRA_ID)
        listType = intent.getIntExtra(EXTRA_TYPE, 0)
        // The total only feeds the toolbar title and is never updated from loaded pages, so it
        // stays as the launcher passed it, or 0 when the extra is missing.
        totalCount = intent.getIntExtra(EXTRA_TOTAL, 0)
        tool_bar.title = "过往演出 $totalCount"
        tool_bar.setNavigationOnClickListener { finish() }
        initViews()
    }

    private fun initViews() {
        swipe_refresh_layout.setColorSchemeColors(Color.RED, Color.BLUE, Color.GREEN)
        swipe_refresh_layout.setOnRefreshListener {
            swipe_refresh_layout.isRefreshing = true
            fetchActivities(false)
        }

        // getViewModel must have assigned activityViewModel before this runs, because
        // fetchActivities below uses the lateinit field.
        layoutManager = LinearLayoutManager(activity)
        recycler_view.layoutManager = layoutManager
        recycler_view.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL).apply {
            setDrawable(ContextCompat.getDrawable(activity, R.drawable.divider_h_gray)!!)
        })

        adapter = ActivityListAdapter(activity, itemClickListener, false)
        recycler_view.adapter = adapter
        recycler_view.addOnScrollListener(scrollListener)
        // The first fetch is a refresh, so the spinner shows and the observer clears the empty
        // adapter before filling it.
        fetchActivities(false)
    }

    private var loading = false
    private fun fetchActivities(loadMore: Boolean) {
        loading = true
        // The spinner doubles as the refresh-or-append marker for the observer: a refresh turns it
        // on, and a load-more turns it off so its page is appended.
        swipe_refresh_layout.isRefreshing = !loadMore
        // activityId!! throws if the intent had no id extra; true is passed as the first argument
        // for both refresh and load-more.
        activityViewModel.loadTypedActivities(true, loadMore, activityId!!, listType)
    }

    override fun getViewModel(): EventViewModel? {
        activityViewModel = obtainViewModel(ActivityViewModel::class.java)
        activityViewModel.typedActivities.observe(this,  { activities ->
            loading = false
            // Example: a pull-to-refresh arrives with the spinner on, so the old rows are cleared
            // before the new page is added; a load-more page arrives with it off and is appended
            // after the rows already shown.
            if (swipe_refresh_layout.isRefreshing) {
                swipe_refresh_layout.isRefreshing = false
                adapter?.clear()
            }
            adapter?.addActivities(activities)
            // The empty hint replaces the list only when the adapter holds no rows after the page
            // is added, so an empty later page leaves earlier rows visible.
            if ((adapter  ?.itemCount ?: 0) > 0) {
                recycler_view.visibility = View.VISIBLE
                empty_tips.visibility = View.GONE
            } else {
                recycler_view.visibility = View.GONE
                empty_tips.visibility = View.VISIBLE
            }
        })
        // An error only stops the spinner and shows a toast; rows already in the adapter stay.
        activityViewModel.error.observe(this, { error ->
            loading = false
            if (swipe_refresh_layout.isRefreshing) {
                swipe_refresh_layout.isRefreshing = false
            }
            // A null message is shown as the text "null", because toString on a null value gives
            // that string.
            ToastUtils.showToast(error.message.toString())
        })

        return activityViewModel
    }

    private val itemClickListener: ActivityListAdapter.OnItemClickListener = object : ActivityListAdapter.OnItemClickListener {
        override fun onItemClick(position: Int, followedActivity: ActivityDetail) {
            // The nested activity may be null, in which case a null id is passed on.
            ActivityDetailActivity.start(activity, followedActivity.activity?.id, null)
        }
    }

    // Holds the direction of the latest scroll delta only, not whether the list ever moved down.
    private var scrolledDown = false

    // Loads the next page once the list is scrolled down to its last item.
    private val scrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            // Paging is checked only when scrolling stops with the last item fully visible; a
            // partly cut-off last row does not trigger it.
            if (newState == RecyclerView.SCROLL_STATE_IDLE && layoutManager.findLastCompletelyVisibleItemPosition() == layoutManager.itemCount - 1) {
                if (scrolledDown) {
                    // Missing page info counts as 0, so the no-more toast is shown instead of a
                    // fetch.
                    val hasNextPage = activityViewModel.typePage?.hasNextPage ?: 0
                    if (hasNextPage == 1) {
                        if (!loading) {
                            fetchActivities(true)
                        }
                    } else {
                        ToastUtils.showToast("没有了");
                    }
                }
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // An upward or zero-dy scroll clears the flag, so settling at the bottom after
            // scrolling up loads nothing.
            scrolledDown = dy > 0
        }
    }

    companion object {
        private const val EXTRA_ID = "id"
        private const val EXTRA_TYPE = "type"
        private const val EXTRA_TOTAL = "total"

        /**
         * FLAG_ACTIVITY_NEW_TASK lets this be started from a Context that is not an Activity.
         */
        fun start(context: Context, id: String?, type: Int, total: Int) {
            val intent = Intent(context, EndedActivitiesActivity::class.java)
            intent.putExtra(EXTRA_ID, id)
            intent.putExtra(EXTRA_TYPE, type)
            intent.putExtra(EXTRA_TOTAL, total)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }
    }
}
