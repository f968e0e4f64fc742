/*
 * Shows a brand's partners as a vertical list that loads more pages as the user reaches the
 * bottom. The brand id is written to the arguments bundle by newInstance and read back in
 * onCreate. onViewCreated builds the list, attaches the scroll listener and requests the first
 * page from BrandViewModel. Pages and errors come back through the LiveData observers registered
 * in getViewModel, which feed the adapter and clear isLoadingMore. That flag, isScrollingDown and
 * the view model's partnerPageInfo together decide whether a scroll that settles on the last row
 * asks for another page.
 */
package app.brand.detail

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.common.arch.mvvm.ApiException
import app.base.BaseAndroidXFragment
import app.core.viewmodel.EventViewModel
import app.brand.list.adapter.PartnerAdapter
import app.util.NavigationRouter
import app.util.ToastUtils
import app.viewmodel.BrandViewModel
import com.fenlatro.simul.R
import com.fenlatro.simul.model.Partner
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration

class BrandPartnersListFragment : BaseAndroidXFragment() {
    private var brandId: String? = null

    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var brandPartnersAdapter: PartnerAdapter

    /**
     * Set by onScrolled from the sign of the latest vertical delta, so a callback with dy 0 or an
     * upward scroll resets it to false.
     */
    private var isScrollingDown = false
    /**
     * Prevents overlapping page requests. It is set right after each load request and cleared when
     * either a page or an error arrives.
     */
    private var isLoadingMore = false
    private var scrollState = RecyclerView.SCROLL_STATE_IDLE

    private lateinit var brandViewModel: BrandViewModel

    companion object {
        /**
         * Stores the id under "brand_id", the key onCreate reads, so the fragment can be rebuilt
         * from its arguments alone.
         */
        @JvmStatic fun newInstance(brandId: String): BrandPartnersListFragment {
            val fragment = BrandPartnersListFragment()
            val args = Bundle()
            args.putString("brand_id", brandId)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Both observers use this fragment as lifecycle owner. Both reset isLoadingMore, so a failed
     * request does not block the next bottom-of-list scroll.
     */
    override fun getViewModel(): EventViewModel {
        brandViewModel = getViewModel(BrandViewModel::class.java)
        brandViewModel.partnerListData.observe(this, Observer<List<Partner>> { list ->
            brandPartnersAdapter.addPartners(list!!)
            isLoadingMore = false
        })
        brandViewModel.errorData.observe(this, Observer<ApiException> { error ->
            ToastUtils.showToast(error.message.toString())
            isLoadingMore = false
        })
        return brandViewModel
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            brandId = arguments!!.getString("brand_id")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_brand_section_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The default constructor gives a vertical list, which matches the VERTICAL divider added
        // below.
        layoutManager = LinearLayoutManager(getContext2())
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler_view)!!
        recyclerView.layoutManager = layoutManager
        brandPartnersAdapter = PartnerAdapter(getContext2(), partnerClickListener)
        recyclerView.adapter = brandPartnersAdapter
        recyclerView.addOnScrollListener(scrollListener)
        // The check stops a second divider being stacked onto a RecyclerView that already has one.
        if (recyclerView.itemDecorationCount == 0) {
            val decoration = DividerItemDecoration(getContext2(), LinearLayoutManager.VERTICAL)
            decoration.setDrawable(ContextCompat.getDrawable(getContext2(), R.drawable.divider_partner_item)!!)
            recyclerView.addItemDecoration(decoration)
        }

        // Only a non-null, non-empty id triggers the first load. The flag is set so an early
        // scroll to the bottom cannot start a second request. The first argument is true here and
        // false for later pages in the scroll listener.
        if (!TextUtils.isEmpty(brandId)) {
            brandViewModel.loadBrandPartners(true, brandId!!)
            isLoadingMore = true
        }
    }

    private val partnerClickListener = object : PartnerAdapter.OnItemClickListener {
        override fun onItemClick(position: Int, partner: Partner) {
            // The second id falls back from artist to venue to brand. For example, a partner with
            // no artist but a venue passes the venue id.
            NavigationRouter.openProfile(activity, partner.type, partner.user?.user?.id, 
                partner.artist?.artist?.id ?: partner.venue?.venue?.id ?: partner.brand?.brand?.id)
        }
    }

    private val scrollListener = run {
        // Load-more scroll listener, attached to the list in onViewCreated.
        val scrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Paging is checked only once scrolling settles to idle, not on every scroll
                // frame.
                scrollState = newState
                if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                    val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
                    val itemCount = layoutManager.itemCount
                    // All three conditions must hold. With 20 items, a last visible position of 19
                    // qualifies but 18 does not, and a pending request or an upward last scroll
                    // also blocks it.
                    if (lastVisibleItem == itemCount - 1 && isScrollingDown && !isLoadingMore) {
                        val pageInfo = brandViewModel.partnerPageInfo
                        // hasNextPage must equal exactly 1. Missing page info or any other value
                        // counts as the end, and a toast is shown instead of a request.
                        if (pageInfo != null && pageInfo.hasNextPage == 1) {
                            brandViewModel.loadBrandPartners(false, brandId!!)
                            isLoadingMore = true
                        } else {
                            ToastUtils.showToast("\u5168\u90e8\u52a0\u8f7d\u5b8c\u6bd5")
                        }
                    }
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                isScrollingDown = dy > 0
            }
        }
        scrollListener
    }
}
