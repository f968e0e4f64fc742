/*
 * Lists a user's recent activities, lets several be picked, and forwards the picks to
 * ShareCustomSchemeActivity. The view model's activities LiveData fills the adapter, and the first
 * non-empty list wires up the buttons. Row clicks and the select-all button both copy the
 * adapter's current selection into selectedList, which the confirm button sends. activityViewModel
 * is assigned in getViewModels, so that call must have run before onCreate reaches the load
 * request.
 */
package com.fenlatro.simul.view.activity.recent

import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.ActivityDetail
import e.t.a.i.w.BaseViewModel
import com.fenlatro.simul.databinding.CommonToolbarBinding
import com.fenlatro.simul.databinding.ShareCustomSchemeSelectBinding
import e.t.a.q.ToastUtils
import e.t.a.r.w.ub.SelectableActivityAdapter
import e.t.a.s.ActivityViewModel

class ShareCustomSchemeSelectActivity : BaseActivity() {
    lateinit var binding: ShareCustomSchemeSelectBinding
    lateinit var commonToolbar: CommonToolbarBinding
    private var userId: String? = null
    private var userType: Int? = null
    private var adapter: SelectableActivityAdapter? = null
    private lateinit var activityViewModel: ActivityViewModel
    private val selectedList = mutableListOf<ActivityDetail>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ShareCustomSchemeSelectBinding.inflate(layoutInflater)
        commonToolbar = binding.commonToolbar
        setContentView(binding.root)
        commonToolbar.toolbar.title = "近期活动"
        // Back button navigation
        commonToolbar.toolbar.setNavigationOnClickListener {
            finish()
        }

        // Retrieve extras from intent
        userId = intent.getStringExtra("user_id")
        // A missing user_type reads as 0, which maps to an empty entity type below.
        userType = intent.getIntExtra("user_type", 0)

        // RecyclerView setup
        binding.recyclerView.layoutManager = LinearLayoutManager(activityContext())
        adapter = SelectableActivityAdapter(activityContext(), object : SelectableActivityAdapter.OnItemClickListener {
            override fun onClick(position: Int) {
                adapter?.selectedItems?.let { selectedItems ->
                    selectedList.clear()
                    selectedList.addAll(selectedItems)
                    // selectedList is rebuilt from the adapter on every click, so it mirrors the
                    // adapter and never accumulates duplicates.
                    binding.selectedCountText.text = if ((adapter?.selectedCount ?: 0) > 0) {
                        "｜  已选 ${adapter?.selectedCount}场"
                    } else {
                        "｜  至少选择 1场"
                    }
                    // Only resets the label when not every row is selected. Selecting all rows one
                    // by one leaves the label unchanged.
                    if (adapter?.itemCount != adapter?.selectedCount) {
                        // 更新“全选”按钮文本
                        binding.selectAllButton.text = "全选"
                    }
                }
            }
        })
        binding.recyclerView.adapter = adapter

        // Fetch activity data
        val fetchId = userId.toString()
        // Maps the numeric type to a name, e.g. user_type 2 gives "VENUE"; any other value,
        // including the default 0, gives "".
        val entityType = when {
            userType != null && userType == 1 -> "ARTIST"
            userType != null && userType == 2 -> "VENUE"
            userType != null && userType == 3 -> "BRAND"
            else -> ""
        }
        // A missing user_id reaches this call as the text "null", because of toString() on a null
        // String?.
        activityViewModel.loadActivities(fetchId, entityType, null)
    }

    override fun getViewModels(): List<BaseViewModel>? {
        val viewModels = mutableListOf<BaseViewModel>()
        activityViewModel = getViewModel(ActivityViewModel::class.java)
        viewModels.add(activityViewModel)
        // Each emission replaces the adapter data, and an empty list only shows a toast, leaving
        // the buttons unwired.
        activityViewModel.activities.observe(this) { activitiesData ->
            adapter?.setData(activitiesData)
            if ((adapter?.itemCount ?: 0) > 0) {
                // Set up buttons (select all, confirm)
                setupButtons()
            } else {
                ToastUtils.showToast("近期暂无活动")
            }
        }

        activityViewModel.error.observe(this) { error ->
            ToastUtils.showToast(error.message.toString())
        }
        return viewModels
    }

    /**
     * Runs on every non-empty emission; setOnClickListener replaces the earlier listeners rather
     * than adding more.
     */
    private fun setupButtons() {
        // Select all button click
        binding.selectAllButton.setOnClickListener {
            // The toggle state lives only in the button's text, so this comparison must match the
            // texts set in both branches and in the row-click handler.
            if (binding.selectAllButton.text == "全选") {
                adapter?.selectAll()
                binding.selectAllButton.text = "全不选"
                binding.selectedCountText.text = "｜ 已选 ${adapter?.selectedCount}场"
            } else {
                adapter?.deselectAll()
                binding.selectAllButton.text = "全选"
                binding.selectedCountText.text = "｜ 至少选择 1场"
            }
            // Resyncs selectedList after the bulk change so that confirm sends exactly what the
            // adapter now marks as selected.
            selectedList.clear()
            adapter?.selectedItems?.let { selectedList.addAll(it) }
        }

        binding.confirmButton.setOnClickListener {
            if ((adapter?.itemCount ?: 0) > 0) {
                if (selectedList.size > 0) {
                    Intent(this, ShareCustomSchemeActivity::class.java).let {
                        // The cast succeeds because mutableListOf creates an ArrayList on the JVM.
                        it.putParcelableArrayListExtra("selected_act_list", selectedList as ArrayList<ActivityDetail>)
                        it.putExtra("user_id", userId)
                        it.putExtra("user_type", userType)
                        startActivity(it)
                        finish()
                    }
                } else {
                    ToastUtils.showToast("请先选择要分享的活动")
                }
            } else {
                ToastUtils.showToast("近期暂无活动")
            }
        }
    }
}
