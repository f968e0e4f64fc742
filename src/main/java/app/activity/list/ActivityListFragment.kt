/*
 * Shows a paged, pull-to-refresh list of activities for one target, loaded through an artist,
 * venue or brand view model picked by the list type in the arguments. newInstance packs the id,
 * type and state filter into the arguments, onCreate reads them back, and onViewCreated builds the
 * RecyclerView and starts the first fetch. fetchData marks a request as in flight and calls the
 * matching view model. The LiveData observers registered in getViewModelList then replace or
 * append the adapter's rows, switch between the list and the empty tip, and clear the in-flight
 * flag. The scroll listener asks for the next page when scrolling stops at the last row after a
 * downward scroll.
 */
package app.activity.list

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.base.BaseAndroidXFragment
import app.core.viewmodel.EventViewModel
import app.activity.detail.ActivityListAdapter
import app.util.ToastUtils
import app.viewmodel.ArtistViewModel
import app.viewmodel.BrandViewModel
import app.viewmodel.VenueViewModel
import com.fenlatro.simul.R
import com.fenlatro.simul.model.ActivityDetail
import com.fenlatro.simul.model.PageInfo
import com.fenlatro.simul.view.activity.ActivityDetailActivity

class ActivityListFragment : BaseAndroidXFragment() {

    /**
     * Id of the artist, venue or brand whose activities are listed. It is passed unchanged to the
     * view model in fetchData, where it must be non-null.
     */
    private var targetId: String? = null
    private var listType: Int = 0 // 1 artist list | 2 venue list | 3 brand list
    /**
     * State filter sent with every request. It also sets the adapter's third argument, which is
     * true only when the filter equals "HasNotBegun".
     */
    private var stateFilter: String? = null
    private var layoutManager: LinearLayoutManager? = null
    private var adapter: ActivityListAdapter? = null

    private lateinit var artistViewModel: ArtistViewModel
    private lateinit var venueViewModel: VenueViewModel
    private lateinit var brandViewModel: BrandViewModel

    /**
     * Set by fetchData and cleared by any data or error observer. The scroll listener skips
     * load-more while it is set, so reaching the end again while a page is pending does not start
     * a second load-more request.
     */
    private var loading = false

    /**
     * Holds the direction of the latest onScrolled callback. Load-more fires only when the list
     * came to rest after a downward scroll, not when the user drags back up at the end.
     */
    private var scrollingDown = false

    companion object Factory {
        /**
         * The keys "id", "type" and "state" must match those read in onCreate. A type other than
         * 1, 2 or 3 makes fetchData do nothing.
         */
        fun newInstance(id: String?, type: Int, state: String?): ActivityListFragment {
            return ActivityListFragment().apply {
                this.arguments = Bundle().apply {
                    putString("id", id)
                    putInt("type", type)
                    putString("state", state)
                }
            }
        }
    }

    /**
     * Creates all three view models and observes each of them with the fragment as lifecycle
     * owner, whatever the list type. The lateinit fields are set here, so this must run before
     * onViewCreated calls fetchData. Each observer reaches the views through requireView, so it
     * relies on the view existing when data arrives.
     */
    override fun getViewModelList(): List<EventViewModel>? {
        return mutableListOf<EventViewModel>().apply {
            artistViewModel = getViewModel(ArtistViewModel::class.java)
            add(artistViewModel)
            artistViewModel.activityListData.observe(this@ActivityListFragment, Observer {
                // The refreshing flag tells the two fetch modes apart. A first load or a
                // pull-to-refresh left it true, so the old rows are cleared and the new page
                // replaces them. A load-more left it false, so the page is appended. For example,
                // with 20 rows shown, a load-more that returns 10 leaves the adapter at 30.
                loading = false

                if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing) {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing =
                        false
                    adapter?.clear()
                }
                adapter?.addActivities(it!!)
                // The choice between list and empty tip depends on the adapter's total count, so
                // an empty later page keeps the earlier rows visible.
                if ((adapter?.itemCount ?: 0) > 0) {
                    requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility =
                        View.VISIBLE
                    requireView().findViewById<TextView>(R.id.empty_tips).visibility = View.GONE
                } else {
                    requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility =
                        View.GONE
                    requireView().findViewById<TextView>(R.id.empty_tips).visibility = View.VISIBLE
                }
            })

            artistViewModel.errorData.observe(this@ActivityListFragment, Observer {
                // On error the spinner stops and the rows stay as they were; only the message is
                // shown as a toast.
                loading = false

                if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing) {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing =
                        false
                }
                ToastUtils.showToast(it.message.toString())
            })

