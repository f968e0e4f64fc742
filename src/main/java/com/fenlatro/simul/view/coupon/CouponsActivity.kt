/*
 * Shows the signed-in user's usable coupons in a paged list, with a toolbar menu entry that opens
 * the expired list. getViewModelList obtains the CouponViewModel and observes its coupons and
 * error streams, and onCreate builds the toolbar and RecyclerView, then asks for the first page
 * with loadMore false. Later pages are requested from the scroll listener when the user stops at
 * the bottom. The loading flag is set by loadCoupons and cleared by either observer, so only one
 * request is outstanding at a time. Tapping a coupon opens the profile of the user who distributed
 * it.
 */
package com.fenlatro.simul.view.coupon

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.storage.LoginAccountPrefs
import app.core.viewmodel.EventViewModel
import app.coupon.list.CouponAdapter
import app.util.DimenUtils
import app.util.NavigationRouter
import app.util.ToastUtils
import app.viewmodel.CouponViewModel
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.CouponItem
import kotlinx.android.synthetic.main.activity_coupon_list.*

/**
 * 优惠券列表.
 */
class CouponsActivity : BaseActivity() {

    private lateinit var couponViewModel: CouponViewModel
    private lateinit var layoutManager: LinearLayoutManager
    private var adapter: CouponAdapter? = null
    // True from the moment loadCoupons sends a request until the coupons or error observer runs;
    // while it is set, the scroll listener skips paging.
    private var loading = false

    override fun getViewModelList(): List<EventViewModel> {
        val viewModels = ArrayList<EventViewModel>()
        couponViewModel = obtainViewModel(CouponViewModel::class.java)
        viewModels.add(couponViewModel)

        // Each delivered batch is handed to the adapter, then visibility is decided from the
        // adapter's total count, so an empty later page keeps earlier items visible; only a total
        // of zero shows empty_tips.
        couponViewModel.coupons.observe(this, {
            loading = false
            adapter?.addItems(it)
            if ((adapter?.itemCount ?: 0) > 0) {
                recycler_view.visibility = View.VISIBLE
                empty_tips.visibility = View.GONE
            } else {
                recycler_view.visibility = View.GONE
                empty_tips.visibility = View.VISIBLE
            }
        })

        couponViewModel.error.observe(this, {
            loading = false
            ToastUtils.showToast("${it.message}")
        })

        return viewModels
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_coupon_list)

        tool_bar.title = "我的优惠券"
        tool_bar.setNavigationOnClickListener {
            finish()
        }
        tool_bar.inflateMenu(R.menu.history_menu)
        tool_bar.setOnMenuItemClickListener {
            if (it.itemId == R.id.history) {
                startActivity(Intent(this@CouponsActivity, ExpiredCouponsActivity::class.java))
            }
            return@setOnMenuItemClickListener false
        }

        initBase()

        layoutManager = LinearLayoutManager(this)
        recycler_view.layoutManager = layoutManager


        initBase()

        val clickListener = object : CouponAdapter.OnCouponClickListener {
            override fun onItemClick(position: Int, couponItem: CouponItem) {
                // If distributeUser is null, toString turns the type into the string "null" and id
                // and entityId are passed as null.
                NavigationRouter.openProfile(
                    this@CouponsActivity,
                    couponItem.distributeUser?.type.toString(),
                    couponItem.distributeUser?.id,
                    couponItem.distributeUser?.entityId
                )
            }
        }
        adapter = CouponAdapter(this, clickListener)
        recycler_view.adapter = adapter
        recycler_view.addOnScrollListener(scrollListener)
        recycler_view.setPadding(0, DimenUtils.dp2px(14), 0, DimenUtils.dp2px(14))

        loadCoupons(false)

    }

    // The base set-up this stands for (status bar flags) is already done in BaseActivity.onCreate.
    private fun initBase() {}

    // couponViewModel must already be assigned by getViewModelList, or this lateinit access
    // throws; the user id is read with !!, so this also throws when no user or id is stored.
    private fun loadCoupons(loadMore: Boolean) {
        this@CouponsActivity.loading = true
        couponViewModel.loadCoupons(
            loadMore,
            LoginAccountPrefs.getUser()?.id!!,
            "USABLE"
        )
    }

    // Updated by onScrolled from the latest vertical delta; dy > 0 means the list moved toward its
    // end.
    private var scrollingDown = false

    // 滚动监听
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            // Example: with 20 items, paging triggers only when position 19 is fully visible,
            // scrolling has stopped and the last delta was downward; if couponPage is null or
            // hasNextPage is not 1, the end toast shows on every such stop instead.
            if (newState == RecyclerView.SCROLL_STATE_IDLE // 停止滚动
                && layoutManager.findLastCompletelyVisibleItemPosition() == layoutManager.itemCount - 1 // 最后一项
                && scrollingDown // 继续滚动
            ) {
                val pageInfo = couponViewModel.couponPage
                if (pageInfo != null && pageInfo.hasNextPage == 1) {
                    if (!loading) {
                        loadCoupons(true)
                    }
                } else {    // 后面没有数据
                    ToastUtils.showToast("全部加载完了")
                }
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            scrollingDown = dy > 0
        }
    }
}
