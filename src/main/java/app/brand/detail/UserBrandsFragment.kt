/*
 * Lists the brands tied to one user in a two-column grid and loads more as the user scrolls to the
 * end. The user id is read in onCreate from arguments that newInstance sets. onViewCreated builds
 * the grid and issues the first request through loadBrands, and the scroll listener asks for
 * further pages. Replies arrive through the observers from getViewModel: list data is appended and
 * decides whether the grid or the empty tip shows, while errors only show a toast. Both observers
 * clear isLoadingMore.
 */
package app.brand.detail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.BaseAndroidXFragment
import app.core.viewmodel.EventViewModel
import app.brand.list.adapter.BrandAdapter
import app.util.DimenUtils
import app.util.ToastUtils
import app.viewmodel.BrandViewModel
import app.widget.decoration.GridSpacingItemDecoration
import com.fenlatro.simul.R
import com.fenlatro.simul.model.BrandProfile
import com.fenlatro.simul.view.brand.BrandProfileActivity

class UserBrandsFragment : BaseAndroidXFragment() {
    private var userId: String? = null
    /**
     * Declared as LinearLayoutManager but given a GridLayoutManager in onViewCreated, which works
     * because the grid manager extends it; the paging check reads its item positions.
     */
    private lateinit var layoutManager: LinearLayoutManager
    private var userBrandsAdapter: BrandAdapter? = null
    private lateinit var brandViewModel: BrandViewModel
    private var isLoadingMore = false
    private var isScrollingDown = false

    override fun getViewModel(): EventViewModel? {
        brandViewModel = getViewModel(BrandViewModel::class.java)

        brandViewModel.userBrandListData.observe(this, {
            isLoadingMore = false
            userBrandsAdapter?.addItems(it)
            // Checks the adapter's total after appending, so once earlier items exist, an empty
            // later page keeps the grid visible; empty_tips shows only when the whole list is
            // empty.
            if ((userBrandsAdapter?.itemCount ?: 0) > 0) {
                requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.empty_tips).visibility = View.GONE
            } else {
                requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.empty_tips).visibility = View.VISIBLE
            }
        })
        brandViewModel.errorData.observe(this, {
            isLoadingMore = false
            ToastUtils.showToast(it.message.toString())
        })
        return brandViewModel
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws if the fragment has no arguments, so it must be built through
        // newInstance; the id itself may still be null.
        userId = requireArguments().getString("user_id")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.venue_list_fragment, container, false)
    }

    private val onBrandClickListener = object : BrandAdapter.OnItemClickListener {
        override fun onItemClick(position: Int, venueItem: BrandProfile) {
            // Opens the brand's profile screen with the brand id, which is null when the item
            // carries no brand.
            BrandProfileActivity.start(activity, venueItem.brand?.id)
        }
    }

    private val onScrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            // Load the next page once scrolling down stops at the last item
            if (newState == RecyclerView.SCROLL_STATE_IDLE
                && layoutManager.findLastCompletelyVisibleItemPosition() == layoutManager.itemCount - 1
                && isScrollingDown
            ) {
                // This check uses the last completely visible item, so with 9 items in two
                // columns, position 8 must be fully shown. While a request is in flight, the
                // return still skips the toast, so the end-of-list toast appears only when the
                // page info is missing or hasNextPage is not 1.
                val userBrandPageInfo = brandViewModel.userBrandPageInfo
                if (userBrandPageInfo != null && userBrandPageInfo.hasNextPage == 1) {
                    if (!isLoadingMore) {
                        loadBrands()
                    }
                    return
                }
                ToastUtils.showToast("没有更多了")
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // Only the latest delta counts, so a final upward or purely horizontal move blocks
            // paging.
            isScrollingDown = dy > 0
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Two vertical columns; the spacing decoration below is given the same span count of 2.
        layoutManager = GridLayoutManager(getContext2(), 2, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.recycler_view).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.recycler_view)
            .addItemDecoration(
                GridSpacingItemDecoration(
                    2,
                    DimenUtils.dp(
                        16
                    ), true
                )
            )
        userBrandsAdapter = BrandAdapter(getContext2(), onBrandClickListener)
        requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = userBrandsAdapter
        requireView().findViewById<RecyclerView>(R.id.recycler_view)
            .addOnScrollListener(onScrollListener)
        // Requests the first page as soon as the views exist; nothing is requested when userId is
        // null.
        loadBrands()
    }

    private fun loadBrands() {
        // With no userId there is nothing to load.
        val id = userId ?: return
        // Set before the request so the scroll listener skips further loads until an observer
        // clears it on data or error.
        isLoadingMore = true
        brandViewModel.loadUserBrands(false, id)
    }

    companion object {
        fun newInstance(userId: String?): UserBrandsFragment {
            val fragment = UserBrandsFragment()
            val args = Bundle()
            // A null id is stored as is, and loadBrands then returns without loading.
            args.putString("user_id", userId)
            fragment.arguments = args
            return fragment
        }
    }
}
