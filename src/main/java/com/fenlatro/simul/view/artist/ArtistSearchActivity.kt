/*
 * Searches artists by keyword and shows paged results. Submitting a query in the SearchView stores
 * it, clears the adapter and fetches the first page. Scrolling down to the last item fetches the
 * next page while `searchPageInfo` reports one. The `loading` flag ties these together:
 * fetchArtists sets it, the result and error observers clear it, and both submit and load-more are
 * skipped while it is set. Each result page is appended to the adapter, so only a new submit
 * starts the list over.
 */
package com.fenlatro.simul.view.artist

import android.app.SearchManager
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.SearchView.SearchAutoComplete
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.core.viewmodel.EventViewModel
import app.artist.adapter.ArtistTagAdapter
import app.util.ToastUtils
import app.viewmodel.ArtistViewModel
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.ArtistProfile
import com.tencent.mm.opensdk.utils.Log
import com.orhanobut.logger.Logger
import kotlinx.android.synthetic.main.activity_search.*

class ArtistSearchActivity : BaseActivity() {
    private var query: String? = null
    private var adapter: ArtistTagAdapter? = null
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var artistViewModel: ArtistViewModel
    // True from the request in fetchArtists until a result or error arrives; stops overlapping
    // requests.
    private var loading = false
    // Direction of the latest onScrolled call only, so load-more fires only if the last movement
    // before the list settled was downward.
    private var scrolledDown = false
    private var searchView: SearchView? = null
    private var queryListener: SearchView.OnQueryTextListener? = null
    private var searchTextView: SearchAutoComplete? = null
    private val activity get() = this

    // Assigns `artistViewModel`, which fetchArtists and the scroll listener read, so it must run
    // before either is used.
    override fun getViewModel(): EventViewModel {
        artistViewModel = obtainViewModel(ArtistViewModel::class.java).also {
            it.searchResultData.observe(this, Observer {
                loading = false
                // Appends instead of replacing, which is how load-more pages build up; a new
                // search clears the adapter at submit time.
                adapter?.addArtists(it)
                if ((adapter?.itemCount ?: 0) > 0) {
                    recycler_view.visibility = View.VISIBLE
                    empty_tips.visibility = View.GONE
                } else {
                    recycler_view.visibility = View.GONE
                    empty_tips.visibility = View.VISIBLE
                }
            })
            it.errorData.observe(this, Observer {
                loading = false
                ToastUtils.showToast("${it.message}")
            })
        }
        return artistViewModel
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        setSupportActionBar(tool_bar)
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setDisplayShowHomeEnabled(true)
            it.setDisplayShowTitleEnabled(false)
        }

        layoutManager = LinearLayoutManager(activity)
        recycler_view.layoutManager = layoutManager
        recycler_view.addItemDecoration(DividerItemDecoration(this@ArtistSearchActivity, DividerItemDecoration.VERTICAL))

        adapter = ArtistTagAdapter(activity, object :
            ArtistTagAdapter.OnTagArtistClickListener {
            override fun onItemClick(position: Int, artistSearch: ArtistProfile) {
                ArtistProfileActivity.start(this@ArtistSearchActivity, artistSearch.artist?.id)
            }
        })
        recycler_view.adapter = adapter
        recycler_view.addOnScrollListener(scrollListener)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_search, menu)
        val searchItem = menu.findItem(R.id.action_search)
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        if (null != searchItem) {
            searchView = searchItem.actionView as SearchView
        }
        searchView?.let {
            // Opens the field expanded, so the user can type without tapping the search icon
            // first.
            it.isIconified = false
            val queryTextView = it.findViewById<SearchAutoComplete>(androidx.appcompat.R.id.search_src_text)
            this.searchTextView = queryTextView
            queryTextView.setHintTextColor(Color.BLACK)
            queryTextView.setTextColor(Color.BLACK) // 设置输入的文字和提示的颜色
            queryTextView.textSize = 16f
            queryTextView.hint = "搜索艺术家..."
            it.setSearchableInfo(searchManager.getSearchableInfo(componentName))
            queryListener = object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String): Boolean {
                    Log.i("onQueryTextSubmit", query)
                    // A submit made during a running request is dropped, not queued; the old
                    // results and query stay in place.
                    if (!loading) {
                        this@ArtistSearchActivity.query = query
                        adapter?.clear()
                        fetchArtists(false)
                    }
                    // Returns true so the listener counts the submit as handled.
                    return true
                }

                override fun onQueryTextChange(newText: String): Boolean {
                    Log.i("onQueryTextChange", newText)
                    return true
                }
            }
            it.setOnQueryTextListener(queryListener)
        }
        return super.onCreateOptionsMenu(menu)
    }

    fun fetchArtists(loadMore: Boolean) {
        loading = true
        // `query!!` throws if nothing has been submitted yet; submit sets the query before its
        // first fetch.
        artistViewModel.searchArtists(loadMore, keyword = query!!)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every menu item returns true; both the search item and the home arrow just close this
        // screen.
        when (item.itemId) {
            R.id.action_search -> {
                Logger.d("action search clicked")
                finish()
            }

            android.R.id.home -> finish()
        }
        return true
    }

    // `layoutManager` is lateinit but read only inside these callbacks, which start after onCreate
    // attaches the listener.
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            // 向下滑动到底部停止时加载下一页
            if (newState == RecyclerView.SCROLL_STATE_IDLE && layoutManager.findLastCompletelyVisibleItemPosition() == layoutManager.itemCount - 1 && scrolledDown) {
                val pageInfo = artistViewModel.searchPageInfo
                // If `searchPageInfo` is null or `hasNextPage` is anything but 1, the "all loaded"
                // toast shows instead of a fetch.
                if (pageInfo != null && pageInfo.hasNextPage == 1) {
                    // When a page is still loading, reaching the bottom does nothing and shows no
                    // toast.
                    if (!loading) {
                        fetchArtists(true)
                    }
                } else {
                    ToastUtils.showToast("加载完了")
                }
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // A positive dy means the content moved toward its end; a final zero or negative delta
            // blocks load-more.
            scrolledDown = dy > 0
        }
    }

}
