/*
 * Shows a paged, pull-to-refresh list of box office entries for one user and status, and opens a
 * detail screen when an entry is tapped. onCreate reads the arguments from newInstance.
 * getViewModelList assigns the view model and subscribes to its list and error streams.
 * onViewCreated sets up the list and the refresh gesture, then starts the first load. Every
 * request goes through loadData, which sets the loading flag that both observers clear; the list
 * observer replaces the items after a refresh and appends them after a next-page load.
 */
package ui.boxoffice

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.BaseAndroidXFragment
import app.core.viewmodel.EventViewModel
import app.ticket.list.BoxOfficeAdapter
import app.util.DensityUtils
import app.util.ToastUtils
import app.viewmodel.BoxOfficeViewModel
import com.fenlatro.simul.R
import com.fenlatro.simul.model.BoxOfficeInfo
import com.fenlatro.simul.view.boxoffice.BoxOfficeDetailActivity
import kotlinx.android.synthetic.main.widget_common_recycler_refresh_view.*

class BoxOfficeFragment : BaseAndroidXFragment() {
  private var userId: String? = null
  private var status: String? = null
  private lateinit var ticketViewModel: BoxOfficeViewModel
  private var adapter: BoxOfficeAdapter? = null
  private var layoutManager: LinearLayoutManager? = null
  // Set by loadData and cleared by both observers; while it is true the scroll listener skips
  // requesting another page, so one page is not requested twice.
  private var loading: Boolean = false
  private var scrollingDown = false

  override fun getViewModelList(): List<EventViewModel> {
    val viewModelList: MutableList<EventViewModel> = arrayListOf()
    // ticketViewModel is lateinit and only assigned here, so this must have run before loadData or
    // the scroll listener touch it.
    ticketViewModel = getViewModel(BoxOfficeViewModel::class.java)
    viewModelList.add(ticketViewModel)

    ticketViewModel.boxOfficeList.observe(this, Observer { list ->
      loading = false
      // a finished pull-to-refresh replaces the old items
      if (swipe_refresh_layout.isRefreshing) {
        swipe_refresh_layout.isRefreshing = false
        adapter?.apply {
          clear()
        }
      }
      // Next-page requests turn the spinner off in loadData, so their results are appended without
      // clearing; e.g. 20 shown plus a page of 10 gives 30, while a refresh returning 10 leaves
      // 10.
      adapter?.apply {
        addItems(list)
      }
      // With a null adapter the comparison is false, so the list stays visible and the empty tip
      // hidden.
      if (adapter?.itemCount == 0) {
        empty_tips.visibility = View.VISIBLE
        recycler_view.visibility = View.GONE
      } else {
        empty_tips.visibility = View.GONE
        recycler_view.visibility = View.VISIBLE
      }
    })
    ticketViewModel.error.observe(this, Observer {
      // Resetting both the flag and the spinner lets the user retry by scrolling or pulling again
      // after a failure.
      loading = false
      swipe_refresh_layout.isRefreshing = false
      ToastUtils.showToast(it.message.toString())
    })
    return viewModelList
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    arguments?.let {
      userId = it.getString("user_id")
      status = it.getString("status")
    }
  }

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.widget_common_recycler_refresh_view, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    view.setBackgroundColor(ContextCompat.getColor(getFragmentContext(), R.color.white))
    layoutManager = LinearLayoutManager(getFragmentContext())
    recycler_view.layoutManager = layoutManager
    recycler_view.setPadding(
      DensityUtils.dpToPx(getFragmentContext(), 12f),
      DensityUtils.dpToPx(getFragmentContext(), 8f),
      DensityUtils.dpToPx(getFragmentContext(), 12f),
      DensityUtils.dpToPx(getFragmentContext(), 8f)
    )
    // With clipping off, items scroll through the 12dp side and 8dp top and bottom padding instead
    // of being cut off at its edge.
    recycler_view.clipToPadding = false
    recycler_view.addOnScrollListener(scrollListener)
    adapter = BoxOfficeAdapter(getFragmentContext(), itemClickListener)
    recycler_view.adapter = adapter
    swipe_refresh_layout.setColorSchemeColors(Color.RED, Color.YELLOW, Color.GREEN)
    // A refresh goes through loadData(false), which keeps the spinner on so the list observer
    // knows to clear the old items.
    swipe_refresh_layout.setOnRefreshListener { loadData(false) }
    loadData(false)
  }


  private fun getFragmentContext() = requireContext()

  private fun loadData(loadMore: Boolean) {
    loading = true
    // The spinner doubles as the replace-or-append flag read by the list observer: it is on for a
    // first load or a refresh and off for a next page.
    swipe_refresh_layout.isRefreshing = !loadMore
    // userId and status must have been supplied through newInstance; the !! throws if either
    // argument is missing.
    ticketViewModel.loadBoxOfficeList(loadMore, userId!!, status!!)
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }

  private val itemClickListener =
    object : BoxOfficeAdapter.OnBoxOfficeClickListener {
      override fun onItemClick(
        position: Int,
        boxOfficeInfo: BoxOfficeInfo
      ) {
        val intent = Intent(activity, BoxOfficeDetailActivity::class.java)
        // The id is read through two nullable levels, so it is null when either level is missing.
        intent.putExtra("activity_id", boxOfficeInfo.activity?.activity?.id)
        startActivity(intent)
      }
    }

  private val scrollListener = object : RecyclerView.OnScrollListener() {
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
      super.onScrollStateChanged(recyclerView, newState)
      if (newState == RecyclerView.SCROLL_STATE_IDLE) {
        val lastItemPosition = layoutManager!!.findLastCompletelyVisibleItemPosition()
        // Example: with 20 items this passes only when index 19 is completely visible.
        if (lastItemPosition == layoutManager!!.itemCount - 1) {
          if (scrollingDown) {
            //load more items
            val page = ticketViewModel.boxOfficePage
            // A next page exists only when hasNextPage is exactly 1; a null page or any other
            // value shows the all-loaded toast, while a request already in flight just suppresses
            // the call.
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
      // Holds the sign of the latest scroll delta; a zero or upward delta clears it, so reaching
      // the end by scrolling up never loads more.
      scrollingDown = dy > 0
    }
  }

  companion object {
    fun newInstance(userId: String, status: String): BoxOfficeFragment {
      return BoxOfficeFragment().apply {
        arguments = Bundle().apply {
          putString("user_id", userId)
          putString("status", status)
        }
      }
    }
  }
}
