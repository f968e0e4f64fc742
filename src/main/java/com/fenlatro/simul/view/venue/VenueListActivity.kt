/*
 * Shows venues in a two-column grid, filtered by an optional city and loaded page by page through
 * VenueViewModel. loadVenues reads venueViewModel, which only getViewModel assigns, so that method
 * must run before the first load that onCreate starts. The loading flag is shared: loadVenues sets
 * it, both observers clear it, and the scroll listener checks it so page loads do not overlap.
 * Pull-to-refresh and a city change reload the first page. A result replaces the list only when
 * the refresh spinner was showing, and otherwise it is appended.
 */
package com.fenlatro.simul.view.venue

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.storage.SimulDataPrefs
import app.core.viewmodel.EventViewModel
import app.venue.adapter.VenueAdapter
import app.util.DimenUtils
import app.util.ToastUtils
import app.viewmodel.VenueViewModel
import app.widget.decoration.GridSpacingItemDecoration
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.City
import com.fenlatro.simul.model.VenueItem
import com.fenlatro.simul.view.city.SelectCityActivity
import kotlinx.android.synthetic.main.activity_venue_list.*

class VenueListActivity : BaseActivity() {

    var adapter: VenueAdapter? = null
    lateinit var venueViewModel: VenueViewModel
    lateinit var layoutManager: GridLayoutManager
    // True from the start of a request until a result or an error arrives.
    var loading: Boolean = false
    // Null means no city filter, so loads send a null city code.
    var city: City? = null

    private fun initLayout() {}

    // Registers both observers and keeps the view model in venueViewModel for later loads.
    override fun getViewModel(): EventViewModel {
        venueViewModel = obtainViewModel(VenueViewModel::class.java)
        venueViewModel.searchResults.observe(this, Observer {
            loading = false
            // loadVenues shows the spinner only for first-page loads, so this branch clears old
            // items before a fresh first page. A next page skips it and is appended.
            if (swipe_refresh_layout.isRefreshing) {
                swipe_refresh_layout.isRefreshing = false
                adapter?.clear()
            }
            adapter?.addVenues(it)
            // The elvis binds before the comparison, so a null adapter counts as zero items and
            // shows the empty tips.
            if (adapter?.itemCount ?: 0 > 0) {
                recycler_view.visibility = View.VISIBLE
                empty_tips.visibility = View.GONE
            } else {
                recycler_view.visibility = View.GONE
                empty_tips.visibility = View.VISIBLE
            }
        })

        // Stops the spinner without touching the list, so items already shown stay visible after a
        // failed load.
        venueViewModel.error.observe(this, Observer {
            loading = false
            if (swipe_refresh_layout.isRefreshing)
                swipe_refresh_layout.isRefreshing = false
            ToastUtils.showToast(it.message.toString())
        })
        return venueViewModel
    }

    fun initView() {
        // Builds the starting city from the stored located values.
        val cityName = SimulDataPrefs.getString("located_city_name")
        val cityCode = SimulDataPrefs.getString("located_city_code")
        city = City(cityName, cityCode)
        // A blank stored name shows the no-city-filter label, and loads then run without a city
        // code.
        if (city?.name.isNullOrBlank()) {
            switch_city.text = "不限城市"
            city = null
        } else {
            switch_city.text = city?.name
        }
        switch_city.setOnClickListener {
            val intent = Intent(this, SelectCityActivity::class.java)
            // Request code 256 is matched again in onActivityResult.
            startActivityForResult(intent, 256)
        }

        swipe_refresh_layout.setColorSchemeColors(Color.parseColor("#FFED5167"))
        swipe_refresh_layout.setOnRefreshListener {
            loadVenues(false)
        }
        initLayout()

        layoutManager = GridLayoutManager(this, 2)
        recycler_view.layoutManager = layoutManager

        // The spacing decoration uses two columns to match the grid's span count, with a 16 dp
        // gap.
        recycler_view.addItemDecoration(GridSpacingItemDecoration(2, DimenUtils.dp2px(16), true))
        initLayout()

        val onVenueClickListener = object : VenueAdapter.OnVenueClickListener {
            override fun onItemClick(position: Int, item: VenueItem) {
                VenueProfileActivity.start(this@VenueListActivity, item.venue?.id)
            }
        }

        adapter = VenueAdapter(this, onVenueClickListener)
        recycler_view.adapter = adapter
        recycler_view.addOnScrollListener(scrollListener)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Reacts only to a confirmed pick that carries an Intent. A missing city extra leaves city
        // null, so the reload runs without a filter.
        if (requestCode == 256 && resultCode == Activity.RESULT_OK) {
            data?.let {
                val city = it.getParcelableExtra<City>("city")
                this.city = city
                switch_city.text = city?.name
                loadVenues(false)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_venue_list)
        tool_bar.title = "场地"
        tool_bar.setNavigationOnClickListener {
            finish()
        }
        tool_bar.inflateMenu(R.menu.menu_venue_list)
        tool_bar.setOnMenuItemClickListener {
            if (it.itemId == R.id.search_action) {
                val intent = Intent(this, VenueSearchActivity::class.java)
                startActivity(intent)
            }
            true
        }
        initView()
        loadVenues(false)
    }

    // Set by onScrolled, so a scroll that stops at the end without moving down does not trigger a
    // load.
    var scrollingDown = false

    // Loads the next page once the list has been scrolled down to its last item
    val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                // Fires only when a downward scroll comes to rest with the last item fully
                // visible. For example, with 20 items, position 19 must be completely on screen.
                if (layoutManager.findLastCompletelyVisibleItemPosition() == layoutManager.itemCount - 1 && scrollingDown) {
                    val pageInfo = venueViewModel.searchPageInfo
                    // Any value other than 1, or missing page info, is treated as the end of the
                    // list.
                    if (pageInfo?.hasNextPage == 1) {
                        if (!loading)
                            loadVenues(true)
                    } else {
                        ToastUtils.showToast("没有了")
                    }
                }
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            scrollingDown = dy > 0
        }
    }

    // With isLoadMore false the spinner shows, which makes the results observer replace the list.
    // With isLoadMore true the next page is appended.
    private fun loadVenues(isLoadMore: Boolean) {
        loading = true
        swipe_refresh_layout.isRefreshing = !isLoadMore
        // A stored position of exactly 0.0, 0.0 counts as no location, so only the city code is
        // sent. Any other pair is also passed as latitude and longitude.
        if (SimulDataPrefs.getDouble("located_latitude", 0.0) == 0.0
            && SimulDataPrefs.getDouble("located_longitude", 0.0) == 0.0
        ) {
            venueViewModel.searchVenues(
                isLoadMore,
                cityCode = city?.cityCode
            )
        } else {
            venueViewModel.searchVenues(
                isLoadMore,
                cityCode = city?.cityCode,
                latitude = SimulDataPrefs.getDouble("located_latitude", 0.0),
                longitude = SimulDataPrefs.getDouble("located_longitude", 0.0)
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the stored keys named here when the screen is destroyed.
        SimulDataPrefs.remove("located_city_name", "selected_city_code")
    }
}
