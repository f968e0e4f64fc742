/*
 * Shows a paged list of users for one activity id and status, and opens a user's profile when an
 * entry is tapped. It uses the same view model type and the same observer and scroll flow as the
 * box office list, but has no pull-to-refresh. Every result from userItemList is therefore
 * appended, and the first load fills the empty adapter. Loading starts in onViewCreated, and
 * further pages are requested only after a downward scroll comes to rest on the last item.
 */
package ui.boxoffice

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.BaseAndroidXFragment
import app.core.viewmodel.EventViewModel
import app.ticket.list.UserBoxOfficeAdapter
import app.util.NavigationRouter
import app.util.ToastUtils
import app.viewmodel.BoxOfficeViewModel
import com.fenlatro.simul.R
import com.fenlatro.simul.model.UserBoxOfficeItem
import kotlinx.android.synthetic.main.widget_activity_recycler_view.*

class ContributorFragment : BaseAndroidXFragment() {
  private var activityId: String? = null
  private var status: String? = null
  private lateinit var ticketViewModel: BoxOfficeViewModel
  private var adapter: UserBoxOfficeAdapter? = null
  private var layoutManager: LinearLayoutManager? = null
  // Guards against duplicate page requests; loadData sets it, and the list and error observers
  // clear it.
  private var loading: Boolean = false
  private var scrollingDown = false

  override fun getViewModelList(): List<EventViewModel> {
    val viewModelList: MutableList<EventViewModel> = arrayListOf()
    // ticketViewModel is only assigned here, so this must have run before loadData.
    ticketViewModel = getViewModel(BoxOfficeViewModel::class.java)
    viewModelList.add(ticketViewModel)

    ticketViewModel.userItemList.observe(this, Observer { list ->
      loading = false
      // Nothing ever clears the adapter, so each page is added after what is already shown; e.g.
      // 15 items plus a page of 15 gives 30.
      adapter?.apply {
        addItems(list)
      }
      if (adapter?.itemCount == 0) {
        empty_tips.visibility = View.VISIBLE
        recycler_view.visibility = View.GONE
      } else {
        empty_tips.visibility = View.GONE
        recycler_view.visibility = View.VISIBLE
      }
    })
    ticketViewModel.error.observe(this, Observer {
      // Only the flag is reset, so a later downward scroll to the end can retry the request.
      loading = false
      ToastUtils.showToast(it.message.toString())
    })
    return viewModelList
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    arguments?.let {
      activityId = it.getString("activity_id")
      status = it.getString("status")
    }
  }

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.widget_activity_recycler_view, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    layoutManager = LinearLayoutManager(getFragmentContext())
    recycler_view.layoutManager = layoutManager
    recycler_view.addOnScrollListener(scrollListener)
    adapter = UserBoxOfficeAdapter(getFragmentContext(), itemClickListener)
    recycler_view.adapter = adapter
    loadData(false)
  }


  private fun getFragmentContext() = requireContext()

  private fun loadData(loadMore: Boolean) {
    loading = true
    // activityId and status come from the newInstance arguments; the !! throws if either was not
    // supplied.
    ticketViewModel.loadUserItems(loadMore, activityId!!, status!!)
  }

  private val itemClickListener =
    object : UserBoxOfficeAdapter.OnUserBoxOfficeClickListener {
      override fun onItemClick(
        position: Int,
        contributeUser: UserBoxOfficeItem
      ) {
        // The profile opens only when both nested user levels are present; a tap on an entry
        // without them does nothing.
        val user = contributeUser.user?.user
        if (user != null) {
          NavigationRouter.openProfile(activity, user.type.toString(), user.id, user.entityId)
        }
      }
    }

  private val scrollListener = object : RecyclerView.OnScrollListener() {
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
      super.onScrollStateChanged(recyclerView, newState)
      if (newState == RecyclerView.SCROLL_STATE_IDLE) {
        val lastItemPosition = layoutManager!!.findLastCompletelyVisibleItemPosition()
        // Example: with 15 items, position 14 must be completely visible for this to pass.
        if (lastItemPosition == layoutManager!!.itemCount - 1) {
          if (scrollingDown) {
            //load more items
            val page = ticketViewModel.userItemPage
            // hasNextPage must equal exactly 1; otherwise, including when the page is null, the
            // all-loaded toast is shown, and a request already in flight just skips the call.
            if (page != null && page.hasNextPage == 1) {
              if (!loading) {
                loadData(true)
              }
            } else {
              ToastUtils.showToast("全部加载完了")
            }
          }
        }
      }
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
      super.onScrolled(recyclerView, dx, dy)
      // A zero or upward delta clears the flag, so reaching the end by scrolling up does not fetch
      // more.
      scrollingDown = dy > 0
    }
  }

  companion object {
    /**
     * The activityId parameter is stored under "activity_id" and read back into activityId in
     * onCreate.
     */
    fun newInstance(activityId: String, status: String): ContributorFragment {
      return ContributorFragment().apply {
        arguments = Bundle().apply {
          putString("activity_id", activityId)
          putString("status", status)
        }
      }
    }
  }
}
