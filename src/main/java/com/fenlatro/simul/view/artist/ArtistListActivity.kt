/*
 * Shows artists grouped by tag tabs and lets the user open an artist or jump to search. Loading is
 * chained: onCreate asks the profile view model for tags, the tags observer builds one tab per tag
 * and then asks the artist view model for recommended artists, and the artist observer fills the
 * adapter. Selecting a tab filters the stored `artists` list into the adapter. `userViewModel` and
 * `artistViewModel` are lateinit and set in getViewModelList, so that method must run before
 * onCreate reaches loadTags.
 */
package com.fenlatro.simul.view.artist

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import app.core.viewmodel.EventViewModel
import app.artist.adapter.ArtistIndexAdapter
import app.util.ToastUtils
import app.viewmodel.ArtistViewModel
import app.viewmodel.ProfileViewModel
import com.google.android.material.tabs.TabLayout
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.ArtistProfile
import com.fenlatro.simul.model.Tag
import com.orhanobut.logger.Logger
import kotlinx.android.synthetic.main.activity_artist_list.*

class ArtistListActivity : BaseActivity() {
    private lateinit var userViewModel: ProfileViewModel
    private lateinit var artistViewModel: ArtistViewModel
    private var adapter: ArtistIndexAdapter? = null
    // The last full, unfiltered result, kept so every tab switch can filter from the whole list
    // rather than from what the adapter currently shows.
    private var artists: List<ArtistProfile>? = null
    // Gives anonymous listeners a way to reach the activity, since `this` inside them means the
    // listener object.
    private val activity get() = this


    override fun getViewModelList()= arrayListOf<EventViewModel>().apply {
        userViewModel = obtainViewModel(ProfileViewModel::class.java).also { add(it) }
        // Reads `artistViewModel`, which is assigned further down, so it must be set before this
        // observer first fires.
        userViewModel.getTags().observe(this@ArtistListActivity, Observer {
            for (tag in it) {
                Logger.d(tag)
                // 为每个标签添加Tab，设置text和tag
                tab_layout.addTab(tab_layout.newTab().also {
                    it.text = tag.name
                    it.tag = tag
                })
            }
            // When this runs before any artists have arrived, onTabSelected finds `artists` null,
            // shows nothing and reveals the empty tips.
            tab_layout.selectTab(tab_layout.getTabAt(0))
            artistViewModel.loadRecommendedArtists()
        })
        userViewModel.getErrors().observe(this@ArtistListActivity, Observer {
            ToastUtils.showToast("${it.message}")
        })

        artistViewModel = obtainViewModel(ArtistViewModel::class.java).also { add(it) }
        artistViewModel.artistListData.observe(this@ArtistListActivity, Observer {
            artists = it
            // A null or empty result hides the list, but `artists` is still overwritten, so later
            // tab filters see the empty list too.
            if (it == null || it.isEmpty()) {
                recycler_view.visibility = View.GONE
                empty_tips.visibility = View.VISIBLE
            } else {
                // Sets the full list first; filtering only happens when a tab other than the first
                // is re-applied below.
                adapter?.setData(artists!!)
                recycler_view.visibility = View.VISIBLE
                empty_tips.visibility = View.GONE
                // A tab the user picked while loading is applied again to the new result.
                if (tab_layout.selectedTabPosition > 0) {
                    val picked = tab_layout.getTabAt(tab_layout.selectedTabPosition)
                    // Clearing the selection first makes select() count as a new selection, so
                    // onTabSelected runs again instead of a reselect.
                    tab_layout.selectTab(null)
                    picked?.select()
                }
            }
        })
        artistViewModel.errorData.observe(this@ArtistListActivity, Observer {
            ToastUtils.showToast("${it.message}")
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_artist_list)
        tool_bar.title = "艺术家"
        tool_bar.setNavigationOnClickListener {
            finish()
        }
        tool_bar.inflateMenu(R.menu.menu_search_icon)
        tool_bar.setOnMenuItemClickListener {
            if (it.itemId == R.id.action_search) {
                startActivity(Intent(activity, ArtistSearchActivity::class.java))
            }
            true
        }

        tab_layout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                // A tab whose tag is missing or has a null or blank id shows every artist
                // unfiltered.
                val tag = tab.tag as? Tag
                if (tag?.id.isNullOrBlank()) {
                    adapter?.clear()
                    artists?.let { adapter?.setData(it) }
                } else {
                    artists?.let {
                        val filteredList = mutableListOf<ArtistProfile>()
                        // `contains` relies on Tag's equals; artists whose `tags` is null never
                        // match any tag.
                        for (artistItem in it) {
                            artistItem.tags?.let { tags ->
                                if (tags.contains(tag)) {
                                    filteredList.add(artistItem)
                                }
                            }
                        }
                        adapter?.clear()
                        adapter?.setData(filteredList)
                    }
                }
                // Visibility follows the adapter count, so a tag that matches no artist shows the
                // empty tips.
                if ((adapter?.itemCount ?: 0) > 0) {
                    recycler_view.visibility = View.VISIBLE
                    empty_tips.visibility = View.GONE
                } else {
                    recycler_view.visibility = View.GONE
                    empty_tips.visibility = View.VISIBLE
                }

            }
        })

        recycler_view.layoutManager = LinearLayoutManager(activity)
        recycler_view.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL).apply {
            setDrawable(ContextCompat.getDrawable(activity, R.drawable.bg_background)!!)
        })
        adapter = ArtistIndexAdapter(activity, object : ArtistIndexAdapter.OnArtistClickListener {
            override fun onItemClick(position: Int, artistItem: ArtistProfile) {
                // The artist id may be null here, and it is passed on unchanged.
                ArtistProfileActivity.start(this@ArtistListActivity, artistItem.artist?.id)
            }
        })
        recycler_view.adapter = adapter

        // Starts the load chain; artists are requested only after the tags arrive.
        userViewModel.loadTags(1)
    }
}
