/*
 * Lets the user pick a hashtag by browsing categories or by typing a search, then returns it to
 * the caller as a TopicModel extra named "topic". getViewModel sets up observers on the view
 * model: categories fill both lists, search results replace the tag list and hide the category
 * list, and errors show a toast. onCreate sets up the toolbar, the two RecyclerViews and a text
 * watcher, then calls loadCategories. Every view is reached through getCachedView, which remembers
 * each findViewById result by id.
 */
package com.fenlatro.simul.view.publish

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.common.arch.mvvm.ApiException
import app.core.viewmodel.EventViewModel
import app.zenvanex.ui.adapter.HashTagAdapter
import app.zenvanex.ui.adapter.HashTagCategoryAdapter
import app.util.ToastUtils
import app.viewmodel.HashTagViewModel
import com.shuyu.textutillib.model.TopicModel
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.HashTag
import com.fenlatro.simul.model.HashTagCategoryItem
import com.fenlatro.simul.model.HashTagItem
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer

class SelectTopicActivity : BaseActivity() {
    /**
     * Assigned only in getViewModel. Being lateinit, it throws if onCreate's final loadCategories
     * call or the text watcher reads it before getViewModel has run.
     */
    private lateinit var hashTagViewModel: HashTagViewModel
    private var categoryAdapter: HashTagCategoryAdapter? = null
    private var hashTagAdapter: HashTagAdapter? = null
    /**
     * Category whose tags show while the search box is blank. It starts as the first loaded
     * category and changes when a category is clicked.
     */
    private var selectedCategory: HashTagCategoryItem? = null
    /**
     * Created on the first getCachedView call.
     */
    private var viewCache: MutableMap<Int, View>? = null

    /**
     * A single shared instance, enforced by the private constructor. It turns each ApiException
     * into a toast of its message.
     */
    class ErrorObserver private constructor() : Observer<ApiException> {
        override fun onChanged(apiException: ApiException) {
            ToastUtils.showToast(apiException.message.toString())
        }

        companion object {
            val instance = ErrorObserver()
        }
    }

    override fun getViewModel(): EventViewModel {
        hashTagViewModel = obtainViewModel(HashTagViewModel::class.java).apply {
            // Each emission adds the items and resets the selection to index 0. For an empty list,
            // selectedCategory becomes null and no tags are added.
            categories.observe(this@SelectTopicActivity, Observer { items ->
                categoryAdapter?.addItems(items)
                categoryAdapter?.selectPosition(0)
                selectedCategory = items.firstOrNull()
                selectedCategory?.hashtags?.let { hashTagAdapter?.addItems(it) }
            })

            hashTags.observe(this@SelectTopicActivity, Observer { hashTagList ->
                (getCachedView(R.id.parentRecyclerView) as RecyclerView).visibility = View.GONE
                // If there are no results and the text is blank, the tag list is left as it was.
                if (!hashTagList.isNullOrEmpty()) {
                    hashTagAdapter?.clear()
                    hashTagAdapter?.addItems(hashTagList)
                } else if ((getCachedView(R.id.topicEdit) as EditText).text?.isNotBlank() == true) {
                    // Nothing found: offer the typed text as a new tag
                    hashTagAdapter?.clear()
                    // For example, typing "travel" with no match shows one item named travel. Its
                    // HashTag is built with only a name, so the id returned on click is HashTag's
                    // default.
                    hashTagAdapter?.addItems(arrayListOf(HashTagItem(
                        HashTag(name = getCachedView(R.id.topicEdit).run { (this as EditText).text.toString() })
                    )))
                }
            })

            error.observe(this@SelectTopicActivity, ErrorObserver.instance)
        }

        return hashTagViewModel
    }

    /**
     * Back returns RESULT_OK without a "topic" extra, just like the toolbar's navigation button.
     */
    override fun onBackPressed() {
        setResult(Activity.RESULT_OK)
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.topic_select_layout)

        (getCachedView(R.id.tool_bar) as Toolbar).run {
            title = "#添加标签"
            setNavigationIcon(R.drawable.btn_back)
            setTitleTextColor(Color.WHITE)
            getContext()
            setBackgroundColor(ContextCompat.getColor(this@SelectTopicActivity, R.color.logoBackground))
            setNavigationOnClickListener {
                setResult(Activity.RESULT_OK)
                finish()
            }
        }

        (getCachedView(R.id.parentRecyclerView) as RecyclerView).run {
            layoutManager = LinearLayoutManager(this@SelectTopicActivity)
            categoryAdapter = HashTagCategoryAdapter(this@SelectTopicActivity, categoryListener)
            adapter = categoryAdapter
        }

        (getCachedView(R.id.childRecyclerView) as RecyclerView).run {
            layoutManager = LinearLayoutManager(this@SelectTopicActivity)
            hashTagAdapter = HashTagAdapter(this@SelectTopicActivity, hashTagListener)
            adapter = hashTagAdapter
        }

        (getCachedView(R.id.topicEdit) as EditText).addTextChangedListener(object : TextWatcher {
            // Runs after every edit. Each non-blank value starts a new search, so typing "abc"
            // sends three searches.
            override fun afterTextChanged(s: Editable?) {
                if (s == null || s.isBlank()) {
                    // Search cleared: show the categories and the selected category's tags again
                    (getCachedView(R.id.parentRecyclerView) as RecyclerView).visibility = View.VISIBLE
                    hashTagAdapter?.clear()
                    selectedCategory?.hashtags?.let { hashTagAdapter?.addItems(it) }
                } else
                    hashTagViewModel.searchHashTags(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        hashTagViewModel.loadCategories()
    }

    /**
     * The tag list is cleared before adding, so after a click it holds only the clicked category's
     * tags.
     */
    private val categoryListener = object : HashTagCategoryAdapter.OnCategoryClickListener {
        override fun onCategoryClick(category: HashTagCategoryItem, position: Int) {
            categoryAdapter?.selectPosition(position)
            selectedCategory = category
            hashTagAdapter?.clear()
            selectedCategory?.hashtags?.let { hashTagAdapter?.addItems(it) }
        }
    }

    private val hashTagListener = object : HashTagAdapter.OnHashTagClickListener {
        override fun onHashTagClick(hashTag: HashTagItem, position: Int) {
            // Name and id come from the clicked item's hashtag and are null if it has none. The
            // result is put on the activity's own launching intent, which is then returned as the
            // result data.
            val result = TopicModel(hashTag.hashtag?.name, hashTag.hashtag?.id)
            intent.putExtra("topic", result)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }

    }

    // Looks up views by id once and keeps them for later calls
    fun getCachedView(resourceID: Int): View? {
        if (viewCache == null)
            viewCache = HashMap()

        if (viewCache?.get(resourceID) == null)
            viewCache?.set(resourceID, findViewById(resourceID))

        return viewCache?.get(resourceID)
    }
}
