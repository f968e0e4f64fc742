/*
 * Shows one activity's header and a two-column paged grid of its moments. The header holds the
 * cover, name, tag, artists, statistics, participants and a publish button. The activity id comes
 * from an intent extra, and onCreate or onNewIntent asks ActivityViewModel for the detail. The
 * detail observer binds the header, clears the grid and requests the first page from
 * MomentViewModel. Each moments emission is appended to MomentAdapter, and later pages are
 * requested when the grid stops with its last item fully visible after a downward scroll. The
 * shared loading flag stops a second request while one is in flight.
 */
package com.fenlatro.simul.view.moment

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.shared.core.base.viewmodel.BaseViewModel
import com.fenlatro.simul.databinding.ActivityMomentsBinding
import app.shared.core.screen.ScreenAdapter
import app.shared.core.ui.adapter.activity.ArtistAdapter
import app.shared.core.ui.adapter.activity.MomentAdapter
import app.shared.core.ui.adapter.activity.ParticipantAdapter
import app.shared.core.util.ImageUrlUtils
import app.shared.core.util.StatusBarUtils
import app.shared.core.util.ToastUtils
import app.shared.core.viewmodel.ActivityViewModel
import app.shared.core.viewmodel.MomentViewModel
import app.shared.core.widget.AppBarStateChangeListener
import app.shared.core.widget.decoration.GridSpacingItemDecoration
import com.google.android.material.appbar.AppBarLayout
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.ActivityDetail
import com.fenlatro.simul.model.ArtistProfile
import com.fenlatro.simul.model.Moment
import com.fenlatro.simul.model.User
import com.fenlatro.simul.view.activity.ActivityDetailActivity
import com.fenlatro.simul.view.artist.ArtistProfileActivity
import com.fenlatro.simul.view.publish.PublishFeelingActivity
import com.squareup.picasso.Picasso

class MomentsActivity : BaseActivity() {

    private lateinit var binding: ActivityMomentsBinding

    /**
     * Read by the detail button, moment clicks and every page request, which force-unwraps it.
     */
    private var activityId: String? = null
    /**
     * Assigned only in createViewModels, so that method must have run before onCreate loads the
     * detail, or the lateinit access throws.
     */
    private lateinit var activityViewModel: ActivityViewModel
    private lateinit var momentViewModel: MomentViewModel
    private var adapter: MomentAdapter? = null
    private lateinit var gridLayoutManager: GridLayoutManager

    /**
     * Set when a page is requested and cleared by either a moments or an error emission, so a
     * failed page can be retried on the next scroll to the bottom.
     */
    private var loading = false
    /**
     * Written by both the nested scroll view and the grid's scroll listener; read for the
     * load-more check and the toolbar background.
     */
    private var scrolledDown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMomentsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        StatusBarUtils.setLightStatusBar(true, window)
        initView()
        activityId = intent.getStringExtra("activity_id")
        // With no id nothing is loaded, so the header and grid stay unbound apart from the toast.
        if (activityId.isNullOrBlank()) {
            ToastUtils.showToast("活动ID缺失")
        } else {
            activityViewModel.loadActivityDetail(false, activityId!!)
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A blank new id is ignored; in that case the previous id and content stay on screen.
        val newActivityId = intent?.getStringExtra("activity_id")
        if (newActivityId.isNullOrBlank()) {
            ToastUtils.showToast("活动ID缺失")
        } else {
            activityId = newActivityId
            activityViewModel.loadActivityDetail(false, activityId!!)
        }
    }

    override fun createViewModels(): MutableList<BaseViewModel>? {
        val viewModels: MutableList<BaseViewModel> = ArrayList()
        activityViewModel = getViewModel(ActivityViewModel::class.java)
        viewModels.add(activityViewModel)
        // Every detail emission rebinds the header and restarts paging; clearing first keeps
        // moments of a previous id from mixing with the new ones after onNewIntent.
        activityViewModel.getActivityDetail().observe(this) {
            bindActivityDetail(it)
            // 请求第一页
            adapter?.clear()
            requestMoreMoments(false)
        }

        momentViewModel = getViewModel(MomentViewModel::class.java)
        viewModels.add(momentViewModel)
        momentViewModel.getMoments().observe(this) {
            loading = false
            adapter?.addData(it)
            // Decided on the adapter's total after appending, so an empty later page leaves the
            // list visible once any moment has arrived.
            if ((adapter?.itemCount ?: 0) > 0) {
                binding.momentList.visibility = View.VISIBLE
                binding.emptyView.visibility = View.GONE
            } else {
                binding.momentList.visibility = View.GONE
                binding.emptyView.visibility = View.VISIBLE
            }
        }

        momentViewModel.getError().observe(this) {
            loading = false
            ToastUtils.showToast(it.message.toString())
        }
        return viewModels
    }

