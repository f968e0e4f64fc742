/*
 * Shows two swipeable lists of activities for one id and type, one page per status, under a
 * two-tab strip. getViewModel creates the view model and subscribes to its status counts and
 * errors. onCreate reads the launch extras, builds the pager and tab listener, then asks for the
 * counts. Each count result goes to addStatusTabs, which adds the tab headers, and selecting a tab
 * recolors the headers and moves the pager. Tabs and pages line up because both are built in the
 * same status order.
 */
package com.fenlatro.simul.view.activity.recent

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import app.common.arch.mvvm.ApiException
import app.core.viewmodel.EventViewModel
import app.util.ToastUtils
import app.activity.list.ActivityListFragment
import share.ShareFragmentPagerAdapter
import app.viewmodel.ActivityViewModel
import com.google.android.material.tabs.TabLayout
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.St
import androidx.lifecycle.Observer
import androidx.core.content.ContextCompat

class RecentActivitiesActivity : BaseActivity() {
    companion object ActivityLauncher {
        /**
         * FLAG_ACTIVITY_NEW_TASK lets callers start this screen from a non-Activity context;
         * onCreate reads id and type back under the same keys.
         */
        fun start(context: Context, id: String?, type: Int) {
            val intent = Intent(context, RecentActivitiesActivity::class.java)
            intent.putExtra("id", id)
            intent.putExtra("type", type)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }
    }

    /**
     * Assigned only in getViewModel, so that must run before onCreate reaches loadStatus, or
     * reading this lateinit field throws UninitializedPropertyAccessException.
     */
    lateinit var activityViewModel: ActivityViewModel
    var activityId:String? = null
    var activityType = 0
    var fragments = arrayOf<Fragment>()

    override fun getViewModel(): EventViewModel? {
        activityViewModel = obtainViewModel(ActivityViewModel::class.java)
        // Every St value goes to addStatusTabs, and each call adds two tabs.
        activityViewModel.st.observe(this, Observer<St> { addStatusTabs(it) })
        activityViewModel.error.observe(this, ErrorObserver)
        return activityViewModel
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recent_activities)

        activityId = intent.getStringExtra("id")
        activityType = intent.getIntExtra("type", 0)
        findViewById<Toolbar>(R.id.tool_bar).setNavigationOnClickListener {
            finish()
        }
        // Only type 2 shows the create button, which passes the same id on to
        // CreateSchemaActivity.
        if (activityType == 2) {
            findViewById<Button>(R.id.create_schema_button).visibility = View.VISIBLE
            findViewById<Button>(R.id.create_schema_button).setOnClickListener {
                startActivity(Intent(this, CreateSchemaActivity::class.java)
                        .putExtra("id", activityId))
            }
        } else {
            findViewById<Button>(R.id.create_schema_button).visibility = View.GONE
        }

        // The pager and tab listener are ready before the load is requested, so tabs added when
        // counts arrive are already wired to the pages.
        setupViewPager()

        // The !! throws NullPointerException when the launch intent carried no id.
        activityViewModel.loadStatus(activityType, activityId!!)
    }

    fun setupViewPager() {
        // The order fixes page positions, with HasNotBegun at 0 and OnGoing at 1, and must match
        // the order in which addStatusTabs adds its tabs.
        val statuses = arrayOf("HasNotBegun", "OnGoing")

        fragments = statuses.map {
            ActivityListFragment.Factory.newInstance(activityId, activityType, it)
        }.toTypedArray()

        val adapter = ShareFragmentPagerAdapter(supportFragmentManager, fragments)
        findViewById<ViewPager>(R.id.view_pager).adapter = adapter

        // Swipes move the tab selection, and the listener below handles the reverse direction,
        // taps moving the pager.
        findViewById<ViewPager>(R.id.view_pager).addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(findViewById(R.id.tab_layout)))
        findViewById<TabLayout>(R.id.tab_layout).addOnTabSelectedListener(object : TabLayout.ViewPagerOnTabSelectedListener(findViewById(R.id.view_pager)) {
            override fun onTabSelected(tab: TabLayout.Tab) {
                val tabView = tab.customView
                // customView is non-null for tabs made by addStatusTabs, which always sets one; a
                // tab without one would throw here.
                tabView!!.findViewById<TextView>(R.id.title).setTextColor(Color.BLACK)
                tabView.findViewById<TextView>(R.id.count).setTextColor(Color.BLACK)
                tab.setCustomView(tabView)
                // Because onTabSelected is overridden, the pager is moved by hand here.
                findViewById<ViewPager>(R.id.view_pager).currentItem = tab.position
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                val tabView = tab.customView!!
                tabView.findViewById<TextView>(R.id.title).setTextColor(ContextCompat.getColor(getContext(), R.color.red))
                tabView.findViewById<TextView>(R.id.count)
                        .setTextColor(ContextCompat.getColor(getContext(), R.color.red))
                tab.setCustomView(tabView)
            }
        })
    }

    /**
     * The first header starts black, which is the selected look, and the second starts red, which
     * is the unselected look, so both match what the listener applies later.
     */
    fun addStatusTabs(st: St) {
        val tabLayout = findViewById<TabLayout>(R.id.tab_layout)
        val tab = tabLayout.newTab()
        val v = layoutInflater.inflate(R.layout.tab_layout_item, null)
        v.findViewById<TextView>(R.id.title).setText("未开始")
        v.findViewById<TextView>(R.id.title).setTextColor(Color.BLACK)
        val countText1 = v.findViewById<TextView>(R.id.count)
        countText1.setTextColor(Color.BLACK)
        // A count of 0 leaves the count text as the layout has it, and a count of 3 shows 3.
        if (st.notBeginActivityCount > 0) {
            countText1.setText(st.notBeginActivityCount.toString())
        }
        tab.setCustomView(v)
        findViewById<TabLayout>(R.id.tab_layout).addTab(tab)

        val tab1 = findViewById<TabLayout>(R.id.tab_layout).newTab()
        val v1 = layoutInflater.inflate(R.layout.tab_layout_item, null)
        v1.findViewById<TextView>(R.id.title).setText("进行中")
        v1.findViewById<TextView>(R.id.title).setTextColor(resources.getColor(R.color.red))
        val countText2 = v1.findViewById<TextView>(R.id.count)
        countText2.setTextColor(resources.getColor(R.color.red))
        if (st.onGoingActivityCount > 0) {
            countText2.text = st.onGoingActivityCount.toString()
        }
        tab1.setCustomView(v1)
        findViewById<TabLayout>(R.id.tab_layout).addTab(tab1)
    }

    private object ErrorObserver : Observer<ApiException> {
        override fun onChanged(error: ApiException) {
            // A null message is shown as the text null, because toString() on a null String?
            // returns that.
            ToastUtils.showToast(error.message.toString())
        }
    }

}
