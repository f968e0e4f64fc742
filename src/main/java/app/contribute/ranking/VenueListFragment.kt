/*
 * Shows a two-column grid of venues for the user id given to newInstance, pages it through
 * ProfileViewModel, and opens a venue's profile when it is tapped. getViewModel registers the
 * venue and error observers, and onActivityCreated loads the first page. The scroll listener loads
 * more once the grid comes to rest at its last item after a downward scroll. A shared loading
 * flag, set in fetchVenues and cleared by either observer, keeps the listener from starting a
 * second request while one is pending.
 */
package app.contribute.ranking

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.common.arch.mvvm.ApiException
import app.base.BaseAndroidXFragment
import app.core.viewmodel.EventViewModel
import app.venue.adapter.VenueAdapter
import app.util.DimenUtils
import app.util.ToastUtils
import app.viewmodel.ProfileViewModel
import app.widget.decoration.GridSpacingItemDecoration
import com.fenlatro.simul.R
import com.fenlatro.simul.model.VenueItem
import com.fenlatro.simul.view.venue.VenueProfileActivity
import kotlinx.android.synthetic.main.fragment_ranking_layout.*

class VenueListFragment : BaseAndroidXFragment() {
    // Taken from the "user_id" argument in onCreate, and asserted non-null with !! in fetchVenues.
    private var userId: String? = null
    private lateinit var venueAdapter: VenueAdapter
    private lateinit var userViewModel: ProfileViewModel
    private lateinit var layoutManager: GridLayoutManager
    // Guards the scroll listener against overlapping page requests. It is cleared on success and
    // on error.
    private var loading: Boolean = false
    private var scrollingDown = false

    companion object {
        fun newInstance(userId: String?): VenueListFragment {
            val fragment = VenueListFragment()
            val args = Bundle()
            args.putString("user_id", userId)
            fragment.arguments = args
            return fragment
        }
    }

    override fun getViewModel(): EventViewModel? {
        userViewModel = getViewModel(ProfileViewModel::class.java)
        // Visibility follows the adapter's item count after addVenues, not the size of the
        // delivered list. The callback uses views and the adapter, which onViewCreated creates.
        userViewModel.getVenues().observe(this, Observer<List<VenueItem>> {
            loading = false

            venueAdapter.addVenues(it)

            if (venueAdapter.itemCount > 0) {
                recycler_view.visibility = View.VISIBLE
                empty_tips.visibility = View.GONE
            } else {
                empty_tips.visibility = View.VISIBLE
                recycler_view.visibility = View.GONE
            }
        })
        // Clearing loading on error lets the next scroll to the end try again.
        userViewModel.errors.observe(this, Observer<ApiException> {
            loading = false
            ToastUtils.showToast(it.message.toString())
        })
        return userViewModel
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Requests the first page with loadMore false. This relies on getViewModel having already
        // assigned userViewModel.
        fetchVenues(false)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            userId = requireArguments().getString("user_id")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_ranking_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        layoutManager =
                GridLayoutManager(getContext2(), 2, RecyclerView.VERTICAL, false)
        recycler_view.layoutManager = layoutManager

        // Two columns, matching the span count of the layout manager, with 16 dp spacing.
        recycler_view.addItemDecoration(
            GridSpacingItemDecoration(2, DimenUtils.dp(16), true))
        venueAdapter = VenueAdapter(getContext2(), object : VenueAdapter.OnVenueClickListener {
            override fun onItemClick(position: Int, venueItem: VenueItem) {
                // A null venue passes a null id to VenueProfileActivity.start.
                VenueProfileActivity.start(activity, venueItem.venue?.id)
            }
        })
        recycler_view.adapter = venueAdapter
        recycler_view.addOnScrollListener(
            scrollListener
        )
    }

    fun fetchVenues(loadMore: Boolean) {
        loading = true
        userViewModel.loadVenues(loadMore, userId!!)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // Loads the next page once the grid is scrolled down to its last item.
    private val scrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)

            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                // In a two-column grid the last item may sit alone in its row. For example, with 9
                // venues, index 8 fills the left cell of the fifth row and must be fully visible
                // for paging to start.
                val lastVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition()

                if (lastVisibleItemPosition == layoutManager.itemCount - 1 && scrollingDown) {
                    val pagingInfo = userViewModel.getVenuePageInfo()
                    // Missing page info, or any hasNextPage other than 1, is treated as the end: a
                    // fixed toast is shown and nothing loads.
                    if (pagingInfo != null && pagingInfo.hasNextPage == 1) {
                        if (!loading) {
                            fetchVenues(true)
                        }
                    } else {
                        ToastUtils.showToast("没有了")
                    }
                }
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // Positive dy means the content moved toward later items. When scrolling stops with
            // scrollingDown false, the paging check is skipped.
            scrollingDown = dy > 0
        }
    }
}
