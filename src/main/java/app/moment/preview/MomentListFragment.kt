/*
 * Shows one user's moments in a vertical list that pages in more items as the user reaches the
 * bottom. The user id comes from the arguments written by the factory, getViewModelList creates
 * the view model, its memories LiveData feeds the adapter and its errors LiveData shows toasts.
 * The scroll listener reads the layout manager and the view model's page info to decide when to
 * call fetchMemories again, and isLoading blocks new requests between a load and the next
 * emission. Scroll direction is also broadcast on EventBus as ScrollEvent codes 0 or 1.
 */
package app.moment.preview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.common.arch.mvvm.ApiException
import app.base.BaseAndroidXFragment
import app.core.viewmodel.EventViewModel
import app.event.ScrollEvent
import app.moment.adapter2.MemoryAdapter
import app.util.ToastUtils
import app.viewmodel.MomentViewModel

import com.fenlatro.simul.R

import com.orhanobut.logger.Logger

import org.greenrobot.eventbus.EventBus

class MomentListFragment : BaseAndroidXFragment() {
    private lateinit var momentViewModel: MomentViewModel

    private var userId: String? = null

    /**
     * Registers both observers with this fragment as lifecycle owner; momentViewModel is lateinit,
     * so this must run before onViewCreated calls fetchMemories or the scroll listener reads it.
     */
    override fun getViewModelList(): List<EventViewModel> {
        momentViewModel = getViewModel(MomentViewModel::class.java)
        return mutableListOf<EventViewModel>(momentViewModel).apply {
            // Each emission is appended rather than replacing the list, so pages accumulate;
            // clearing isLoading here is what lets the scroll listener request the next page.
            momentViewModel.memories.observe(this@MomentListFragment) {
                isLoading = false
                adapter?.appendMemories(it)

                // Visibility follows the adapter's total count after appending, so an empty later
                // page keeps the list visible; only a wholly empty adapter shows the empty tips
                // and posts ScrollEvent(0, null).
                if ((adapter?.itemCount ?: 0) > 0) {
                    requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.empty_tips).visibility = View.GONE
                } else {
                    requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.empty_tips).visibility = View.VISIBLE
                    EventBus.getDefault().post(ScrollEvent(0, null))
                }
            }
            momentViewModel.errors.observe(this@MomentListFragment, ErrorObserver)
        }
    }

    private var layoutManager: LinearLayoutManager? = null
    private var adapter: MemoryAdapter? = null

    private var isLoading = false // 是否正在加载数据
    private var isScrollingDown = false // 判断是否向下滚动

    /**
     * userId stays null when there are no arguments or no key, and then fetchMemories does
     * nothing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            userId = it.getString(KEY_USER_ID)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_moment_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.recycler_view).isNestedScrollingEnabled = true
        layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.recycler_view).layoutManager = layoutManager
        // 添加分割线
        val itemDecoration = DividerItemDecoration(requireContext(), LinearLayoutManager.VERTICAL)
        itemDecoration.setDrawable(
            ContextCompat.getDrawable(
                requireContext(), R.drawable.recyclerview_divider
            )!!
        )
        requireView().findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(itemDecoration)

        // A new adapter is made for each created view, and the first request uses loadMore false.
        adapter = MemoryAdapter(requireContext())
        requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.recycler_view).addOnScrollListener(scrollListener)
        fetchMemories(false)
    }

    private val scrollListener = object : RecyclerView.OnScrollListener() {

        // Only the sign of the latest dy is kept; a positive dy means content moved toward later
        // items, and both state branches below read this flag.
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            isScrollingDown = dy > 0 // 判断是否向下滚动
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)

            when (newState) {
                // 判断滚动状态为 SCROLL_STATE_IDLE（静止）
                RecyclerView.SCROLL_STATE_IDLE -> {
                    // More is loaded only when idle, the last item is fully visible and the last
                    // scroll was downward: with 20 items, position 19 fully visible and dy > 0
                    // request a page if hasNextPage == 1 and no load is pending.
                    val lastVisibleItemPosition = layoutManager!!.findLastCompletelyVisibleItemPosition()
                    val totalItemCount = layoutManager!!.itemCount

                    // 判断是否滚动到底部
                    if (lastVisibleItemPosition == totalItemCount - 1 && isScrollingDown) {
                        // 检查是否有下一页数据，hasNextPage = 1时继续加载
                        val page = momentViewModel.memoriesPage
                        if (page?.hasNextPage == 1 && !isLoading) {
                            fetchMemories(true)
                        }
                    }
                }

                // When a fling starts settling, a last dy above zero posts code 0 and anything
                // else posts code 1.
                RecyclerView.SCROLL_STATE_SETTLING -> {
                    if (isScrollingDown) {
                        // 向上滚动了
                        Logger.d("向上滚动")
                        EventBus.getDefault().post(ScrollEvent(0, null))
                    } else {
                        // 向下滚动了
                        Logger.d("向下滚动")
                        EventBus.getDefault().post(ScrollEvent(1, null))
                    }
                }
            }
        }
    }

    /**
     * 获取moment列表
     * @param loadMore 是否加载更多
     */
    private fun fetchMemories(loadMore: Boolean) {
        userId?.let {
            // Set before the request so repeated idle events at the bottom don't start duplicate
            // page loads until memories emits again.
            isLoading = true
            momentViewModel.loadMemories(loadMore, it)
        }
    }

    /**
     * One object shared by every instance, showing each exception's message as a toast.
     */
    object ErrorObserver : Observer<ApiException> {
        override fun onChanged(t: ApiException) {
            ToastUtils.showToast(t.message.toString())
        }
    }

    companion object Factory {
        private const val KEY_USER_ID = "user_id"

        /**
         * Stores userId under KEY_USER_ID so onCreate reads it back, including when the system
         * recreates the fragment from its saved arguments.
         */
        fun newInstance(userId: String) = MomentListFragment().apply {
            arguments = Bundle().apply {
                putString(KEY_USER_ID, userId)
            }
        }
    }
}
