/*
 * Shows one brand's signs in a vertical list and pages through them as the user scrolls. The brand
 * id comes from the arguments built by newInstance. The list is wired in onViewCreated, and the
 * first page is requested there through BrandViewModel. Later pages are requested by the scroll
 * listener. Results and errors come back through the observers set in getViewModel, which append
 * to the adapter and clear isLoadingMore so the next page can be requested.
 */
package app.brand.detail

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.BaseAndroidXFragment
import app.core.viewmodel.EventViewModel
import app.brand.list.adapter.SignListAdapter
import app.util.NavigationRouter
import app.util.ToastUtils
import app.viewmodel.BrandViewModel
import com.fenlatro.simul.R
import com.fenlatro.simul.model.Sign
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import kotlin.jvm.JvmStatic

class BrandSignsFragment : BaseAndroidXFragment() {
    /**
     * Read from the "brand_id" argument and stays null when no arguments were given, in which case
     * onViewCreated starts no load.
     */
    private var brandId: String? = null
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var brandSignsAdapter: SignListAdapter
    private var isScrollingDown = false
    /**
     * Keeps a second page request from going out while one is in flight; it is set when the scroll
     * listener requests a page and cleared by both observers.
     */
    private var isLoadingMore = false
    private var scrollState = RecyclerView.SCROLL_STATE_IDLE
    private lateinit var brandViewModel: BrandViewModel

    override fun getViewModel(): EventViewModel? {
        // brandSignsAdapter is lateinit, so the list observer relies on onViewCreated having
        // created it before any list data is delivered.
        brandViewModel = getViewModel(BrandViewModel::class.java)

        brandViewModel.signListData.observe(this, {
            brandSignsAdapter.addSigns(it)
            isLoadingMore = false
        })

        brandViewModel.errorData.observe(this, {
            ToastUtils.showToast(it.message.toString())
            isLoadingMore = false
        })

        return brandViewModel
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            brandId = arguments?.getString("brand_id")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.venue_detail_sign_fragment, container, false)
    }

    private val signClickListener: SignListAdapter.SignItemClickListener =
        object : SignListAdapter.SignItemClickListener {
            // Passes the user id separately, plus the first non-null of artist, venue and brand
            // id; for example, a sign with no artist but with a venue gets the venue id.
            override fun onItemClick(position: Int, sign: Sign) {
                NavigationRouter.openProfile(
                    activity,
                    sign.type,
                    sign.user?.user?.id,
                    sign.artist?.artist?.id ?: sign.venue?.venue?.id ?: sign.brand?.brand?.id)
            }
        }

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            scrollState = newState
            // Load the next page once scrolling down stops at the last item
            if (scrollState == RecyclerView.SCROLL_STATE_IDLE
                && layoutManager.findLastVisibleItemPosition() == layoutManager.itemCount - 1
                && isScrollingDown && !isLoadingMore
            ) {
                // Example: with 20 items, scrolling down and stopping while position 19 is the
                // last visible one reaches this point. A next page is requested only when the page
                // info exists and hasNextPage is 1; otherwise the fixed end-of-list toast is
                // shown.
                val signPageInfo = brandViewModel.signPageInfo
                if (signPageInfo != null && signPageInfo.hasNextPage == 1) {
                    brandViewModel.loadBrandSigns(false, brandId!!)
                    isLoadingMore = true
                    return
                }
                ToastUtils.showToast("没有更多了")
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // Only the latest scroll delta counts, so a final upward or purely horizontal move
            // leaves this false and blocks paging.
            isScrollingDown = dy > 0
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        layoutManager = LinearLayoutManager(getContext2())
        requireView().findViewById<RecyclerView>(R.id.recycler_view).layoutManager = layoutManager
        brandSignsAdapter = SignListAdapter(getContext2(), signClickListener)
        requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = brandSignsAdapter
        requireView().findViewById<RecyclerView>(R.id.recycler_view).addOnScrollListener(scrollListener)
        // Adds the transparent divider only when the list has no decoration yet, so repeated setup
        // does not stack spacing.
        if (requireView().findViewById<RecyclerView>(R.id.recycler_view).itemDecorationCount == 0) {
            val dividerDecoration = DividerItemDecoration(getContext2(), DividerItemDecoration.VERTICAL)
            val drawable = ContextCompat.getDrawable(getContext2(), R.drawable.list_divider_transparent)
            dividerDecoration.setDrawable(drawable!!)
            requireView().findViewById<RecyclerView>(R.id.recycler_view)
                .addItemDecoration(dividerDecoration)
        }
        if (!TextUtils.isEmpty(brandId)) {
            // Passes true for the first-page load, unlike the false passed when the scroll
            // listener fetches later pages.
            brandViewModel.loadBrandSigns(true, brandId!!)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(brandId: String): BrandSignsFragment {
            val fragment = BrandSignsFragment()
            val args = Bundle()
            args.putString("brand_id", brandId)
            fragment.arguments = args
            return fragment
        }
    }
}
