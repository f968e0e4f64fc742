/*
 * Shows an activity's detail screen as two tabs, a detail page and a feed of moments, loaded from
 * the "activity_id" and "feeling_id" intent extras. onCreate and onNewIntent ask ActivityViewModel
 * for the detail. Its observer, registered in getViewModelList, either binds the pager at once or,
 * when feelingId names a specific feeling, first loads that moment through MomentViewModel and
 * binds once the moment arrives. bindDetail builds the fragments, links ViewPager and TabLayout,
 * and opens the feed tab whenever feelingId is non-null. Header visibility is shared between
 * setHeaderVisible and the tab listener through headerVisible. List video playback is released on
 * the detail tab, in onStop and in onDestroy.
 */
package com.fenlatro.simul.view.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager
import com.dueeeke.videoplayer.player.VideoViewManager
import com.google.android.material.tabs.TabLayout
import com.fenlatro.simul.R
import com.fenlatro.simul.model.ActivityDetail
import com.fenlatro.simul.model.Moment
import com.fenlatro.simul.view.publish.PublishFeelingActivity
import app.activity.detail2.ActivityDetailFragment
import app.activity.detail.MomentListFragment
import app.core.viewmodel.EventViewModel
import app.moment.feed.TextFragmentPagerAdapter
import app.util.StatusBarHelper
import app.util.ToastUtils
import app.viewmodel.ActivityViewModel
import app.viewmodel.MomentViewModel

class ActivityDetailActivity : com.fenlatro.simul.common.view.BaseActivity() {
    @JvmField
    var activityId: String? = null
    @JvmField
    var feelingId: String? = null
    /**
     * Set only by the momentLiveData observer and cleared in onNewIntent; bindDetail hands it to
     * MomentListFragment.
     */
    var moment: Moment? = null
    var activityDetail: ActivityDetail? = null
    private var pagerAdapter: TextFragmentPagerAdapter? = null
    private lateinit var activityViewModel: ActivityViewModel
    private lateinit var momentViewModel: MomentViewModel
    /**
     * Last value passed to setHeaderVisible; the tab listener reads it so that returning to the
     * feed tab hides the header again if it was hidden.
     */
    private var headerVisible = true
    var tabTitles: Array<String> = emptyArray()
    var fragments: Array<Fragment> = emptyArray()

