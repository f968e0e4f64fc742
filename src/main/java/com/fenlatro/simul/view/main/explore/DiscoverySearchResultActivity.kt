/*
 * Shows search results for one keyword across five search fragments paged by a ViewPager with
 * matching tabs, plus a toolbar search box for a new query. onCreate reads the keyword from the
 * launch intent before calling initView, because each fragment is created with that keyword. A
 * submitted query replaces the keyword field, goes to an optional KeywordListener and is put at
 * the head of the stored search history. The fragments only receive the new keyword when the pager
 * scrolls, since onPageScrolled is the only place it is pushed to them.
 */
package com.fenlatro.simul.view.main.explore

import android.app.SearchManager
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import app.storage.SimulDataPrefs
import share.ShareFragmentPagerAdapter
import app.discovery.result.ActivitySearchFragment
import app.discovery.result.ArtistSearchFragment
import app.discovery.result.BrandSearchFragment
import app.discovery.result.KeywordListener
import app.discovery.result.UserSearchFragment
import app.discovery.result.VenueSearchFragment
import com.google.android.material.tabs.TabLayout
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.tencent.mm.opensdk.utils.Log
import com.orhanobut.logger.Logger

class DiscoverySearchResultActivity : BaseActivity() {
    /**
     * Starts as the intent's "keyword" extra, is replaced by each submitted query and is read
     * afresh by the page listener on every scroll.
     */
    private var keyword: String? = null
    private var searchView: SearchView? = null
    /**
     * Stays null unless setSearchResultListener is called; while null, a submitted query is not
     * forwarded.
     */
    private var searchResultListener: KeywordListener? = null
    private var searchEditText: SearchView.SearchAutoComplete? = null
    private var queryListener: SearchView.OnQueryTextListener? = null
    /**
     * The order here fixes pager positions 0 to 4, which onPageScrolled relies on when it casts
     * fragments[position] by index.
     */
    private var fragments: Array<Fragment> = emptyArray()
    private var pagerAdapter: ShareFragmentPagerAdapter? = null

    fun setSearchResultListener(searchResultListener: KeywordListener?) {
        this.searchResultListener = searchResultListener
    }

    fun initView() {
        // Each fragment gets the keyword as it stands now, so keyword must already be read from
        // the intent.
        fragments = arrayOf(
            ActivitySearchFragment.newInstance(keyword),
            ArtistSearchFragment.newInstance(keyword),
            UserSearchFragment.newInstance(keyword),
            VenueSearchFragment.newInstance(keyword),
            BrandSearchFragment.newInstance(keyword)
        )
        pagerAdapter = ShareFragmentPagerAdapter(
            supportFragmentManager,
            fragments
        )
        val viewPager = findViewById<ViewPager>(R.id.view_pager)
        viewPager.adapter = pagerAdapter
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            // Runs many times during a swipe and gets the leftmost visible page, so the current
            // keyword is pushed to that page again on each call; for example, after submitting "c"
            // on page 0, a scroll onto page 1 reports position 0 and then 1, reaching
            // ArtistSearchFragment.
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                val fragment = fragments[position]
                when (position) {
                    0 -> {
                        val activitySearch = fragment as ActivitySearchFragment
                        activitySearch.setKeyword(keyword)
                    }
                    1 -> {
                        val artistSearch = fragment as ArtistSearchFragment
                        artistSearch.setKeyword(keyword)
                    }
                    2 -> {
                        val userSearch = fragment as UserSearchFragment
                        userSearch.applyKeyword(keyword)
                    }
                    3 -> {
                        val venueSearch = fragment as VenueSearchFragment
                        venueSearch.applyKeyword(keyword)
                    }
                    else -> {
                        // Only position 4 reaches this branch, as fragments[position] would
                        // already fail for any higher index.
                        val brandSearch = fragment as BrandSearchFragment
                        brandSearch.setKeyword(keyword)
                    }
                }
            }

            override fun onPageSelected(i: Int) {}
            override fun onPageScrollStateChanged(state: Int) {}
        })
        val tabLayout = findViewById<TabLayout>(R.id.tab_layout)
        // These two listeners keep tabs and pager in step both ways: a swipe moves the tab
        // indicator and a tab tap moves the pager.
        viewPager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayout))
        tabLayout.addOnTabSelectedListener(TabLayout.ViewPagerOnTabSelectedListener(viewPager))
        // With five pages, a limit of 4 keeps every fragment attached from any position, so none
        // is destroyed and rebuilt while paging.
        viewPager.offscreenPageLimit = 4
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_discovery_search_result)
        val toolbar = findViewById<Toolbar>(R.id.tool_bar)
        toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })
        // Null when the extra is absent; the toolbar title is then empty and keyword stays null
        // until a query is submitted.
        keyword = intent.getStringExtra("keyword")
        toolbar.title = keyword
        initView()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.search_menu, menu)
        val item = menu.findItem(R.id.action_search)
        val searchManager = getSystemService(SEARCH_SERVICE) as SearchManager
        if (null != item) {
            searchView = item.actionView as SearchView
        }
        // searchView stays null when the menu has no action_search item, and then no search box
        // setup happens.
        if (null != searchView) {
            // Expands the search view at once so the text field shows without a tap.
            searchView!!.isIconified = false
            searchEditText = searchView!!.findViewById<View>(R.id.search_src_text) as SearchView.SearchAutoComplete?
            searchEditText!!.setTextColor(Color.BLACK)
            searchEditText!!.textSize = 16f
            searchEditText!!.setHintTextColor(Color.BLACK)
            searchEditText!!.hint = "搜索..."
            // Ties the view to this activity's searchable configuration through SearchManager.
            searchView!!.setSearchableInfo(searchManager.getSearchableInfo(componentName))
            queryListener = object : SearchView.OnQueryTextListener {
                override fun onQueryTextChange(newText: String): Boolean {
                    Log.i("onQueryTextChange", newText)
                    return true
                }

                override fun onQueryTextSubmit(query: String): Boolean {
                    Log.i("onQueryTextSubmit", query)
                    // keyword changes here but the fragments only see it on the next pager scroll.
                    keyword = query
                    if (searchResultListener != null) {
                        searchResultListener!!.onKeywordChanged(keyword!!)
                    }
                    // Prepend the query to the comma-separated search history
                    val searchHistory =
                        SimulDataPrefs.getSearchHistory()
                    // The newest query goes first and duplicates are kept, in the list form
                    // ExploreSearchActivity reads: ["b","a"] plus "c" gives ["c","b","a"].
                    searchHistory.add(0, keyword!!)
                    SimulDataPrefs.putSearchHistory(searchHistory)

                    return true
                }
            }
            searchView!!.setOnQueryTextListener(queryListener)
            searchEditText!!.setText(keyword)
            // Puts the cursor after the prefilled keyword; keyword!! throws here if the activity
            // was opened without the extra.
            searchEditText!!.setSelection(keyword!!.length)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Both the home arrow and the search item close the activity, and every item is reported
        // as handled by returning true.
        when (item.itemId) {
            android.R.id.home -> finish()
            R.id.action_search -> {
                Logger.d("action search clicked")
                finish()
            }
            else -> {}
        }
        return true
    }
}