    private fun initView() {
        binding.backButton.setOnClickListener {
            finish()
        }

        binding.activityDetailButton.setOnClickListener {
            ActivityDetailActivity.start(this, activityId)
        }

        // Two columns; the spacing decoration is given the same count of 2 and a 10dp gap.
        gridLayoutManager = GridLayoutManager(getContext(), 2)
        binding.momentList.layoutManager = gridLayoutManager
        binding.momentList.addItemDecoration(GridSpacingItemDecoration(2, ScreenAdapter.dp2px(10), false))
        // A click opens the moment detail with the current activity id and the clicked moment.
        adapter = MomentAdapter(getContext(), object : MomentAdapter.OnItemClickListener {
            override fun onItemClick(position: Int, moment: Moment) {
                startActivity(
                    Intent(this@MomentsActivity, MomentDetailActivity::class.java)
                        .putExtra("activity_id", activityId)
                        .putExtra("moment", moment)
                )
            }
        })
        binding.momentList.adapter = adapter
        // scrollListener is a property initialised during construction, so it already exists when
        // onCreate calls initView.
        binding.momentList.addOnScrollListener(scrollListener)

        binding.appBarLayout.addOnOffsetChangedListener(object : AppBarStateChangeListener() {
            override fun onStateChanged(appBarLayout: AppBarLayout, state: AppBarStateChangeListener.State) {
                state.toString()
                // Expanded shows the detail button and hides the collapsed title, collapsed does
                // the reverse, and any other state picks the toolbar background from the last
                // scroll direction.
                when (state) {
                    AppBarStateChangeListener.State.EXPANDED -> { // 展开
                        binding.collapsedTitle.visibility = View.GONE
                        binding.activityDetailButton.visibility = View.VISIBLE
                    }
                    AppBarStateChangeListener.State.COLLAPSED -> { // 折叠
                        binding.collapsedTitle.visibility = View.VISIBLE
                        binding.activityDetailButton.visibility = View.GONE
                    }
                    else -> {
                        if (scrolledDown) {
                            binding.toolbar.setBackgroundResource(0)
                        } else {
                            binding.toolbar.setBackgroundResource(R.drawable.color_white_6)
                        }
                    }
                }

            }
        })

        // Direction comes from comparing scrollY with oldScrollY; onContentScrolled also runs at
        // the top and at the bottom, so one downward step that lands on the bottom calls it twice.
        binding.scrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
            if (scrollY > oldScrollY) {
                onContentScrolled()
                scrolledDown = true
            }
            if (scrollY < oldScrollY) {
                onContentScrolled()
                scrolledDown = false
            }
            if (scrollY == 0) {
                onContentScrolled()
            }
            // Bottom is reached when scrollY equals the child's height minus the view's height,
            // e.g. 2000 - 800 = 1200.
            if (scrollY == (v.getChildAt(0).measuredHeight - v.measuredHeight)) {
                onContentScrolled()
            }
        })
    }

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            scrolledDown = dy > 0
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            // Checked only once scrolling settles, so a fling triggers at most one request.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                val lastItem = gridLayoutManager.findLastCompletelyVisibleItemPosition()
                // With 20 items the last index is 19, so a load is considered only when item 19 is
                // completely visible.
                val allItem = gridLayoutManager.itemCount - 1
                if (lastItem == allItem) {
                    if (scrolledDown) {
                        if (loading) {
                            ToastUtils.showToast("正在加载")
                        } else {
                            val momentList = momentViewModel.getPageInfo()
                            // A null page info or any hasNextPage value other than 1 counts as the
                            // last page.
                            if (momentList?.hasNextPage == 1) { // 还有下一页
                                requestMoreMoments(true)
                            } else {
                                ToastUtils.showToast("全部加载完毕")
                            }
                        }
                    }
                }
            }
        }
    }

    private fun requestMoreMoments(loadMore: Boolean) {
        // The first page is requested with false, later pages with true; loading is set right
        // after the request call.
        momentViewModel.loadMoments(loadMore, activityId!!)
        loading = true
    }

    private fun bindActivityDetail(detail: ActivityDetail) {
        //feeling
        val nowDate = System.currentTimeMillis()
        // Elvis binds tighter than the comparison, so missing config bounds become 0; then nowDate
        // > 0 holds and the button shows the unavailable icon.
        if (nowDate < detail?.upLoadAccessConfigVo?.limitStartTime ?: 0L) {
            binding.publishFeelingButton.setImageResource(R.drawable.feeling_cal)
        } else if (nowDate > detail?.upLoadAccessConfigVo?.limitEndTime ?: 0L) {
            binding.publishFeelingButton.setImageResource(R.drawable.feeling_cal)
        } else {
            binding.publishFeelingButton.setImageResource(R.drawable.feeling_cal_available)
        }
        // The window is checked again at click time, because the screen can stay open across its
        // start or end, and the icon is refreshed to match.
        binding.publishFeelingButton.setOnClickListener {
            val nowDate1 = System.currentTimeMillis()
            if (nowDate1 < detail.upLoadAccessConfigVo?.limitStartTime ?: 0L) {
                binding.publishFeelingButton.setImageResource(R.drawable.feeling_cal)
                ToastUtils.showToast("活动还没开始，暂时不能发布感受")
            } else if (nowDate1 > detail.upLoadAccessConfigVo?.limitEndTime ?: 0L) {
                binding.publishFeelingButton.setImageResource(R.drawable.feeling_cal)
                ToastUtils.showToast("来晚啦，活动已结束")
            } else {
                binding.publishFeelingButton.setImageResource(R.drawable.feeling_cal_available)
                startActivity(
                    Intent(this, PublishFeelingActivity::class.java)
                        .putExtra("activity_detail", detail)
                )
                // The publish screen gets a custom enter animation and this screen gets no exit
                // animation.
                overridePendingTransition(R.anim.context_start_bottom_enter, 0)
            }
        }

        // 封面
        if (detail?.activity?.coverUrl.isNullOrBlank()) {
            binding.cover.setImageResource(R.drawable.mine_cover)
        } else {
            // The same width-by-height pixel string, built from 282dp by 376dp, is passed for both
            // size arguments.
            val size = "${ScreenAdapter.dp2px(282)}x${ScreenAdapter.dp2px(376)}"
            // The placeholder and the error image are both the default cover.
            Picasso.get()
                .load(ImageUrlUtils.getResizedUrl(detail?.activity?.coverUrl!!, size, size))
                .placeholder(R.drawable.mine_cover)
                .error(R.drawable.mine_cover)
                .into(binding.cover)
        }

        // 活动名称
        binding.activityName.text = detail?.activity?.name

        // 活动标签
        binding.activityTag.text = detail?.activity?.showFormatTag()

        // 参演明星
        if (detail?.artists.isNullOrEmpty()) {
            binding.artistList.visibility = View.GONE
        } else {
            binding.artistList.visibility = View.VISIBLE
            // The layout manager and adapter are replaced on each bind, which is safe to repeat.
            binding.artistList.layoutManager = LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false)
            val dividerItemDecoration =
                DividerItemDecoration(getContext(), DividerItemDecoration.HORIZONTAL)
            val verticalDivider = ContextCompat.getDrawable(getContext(), R.drawable.divider_white_12)!!
            dividerItemDecoration.setDrawable(verticalDivider)
            // The decoration is added only once, since this method runs on every detail emission
            // and would otherwise stack dividers.
            if (binding.artistList.itemDecorationCount == 0) {
                binding.artistList.addItemDecoration(dividerItemDecoration)
            }
            val artistsAdapter = ArtistAdapter(getContext(), object : ArtistAdapter.OnItemClickListener {
                override fun onItemClick(position: Int, artistProfile: ArtistProfile) {
                    ArtistProfileActivity.start(this@MomentsActivity, artistProfile.artist?.id)
                }
            })
            binding.artistList.adapter = artistsAdapter
            artistsAdapter.setData(detail?.artists)
        }

        // 参与数和感受数
        val st = detail?.st
        // Statistics are hidden when they are missing or both counts are zero.
        if (st == null || (st.participateCount == 0 && st.feelingCount == 0)) {
            binding.statisticsLayout.visibility = View.GONE
        } else {
            binding.statisticsLayout.visibility = View.VISIBLE
            binding.participateCount.text = st?.participateCount.toString()
            binding.feelingCount.text = st?.feelingCount.toString()
        }

        // 参与者列表
        if (detail?.participateUsers.isNullOrEmpty()) {
            binding.participantList.visibility = View.GONE
        } else {
            binding.participantList.visibility = View.VISIBLE
            binding.participantList.layoutManager = LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false)
            // Participant clicks are accepted but do nothing.
            val adapter =
                ParticipantAdapter(object : ParticipantAdapter.OnItemClickListener {
                    override fun onItemClick(position: Int, user: User) {

                    }
                })
            binding.participantList.adapter = adapter
            adapter.setData(detail?.participateUsers)
        }

        // 参与者布局
        if (st == null || st.participateCount != 0 || st.feelingCount != 0 || !detail?.participateUsers.isNullOrEmpty()) {
            binding.participantsLayout.visibility = View.VISIBLE
        } else {
            binding.participantsLayout.visibility = View.GONE
        }
    }
}
