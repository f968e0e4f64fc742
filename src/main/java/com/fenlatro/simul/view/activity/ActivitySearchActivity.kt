/*
 * Lets the user type a query in the toolbar search field, sends it to ActivityViewModel and shows
 * the results in a paged list with pull-to-refresh. A submitted query is stored in searchQuery,
 * and searchActivities(false) turns the refresh spinner on. The searchResults observer reads that
 * spinner as the sign of a fresh search: it clears the adapter before adding rows, while next-page
 * results are only appended. Scrolling to the bottom requests the next page when the view model's
 * searchPage reports hasNextPage == 1. isLoading is set by each request and cleared by both the
 * result and error observers, so only one page request runs at a time.
 */
package com.fenlatro.simul.view.activity

import android.app.SearchManager
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.common.arch.mvvm.ApiException
import app.core.viewmodel.EventViewModel
import app.share.dialog.SeriesListDialog
import app.checkin.list.ActivityAdapter
import app.util.ToastUtils
import app.viewmodel.ActivityViewModel
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.ActivityItem
import com.tencent.mm.opensdk.utils.Log
import com.orhanobut.logger.Logger

class ActivitySearchActivity : BaseActivity() {
    private lateinit var activityViewModel: ActivityViewModel
    private lateinit var exploreActivityAdapter: ActivityAdapter
    private lateinit var layoutManager: LinearLayoutManager
    private var searchQuery: String? = null
    /**
     * True from a request until its result or error arrives, so the scroll listener cannot start a
     * second page request in between.
     */
    private var isLoading = false
    /**
     * Direction of the last scroll step, so reaching the last row by scrolling upward does not
     * load a page.
     */
    private var isScrollingDown = false
    private var searchView: SearchView? = null
    private var queryTextListener: SearchView.OnQueryTextListener? = null
    private var searchAutoComplete: SearchView.SearchAutoComplete? = null
    private val scrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // A positive dy means the content moved up, that is, the user is scrolling toward the
            // end of the list.
            isScrollingDown = dy > 0
        }


        // Checks only when scrolling settles: with 20 rows, the next page is wanted when position
        // 19 is fully visible, the last step was downward and no load is running.
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            // 向下滑动到底部且当前未在加载时加载下一页
            if (newState == RecyclerView.SCROLL_STATE_IDLE && layoutManager.findLastCompletelyVisibleItemPosition() == layoutManager.itemCount - 1 && isScrollingDown && !isLoading) {
                val info = activityViewModel.searchPage
                // searchPage is null until a search has answered, so nothing loads before the
                // first results.
                if (info != null && info.hasNextPage == 1) {
                    searchActivities(true)
                }
            }
        }
    }

    /**
     * With loadMore false the spinner is turned on, and the results observer then replaces the
     * list; with true it stays off, so the results are appended.
     */
    private fun searchActivities(loadMore: Boolean) {
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = !loadMore
        // searchQuery is still null if the user pulls to refresh before submitting anything; it is
        // passed on unchanged.
        activityViewModel.searchActivities(loadMore, searchQuery)
        isLoading = true
    }

    /**
     * Creates the view model and ties both observers to this activity's lifecycle before returning
     * it in the list.
     */
    override fun getViewModelList(): List<EventViewModel>? {
        val list = ArrayList<EventViewModel>()
        activityViewModel = obtainViewModel(ActivityViewModel::class.java)
        list.add(activityViewModel)
        activityViewModel.searchResults.observe(this,
            Observer { activities: List<ActivityItem> ->
                val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
                // The spinner is only on for a fresh search or refresh, so old rows are dropped
                // only in that case.
                if (swipeRefreshLayout.isRefreshing) {
                    exploreActivityAdapter.clear()
                    findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = false
                }
                isLoading = false
                exploreActivityAdapter.addActivities(activities)
                // Visibility follows the adapter's total, not this page, so an empty next page
                // keeps the list shown.
                if (exploreActivityAdapter.itemCount > 0) {
                    findViewById<TextView>(R.id.empty_tips).visibility = View.GONE
                    findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                } else {
                    findViewById<TextView>(R.id.empty_tips).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
                }
            })
        // Clears both loading states so the user can retry by pulling or scrolling; rows already
        // shown are kept.
        activityViewModel.error.observe(this, Observer { error: ApiException ->
            isLoading = false
            findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = false
            ToastUtils.showToast(error.message.toString())
        })
        return list
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        setSupportActionBar(findViewById<Toolbar>(R.id.tool_bar))
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowHomeEnabled(true)
            actionBar.setDisplayShowTitleEnabled(false)
        }
        val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        swipeRefreshLayout.setColorSchemeColors(
            Color.RED, Color.BLUE, Color.GREEN
        )
        // Reruns the current searchQuery from its first page.
        swipeRefreshLayout.setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener {
            searchActivities(false)
        })
        layoutManager = LinearLayoutManager(getContext())
        findViewById<RecyclerView>(R.id.recycler_view).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(
            DividerItemDecoration(
                getContext(),
                DividerItemDecoration.VERTICAL
            )
        )
        exploreActivityAdapter = ActivityAdapter(getContext(), object : ActivityAdapter.OnActivityClickListener {
            override fun onActivityClick(position: Int, activityItem: ActivityItem) {
                // Both hitInstance and its activity must be non-null here, or !! throws.
                val activityId = activityItem.hitInstance!!.activity!!.id
                ActivityDetailActivity.start(getContext(), activityId, null)
            }


            override fun onAllInstancesClick(item: ActivityItem) {
                SeriesListDialog.newInstance(item).show(
                    supportFragmentManager, "series_activity"
                )
            }
        })
        findViewById<RecyclerView>(R.id.recycler_view).adapter = exploreActivityAdapter
        // Paging only starts once this listener is attached to the list.
        findViewById<RecyclerView>(R.id.recycler_view).addOnScrollListener(scrollListener)
    }

    /**
     * {@inheritDoc}
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_search_view, menu)
        // If the menu has no search item, searchView stays null and no query can be submitted.
        val searchItem: MenuItem? = menu.findItem(R.id.action_search)
        val searchManager =
            getSystemService(Context.SEARCH_SERVICE) as SearchManager
        if (searchItem != null) {
            searchView = searchItem.actionView as SearchView
        }
        if (searchView != null) {
            // Opens the search field right away instead of showing only its icon.
            searchView!!.isIconified = false
            // The text field inside SearchView, looked up so its hint and text can be styled.
            searchAutoComplete = searchView!!.findViewById<SearchView.SearchAutoComplete>(androidx.appcompat.R.id.search_src_text)
            //设置提示词的字体颜色
            searchAutoComplete!!.setHintTextColor(Color.BLACK)
            //设置输入文字的颜色
            searchAutoComplete!!.setTextColor(Color.BLACK)
            //设置字体大小
            searchAutoComplete!!.setTextSize(16f)
            //设置提示词的提示文本
            searchAutoComplete!!.setHint("搜索活动...")
            // Assumes current activity is the searchable activity
            searchView!!.setSearchableInfo(searchManager.getSearchableInfo(componentName))

            //输入字符的监听
            queryTextListener = object : SearchView.OnQueryTextListener {
                // Returning true marks the submit as handled, so SearchView does not run its
                // default search action.
                override fun onQueryTextSubmit(query: String): Boolean {
                    Log.i("onQueryTextSubmit", query)
                    searchQuery = query
                    searchActivities(false)
                    return true
                }


                // Typing only logs; a search starts only on submit.
                override fun onQueryTextChange(newText: String): Boolean {
                    Log.i("onQueryTextChange", newText)
                    return true
                }
            }
            searchView!!.setOnQueryTextListener(queryTextListener)
        }
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * {@inheritDoc}
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Both the home button and the search item close the screen, and every item is reported as
        // handled.
        when (item.itemId) {
            android.R.id.home -> finish()
            R.id.action_search -> {
                Logger.d("action search clicked")
                this.finish()
            }
        }
        return true
    }
}
