/*
 * Shows a user's venues in a two-column grid, loaded page by page through VenueViewModel.
 * getViewModel creates the view model and subscribes to its venue and error results. Those results
 * clear the loading flag and fill the adapter or toast the error. loadVenues issues the request.
 * The scroll listener calls it again once the list rests at its last item after a downward scroll
 * and the stored page info says another page exists. venueViewModel is lateinit, so getViewModel
 * must have run before loadVenues is first called from onViewCreated.
 */
package app.moment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import app.base.BaseAndroidXFragment
import app.core.viewmodel.EventViewModel
import app.util.DimenUtils
import app.util.ToastUtils
import app.venue.adapter.VenueAdapter
import app.viewmodel.VenueViewModel
import app.widget.decoration.GridSpacingItemDecoration
import com.fenlatro.simul.R
import com.fenlatro.simul.model.VenueItem
import com.fenlatro.simul.view.venue.VenueProfileActivity
import kotlinx.android.synthetic.main.fragment_venue_list.*

class VenueListFragment : BaseAndroidXFragment(){

    companion object Factory {

        /**
         * userId may be null here; loadVenues() then loads nothing.
         */
        fun newInstance(userId: String?): VenueListFragment {
            val fragment = VenueListFragment()

            val args = Bundle()
            args.putString("user_id", userId)
            fragment.arguments = args

            return fragment
        }
    }

    var userId: String? = null
    // Declared as LinearLayoutManager, but holds the GridLayoutManager created in onViewCreated.
    // The scroll listener reads the last visible position and item count through it.
    var layoutManager: LinearLayoutManager? = null
    var adapter: VenueAdapter? = null
    private lateinit var venueViewModel: VenueViewModel
    // Set to true by loadVenues and cleared by either observer, so at most one page request is
    // started from scrolling at a time.
    var loading = false
    // Reflects only the most recent onScrolled call, so a final upward or sideways movement clears
    // it.
    var scrolledDown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws if there are no arguments; newInstance always sets them, even
        // with a null user_id.
        userId = requireArguments().getString("user_id")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_venue_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        layoutManager = GridLayoutManager(getContext2(), 2, LinearLayoutManager.VERTICAL, false)

        recycler_view.layoutManager = layoutManager
        recycler_view.addItemDecoration(GridSpacingItemDecoration(2, DimenUtils.dp(16), true))
        adapter = VenueAdapter(getContext2(), itemClickListener)
        recycler_view.adapter = adapter
        recycler_view.addOnScrollListener(scrollListener)

        loadVenues()
    }

    override fun getViewModel(): EventViewModel? {
        venueViewModel = getViewModel(VenueViewModel::class.java)
        // The observers are bound to the fragment's lifecycle, not the view's.
        venueViewModel.userVenues.observe(this, Observer {
            loading = false
            adapter?.addVenues(it)
            // Show the list when it has items, otherwise the empty hint
            if ((adapter?.itemCount ?: 0) > 0) {
                recycler_view.visibility = View.VISIBLE
                empty_tips.visibility = View.GONE
            } else {
                recycler_view.visibility = View.GONE
                empty_tips.visibility = View.VISIBLE
            }
        })
        venueViewModel.error.observe(this, Observer {
            loading = false
            // A null message becomes the text "null" through Kotlin's toString on a nullable
            // value.
            ToastUtils.showToast(it.message.toString())
        })
        return venueViewModel
    }

    fun loadVenues() {
        // Set before the request so a scroll that settles while it is in flight does not start a
        // duplicate load. With no userId there is nothing to load.
        val id = userId ?: return
        loading = true
        venueViewModel.loadUserVenues(false, id)
    }

    val  scrollListener =  object: androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: androidx.recyclerview.widget.RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)

            when (newState) {
                androidx.recyclerview.widget.RecyclerView.SCROLL_STATE_IDLE -> {

                    // Load the next page once the last item is fully visible after scrolling down
                    val lastVisibleItem = layoutManager!!.findLastCompletelyVisibleItemPosition()
                    // With 20 items the condition needs position 19 to be fully visible and the
                    // last scroll step to have been downward.
                    if (lastVisibleItem == layoutManager!!.getItemCount() - 1 && scrolledDown) {

                        val userVenuePageInfo = venueViewModel.userVenuePageInfo
                        // Page info that is still null counts as no further page, so the "no more"
                        // toast is shown instead of a load.
                        if (userVenuePageInfo != null && userVenuePageInfo.hasNextPage == 1) {
                            if (!loading) {
                                loadVenues()
                            }
                        } else {
                            ToastUtils.showToast("没有更多了")
                        }
                    }
                }
            }
        }

        override fun onScrolled(recyclerView: androidx.recyclerview.widget.RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // A positive dy means the content moved toward later items.
            scrolledDown = (dy > 0)
        }
    }

    val  itemClickListener =  object:VenueAdapter.OnVenueClickListener {
        override fun onItemClick(position: Int, venueItem: VenueItem) {
            // venue?.id may be null when the item has no venue, and it is passed on unchanged.
            VenueProfileActivity.start(activity, venueItem.venue?.id)
        }
    }

    // Adds nothing beyond the superclass call.
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
