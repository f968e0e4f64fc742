/*
 * Shows a vertically scrolling, paged list of users for the user id passed in through newInstance,
 * and loads the pages through ProfileViewModel. getViewModel registers observers that hand each
 * delivered list to the adapter and clear the loading flag. onActivityCreated requests the first
 * page, and the scroll listener requests later ones. The loading flag is shared by fetchUsers,
 * both observers and the scroll listener, so scrolling starts no new request while one is pending.
 * getViewModel must run before onActivityCreated, because fetchUsers uses the view model that
 * getViewModel assigns.
 */
package app.contribute.ranking

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.common.arch.mvvm.ApiException
import app.base.BaseAndroidXFragment
import app.core.viewmodel.EventViewModel
import app.feed.adapter.UserAdapter
import app.util.NavigationRouter
import app.util.ToastUtils
import app.viewmodel.ProfileViewModel
import com.fenlatro.simul.R
import com.fenlatro.simul.model.UserItem
import kotlinx.android.synthetic.main.fragment_ranking_layout.*

class UserSearchFragment : BaseAndroidXFragment() {
    private lateinit var userSearchAdapter: UserAdapter

    // Read from the "user_id" argument in onCreate. fetchUsers asserts it with !!, so a fragment
    // created without that argument throws on its first fetch.
    private var userId: String? = null
    private lateinit var userViewModel: ProfileViewModel
    // Set by onScrolled from the sign of the last dy. Paging only fires when the last scroll moved
    // down, so reaching the end by scrolling up loads nothing.
    private var scrollingDown = false
    private lateinit var layoutManager: LinearLayoutManager
    // True from fetchUsers until either the data observer or the error observer runs. While it is
    // set, the scroll listener skips fetching.
    private var loading: Boolean = false

    companion object {
        /**
         * Stores userId under "user_id", the key that onCreate reads back. A null id is stored as
         * it is.
         */
        fun newInstance(userId: String?): UserSearchFragment {
            val fragment = UserSearchFragment()
            val args = Bundle()
            args.putString("user_id", userId)
            fragment.arguments = args
            return fragment
        }
    }

    override fun getViewModel(): EventViewModel? {
        userViewModel = getViewModel(ProfileViewModel::class.java)

        // Visibility follows the adapter's item count after addUserItems, not the size of the
        // delivered list. The callback uses the adapter and the views, so it relies on
        // onViewCreated having set them up before any data arrives.
        userViewModel.getFollowers().observe(this, Observer<List<UserItem>> {
            loading = false

            userSearchAdapter.addUserItems(it)

            if (userSearchAdapter.itemCount > 0) {
                recycler_view.visibility = View.VISIBLE
                empty_tips.visibility = View.GONE
            } else {
                empty_tips.visibility = View.VISIBLE
                recycler_view.visibility = View.GONE
            }
        })
        // Errors also clear loading, so the next scroll to the end can retry the request.
        userViewModel.errors.observe(this, Observer<ApiException> {
            loading = false
            ToastUtils.showToast(it.message.toString())
        })
        return userViewModel
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Requests the first page with loadMore false. userViewModel must already have been
        // assigned by getViewModel at this point.
        fetchUsers(false)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            userId = requireArguments().getString("user_id")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_ranking_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        layoutManager =
            LinearLayoutManager(getContext2(), RecyclerView.VERTICAL, false)
        recycler_view.layoutManager = layoutManager

        val dividerDecoration =
            DividerItemDecoration(getContext2(), DividerItemDecoration.VERTICAL)
        val divider =
            ContextCompat.getDrawable(getContext2(), R.drawable.divider_feed_item)
        // The drawable is asserted non-null with !!, so a missing divider resource throws here.
        dividerDecoration.setDrawable(divider!!)
        recycler_view
            .addItemDecoration(dividerDecoration)
        userSearchAdapter = UserAdapter(getContext2(), object : UserAdapter.OnItemClickListener {
            override fun onItemClick(position: Int, userEntity: UserItem) {
                // type goes through toString, so a null user or type is passed as the text "null",
                // while the id and entityId stay null.
                NavigationRouter.openProfile(
                    activity,
                    userEntity.user?.type.toString() + "",
                    userEntity.user?.id,
                    userEntity.user?.entityId
                )
            }
        })
        recycler_view.adapter = userSearchAdapter
        recycler_view.addOnScrollListener(
            scrollListener
        )
    }

    // loadMore true asks for the next page and false asks for the first. loading is set before the
    // call, so the listener ignores further end-of-list events until an observer clears it.
    fun fetchUsers(loadMore: Boolean) {
        loading = true
        userViewModel.loadFollowers(loadMore, userId!!)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // Loads the next page once the list is scrolled down to its last item.
    private val scrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)

            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                // For example, with 20 items this check passes only when index 19 is fully on
                // screen. A partly visible last row does not count.
                val lastVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition()

                if (lastVisibleItemPosition == layoutManager.itemCount - 1 && scrollingDown) {
                    val pagingInfo = userViewModel.getFollowerPageInfo()
                    // Missing page info, or any hasNextPage other than 1, counts as the end. A
                    // fixed toast is shown instead of loading more.
                    if (pagingInfo != null && pagingInfo.hasNextPage == 1) {
                        if (!loading) {
                            fetchUsers(true)
                        }
                    } else {
                        ToastUtils.showToast("没有了")
                    }
                }
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            scrollingDown = dy > 0
        }
    }
}
