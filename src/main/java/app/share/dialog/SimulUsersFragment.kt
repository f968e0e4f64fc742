/*
 * Lists the users of one activity in a vertical, divided RecyclerView, shows a total count, and
 * loads further pages when the user scrolls to the end. newInstance stores the activity id in the
 * arguments, and onCreate reads it back. onViewCreated builds the list, attaches the scroll
 * listener and asks ProfileViewModel for the first page. Results arrive through the LiveData
 * observers registered in getViewModel, which add users to the adapter, set the count text, show
 * errors as toasts and clear the loading flag. The listener sets that flag when it requests a
 * page, so it asks for nothing more until a result or an error arrives.
 */
package app.share.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.BaseViewFragment
import app.core.viewmodel.EventViewModel
import app.invite.dialog.InviteDialogFragment
import app.checkin.list.UserListAdapter
import app.util.NavigationRouter
import app.util.ToastUtils
import app.viewmodel.ProfileViewModel
import com.fenlatro.simul.R
import com.fenlatro.simul.model.User
import com.fenlatro.simul.model.UserItem

class SimulUsersFragment : BaseViewFragment() {
    /**
     * lateinit: any use before getViewModel assigns it throws.
     */
    lateinit var userViewModel: ProfileViewModel
    /**
     * Assigned in onViewCreated; the activity-users observer writes into it, so it must be set
     * before any result arrives.
     */
    lateinit var momentSimulUsersAdapter: UserListAdapter
    lateinit var layoutManager: LinearLayoutManager

    private var activityId: String? = null

    /**
     * Besides returning the view model, registers three observers tied to this fragment's
     * lifecycle, each finding its views through requireView().
     */
    override fun getViewModel(): EventViewModel {
        userViewModel = getViewModel(ProfileViewModel::class.java)

        // Visibility is judged on the adapter's itemCount after adding, not on the size of this
        // result.
        userViewModel.getActivityUsers().observe(this) { result: List<UserItem> ->
            momentSimulUsersAdapter.addUsers(result)

            // Clearing the flag lets the scroll listener request the next page again.
            loading = false

            val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler_view)
            val loadingText = requireView().findViewById<TextView>(R.id.loading_text)

            if (momentSimulUsersAdapter.itemCount > 0) {
                recyclerView.visibility = View.VISIBLE
                loadingText.visibility = View.GONE
            } else {
                recyclerView.visibility = View.GONE
                loadingText.visibility = View.VISIBLE
            }
        }

        userViewModel.getUserStats().observe(this) {
            val totalCountText = requireView().findViewById<TextView>(R.id.total_count_text)
            // wantGoUserCount is put into a fixed text; if the stats are null, the text shows
            // "null".
            totalCountText.text = "${it?.wantGoUserCount}人已加入想去"
        }

        // An error also clears loading, so scrolling to the end again retries the page.
        userViewModel.getErrors().observe(this) {
            ToastUtils.showToast(it.message.toString())

            loading = false
        }

        return userViewModel
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            activityId = it.getString(ACTIVITY_ID)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.layout_people_go, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Kept in a field because the scroll listener reads its last visible position and item
        // count.
        layoutManager = LinearLayoutManager(getContext2())

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = layoutManager

        val dividerItemDecoration =
            DividerItemDecoration(getContext2(), DividerItemDecoration.VERTICAL)
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(getContext2(), R.drawable.divider_line)!!)

        requireView().findViewById<RecyclerView>(R.id.recycler_view)
            .addItemDecoration(dividerItemDecoration)

        momentSimulUsersAdapter = UserListAdapter(getContext2(), object : UserListAdapter.UserActionListener {
            override fun onItemClick(user: User?) {
                user?.let {
                    // Opens the clicked user's profile and then dismisses this fragment; a null
                    // user does nothing.
                    NavigationRouter.openProfile(activity, user.type.toString(), user.id, user.entityId)

                    dismiss()
                }
            }

            // Opens the invite dialog as a child fragment; the user id, the user type and
            // activityId must be non-null, or the call throws.
            override fun onButtonClick(user: User?) {
                InviteDialogFragment.newInstance(
                    user?.id!!,
                    user.type!!,
                    activityId!!
                ).show(childFragmentManager, "invite_dialog")
            }
        })

        requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = momentSimulUsersAdapter

        // The listener is built in the init block, before any view exists.
        requireView().findViewById<RecyclerView>(R.id.recycler_view)
            .addOnScrollListener(scrollListener)

        // Requests the first page; the paging call below passes true as its first argument
        // instead. Nothing loads when the arguments held no activity id, and loading stays false
        // here.
        activityId?.let { userViewModel.loadActivityUsers(false, false, it) }
    }

    /**
     * Set from the latest onScrolled delta: a positive dy means the last movement went toward the
     * end of the list.
     */
    private var scrollingDown: Boolean = false
    private var loading: Boolean = false

    private val scrollListener: RecyclerView.OnScrollListener

    /**
     * Last state reported by onScrollStateChanged, one of RecyclerView's SCROLL_STATE_ constants.
     */
    private var scrollState: Int = 0

    /**
     * The listener reads layoutManager and userViewModel only when scroll events fire, which
     * happens after onViewCreated has set them.
     */
    init {
        scrollListener = object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                scrollState = newState
                // All four must hold: scrolling has stopped, the last item is visible, the last
                // movement was downward and no page is pending. With 20 items, a downward fling
                // that settles with position 19 visible meets the itemCount - 1 test.
                if (scrollState == RecyclerView.SCROLL_STATE_IDLE
                    && layoutManager.findLastVisibleItemPosition() == layoutManager.itemCount - 1
                    && scrollingDown
                    && !loading
                ) {
                    val pageInfo = userViewModel.getActivityPageInfo()

                    // Only a hasNextPage value of 1 loads more; a null pageInfo or any other value
                    // shows a toast instead.
                    if (pageInfo != null && pageInfo.hasNextPage == 1) {
                        userViewModel.loadActivityUsers(true, false, activityId!!)

                        // Set after the request, so no further page is requested until an observer
                        // clears it.
                        loading = true
                    } else {
                        ToastUtils.showToast("没有更多了")
                    }
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                scrollingDown = dy > 0
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object SimulUsersFactory {
        /**
         * Bundle key shared by newInstance and onCreate.
         */
        const val ACTIVITY_ID = "activity_id"

        @JvmStatic
        fun newInstance(activityId: String): SimulUsersFragment {
            return SimulUsersFragment().apply {
                arguments = Bundle().apply {
                    putString(ACTIVITY_ID, activityId)
                }
            }
        }
    }
}
