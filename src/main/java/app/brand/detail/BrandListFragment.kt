/*
 * Shows a two-column grid of brand profiles for the user ID passed in the fragment arguments,
 * loading them page by page through ProfileViewModel. getViewModel registers observers on brands
 * and errors, and each brands emission is appended to BrandAdapter and switches between the grid
 * and the empty-tips text. onViewCreated builds the grid, attaches the adapter and a scroll
 * listener, then requests the first page. The scroll listener asks for the next page when the last
 * item is fully visible after a downward scroll, and the loading flag keeps requests from
 * overlapping.
 */
package app.brand.detail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.BaseAndroidXFragment
import app.core.viewmodel.EventViewModel
import app.brand.list.adapter.BrandAdapter
import app.util.DimenUtils
import app.util.ToastUtils
import app.viewmodel.ProfileViewModel
import app.widget.decoration.GridSpacingItemDecoration
import com.fenlatro.simul.R
import com.fenlatro.simul.model.BrandProfile
import com.fenlatro.simul.view.brand.BrandProfileActivity

class BrandListFragment : BaseAndroidXFragment() {

    private lateinit var userViewModel: ProfileViewModel
    private lateinit var layoutManager: GridLayoutManager
    private lateinit var venueAdapter: BrandAdapter
    /**
     * Set true by loadBrands and cleared by either observer, so no further page is requested until
     * the current one answers with data or an error.
     */
    private var loading = false
    /**
     * Holds the direction of the latest onScrolled event, so reaching the last item by scrolling
     * up does not start a load.
     */
    private var scrollingDown = false
    /**
     * Filled in onCreate from the "user_id" argument that newInstance stores.
     */
    private var userId: String? = null

    /**
     * The brands observer uses venueAdapter, so it depends on onViewCreated having assigned the
     * adapter before the first emission arrives.
     */
    override fun getViewModel(): EventViewModel?
        {
            userViewModel = getViewModel(ProfileViewModel::class.java)
            userViewModel.brands.observe(
                this
            ) { brandProfiles ->
                loading = false
                // addItems appends, so each page goes after the earlier ones and itemCount below
                // counts every page received so far.
                venueAdapter.addItems(brandProfiles)

                // For example, an empty first page leaves itemCount at 0, so the tips are shown
                // and the grid is hidden.
                if (venueAdapter.itemCount > 0) {
                    requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility =
                        View.VISIBLE
                    requireView().findViewById<TextView>(R.id.empty_tips).visibility = View.GONE
                } else {
                    requireView().findViewById<TextView>(R.id.empty_tips).visibility = View.VISIBLE
                    requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility =
                        View.GONE
                }
            }
            userViewModel.errors.observe(this) {
                loading = false
                // toString on a null message yields "null", so a toast is shown either way.
                ToastUtils.showToast(it.message.toString())
            }
            return userViewModel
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
        // layout holding recycler_view and empty_tips
        return inflater.inflate(
            R.layout.fragment_brand_list,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Two columns in a vertical grid; the scroll check below reads this same manager.
        layoutManager = GridLayoutManager(getContext2(), 2, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.recycler_view).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.recycler_view)
            .addItemDecoration(GridSpacingItemDecoration(2, DimenUtils.dp(16), true))
        venueAdapter = BrandAdapter(getContext2(), itemClickListener)
        requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = venueAdapter
        requireView().findViewById<RecyclerView>(R.id.recycler_view)
            .addOnScrollListener(scrollListener)
        // false asks for the first page rather than a following one.
        loadBrands(false)
    }

    private val itemClickListener =
        BrandAdapter.OnItemClickListener { position: Int, venueItem: BrandProfile ->
            BrandProfileActivity.start(activity, venueItem.brand?.id)
        }

    private val scrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // A positive dy means the content moved up, which is the user scrolling toward the
            // end.
            scrollingDown = dy > 0
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                val lastCompletelyVisibleItemPosition =
                    layoutManager.findLastCompletelyVisibleItemPosition()
                val itemCount = layoutManager.itemCount
                // For example, with 10 items the check passes only when position 9 is completely
                // visible and the last scroll was downward.
                if (lastCompletelyVisibleItemPosition == itemCount - 1 && scrollingDown) {
                    val pageInfo = userViewModel.brandPageInfo
                    // A next page exists only when hasNextPage equals 1; a null pageInfo or any
                    // other value shows the toast instead.
                    if (pageInfo != null && pageInfo.hasNextPage == 1) {
                        // While a request is pending, this does nothing and shows no toast.
                        if (!loading) loadBrands(true)
                    } else {
                        ToastUtils.showToast("没有了")
                    }
                }
            }
        }
    }

    private fun loadBrands(loadMore: Boolean) {
        loading = true
        // userId must be non-null here, because the !! operator throws otherwise.
        userViewModel.loadBrands(loadMore, userId!!)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Stores userId under "user_id", the key onCreate reads back.
         */
        fun newInstance(userId: String?): BrandListFragment {
            val fragment = BrandListFragment()
            // 设置参数
            val args = Bundle()
            args.putString("user_id", userId)
            fragment.arguments = args
            return fragment
        }
    }
}
