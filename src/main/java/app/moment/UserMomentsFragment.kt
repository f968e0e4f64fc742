/*
 * Shows one user's moments, anchored at the creation time of a given moment, in a list with
 * pull-to-refresh and load-more on scroll. newInstance puts the moment into the arguments.
 * onCreate reads it and takes its user, and onViewCreated builds the list and requests the first
 * page from MomentViewModel. The two LiveData observers set up in getViewModel either feed results
 * into the adapter or report errors, and both stop the refresh spinner. The shared loading flag
 * keeps the scroll listener from requesting another page while one is pending, and tapping a row
 * opens a detail screen chosen by the moment's type.
 */
package app.moment

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.common.arch.mvvm.ApiException
import app.base.BaseAndroidXFragment
import app.core.viewmodel.EventViewModel
import app.feed.adapter.MomentAdapter2
import app.util.TimeUtils
import app.util.ToastUtils
import app.viewmodel.MomentViewModel
import com.fenlatro.simul.R
import com.fenlatro.simul.model.Moment
import com.fenlatro.simul.model.User
import com.fenlatro.simul.view.activity.ActivityDetailActivity
import com.fenlatro.simul.view.moment.MomentDetailActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import kotlinx.android.synthetic.main.fragment_user_moments.*

class UserMomentsFragment : BaseAndroidXFragment() {
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var userSimulMomentsAdapter: MomentAdapter2
    private var currentMoment: Moment? = null
    private lateinit var momentViewModel: MomentViewModel
    private var user: User? = null
    // Set by onScrolled to whether the latest scroll delta went downward; load-more runs only when
    // this is true.
    private var scrolledDown = false
    // True from the moment a load is requested until either observer receives data or an error.
    private var loading = false
    private var scrollState = 0

    companion object {


        @JvmStatic
        fun newInstance(moment: Moment): UserMomentsFragment {
            return UserMomentsFragment().apply {
                arguments = Bundle().apply {
                    // Stored under the "moment" key, which onCreate reads back.
                    putParcelable("moment", moment)
                }
            }
        }
    }


    override fun getViewModel(): EventViewModel? {
        momentViewModel = getViewModel(MomentViewModel::class.java)
        momentViewModel.timestampMoments.observe(
            this,
            object : Observer<List<Moment>> {
                override fun onChanged(moments: List<Moment>) {
                    loading = false
                    // A visible spinner means this result is the first page again, so old rows are
                    // cleared before appending. Otherwise the moments are the next page and go
                    // after the existing rows.
                    if (swipe_refresh_layout.isRefreshing) {
                        userSimulMomentsAdapter.clear()
                        swipe_refresh_layout.isRefreshing = false
                    }
                    userSimulMomentsAdapter.addMoments(moments)
                }
            }
        )

        momentViewModel.errors.observe(
                this,
                object : Observer<ApiException> {
                    override fun onChanged(error: ApiException?) {
                        // Assumes a non-null error; the message is shown as a toast before the
                        // loading state is reset.
                        ToastUtils.showToast(error!!.message.toString())
                        loading = false
                        if (swipe_refresh_layout.isRefreshing) {
                            swipe_refresh_layout.isRefreshing = false
                        }
                    }
                }
        )

        return momentViewModel
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.apply {
            currentMoment = getParcelable("moment")
            currentMoment?.apply {
                // user stays null when the moment has no simul or its simul has no user, and then
                // no request is ever made.
                user = if (simul?.user != null) simul!!.user!! else null
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_user_moments, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Requires the argument moment and its createTime; the date is formatted as year, month
        // and day.
        time_text.text = TimeUtils.formatDate(currentMoment!!.createTime!!, "yyyy年MM月dd日")

        layoutManager = LinearLayoutManager(getContext2())
        recycler_view.layoutManager = layoutManager
        userSimulMomentsAdapter = MomentAdapter2(getContext2())

        // Adds a divider only when the list has none, so running setup again doesn't stack
        // dividers.
        if (recycler_view.itemDecorationCount == 0) {
            val divider = DividerItemDecoration(getContext2(), DividerItemDecoration.VERTICAL)
            val drawable = ContextCompat.getDrawable(getContext2(), R.drawable.divider_white_gray_eele)
            divider.setDrawable(drawable!!)
            recycler_view.addItemDecoration(divider)
        }
        userSimulMomentsAdapter.setOnItemClickListener(onMomentClickListener)
        recycler_view.adapter = userSimulMomentsAdapter
        recycler_view.addOnScrollListener(scrollListener)

        swipe_refresh_layout.setColorSchemeColors(Color.RED, Color.BLUE, Color.GREEN)
        swipe_refresh_layout.setOnRefreshListener {
            // Without a user, refresh turns the spinner off at once, because no request would ever
            // arrive to clear it.
            swipe_refresh_layout.isRefreshing = user != null;
            if (user != null) {
                // true requests the first page, anchored at the moment's createTime, for this
                // user.
                momentViewModel.loadTimestampMoments(true, currentMoment!!.createTime!!, user!!.id!!)
                loading = true
            }
        }

        if (user != null) {
            momentViewModel.loadTimestampMoments(true, currentMoment!!.createTime!!, user!!.id!!)
            // The spinner is turned on so the first result takes the clearing branch in the
            // observer.
            swipe_refresh_layout.isRefreshing = true
            loading = true
        }
    }

    private val onMomentClickListener: MomentAdapter2.OnMomentClickListener = object : MomentAdapter2.OnMomentClickListener {
        override fun onMomentClick(moment: Moment, position: Int) {
            // Types other than FEELING and POST do nothing on click.
            when (moment.type) {
                "FEELING" -> {
                    if (moment.feeling != null) {
                        ActivityDetailActivity.start(
                                activity,
                                moment.feeling!!.activity!!.id,
                                if (moment.feeling!!.feeling != null) moment.feeling!!.feeling!!.id else null)
                    }
                }
                "POST" -> {
                    if (moment.post != null) {
                        val intent = Intent(activity, MomentDetailActivity::class.java)
                        intent.putExtra("id", moment.post!!.post?.id)
                        intent.putExtra("type", moment.type)
                        startActivity(intent)
                    }

                }
            }
        }
    }

    private val scrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            scrollState = newState
            // The end is reached when the list is idle and the last row is visible. For example,
            // with 10 items, the last visible position is 9, which equals 10 - 1.
            if (scrollState == RecyclerView.SCROLL_STATE_IDLE && layoutManager.findLastVisibleItemPosition() == layoutManager.getItemCount() - 1) {
                if (scrolledDown && !loading) {
                    val pageInfo = momentViewModel?.timestampPage
                    // More is loaded only when hasNextPage equals 1. A missing page or any other
                    // value shows a toast instead.
                    if (pageInfo != null && pageInfo.hasNextPage == 1) {
                        if (user != null) {
                            // false requests the next page after those already loaded.
                            momentViewModel.loadTimestampMoments(false, currentMoment!!.createTime!!, user!!.id!!)
                            loading = true
                        }
                    } else {
                        ToastUtils.showToast("没有更多了")
                    }
                }
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // dy > 0 means a downward scroll. The last onScrolled before the list goes idle
            // decides this value.
            scrolledDown = dy > 0
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