            venueViewModel = getViewModel(VenueViewModel::class.java)
            add(venueViewModel)
            // Same replace-or-append handling as the artist observer, fed by the venue view model.
            venueViewModel.activities.observe(this@ActivityListFragment, Observer {
                loading = false

                if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing) {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing =
                        false
                    adapter?.clear()
                }
                adapter?.addActivities(it!!)

                if ((adapter?.itemCount ?: 0) > 0) {
                    requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility =
                        View.VISIBLE
                    requireView().findViewById<TextView>(R.id.empty_tips).visibility = View.GONE
                } else {
                    requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility =
                        View.GONE
                    requireView().findViewById<TextView>(R.id.empty_tips).visibility = View.VISIBLE
                }
            })
            venueViewModel.error.observe(this@ActivityListFragment, Observer {
                loading = false

                if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing) {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing =
                        false
                }
                ToastUtils.showToast(it.message.toString())
            })

            brandViewModel = getViewModel(BrandViewModel::class.java)
            add(brandViewModel)
            // Same handling again, for brand lists.
            brandViewModel.activityListData.observe(
                this@ActivityListFragment,
                Observer {
                    loading = false

                    if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing) {
                        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing =
                            false
                        adapter?.clear()
                    }
                    adapter?.addActivities(it!!)
                    if ((adapter?.itemCount ?: 0) > 0) {
                        requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility =
                            View.VISIBLE
                        requireView().findViewById<TextView>(R.id.empty_tips).visibility =
                            View.GONE
                    } else {
                        requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility =
                            View.GONE
                        requireView().findViewById<TextView>(R.id.empty_tips).visibility =
                            View.VISIBLE
                    }
                })

            brandViewModel.errorData.observe(
                this@ActivityListFragment,
                Observer {
                    loading = false

                    if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing) {
                        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing =
                            false
                    }
                    ToastUtils.showToast(it.message.toString())
                })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws if the fragment was created without arguments, so newInstance is
        // the expected way to build it.
        targetId = requireArguments().getString("id")
        listType = requireArguments().getInt("type")
        stateFilter = requireArguments().getString("state")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_activity_list, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
            .setColorSchemeColors(
                Color.RED,
                Color.BLUE,
                Color.GREEN
            )

        // Pull-to-refresh calls fetchData with loadMore false, so the result replaces the current
        // rows rather than adding to them.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
            .setOnRefreshListener {
                fetchData(false)
            }

        layoutManager = LinearLayoutManager(getContext2())
        requireView().findViewById<RecyclerView>(R.id.recycler_view).setLayoutManager(layoutManager)
        val decoration = DividerItemDecoration(getContext2(), DividerItemDecoration.VERTICAL)
        // The divider drawable is asserted non-null, so this resource must exist.
        val drawable: Drawable = ContextCompat.getDrawable(
            getContext2(),
            R.drawable.recyclerview_divider_line
        )!!
        decoration.setDrawable(drawable)
        requireView().findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(decoration)
        adapter = ActivityListAdapter(
            getContext2(),
            itemClickListener,
            "HasNotBegun" == stateFilter
        )
        requireView().findViewById<RecyclerView>(R.id.recycler_view).setAdapter(adapter)
        requireView().findViewById<RecyclerView>(R.id.recycler_view)
            .addOnScrollListener(scrollListener)

        // The initial load uses the refresh path, so the spinner shows and the first result fills
        // the still-empty adapter.
        fetchData(false)
    }

    /**
     * loadMore picks the view model's paging mode and the spinner state. False turns the spinner
     * on, and the observers later read it to decide whether to clear the rows. targetId and
     * stateFilter are asserted non-null here, so list types 1 to 3 need both arguments.
     */
    private fun fetchData(loadMore: Boolean) {
        loading = true
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing =
            !loadMore
        when (listType) {
            1 -> artistViewModel.loadArtistActivities(loadMore, targetId!!, stateFilter!!)
            2 -> venueViewModel.loadActivities(loadMore, targetId!!, stateFilter!!)
            3 -> brandViewModel.loadBrandActivities(loadMore, targetId!!, stateFilter!!)
        }
    }

    private val scrollListener: RecyclerView.OnScrollListener =
        object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                scrollingDown = dy > 0
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Checks only when scrolling settles. The last row counts as visible when
                // findLastVisibleItemPosition equals itemCount - 1, for example position 19 with
                // 20 items.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {

                    // 下面是自动加载更多
                    if (layoutManager!!.findLastVisibleItemPosition() == layoutManager!!.itemCount - 1 && scrollingDown) {
                        when (listType) {
                            1 -> {
                                val pageInfo: PageInfo? = artistViewModel.activityPageInfo
                                // A hasNextPage of 1 means another page exists. A null page info
                                // or any other value shows the end-of-list toast instead.
                                if (pageInfo != null && pageInfo.hasNextPage == 1) {
                                    if (!loading) fetchData(true)
                                } else {
                                    ToastUtils.showToast("没有啦")
                                }
                            }
                            2 -> {
                                val pageInfo: PageInfo? = venueViewModel.activityPageInfo
                                if (pageInfo != null && pageInfo.hasNextPage == 1) {
                                    if (!loading) fetchData(true)
                                } else {
                                    ToastUtils.showToast("没有啦")
                                }
                            }
                            3 -> {
                                val pageInfo: PageInfo? = brandViewModel.activityPageInfo
                                if (pageInfo != null && pageInfo.hasNextPage == 1) {
                                    if (!loading) fetchData(true)
                                } else {
                                    ToastUtils.showToast("没有啦")
                                }
                            }
                        }
                    }
                }
            }
        }

    /**
     * Opens the detail screen with the tapped item's activity id, which is null when the item has
     * no activity.
     */
    private val itemClickListener: ActivityListAdapter.OnItemClickListener =
        object : ActivityListAdapter.OnItemClickListener {
            override fun onItemClick(position: Int, followedActivity: ActivityDetail) {
                ActivityDetailActivity.start(
                    getContext2(), followedActivity.activity?.id, null
                )
            }
        }
}
