/*
 * This screen takes a search keyword, moves it to the front of a stored search history, and opens
 * DiscoverySearchResultActivity with the keyword in the "keyword" extra. onCreate loads the saved
 * history into searchHistory once. It then sets up the search button, the keyboard search action
 * and the clear-history dialog, and each of these changes both that list and storage. onStart
 * rebuilds the history tags from the same list every time the screen becomes visible, so a keyword
 * searched just before returning shows first.
 */
package com.fenlatro.simul.view.main.explore

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.storage.SimulDataPrefs
import app.util.ToastUtils
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter
import com.zhy.view.flowlayout.TagFlowLayout

class ExploreSearchActivity : BaseActivity() {
    private var searchKeyword: String? = null
    /**
     * This is the in-memory history with the newest entry first. Every change is written back
     * through putSearchHistory, and the tag adapter in onStart reads this list directly.
     */
    private var searchHistory = mutableListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_explore_search)
        findViewById<Toolbar>(R.id.tool_bar).setNavigationOnClickListener { finish() }
        val list = SimulDataPrefs.getSearchHistory()
        // Storage is read only here. After this, the list is the source of truth and is only
        // written out, never reloaded.
        searchHistory.addAll(list)
        findViewById<Button>(R.id.search_button).setOnClickListener {
            // TextUtils.isEmpty checks only for zero length, so a keyword made of spaces passes
            // and gets stored.
            if (TextUtils.isEmpty(findViewById<EditText>(R.id.search_edit).text)) {
                ToastUtils.showToast("请输入搜索关键词")
            } else {
                searchKeyword = findViewById<EditText>(R.id.search_edit).text.toString()
                // This removal stops duplicates. For example, with a history of [a, b, c],
                // searching b removes it and then inserts it at 0, giving [b, a, c].
                if (searchHistory.contains(searchKeyword)) {
                    searchHistory.remove(searchKeyword)
                }
                // searchKeyword was just set from non-empty text on the line above, so the !!
                // cannot fail.
                searchHistory.add(0, searchKeyword!!)
                SimulDataPrefs.putSearchHistory(searchHistory)
                startActivity(
                    Intent(this, DiscoverySearchResultActivity::class.java).putExtra(
                        "keyword",
                        searchKeyword
                    )
                )
            }
        }
        // This repeats the button handler's steps exactly, so any change to how history is
        // recorded must be made in both places.
        findViewById<EditText>(R.id.search_edit).setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (TextUtils.isEmpty(findViewById<EditText>(R.id.search_edit).text)) {
                    ToastUtils.showToast("请输入搜索关键词")
                } else {
                    searchKeyword = findViewById<EditText>(R.id.search_edit).text.toString()
                    if (searchHistory.contains(searchKeyword)) {
                        searchHistory.remove(searchKeyword)
                    }
                    searchHistory.add(0, searchKeyword!!)
                    SimulDataPrefs.putSearchHistory(searchHistory)
                    startActivity(
                        Intent(this, DiscoverySearchResultActivity::class.java).putExtra(
                            "keyword",
                            searchKeyword
                        )
                    )
                }
            }
            // Returning false leaves the action unconsumed, so the editor's default handling still
            // runs after the search starts.
            false
        }
        findViewById<ImageView>(R.id.clear_history).setOnClickListener {
            val pop = AlertDialog.Builder(this)
            pop.setTitle("确定清空历史搜索记录？")
            pop.setNegativeButton("取消", DismissDialogListener)
            pop.setPositiveButton("确定", object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    SimulDataPrefs.remove("search_history")
                    // Keep the in-memory list in step with the cleared storage
                    searchHistory.clear()
                    // Hiding both the header and the tag list matches what onStart does for an
                    // empty history.
                    findViewById<RelativeLayout>(R.id.history_layout).visibility = View.GONE
                    findViewById<TagFlowLayout>(R.id.history_list).visibility = View.GONE
                }
            })
            pop.create().show()
        }
    }

    override fun onStart() {
        super.onStart()

        // onStart runs again after returning from the results screen, so the visibility of the
        // header and tags always follows whether the list is empty at that moment.
        if (searchHistory.isEmpty()) {
            findViewById<RelativeLayout>(R.id.history_layout).visibility = View.GONE
            findViewById<TagFlowLayout>(R.id.history_list).visibility = View.GONE
        } else {
            findViewById<RelativeLayout>(R.id.history_layout).visibility = View.VISIBLE
            findViewById<TagFlowLayout>(R.id.history_list).visibility = View.VISIBLE
            // A new adapter wraps the current list on each onStart, instead of refreshing the old
            // adapter.
            findViewById<TagFlowLayout>(R.id.history_list).adapter =
                object : TagAdapter<String>(searchHistory) {
                    override fun getView(parent: FlowLayout, position: Int, keyword: String?): View {
                        // The view is inflated with attachToRoot false so that TagFlowLayout adds
                        // it itself. The item layout's root must be a TextView for this cast to
                        // work.
                        val tv = LayoutInflater.from(this@ExploreSearchActivity).inflate(
                            R.layout.item_explore_search_history,
                            findViewById<TagFlowLayout>(R.id.history_list),
                            false
                        ) as TextView
                        tv.text = keyword
                        return tv
                    }
                }
            findViewById<TagFlowLayout>(R.id.history_list).setOnTagClickListener(object :
                TagFlowLayout.OnTagClickListener {
                // position indexes searchHistory directly, which is valid because the adapter was
                // built from this same list. Tapping a tag does not move that keyword to the
                // front.
                override fun onTagClick(view: View?, position: Int, parent: FlowLayout?): Boolean {
                    startActivity(
                        Intent(
                            this@ExploreSearchActivity,
                            DiscoverySearchResultActivity::class.java
                        ).putExtra("keyword", searchHistory[position])
                    )

                    return true
                }
            })
        }
    }
}
