/*
 * Shows a paged list of activity details for the user passed in through newInstance, with a header
 * that counts recommended activities. getViewModelList creates the InviteViewModel and wires up
 * its LiveData: pages of details go to the adapter, the St value drives the count text, and errors
 * become toasts. onViewCreated builds the list and requests the first load, and a scroll listener
 * requests further pages. The loadingMore flag is set when a scroll triggers a request and cleared
 * when a page arrives, so scrolling cannot start a second request while one is pending.
 */
package app.moment

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.common.arch.mvvm.ApiException
import app.base.BaseViewFragment
import app.core.viewmodel.EventViewModel
import app.activity.list.ActivityListAdapter
import app.invite.dialog.InviteDialogFragment
import app.util.ToastUtils
import app.viewmodel.InviteViewModel
import com.fenlatro.simul.R
import com.fenlatro.simul.model.ActivityDetail
import com.fenlatro.simul.model.St
import com.fenlatro.simul.model.User
import com.fenlatro.simul.view.activity.ActivityDetailActivity
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.core.content.ContextCompat

class InviteFragment : BaseViewFragment() {

    /**
     * Assigned in getViewModelList; since it is lateinit, any use before that call, such as the
     * load in onViewCreated, throws UninitializedPropertyAccessException.
     */
    private lateinit var inviteViewModel: InviteViewModel
    /**
     * Direction of the latest onScrolled event; a dy of zero counts as not downward.
     */
    private var scrollingDown = false
    /**
     * True from a scroll-triggered page request until the next activityDetails value arrives.
     */
    private var loadingMore = false
    private var scrollState = 0

    /**
     * Read from the "user" argument in onCreate; its id is needed for every load.
     */
    private var user: User? = null
    private var adapter: ActivityListAdapter? = null

    private val activityListener = ActivityDetailListener()

    /**
     * Registers the view model with the base class and ties its three LiveData streams to this
     * fragment's lifecycle; the returned list holds only inviteViewModel.
     */
    override fun getViewModelList(): List<EventViewModel>? {
        val viewModelList: MutableList<EventViewModel> = ArrayList()
        inviteViewModel = getViewModel(InviteViewModel::class.java)
        viewModelList.add(inviteViewModel)
        // When a page arrives, loadingMore is cleared so scrolling can request the next one, and
        // the list is shown only if the adapter then holds items.
        inviteViewModel.activityDetails.observe(this, Observer<List<ActivityDetail>> { activityDetails ->
            loadingMore = false
            adapter?.addActivities(activityDetails)
            val recyclerView: RecyclerView = view!!.findViewById(R.id.recycler_view)
            // Elvis binds tighter than the comparison, so this reads (itemCount ?: 0) > 0; with no
            // adapter the list is hidden.
            if (adapter?.itemCount ?: 0 > 0) recyclerView.visibility = View.VISIBLE else recyclerView.visibility = View.GONE
        })
        // A positive commonInviteActivityCount goes into the count text; zero or a negative value
        // shows the fixed empty message instead.
        inviteViewModel.st.observe(this, Observer<St> { st ->
            if (st.commonInviteActivityCount > 0) {
                val tv: TextView = view!!.findViewById(R.id.count_text)
                tv.text = """推荐约TA去 ${st.commonInviteActivityCount}场"""
            } else {
                val tv: TextView = view!!.findViewById(R.id.count_text)
                tv.text = "暂无推荐活动"

            }
        })
        // The error observer is a stateless singleton, so it holds no reference to this fragment.
        inviteViewModel.error.observe(this, InviteErrorObserver)
        return viewModelList
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments, or without the "user" key, user stays null and the later user?.id!!
        // calls throw NullPointerException.
        if (null != arguments) user = arguments?.getParcelable("user")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_invite, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The scroll listener below captures this same manager to find the last visible position.
        val linearLayoutManager = LinearLayoutManager(getContext2())
        val recyclerView: RecyclerView = view.findViewById(R.id.recycler_view)
        recyclerView.layoutManager = linearLayoutManager
        // vertical divider between the list items
        val dividerDecoration = DividerItemDecoration(getContext2(), DividerItemDecoration.VERTICAL)
        val divider: Drawable = ContextCompat.getDrawable(getContext2(), R.drawable.divider_grey_1)!!
        dividerDecoration.setDrawable(divider)
        recyclerView.addItemDecoration(dividerDecoration)
        // The adapter sends item and meeting clicks to activityListener.
        adapter = ActivityListAdapter(getContext2(), activityListener)
        recyclerView.adapter = adapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                scrollState = newState
                // A page is requested only when scrolling has gone idle, the last item
                // is visible and the last movement was downward. Stopping at the bottom after an
                // upward scroll doesn't trigger a load.
                if (scrollState == RecyclerView.SCROLL_STATE_IDLE && linearLayoutManager.findLastVisibleItemPosition() == linearLayoutManager.itemCount - 1 && scrollingDown) {
                    // A null pageInfo or any hasNextPage other than 1 means no further page. For
                    // example, hasNextPage 0 shows the toast on every idle stop at the bottom,
                    // while 1 requests the next page unless one is already pending.
                    val pageInfo = inviteViewModel.pageInfo
                    if (pageInfo == null || pageInfo.hasNextPage != 1) ToastUtils.showToast("没有了") else if (!loadingMore) {
                        // Passes true here, unlike the false passed by the initial load in
                        // onViewCreated.
                        inviteViewModel.loadActivityDetails(true, user?.id!!)
                        loadingMore = true
                    }
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                scrollingDown = dy > 0
            }
        })
        // Initial request; its result reaches the adapter through the activityDetails observer.
        inviteViewModel.loadActivityDetails(false, user?.id!!)
    }

    /**
     * A null message is shown as the text "null", because toString is called on the nullable
     * value.
     */
    object InviteErrorObserver : Observer<ApiException> {
        override fun onChanged(e: ApiException) {
            ToastUtils.showToast(e.message.toString())
        }
    }

    /**
     * Inner so it can read the fragment's activity, user and childFragmentManager.
     */
    inner class ActivityDetailListener : ActivityListAdapter.OnItemClickListener {
        override fun onItemClick(position: Int, activityDetail: ActivityDetail) {
            // Opens the detail screen with the tapped row's activity id, which may be null.
            ActivityDetailActivity.start(activity, activityDetail.activity?.id, null)
        }

        override fun onMeetingClick(position: Int, activityDetail: ActivityDetail) {
            // User id, user type and activity id must all be non-null, or a NullPointerException
            // is thrown before the dialog is created. The dialog goes into the child fragment
            // manager under the tag invite_dialog.
            InviteDialogFragment.newInstance(user?.id!!, user?.type!!, activityDetail.activity?.id!!).show(childFragmentManager, "invite_dialog")
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(user: User): InviteFragment {
            val instance = InviteFragment()
            val bundle = Bundle()
            bundle.putParcelable("user", user)
            instance.arguments = bundle
            return instance
        }
    }
}
