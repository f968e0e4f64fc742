/*
 * Shows a filterable, paged list of activities, filtered by city, date range, tag, a ticket flag
 * and a sort order, all held in this screen's fields. onCreate seeds the filters from the intent
 * extras, stored preferences and today's date, then wires each control so that any change calls
 * fetchActivities. fetchActivities passes every current filter to ActivityViewModel, and the
 * observers in getViewModelList either replace or append the results. Whether results replace or
 * append depends on the swipe-refresh flag. City changes come back through onActivityResult, while
 * sort and tag changes arrive as EventBus events on the main thread, which is why the screen
 * registers in onCreate and unregisters in onDestroy.
 */
package com.fenlatro.simul.view.main.explore

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.core.viewmodel.EventViewModel
import app.storage.SimulDataPrefs
import app.event.RecentTypeEvent
import app.event.TagEvent
import app.share.dialog.RecentOrderDialog
import app.share.dialog.SeriesListDialog
import app.share.dialog.TagPickerDialog
import app.checkin.list.ActivityAdapter
import app.util.DateUtils
import app.util.ToastUtils
import app.viewmodel.ActivityViewModel
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.ActivityItem
import com.fenlatro.simul.model.City
import com.fenlatro.simul.model.Tag
import com.fenlatro.simul.view.activity.ActivityDetailActivity
import com.fenlatro.simul.view.activity.ActivitySearchActivity
import com.fenlatro.simul.view.city.SelectCityActivity
import com.orhanobut.logger.Logger
import java.util.Calendar
import java.util.Locale
import kotlinx.android.synthetic.main.explore_activity_activity.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ExploreActivityActivity : BaseActivity() {
    private lateinit var activityViewModel: ActivityViewModel
    private lateinit var exploreActivityAdapter: ActivityAdapter
    private lateinit var layoutManager: LinearLayoutManager

    /**
     * Each calendar seeds the day a date picker opens on. The picker handler replaces or moves it
     * to stay in step with beginTime and endTime.
     */
    private lateinit var fromCalendar: Calendar
    private lateinit var toCalendar: Calendar
    private var beginTime = 0L  // from time
    private var endTime = 0L // to  time
    private var tag: Tag? = null
    private var city: City? = null
    /**
     * Sent as a 0/1 filter. It mirrors the checkbox state, which can be preset by the
     * "simul_ticket" extra.
     */
    private var simulTicket = 0
    /**
     * Sort key sent to the view model. The labels in onCreate and recentTypeEvent map
     * "RECENTPUBLISH" and "RECENTBEGIN" to their own text, and any other value to the third label.
     */
    private var recentType: String = "RECENTPUBLISH"
    /**
     * Set from the sign of the latest onScrolled dy, so an idle state reached by scrolling upward
     * does not request another page.
     */
    private var scrollingDown = false
    /**
     * Set by fetchActivities and cleared by either observer, so only one load-more request is
     * outstanding at a time.
     */
    private var loading = false


    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            // A page is requested only when scrolling has stopped, the last adapter position is on
            // screen, and the last movement was downward.
            if (newState == RecyclerView.SCROLL_STATE_IDLE
                    && layoutManager.findLastVisibleItemPosition() == layoutManager.itemCount - 1
                    && scrollingDown) {
                val pageInfo = activityViewModel.searchPage
                // The view model reports another page with the integer flag 1. A null page means
                // no search has returned yet.
                val hasNextPage = pageInfo != null && pageInfo.hasNextPage == 1
                if (hasNextPage) {
                    if (!loading) {
                        fetchActivities(true)
                    }
                    ToastUtils.showToast("正在加载更多")
                } else {
                    ToastUtils.showToast("全部加载完了")
                }
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            scrollingDown = dy > 0
        }
    }

    override fun getViewModelList(): List<EventViewModel>? {
        val viewModels = mutableListOf<EventViewModel>()
        activityViewModel = obtainViewModel(ActivityViewModel::class.java)
        viewModels.add(activityViewModel)

        // A refreshing spinner marks a fresh query, because fetchActivities(false) turns it on.
        // That query's results clear the adapter first. Load-more keeps the spinner off, so its
        // results are appended.
        activityViewModel.searchResults.observe(this, Observer { list ->
            if (swipe_refresh_layout.isRefreshing) {
                exploreActivityAdapter.clear()
                swipe_refresh_layout.isRefreshing = false
            }
            loading = false

            exploreActivityAdapter.addActivities(list)
            // The empty hint and the list swap visibility based on the adapter's total count after
            // adding, not on the size of this page.
            if (exploreActivityAdapter.itemCount > 0) {
                empty_tips.visibility = View.GONE
                recycler_view.visibility = View.VISIBLE
            } else {
                empty_tips.visibility = View.VISIBLE
                recycler_view.visibility = View.GONE
            }
        })
        // Clearing loading here lets a later scroll retry the failed page.
        activityViewModel.error.observe(this, Observer {
            swipe_refresh_layout.isRefreshing = false
            loading = false
            ToastUtils.showToast("${it.message}")
        })

        return viewModels
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 512 matches the request code used when SelectCityActivity is started. Returning without
        // a "city" extra clears the city filter.
        if (resultCode == RESULT_OK && requestCode == 512) {
            if (data != null && data.hasExtra("city")) {
                city = data.getParcelableExtra("city")
                switchCityText.text = city?.name
            } else {
                city = null
                switchCityText.text = "不限城市"
            }

            fetchActivities(false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.explore_activity_activity)
        EventBus.getDefault().register(this)
        tool_bar.title = getString(R.string.title_find_activity)
        tool_bar.setNavigationOnClickListener {
            finish()
        }
        tool_bar.inflateMenu(R.menu.search)
        tool_bar.setOnMenuItemClickListener {
            if (it.itemId == R.id.action_search) {
                startActivity(Intent(this, ActivitySearchActivity::class.java))
            }
            true
        }

        swipe_refresh_layout.setColorSchemeColors(Color.RED, Color.BLUE, Color.GREEN)
        swipe_refresh_layout.setOnRefreshListener {
            fetchActivities(false)
        }

        // The checkbox is set before its listener is attached below, so presetting it here does
        // not trigger an extra fetch.
        if (intent.hasExtra("simul_ticket")) {
            simulTicket = intent.getIntExtra("simul_ticket", 0)
            if (simulTicket == 1) {
                simul_checkbox.isChecked = true
            }
        }
        if (intent.hasExtra("recent_type")) {
            recentType = intent.getStringExtra("recent_type") ?: "RECENTPUBLISH"
            when (recentType) {
                "RECENTPUBLISH" -> new_online_text.text = "最新上架"
                "RECENTBEGIN" -> new_online_text.text = "最近开始"
                else -> new_online_text.text = "综合排序"
            }
        }
        if (intent.hasExtra("tag")) {
            tag = intent.getParcelableExtra("tag")
            tag?.let {
                tags_text.text = it.name
            }
        }
        // Starts from the stored located city; an empty name shows the "any city" label and sends no
        // city code.
        city = City(SimulDataPrefs.getString("located_city_name"), SimulDataPrefs.getString("located_city_code"))
        if (TextUtils.isEmpty(city?.name)) {
            switchCityText.text = "不限城市"
            city = null
        } else {
            switchCityText.text = city?.name
        }
        switchCityText.setOnClickListener {
            val intent = Intent(this@ExploreActivityActivity, SelectCityActivity::class.java)
            intent.putExtra("show_location_city", true)
            startActivityForResult(intent, 512)
        }
        //from time
        beginTime = System.currentTimeMillis()
        fromCalendar = Calendar.getInstance()

        beginTimeText.text = DateUtils.formatDate(beginTime, "yyyy.MM.dd")
        beginTimeText.setOnClickListener {
            showDatePicker(this, 0, beginTimeText, fromCalendar, 1)
        }
        //to time, 60 days after the from time
        endTime = beginTime + 60L * 24 * 60 * 60 * 1000
        toCalendar = Calendar.getInstance()
        // Calendar is lenient by default, so the oversized seconds value rolls into days. This
        // moves the date about 60 days ahead, and the end picker opens near endTime.
        toCalendar.set(Calendar.SECOND, 60 * 60 * 24 * 60)  //60 days
        endTimeText.text = DateUtils.formatDate(endTime, "yyyy.MM.dd")
        endTimeText.setOnClickListener {
            showDatePicker(this, 0, endTimeText, toCalendar, 2)
        }

        //select tags
        tags_text.setOnClickListener {
            TagPickerDialog.newInstance(tag).show(supportFragmentManager, "select_tag")
        }
        new_online_text.setOnClickListener {
            RecentOrderDialog.newInstance(recentType).show(supportFragmentManager, "recent_type")
        }
        // This syncs the flag with the checkbox after the intent extras are applied. Each later
        // toggle refetches from the first page.
        simulTicket = if (simul_checkbox.isChecked) 1 else 0
        simul_checkbox.setOnCheckedChangeListener { _, isChecked ->
            simulTicket = if (isChecked) 1 else 0
            fetchActivities(false)
        }

        layoutManager = LinearLayoutManager(this)
        recycler_view.layoutManager = layoutManager

        val dividerItemDecoration = DividerItemDecoration(this, LinearLayoutManager.VERTICAL)
        val drawable = ContextCompat.getDrawable(this, R.drawable.divider)!!
        dividerItemDecoration.setDrawable(drawable)
        recycler_view.addItemDecoration(dividerItemDecoration)

        // A row tap opens the detail screen with the id of the hit instance's activity. The series
        // link opens a dialog listing that item's instances.
        exploreActivityAdapter = ActivityAdapter(this, object : ActivityAdapter.OnActivityClickListener {
            override fun onActivityClick(position: Int, activityItem: ActivityItem) {
                val activity = activityItem.hitInstance!!.activity!!
                ActivityDetailActivity.start(this@ExploreActivityActivity, activity.id, null)
            }

            override fun onAllInstancesClick(activityItem: ActivityItem) {
                SeriesListDialog.newInstance(activityItem).show(supportFragmentManager, "series_activity")
            }
        })
        recycler_view.adapter = exploreActivityAdapter
        recycler_view.addOnScrollListener(scrollListener)

        // The first query runs with the filters assembled above. The spinner it shows marks its
        // results as a replacement.
        fetchActivities(false)
    }


    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }


    private fun fetchActivities(loadMore: Boolean) {
        // A fresh query shows the spinner, which the results observer then reads as the signal to
        // clear old rows. Load-more hides it.
        swipe_refresh_layout.isRefreshing = !loadMore

        loading = true
        // The second argument is always null here. The city code is null when no city is chosen.
        activityViewModel.searchActivities(loadMore, null, city?.cityCode, simulTicket = simulTicket,
                recentType = recentType, tagId = tag?.id, fromTimestamp = beginTime, toTimestamp = endTime)
    }


    /**
     * pickerType 1 edits the start date and any other value edits the end date. The theme is
     * passed straight to DatePickerDialog.
     */
    private fun showDatePicker(context: Context, theme: Int, textView: TextView, calendar: Calendar, pickerType: Int) {
        val datePickerDialog = DatePickerDialog(context, theme, DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
            Logger.d("$year - $month - $dayOfMonth")
            // DatePicker months are zero-based, hence month + 1. Both labels are rewritten in
            // yyyy.MM.dd form further down.
            textView.text = "$year . ${month + 1} . $dayOfMonth"
            val selectedCalendar = Calendar.getInstance(Locale.getDefault())
            // Only the date fields are set, so the time of day stays at the current clock time.
            selectedCalendar.set(year, month, dayOfMonth)
            if (pickerType == 1) { //from
                fromCalendar = selectedCalendar
                beginTime = fromCalendar.timeInMillis
                // An inverted range is repaired by moving the other end. For example, picking a
                // start after the current end sets the end to 60 days after the new start.
                if (beginTime > endTime) {   //auto change to
                    endTime = beginTime + 60 * 24 * 60 * 60 * 1000L
                    toCalendar.timeInMillis = endTime
                }
            } else {  //to
                toCalendar = selectedCalendar
                endTime = toCalendar.timeInMillis
                if (endTime < beginTime) {  //auto change from
                    // This mirrors the start-date case: an end before the start pulls the start
                    // back to 60 days before the new end.
                    beginTime = endTime - 60 * 24 * 60 * 60 * 1000L
                    fromCalendar.timeInMillis = beginTime
                }
            }
            beginTimeText.text = DateUtils.formatDate(beginTime, "yyyy.MM.dd")
            endTimeText.text = DateUtils.formatDate(endTime, "yyyy.MM.dd")
            // Any date pick restarts the query from the first page with the updated range.
            fetchActivities(false)
        }, calendar[Calendar.YEAR],
                calendar[Calendar.MONTH],
                calendar[Calendar.DAY_OF_MONTH])
        datePickerDialog.show()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun recentTypeEvent(event: RecentTypeEvent) {
        // A null source falls back to "RECENTPUBLISH", the same default the field starts with.
        recentType = event.source ?: "RECENTPUBLISH"
        when (recentType) {
            "RECENTPUBLISH" -> new_online_text.text = "最新上架"
            "RECENTBEGIN" -> new_online_text.text = "最近开始"
            else -> new_online_text.text = "综合排序"
        }
        fetchActivities(false)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun selectTagEvent(event: TagEvent) {
        // A null tag clears the label and drops the tag filter from the next query.
        tag = event.tag
        tags_text.text = tag?.name
        fetchActivities(false)
    }


}
