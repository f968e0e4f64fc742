/*
 * Shows artist search results for a keyword in a list with pull-to-refresh, and loads further
 * pages as the user scrolls to the end. The keyword comes from the arguments or from the hosting
 * search activity, which calls onKeywordChanged once this fragment is registered as its listener.
 * loadData asks ArtistViewModel for a first or next page, and the observers set up in getViewModel
 * fill the adapter and count down pendingRequests. The spinner state, isLoading and
 * pendingRequests are shared by loadData, the scroll listener and both observers.
 */
package app.discovery.result

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.common.arch.mvvm.ApiException
import app.base.BaseAndroidXFragment
import app.core.viewmodel.EventViewModel
import app.util.ToastUtils
import app.artist.adapter.ArtistTagAdapter
import app.viewmodel.ArtistViewModel
import com.fenlatro.simul.R
import com.fenlatro.simul.model.ArtistProfile
import com.fenlatro.simul.view.artist.ArtistProfileActivity
import com.fenlatro.simul.view.main.explore.DiscoverySearchResultActivity
import kotlinx.android.synthetic.main.popular_fragment.*

class ArtistSearchFragment : BaseAndroidXFragment(), KeywordListener {
    private lateinit var artistViewModel: ArtistViewModel
    private lateinit var layoutManager: LinearLayoutManager
    private var adapter: ArtistTagAdapter? = null
    // True from a request until its answer or error arrives; while it is set, the scroll listener
    // asks for no further page.
    private var isLoading = false
    // Requests sent but not yet answered
    private var pendingRequests = 0
    // Direction of the latest onScrolled call, read when scrolling stops so that paging happens
    // only after a downward scroll.
    private var isScrollingDown = false
    private var keyword: String? = null

    companion object {
        fun newInstance(keyword: String?): ArtistSearchFragment {
            val args = Bundle()
            val fragment = ArtistSearchFragment()
            args.putString("keyword", keyword)
            fragment.arguments = args
            return fragment
        }
    }

    // Stores the keyword and registers this fragment with the host activity but starts no search;
    // onKeywordChanged is the path that searches.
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

    // Assigns the lateinit artistViewModel that loadData and the scroll listener need, and ties
    // both observers to this fragment's lifecycle.
    override fun getViewModel(): EventViewModel? {
        artistViewModel = getViewModel(ArtistViewModel::class.java)
        artistViewModel.searchResultData.observe(this, Observer<List<ArtistProfile>> { artists ->
            isLoading = false
            if (pendingRequests > 0) pendingRequests--
            // The spinner stays on until every pending answer is in, so each replaces the list and
            // the newest search's answer is the one left.
            if (swipe_refresh_layout.isRefreshing) {
                // For example, two quick searches make the count 2: the first answer leaves 1,
                // clears and fills the list with the spinner still on; the second leaves 0, clears
                // again and turns the spinner off.
                if (pendingRequests == 0) swipe_refresh_layout.isRefreshing = false
                adapter?.clear()
            }
            // A next-page request left the spinner off, so its answer skips the clear and is
            // appended.
            adapter?.addArtists(artists)
            // An empty result, whether from a search or from an empty first page, swaps the list
            // for the empty tips.
            if((adapter?.itemCount?:0) > 0){
                recycler_view.visibility = View.VISIBLE
                empty_tips.visibility = View.GONE
            }else{
                recycler_view.visibility = View.GONE
                empty_tips.visibility = View.VISIBLE
            }
        })
        // An error counts as an answer, so the spinner stops only when nothing else is pending;
        // the list stays as it was.
        artistViewModel.errorData.observe(this, Observer<ApiException> { e ->
            isLoading = false
            if (pendingRequests > 0) pendingRequests--
            if (swipe_refresh_layout.isRefreshing && pendingRequests == 0) {
                swipe_refresh_layout.isRefreshing = false
            }
            ToastUtils.showToast(e.message.toString())
        })
        return super.getViewModel()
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

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        swipe_refresh_layout.setColorSchemeColors(Color.RED, Color.BLUE, Color.GREEN)
        swipe_refresh_layout.setOnRefreshListener { loadData(false) }
        layoutManager = LinearLayoutManager(getContext2())
        recycler_view.addItemDecoration(DividerItemDecoration(getContext2(), DividerItemDecoration.VERTICAL))
        recycler_view.layoutManager = layoutManager
        adapter = ArtistTagAdapter(getContext2(), artistClickListener)
        recycler_view.adapter = adapter
        recycler_view.addOnScrollListener(scrollListener)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // Needs a non-null keyword. A first page turns the spinner on, which marks its answer to
    // replace the list; a next page turns it off, so its answer is appended.
    private fun loadData(isLoadMore: Boolean) {
        swipe_refresh_layout.isRefreshing = !isLoadMore
        pendingRequests++
        artistViewModel.searchArtists(isLoadMore, keyword!!)
        isLoading = true
    }

    private val artistClickListener = object : ArtistTagAdapter.OnTagArtistClickListener {
        override fun onItemClick(position: Int, profile: ArtistProfile) {
            ArtistProfileActivity.Launcher.start(activity, profile.artist?.id)
        }
    }

    private val scrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            // Load the next page once the last item is fully visible after scrolling down
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                val lastVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition()
                if (lastVisibleItemPosition == layoutManager.itemCount - 1 && isScrollingDown) {
                    val pageInfo = artistViewModel.searchPageInfo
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
