/*
 * Shows user search results for a keyword in a vertical, paged list with pull-to-refresh. The
 * keyword comes from the fragment arguments set by newInstance, or from the hosting
 * DiscoverySearchResultActivity, which calls onKeywordChanged once this fragment has registered as
 * its listener. loadData asks ProfileViewModel for page one or the next page. Results and errors
 * come back through the LiveData observers wired in getViewModel; these settle pendingRequests and
 * then either replace or append the adapter items. loadData and the scroll listener read
 * userViewModel, which only getViewModel assigns, and loadData also needs the created view.
 */
package app.discovery.result

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.base.BaseAndroidXFragment
import app.common.arch.mvvm.ApiException
import app.core.viewmodel.EventViewModel
import app.feed.adapter.UserAdapter
import app.util.NavigationRouter
import app.util.ToastUtils
import app.viewmodel.ProfileViewModel
import com.fenlatro.simul.R
import com.fenlatro.simul.model.UserItem
import com.fenlatro.simul.view.main.explore.DiscoverySearchResultActivity

class UserSearchFragment : BaseAndroidXFragment(), KeywordListener {

    /**
     * Assigned only in getViewModel, so nothing that reads it may run before that call.
     */
    private lateinit var userViewModel: ProfileViewModel
    /**
     * Created in onViewCreated; the observers reach it through safe calls.
     */
    private var adapter: UserAdapter? = null

    private lateinit var layoutManager: LinearLayoutManager

    /**
     * Set by loadData and cleared by either observer. It only guards scroll-triggered next-page
     * loads, so pull-to-refresh and keyword changes still send requests while it is true.
     */
    private var loading = false
    // Requests sent but not yet answered
    private var pendingRequests = 0
    /**
     * Rewritten on every scroll frame from dy. A list that comes to rest after an upward scroll
     * leaves it false, so reaching the last item that way loads nothing.
     */
    private var scrollingDown = false
    private var keyword: String? = null

    private val userClickListener = object : UserAdapter.OnItemClickListener {
        override fun onItemClick(position: Int, userItem: UserItem) {
            // Kotlin's toString on a null type gives the text "null", so a missing user still
            // passes a string here.
            NavigationRouter.openProfile(activity, userItem.user?.type.toString(), userItem.user?.id,userItem.user?.entityId)
        }
    }

    // Loads the next page once the list is scrolled down to its last item
    private val scrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            // The last item counts only if it is wholly on screen. With 20 items, index 19 must be
            // fully visible; a partly shown last row does not trigger a load.
            val lastCompletelyVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition()
            val lastItemPosition = layoutManager.itemCount - 1
            if (newState == RecyclerView.SCROLL_STATE_IDLE && lastCompletelyVisibleItem == lastItemPosition && scrollingDown) {
                val pageInfo = userViewModel.getSearchPageInfo()
                // A null pageInfo, as before any search has answered, counts as the end of the
                // results and shows the toast below.
                if (pageInfo != null && pageInfo.hasNextPage == 1) {
                    if (!loading) {
                        loadData(true)
                    }
                } else {
                    ToastUtils.showToast("没有了")
                }
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            scrollingDown = dy > 0
        }
    }

    companion object {
        //需要传入的tag
        fun newInstance(keyword: String?): UserSearchFragment {
            // The "keyword" key must match the one onCreate reads. Arguments are kept when the
            // fragment is recreated, so the keyword is kept too.
            val args = Bundle()
            args.putString("keyword", keyword)
            val fragment = UserSearchFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Stores the keyword and registers with the host activity, but sends no request; the next load
     * uses the new keyword. The cast succeeds only for DiscoverySearchResultActivity or a detached
     * fragment (null).
     */
    fun applyKeyword(keyword: String?) {
        this.keyword = keyword;
        val activity = activity as DiscoverySearchResultActivity?
        activity?.setSearchResultListener(this)
    }

    /**
     * Called by the host activity for a new search. It loads page one, which turns the spinner on
     * so the observer drops the old results.
     */
    override fun onKeywordChanged(keyword: String) {
        this.keyword = keyword;
        loadData(false)
    }

    /**
     * Creates ProfileViewModel and observes its search and error LiveData with this fragment as
     * lifecycle owner. Each answer, success or error, ends one pending request.
     */
    override fun getViewModel(): EventViewModel? {
        userViewModel = getViewModel(ProfileViewModel::class.java)
        userViewModel.getSearchUsers().observe(this, Observer<List<UserItem>> { userItems ->
            loading = false
            // The guard keeps the count from going below zero when an answer has no counted
            // request.
            if (pendingRequests > 0) pendingRequests--
            // loadData turns the spinner on only for first-page loads, so isRefreshing marks
            // results that start a new list. It stays on until every pending answer is in, so each
            // replaces the list and the refresh's answer is the one left.
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).apply {
                // A finished refresh replaces the old items
                if (isRefreshing) {
                    // Example: two quick keyword changes make the count 2. The first answer drops
                    // it to 1, then clears and fills the list, and the spinner stays on. The
                    // second answer drops it to 0, clears again and turns the spinner off, which
                    // leaves only the second list.
                    if (pendingRequests == 0) isRefreshing = false
                    adapter?.clear()
                }
            }
            // Load-more answers skip the clear and are appended to the items already shown.
            adapter?.addUserItems(userItems)
            // An empty first page hides the list and shows the empty_tips text instead.
            if ((adapter?.itemCount ?: 0) > 0) {
                requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.empty_tips).visibility = View.GONE
            } else {
                requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.empty_tips).visibility = View.VISIBLE
            }
        })
        userViewModel.getErrors().observe(this, Observer<ApiException> { error ->
            loading = false
            if (pendingRequests > 0) pendingRequests--
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).apply {
                // The spinner stays on while other requests are pending, so a later success still
                // replaces the list. The error itself leaves the items as they are.
                if (isRefreshing && pendingRequests == 0) {
                    isRefreshing = false
                }
            }
            ToastUtils.showToast(error.message.toString())
        })
        return userViewModel
    }


    /**
     * Registers with the host and fetches page one for the keyword read from the arguments.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val activity = activity as DiscoverySearchResultActivity?
        activity?.setSearchResultListener(this)
        loadData(false)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment built without newInstance has no arguments, so keyword stays null.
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
        // Kept in a field because the scroll listener reads item positions from it.
        layoutManager = LinearLayoutManager(getContext2())
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.apply {
            addItemDecoration(DividerItemDecoration(getContext2(), DividerItemDecoration.VERTICAL))
            // The this@ labels are needed because, inside apply, layoutManager and adapter resolve
            // to the RecyclerView's own properties.
            layoutManager = this@UserSearchFragment.layoutManager
            this@UserSearchFragment.adapter = UserAdapter(getContext2(), userClickListener)
            adapter = this@UserSearchFragment.adapter
            addOnScrollListener(scrollListener)
        }
    }

    /**
     * With isLoadMore false, the request is for page one: the spinner comes on, which marks the
     * answer as a replacement. With true, the spinner goes off and the answer is appended.
     */
    private fun loadData(isLoadMore: Boolean) {
        val refreshLayout = requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        refreshLayout.isRefreshing = !isLoadMore
        pendingRequests++
        userViewModel.searchUsers(isLoadMore, keyword!!)
        loading = true;
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
