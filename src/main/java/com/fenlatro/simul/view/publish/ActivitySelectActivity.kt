/*
 * Shows a paged list of activities that the user picks one from, returning the pick to the caller
 * as a result. ActivityViewModel supplies the data: its LiveData observers feed each page into
 * showActivities, which appends it to the adapter and sets which tips are visible.
 * Scroll-to-bottom loads the next page from whichever source is active: the intent-driven list
 * when the search box is empty, the search results otherwise. The `loading` flag is shared across
 * these paths to block duplicate requests. A fallback form lets the user create a new activity; a
 * message from the ViewModel then closes the screen.
 */
package com.fenlatro.simul.view.publish

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.ActivityDetail
import app.core.viewmodel.EventViewModel
import app.zenvanex.ui.adapter.ActivityAdapter
import app.util.ToastUtils
import app.viewmodel.ActivityViewModel

class ActivitySelectActivity : BaseActivity() {

    private lateinit var activityViewModel: ActivityViewModel
    private var adapter: ActivityAdapter? = null
    private lateinit var linearLayoutManager: LinearLayoutManager
    /**
     * Set true when a page request is sent and cleared by every data or error observer, so the
     * scroll listener skips requests while one is pending.
     */
    private var loading = false
    /**
     * Direction of the most recent scroll delta, so reaching the end by scrolling up (or only from
     * layout) does not trigger a load.
     */
    private var scrollingDown = false
    private var id: String? = null
    private var type = 0
    private var support = false
    private var isB = false

    /**
     * activityViewModel is only assigned here, so this must have run before loadPage, loadSupport
     * or the submit button touch the lateinit field.
     */
    override fun getViewModelList(): List<EventViewModel>? {
        val dispatcherList = ArrayList<EventViewModel>()
        activityViewModel = obtainViewModel(ActivityViewModel::class.java)
        dispatcherList.add(activityViewModel)
        activityViewModel.typedActivities.observe(this, Observer { activities ->
            loading = false
            showActivities(activities)
        })
        // Search results always show the not-found link afterwards, even on an empty result where
        // showActivities has just hidden it.
        activityViewModel.supportActivities.observe(this, Observer { activities ->
            loading = false
            showActivities(activities)
            val notFindText = findViewById<TextView>(R.id.not_find_Text)
            notFindText.visibility = View.VISIBLE
        })
        activityViewModel.activityList.observe(this, Observer { activities ->
            loading = false
            showActivities(activities)
        })
        // A message means createActivity finished, so the screen closes without returning an
        // activity.
        activityViewModel.msg.observe(this, Observer { msg ->
            ToastUtils.showToast(msg.msg + "")
            finish()
        })
        activityViewModel.error.observe(this, Observer { apiException ->
            loading = false
            ToastUtils.showToast(apiException.message + "")
        })
        return dispatcherList

    }

