/*
 * Shows venue search results in a two-column grid with pull-to-refresh, and loads further pages
 * when the list is scrolled to the bottom. The keyword comes from the arguments set by
 * newInstance, or from the host DiscoverySearchResultActivity through onKeywordChanged once the
 * fragment has registered as its listener. loadData sends the keyword, along with a stored
 * latitude and longitude, to VenueViewModel. The observers wired in getViewModel then settle
 * pendingRequests and replace or append the adapter items. venueViewModel is assigned only in
 * getViewModel, so loadData and the scroll listener depend on that call and on the created view.
 */
package app.discovery.result

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.base.BaseAndroidXFragment
import app.common.arch.mvvm.ApiException
import app.core.viewmodel.EventViewModel
import app.storage.SimulDataPrefs
import app.util.DensityUtils
import app.util.ToastUtils
import app.venue.adapter.VenueAdapter
import app.viewmodel.VenueViewModel
import app.widget.decoration.GridSpacingItemDecoration
import com.fenlatro.simul.R
import com.fenlatro.simul.model.VenueItem
import com.fenlatro.simul.view.main.explore.DiscoverySearchResultActivity
import com.fenlatro.simul.view.venue.VenueProfileActivity

class VenueSearchFragment : BaseAndroidXFragment(), KeywordListener {

    private lateinit var venueViewModel: VenueViewModel
    /**
     * Created in onViewCreated; the observers reach it through safe calls.
     */
    private var adapter: VenueAdapter? = null

    private lateinit var layoutManager: GridLayoutManager

    /**
     * Set by loadData and cleared by either observer. It only blocks scroll-triggered next-page
     * loads; refreshes and keyword changes ignore it.
     */
    private var loading = false
    // Requests sent but not yet answered
    private var pendingRequests = 0
    /**
     * Rewritten on every scroll frame from dy. After an upward scroll it is false, so reaching the
     * bottom that way loads nothing.
     */
    private var scrollingDown = false
    private var keyword: String? = null
    private val venueClickListener = object : VenueAdapter.OnVenueClickListener {
        override fun onItemClick(position: Int, venueItem: VenueItem) {
            // Only the venue id is passed on; a null venue gives a null id.
            VenueProfileActivity.start(activity, venueItem.venue?.id)
        }
    }

    // Loads the next page once the list is scrolled down to its last item
    private val scrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            // In the grid the last item must be fully visible. With 9 venues in two columns, index
            // 8 sits alone in the last row and must be whole on screen.
            val lastCompletelyVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition()
            val lastItemPosition = layoutManager.itemCount - 1
            if (newState == RecyclerView.SCROLL_STATE_IDLE && lastCompletelyVisibleItem == lastItemPosition && scrollingDown) {
                val pageInfo = venueViewModel.searchPageInfo
                // A null pageInfo or a hasNextPage other than 1 ends paging silently, with no
                // toast.
                if (pageInfo != null && pageInfo.hasNextPage == 1) {
                    if (!loading) {
                        loadData(true)
                    }
                }
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            scrollingDown = dy > 0
        }
    }

    /**
     * Stores the keyword and registers with the host without sending a request. The cast succeeds
     * only for DiscoverySearchResultActivity or a detached fragment.
     */
    fun applyKeyword(keyword: String?) {
        this.keyword = keyword;
        val activity = activity as DiscoverySearchResultActivity?
        activity?.setSearchResultListener(this)
    }

    /**
     * A new search from the host loads page one, so the spinner comes on and the observer replaces
     * the old grid.
     */
    override fun onKeywordChanged(keyword: String) {
        this.keyword = keyword;
        loadData(false)
    }

    /**
     * Creates VenueViewModel and observes its searchResults and error LiveData with this fragment
     * as owner. Each answer ends one pending request.
     */
    override fun getViewModel(): EventViewModel? {
        venueViewModel = getViewModel(VenueViewModel::class.java)
        venueViewModel.searchResults.observe(this, Observer<List<VenueItem>> { venues ->
            loading = false
            // The guard keeps the count at zero or above.
            if (pendingRequests > 0) pendingRequests--
            // loadData turns the spinner on only for first-page loads, so isRefreshing marks
            // results that start a new list. It stays on until every pending answer is in, so each
            // replaces the list and the newest search's answer is the one left.
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).apply {
                // A finished refresh replaces the old items
                if (isRefreshing) {
                    // Example: a refresh and a keyword change in flight make the count 2. The
                    // first answer drops it to 1 and replaces the grid, with the spinner still on.
                    // The second drops it to 0, replaces the grid again and stops the spinner.
                    if (pendingRequests == 0) isRefreshing = false
                    adapter?.clear()
                }
            }
            // Next-page answers skip the clear and are appended.
            adapter?.addVenues(venues)
            // No items after the update hides the grid and shows empty_tips.
            if ((adapter?.itemCount ?: 0) > 0) {
                requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.empty_tips).visibility = View.GONE
            } else {
                requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.empty_tips).visibility = View.VISIBLE
            }
        })
        venueViewModel.error.observe(this, Observer<ApiException> { error ->
            loading = false
            if (pendingRequests > 0) pendingRequests--
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).apply {
                // The spinner stays on while other requests remain, so their results still replace
                // the grid. The error leaves the items unchanged.
                if (isRefreshing && pendingRequests == 0) {
                    isRefreshing = false
                }
            }
            ToastUtils.showToast(error.message.toString())
        })
        return venueViewModel
    }


    /**
     * Registers with the host and loads page one for the keyword from the arguments.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val activity = activity as DiscoverySearchResultActivity?
        activity?.setSearchResultListener(this)
        loadData(false)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments the keyword stays null and is sent as null.
        if (arguments != null) {
            keyword = requireArguments().getString("keyword")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_explore_result, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).setColorSchemeColors(Color.RED, Color.BLUE, Color.GREEN)
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                loadData(false)
            }
        })
        // Two spans per row. The spacing decoration below is given the same count of 2, so the two
        // numbers must change together.
        layoutManager = GridLayoutManager(getContext2(), 2)
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.apply {
            // The this@ labels pick the fragment's fields; inside apply, the bare names mean the
            // RecyclerView's own properties.
            layoutManager = this@VenueSearchFragment.layoutManager
            addItemDecoration(
                GridSpacingItemDecoration(
                    2, DensityUtils.dp2px(getContext2(), 18F),
                    true
                )
            )
            this@VenueSearchFragment.adapter = VenueAdapter(getContext2(), venueClickListener)
            adapter = this@VenueSearchFragment.adapter
            addOnScrollListener(scrollListener)
        }
    }

    /**
     * With isLoadMore false, the spinner comes on, which tells the observer to replace the items.
     * With true, the spinner goes off and the results are appended.
     */
    private fun loadData(isLoadMore: Boolean) {
        val refreshLayout = requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        refreshLayout.isRefreshing = !isLoadMore
        pendingRequests++
        venueViewModel.searchVenues(isLoadMore, keyword, latitude = SimulDataPrefs.getDouble("located_latitude"), longitude = SimulDataPrefs.getDouble("located_longitude"))
        loading = true;
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        //需要传入的tag
        fun newInstance(keyword: String?): VenueSearchFragment {
            // The "keyword" key must match the one onCreate reads. Arguments are kept when the
            // fragment is recreated, so the keyword is kept too.
            val args = Bundle()
            args.putString("keyword", keyword)
            val fragment = VenueSearchFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
