/*
 * Shows the signed-in user's expired coupons with the same paging flow as the usable list,
 * requesting status "EXPIRED". It has no history menu and gives the adapter no click listener.
 * getViewModelList wires the observers and assigns couponViewModel, onCreate loads the first page,
 * and the scroll listener fetches further pages, with the loading flag allowing one request at a
 * time.
 */
package com.fenlatro.simul.view.coupon

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.storage.LoginAccountPrefs
import app.core.viewmodel.EventViewModel
import app.coupon.list.CouponAdapter
import app.util.DimenUtils
import app.util.ToastUtils
import app.viewmodel.CouponViewModel
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import kotlinx.android.synthetic.main.activity_expired_coupon_list.*

/**
 * 优惠券列表.
 */
class ExpiredCouponsActivity : BaseActivity() {

    private lateinit var couponViewModel: CouponViewModel
    private lateinit var layoutManager: LinearLayoutManager
    private var adapter: CouponAdapter? = null
    // Set by loadCoupons and cleared by both observers, so the scroll listener never starts a
    // second request while one is pending.
    private var loading = false

    override fun getViewModelList(): List<EventViewModel> {
        val viewModels = ArrayList<EventViewModel>()
        couponViewModel = obtainViewModel(CouponViewModel::class.java)
        viewModels.add(couponViewModel)

        // Visibility follows the adapter's total after appending, so only a total of zero shows
        // empty_tips.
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

        setContentView(R.layout.activity_expired_coupon_list)

        tool_bar.title = "已过期的优惠券"
        tool_bar.setNavigationOnClickListener {
            finish()
        }

        initBase()

        layoutManager = LinearLayoutManager(this)
        recycler_view.layoutManager = layoutManager


        initBase()
        // A null listener is passed, unlike the usable list, which opens a profile on tap.
        adapter = CouponAdapter(this, null)
        recycler_view.adapter = adapter
        recycler_view.addOnScrollListener(scrollListener)
        recycler_view.setPadding(0, DimenUtils.dp2px(14), 0, DimenUtils.dp2px(14))

        loadCoupons(false)
    }

    // The base set-up this stands for (status bar flags) is already done in BaseActivity.onCreate.
    private fun initBase() {}

    // Depends on couponViewModel from getViewModelList; !! throws if no stored user id exists.
    private fun loadCoupons(loadMore: Boolean) {
        loading = true
        couponViewModel.loadCoupons(
            loadMore,
            LoginAccountPrefs.getUser()?.id!!,
            "EXPIRED"
        )
    }

    private var scrollingDown = false

    // 滚动监听
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            // Example: with 10 items, paging needs position 9 fully visible, an idle state and a
            // downward last delta; otherwise nothing happens.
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