    /**
     * Every exit path goes through finish (toolbar back, item pick, create message), so this exit
     * transition applies to all of them.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(2130771999, 0)
    }

    fun initView() {
        val searchEdit1 = findViewById<EditText>(R.id.search_edit)
        // Returning false leaves the editor action to its default handling after the search
        // starts.
        searchEdit1.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                val searchEdit = findViewById<EditText>(R.id.search_edit)
                if (TextUtils.isEmpty(searchEdit.text)) {
                    ToastUtils.showToast("请输入搜索关键字")
                } else {
                    hideKeyboard()
                    // showActivities appends rather than replaces, so the old list is cleared
                    // before a fresh search.
                    adapter?.clear()
                    loadSupport(false)
                }
            }
            false
        }
        val searchTextView = findViewById<TextView>(R.id.search_text)
        searchTextView.setOnClickListener {
            val searchEdit = findViewById<EditText>(R.id.search_edit)
            if (TextUtils.isEmpty(searchEdit.text)) {
                ToastUtils.showToast("请输入搜索关键字")
            } else {
                hideKeyboard()
                adapter?.clear()
                loadSupport(false)
            }
        }
        val notFindText = findViewById<TextView>(R.id.not_find_Text)
        // Switches from the list to the suggestion form: search text is cleared and the name field
        // takes focus, so the user can type a new activity.
        notFindText.setOnClickListener {
            val searchEdit = findViewById<EditText>(R.id.search_edit)
            searchEdit.setText("")
            val nameEdit = findViewById<EditText>(R.id.name_edit)
            nameEdit.requestFocus()
            val recentTips = findViewById<TextView>(R.id.recent_tips)
            recentTips.visibility = View.GONE
            val searchTips = findViewById<TextView>(R.id.search_tips)
            searchTips.visibility = View.GONE
            val layout = findViewById<FrameLayout>(R.id.activity_layout)
            layout.visibility = View.GONE
            val suggestLayout = findViewById<ScrollView>(R.id.suggest_layout)
            suggestLayout.visibility = View.VISIBLE
        }
        val submitButton = findViewById<Button>(R.id.submit_button)
        // Only the name is required; date, venue and other info are passed as they are, possibly
        // empty strings.
        submitButton.setOnClickListener {
            val nameEdit = findViewById<EditText>(R.id.name_edit)
            if (TextUtils.isEmpty(nameEdit.text)) {
                ToastUtils.showToast("至少需要填写活动名称")
            } else {
                val name = nameEdit.text.toString()
                val dateEdit = findViewById<EditText>(R.id.date_edit)
                val date = dateEdit.text.toString()
                val venueEdit = findViewById<EditText>(R.id.venue_edit)
                val venue = venueEdit.text.toString()
                val otherInfoEdit = findViewById<EditText>(R.id.other_info_edit)
                val otherInfo = otherInfoEdit.text.toString()
                activityViewModel.createActivity(name, date, venue, otherInfo)
            }
        }
        linearLayoutManager = LinearLayoutManager(this)
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = linearLayoutManager
        val divider = DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL)
        divider.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.divider_grey_1)!!)
        recyclerView.addItemDecoration(divider)
        adapter = ActivityAdapter(getContext(), activityClickListener)
        recyclerView.adapter = adapter
        recyclerView.addOnScrollListener(scrollListener)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the keyboard closed on entry and resizes the window, so the form stays usable
        // while typing.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        setContentView(R.layout.activity_select_activity)
        val toolBar = findViewById<Toolbar>(R.id.tool_bar)
        toolBar.title = "请选择一个现场"
        toolBar.setNavigationOnClickListener { finish() }
        // Extras must be read before loadPage, which branches on support and, in that branch,
        // requires id to be non-null.
        id = intent.getStringExtra("id")
        type = intent.getIntExtra("type", 0)
        support = intent.getBooleanExtra("support", false)
        isB = intent.getBooleanExtra("is_b", false)
        initView()
        loadPage(false)
    }

    /**
     * Adds the page to the adapter and then sets the tips from the total item count, not this
     * page's size, so an empty later page keeps the tips shown.
     */
    fun showActivities(activities: List<ActivityDetail>) {
        adapter?.addActivities(activities)
        val activityLayout = findViewById<FrameLayout>(R.id.activity_layout)
        activityLayout.visibility = View.VISIBLE
        if (adapter != null && adapter!!.itemCount > 0) {
            val recentTips = findViewById<TextView>(R.id.recent_tips)
            recentTips.visibility = View.VISIBLE
            // The search tip is hidden whenever is_b was passed as true.
            if (isB) {
                val searchTips = findViewById<TextView>(R.id.search_tips)
                searchTips.visibility = View.GONE
            } else {
                val searchTips = findViewById<TextView>(R.id.search_tips)
                searchTips.visibility = View.VISIBLE
            }
            val notFindText = findViewById<TextView>(R.id.not_find_Text)
            notFindText.visibility = View.VISIBLE
        } else {
            val recentTips = findViewById<TextView>(R.id.recent_tips)
            recentTips.visibility = View.GONE
            val searchTips = findViewById<TextView>(R.id.search_tips)
            searchTips.visibility = View.GONE
            val notFindText = findViewById<TextView>(R.id.not_find_Text)
            notFindText.visibility = View.GONE
        }
    }

    /**
     * With support set, the typed list is loaded and id must have been supplied; otherwise the
     * plain list is loaded, and id may be null.
     */
    fun loadPage(loadMore: Boolean) {
        if (support) {
            activityViewModel.loadTypedActivities(false, loadMore, id!!, type)
        } else {
            activityViewModel.loadActivities(loadMore, id)
        }
        loading = true
    }

    /**
     * The query is read live from the search box, so a later page uses the text in the box when
     * the scroll happens.
     */
    fun loadSupport(loadMore: Boolean) {
        loading = true
        val searchEdit = findViewById<EditText>(R.id.search_edit)
        activityViewModel.loadSupportActivities(loadMore, loadMore, searchEdit.text.toString(), support)
    }

    // Loads the next page once the list is scrolled down to its last item.
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            scrollingDown = dy > 0
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            // Example: with 20 items, the load fires only when scrolling has stopped, position 19
            // is fully visible and the last delta was downward.
            if (newState == RecyclerView.SCROLL_STATE_IDLE && linearLayoutManager.findLastCompletelyVisibleItemPosition() == linearLayoutManager.itemCount - 1 && scrollingDown) {
                val searchEdit = findViewById<EditText>(R.id.search_edit)
                // An empty search box means the intent-driven list is showing, so its own page
                // object decides whether more exists; otherwise the search page object decides.
                if (TextUtils.isEmpty(searchEdit.text)) {
                    if (!loading) {
                        if (support) {
                            val page = activityViewModel.typePage
                            // A next page exists only when hasNextPage is exactly 1; a null page,
                            // meaning no page info yet, is treated as the end and shows the toast.
                            if (page != null && page.hasNextPage == 1) {
                                loadPage(true)
                            } else {
                                ToastUtils.showToast("全部加载完了")
                            }
                        } else {
                            val page = activityViewModel.activityPage
                            if (page != null && page.hasNextPage == 1) {
                                loadPage(true)
                            } else {
                                ToastUtils.showToast("全部加载完了")
                            }
                        }
                    }
                } else {
                    if (!loading) {
                        val page = activityViewModel.supportPage
                        if (page != null && page.hasNextPage == 1) {
                            loadSupport(true)
                        } else {
                            ToastUtils.showToast("全部加载完了")
                        }
                    }
                }
            }
        }
    }

    private val activityClickListener = object : ActivityAdapter.OnActivityClickListener {
        // Hands the chosen item back under the activity_detail key with RESULT_OK; the position is
        // not used.
        override fun onActivityClick(position: Int, activityDetail: ActivityDetail) {
            val intent = Intent()
            intent.putExtra("activity_detail", activityDetail)
            setResult(RESULT_OK, intent)
            finish()
        }

    }
}
