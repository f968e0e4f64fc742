/*
 * Shows one user's moments as a three-column grid that loads more pages as the user scrolls.
 * newInstance stores the user id in the arguments, and onActivityCreated reads it back to start
 * the first load. Each batch the view model delivers goes through the timestampMoments observer,
 * which filters it and appends it to the adapter. The scroll listener asks for the next page, and
 * isLoading stops a second request while one is still pending. The observers touch the view and
 * the adapter, so onViewCreated must have run before any data arrives.
 */
package app.moment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.common.arch.mvvm.ApiException
import app.base.BaseAndroidXFragment
import app.core.viewmodel.EventViewModel
import app.feed.adapter.MomentAdapter
import app.util.DimenUtils
import app.util.ToastUtils
import app.viewmodel.MomentViewModel
import app.widget.decoration.GridSpacingItemDecoration
import com.fenlatro.simul.R
import com.fenlatro.simul.model.Moment
import com.fenlatro.simul.view.activity.ActivityDetailActivity
import com.fenlatro.simul.view.moment.MomentDetailActivity

class MomentListFragment : BaseAndroidXFragment() {
        companion object {
            @JvmStatic
            fun newInstance(userId: String): MomentListFragment {
                // The key "user_id" must match the one onActivityCreated reads, or no load starts.
                return MomentListFragment().apply { arguments = Bundle().apply { putString("user_id", userId) } }
            }
        }

    override fun getViewModel(): EventViewModel {
        momentViewModel = getViewModel(MomentViewModel::class.java)
        momentViewModel.timestampMoments.observe(this, Observer { momentList: kotlin.collections.List<com.fenlatro.simul.model.Moment> ->
            isLoading = false
            // Drops moments whose nested feeling type is "AUDIO"; moments with a null feeling are
            // kept, since null never equals "AUDIO".
            val momentList: List<Moment> = momentList.filterNot { it.feeling?.feeling?.type == "AUDIO" }.toMutableList()
            simulListAdapter.appendMoments(momentList)
            // appendMoments adds to earlier pages, so this count covers every batch so far; a
            // first batch made only of audio moments leaves 0 items and shows the empty tip.
            if (simulListAdapter.itemCount > 0) {
                requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.empty_tips).visibility = View.GONE
            } else {
                requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.empty_tips).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.empty_tips).isNestedScrollingEnabled = true
            }
        })
        // Clears isLoading on failure so a later scroll can retry the request.
        momentViewModel.errors.observe(this, Observer { error: ApiException ->
            ToastUtils.showToast(error.message.toString())
            isLoading = false
        })
        return momentViewModel
    }

    private var userId: String? = null
    private lateinit var simulListAdapter: MomentAdapter
    private lateinit var gridLayoutManager: GridLayoutManager
    /**
     * Assigned in getViewModel; onActivityCreated and the scroll listener throw if they run before
     * that assignment.
     */
    private lateinit var momentViewModel: MomentViewModel
    private var isLoading = false
    /**
     * Holds the direction of the most recent onScrolled call, so an idle state after scrolling up
     * never loads.
     */
    private var isScrollingDown = false

    private val scrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            if(newState == RecyclerView.SCROLL_STATE_IDLE) {
                var lastPosition = gridLayoutManager.findLastCompletelyVisibleItemPosition()
                // Loads only when the last item is fully visible after a downward scroll; with 30
                // items the last visible position must be 29.
                if(lastPosition == gridLayoutManager.itemCount - 1 && isScrollingDown) {
                        val timestampPage = momentViewModel.timestampPage
                        // A null page or any hasNextPage other than 1 shows a fixed toast instead
                        // of loading.
                        if (timestampPage != null && timestampPage.hasNextPage == 1) {
                            if(!isLoading) {
                                // Passes false where the first load passes true; userId is
                                // non-null here because loads only start once it was read.
                                momentViewModel.loadTimestampMoments(false,  null, userId!!)
                                isLoading = true
                            }
                        } else {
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

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (arguments != null) {
            userId = requireArguments().getString("user_id")
            if (userId != null) {
                // Starts the first page only when the argument is present; without it, the list
                // never loads.
                momentViewModel.loadTimestampMoments(true,  null, userId!!)
                isLoading = true
            }
        }

    }

    override fun onCreateView(
        // Defines the xml file for the fragment
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.activity_home2, container, false)
    }

    private val momentListener: MomentAdapter.OnMomentClickListener = object: MomentAdapter.OnMomentClickListener {
        override fun onMomentClick(position: Int, moment: Moment) {
            // Types other than "POST" and "FEELING" do nothing on click.
            when (moment.type) {
                "POST" -> {
                    val intent = Intent(activity, MomentDetailActivity::class.java)
                    // The id can be null when the nested post is missing, and it is passed on as
                    // is.
                    intent.putExtra("id", moment.post?.post?.id)
                    intent.putExtra("type", moment.type)
                    startActivity(intent)
                }
                "FEELING" -> {
                    ActivityDetailActivity.start(
                        getContext2(),
                        moment.feeling?.activity?.id,
                        moment.feeling?.feeling?.id
                    )
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.recycler_view).isNestedScrollingEnabled = true
        gridLayoutManager = GridLayoutManager(getContext2(), 3)
        view.findViewById<RecyclerView>(R.id.recycler_view).layoutManager = gridLayoutManager
        // The span count of 3 must match the GridLayoutManager's, or the spacing no longer lines
        // up with the columns; 10 dp is converted to pixels.
        view.findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(GridSpacingItemDecoration(3, DimenUtils.dp2px(10), true));
        simulListAdapter = MomentAdapter(getContext2(), momentListener)
        view.findViewById<RecyclerView>(R.id.recycler_view).adapter = simulListAdapter
        view.findViewById<RecyclerView>(R.id.recycler_view).addOnScrollListener(scrollListener)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
