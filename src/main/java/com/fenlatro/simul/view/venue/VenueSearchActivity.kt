/*
 * Lets the user search venues by keyword and shows the results in a two-column grid with
 * pull-to-refresh and paging. Submitting a query stores the keyword and requests a first page.
 * Scrolling to the bottom requests the next page when the view model's page info says more exist.
 * Results and errors come back through observers registered in getViewModel, which stop the
 * spinner and clear the shared loading flag. venueViewModel is lateinit and assigned only in
 * getViewModel, so that must run before any load.
 */
package com.fenlatro.simul.view.venue

import android.app.SearchManager
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.common.arch.mvvm.ApiException
import app.storage.SimulDataPrefs
import app.core.viewmodel.EventViewModel
import app.venue.adapter.VenueAdapter
import app.util.DimenUtils
import app.util.ToastUtils
import app.viewmodel.VenueViewModel
import app.widget.decoration.GridSpacingItemDecoration
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.VenueItem
import androidx.lifecycle.Observer
import com.orhanobut.logger.Logger
import kotlinx.android.synthetic.main.activity_venue_search.*

class VenueSearchActivity : BaseActivity() {

    // Set when a request starts and cleared by either observer; the scroll listener checks it so a
    // second next-page request is not sent while one is pending.
    private var loading = false

    private lateinit var layoutManager: GridLayoutManager

    private var adapter: VenueAdapter? = null

    private lateinit var venueViewModel: VenueViewModel

    private var searchView: SearchView? = null

    private var searchTextView: SearchView.SearchAutoComplete? = null

    private var queryListener: SearchView.OnQueryTextListener? = null

    // Last submitted query; it stays null until the first submit, and pull-to-refresh reuses it.
    private var keyword: String? = null

