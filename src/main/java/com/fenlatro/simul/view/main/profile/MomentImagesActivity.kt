/*
 * Lets the user pick moment images from a three-column grid, up to nine minus the number of medias
 * passed in, and sends the picks back through EventBus. The view model set up in getViewModel
 * feeds pages of media into the adapter. The loading flag set in loadMoments is cleared by either
 * the data observer or the error observer. The scroll listener combines the scroll direction
 * recorded in onScrolled with the idle state to decide when to request the next page, and each
 * selection change rebuilds selectedMedias from the adapter and refreshes the counter text.
 */
package com.fenlatro.simul.view.main.profile

import android.os.Bundle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.core.viewmodel.EventViewModel as BaseViewModel
import app.storage.UserManager
import com.fenlatro.simul.databinding.ActivityMomentImagesBinding
import com.fenlatro.simul.databinding.CommonToolbarBinding
import app.event.SelectMediaEvent
import app.util.ScreenAdapter
import app.util.ToastUtils
import app.viewmodel.UserViewModel
import app.widget.decoration.GridSpacingItemDecoration
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.Media
import org.greenrobot.eventbus.EventBus

class MomentImagesActivity : BaseActivity() {
    private lateinit var userViewModel: UserViewModel
    private lateinit var binding: ActivityMomentImagesBinding
    private lateinit var toolbarBinding: CommonToolbarBinding
    private var adapter: MomentImagesAdapter? = null
    private var gridLayoutManager: GridLayoutManager? = null
    private var scrollingDown: Boolean = false
    private var loading: Boolean = false
    private var selectedMedias: MutableList<Media> = mutableListOf()
    /**
     * Registers both observers before returning the view model. Each page is appended to the
     * adapter, not swapped in, and both outcomes clear loading so the scroll listener can request
     * again.
     */
    override fun getViewModel(): BaseViewModel {
        userViewModel = obtainViewModel(UserViewModel::class.java)
        userViewModel.mediaListLiveData().observe(this) {
            loading = false
            adapter?.addData(it)
        }
        userViewModel.errorLiveData().observe(this) {
            loading = false
            ToastUtils.showToast(it.message.toString())
        }
        return userViewModel
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMomentImagesBinding.inflate(layoutInflater)
        toolbarBinding = binding.commonToolbar
        setContentView(binding.root)
        // A missing extra gives an empty list, so count becomes 9.
        val medias = intent.getParcelableArrayListExtra<Media>("medias") ?: arrayListOf()
        // Up to 9 images in total, minus those already chosen
        val count = 9 - medias.size
        // selectedMedias is still empty here, so the counter starts at zero; for example, 3 passed
        // medias show 0/6.
        binding.selectedCountText.text = "已选择 ${selectedMedias.size}/$count"
        toolbarBinding.toolbar.title = "我记录过的感受"
        toolbarBinding.toolbar.setNavigationOnClickListener { finish() }
        gridLayoutManager = GridLayoutManager(getContext(), 3)
        binding.recyclerView.layoutManager = gridLayoutManager
        binding.recyclerView.addItemDecoration(GridSpacingItemDecoration(3, ScreenAdapter.dp2px(3), false))
        adapter = MomentImagesAdapter(getContext(), count,
            object : MomentImagesAdapter.OnSelectListener {
                override fun onSelectChanged() {
                    // Clears and refills from the adapter so the list mirrors the adapter's
                    // current selection, deselections included.
                    selectedMedias.clear()
                    val list = adapter?.getSelectedMedias()
                    if (!list.isNullOrEmpty()) selectedMedias.addAll(adapter?.getSelectedMedias()!!)
                    binding.selectedCountText.text =
                        "已选择 ${selectedMedias.size}/$count"
                }

                override fun onSelectLimit() {
                    ToastUtils.showToast("最多可选 ${count} 张")
                }
            })
        binding.recyclerView.adapter = adapter
        // The passed medias become the adapter's initial data before the first page is requested.
        adapter?.setData(medias)
        binding.recyclerView.addOnScrollListener(scrollListener)
        loadMoments(false)
        binding.confirmButton.setOnClickListener {
            // Posts the adapter's selection directly rather than selectedMedias.
            EventBus.getDefault().post(SelectMediaEvent(0, adapter?.getSelectedMedias()!!, ""))
            finish()
        }
    }

    // Loads the next page once the last item is fully shown while scrolling down
    private val scrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            // All three conditions must hold: the list is idle, the last item is completely
            // visible, and the latest scroll moved down.
            if (newState == RecyclerView.SCROLL_STATE_IDLE
                && gridLayoutManager!!.findLastCompletelyVisibleItemPosition() == gridLayoutManager!!.itemCount - 1
                && scrollingDown
            ) {
                val pageInfo = userViewModel.currentPageInfo()
                // A null page info, or a hasNextPage other than 1, is treated as having no more
                // pages.
                if (pageInfo != null && pageInfo?.hasNextPage == 1) {
                    if (!loading) {
                        loadMoments(true)
                    } else {
                        ToastUtils.showToast("正在加载中")
                    }
                } else {
                    ToastUtils.showToast("全部加载完了")
                }
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // Only the latest scroll delta counts, so an upward or zero-dy scroll just before idle
            // clears the flag.
            scrollingDown = dy > 0
        }
    }

    /**
     * Sets loading before the request, and only the observers in getViewModel clear it. onCreate
     * calls this with false and the scroll listener with true.
     */
    fun loadMoments(loadMore: Boolean) {
        loading = true
        userViewModel.loadMomentMedias(loadMore, UserManager.getString("current_login"))
    }
}
