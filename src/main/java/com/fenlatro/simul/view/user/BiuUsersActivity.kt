/*
 * Shows a paged list of template items for the user id passed in the "user_id" intent extra, with
 * pull-to-refresh and load-more on scroll. loadData asks SocialViewModel for a page. Results come
 * back through the LiveData observers set up in getViewModelList, which append them to
 * TemplateAdapter and clear the loading flag. viewModel is assigned only in getViewModelList, so
 * that must run before the first loadData call in onCreate. Tapping an item hands its view
 * navigation to the navigation router.
 */
package com.fenlatro.simul.view.user

import android.graphics.Color
import android.os.Bundle
import android.view.View

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.TemplateView

import app.common.arch.mvvm.ApiException
import app.core.viewmodel.EventViewModel as BaseViewModel
import com.fenlatro.simul.databinding.ActivityBiuUsersBinding
import com.fenlatro.simul.databinding.CommonRecyclerBinding
import com.fenlatro.simul.databinding.CommonToolbarBinding
import app.util.NavigationRouter as NavigationHelper
import app.util.ToastUtils
import lib.shared.core.ui.user.template.TemplateAdapter
import lib.shared.core.ui.user.template.TemplateAdapter.OnTemplateClickListener
import app.viewmodel.SocialViewModel

class BiuUsersActivity : BaseActivity() {

    private lateinit var binding: ActivityBiuUsersBinding
    private lateinit var toolbarBinding: CommonToolbarBinding
    private lateinit var recyclerBinding: CommonRecyclerBinding
    private var layoutManager: LinearLayoutManager? = null
    private var adapter: TemplateAdapter? = null
    private var userId: String? = null
    /**
     * Set in loadData and cleared by both the data and the error observer. While true, reaching
     * the bottom only shows a toast and does not send a second request.
     */
    private var loading = false
    /**
     * Holds only the sign of the latest scroll delta. Reaching the end while scrolling up, or
     * without any downward movement, does not trigger paging.
     */
    private var scrolledDown = false
    private var scrollState = RecyclerView.SCROLL_STATE_IDLE
    private val scrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            this@BiuUsersActivity.scrollState = newState
            if (this@BiuUsersActivity.scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                val lastVisibleItem = this@BiuUsersActivity.layoutManager?.findLastVisibleItemPosition()
                // The -1 fallback keeps a missing layout manager from ever matching a visible
                // position.
                val totalItemCount = this@BiuUsersActivity.layoutManager?.itemCount ?: -1
                // With 20 items, the last visible position must be 19 (20 - 1), the list must have
                // settled to idle, and the latest drag must have gone down.
                if (lastVisibleItem != null && lastVisibleItem == totalItemCount - 1 && this@BiuUsersActivity.scrolledDown) {
                    if (!this@BiuUsersActivity.loading) {
                        val pageInfo = this@BiuUsersActivity.viewModel.pageInfo()
                        // A next page is requested only when the view model reports hasNextPage
                        // equal to 1; a null page info counts as no more pages.
                        if (pageInfo != null && pageInfo.hasNextPage == 1) {
                            this@BiuUsersActivity.loadData(true)
                        } else
                            ToastUtils.showToast("没有更多了")
                    } else
                        ToastUtils.showToast("正在加载更多")
                }
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            this@BiuUsersActivity.scrolledDown = dy > 0
        }
    }
    private lateinit var viewModel: SocialViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBiuUsersBinding.inflate(layoutInflater)
        toolbarBinding = binding.commonToolbar
        recyclerBinding = binding.commonRecyclerView
        setContentView(binding.root)
        toolbarBinding.toolbar.title = "biu～biu～biu～！"
        toolbarBinding.toolbar.setNavigationOnClickListener(View.OnClickListener { finish() })
        userId = intent.getStringExtra("user_id")
        recyclerBinding.swipeRefresh.setColorSchemeColors(Color.RED, Color.BLUE, Color.GREEN)
        recyclerBinding.swipeRefresh.setOnRefreshListener {
            // The adapter is cleared before reloading because the observer appends with addData.
            // Without this, a refresh would repeat the existing items.
            adapter?.clear()
            if (userId.isNullOrBlank()) {
                // No request is sent on this path, so the spinner must be stopped here or it would
                // spin forever.
                recyclerBinding.swipeRefresh.isRefreshing = false
                ToastUtils.showToast("参数缺失")
            } else
                loadData(false)
        }
        layoutManager = LinearLayoutManager(getContext())
        recyclerBinding.recyclerView.layoutManager = layoutManager
        val divider = DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL)
        // The !! throws if the divider drawable cannot be loaded.
        divider.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.divider_recyclerview_bg)!!)
        recyclerBinding.recyclerView.addItemDecoration(divider)
        adapter = TemplateAdapter(getContext(), object : OnTemplateClickListener {
            override fun onTemplateClick(position: Int, templateView: TemplateView) {
                NavigationHelper.navigate(this@BiuUsersActivity, templateView.navigationSuite?.viewNavigation)
            }
        })
        recyclerBinding.recyclerView.adapter = adapter
        recyclerBinding.recyclerView.addOnScrollListener(scrollListener)
        if (userId.isNullOrBlank())
            ToastUtils.showToast("参数缺失")
        else
            loadData(false)
    }

    private fun loadData(loadMore: Boolean) {
        loading = true
        // The refresh spinner is shown only for a first load or refresh. Load-more requests leave
        // it off.
        recyclerBinding.swipeRefresh.isRefreshing = !loadMore
        // Both direct callers check that userId is not blank before calling, so the !! relies on
        // that check.
        viewModel.loadBiuUsers(loadMore, userId!!)
    }

    override fun getViewModelList(): List<BaseViewModel>? {
        val viewModels = ArrayList<BaseViewModel>()
        viewModel = obtainViewModel(SocialViewModel::class.java)
        viewModels.add(viewModel)
        // The empty view is chosen from the adapter's total count, not from this page's size. An
        // empty later page therefore keeps the existing list visible.
        viewModel.biuUsersData().observe(this, Observer { list: List<TemplateView> ->
            loading = false
            recyclerBinding.swipeRefresh.isRefreshing = false
            adapter?.addData(list)
            if ((adapter?.itemCount ?: 0) > 0) {
                recyclerBinding.emptyView.visibility = View.GONE
                recyclerBinding.recyclerView.visibility = View.VISIBLE
            } else {
                recyclerBinding.recyclerView.visibility = View.GONE
                recyclerBinding.emptyView.visibility = View.VISIBLE
            }
        })
        // Clearing loading here lets a failed page be retried by scrolling to the bottom again.
        viewModel.errorData().observe(this, Observer { error: ApiException ->
            loading = false
            recyclerBinding.swipeRefresh.isRefreshing = false
            ToastUtils.showToast(error.message.toString())
        })
        return viewModels
    }
}