    /**
     * Can run several times for one screen, once per detail or moment delivery; each call creates
     * a new adapter and registers new listeners on the same pager and tab layout.
     */
    fun bindDetail(detail: ActivityDetail) {
        findViewById<ImageView>(R.id.to_publish).setOnClickListener {
            val currentTimeMillis = System.currentTimeMillis()
            // Publishing is only allowed inside the configured upload window
            if (currentTimeMillis > (detail.upLoadAccessConfigVo?.limitStartTime ?: 0L)) {
                // With no upLoadAccessConfigVo both bounds are 0, so the start check passes and
                // this one fails, and the tap shows the "ended" toast. Both bounds are exclusive.
                if (currentTimeMillis < (detail.upLoadAccessConfigVo?.limitEndTime ?: 0L)) {
                    startActivity(Intent(this@ActivityDetailActivity, PublishFeelingActivity::class.java).apply {
                        putExtra("activity_detail", detail)
                    })
                    overridePendingTransition(R.anim.slide_in_bottom, 0)
                } else {
                    ToastUtils.showToast("活动已经结束")
                }
            } else {
                ToastUtils.showToast("活动还没开始，暂时不能发布感受")
            }
        }

        tabTitles = arrayOf(
            resources.getString(R.string.detail),
            resources.getString(R.string.feed)
        )
        // Array order fixes tab positions: 0 is the detail page and 1 is the feed, which the tab
        // listener relies on.
        val detailFragment: Fragment = ActivityDetailFragment.Companion.newInstance(detail)

        fragments = arrayOf(
            detailFragment,
            MomentListFragment.newInstance(detail, moment)
        )

        pagerAdapter = TextFragmentPagerAdapter(
            supportFragmentManager,
            tabTitles,
            fragments
        )
        val pager = findViewById<ViewPager>(R.id.view_pager)
        pager.adapter = pagerAdapter
        val viewPager = findViewById<ViewPager>(R.id.view_pager)
        val tabLayout = findViewById<TabLayout>(R.id.tab_layout)
        // These two listeners sync both ways: swiping moves the tab indicator, and tapping a tab
        // reaches onTabSelected below.
        viewPager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayout))
        findViewById<TabLayout>(R.id.tab_layout).addOnTabSelectedListener(object : TabLayout.ViewPagerOnTabSelectedListener(findViewById(R.id.view_pager)) {

            override fun onTabSelected(tab: TabLayout.Tab) {
                // Only the selected tab carries the styled TextView, because onTabUnselected
                // removes it again.
                if (tab.customView == null) {
                    theme
                    val textView = TextView(this@ActivityDetailActivity)
                    theme
                    textView.setTextAppearance(this@ActivityDetailActivity, R.style.TabLayoutTextStyle)
                    textView.text = tab.text
                    tab.customView = textView
                }
                // super.onTabSelected is not called, so this line is what moves the pager to the
                // tapped tab.
                findViewById<ViewPager>(R.id.view_pager).currentItem = tab.position
                // The detail tab forces the header visible and stops list videos. The feed tab
                // hides the header only if setHeaderVisible(false) was the last call.
                if (tab.position == 0) {
                    if (!findViewById<LinearLayout>(R.id.header_layout).isShown) {
                        findViewById<LinearLayout>(R.id.header_layout).visibility = View.VISIBLE
                    }
                    VideoViewManager.instance().releaseByTag("list")
                } else if (tab.position == 1 && !headerVisible) {
                    findViewById<LinearLayout>(R.id.header_layout).visibility = View.GONE
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                tab.customView = null
            }
        })
        // Tab 0 can already be selected before the listener was added, and selecting an already
        // selected tab does not reach onTabSelected, so its styled view is set here.
        val firstTab = findViewById<TabLayout>(R.id.tab_layout).getTabAt(0)
        if (firstTab?.customView == null) {
            theme
            val textView = TextView(this)
            theme
            textView.setTextAppearance(this, R.style.TabLayoutTextStyle)
            textView.text = firstTab?.text
            firstTab?.customView = textView
        }
        // Any non-null feelingId opens the feed tab, including "TAB".
        if (feelingId != null) {
            findViewById<TabLayout>(R.id.tab_layout).selectTab(
                findViewById<TabLayout>(
                    R.id.tab_layout
                ).getTabAt(1)
            )
        } else {
            findViewById<TabLayout>(R.id.tab_layout).selectTab(
                findViewById<TabLayout>(
                    R.id.tab_layout
                ).getTabAt(0)
            )
        }
    }

    /**
     * Stores the flag for later tab switches and applies it to the header immediately.
     */
    fun setHeaderVisible(visible: Boolean) {
        headerVisible = visible
        findViewById<LinearLayout>(R.id.header_layout).visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Creates both view models and wires their observers. The returned list goes to the base
     * class, and activityViewModel must be set here before onCreate uses it.
     */
    override fun getViewModelList(): MutableList<EventViewModel> {
        val viewModels = mutableListOf<EventViewModel>()
        activityViewModel = obtainViewModel(ActivityViewModel::class.java)
        viewModels.add(activityViewModel)
        activityViewModel.activityDetail.observe(this,
            Observer { activityDetail ->
                findViewById<ImageView>(R.id.placeholder_image).visibility = View.GONE
                this.activityDetail = activityDetail
                // Null or empty binds at once. "TAB" also binds at once, and bindDetail then opens
                // the feed. Any other value, such as a feeling id, loads that moment as "FEELING",
                // and binding waits for the momentLiveData observer.
                if (TextUtils.isEmpty(feelingId)) {
                    bindDetail(activityDetail)
                } else if ("TAB" == feelingId) {
                    bindDetail(activityDetail)
                } else {
                    momentViewModel.loadMoment(feelingId!!, "FEELING")
                }
            })
        activityViewModel.error.observe(this,
            Observer { exception ->
                if (exception.code == 40400) {
                    findViewById<ImageView>(R.id.placeholder_image).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.placeholder_image).setImageResource(R.drawable.ic_not_found)
                } else {
                    findViewById<ImageView>(R.id.placeholder_image).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.placeholder_image).setImageResource(R.drawable.ic_activity_not_found)
                }
                ToastUtils.showToast(exception.message.toString())
            })
        momentViewModel = obtainViewModel(MomentViewModel::class.java)
        viewModels.add(momentViewModel)
        momentViewModel.momentLiveData.observe(this, Observer { loadedMoment ->
            if (loadedMoment.type != null) {
                moment = loadedMoment
                // The moment arrives after the detail, so activityDetail is normally set by then.
                if (activityDetail != null) {
                    bindDetail(activityDetail!!)
                } else {
                    ToastUtils.showToast("没有活动数据")
                }
            } else {
                ToastUtils.showToast("没有数据")
                finish()
            }
        })
        // Moment load errors become toasts through the shared MessageObserver.
        momentViewModel.errors.observe(this, MessageObserver)
        return viewModels
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail_activity)
        StatusBarHelper.setLightStatusBar(false, window)
        // Top padding equal to the status bar height keeps the header content below the status
        // bar.
        findViewById<LinearLayout>(R.id.header_layout).setPadding(0, StatusBarHelper.getStatusBarHeight(this), 0, 0)
        findViewById<ImageView>(R.id.close).setOnClickListener { finish() }
        activityId = intent.getStringExtra("activity_id")
        feelingId = intent.getStringExtra("feeling_id")
        if (!TextUtils.isEmpty(activityId)) {
            // activityViewModel is assigned in getViewModelList, which must have run before this
            // point.
            activityViewModel.loadActivityDetail(false, activityId!!)
        } else {
            ToastUtils.showToast("缺少活动id")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        VideoViewManager.instance().releaseByTag("list")
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        activityId = intent.getStringExtra("activity_id")
        feelingId = intent.getStringExtra("feeling_id")
        // Clears the previous moment so that a new detail does not pass a stale moment to the feed
        // fragment.
        moment = null
        if (!TextUtils.isEmpty(activityId)) {
            activityViewModel.loadActivityDetail(false, activityId!!)
        } else {
            ToastUtils.showToast("缺少活动id")
        }
    }

    override fun onStop() {
        super.onStop()
        VideoViewManager.instance().releaseByTag("list")
    }

    companion object {
        @JvmStatic
        fun start(context: Context?, activityId: String?, feelingId: String?) {
            val intent = Intent(context, ActivityDetailActivity::class.java)
            intent.putExtra("activity_id", activityId)
            intent.putExtra("feeling_id", feelingId)
            // NEW_TASK allows starting from a non-Activity context. A null context starts nothing.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context?.startActivity(intent)
        }
    }
}