    private fun getActivityContext() = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_venue_search)

        setSupportActionBar(tool_bar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            setDisplayShowTitleEnabled(false)
            tool_bar.setTitle(R.string.search)
        }

        initView()
    }

    // Creates the view model and attaches observers bound to this activity's lifecycle, so
    // callbacks stop once it is destroyed.
    override fun getViewModel(): EventViewModel {
        venueViewModel = obtainViewModel(VenueViewModel::class.java)

        // Search Venues
        venueViewModel.searchResults.observe(this, object : Observer<List<VenueItem>> {
            override fun onChanged(venueList: List<VenueItem>) {
                loading = false
                // Only a first-page load turns the spinner on, so a spinning layout here marks
                // fresh results that replace the list. Example: 10 items, then load more adds 10
                // for 20 in total, while a refresh clears and shows the new 10.
                if (swipe_refresh_layout.isRefreshing) {
                    swipe_refresh_layout.isRefreshing = false
                    adapter?.clear()
                }
                adapter?.addVenues(venueList)
                // Visibility follows the adapter's total count, not this batch, so an empty later
                // page leaves the grid showing.
                if ((adapter?.itemCount ?: 0) > 0) {
                    recycler_view.visibility = View.VISIBLE
                    empty_tips.visibility = View.GONE
                } else {
                    recycler_view.visibility = View.GONE
                    empty_tips.visibility = View.VISIBLE
                }
            }

        })

        venueViewModel.error.observe(this, object : Observer<ApiException> {
            override fun onChanged(exception: ApiException) {
                loading = false
                // An error only stops the spinner; the list already shown is kept.
                if (swipe_refresh_layout.isRefreshing) {
                    swipe_refresh_layout.isRefreshing = false
                }
                // Kotlin's toString on a null message gives the text "null".
                ToastUtils.showToast(exception.message.toString())
            }

        })

        return venueViewModel
    }

    private fun initView() {
        // SwipeRefreshLayout
        swipe_refresh_layout.setColorSchemeColors(Color.parseColor("#FFED5167"))
        swipe_refresh_layout.setOnRefreshListener {
            // 下拉刷新
            loadVenues(false)
        }

        // RecyclerView
        getActivityContext()
        layoutManager = GridLayoutManager(this, 2)
        recycler_view.layoutManager = layoutManager
        // The span count here must match the layout manager's two columns; the 16dp gap is
        // converted to pixels.
        recycler_view.addItemDecoration(GridSpacingItemDecoration(2, DimenUtils.dp2px(16), true))
        getActivityContext()
        val onVenueClickListener = object : VenueAdapter.OnVenueClickListener {
            override fun onItemClick(position: Int, venueItem: VenueItem) {
                VenueProfileActivity.start(
                    this@VenueSearchActivity,
                    venueItem.venue?.id
                )
            }
        }
        adapter = VenueAdapter(this, onVenueClickListener)
        recycler_view.adapter = adapter
        recycler_view.addOnScrollListener(scrollListener)
    }

    // loadMore false means a first page with the spinner shown; true means the next page with the
    // spinner hidden.
    private fun loadVenues(loadMore: Boolean) {
        loading = true
        swipe_refresh_layout.isRefreshing = !loadMore
        // Location counts as absent only when both stored coordinates are exactly 0.0; latitude
        // 0.0 with longitude 12.5 still sends both.
        if (SimulDataPrefs.getDouble(
                "located_latitude",
                0.0
            ) == 0.0 && SimulDataPrefs.getDouble("located_longitude", 0.0) == 0.0
        ) {
            venueViewModel.searchVenues(loadMore, keyword)
        } else {
            venueViewModel.searchVenues(
                loadMore,
                keyword,
                latitude = SimulDataPrefs.getDouble("located_latitude", 0.0),
                longitude = SimulDataPrefs.getDouble("located_longitude", 0.0)
            )
        }
    }

    // Holds the direction of the most recent scroll step, written by onScrolled and read when
    // scrolling stops.
    private var scrollingDown = false
    private val scrollListener: RecyclerView.OnScrollListener =
        object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Example: with 20 items, once scrolling stops downward with item 19 fully
                // visible, page info has hasNextPage 1 and nothing is loading, loadVenues(true)
                // runs.
                val position = layoutManager.findLastCompletelyVisibleItemPosition()
                val numItems = layoutManager.itemCount
                if (newState == RecyclerView.SCROLL_STATE_IDLE && position == numItems - 1 && scrollingDown) {
                    val searchPageInfo = venueViewModel.searchPageInfo
                    if (searchPageInfo != null) {
                        if (searchPageInfo.hasNextPage == 1 && !loading) {
                            loadVenues(true)
                        }
                    }
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // A positive dy means the list moved toward later items; zero or upward movement
                // clears the flag.
                scrollingDown = dy > 0
            }
        }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_venue_search, menu)

        // add search view
        val searchItem = menu.findItem(R.id.action_search)
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        if (searchItem != null) {
            searchView = searchItem.actionView as SearchView
        }
        searchView?.apply {
            // Expands the search field as soon as the menu is built instead of showing only the
            // icon.
            isIconified = false
            searchTextView = this.findViewById(R.id.search_src_text) as SearchView.SearchAutoComplete
            searchTextView?.setHintTextColor(Color.BLACK)
            searchTextView?.setTextColor(Color.BLACK)
            searchTextView?.textSize = 16f
            searchTextView?.hint = "搜索场地..."
            // Links the search view to this activity's searchable configuration through
            // SearchManager.
            searchView?.setSearchableInfo(searchManager.getSearchableInfo(componentName))
            queryListener = object : SearchView.OnQueryTextListener {
                // Returning true marks the submit as handled; text changes are also consumed
                // without searching, so a search runs only on submit.
                override fun onQueryTextSubmit(query: String): Boolean {
                    keyword = query
                    loadVenues(false)
                    return true
                }

                override fun onQueryTextChange(newText: String): Boolean {
                    return true
                }
            }
            setOnQueryTextListener(queryListener)
        }
        return super.onCreateOptionsMenu(menu)
    }

    // Both the search item and the up button close the activity, and any other item is still
    // reported as handled.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_search -> {
                Logger.d("action search clicked")
                finish()
                true
            }
            android.R.id.home -> {
                finish()
                true
            }
            else -> {
                true
            }
        }
    }

}
