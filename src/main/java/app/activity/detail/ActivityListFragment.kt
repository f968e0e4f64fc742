/*
 * Fragment that lists one user's activities filtered by a status string and pages in more results
 * as the user scrolls to the bottom. onCreate reads the arguments set by newInstance,
 * onViewCreated sets up the list and the scroll listener, and onActivityCreated requests the first
 * page. Pages arrive on the ProfileViewModel's activities LiveData, which appends them to the
 * adapter and switches between the list and the empty hint. Errors arrive on a separate LiveData
 * and show as a toast. The loading flag is set by loadData and cleared by either observer, so a
 * second page request cannot start while one is pending.
 */
package app.activity.detail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.fenlatro.simul.R
import com.fenlatro.simul.model.ActivityDetail
import com.fenlatro.simul.view.activity.ActivityDetailActivity

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration

import app.base.BaseAndroidXFragment
import app.common.arch.mvvm.ApiException
import app.core.viewmodel.EventViewModel
import app.util.ToastUtils
import app.viewmodel.ProfileViewModel

class ActivityListFragment : BaseAndroidXFragment() {
    private lateinit var userViewModel: ProfileViewModel

    private var userId: String? = null
    private var status: String? = null

    private lateinit var layoutManager: LinearLayoutManager
    private var adapter: ActivityListAdapter? = null
    private var loading = false
    /**
     * Direction of the latest scroll step. onScrolled writes it and the idle check reads it, so
     * reaching the end by scrolling upward does not trigger paging.
     */
    private var scrolledDown = false

    private val activityClickListener = object : ActivityListAdapter.OnItemClickListener {
        override fun onItemClick(position: Int, activityDetail: ActivityDetail) {
            ActivityDetailActivity.start(getContext2(), activityDetail.activity?.id, null)
        }
    }

    // Loads the next page once a downward scroll comes to rest on the last item
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            val lastItemPosition = layoutManager.findLastCompletelyVisibleItemPosition()
            // All three must hold: scrolling has stopped, the last item is fully visible, and the
            // last movement was downward. With 10 items, lastItemPosition must be 9.
            if (newState == RecyclerView.SCROLL_STATE_IDLE && lastItemPosition == layoutManager.itemCount - 1 && scrolledDown) {
                val pageInfo = userViewModel.getStatusPageInfo()
                // hasNextPage is compared with 1. Missing page info or any other value counts as
                // the end and shows an all-loaded toast instead of loading.
                if (pageInfo != null && pageInfo.hasNextPage == 1) {
                    if (!loading) {
                        loadData(true)
                    }
                } else {
                    ToastUtils.showToast("全部加载完了")
                }
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            scrolledDown = dy > 0
        }
    }


    /**
     * userViewModel is assigned here, and loadData dereferences it, so this must run before
     * loadData is called.
     */
    override fun getViewModelList(): MutableList<EventViewModel> {
        val results: MutableList<EventViewModel> = ArrayList()
        userViewModel = getViewModel(ProfileViewModel::class.java)
        results.add(userViewModel)

        userViewModel.getStatusActivities()
            .observe(this, Observer<List<ActivityDetail>> {
                loading = false
                adapter?.addActivities(it)
                // Visibility follows the adapter's total count after appending, not the size of
                // this page, so an empty later page leaves the list showing.
                if (adapter?.itemCount?:0 > 0) {
                    requireView().findViewById<TextView>(R.id.empty_tips).visibility =View.GONE
                    requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                } else {
                    requireView().findViewById<TextView>(R.id.empty_tips).visibility =View.VISIBLE
                    requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
                }
            })
        userViewModel.getErrors().observe(this, Observer<ApiException> {
            loading = false
            ToastUtils.showToast(it.message.toString())
        })
        return results
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        loadData()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            userId = requireArguments().getString("user_id")
            status = requireArguments().getString("status")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_activity_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        layoutManager = LinearLayoutManager(getContext2(), LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.recycler_view).layoutManager = layoutManager

        val dividerDecoration = DividerItemDecoration(getContext2(), LinearLayoutManager.VERTICAL)
        dividerDecoration.setDrawable(ContextCompat.getDrawable(getContext2(), R.drawable.divider_vertical_spec_white_two_dp)!!)
        requireView().findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(dividerDecoration)

        // The third argument is true only when status is exactly "HasNotBegun".
        adapter = ActivityListAdapter(getContext2(), activityClickListener, "HasNotBegun" == status)
        requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.recycler_view).addOnScrollListener(scrollListener)
    }

    fun loadData(loadMore: Boolean = false) {
        loading = true
        // A null status falls back to "ALL" and a null userId to an empty string.
        userViewModel.loadStatusActivities(loadMore, status ?: "ALL", userId ?: "")
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        @JvmStatic
        fun newInstance(userId: String?, status: String?): ActivityListFragment {
            val fragment = ActivityListFragment()
            val args = Bundle()
            args.putString("user_id", userId)
            args.putString("status", status)
            fragment.arguments = args
            return fragment
        }
    }
}
