/*
 * Shows brand search results in a two-column grid with pull-to-refresh, and loads further pages
 * when the end of the grid is reached. The keyword comes from the arguments or from the hosting
 * search activity, which calls onKeywordChanged with each new search once this fragment is
 * registered as its listener. loadData asks BrandViewModel for a first or next page; the result
 * and error observers set up in getViewModel count down pendingRequests, clear or extend the
 * adapter and stop the spinner. isLoading and the spinner state link loadData, the scroll listener
 * and both observers.
 */
package app.discovery.result

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.BaseAndroidXFragment
import app.core.viewmodel.EventViewModel
import app.util.DensityUtils
import app.util.ToastUtils
import app.brand.list.adapter.BrandAdapter
import app.viewmodel.BrandViewModel
import app.widget.decoration.GridSpacingItemDecoration
import app.util.log.Logger2
import com.fenlatro.simul.R
import com.fenlatro.simul.model.BrandProfile
import com.fenlatro.simul.view.brand.BrandProfileActivity
import com.fenlatro.simul.view.main.explore.DiscoverySearchResultActivity
import kotlinx.android.synthetic.main.popular_fragment.*

class BrandSearchFragment : BaseAndroidXFragment(), KeywordListener {
    // Lateinit: it is assigned in getViewModel, which must run before loadData or the scroll
    // listener reads it.
    private lateinit var brandViewModel: BrandViewModel
    private lateinit var layoutManager: GridLayoutManager
    private var adapter: BrandAdapter? = null
    private var isLoading = false
    // Requests sent but not yet answered
    private var pendingRequests = 0
    private var isScrollingDown = false
    private var keyword: String? = null

    companion object {

        fun newInstance(keyword: String?): BrandSearchFragment {
            val args = Bundle()
            val fragment = BrandSearchFragment()
            args.putString("keyword", keyword)
            fragment.arguments = args
            return fragment
        }
    }

    // Registers with the host activity so that later keyword changes arrive in onKeywordChanged;
    // it starts no search by itself.
    fun setKeyword(keyword: String?) {
        this.keyword = keyword
        (activity as? DiscoverySearchResultActivity)?.let {
            it.setSearchResultListener(this)
        }
    }

    override fun onKeywordChanged(keyword: String) {
        this.keyword = keyword
        loadData(false)
    }

    override fun getViewModel(): EventViewModel? {
        brandViewModel = getViewModel(BrandViewModel::class.java)
        brandViewModel.searchBrandListData.observe(this, { brands ->
            isLoading = false
            if (pendingRequests > 0) pendingRequests--
            // The spinner stays on until every pending answer is in, so each replaces the list and
            // the newest search's answer is the one left.
            if (swipe_refresh_layout.isRefreshing) {
                // Worked example: a pull and a new keyword at once make the count 2. The first
                // answer leaves 1 and keeps the spinner on; the second leaves 0 and turns it off,
                // so its brands are the ones that remain.
                if (pendingRequests == 0) swipe_refresh_layout.isRefreshing = false
                adapter?.clear()
            }
            // With the spinner off, the answer is a next page and is added after the items already
            // shown.
            adapter?.addItems(brands)
            if((adapter?.itemCount?:0) > 0){
                recycler_view.visibility = View.VISIBLE
                empty_tips.visibility = View.GONE
            }else{
                recycler_view.visibility = View.GONE
                empty_tips.visibility = View.VISIBLE
            }
        })
        // Treats an error like an answer for the counters, leaves the grid untouched and shows the
        // message as a toast.
        brandViewModel.errorData.observe(this, { e ->
            isLoading = false
            if (pendingRequests > 0) pendingRequests--
            if (swipe_refresh_layout.isRefreshing && pendingRequests == 0) {
                swipe_refresh_layout.isRefreshing = false
            }
            ToastUtils.showToast(e.message.toString())
        })
        return brandViewModel
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (activity as? DiscoverySearchResultActivity)?.let {
            it.setSearchResultListener(this)
        }
        loadData(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            keyword = it.getString("keyword")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.popular_fragment, container, false)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Only logs the hidden state; showing or hiding the fragment starts no search.
        Logger2.log("onHiddenChanged..." + hidden)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        swipe_refresh_layout.setColorSchemeColors(Color.RED, Color.BLUE, Color.GREEN)
        swipe_refresh_layout.setOnRefreshListener { loadData(false) }
        // Two columns, matching the span count given to the spacing decoration, which takes 18dp
        // converted to pixels.
        layoutManager = GridLayoutManager(getContext2(), 2)
        recycler_view.layoutManager = layoutManager
        recycler_view.addItemDecoration(GridSpacingItemDecoration(2, DensityUtils.dipToPx(getContext2(), 18f), true))
        adapter = BrandAdapter(getContext2(), brandClickListener)
        recycler_view.adapter = adapter
        recycler_view.addOnScrollListener(scrollListener)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // Needs a non-null keyword. The spinner doubles as the replace flag: it is on for a first
    // page, so the answer clears the grid, and off for a next page, so the answer appends.
    private fun loadData(isLoadMore: Boolean) {
        swipe_refresh_layout.isRefreshing = !isLoadMore
        pendingRequests++
        brandViewModel.searchBrands(isLoadMore, keyword!!)
        isLoading = true
    }

    private val brandClickListener = object : BrandAdapter.OnItemClickListener {
        override fun onItemClick(position: Int, brandProfile: BrandProfile) {
            BrandProfileActivity.start(activity, brandProfile.brand?.id)
        }
    }

    private val scrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            // Load the next page once the last item is fully visible after scrolling down
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                val lastVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition()
                // In a grid, the last completely visible position equals itemCount - 1 only when
                // the final cell is fully shown, for example position 9 of 10 items.
                if (lastVisibleItemPosition == layoutManager.itemCount - 1 && isScrollingDown) {
                    val pageInfo = brandViewModel.searchPageInfo
                    // Only a hasNextPage value of exactly 1 allows another page, and isLoading
                    // keeps this to one request at a time.
                    if (pageInfo != null && pageInfo.hasNextPage == 1 && !isLoading) {
                        loadData(true)
                    }
                }
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            isScrollingDown = dy > 0
        }
    }
}
