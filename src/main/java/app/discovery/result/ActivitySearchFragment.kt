/*
 * Shows a list of activities filtered by keyword, city, activity state and tag, and loads further
 * pages as the list is scrolled to its end. Each filter change stores the new value and calls
 * loadActivities(false), which asks ActivityViewModel for the first page. Keyword changes come
 * from the host activity, the city from the city-selection result, and state and tag from EventBus
 * events. Answers arrive through the view model's searchResults and error LiveData, whose
 * observers share pendingRequests, isLoading and the refresh spinner with loadActivities. The
 * EventBus registration made in onCreate is paired with unregistering in onDestroy.
 */
package app.discovery.result

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.BaseAndroidXFragment
import app.checkin.list.ActivityAdapter
import app.core.viewmodel.EventViewModel
import app.event.ActivityStateEvent
import app.event.TagEvent
import app.share.dialog.FilterDialog
import app.share.dialog.SeriesListDialog
import app.share.dialog.TagPickerDialog
import app.storage.SimulDataPrefs
import app.util.ToastUtils
import app.viewmodel.ActivityViewModel
import com.fenlatro.simul.R
import com.fenlatro.simul.model.ActivityItem
import com.fenlatro.simul.model.City
import com.fenlatro.simul.model.Tag
import com.fenlatro.simul.view.activity.ActivityDetailActivity
import com.fenlatro.simul.view.city.SelectCityActivity
import com.fenlatro.simul.view.main.explore.DiscoverySearchResultActivity
import kotlinx.android.synthetic.main.fragment_activity_search.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ActivitySearchFragment : BaseAndroidXFragment(), KeywordListener {

    /**
     * Selected city; null means no city filter, since loadActivities then passes a null city code.
     */
    private var city: City? = null
    /**
     * Selected tag; null passes a null tag id to the search.
     */
    private var tag: Tag? = null
    /**
     * Search keyword, read from the arguments in onCreate and replaced by setKeyword or
     * onKeywordChanged.
     */
    private var keyword: String? = null

    private lateinit var activityViewModel: ActivityViewModel

    /**
     * True from loadActivities until either observer receives an answer; the scroll listener skips
     * load-more while it is set.
     */
    private var isLoading = false
    // Requests sent but not yet answered
    private var pendingRequests = 0

    //RecycleView
    private lateinit var layoutManager: LinearLayoutManager
    /**
     * Built in onViewCreated; the searchResults observer appends each page to it and clears it
     * first when the answer belongs to a refresh.
     */
    private lateinit var activityAdapter: ActivityAdapter
    //记录列表是否在向下滑动
    private var isScrollingDown = false
    //当前Activity的状态，默认为不限状态
    private var activityState = "All"

    companion object Factory{
        /**
         * 实例化ActivitySearchFragment
         */
        @JvmStatic
        fun newInstance(keyword: String?): ActivitySearchFragment {
            // The keyword is stored in the arguments Bundle under "keyword", which onCreate reads
            // back, so it is kept if the fragment is recreated.
            val activitySearchFragment = ActivitySearchFragment()
            val args = Bundle()
            args.putString("keyword", keyword)
            activitySearchFragment.arguments = args
            return activitySearchFragment
        }
    }

    /**
     * Registers as keyword listener only when the host is DiscoverySearchResultActivity; under any
     * other host, keyword changes are not delivered.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (activity as? DiscoverySearchResultActivity)?.setSearchResultListener(this)
    }

    /**
     * Stores the keyword and re-registers as listener without reloading; the next loadActivities
     * call uses the new value.
     */
    public fun setKeyword(keyword: String?) {
        this.keyword = keyword
        (activity as? DiscoverySearchResultActivity)?.setSearchResultListener(this)
    }

    /**
     * Reloads from the first page with the new keyword; the list is replaced when the answer
     * arrives.
     */
    override fun onKeywordChanged(keyword: String) {
        this.keyword = keyword
        loadActivities(false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Handles only the city picker started with request code 768 from the city label's click;
        // a cancelled pick changes nothing.
        if (requestCode == 768 && resultCode == Activity.RESULT_OK) {
            if (data != null && data.hasExtra("city")) {
                val city1 = data.getParcelableExtra<City>("city")
                city = city1
                if (city1 != null) {
                    city_name_text.text = city1.name
                } else {
                    city_name_text.text = "不限城市"
                }
                loadActivities(false)
            } else {
                // A result without a city extra resets the filter to any city and reloads.
                city = null;
                city_name_text.text = "不限城市"
                loadActivities(false)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_activity_search, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered here and unregistered in onDestroy, so state and tag events reach this
        // fragment between those two calls.
        EventBus.getDefault().register(this)
        if (arguments != null) {
            keyword = requireArguments().getString("keyword")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        // On leaving, the selected city name and code are reset to the located ones, or to an
        // empty string when none was stored.
        SimulDataPrefs.put("selected_city_name", SimulDataPrefs.getString("located_city_name", ""))
        SimulDataPrefs.put("selected_city_code", SimulDataPrefs.getString("located_city_code", ""))
    }

    override fun getViewModelList(): MutableList<EventViewModel>? {
        val viewModelList = ArrayList<EventViewModel>()
        // activityViewModel is assigned only here, so loadActivities and the scroll listener
        // depend on this having run first.
        activityViewModel = getViewModel(
            ActivityViewModel::class.java)
        viewModelList.add(activityViewModel)
        activityViewModel.searchResults.observe(this, Observer {
            // Old rows stay visible until the reload's first page arrives, then they are replaced.
            // The spinner stays on until every pending answer is in, so each replaces the list and
            // the newest search's answer is the one left.
            if (pendingRequests > 0) pendingRequests--
            if (swipe_refresh_layout.isRefreshing) {
                if (pendingRequests == 0) swipe_refresh_layout.isRefreshing = false
                activityAdapter.clear()
            }
            isLoading = false
            // A load-more answer is appended to the rows already shown. For example, two quick
            // filter changes raise pendingRequests to 2. The first answer lowers it to 1 and
            // replaces the list while the spinner keeps running. The second lowers it to 0, stops
            // the spinner and replaces the list again.
            activityAdapter.addActivities(it)
            // The empty state is judged on the whole adapter, not on the page that just arrived.
            if (activityAdapter.itemCount > 0) {
                empty_tips.visibility = View.GONE
                recycler_view.visibility = View.VISIBLE
            } else {
                empty_tips.visibility = View.VISIBLE
                recycler_view.visibility = View.GONE
            }
        })
        // A failure ends its request like a result does, but keeps the rows already shown and
        // shows the error's message as a toast.
        activityViewModel.error.observe(this, Observer {
            if (pendingRequests > 0) pendingRequests--
            if (pendingRequests == 0) swipe_refresh_layout.isRefreshing = false
            isLoading = false
            ToastUtils.showToast(it.message.toString())
        })


        return viewModelList
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        city_name_text.setOnClickListener({
            val intent = Intent(context, SelectCityActivity::class.java)
            startActivityForResult(intent, 768)
        })

        activity_state_text.setOnClickListener(){
            FilterDialog.newInstance(activityState).show(childFragmentManager, "activity_state")
        }

        activity_tags_text.setOnClickListener(){
            TagPickerDialog.newInstance(tag).show(childFragmentManager, "select_tag")
        }

        swipe_refresh_layout.setColorSchemeColors(Color.RED, Color.BLUE, Color.GREEN)
        swipe_refresh_layout.setOnRefreshListener { loadActivities(false) }

        layoutManager = LinearLayoutManager(getContext2(), DividerItemDecoration.VERTICAL, false)
        recycler_view.layoutManager = layoutManager
        //添加分隔线
        val divider = DividerItemDecoration(getContext2(), layoutManager.getOrientation())
        recycler_view.addItemDecoration(divider)
        //装配Adapter
        val listener = object : ActivityAdapter.OnActivityClickListener {
            override fun onActivityClick(position: Int, activityItem: ActivityItem) {
                val seriesActivityItem = activityItem.hitInstance!!
                val activity = seriesActivityItem.activity!!
                ActivityDetailActivity.start(getContext2(), activity.id, null)
            }

            override fun onAllInstancesClick(activityItem: ActivityItem) {
                //所有的系列活动
                SeriesListDialog.newInstance(activityItem).show(childFragmentManager, "series_activity");
            }

        }
        activityAdapter = ActivityAdapter(getContext2(), listener)
        recycler_view.adapter = activityAdapter
        //处理上拉加载更多逻辑
        recycler_view.addOnScrollListener(scrollListener)
        //加载活动列表
        loadActivities(false)
    }

    /**
     * Load-more fires only when scrolling settles with the last item fully visible, after a
     * downward scroll, when the view model's page info reports hasNextPage == 1 and no request is
     * in flight.
     */
    private val scrollListener = object :  RecyclerView.OnScrollListener(){
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            if (newState == RecyclerView.SCROLL_STATE_IDLE
                    && layoutManager.findLastCompletelyVisibleItemPosition() == layoutManager.getItemCount() - 1
                    && isScrollingDown) {
                val pageInfo = activityViewModel.searchPage
                if (pageInfo != null && pageInfo.hasNextPage == 1 && !isLoading) {
                    loadActivities(true)
                }

            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // Keeps only the direction of the latest scroll step; a zero or upward step clears it,
            // so settling after scrolling up never loads more.
            isScrollingDown = dy > 0

        }
    }

    private fun loadActivities(loadMore: Boolean) {
        // A first-page load turns the spinner on, and the observer checks it to decide whether to
        // clear the list; load-more turns it off so its answer is appended.
        swipe_refresh_layout.setRefreshing(!loadMore)
        // Each call adds one pending request, and each answer or error removes one.
        pendingRequests++
        isLoading = true
        activityViewModel.searchActivities(loadMore, keyword, city?.cityCode, activityState, tagId = tag?.id)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun activityStateEvent(event: ActivityStateEvent) {
        // Only the four known state values get a label; any other value keeps the previous label
        // but is still sent as the filter.
        activityState = event.source!!
        if ("All" == activityState) {
            activity_state_text.text = "不限状态"
        } else if ("OnGoing" == activityState){
            activity_state_text.text = "进行中"
        } else if ("HasNotBegun" == activityState){
            activity_state_text.text = "未开始"
        } else if ("HasEnd" == activityState){
            activity_state_text.text = "已结束"
        }
        loadActivities(false)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun selectTagEvent(event: TagEvent){
        // A null tag clears both the tag filter and the label text.
        tag = event.tag
        activity_tags_text.text = tag?.name
        loadActivities(false)
    }

}
