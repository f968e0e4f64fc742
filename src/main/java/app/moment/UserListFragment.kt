/*
 * Shows a divider-separated list of users loaded for a user id, and opens the tapped user's
 * profile through NavigationRouter. getViewModel connects the ProfileViewModel's recommendUsers
 * and errors streams to the adapter, the empty-state view and the isLoading flag. onViewCreated
 * sets up the list and loads the first page. The scroll listener loads the following page only
 * when scrolling settles at the bottom after a downward scroll, recommendPageInfo reports a next
 * page, and no request is pending.
 */
package app.moment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenlatro.simul.R
import com.fenlatro.simul.model.UserItem
import app.base.BaseAndroidXFragment
import app.core.viewmodel.EventViewModel
import app.feed.adapter.UserAdapter
import app.util.NavigationRouter
import app.util.ToastUtils
import app.viewmodel.ProfileViewModel
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import kotlinx.android.synthetic.main.inner_recycle_view.*

/**
 * 用戶列表
 */
class UserListFragment : BaseAndroidXFragment() {


    // Set in getViewModel, which also registers the observers. loadUsers and the scroll listener
    // rely on it having been set first.
    private lateinit var userViewModel: ProfileViewModel

    private var userId: String? = null

    // Nullable and assigned in onViewCreated. The scroll listener unwraps it with !!, and that
    // listener is added to the view only after this is assigned.
    private var layoutManager: LinearLayoutManager? = null
    private var adapter: UserAdapter? = null

    // Set by loadUsers and cleared by either observer, so repeated settles at the bottom do not
    // stack page requests.
    private var isLoading = false

    override fun getViewModel(): EventViewModel? {
        userViewModel = getViewModel(ProfileViewModel::class.java)
        // Items are appended with addUserItems. The visibility switch checks the adapter's total
        // count, so the empty tips show only while nothing at all has loaded.
        userViewModel.recommendUsers.observe(this,Observer{
            isLoading = false
            adapter?.addUserItems(it)
            if((adapter?.itemCount?:0)>0){
                recycler_view.visibility = View.VISIBLE
                empty_tips.visibility = View.GONE
            }else{
                recycler_view.visibility = View.GONE
                empty_tips.visibility = View.VISIBLE
            }
        })
        // An error also clears isLoading, so a later scroll to the bottom can request the page
        // again.
        userViewModel.errors.observe(this,Observer{
            isLoading = false
            ToastUtils.showToast(it.message.toString())
        })
        return super.getViewModel()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment without arguments keeps userId null instead of throwing here; loadUsers then
        // loads nothing.
        if (arguments != null) {
            userId = requireArguments().getString("user_id")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.inner_recycle_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Vertical and not reversed, so the highest index is the bottom row that the scroll
        // listener's end check compares against.
        layoutManager = LinearLayoutManager(getContext2(), LinearLayoutManager.VERTICAL, false)
        recycler_view.layoutManager = layoutManager
        val itemDecoration = DividerItemDecoration(getContext2(), DividerItemDecoration.VERTICAL)

        itemDecoration.setDrawable(ContextCompat.getDrawable(getContext2(), R.drawable.cb_divider)!!)
        recycler_view.addItemDecoration(itemDecoration)
        adapter = UserAdapter(getContext2(), onUserClickListener)
        recycler_view.adapter = adapter
        recycler_view.addOnScrollListener(scrollListener)
        loadUsers(false)
    }

    private fun loadUsers(loadMore:Boolean) {
        // Passing false loads the first page, which onViewCreated does. Passing true asks for the
        // following page. With no userId there is nothing to load.
        val id = userId ?: return
        userViewModel.loadRecommendUsers(loadMore, id)
        isLoading = true
    }

    private val onUserClickListener = object : UserAdapter.OnItemClickListener {
        override fun onItemClick(position: Int, userItem: UserItem) {
            val user = userItem.user
            // When user is null, user?.type.toString() gives the text "null" and both ids are
            // passed as null.
            NavigationRouter.openProfile(activity,user?.type.toString()+"",user?.id,user?.entityId)
        }

    }

    // Updated from each onScrolled delta, where dy > 0 means the last movement was downward.
    private var isScrollingDown = false
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                val lastVisibleItem = layoutManager!!.findLastCompletelyVisibleItemPosition()
                val totalItemCount = layoutManager!!.itemCount
                // Example: with 15 items, index 14 must be fully visible when scrolling settles,
                // and the last delta must have been downward. Reaching the bottom by scrolling up
                // does nothing.
                if (lastVisibleItem == totalItemCount - 1 && isScrollingDown) {
                    val pageInfo = userViewModel.recommendPageInfo
                    // Only a hasNextPage value of 1 allows another load. A null page info or any
                    // other value shows the end-of-list toast.
                    if(pageInfo!=null&&pageInfo.hasNextPage==1){
                        if(!isLoading){
                            loadUsers(true)
                        }
                    }else{
                        ToastUtils.showToast("没有了")
                    }
                }
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            isScrollingDown = dy > 0
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object Factory {
        /**
         * Stores userId under "user_id", the key onCreate reads. A null userId is stored as is, so
         * loadUsers later returns without loading.
         */
        fun newInstance(userId: String?): UserListFragment {
            val fragment = UserListFragment()
            val args = Bundle()
            args.putString("user_id", userId)
            fragment.arguments = args
            return fragment
        }
    }
}
